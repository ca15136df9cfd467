/*
 * Exercises the delivery-date screen, the settings screen, the JSON dump and restore, and the
 * reflective project search through Robolectric, against the database that db() gives. Each test
 * seeds projects with stored() or the local backed(), opens an activity, and acts on its views,
 * dialogs, menu and touch events. It then checks both the rows shown and what the database holds.
 * The delivery test goes through one activity recreation, so every step after it works on the
 * recreated screen and its list.
 */
package com.ralnonia.listdemo3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.comparator.DeliveryDateComparator;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DbJson;
import com.ralnonia.crowdfunding.engine.IndiegogoEngine;
import com.ralnonia.crowdfunding.engine.KickstarterEngine;
import com.ralnonia.crowdfunding.network.ReflectUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Delivery Status, Settings, the JSON export and the reflective search. */
public class ScreensTest extends AppTestSupport {

	/**
	 * Stores a project under a kickstarter.com url, then sets its delivery date (null for none)
	 * and its received flag and writes it back with updateCrowdProject, because stored() sets
	 * neither.
	 */
	private static CrowdProject backed(String name, Date delivery, boolean received) {
		CrowdProject cp = stored("https://www.kickstarter.com/projects/" + name, name, true, false);
		cp.setDelivery_date(delivery);
		cp.setReceived(received);
		db().updateCrowdProject(cp);
		return cp;
	}

	/**
	 * Joda months run from 1, so date(2027, 4) is 1 April 2027 at local midnight. Each call gives
	 * an equal Date, which the equality checks rely on.
	 */
	private static Date date(int year, int month) {
		return new LocalDate(year, month, 1).toDate();
	}

	/**
	 * Builds a new row for the position, with no view to reuse, and reads its background colour. A
	 * row whose background is not a ColorDrawable fails the cast.
	 */
	private static int colour(ListView list, int position) {
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}

	/**
	 * Sends one event at x 10 and the given y. The down at 10, the move to 400 and the up at 400
	 * below make a 390-pixel downward drag, more than the 100 that the pull-to-refresh list needs.
	 */
	private static void touch(ListView list, int action, float y) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void deliveryStatus() throws Exception {
		int thisYear = new LocalDate().getYear();
		backed("Alpha", date(thisYear + 1, 3), false);
		backed("Beta", null, false);
		backed("Gamma", date(thisYear - 1, 1), false);
		backed("Delta", date(thisYear + 1, 2), true);
		stored("https://www.kickstarter.com/projects/Epsilon", "Epsilon", false, true);

		ActivityController<DeliveryDateActivity> shown = Robolectric.buildActivity(DeliveryDateActivity.class).setup();
		DeliveryDateActivity screen = shown.get();
		ListView list = list(screen, R.id.listDelivery);
		// Dated rows come first by date: last year's Gamma, then February's Delta, then March's
		// Alpha. The undated Beta comes last, and Delta's received flag does not move it.
		assertEquals(asList("Gamma", "Delta", "Alpha", "Beta"), names(list));
		assertEquals(Color.rgb(211, 211, 211), colour(list, 0));
		assertEquals(Color.rgb(255, 102, 0), colour(list, 1));
		assertEquals(Color.WHITE, colour(list, 2));
		assertEquals(Color.RED, colour(list, 3));

		shadowOf(list).performItemClick(3);
		// The screen is rotated while the date dialog is open. Android then has the new screen make
		// the dialog again, which Robolectric's recreate leaves out, so showDialog does it here.
		screen = shown.recreate().get();
		list = list(screen, R.id.listDelivery);
		screen.showDialog(DeliveryDateActivity.DATE_DIALOG_ID);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 0 is January, and the date set is 15 January next
		// year.
		picker.updateDate(thisYear + 1, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work that the click left queued on the main looper before the database is read.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(new LocalDate(thisYear + 1, 1, 15).toDate(),
				db().getCrowdProjectWithUrl("https://www.kickstarter.com/projects/Beta").getDelivery_date());
		// Beta, the row clicked before the rotation, now has 15 January and sorts ahead of Delta's
		// 1 February.
		assertEquals(asList("Gamma", "Beta", "Delta", "Alpha"), names(list));

		list.getAdapter().getView(3, null, list).findViewById(R.id.checkReceived).performClick();
		assertTrue(db().getCrowdProjectWithUrl("https://www.kickstarter.com/projects/Alpha").isReceived());

		Button hide = (Button) screen.findViewById(R.id.buttonHideReceived);
		assertEquals("Hide checked items", hide.getText().toString());
		hide.performClick();
		// Delta and Alpha are received, so hiding checked items leaves the other two.
		assertEquals(asList("Gamma", "Beta"), names(list));
		assertEquals("Show all items", hide.getText().toString());
		hide.performClick();
		assertEquals(4, list.getAdapter().getCount());

		// Zeta and Eta go straight into the database. The count rises only when the refresh menu
		// item, and then the pull, reload the list.
		backed("Zeta", null, false);
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		assertEquals(5, list.getAdapter().getCount());
		backed("Eta", null, false);
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		assertEquals(6, list.getAdapter().getCount());
	}

	@Test
	public void undatedDeliveriesSortLast() {
		CrowdProject undated = new CrowdProject(), undated2 = new CrowdProject(), early = new CrowdProject(), late = new CrowdProject();
		early.setDelivery_date(date(2027, 1));
		late.setDelivery_date(date(2027, 6));
		List<CrowdProject> projects = new ArrayList<CrowdProject>(asList(undated, late, undated2, early));
		projects.sort(new DeliveryDateComparator());
		// Dated projects come first in date order. The two undated ones keep their starting order,
		// because List.sort is stable and the comparator calls them equal, as the next check
		// shows.
		assertEquals(asList(early, late, undated, undated2), projects);
		assertEquals(0, new DeliveryDateComparator().compare(undated2, undated));
	}

	@Test
	public void itemsPerPageSettingsAndDump() {
		Commons.putInt("indiegogo_items_per_page", 7);
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditText ks = (EditText) screen.findViewById(R.id.editKickstarterItems);
		EditText igg = (EditText) screen.findViewById(R.id.editIndiegogoItems);
		// No Kickstarter count is stored, so its field shows 20. The Indiegogo field shows the 7
		// put just before.
		assertEquals("20", ks.getText().toString());
		assertEquals("7", igg.getText().toString());
		// The padded 5 is accepted, and the empty Indiegogo field leaves the stored 7 in place.
		ks.setText(" 5 ");
		igg.setText("");
		screen.findViewById(R.id.buttonSaveSettings).performClick();
		assertEquals(5, new KickstarterEngine().getItemPerPage());
		assertEquals(7, new IndiegogoEngine().getItemPerPage());
		// A count beyond int range keeps the stored one.
		ks.setText("99999999999");
		screen.findViewById(R.id.buttonSaveSettings).performClick();
		assertEquals(5, new KickstarterEngine().getItemPerPage());

		stored("https://www.kickstarter.com/projects/1/dumped", "Dumped", true, false);
		// This button logs DbJson.toJson() under the tag ralnonia, and the last such entry must
		// equal a fresh dump.
		screen.findViewById(R.id.buttonLoadIggPitch).performClick();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ralnonia");
		assertEquals(DbJson.toJson(), logs.get(logs.size() - 1).msg);
	}

	@Test
	public void jsonExportAndImport() {
		CrowdProject cp = stored("https://www.kickstarter.com/projects/1/exported", "Exported", true, true);
		cp.setDelivery_date(date(2027, 4));
		db().updateCrowdProject(cp);
		CrowdAccount ca = new CrowdAccount();
		ca.setId("kickstarter.com/jdoe");
		ca.setUserName("Jane Doe");
		ca.setProjectUrls(new HashSet<String>(asList(cp.getUrl())));
		db().addCrowdAccount(ca);

		String json = DbJson.toJson();
		db().deleteCrowdProject(cp);
		db().deleteCrowdAccount(ca);
		DbJson.fromJson(json);
		CrowdProject back = db().getCrowdProjectWithUrl(cp.getUrl());
		assertEquals("Exported", back.getName());
		assertEquals(date(2027, 4), back.getDelivery_date());
		assertTrue(back.isBacked() && back.isFavorite());
		assertEquals(asList(cp.getUrl()), new ArrayList<String>(db().getCrowdAccountWithId(ca.getId()).getProjectUrls()));

		back.setName("Changed");
		db().updateCrowdProject(back);
		// Importing again over the edited project restores its name and still leaves one project.
		// The import therefore overwrites a project with the same url instead of adding another.
		DbJson.fromJson(json);
		assertEquals("Exported", db().getCrowdProjectWithUrl(cp.getUrl()).getName());
		assertEquals(1, db().getAllCrowdProjects().size());
	}

	@Test
	public void reflectiveSearch() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what ReflectUtils.main prints, and the finally puts it
		// back even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			ReflectUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("true", printed.toString().trim());

		CrowdProject cp = new CrowdProject();
		cp.setName("Tinkerbots");
		assertFalse(ReflectUtils.search(cp, "zz qq"));
		// Two spaces give an empty word, which every set value contains.
		assertTrue(ReflectUtils.search(cp, "zz  qq"));
	}
}
