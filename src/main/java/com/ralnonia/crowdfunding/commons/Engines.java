/*
 * Maps a site domain to its engine and gathers project URLs from one domain or from every listed
 * domain, as a preference array directs. searchProject reads element 1 as a domain or "all".
 * getProjectList reads element 0 as the option, element 2 as the category and, for "search",
 * element 3 as the keyword. The "profile" option walks the stored accounts through DatabaseManager
 * and merges the project URLs of each matching account. Every other option hands off to one engine
 * call. processProject takes the domain from a URL and passes the URL to that domain's engine.
 */
package com.ralnonia.crowdfunding.commons;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.crowdfunding.engine.CrowdFundingEngine;
import com.ralnonia.crowdfunding.engine.IndiegogoEngine;
import com.ralnonia.crowdfunding.engine.KickstarterEngine;

import java.util.HashSet;
import java.util.LinkedHashSet;

public class Engines {
	/**
	 * This order is the order in which an "all" search merges each domain's results into the
	 * insertion-ordered set.
	 */
	public final static String domains[] = new String[] { "kickstarter.com", "indiegogo.com" };

	/**
	 * A new engine is built on each call, and any domain other than these two yields null.
	 */
	public static CrowdFundingEngine getEngine(String domain) {
		return domain.equals("kickstarter.com") ? new KickstarterEngine() : domain.equals("indiegogo.com") ? new IndiegogoEngine()
				: null;
	}

	/**
	 * preferenceList needs at least three entries, four for "search", and an option not matched
	 * below returns null.
	 */
	public static HashSet<String> getProjectList(String domain, String[] preferenceList) {
		String option = preferenceList[0];
		String category = preferenceList[2];
		HashSet<String> result;
		CrowdFundingEngine engine = getEngine(domain);
		if (option.equals("profile")) {
			// A LinkedHashSet keeps URLs in the order the accounts and their projects were read,
			// and it keeps one copy of a URL shared by two accounts.
			result = new LinkedHashSet<String>();

			for (CrowdAccount acc : DatabaseManager.getInstance().getAllCrowdAccounts()) {
				String acc_domain = acc.getDomain();
				// Only accounts stored for this domain are queried: with domain "indiegogo.com",
				// every account whose domain is "kickstarter.com" is skipped.
				if (domain.equals(acc_domain)) {
					String userId = acc.getAccount();
					result.addAll(engine.getProfileAccountAndProjects(userId).getProjectUrls());
				}
			}

		} else if (option.equals("search")) {
			String keyword = preferenceList[3];
			result = engine.search(category, keyword);
		} else if (option.equals("popular")) {
			result = engine.sortByPopularity(category);
		} else if (option.equals("recent")) {
			result = engine.sortByLaunchDate(category);
		} else if (option.equals("ending")) {
			result = engine.sortByEndDate(category);
		} else if (option.equals("most_funded")) {
			result = engine.sortByMostFunded(category);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Example: ("popular", "all", "games") queries kickstarter.com and then indiegogo.com for
	 * popular games, and it returns one merged set without duplicates.
	 */
	public static HashSet<String> searchProject(String... preferenceList) {
		HashSet<String> result = null;

		if (!preferenceList[1].equals("all"))
			result = getProjectList(preferenceList[1], preferenceList);
		else {
			result = new LinkedHashSet<String>();
			for (int i = 0; i < Engines.domains.length; i++) {
				result.addAll(getProjectList(Engines.domains[i], preferenceList));
			}
		}

		return result;
	}

	public static CrowdProject processProject(String url) {
		// Commons.getDomainName must return the bare form used in domains, such as
		// "kickstarter.com", or getEngine will not match it.
		String domain = Commons.getDomainName(url);
		CrowdFundingEngine engine = Engines.getEngine(domain);
		return engine.processProject(url);
	}
}
