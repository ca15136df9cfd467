/*
 * Exports all stored projects and accounts as JSON and imports that JSON back, inserting rows that
 * are new and updating ones that exist. The export places two JSON strings in a string map under
 * "projects" and "accounts", so each list is encoded twice: first as an array, then as a string
 * value. fromJson undoes this in two steps, parsing the outer map and then each inner string.
 */
package com.ralnonia.crowdfunding.database;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbJson {
	public static final Type projectType = new TypeToken<List<CrowdProject>>() {
	}.getType();
	public static final Type accountType = new TypeToken<List<CrowdAccount>>() {
	}.getType();

	public static final Type mapType = new TypeToken<Map<String, String>>() {
	}.getType();

	/**
	 * Example: with no rows stored, both keys map to the string "[]".
	 */
	public static String toJson() {
		Gson gson = new Gson();
		String projects = gson.toJson(DatabaseManager.getInstance().getAllCrowdProjects(), projectType);
		String accounts = gson.toJson(DatabaseManager.getInstance().getAllCrowdAccounts(), accountType);
		Map<String, String> map = new HashMap<String, String>();
		map.put("projects", projects);
		map.put("accounts", accounts);
		return gson.toJson(map, mapType);
	}

	public static void fromJson(String json) {
		Gson gson = new Gson();

		// json must hold a JSON object. A missing key gives a null string, Gson turns that into a
		// null list, and the checks below make the list empty.
		Map<String, String> map = gson.fromJson(json, mapType);

		List<CrowdProject> projects = gson.fromJson(map.get("projects"), projectType);
		List<CrowdAccount> accounts = gson.fromJson(map.get("accounts"), accountType);

		// A missing or null list imports nothing of its kind.
		if (projects == null)
			projects = Collections.emptyList();
		if (accounts == null)
			accounts = Collections.emptyList();

		// An existing project is matched by URL and overwritten with the imported values, so an
		// import can reset fields such as backed or favorite.
		for (CrowdProject cp : projects) {

			if (DatabaseManager.getInstance().getCrowdProjectWithUrl(cp.getUrl()) == null) {
				DatabaseManager.getInstance().addCrowdProject(cp);
			} else {
				DatabaseManager.getInstance().updateCrowdProject(cp);
			}

		}

		for (CrowdAccount ca : accounts) {

			// Accounts are matched by getId, which serves as the key for queryForId.
			if (DatabaseManager.getInstance().getCrowdAccountWithId(ca.getId()) == null) {
				DatabaseManager.getInstance().addCrowdAccount(ca);
			} else {
				DatabaseManager.getInstance().updateCrowdAccount(ca);
			}

		}

	}
}
