/*
 * Runs both engines against local copies of the site pages, which AppTestSupport serves through
 * the crowdfunding.sites property. The tests cover the listings and keyword search with the
 * per-site items-per-page setting, the reading of project pages into CrowdProject fields, live
 * updates, profile imports, and null for pages the server does not have.
 */
package com.ralnonia.crowdfunding.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.commons.Engines;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.listdemo3.AppTestSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.Test;

/** The engines reading the site stand-in's pages. */
public class EnginesTest extends AppTestSupport {
	private static final String KS = "https://www.kickstarter.com/projects/";
	private static final String IGG = "https://www.indiegogo.com/projects/";

	/**
	 * Copies the set into a list so it can be compared with asList.
	 */
	private static List<String> urls(HashSet<String> set) {
		return new ArrayList<String>(set);
	}

	@Test
	public void kickstarterListingsAndSearch() {
		KickstarterEngine ks = new KickstarterEngine();
		// With one item per page, only the first popular technology project comes back.
		Commons.putInt("kickstarter_items_per_page", 1);
		assertEquals(asList(KS + "1001/tinkerbots"), urls(ks.sortByPopularity("technology")));
		// Three per page, but technology has only two projects, so two are returned.
		Commons.putInt("kickstarter_items_per_page", 3);
		assertEquals(asList(KS + "1007/pocket-synth", KS + "1001/tinkerbots"), urls(ks.sortByMostFunded("technology")));
		assertEquals(asList(KS + "1006/wool-runner", KS + "1003/dungeon-tiles", KS + "1001/tinkerbots"),
				urls(ks.sortByEndDate("all")));
		assertEquals(asList(KS + "1005/analog-hearts", KS + "1002/solar-desk-lamp", KS + "1007/pocket-synth"),
				urls(ks.sortByLaunchDate("all")));
		// Extra spaces around and between the words do not stop the match.
		assertEquals(asList(KS + "1002/solar-desk-lamp"), urls(ks.search("all", "  desk   lamp ")));
		// The category also narrows a search: "desk lamp" has no match under music, so the set is
		// empty.
		assertEquals(asList(), urls(ks.search("music", "desk lamp")));
	}

	@Test
	public void indiegogoListingsAndSearch() {
		IndiegogoEngine igg = new IndiegogoEngine();
		// Indiegogo has its own preference key, so this does not change the Kickstarter page size
		// set above.
		Commons.putInt("indiegogo_items_per_page", 2);
		assertEquals(asList(IGG + "recycled-denim", IGG + "modular-backpack"), urls(igg.sortByEndDate("all")));
		assertEquals(asList(IGG + "modular-backpack"), urls(igg.sortByPopularity("design")));
		assertEquals(asList(IGG + "tides", IGG + "pixel-quest"), urls(igg.sortByLaunchDate("all")));
		assertEquals(asList(IGG + "modular-backpack", IGG + "recycled-denim"), urls(igg.sortByMostFunded("all")));
		assertEquals(asList(IGG + "lofi-sessions"), urls(igg.search("music", "cassette")));
	}

	@Test
	public void kickstarterProjectPageAndUpdate() {
		// Engines chooses the engine from the url, and the result's domain shows which one ran.
		CrowdProject cp = Engines.processProject(KS + "1001/tinkerbots");
		assertEquals("kickstarter.com", cp.getDomain());
		assertEquals("Tinkerbots", cp.getName());
		assertEquals("A modular robotics kit that kids snap together and bring to life", cp.getTagLine());
		// Amounts are plain digit strings, without the grouping that Commons.formatToCurrency
		// adds.
		assertEquals("84210", cp.getFundRaised());
		assertEquals("50000", cp.getFundTarget());
		assertEquals("USD", cp.getCurrency());
		assertEquals("1520", cp.getBackers());
		assertEquals("technology", cp.getCategory());
		assertEquals("10 days left", cp.getTimeLeft());
		// The video url resolves against the real site address, not the local server, because
		// parsePage uses the original url as the base.
		assertEquals(KS + "1001/tinkerbots/widget/video.html", cp.getVideoUrl());
		assertTrue(cp.getPerks().contains("\"description\":\"One starter kit\""));
		assertTrue(cp.getPerks().contains("\"checkoutUrl\":\"" + KS + "1001/tinkerbots/pledge/new\""));
		// A project that has finished shows its end date rather than the days left.
		assertTrue(Engines.processProject(KS + "1006/wool-runner").getTimeLeft().startsWith("ended on "));
		// A category block with a single link gives no category.
		KickstarterEngine one = new KickstarterEngine();
		// The test is in the engine package, so it can set the document field directly and call
		// getCategory without fetching a page.
		one.document = Jsoup.parse("<div class=h5><a href=/profile/x>x</a></div>");
		assertEquals("", one.getCategory());

		// update returns only the fields that change over time, keyed by names such as
		// "fund_raised" and "time_left".
		Map<String, String> live = new KickstarterEngine().update(KS + "1003/dungeon-tiles");
		assertEquals("2310", live.get("backers"));
		assertEquals("65500", live.get("fund_raised"));
		assertEquals("3 days left", live.get("time_left"));
		assertTrue(live.get("perks").contains("The core set of tiles"));
	}

	@Test
	public void indiegogoProjectPage() {
		CrowdProject cp = Engines.processProject(IGG + "smart-garden");
		assertEquals("indiegogo.com", cp.getDomain());
		assertEquals("Smart Garden", cp.getName());
		assertEquals("61200", cp.getFundRaised());
		assertEquals("40000", cp.getFundTarget());
		assertEquals("USD", cp.getCurrency());
		assertEquals("980", cp.getBackers());
		assertEquals("Technology", cp.getCategory());
		assertEquals("12 days left", cp.getTimeLeft());
		assertEquals("", cp.getVideoUrl());
		assertTrue(cp.getPerks().contains("\"checkoutUrl\":\"" + IGG + "smart-garden/contributions/new?perk_amt\\u003d79\""));
	}

	@Test
	public void profiles() {
		CrowdAccount jdoe = new KickstarterEngine().getProfileAccountAndProjects("jdoe");
		// The account id joins the domain and the profile id.
		assertEquals("kickstarter.com/jdoe", jdoe.getId());
		assertEquals("Jane Doe", jdoe.getUserName());
		assertEquals("https://www.kickstarter.com/profile/jdoe/backings", jdoe.getContributionUrl());
		assertEquals(asList(KS + "1001/tinkerbots", KS + "1003/dungeon-tiles", KS + "1006/wool-runner"),
				urls(jdoe.getProjectUrls()));

		CrowdAccount alee = new IndiegogoEngine().getProfileAccountAndProjects("alee");
		assertEquals("Ann Lee", alee.getUserName());
		assertEquals("https://www.indiegogo.com/images/users/alee.jpg", alee.getImageUrl());
		assertEquals("https://www.indiegogo.com/individuals/alee/contributions", alee.getContributionUrl());
		assertEquals(asList(IGG + "smart-garden", IGG + "lofi-sessions"), urls(alee.getProjectUrls()));
	}

	@Test
	public void missingPagesGiveNull() {
		// A missing page gives null from each entry point instead of an exception.
		assertNull(Engines.processProject(KS + "9999/tinkerbots"));
		assertNull(Engines.processProject(IGG + "no-such-project"));
		assertNull(new KickstarterEngine().update(KS + "1/none"));
		assertNull(new KickstarterEngine().getProfileAccountAndProjects("nobody"));
		assertNull(new IndiegogoEngine().getProfileAccountAndProjects("nobody"));
	}

}
