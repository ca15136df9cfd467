/*
 * An ORMLite table row for one user profile on one site, read and written through DatabaseManager.
 */
package com.ralnonia.crowdfunding.crowdproject;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;

/**
 * A user's account on one site, keyed by "domain/userId", with the urls of the projects it backed.
 */
@DatabaseTable
public class CrowdAccount {
	/**
	 * Primary key of the form domain/profile id, for example "kickstarter.com/jdoe".
	 */
	@DatabaseField(id = true)
	private String id;
	/**
	 * The profile id fetched for the profile listing: in the tests, an account stored under
	 * "kickstarter.com/jdoe" but with account "nobody" fails to load until this field is changed
	 * to "jdoe".
	 */
	@DatabaseField
	private String account;
	@DatabaseField
	private String domain;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String imageUrl;
	@DatabaseField
	private String contributionUrl;
	/**
	 * Saved as one serialized column, so the whole set is written each time the account is
	 * updated; as a set it drops duplicate urls.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private HashSet<String> projectUrls = new HashSet<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getContributionUrl() {
		return contributionUrl;
	}

	public void setContributionUrl(String contributionUrl) {
		this.contributionUrl = contributionUrl;
	}

	/**
	 * Returns the live set: urls added through it change this account and are stored on its next
	 * update.
	 */
	public HashSet<String> getProjectUrls() {
		return projectUrls;
	}

	public void setProjectUrls(HashSet<String> projectUrls) {
		this.projectUrls = projectUrls;
	}
}
