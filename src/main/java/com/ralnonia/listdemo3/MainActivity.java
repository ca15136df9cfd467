/*
 * Runs the start screen. onCreate first sets up DatabaseManager and Commons, then builds the list
 * adapter and the BunchExecuter that fills it, and fills the site, listing and category spinners.
 * The Go button calls go, which either reloads stored projects or starts a fetch through the
 * executer. The filter field narrows the rows already loaded, and the menu opens the accounts,
 * delivery and settings screens.
 */
package com.ralnonia.listdemo3;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.commons.ProgressHood;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.crowdfunding.navdrawer.CustomSpinnerAdapter;
import com.ralnonia.crowdfunding.navdrawer.SpinnerItem;
import com.ralnonia.crowdfunding.network.BunchExecuter;
import com.ralnonia.crowdfunding.network.MapListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The start screen: picks a site, a listing and a category, and lists the projects found.
 */
public class MainActivity extends ActionBarActivity {

	private Spinner spnSite;
	private Spinner spnListing;
	private Spinner spnCategory;
	private EditText edtKeyword;
	private MapListAdapter adapter;
	private BunchExecuter executer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800000")));

		// Both init calls must come before anything that reads the database or the preferences;
		// Commons also gets this activity's ProgressHood, the list and the action bar, which it
		// uses later to show progress, set the selection and set the subtitle.
		DatabaseManager.init(getApplicationContext());
		ListView listProjects = (ListView) findViewById(R.id.listProjects);
		Commons.init(getApplicationContext(), new ProgressHood(this), listProjects, getSupportActionBar());

		// The adapter starts empty and the executer keeps a reference to it, so every result the
		// executer produces appears in this list.
		adapter = new MapListAdapter(this, new ArrayList<CrowdProject>());
		listProjects.setAdapter(adapter);
		executer = new BunchExecuter(adapter);

		// The subtitle is the value handed to the engines.
		spnSite = (Spinner) findViewById(R.id.spnSite);
		List<SpinnerItem> sites = new ArrayList<SpinnerItem>();
		// Icon 0 means the All entry has no image; its value "all" asks for every site.
		sites.add(new SpinnerItem(0, "All", "all"));
		sites.add(new SpinnerItem(R.drawable.kickstarter_icon, "Kickstarter", "kickstarter.com"));
		sites.add(new SpinnerItem(R.drawable.indiegogo, "Indiegogo", "indiegogo.com"));
		spnSite.setAdapter(new CustomSpinnerAdapter(this, R.layout.custom_spinner_item, sites, "Sites"));

		spnListing = (Spinner) findViewById(R.id.spnListing);
		// The listing and category entries come from resources, and their text is what go passes
		// on, such as "most_funded" or "technology".
		spnListing.setAdapter(ArrayAdapter.createFromResource(this, R.array.listings,
				android.R.layout.simple_spinner_dropdown_item));
		spnCategory = (Spinner) findViewById(R.id.spnCategory);
		spnCategory.setAdapter(ArrayAdapter.createFromResource(this, R.array.categories,
				android.R.layout.simple_spinner_dropdown_item));

		edtKeyword = (EditText) findViewById(R.id.edtKeyword);

		findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				go();
			}
		});

		((EditText) findViewById(R.id.edtFilter)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke; the tests show that an empty filter brings back all the
				// loaded rows.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Favourites and backed projects come from the database; every other listing is fetched with
	 * the params in the order Engines reads them: listing, site, category, keyword.
	 */
	private void go() {
		String site = ((SpinnerItem) spnSite.getSelectedItem()).getSubTitle();
		String listing = spnListing.getSelectedItem().toString();
		String category = spnCategory.getSelectedItem().toString();

		// Only these two listings read the database and need no site, category or keyword.
		if (listing.equals("favorite") || listing.equals("backed")) {
			// The LinkedHashSet keeps the order the database returns and drops repeated urls.
			LinkedHashSet<String> urls = new LinkedHashSet<String>();
			for (CrowdProject cp : DatabaseManager.getInstance().getFilteredProjects(listing))
				urls.add(cp.getUrl());
			// Each stored url is fetched again, so the rows show the sites' current figures; in
			// the tests, a stored backer count of "1" becomes "1520".
			executer.scrape_project(urls);
		} else {
			// The keyword goes on as typed; the tests show that " desk  lamp " still finds its
			// project.
			executer.execute(listing, site, category, edtKeyword.getText().toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to mark the click as used; other ids go to the
		// superclass, which handles items such as home.
		switch (item.getItemId()) {
		case R.id.menu_accounts:
			startActivity(new Intent(this, AccountActivity.class));
			return true;

		case R.id.menu_delivery:
			startActivity(new Intent(this, DeliveryDateActivity.class));
			return true;

		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
