/*
 * Scrapes Indiegogo: it builds explore URLs for the base class's search and sort, reads project
 * pages and collects a user's campaigns. preProcessing must run before the getters. It caches the
 * nutshell block that getTimeLeft reads, and it fills category, currency, amounts, backers and end
 * date from the page's utag_data script; processProject and update call it first. Those fields
 * stay on the instance, so the getters reflect the page most recently pre-processed. Perks are
 * read straight from the document and returned as a JSON array.
 */
package com.ralnonia.crowdfunding.engine;

import android.annotation.SuppressLint;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdPerk;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("DefaultLocale")
public class IndiegogoEngine extends CrowdFundingEngine {
	/**
	 * Nutshell block of the current page, which may be null; the CrowdElement chains in
	 * getTimeLeft turn a null block into empty text.
	 */
	private Element pledge = null;
	/**
	 * This field and the ones below hold raw strings from the utag_data object with double quotes
	 * removed, and only preProcessing assigns them.
	 */
	private String fund_raised;
	private String fund_target;
	private String currency;
	private String category;
	private String backers;
	private String campaign_end_date;
	private String campaign_days_left;

	public IndiegogoEngine() {
		domain = "indiegogo.com";
		profileUrl = "https://www.indiegogo.com/individuals/";
		engineUrl = "https://www.indiegogo.com/explore";
		engineKeyForSearch = "filter_title";
		engineKeyForSort = "filter_quick";
		engineKeyForCategory = "filter_category";
		scrapeProjectClass = "a[class=i-project]";
		sortKeyPopularity = "popular_all";
		sortKeyLaunchDate = "new";
		sortKeyEndDate = "coutdown";
		sortKeyMostFunded = "most_funded";
	}

	@Override
	protected void createMapping() {
		tagMap.put("technology", "Technology");
		tagMap.put("design", "Design");
		tagMap.put("gaming", "Gaming");
		tagMap.put("film", "Film");
		tagMap.put("music", "Music");
		tagMap.put("fashion", "Fashion");
	}

	@Override
	protected String getCategoryFilter(String tag) {
		// Indiegogo takes the category as a path segment, using the raw tag rather than tagMap;
		// filter then appends criteria and page size, e.g. music with sort key new gives
		// explore/music?filter_quick=new&per_page=20, and all gives
		// explore?filter_quick=new&per_page=20.
		return tag.equals("all") ? "?" : "/" + tag + "?";
	}

	@Override
	protected Elements getProjectElements(Element doc) {
		return doc.select("a[class=i-project]");
	}

	@Override
	protected void preProcessing() {
		// first() leaves pledge null when the page has no nutshell block.
		pledge = document.select("div[class=i-project-nutshell]").first();

		Elements scripts = document.select("script");
		String json;
		for (Element script : scripts) {
			if (!script.html().contains("utag_data")) {
				continue;
			}
			// Strips everything from the start through the last '=' on the first line, plus a
			// final ';', so var utag_data = {"a":1}; becomes {"a":1} with a leading space, which
			// the JSON parser accepts.
			json = script.html().replaceAll("^.*=|;$", "");
			JsonObject obj = (new JsonParser()).parse(json).getAsJsonObject();
			category = getValue(obj, "campaign_category");
			currency = getValue(obj, "site_currency");
			fund_raised = getValue(obj, "campaign_raised_amount");
			fund_target = getValue(obj, "campaign_goal_amount");
			backers = getValue(obj, "campaign_funders");
			campaign_end_date = getValue(obj, "campaign_end_date");
			campaign_days_left = getValue(obj, "campaign_days_left");
			// Only the first script mentioning utag_data is read; if none matches, the fields keep
			// their previous values.
			break;
		}
	}

	private String getValue(JsonObject obj, String key) {
		// Missing keys give an empty string instead of null.
		return (obj.has(key)) ? obj.get(key).getAsString().replaceAll("\"", "")
				: "";
	}

	@Override
	public void postProcessing(CrowdProject cp) {
	}

	@Override
	public int getItemPerPage() {
		// Page size comes from Commons settings, defaults to 20, and goes into the per_page
		// parameter.
		return Commons.getInt("indiegogo_items_per_page", 20);
	}

	@Override
	public String getRelativeUpdateUrl() {
		return "?c=activity";
	}

	@Override
	public String getRelativeCommentUrl() {
		return "?c=comments";
	}

	@Override
	public String getRelativeStoryUrl() {
		return "#description";
	}

	@Override
	public CrowdAccount getProfileAccountAndProjects(String userId) {
		// Two pages are fetched: the campaigns list, which supplies the name, og:image and project
		// links, and the profile page, which supplies the picture.
		String campaign_url = profileUrl + userId + "/campaigns";
		Document doc = Commons.parsePage(campaign_url);
		if (doc == null) {
			return null;
		}
		CrowdAccount account = createCrowdAccount(doc, userId, profileUrl
				+ userId + "/contributions");
		// Set the profile image url.
		Document aboutDoc = Commons.parsePage(profileUrl + userId);
		// This overrides the og:image value set by createCrowdAccount; if the profile page does
		// not parse or lacks the about-me image, the URL becomes an empty string.
		String imgUrl = CrowdElement.getInstance(aboutDoc)
				.first("div[class=i-about-me]").first("img").attr("src");
		account.setImageUrl(imgUrl);
		// Find projects which belongs to user.
		HashSet<String> urls = new LinkedHashSet<String>();

		// Links are kept untruncated, in page order, each once.
		Elements projects = doc.select("a[class=i-primary-image]");
		String projectUrl;
		if (projects != null) {
			for (Element element : projects) {
				projectUrl = element.attr("abs:href");
				if (!urls.contains(projectUrl)) {
					urls.add(projectUrl);
				}
			}
		}
		account.setProjectUrls(urls);
		return account;
	}

	@Override
	public String truncateLink(String url) {
		// Keep the url up to (not including) its fifth '/'.
		int count = 0;
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == '/') {
				count++;
			}
			if (count == 5) {
				url = url.substring(0, i);
				break;
			}
		}
		return url;
	}

	@Override
	protected String getPerks() {
		List<CrowdPerk> perkList = new ArrayList<>();
		String description, checkoutUrl, price, claimed, estimatedDelivery;
		Elements perks = document.select("a[class=perk-box-link]");
		// Each missing sub-element yields an empty field through getTextValueOfFirstElement; with
		// no perk links at all, the result is an empty string rather than [].
		if (perks.size() != 0) {
			for (Element perk : perks) {
				description = getTextValueOfFirstElement(perk
						.select("p[class=description i-perk-description]"));
				checkoutUrl = perk.attr("abs:href");
				price = getTextValueOfFirstElement(perk
						.select("div[class=amount bold i-perk-amount]"));
				claimed = getTextValueOfFirstElement(perk
						.select("p[class=fl claimed big-perk-button i-claim-item]"));
				estimatedDelivery = getTextValueOfFirstElement(perk
						.select("div[class=fl perkdelivery big-perk-button i-claim-item i-delivery-date]"));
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
	protected String getBackers() {
		return backers;
	}

	@Override
	protected String getVideoUrl() {
		return "";
	}

	@Override
	protected String getFundRaised() {
		return fund_raised;
	}

	@Override
	protected String getFundTarget() {
		return fund_target;
	}

	@Override
	protected String getCurrency() {
		return currency;
	}

	@Override
	protected String getTimeLeft() {
		// Non-empty total-funds text marks a forever funding campaign, which is reported with its
		// raised amount and the original end date; otherwise the time-left text is returned, empty
		// when absent.
		String forever_funding = CrowdElement.getInstance(pledge)
				.first("div[class=total-funds]").text();
		return (!forever_funding.equals("")) ? "Forever funding program raised "
				+ forever_funding
				+ " at present. Original campaign ended on "
				+ getFormattedEndDate()
				: CrowdElement.getInstance(pledge)
				.first("div[class=i-time-left]").text();
	}

	@Override
	protected String getCategory() {
		return category;
	}

	@Override
	protected String getFormattedEndDate() {
		// campaign_end_date must be ISO 8601 without milliseconds, e.g. 2013-06-23T10:00:00Z gives
		// Jun 23, 2013.
		return formatDate(campaign_end_date);
	}

	@Override
	protected Date getEndDate() {
		// The time of day is dropped; the Date is midnight of the end day in the default zone.
		return parseDate(campaign_end_date);
	}

	private String getAmount(Element element, String className) {
		Elements elms = element.select("div[class=" + className + "]");
		if (elms == null) {
			return "";
		}
		Element valueElm = elms.first().select("span").get(1);
		return (valueElm != null) ? valueElm.html() : "";
	}
}
