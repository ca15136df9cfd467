/*
 * Wraps Android's ProgressDialog so callers can set its style under another name; Commons keeps
 * the one instance MainActivity creates.
 */
package com.ralnonia.crowdfunding.commons;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress display shown while a listing loads.
 */
public class ProgressHood extends ProgressDialog {

	public ProgressHood(Context context) {
		super(context);
	}

	/**
	 * Takes ProgressDialog's styles, STYLE_SPINNER or STYLE_HORIZONTAL.
	 */
	public void setSpinnerType(int type) {
		setProgressStyle(type);
	}
}
