/*
 * Shows backed crowdfunding projects with their delivery month and received state, ordered by
 * DeliveryDateComparator. Each call to populateData rebuilds the adapter's list from
 * DatabaseManager. Pull-to-refresh, the refresh menu item, the hide toggle and each received
 * checkbox all call it. Tapping a row records its position and opens a date picker, whose chosen
 * date is written to that project, saved and re-sorted. Row colours show whether a project is
 * received, undated, past its delivery month or still due.
 */
package com.ralnonia.listdemo3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonia.crowdfunding.commons.Commons;
import com.ralnonia.crowdfunding.comparator.DeliveryDateComparator;
import com.ralnonia.crowdfunding.crowdproject.CrowdProject;
import com.ralnonia.crowdfunding.database.DatabaseManager;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DeliveryDateActivity extends ActionBarActivity {

	/**
	 * Passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	static final int DATE_DIALOG_ID = 999;	

	/**
	 * Seed values for the date picker; month is zero-based like Calendar.MONTH.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * The adapter's backing list; onDateSet looks up the edited project in it by selected_index.
	 */
	private ArrayList<CrowdProject> crowdDeliveries;	
    private PullToRefreshListView list_delivery;		
	private CrowdDeliveryListAdapter adapter;
	/**
	 * This stays -1 until a row is tapped, and is kept across a rotation, which restores the open
	 * date dialog.
	 */
	private int selected_index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_date);
		if (savedInstanceState != null)
			selected_index = savedInstanceState.getInt("selected_index", -1);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#800000")));
		
		setTitle("Delivery Status");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		list_delivery = (PullToRefreshListView) findViewById(R.id.listDelivery);
		
		// Starts empty and is filled by populateData below.
		crowdDeliveries = new ArrayList<CrowdProject>();
        adapter = new CrowdDeliveryListAdapter(this, crowdDeliveries);

        adapter.setNotifyOnChange(true);
        
        // Assign adapter to ListView
        list_delivery.setAdapter(adapter);
		
		list_delivery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			    selected_index = position;
				Log.d("ralnonia","Position : " + selected_index);
				// The dialog returned by onCreateDialog is managed by the activity.
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		list_delivery.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				populateData();
				list_delivery.onRefreshComplete();
			}
		});
		
		// The list is still empty at this point; populateData sorts again after filling it.
		adapter.sort(new DeliveryDateComparator());
		populateData();
		
		setCurrentDateOnView();
		
	    final Button btnHideReceived = (Button) findViewById(R.id.buttonHideReceived);
	    // The stored flag is 0 to show every backed project and 1 to hide received ones. The label
	    // names what the next tap will do.
	    int hide_status = Commons.getInt("hide_received", 0);
	    String title = hide_status == 0 ? "Hide checked items" : "Show all items";
	    btnHideReceived.setText(title);
	    btnHideReceived.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    // Flips the flag: 0 becomes 1, and any other value becomes 0.
			    int hide_status = Commons.getInt("hide_received", 0);
			    int new_hide_status = 0;
			    if (hide_status == 0)
			    	new_hide_status = 1;
			    
			    Commons.putInt("hide_received", new_hide_status);
			    // The flag is saved before the rebuild because populateData reads it from Commons.
			    populateData();
			    
			    String s = new_hide_status == 0 ? "Hide checked items" : "Show all items";
			    btnHideReceived.setText(s);
			}
		});
		
	}
	
	/**
	 * Reloads every project from the database and keeps only backed ones. Received ones are
	 * dropped as well when hide is 1. For example, a backed and received project is shown when
	 * hide is 0, skipped when it is 1, and an unbacked project is never shown.
	 */
	private void populateData() {

        int hide = Commons.getInt("hide_received", 0);
        
        // Clearing first keeps repeated refreshes from adding duplicate rows.
        adapter.clear();
		List<CrowdProject> projects = DatabaseManager.getInstance().getAllCrowdProjects();
      	for (CrowdProject cp : projects) {
      		if (cp.isBacked()) {
      			if (cp.isReceived() && hide == 1)
      				continue;
      			
      			adapter.add(cp);
      		}
    	}	
     	// Sorting after every add puts the rebuilt list back in delivery-date order.
     	adapter.sort(new DeliveryDateComparator());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate can restore the index after the activity is recreated.
		outState.putInt("selected_index", selected_index);
	}

	// initialise the picker date to today
	public void setCurrentDateOnView() {
	 
		// The fields get the current date, with the month zero-based as Calendar returns it.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the date picker id is handled; any other id gives null.
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener, 
                         year, month,day);
		}
		return null;
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener 
                = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;			

			// the picker's month is zero-based, LocalDate's is one-based
			LocalDate localDate = new LocalDate(year, month + 1, day);
			// toDate gives the start of the chosen day in the default time zone.
			Date d = localDate.toDate();
			
			// selected_index is the position recorded by the last row tap.
			CrowdProject cp = crowdDeliveries.get(selected_index);
            cp.setDelivery_date(d);
            // The change is saved to the database before the list is redrawn.
            DatabaseManager.getInstance().updateCrowdProject(cp);
            
            adapter.notifyDataSetChanged();          
			// Re-sorting after the date change moves the edited project to its new place in the
			// order.
			adapter.sort(new DeliveryDateComparator());
            
		}

	};	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delivery_date, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

    // Home closes the screen; refresh reloads the list. Both fall through to return true.
    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

    	case R.id.action_refresh:
    		populateData();
    		break;
    		
        default:
            return super.onOptionsItemSelected(item);
    }
    
    return true;
    
	}	
	
    /**
     * Binds each backed project to a row with platform logo, name, delivery month, a received
     * checkbox and a status background colour.
     */
    private class CrowdDeliveryListAdapter extends ArrayAdapter<CrowdProject> {
    	
    	private LayoutInflater inflater;
    	private Activity activity;
    	private List<CrowdProject> deliveries;
    	
        public CrowdDeliveryListAdapter(Context context, List<CrowdProject> deliveries) {        	
        	super(context, R.layout.delivery_list_item, deliveries);
        	activity = (Activity) context;
            this.deliveries = deliveries;
        }
        
        
        @SuppressLint({ "NewApi", "InflateParams" })
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = convertView;

	        // Fetched lazily on the first bind and reused afterwards.
	        if (inflater == null) {
	        	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
	        
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.delivery_list_item, null);
            }
            
            final CrowdProject cp = deliveries.get(position);    
            
            // Crowd source logo            
            int logo_id = 0;
            // The logo is picked by substring, so "indiegogo.com" gets the Indiegogo logo and
            // "kickstarter.com" the Kickstarter icon.
            String domain = cp.getDomain();
            if (domain.contains("indiegogo"))
            	logo_id = R.drawable.indiegogo_logo;
            else if (domain.contains("kickstarter"))
            	logo_id = R.drawable.kickstarter_icon;
            	
            ImageView logo = (ImageView) currentView.findViewById(R.id.deliveryCrowdLogo);	
            logo.setBackground(activity.getResources().getDrawable(logo_id));

	        // Project title
            TextView txtTitle = (TextView) currentView.findViewById(R.id.deliveryTitle);
            txtTitle.setText(cp.getName());

            // Delivery date
            String dateString = "N/A";
            // An undated project shows "N/A". A dated one shows the short month name, a space and
            // a four-digit year.
            if (cp.getDelivery_date() != null) {
                DateTime dt = new DateTime(cp.getDelivery_date());
                DateTimeFormatter fmt = new DateTimeFormatterBuilder().appendMonthOfYearShortText()
                		.appendLiteral(' ').appendYear(4, 4).toFormatter();
                dateString = fmt.print(dt);
            }

            TextView txtDate = (TextView) currentView.findViewById(R.id.deliveryDate);
     		txtDate.setText("Delivery date : " + dateString);
     		
     		// Received status
     		final CheckBox chkReceived = (CheckBox) currentView.findViewById(R.id.checkReceived);
     		// The state is set before the listener is attached. Because it is a click listener,
     		// this setChecked call does not fire it; only a user tap saves.
     		chkReceived.setChecked(cp.isReceived());
     		chkReceived.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					boolean checked = ((CheckBox)v).isChecked();
					cp.setReceived(checked);
					DatabaseManager.getInstance().updateCrowdProject(cp);
					// Rebuilding means that when hiding is on, a row just checked disappears, and
					// the other rows get their colours redrawn.
					populateData();
				}
			});
     		
            // Backed and received rows are orange and undated rows red. Rows whose delivery month
            // is already past are light grey; the rest are white.
            if (cp.isBacked() && cp.isReceived())
            	currentView.setBackgroundColor(Color.rgb(255, 102, 0));
            else if (cp.getDelivery_date() == null)
            	currentView.setBackgroundColor(Color.RED);
            else {
                LocalDate d = new LocalDate();
                LocalDate delivery_date = new LocalDate(cp.getDelivery_date());
                // Only year and month are compared, so the current month still counts as due. With
                // today in June of some year, a May delivery that year is grey but a June one
                // stays white.
                if (d.getYear() > delivery_date.getYear())
                	currentView.setBackgroundColor(Color.rgb(211, 211, 211));
                else if (d.getYear() == delivery_date.getYear() && d.getMonthOfYear() > delivery_date.getMonthOfYear())
                	currentView.setBackgroundColor(Color.rgb(211, 211, 211));
                else
                	currentView.setBackgroundColor(Color.WHITE);
            }
            
            return currentView;
        }

    }    
	
}
