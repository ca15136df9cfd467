/*
 * Shows and saves how many items per page each of two listing sources loads. The counts are read
 * from and written to settings through Commons under fixed keys. onCreate styles the action bar,
 * fills both fields and wires two buttons. One button stores the parsed counts and hides the
 * keyboard. The other writes a JSON string from DbJson to the debug log. The home arrow closes the
 * screen.
 */
package com.ralnonia.listdemo3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.database.DbJson;

public class SettingsActivity extends ActionBarActivity {

	private EditText edtKs;
	private EditText edtIgg;

	/**
	 * Suppresses the lint check for setTextAlignment, a call added in API level 17.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800000")));
		setTitle("Settings");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		edtKs = (EditText)findViewById(R.id.editKickstarterItems);
		edtIgg = (EditText)findViewById(R.id.editIndiegogoItems);

		edtKs.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		edtIgg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		// Each field shows its stored count, with 20 as the default passed for a key not yet
		// saved.
		edtKs.setText(Integer.toString(Commons.getInt("kickstarter_items_per_page", 20)));
		edtIgg.setText(Integer.toString(Commons.getInt("indiegogo_items_per_page", 20)));

		Button saveSettings = (Button)findViewById(R.id.buttonSaveSettings);
		saveSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String t1 = edtKs.getText().toString().trim();
				String t2 = edtIgg.getText().toString().trim();
				
				// A field that is empty or not a number within int range is skipped, so the stored
				// count stays as it was; zero and negatives are stored as given.
				if (t1.length() > 0) {
					try {
						Commons.putInt("kickstarter_items_per_page", Integer.parseInt(t1));
					} catch (NumberFormatException e) {
					}
				}
				
				if (t2.length() > 0) {
					try {
						Commons.putInt("indiegogo_items_per_page", Integer.parseInt(t2));
					} catch (NumberFormatException e) {
					}
				}
				
			    // The keyboard is hidden only when an input method is currently accepting text, so
			    // a save with no field focused leaves it alone.
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    // check if input is active
			    if (imm.isAcceptingText()) 
			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
		
		Button btnPitch = (Button)findViewById(R.id.buttonLoadIggPitch);
		btnPitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Output goes only to the debug log under the tag "ralnonia"; nothing is shown on
				// screen.
				String json = DbJson.toJson();
				Log.d("ralnonia", json);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;

		switch (item.getItemId()) {
		case android.R.id.home:
		    // The up arrow in the action bar just finishes this activity, returning to whatever
		    // screen started it.
		    this.finish();
		    processed = true;
			break;
	
		default:
			// Any other item is passed to the superclass, and its result is returned as is.
			processed = super.onOptionsItemSelected(item);
			break;
		}
		
		return processed;
	} 
}
