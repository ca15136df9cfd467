/*
 * A plain holder with setters only; the JSON in CrowdProject.perks takes its keys from these field
 * names, such as "description" and "checkoutUrl", so renaming a field changes the stored JSON.
 */
package com.ralnonia.crowdfunding.crowdproject;

/**
 * One reward of a project; the engines store a list of them as JSON in CrowdProject.perks.
 */
public class CrowdPerk {
	private String description;
	private String checkoutUrl;
	private String price;
	private String claimed;
	private String estimatedDelivery;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCheckoutUrl(String checkoutUrl) {
		this.checkoutUrl = checkoutUrl;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setClaimed(String claimed) {
		this.claimed = claimed;
	}

	public void setEstimatedDelivery(String estimatedDelivery) {
		this.estimatedDelivery = estimatedDelivery;
	}
}
