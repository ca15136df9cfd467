/*
 * Drives AccountActivity through Robolectric against the local site pages. Adding a profile id
 * fetches that account and stores its backed projects; the tests also cover blank and repeated
 * ids, unknown users, refreshing all accounts, deleting with confirmation, and opening the
 * contributions page and the instructions dialog.
 */
package com.ralnonia.listdemo3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountActivityTest extends AppTestSupport {
	private static final String KS = "https://www.kickstarter.com/projects/";
	private AccountActivity screen;
	private ListView rows;

	@Before
	public void openScreen() {
		// setup runs the activity through create, start and resume, so its views and list adapter
		// are ready.
		screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		rows = list(screen, R.id.listAccount);
	}

	/** Spinner position 0 is Kickstarter, 1 Indiegogo. */
	private void add(int site, String id) {
		((Spinner) screen.findViewById(R.id.spn_domain)).setSelection(site);
		((EditText) screen.findViewById(R.id.edt_profile_id)).setText(id);
		// The fetch runs in the background, so callers must wait or idle the looper before
		// checking results.
		screen.findViewById(R.id.btn_add_acc).performClick();
	}

	private void addJaneDoe() throws Exception {
		// The spaces around the id do not stop it from being found.
		add(0, " jdoe ");
		// Waiting for both the row and the three stored projects makes sure the import has
		// finished, not just the account row.
		waitFor(() -> rows.getAdapter().getCount() == 1 && db().getAllCrowdProjects().size() == 3);
	}

	@Test
	public void addAccountImportsItsBackedProjects() throws Exception {
		addJaneDoe();
		TextView holder = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.accountHolder);
		assertEquals("Jane Doe", holder.getText().toString());
		assertTrue(db().getCrowdProjectWithUrl(KS + "1003/dungeon-tiles").isBacked());
		assertEquals(3, db().getCrowdAccountWithId("kickstarter.com/jdoe").getProjectUrls().size());

		add(1, "bkhan");
		// Six projects means the second profile added three more.
		waitFor(() -> rows.getAdapter().getCount() == 2 && db().getAllCrowdProjects().size() == 6);
		assertTrue(db().getCrowdProjectWithUrl("https://www.indiegogo.com/projects/pixel-quest").isBacked());
	}

	@Test
	public void blankIdStartsNothingAndAStoredAccountIsNotAddedTwice() throws Exception {
		add(0, "   ");
		// The sleep and the idle give any background work time to post its result, so the empty
		// checks after them mean something.
		Thread.sleep(300);
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(0, db().getAllCrowdAccounts().size());
		assertNull(ShadowToast.getLatestToast());

		addJaneDoe();
		// Adding the same profile again leaves a single row.
		add(0, "jdoe");
		Thread.sleep(300);
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void unknownUserIsNotFound() throws Exception {
		add(0, "nobody");
		waitFor(() -> "User account was not found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void refreshSyncsEveryAccount() throws Exception {
		addJaneDoe();
		CrowdAccount stale = db().getCrowdAccountWithId("kickstarter.com/jdoe");
		// The name is changed only in the database, so a refresh that brings back the site's name
		// proves the account was fetched again.
		stale.setUserName("Old name");
		db().updateCrowdAccount(stale);
		shadowOf(screen).clickMenuItem(R.id.profile_action_refresh);
		waitFor(() -> "Jane Doe".equals(db().getCrowdAccountWithId("kickstarter.com/jdoe").getUserName()));
	}

	@Test
	public void deleteWithYesUnbacksItsProjectsAndKeepsFavourites() throws Exception {
		addJaneDoe();
		String kept = KS + "1001/tinkerbots";
		CrowdProject favourite = db().getCrowdProjectWithUrl(kept);
		favourite.setFavorite(true);
		db().updateCrowdProject(favourite);

		rows.getAdapter().getView(0, null, rows).findViewById(R.id.accountDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling in the dialog leaves the account stored.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, db().getAllCrowdAccounts().size());

		rows.getAdapter().getView(0, null, rows).findViewById(R.id.accountDelete).performClick();
		// Confirming removes the account and its backed projects, except the favourite, which
		// stays with its backed flag cleared, so one project is left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(0, db().getAllCrowdAccounts().size());
		assertEquals(1, db().getAllCrowdProjects().size());
		assertFalse(db().getCrowdProjectWithUrl(kept).isBacked());
	}

	@Test
	public void contributionsPageAndInstructions() throws Exception {
		addJaneDoe();
		// Tapping an account opens its contributions page in VideoDisplayActivity.
		shadowOf(rows).performItemClick(0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoDisplayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://www.kickstarter.com/profile/jdoe/backings", intent.getStringExtra("url"));

		screen.findViewById(R.id.btn_instruction).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Instruction", shadowOf(dialog).getTitle());
	}
}
