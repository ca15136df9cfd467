/*
 * Stand-in for the two crowdfunding web sites, kickstarter.com and indiegogo.com, which these
 * machines cannot reach. It serves, on this machine, the pages that the app's engines read,
 * rendered from the data in sites.json: listings with their keyword, category, sort and page
 * size really applied, project pages, and user profiles. Any other page answers 404.
 *
 * The app fetches from it when the system property crowdfunding.sites holds its address
 * (see Commons.parsePage): a url https://www.kickstarter.com/projects/1/x is then asked for as
 * <address>/www.kickstarter.com/projects/1/x.
 *
 * Alone: java stubs.SiteStandIn [port] (0 or nothing for any free port) prints its address.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SiteStandIn {
	private static final String KICKSTARTER = "kickstarter.com";
	private static final String INDIEGOGO = "indiegogo.com";

	/** Kickstarter's category ids, as the app's engine sends them. */
	private static final Map<String, String> KICKSTARTER_CATEGORIES = new HashMap<String, String>();
	static {
		KICKSTARTER_CATEGORIES.put("16", "technology");
		KICKSTARTER_CATEGORIES.put("7", "design");
		KICKSTARTER_CATEGORIES.put("12", "gaming");
		KICKSTARTER_CATEGORIES.put("11", "film");
		KICKSTARTER_CATEGORIES.put("14", "music");
		KICKSTARTER_CATEGORIES.put("9", "fashion");
	}

	static class Perk {
		int price;
		String description;
		String limit;
		String delivery;
	}

	static class Project {
		String site, id, slug, name, blurb, category, currency;
		int backers, launched, ends;
		long pledged, goal;
		List<Perk> perks;
	}

	static class User {
		String site, id, name;
		List<String> backed;
	}

	static class Data {
		List<Project> projects;
		List<User> users;
	}

	private final Data data;
	private final HttpServer server;

	public SiteStandIn(int port) throws IOException {
		data = new Gson().fromJson(new InputStreamReader(SiteStandIn.class.getResourceAsStream("/sites.json"),
				StandardCharsets.UTF_8), Data.class);
		// Listens only on the loopback address and over plain HTTP, while the real sites are
		// public and served over HTTPS.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	/** The base address to put in crowdfunding.sites. */
	public String getAddress() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SiteStandIn standIn = new SiteStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(standIn.getAddress());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String page;
		try {
			// "/www.kickstarter.com/projects/1001/tinkerbots" gives the host and the site's path.
			String path = exchange.getRequestURI().getPath();
			int slash = path.indexOf('/', 1);
			String host = path.substring(1, slash < 0 ? path.length() : slash).replaceFirst("^www\\.", "");
			String[] parts = (slash < 0 ? "" : path.substring(slash + 1)).split("/");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			page = host.equals(KICKSTARTER) ? kickstarter(parts, query)
					: host.equals(INDIEGOGO) ? indiegogo(parts, query) : null;
		} catch (RuntimeException e) {
			page = null;
		}
		byte[] body = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// Any path not handled above, or any failure while building a page, such as a per_page
		// that is not a number, gives this 404 page. The real sites answer far more paths.
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String kickstarter(String[] parts, Map<String, String> query) {
		String path = String.join("/", parts);
		if (path.equals("discover/advanced")) {
			String categoryId = query.get("category_id");
			String category = categoryId == null ? null : KICKSTARTER_CATEGORIES.getOrDefault(categoryId, "none");
			StringBuilder body = new StringBuilder();
			for (Project p : listing(KICKSTARTER, query.get("term"), category, query.get("sort"), query.get("per_page")))
				body.append("<div class=\"project-thumbnail\"><a href=\"/projects/").append(p.id).append('/')
						.append(p.slug).append("?ref=discover\">").append(escape(p.name)).append("</a></div>\n");
			return page("Discover", "", body.toString());
		}
		if (parts.length == 3 && parts[0].equals("projects")) {
			Project p = project(KICKSTARTER, parts[2]);
			return (p == null || !p.id.equals(parts[1])) ? null : kickstarterProject(p);
		}
		if (parts.length == 2 && parts[0].equals("profile")) {
			User u = user(KICKSTARTER, parts[1]);
			if (u == null)
				return null;
			StringBuilder body = new StringBuilder("<ul><li class=\"page\">\n");
			for (String slug : u.backed) {
				Project p = project(KICKSTARTER, slug);
				body.append("<div class=\"grid_4\"><a href=\"/projects/").append(p.id).append('/').append(p.slug)
						.append("\">").append(escape(p.name)).append("</a></div>\n");
			}
			return page(u.name, userImage(u), body.append("</li></ul>").toString());
		}
		return null;
	}

	private String kickstarterProject(Project p) {
		String projectPath = "/projects/" + p.id + "/" + p.slug;
		StringBuilder body = new StringBuilder();
		// Every project links the same /profile/creator page as its creator, unlike Kickstarter,
		// where each project links its own creator's profile.
		body.append("<div class=\"h5\"><a href=\"/profile/creator\">By the creator</a> <a href=\"/discover/categories/")
				.append(p.category).append("?ref=category\">").append(p.category).append("</a></div>\n");
		body.append("<div id=\"backers_count\" data-backers-count=\"").append(p.backers).append("\">")
				.append(p.backers).append("</div>\n");
		body.append("<div id=\"pledged\" data-pledged=\"").append(p.pledged).append(".0\" data-goal=\"").append(p.goal)
				.append(".0\"><data data-currency=\"").append(p.currency).append("\">").append(p.pledged)
				.append("</data></div>\n");
		body.append("<data data-format=\"distance_date\" data-value=\"&quot;").append(endDate(p))
				.append("&quot;\"></data>\n");
		body.append("<ul class=\"list mt2 pledgeable\">\n");
		for (Perk perk : p.perks)
			body.append("<li><div class=\"mobile-show\"><h5 class=\"mb1\">Pledge ").append(perk.price).append(' ')
					.append(p.currency).append(" or more</h5><div class=\"desc h5 mb2 break-word\"><p>")
					.append(escape(perk.description)).append("</p></div><p class=\"backers-limits\">")
					.append(escape(perk.limit)).append("</p><div class=\"shipping-wrap\">Estimated delivery ")
					.append(escape(perk.delivery)).append("</div></div></li>\n");
		body.append("</ul>\n<a id=\"button-back-this-proj\" href=\"").append(projectPath)
				.append("/pledge/new\">Back this project</a>\n");
		String video = "<meta property=\"twitter:player\" content=\"https://www.kickstarter.com" + projectPath
				+ "/widget/video.html\">\n";
		return page(p.name, projectImage(p), p.blurb, video, body.toString());
	}

	private String indiegogo(String[] parts, Map<String, String> query) {
		if (parts[0].equals("explore") && parts.length <= 2) {
			String category = parts.length == 2 ? parts[1] : null;
			StringBuilder body = new StringBuilder();
			for (Project p : listing(INDIEGOGO, query.get("filter_title"), category, query.get("filter_quick"),
					query.get("per_page")))
				body.append("<a class=\"i-project\" href=\"/projects/").append(p.slug).append("\">")
						.append(escape(p.name)).append("</a>\n");
			return page("Explore", "", body.toString());
		}
		if (parts.length == 2 && parts[0].equals("projects")) {
			Project p = project(INDIEGOGO, parts[1]);
			return p == null ? null : indiegogoProject(p);
		}
		if (parts.length >= 2 && parts.length <= 3 && parts[0].equals("individuals")) {
			User u = user(INDIEGOGO, parts[1]);
			if (u == null)
				return null;
			if (parts.length == 2)
				return page(u.name, "", "<div class=\"i-about-me\"><img src=\"" + userImage(u) + "\"></div>");
			if (!parts[2].equals("campaigns"))
				return null;
			StringBuilder body = new StringBuilder();
			for (String slug : u.backed)
				body.append("<a class=\"i-primary-image\" href=\"/projects/").append(slug).append("\"></a>\n");
			return page(u.name, userImage(u), body.toString());
		}
		return null;
	}

	private String indiegogoProject(Project p) {
		Map<String, String> utag = new LinkedHashMap<String, String>();
		utag.put("campaign_category", Character.toUpperCase(p.category.charAt(0)) + p.category.substring(1));
		utag.put("site_currency", p.currency);
		utag.put("campaign_raised_amount", Long.toString(p.pledged));
		utag.put("campaign_goal_amount", Long.toString(p.goal));
		utag.put("campaign_funders", Integer.toString(p.backers));
		utag.put("campaign_end_date", endDate(p));
		utag.put("campaign_days_left", Integer.toString(Math.max(p.ends, 0)));
		StringBuilder body = new StringBuilder();
		body.append("<div class=\"i-project-nutshell\"><div class=\"i-time-left\">")
				.append(p.ends > 0 ? p.ends + " days left" : "Campaign ended").append("</div></div>\n");
		// Gson writes '=' as \u003d, so the one line holds no '=' but the assignment's.
		body.append("<script>var utag_data = ").append(new Gson().toJson(utag)).append(";</script>\n");
		for (Perk perk : p.perks)
			body.append("<a class=\"perk-box-link\" href=\"/projects/").append(p.slug)
					.append("/contributions/new?perk_amt=").append(perk.price)
					.append("\"><div class=\"amount bold i-perk-amount\">").append(perk.price).append(' ')
					.append(p.currency).append("</div><p class=\"description i-perk-description\">")
					.append(escape(perk.description)).append("</p><p class=\"fl claimed big-perk-button i-claim-item\">")
					.append(escape(perk.limit))
					.append("</p><div class=\"fl perkdelivery big-perk-button i-claim-item i-delivery-date\">Estimated delivery ")
					.append(escape(perk.delivery)).append("</div></a>\n");
		body.append("<iframe src=\"https://www.youtube.com/embed/").append(p.slug).append("\"></iframe>\n");
		return page(p.name, projectImage(p), p.blurb, "", body.toString());
	}

	/**
	 * The projects of a site, with every word of the term in the name or blurb, in the category
	 * (null for all), ordered by the sort (the data's order for none or an unknown one), at most
	 * perPage of them.
	 */
	private List<Project> listing(String site, String term, String category, String sort, String perPage) {
		List<Project> found = new ArrayList<Project>();
		for (Project p : data.projects) {
			if (!p.site.equals(site) || (category != null && !p.category.equals(category)))
				continue;
			String text = (p.name + " " + p.blurb).toLowerCase();
			boolean matches = true;
			for (String word : (term == null ? "" : term.trim().toLowerCase()).split("\\s+"))
				matches &= text.contains(word);
			if (matches)
				found.add(p);
		}
		Comparator<Project> order = null;
		if ("popularity".equals(sort) || "popular_all".equals(sort))
			order = Comparator.comparingInt((Project p) -> p.backers).reversed();
		else if ("newest".equals(sort) || "new".equals(sort))
			order = Comparator.comparingInt((Project p) -> p.launched);
		else if ("end_date".equals(sort) || "coutdown".equals(sort))
			order = Comparator.comparingInt((Project p) -> p.ends);
		else if ("most_funded".equals(sort))
			order = Comparator.comparingLong((Project p) -> p.pledged).reversed();
		if (order != null)
			found.sort(order);
		int limit = perPage == null ? found.size() : Integer.parseInt(perPage);
		return found.subList(0, Math.max(0, Math.min(limit, found.size())));
	}

	private Project project(String site, String slug) {
		for (Project p : data.projects)
			if (p.site.equals(site) && p.slug.equals(slug))
				return p;
		return null;
	}

	private User user(String site, String id) {
		for (User u : data.users)
			if (u.site.equals(site) && u.id.equals(id))
				return u;
		return null;
	}

	/** The end, counted from now, an hour past the whole days so that "days left" shows them all. */
	private static String endDate(Project p) {
		// The end is recomputed from the current time on every request, so it moves forward with
		// the clock, unlike a real campaign, whose end date is fixed.
		return ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).plusDays(p.ends).plusHours(1)
				.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	private static String projectImage(Project p) {
		return "https://www." + p.site + "/images/" + p.slug + ".jpg";
	}

	private static String userImage(User u) {
		return "https://www." + u.site + "/images/users/" + u.id + ".jpg";
	}

	private static String page(String title, String image, String body) {
		return page(title, image, null, "", body);
	}

	private static String page(String title, String image, String description, String extraHead, String body) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head>\n<title>").append(escape(title))
				.append("</title>\n<meta property=\"og:title\" content=\"").append(escape(title)).append("\">\n");
		if (description != null)
			html.append("<meta property=\"og:description\" content=\"").append(escape(description)).append("\">\n");
		if (!image.isEmpty())
			html.append("<meta property=\"og:image\" content=\"").append(image).append("\">\n");
		return html.append(extraHead).append("</head><body>\n").append(body).append("</body></html>\n").toString();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
