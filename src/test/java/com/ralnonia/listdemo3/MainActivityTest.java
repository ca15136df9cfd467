/*
 * Drives MainActivity against the local site pages. The go helper sets the three spinners and the
 * keyword, clicks Go and waits for a row count. The tests cover listing order, the subtitle and
 * progress display, the funding bar, refreshing favourites and backed projects, the filter,
 * starring, the row's links, sharing, the menu and offline behaviour.
 */
package com.ralnonia.listdemo3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {
	private static final String RIVER = "https://www.kickstarter.com/projects/1004/river-of-light";
	private ListView list;

	@Before
	public void findList() {
		list = list(main, R.id.listProjects);
	}

	/** Site 0 is All, 1 Kickstarter, 2 Indiegogo; waits for the given number of rows. */
	private void go(int site, String listing, String category, String keyword, final int rows) throws Exception {
		((Spinner) main.findViewById(R.id.spnSite)).setSelection(site);
		select(R.id.spnListing, listing);
		select(R.id.spnCategory, category);
		((EditText) main.findViewById(R.id.edtKeyword)).setText(keyword);
		main.findViewById(R.id.btnGo).performClick();
		// If the list already has that many rows, for example 0 on an empty list, this returns at
		// once, so tests that expect no rows then wait for the progress display to close.
		waitFor(() -> list.getAdapter().getCount() == rows);
	}

	/**
	 * Selects by the entry's text; with no match the selection stays as it was.
	 */
	private void select(int spinner, String value) {
		Spinner s = (Spinner) main.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(value))
				s.setSelection(i);
	}

	/**
	 * Passing no convertView inflates and binds a new view, so it reflects the current preferences
	 * and data.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private Intent tap(View row, int id) {
		row.findViewById(id).performClick();
		// Gives the intent of the screen the click started, or null if none was started.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void listingsOfOneSiteInTheirOrderAndOfAllSites() throws Exception {
		go(1, "most_funded", "technology", "", 2);
		assertEquals(asList("Pocket Synth", "Tinkerbots"), names(list));
		// The action bar subtitle follows the row count through Commons.setItemCount.
		assertEquals("2 projects", main.getSupportActionBar().getSubtitle());
		assertFalse(Commons.getProgressHood().isShowing());

		go(0, "popular", "all", "", 13);
		assertEquals("Wool Runner", names(list).get(0));
		assertEquals("Recycled Denim", names(list).get(7));
		View river = row(names(list).indexOf("River of Light"));
		NumberProgressBar bar = (NumberProgressBar) river.findViewById(R.id.number_progress_bar);
		// The bar's maximum is the target and its progress is the amount raised: 18900 of 25000
		// for this project.
		assertEquals(25000, bar.getMax());
		assertEquals(18900, bar.getProgress());
		// The same row view, bound to an over-funded project, shows a full bar.
		list.getAdapter().getView(names(list).indexOf("Wool Runner"), river, list);
		assertEquals(80000, bar.getMax());
		assertEquals(80000, bar.getProgress());
	}

	@Test
	public void keywordSearch() throws Exception {
		go(0, "search", "all", " desk  lamp ", 1);
		assertEquals(asList("Solar Desk Lamp"), names(list));
		// A search that finds nothing leaves no progress showing.
		go(0, "search", "all", "no such words", 0);
		waitFor(() -> !Commons.getProgressHood().isShowing());
	}

	@Test
	public void projectsOfStoredAccounts() throws Exception {
		CrowdAccount jdoe = new CrowdAccount();
		jdoe.setId("kickstarter.com/jdoe");
		// The listing reads this account field, not the id, so "nobody" makes the profile fetch
		// fail even though the id names a real profile.
		jdoe.setAccount("nobody");
		jdoe.setDomain("kickstarter.com");
		db().addCrowdAccount(jdoe);
		// A profile that the site does not know fails the listing: the progress goes, and a toast says so.
		go(1, "profile", "all", "", 0);
		waitFor(() -> !Commons.getProgressHood().isShowing());
		assertEquals("Could not load the projects ...", ShadowToast.getTextOfLatestToast());
		jdoe.setAccount("jdoe");
		db().updateCrowdAccount(jdoe);
		go(1, "profile", "all", "", 3);
		assertEquals(asList("Tinkerbots", "Dungeon Tiles", "Wool Runner"), names(list));
	}

	@Test
	public void favouritesAndBackedFromTheDatabaseRefreshed() throws Exception {
		final String tinkerbots = "https://www.kickstarter.com/projects/1001/tinkerbots";
		// One stored project is a favourite that is not backed and the other is backed but not a
		// favourite, so each listing returns exactly one.
		stored(tinkerbots, "Tinkerbots", false, true);
		stored("https://www.indiegogo.com/projects/smart-garden", "Smart Garden", true, false);
		go(0, "favorite", "all", "", 1);
		assertEquals(asList("Tinkerbots"), names(list));
		// The refresh writes the page's backer count over the stored "1".
		waitFor(() -> "1520".equals(db().getCrowdProjectWithUrl(tinkerbots).getBackers()));

		go(0, "backed", "all", "", 1);
		assertEquals(asList("Smart Garden"), names(list));
	}

	@Test
	public void storedProjectWhosePageIsGoneKeepsItsStoredFields() throws Exception {
		CrowdProject gone = stored("https://www.kickstarter.com/projects/9999/gone", "Gone", false, true);
		// An empty target is used to check how the row draws the bar when there is no target.
		gone.setFundTarget("");
		db().updateCrowdProject(gone);
		go(0, "favorite", "all", "", 1);
		ThreadPoolExecutor refreshes = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Done when the thread pool has finished every task it was given, including the refresh of
		// the missing page.
		waitFor(() -> refreshes.getCompletedTaskCount() == refreshes.getTaskCount());
		shadowOf(main.getMainLooper()).idle();
		assertEquals(asList("Gone"), names(list));
		// The page could not be fetched, so the row keeps the stored backer count.
		assertEquals("1", ((CrowdProject) list.getAdapter().getItem(0)).getBackers());
		// With no target the row shows an empty bar.
		assertEquals(0, ((NumberProgressBar) row(0).findViewById(R.id.number_progress_bar)).getProgress());
	}

	@Test
	public void filterNarrowsTheRowsAndEmptyGivesThemBack() throws Exception {
		go(0, "popular", "all", "", 13);
		EditText filter = (EditText) main.findViewById(R.id.edtFilter);
		// Lowercase "wool" keeps "Wool Runner", so the match ignores case.
		filter.setText("wool");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(asList("Wool Runner"), names(list));
		filter.setText("");
		waitFor(() -> list.getAdapter().getCount() == 13);
	}

	@Test
	public void starStoresAndUnstarRemoves() throws Exception {
		go(1, "popular", "film", "", 1);
		View row = row(0);
		row.findViewById(R.id.imgFavorite).performClick();
		// The first click stores the project as a favourite and reports it in a toast.
		assertEquals(true, db().getCrowdProjectWithUrl(RIVER).isFavorite());
		assertEquals("Added \"River of Light\" to favorites", ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.imgFavorite).performClick();
		// The second click removes the stored row completely.
		assertNull(db().getCrowdProjectWithUrl(RIVER));
		assertEquals("Removed \"River of Light\" from favorites", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageVideoUpdatesCommentsAndShare() throws Exception {
		go(0, "popular", "film", "", 2);
		View row = row(0);
		// Binding another row, here Tides with no video, leaves this row's play as it is.
		row(1);
		assertEquals(RIVER, tap(row, R.id.imgLogo).getStringExtra("url"));
		Intent video = tap(row, R.id.imgPlay);
		assertEquals(RIVER + "/widget/video.html", video.getStringExtra("url"));
		// The update icon stays hidden until the preference below is set.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imgUpdate).getVisibility());

		// After this value is stored, a newly bound row shows the update icon, which opens the
		// posts page.
		Commons.putInt("ralnonia", 8020);
		row = row(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgUpdate).getVisibility());
		assertEquals(RIVER + "/posts", tap(row, R.id.imgUpdate).getStringExtra("url"));
		assertEquals(RIVER + "/comments", tap(row, R.id.imgComment).getStringExtra("url"));

		VideoDisplayActivity shown = Robolectric.buildActivity(VideoDisplayActivity.class, video).setup().get();
		// The screen takes its title from the "title" extra and loads the "url" extra in the web
		// view.
		assertEquals("River of Light", shown.getTitle());
		assertEquals(video.getStringExtra("url"), shadowOf((android.webkit.WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
		shadowOf(shown).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(shown).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share sends the project page, not the video address that was loaded.
		assertEquals(RIVER, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void starredIndiegogoProjectGetsItsPitchVideo() throws Exception {
		Commons.putInt("ralnonia", 8020);
		go(2, "popular", "technology", "", 1);
		// Starring an Indiegogo project starts the pitch video lookup, which stores the first
		// iframe's src on the project.
		row(0).findViewById(R.id.imgFavorite).performClick();
		waitFor(() -> "https://www.youtube.com/embed/smart-garden"
				.equals(db().getCrowdProjectWithUrl("https://www.indiegogo.com/projects/smart-garden").getVideoUrl()));
	}

	@Test
	public void menuOpensTheOtherScreens() {
		// The two arrays pair each menu item with the screen it should open.
		int[] items = { R.id.menu_accounts, R.id.menu_delivery, R.id.menu_settings };
		Class<?>[] screens = { AccountActivity.class, DeliveryDateActivity.class, SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void offlineToastsAndFetchesNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectionDetector reports no connection, and Go shows a toast
		// instead of fetching.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.btnGo).performClick();
		assertEquals("Could not connect to the internet ...", ShadowToast.getTextOfLatestToast());
		// Waiting and then idling shows that no fetch began later and that the progress display
		// never stayed open.
		Thread.sleep(500);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(Commons.getProgressHood().isShowing());
	}
}
