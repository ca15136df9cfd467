/*
 * Keeps app-wide state in static fields, set by init: the default shared preferences, the progress
 * display, the project list and the action bar. init must run before getInt, putInt,
 * setItemSelection or setItemCount, because they read what it stores. parsePage fetches and parses
 * a page, sending the request through the crowdfunding.sites address when that property is set.
 */
package com.ralnonia.crowdfunding.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * App-wide helpers: the preferences, page fetching, and the start screen's progress display,
 * project list and action bar, which init hands over.
 */
public class Commons {
	/**
	 * A base address such as http://127.0.0.1:8080; when set, pages are fetched from
	 * base/host/path?query instead of the sites themselves.
	 */
	public static final String SITES_PROPERTY = "crowdfunding.sites";

	private static SharedPreferences preferences;
	private static ProgressHood progressHood;
	private static ListView listView;
	private static ActionBar actionBar;

	public static void init(Context context, ProgressHood hood, ListView list, ActionBar bar) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		progressHood = hood;
		listView = list;
		actionBar = bar;
	}

	/**
	 * "https://www.kickstarter.com/projects/1/x" gives "kickstarter.com"; an unreadable url gives "".
	 */
	public static String getDomainName(String url) {
		try {
			// A url with no host, such as "projects/1/x", makes getHost return null; startsWith
			// then throws inside the try, so that case also gives "".
			String host = new URI(url).getHost();
			return host.startsWith("www.") ? host.substring(4) : host;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		// commit writes before it returns, so a getInt right after it, as the tests do before a
		// listing, sees the new value.
		preferences.edit().putInt(key, value).commit();
	}

	/**
	 * The page's document with the url as its base, so abs: attributes keep the site's address;
	 * null on any failure.
	 */
	public static Document parsePage(String url) {
		try {
			String address = url;
			String sites = System.getProperty(SITES_PROPERTY);
			if (sites != null) {
				URL u = new URL(url);
				address = sites + "/" + u.getHost() + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
			}
			// An error status or a failed connection makes execute throw, which ends in the null
			// below.
			return Jsoup.parse(Jsoup.connect(address).execute().body(), url);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Groups the digits, so "12345" gives "12,345".
	 */
	public static String formatToCurrency(String amount) {
		// Input that is not a plain decimal, such as "12,345" or "", makes BigDecimal throw
		// NumberFormatException, and that reaches the caller.
		return NumberFormat.getNumberInstance(Locale.US).format(new BigDecimal(amount));
	}

	public static ProgressHood getProgressHood() {
		return progressHood;
	}

	public static void setItemSelection(int i) {
		listView.setSelection(i);
	}

	public static void setItemCount(int n) {
		actionBar.setSubtitle(n + " projects");
	}
}
