/*
 * Lets the user link crowdfunding profiles and shows the linked ones in a list. At start, stored
 * accounts are loaded from DatabaseManager into a list adapter. Adding, refreshing and deleting go
 * through an AccManager, whose callbacks update the adapter and stop the spinning refresh icon in
 * the action bar. That icon lives on the menu item captured in onCreateOptionsMenu, so the
 * animation helpers need the options menu to exist first. Tapping an account opens
 * VideoDisplayActivity on that account's contributions URL.
 */
package com.ralnonia.listdemo3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonia.crowdfunding.crowdproject.CrowdAccount;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;
import com.ralnonia.crowdfunding.navdrawer.CustomSpinnerAdapter;
import com.ralnonia.crowdfunding.navdrawer.SpinnerItem;
import com.ralnonia.crowdfunding.network.AbstractCrowdAccountManager;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppressions cover the toast, the null-parent inflates and the getSupportActionBar calls
 * below.
 */
@SuppressLint({ "ShowToast", "InflateParams", "NewApi" })
public class AccountActivity extends ActionBarActivity {

	private ListView list_account;
	private EditText txtId;
	private Spinner spinner;
	private Button btn_acc,btn_instruction;
	// Receives the results of import, sync and delete requests. Its callbacks use adapter, which
	// is built later in onCreate, but requests are only sent from clicks and menu items, which
	// come after onCreate.
	private AccManager manager;
	private CrowdAccountListAdapter adapter;

	// Set only in onCreateOptionsMenu; while an import or sync runs it holds the rotating refresh
	// view as its action view.
	private MenuItem refreshMenuItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#800000")));
		
		setTitle("Add accounts");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		manager = new AccManager();
		addItemsOnSpinner();

		list_account = (ListView) findViewById(R.id.listAccount);
		// The click listener below reads this same list by row position to find the tapped
		// account.
		final List<CrowdAccount> crowdAccounts = DatabaseManager.getInstance().getAllCrowdAccounts();
		adapter = new CrowdAccountListAdapter(this, crowdAccounts);
        // With this on, add and remove on the adapter redraw the list without an explicit notify
        // call.
        adapter.setNotifyOnChange(true);
        list_account.setAdapter(adapter);
        list_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				CrowdAccount ca = crowdAccounts.get(position);
				 
				 Intent videoIntent = new Intent(AccountActivity.this, VideoDisplayActivity.class);
				 // VideoDisplayActivity gets the page to show under "url" and its heading under
				 // "title".
				 videoIntent.putExtra("url", ca.getContributionUrl());
				 videoIntent.putExtra("title", "My Contributions");
			     startActivity(videoIntent);
							
			}
			
        });     
        
		txtId = (EditText) findViewById(R.id.edt_profile_id);
		btn_acc = (Button) findViewById(R.id.btn_add_acc);
		btn_acc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// Trimmed so that input of only spaces counts as empty and starts no import.
				String userId = txtId.getText().toString().trim();
				if (userId.length() > 0) {
					txtId.setText("");
					txtId.setHint("Profile id");

					// The subtitle holds the domain, so the first spinner entry gives
					// "kickstarter.com" and the second "indiegogo.com".
					SpinnerItem domainItem = (SpinnerItem) spinner.getSelectedItem();
					String domain = domainItem.getSubTitle();
					
					// Started before the request; onCompletingProfileImport stops it whether or
					// not the account was found.
					startRefreshAnimation();
					manager.importAccount(domain, userId);

				}
				
				// The keyboard is hidden after every tap, including when the field was empty and
				// nothing was imported.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isAcceptingText()) {
				     imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}		

			}
		});

		
		btn_instruction = (Button) findViewById(R.id.btn_instruction);
		btn_instruction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				LayoutInflater inflater = LayoutInflater.from(AccountActivity.this);
			    // Inflated with no parent because the dialog gives the view its container.
			    View view = inflater.inflate(R.layout.instruction, null);
			    
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(AccountActivity.this);
				alertDialog.setTitle("Instruction");
				alertDialog.setView(view);
				// A null listener makes OK simply dismiss the dialog.
				alertDialog.setPositiveButton("OK",null);
				AlertDialog alert = alertDialog.create();
			    alert.show();
				
			}
		});		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account, menu);
		refreshMenuItem = menu.findItem(R.id.profile_action_refresh);
		return true;
	}
	
	// Builds a fresh rotating ImageView on each call and puts it in place of the refresh item's
	// icon; needs refreshMenuItem to be set already.
	private void startRefreshAnimation() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ImageView iv = (ImageView) inflater.inflate(R.layout.iv_refresh, null);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshMenuItem.setActionView(iv);		
	}
	
	private void stopRefreshAnimation() {
		// The null check makes a second stop a no-op, for example when several completion
		// callbacks arrive for one request.
		if(refreshMenuItem.getActionView()!=null) {
		    refreshMenuItem.getActionView().clearAnimation();
		    refreshMenuItem.setActionView(null);
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
			
		case R.id.profile_action_refresh:
			
			startRefreshAnimation();
			// Each onCompletingProfileSync callback stops the spinner.
			manager.syncAllAccounts();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}	
	
	// The spinner starts on position 0, so unless the user changes it, new accounts are imported
	// from kickstarter.com.
	public void addItemsOnSpinner() {
	 
		spinner = (Spinner) findViewById(R.id.spn_domain);
	    List<SpinnerItem> platformList = new ArrayList<SpinnerItem>();
	    platformList.add(new SpinnerItem(R.drawable.kickstarter_icon, "Kickstarter", "kickstarter.com"));
	    platformList.add(new SpinnerItem(R.drawable.indiegogo, "Indiegogo", "indiegogo.com"));

		final CustomSpinnerAdapter platform_adapter = new CustomSpinnerAdapter(AccountActivity.this, 
				R.layout.custom_spinner_item,
				platformList, "AccountPlatforms");
 
	  
	  spinner.setAdapter(platform_adapter);
	}
	
    // Binds each CrowdAccount to a row showing name, domain/account, a rounded avatar and a delete
    // icon.
    private class CrowdAccountListAdapter extends ArrayAdapter<CrowdAccount> {
    	
    	private LayoutInflater inflater;
    	private Activity activity;
    	private List<CrowdAccount> accounts;
    	
        public CrowdAccountListAdapter(Context context, List<CrowdAccount> accounts) {        	
        	super(context, R.layout.account_list_row, accounts);
        	activity = (Activity) context;
            this.accounts = accounts;
        }
        
        @SuppressLint("NewApi")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = convertView;

	        // The inflater is fetched lazily on the first bind and reused for later rows.
	        if (inflater == null) {
	        	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
	        
            // Recycled rows are reused as they are; only new rows are inflated.
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.account_list_row, null);
            }
            
            final CrowdAccount crowdAccount = accounts.get(position);
    		
    		TextView accountHolder = (TextView)  currentView.findViewById(R.id.accountHolder);
    		accountHolder.setText(crowdAccount.getUserName());
    		
    		TextView accountInfo = (TextView) currentView.findViewById(R.id.accountInfo);
    		// For domain "kickstarter.com" and account "abc", the row reads "kickstarter.com/abc".
    		accountInfo.setText(crowdAccount.getDomain() + "/" + crowdAccount.getAccount());
    		
    		// Gives 10dp rounded corners, not a circle, with a 1dp dark grey border.
    		Transformation transformation = new RoundedTransformationBuilder()
                    .borderColor(Color.DKGRAY)
                    .borderWidthDp(1)
                    .cornerRadiusDp(10)
                    .oval(false)
                    .build();
    		
            ImageView imgThumb = (ImageView) currentView.findViewById(R.id.accountImage);  
            // fit() makes Picasso resize the image to the ImageView's measured size before the
            // transformation draws the corners.
            Picasso.with(currentView.getContext()).load(crowdAccount.getImageUrl()).fit().transform(transformation).into(imgThumb);
            imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);   
            
            ImageView imgDelete = (ImageView) currentView.findViewById(R.id.accountDelete);        
            // The listener is rebound on every bind and captures this position's account, so a
            // recycled row deletes the account it now shows.
            imgDelete.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {
            		
            		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            		    @Override
            		    public void onClick(DialogInterface dialog, int which) {
            		        // Only "Yes" acts; "No" shares this listener and matches no case, so
            		        // it just closes the dialog.
            		        switch (which){
            		        case DialogInterface.BUTTON_POSITIVE:
            		        	// The row is not removed here; the adapter is changed in
            		        	// onCompletingProfileDelete once the manager reports back.
            		        	manager.deleteAccount(crowdAccount);            		        	
            		            break;
            		        }
            		    }            		
            		};

            		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            		builder.setTitle("Remove account");
            		builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
            		    .setNegativeButton("No", dialogClickListener).show();            		
            		
            	}
            });
    		
            return currentView;
        }

    }    
    
    // Maps the account manager's completion callbacks onto the list and the refresh spinner.
    private class AccManager extends AbstractCrowdAccountManager {

		@Override
		public void onCompletingProfileSync(CrowdAccount ca) {
			
    		// A null result means the profile was not found; the spinner is still stopped below.
    		if (ca == null) {
    			Toast.makeText(adapter.getContext(), "User account was not found.", Toast.LENGTH_SHORT).show();
        	}
    		
    		stopRefreshAnimation();
		}

		@Override
		public void onCompletingProjectImport(CrowdProject cp) {

		}

		@Override
		public void onCompletingProfileImport(CrowdAccount ca) {

    		// A found profile is appended at the end of the list; a missing one only triggers a
    		// toast.
    		if (ca != null) {
    			adapter.add(ca);
    			adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(adapter.getContext(), "User account was not found.", Toast.LENGTH_SHORT).show();
			}
    		
    		stopRefreshAnimation();
		}

		@Override
		public void onCompletingProfileDelete(CrowdAccount ca) {
			// ArrayAdapter.remove drops the first entry equal to ca and refreshes the list.
			adapter.remove(ca);
		}
    }
	
}
