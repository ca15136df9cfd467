/*
 * Shared base for the Robolectric tests. A local server for the site pages starts once per class,
 * and crowdfunding.sites points Commons.parsePage at it. Each test builds MainActivity, which sets
 * up DatabaseManager and Commons, and afterwards clears the database singleton. waitFor, stored,
 * names and list are helpers for the subclasses.
 */
package com.ralnonia.listdemo3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteStandIn;

/**
 * Starts the site stand-in for a test class and the app, through MainActivity, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static SiteStandIn sites;
	protected MainActivity main;

	@BeforeClass
	public static void startSites() throws Exception {
		sites = new SiteStandIn(0);
		// The property has to be set before any page is fetched; it is cleared after the class so
		// later classes do not use a stopped server.
		System.setProperty(Commons.SITES_PROPERTY, sites.getAddress());
	}

	@AfterClass
	public static void stopSites() {
		sites.stop();
		System.clearProperty(Commons.SITES_PROPERTY);
	}

	@Before
	public void startApp() {
		// Building MainActivity is what runs DatabaseManager.init and Commons.init, so every test,
		// even one for another screen, starts this way.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Each test gets a new application, so the database singleton must start anew too. */
	@After
	public void forgetDatabase() throws Exception {
		// This goes by the private field name "instance", so renaming that field in
		// DatabaseManager breaks the reset here.
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected static DatabaseManager db() {
		return DatabaseManager.getInstance();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			// Idling the main looper runs the results that background tasks have posted, such as
			// onPostExecute, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// After the deadline the condition is checked once more and the test fails with "timed
		// out" if it still does not hold.
		assertTrue("timed out", condition.call());
	}

	protected static CrowdProject stored(String url, String name, boolean backed, boolean favorite) {
		CrowdProject cp = new CrowdProject();
		cp.setUrl(url);
		cp.setName(name);
		cp.setDomain(Commons.getDomainName(url));
		cp.setBacked(backed);
		cp.setFavorite(favorite);
		// What a row shows, as an engine fills it.
		cp.setFundRaised("1");
		cp.setFundTarget("100");
		cp.setBackers("1");
		cp.setVideoUrl("");
		cp.setCategory("test");
		db().addCrowdProject(cp);
		return cp;
	}

	/** The names of the projects that a list shows, in its order. */
	protected static List<String> names(ListView list) {
		// Assumes the list's adapter holds CrowdProject items, as MapListAdapter does.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((CrowdProject) list.getAdapter().getItem(i)).getName());
		return names;
	}

	protected static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}
}
