package com.ralnonia.crowdfunding.engine;

import android.util.Log;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Base scraper for one funding site. processProject and update store the parsed page in document,
 * and the getters read that shared state. One instance must therefore handle one page at a time.
 */
public abstract class CrowdFundingEngine {
	protected Document document;
	protected String domain;
	protected String profileUrl;
	protected String engineUrl;
	protected String engineKeyForSearch;
	protected String engineKeyForSort;
	protected String engineKeyForCategory;
	protected String scrapeProjectClass;
	protected String sortKeyPopularity;
	protected String sortKeyLaunchDate;
	protected String sortKeyEndDate;
	protected String sortKeyMostFunded;

	// An Unique key for each Crowd funding site instant, Like:
	// kickstarter.com/projects/id/page_title
	// indiegogo.com/projects/page_title
	protected String projectUrl;

	// Mapping between RalnoNia app category tag and each Crowd funding engine
	// category tag.
	protected Map<String, String> tagMap = new HashMap<String, String>();

	/**
	 * createMapping runs here, before the subclass constructor body sets domain, engineUrl and the
	 * keys. Mappings may rely only on tagMap, which is already initialised at this point.
	 */
	public CrowdFundingEngine() {
		createMapping();
	}

	/**
	 * Creates map based on respective parameter value.
	 */
	protected abstract void createMapping();

	/**
	 * Carry out all pre-processing needed to fetch data from document.
	 */
	protected abstract void preProcessing();

	/**
	 * Carry out all post-processing needed to fetch data from document.
	 * 
	 * @param cp
	 *            CrowdProject for which post-processing is needed.
	 */
	public abstract void postProcessing(CrowdProject cp);

	/**
	 * Fetches number of item per page while listing projects.
	 * 
	 * @return number of items per page while listing projects.
	 */
	protected abstract int getItemPerPage();

	/**
	 * Fetches relative url for update of a passed project.
	 */
	public abstract String getRelativeUpdateUrl();

	/**
	 * Fetches relative url for comment of a passed project.
	 */
	public abstract String getRelativeCommentUrl();

	/**
	 * Fetches relative url for getting story information of a passed project.
	 */
	public abstract String getRelativeStoryUrl();

	/**
	 * Fetches crowd account and crowd projects which belong to the passed user.
	 * 
	 * @param userId
	 *            id of the user profile.
	 * @return crowd account and projects which belong to the passed user.
	 */
	public abstract CrowdAccount getProfileAccountAndProjects(String userId);

	/**
	 * Extracts project link.
	 */
	public abstract String truncateLink(String url);

	/**
	 * Extracts crowd perk based on elements found in a document.
	 * 
	 * @return crowd perk based on elements found in a document.
	 */
	protected abstract String getPerks();

	/**
	 * Extracts crowd backers from a single project found in a document.
	 */
	protected abstract String getBackers();

	/**
	 * Extracts crowd video url from a single project found in a document.
	 */
	protected abstract String getVideoUrl();

	/**
	 * Extracts end date of funding as traditional format.
	 */
	protected abstract Date getEndDate();

	/**
	 * Extracts fund raised from a single project found in a document.
	 */
	protected abstract String getFundRaised();

	/**
	 * Extracts fund target from a single project found in a document.
	 */
	protected abstract String getFundTarget();

	/**
	 * Extracts currency from a single project found in a document.
	 */
	protected abstract String getCurrency();

	/**
	 * 
	 * @return time left for the project.
	 */
	protected abstract String getTimeLeft();

	/**
	 * Extracts category from a single project found in a document.
	 */
	protected abstract String getCategory();

	/**
	 * Extracts formatted end date of funding.
	 */
	protected abstract String getFormattedEndDate();

	/**
	 * Extracts relative element from a document which contains procject's
	 * information.
	 * 
	 * @param doc
	 *            source document from which elements are fetched.
	 * @return element which contains some projects' information.
	 */
	protected abstract Elements getProjectElements(Element doc);

	/**
	 * Extracts the relative category filter.
	 * 
	 * @param tag
	 *            Crowdfunding tag.
	 * @return Category filter that matches the tag.
	 */
	protected abstract String getCategoryFilter(String tag);

	/**
	 * Extracts name from the page's meta properties.
	 * 
	 * @return project name.
	 */
	protected String getProjectName() {
		return getMetaProperty(document, "og:title");
	}

	/**
	 * Extracts tag line/description from the page's meta properties.
	 * 
	 * @return tag line/description.
	 */
	protected String getTagLine() {
		return getMetaProperty(document, "og:description");
	}

	/**
	 * Extracts project's thumbnail from the page's meta properties.
	 * 
	 * @return project's thumbnail.
	 */
	protected String getThumb() {
		return getMetaProperty(document, "og:image");
	}

	/**
	 * Process and extract everything possible from project card and generates
	 * and returns a fully populated crowd project.
	 * 
	 * @param projectUrl
	 *            corresponding project url.
	 * @return fully processed crowd project.
	 */
	public CrowdProject processProject(String projectUrl) {
		// When the page is not parsed, this returns null without running any getter, and
		// projectUrl keeps its previous value.
		document = Commons.parsePage(projectUrl);
		if (document == null) {
			return null;
		}
		this.projectUrl = projectUrl;
		// Must run before the getters, because subclasses cache elements or parsed values from
		// document here.
		preProcessing();
		CrowdProject cp = new CrowdProject();
		cp.setDomain(domain);
		cp.setUrl(projectUrl);
		cp.setName(getProjectName());
		cp.setTagLine(getTagLine());
		cp.setThumbUrl(getThumb());
		cp.setVideoUrl(getVideoUrl());
		cp.setBackers(getBackers());
		cp.setFundRaised(getFundRaised());
		cp.setFundTarget(getFundTarget());
		cp.setCurrency(getCurrency());
		cp.setTimeLeft(getTimeLeft());
		cp.setCategory(getCategory());
		cp.setPerks(getPerks());
		cp.setPopulated(true);
		// Runs last, so a subclass sees every field filled and can still adjust any of them.
		postProcessing(cp);
		return cp;
	}

	/**
	 * Updates updatable counters and attributes of a crowd project.
	 * 
	 * @param url
	 *            url of corresponding project.
	 * @return modified attributes as key-value pair.
	 */
	public HashMap<String, String> update(String url) {
		// Re-reads only the fields that change over a campaign. The result keys are "backers",
		// "fund_raised", "time_left" and "perks".
		document = Commons.parsePage(url);
		if (document == null) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		preProcessing();
		map.put("backers", getBackers());
		map.put("fund_raised", getFundRaised());
		map.put("time_left", getTimeLeft());
		map.put("perks", getPerks());
		return map;
	}

	protected CrowdAccount createCrowdAccount(Document doc, String userId,
			String contributionUrl) {
		String user_name = getMetaProperty(doc, "og:title");
		String img_src = getMetaProperty(doc, "og:image");
		CrowdAccount account = new CrowdAccount();
		account.setUserName(user_name);
		account.setAccount(userId);
		account.setDomain(domain);
		account.setImageUrl(img_src);
		// Account id is domain plus user id, e.g. "kickstarter.com/123".
		account.setId(domain + "/" + userId);
		account.setContributionUrl(contributionUrl);
		return account;
	}

	protected String getTextValueOfFirstElement(Elements elements) {
		// An empty selection gives "" rather than null.
		return (elements.size() > 0) ? elements.first().text() : "";
	}

	/*
	 * Sets up a set of project urls by looking into a campaign list of webpage.
	 */
	private HashSet<String> getProjects(String url) {
		// Keeps the page order and drops duplicates. Two links that truncateLink reduces to the
		// same URL are stored once.
		LinkedHashSet<String> result = new LinkedHashSet<String>();

		Document doc = Commons.parsePage(url);
		Elements elements = getProjectElements(doc);
		if (elements != null) {
			for (Element element : elements) {
				result.add(truncateLink(element.attr("abs:href")));
			}
		}
		return result;
	}

	private HashSet<String> filter(boolean search_or_sort, String criteria,
			String tag) {
		String category_filter = getCategoryFilter(tag);
		String criteria_filter = ((search_or_sort) ? engineKeyForSearch
				: engineKeyForSort) + "=" + criteria + "&";
		String per_page = "per_page=" + Integer.toString(getItemPerPage());
		String complete_url = engineUrl + category_filter + criteria_filter
				+ per_page;
		Log.d("Ralnonia", complete_url);
		return getProjects(complete_url);
	}

	/**
	 * Indicates the project urls that resulted by using any keywords on
	 * specified tag.
	 * 
	 * @param tag
	 *            tag which is used to search.
	 * @param query
	 *            word which is used on searching.
	 * @return the project list filtered by searched word and engine based
	 *         category.
	 */
	public HashSet<String> search(String tag, String query) {
		// Trims the query, turns each whitespace run into one '+' and percent-encodes the rest,
		// e.g. "  solar   lamp " becomes "solar+lamp" and "r&d" becomes "r%26d".
		String searchq;
		try {
			searchq = URLEncoder.encode(query.trim().replaceAll("\\s+", " "), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return filter(true, searchq, tag);
	}

	/**
	 * Indicates the project urls that resulted by using any criteria on
	 * specified tag.
	 * 
	 * @param tag
	 *            tag which is used to filter.
	 * @param sort_by
	 *            word which is used on sort.
	 * @return the project list filtered by sort criteria and engine based
	 *         category.
	 */
	private HashSet<String> sort(String tag, String sort_by) {
		return filter(false, sort_by, tag);
	}

	public HashSet<String> sortByPopularity(String category) {
		return sort(category, sortKeyPopularity);
	}

	public HashSet<String> sortByEndDate(String category) {
		return sort(category, sortKeyEndDate);
	}

	public HashSet<String> sortByLaunchDate(String category) {
		return sort(category, sortKeyLaunchDate);
	}

	public HashSet<String> sortByMostFunded(String category) {
		return sort(category, sortKeyMostFunded);
	}

	protected String getMetaProperty(Document doc, String propertyName) {
		// Content of the first <meta property=...> element. Gives "" when the tag or its content
		// attribute is absent.
		return CrowdElement.getInstance(doc)
				.first("meta[property=" + propertyName + "]").attr("content");
	}

	/**
	 * Converts string formatted time to traditional format.
	 * 
	 * @param dateString
	 *            timestamp format.
	 * @return some thing which is easy to understand, like Jun 23, 2013.
	 */
	protected String formatDate(String dateString) {
		// The input must be ISO 8601 with an offset and no millis, e.g.
		// "2013-06-23T18:00:00-04:00", or parseDateTime throws IllegalArgumentException. The
		// result is printed in the default zone and locale. The day is padded to two digits, so
		// June 5 prints as "Jun 05, 2013".
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
		DateTime dt = parser.parseDateTime(dateString);
		DateTimeFormatter fmt = new DateTimeFormatterBuilder()
				.appendMonthOfYearShortText().appendLiteral(' ')
				.appendDayOfMonth(2).appendLiteral(',').appendLiteral(' ')
				.appendYear(4, 4).toFormatter();
		return fmt.print(dt);
	}

	/**
	 * Keeps only the calendar date in the default time zone. The returned Date is local midnight
	 * of that day.
	 */
	protected Date parseDate(String dateString) {
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
		DateTime dt = parser.parseDateTime(dateString);
		LocalDate l = dt.toLocalDate();
		return l.toDate();
	}

}
