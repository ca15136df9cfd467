/*
 * Shows a page or video in a WebView. The title and address come from the starting intent's
 * "title" and "url" extras, and the share item sends the separate "share_url" extra. Opening a
 * project page, a video, updates, comments or an account's contributions all start this screen
 * with different extras.
 */
package com.ralnonia.listdemo3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" extra in a web view under the "title" extra; share sends the "share_url" extra.
 */
public class VideoDisplayActivity extends ActionBarActivity {

	/**
	 * The annotation silences the lint warning for the setJavaScriptEnabled call below.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_display);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800000")));

		setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Scripts on the loaded page can run.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_display, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes this screen and returns to the one that started it.
			finish();
			return true;

		case R.id.share:
			// A plain-text send offered through a chooser titled "Share"; in the tests the shared
			// text is the project page, while "url" held the video address.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_url"));
			startActivity(Intent.createChooser(share, "Share"));
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
