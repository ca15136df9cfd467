/*
 * Tells whether the device currently has a connected network, using the system
 * ConnectivityManager.
 */
package com.ralnonia.listdemo3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	/**
	 * True when the active network is connected.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, as in airplane mode or the offline test, getActiveNetworkInfo
		// returns null and the answer is false.
		return info != null && info.isConnected();
	}
}
