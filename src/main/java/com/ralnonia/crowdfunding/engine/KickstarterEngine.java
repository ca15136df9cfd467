/*
 * Scrapes Kickstarter: it supplies the base class with discover URLs, project-page readers and a
 * user's profile projects. preProcessing caches the div#pledged element that getFundRaised,
 * getFundTarget and getCurrency read, so it must run before them; the other getters query the
 * current document directly. End dates come from a distance_date data element or, failing that, a
 * time element, and they feed both the formatted date and the time-left text. Perks are returned
 * as a JSON array in which all perks share one checkout URL.
 */
package com.ralnonia.crowdfunding.engine;

import android.annotation.SuppressLint;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdPerk;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("DefaultLocale")
public class KickstarterEngine extends CrowdFundingEngine {
	/**
	 * Set by preProcessing; null when the page lacks div#pledged.
	 */
	private Element pledge = null;

	public KickstarterEngine() {
		domain = "kickstarter.com";
		profileUrl = "https://www.kickstarter.com/profile/";
		engineUrl = "https://www.kickstarter.com/discover/advanced?";
		engineKeyForSearch = "term";
		engineKeyForSort = "sort";
		engineKeyForCategory = "category_id";
		scrapeProjectClass = "div[class=project-thumbnail]";
		sortKeyPopularity = "popularity";
		sortKeyLaunchDate = "newest";
		sortKeyEndDate = "end_date";
		sortKeyMostFunded = "most_funded";
	}

	@Override
	protected void createMapping() {
		// Values are Kickstarter category ids that getCategoryFilter places in the query.
		tagMap.put("technology", "16");
		tagMap.put("design", "7");
		tagMap.put("gaming", "12");
		tagMap.put("film", "11");
		tagMap.put("music", "14");
		tagMap.put("fashion", "9");
	}

	@Override
	protected String getCategoryFilter(String tag) {
		// The tag must be all or a createMapping key; technology with sort popularity gives
		// advanced?category_id=16&sort=popularity&per_page=20, while all leaves the category out.
		return (tag.equals("all")) ? "" : engineKeyForCategory + "="
				+ tagMap.get(tag) + "&";
	}

	@Override
	protected Elements getProjectElements(Element doc) {
		// Only anchors inside thumbnail divs are taken, and truncateLink then strips their query
		// strings.
		return doc.select("div[class=project-thumbnail]").select("a");
	}

	@Override
	protected void preProcessing() {
		pledge = document.select("div[id=pledged]").first();
	}

	@Override
	public void postProcessing(CrowdProject cp) {
	}

	@Override
	public int getItemPerPage() {
		return Commons.getInt("kickstarter_items_per_page", 20);
	}

	@Override
	public String getRelativeUpdateUrl() {
		return "/posts";
	}

	@Override
	public String getRelativeCommentUrl() {
		return "/comments";
	}

	@Override
	public String getRelativeStoryUrl() {
		return "/description";
	}

	@Override
	public CrowdAccount getProfileAccountAndProjects(String userId) {
		String userProfile = profileUrl + userId;
		Document doc = Commons.parsePage(userProfile);
		if (doc == null) {
			return null;
		}
		CrowdAccount account = createCrowdAccount(doc, userId, profileUrl
				+ userId + "/backings");
		// Project URLs are kept in page order, each once, untruncated.
		HashSet<String> scanned = new LinkedHashSet<String>();
		// Only the first li.page is searched, so a profile without one yields an empty set.
		Element projectSection = doc.select("li[class=page]").first();
		if (projectSection != null) {
			Elements projects = projectSection.select("div[class=grid_4]");
			String projectUrl;
			if (projects != null) {
				for (Element element : projects) {
					// Each grid_4 card contributes the absolute href of its first anchor.
					projectUrl = element.select("a").first().attr("abs:href");
					if (!scanned.contains(projectUrl)) {
						scanned.add(projectUrl);
					}
				}
			}
		}
		account.setProjectUrls(scanned);
		return account;
	}

	@Override
	protected String getPerks() {
		List<CrowdPerk> perkList = new ArrayList<>();
		String description, checkoutUrl, price, claimed, estimatedDelivery;
		Elements perks = document.select("ul[class=list mt2 pledgeable]")
				.select("div[class=mobile-show]");
		// Read once per page: every perk gets this back-this-project link as its checkout URL.
		String checkOut = CrowdElement.getInstance(document)
				.first("a[id=button-back-this-proj]").attr("abs:href");
		if (perks.size() != 0) {
			for (Element perk : perks) {
				// The description is only the first paragraph of the desc block.
				description = perk.select("div[class=desc h5 mb2 break-word]")
						.first().select("p").first().text();
				checkoutUrl = checkOut;
				price = getTextValueOfFirstElement(perk.select("h5[class=mb1]"));
				claimed = getTextValueOfFirstElement(perk
						.select("p[class=backers-limits]"));
				estimatedDelivery = getTextValueOfFirstElement(perk
						.select("div[class=shipping-wrap]"));
				CrowdPerk cperk = new CrowdPerk();
				cperk.setDescription(description);
				cperk.setCheckoutUrl(checkoutUrl);
				cperk.setPrice(price);
				cperk.setClaimed(claimed);
				cperk.setEstimatedDelivery(estimatedDelivery);
				perkList.add(cperk);
			}
			Gson gson = new Gson();
			return gson.toJson(perkList);
		}
		return "";
	}

	@Override
	public String truncateLink(String url) {
		int pos;
		// Cuts at the last '?', e.g. .../projects/id/title?ref=discover becomes
		// .../projects/id/title; URLs without one stay unchanged.
		return ((pos = url.lastIndexOf('?')) > -1) ? url.substring(0, pos)
				: url;
	}

	@Override
	protected String getVideoUrl() {
		// Reads the twitter:player meta content, which is empty when absent.
		return getMetaProperty(document, "twitter:player");
	}

	@Override
	protected String getBackers() {
		// Empty when the backers element or its attribute is missing.
		return CrowdElement.getInstance(document).first("div[id=backers_count]")
				.attr("data-backers-count");
	}

	@Override
	protected String getFundRaised() {
		// crop runs before digit stripping so the cents don't join the whole part: 1234.56 gives
		// 1234, not 123456.
		return crop(pledge.attr("data-pledged")).replaceAll("[^0-9]", "");
	}

	@Override
	protected String getFundTarget() {
		return crop(pledge.attr("data-goal")).replaceAll("[^0-9]", "");
	}

	@Override
	protected String getCurrency() {
		// Currency is the data-currency attribute of the first data element inside the pledged
		// block.
		return pledge.select("data").first().attr("data-currency");
	}

	@Override
	protected String getTimeLeft() {
		// getRawEndDate gives "unknown" when neither date element exists.
		String end_date = getRawEndDate();
		if (end_date.equals("unknown")) {
			return "unknown";
		}
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
		DateTime dt1 = parser.parseDateTime(end_date);
		DateTime dt2 = new DateTime();
		// Each count is truncated toward zero, so 50 hours 30 minutes left gives days 2 and hours
		// 50; days is not above 2, so the text is 50 hours left, and 90 minutes gives 90 minutes
		// left. Any negative minute count reports the formatted end date instead.
		int days = Days.daysBetween(dt2, dt1).getDays();
		int hours = Hours.hoursBetween(dt2, dt1).getHours();
		int mins = Minutes.minutesBetween(dt2, dt1).getMinutes();
		return (mins < 0) ? "ended on " + formatDate(end_date)
				: (days > 2) ? days + " days left" : (hours > 2) ? hours
						+ " hours left" : mins + " minutes left";
	}

	@Override
	protected String getCategory() {
		// Takes the second anchor in the first div.h5 and splits its href on '/'.
		String[] strs = CrowdElement.getInstance(document)
				.first("div[class=h5]").get("a", 1).attr("href").split("/");
		String res = "";
		for (int i = 0; i < strs.length; i++) {
			// The segment after the last categories segment wins, e.g.
			// /discover/categories/technology?ref=nav gives technology?ref=nav; with no such
			// segment, res stays empty.
			if ("categories".equals(strs[i].toLowerCase())
					&& i < strs.length - 1) {
				res = strs[i + 1];
			}
		}
		if (res.contains("?")) {
			// drop the query string
			res = res.subSequence(0, res.indexOf("?")).toString();
		}
		// Encoded spaces are removed, not decoded: film%20video becomes filmvideo.
		return res.replaceAll("%20", "");
	}

	private String crop(String num) {
		// Cuts at the first '.', so 1500.0 gives 1500; a value without one is returned as is.
		int i = num.indexOf(".");
		return (i != -1) ? num.substring(0, i) : num;
	}

	@Override
	protected String getFormattedEndDate() {
		// The distance_date data-value, with quotes stripped, takes precedence; the time element's
		// datetime is the fallback, and unknown is returned when neither exists.
		Element elm = document.select("data[data-format=distance_date]")
				.first();
		if (elm != null) {
			String dateString = elm.attr("data-value").replaceAll("\"", "");
			return formatDate(dateString);
		} else {
			elm = document.select("time[data-format=llll z]").first();
		}
		return (elm != null) ? formatDate(elm.attr("datetime")) : "unknown";
	}

	/**
	 * Same lookup as getFormattedEndDate, but returns the raw ISO string unformatted.
	 */
	protected String getRawEndDate() {
		Element elm = document.select("data[data-format=distance_date]")
				.first();
		if (elm != null) {
			return elm.attr("data-value").replaceAll("\"", "");
		} else {
			elm = document.select("time[data-format=llll z]").first();
		}
		return (elm != null) ? elm.attr("datetime") : "unknown";
	}

	@Override
	protected Date getEndDate() {
		// Reads the distance_date element or its time element fallback, as getRawEndDate does.
		return parseDate(getRawEndDate());
	}

}
