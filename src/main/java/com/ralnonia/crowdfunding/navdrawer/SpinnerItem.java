/*
 * An immutable choice for CustomSpinnerAdapter; MainActivity reads the subtitle as the site value,
 * for example "kickstarter.com".
 */
package com.ralnonia.crowdfunding.navdrawer;

/**
 * One choice of a spinner: an icon, a title, and a subtitle that holds the value it stands for.
 */
public class SpinnerItem {
	private int icon;
	private String title;
	private String subTitle;

	public SpinnerItem(int icon, String title, String subTitle) {
		this.icon = icon;
		this.title = title;
		this.subTitle = subTitle;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}
}
