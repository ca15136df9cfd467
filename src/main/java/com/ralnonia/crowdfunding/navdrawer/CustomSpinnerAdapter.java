/*
 * Binds SpinnerItems to the given row layout for both the closed spinner and its open list.
 * getView reuses a recycled view when it gets one and otherwise inflates the layout, then fills
 * the icon, title and subtitle. getDropDownView hands over to getView, so both places show the
 * same row.
 */
package com.ralnonia.crowdfunding.navdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonia.listdemo3.R;

import java.util.List;

/**
 * Shows each item's icon, title and subtitle, both in the closed spinner and in its drop-down.
 * The name only labels the list.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<SpinnerItem> {
	/**
	 * Kept here because the adapter inflates the rows itself; the layout must contain spinnerIcon,
	 * spinnerTitle and spinnerSubTitle, or the findViewById casts below fail.
	 */
	private int layout;

	public CustomSpinnerAdapter(Context context, int layout, List<SpinnerItem> items, String name) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with attachToRoot false returns the row itself, so the spinner can add it
		// where it needs to.
		View view = (convertView == null) ? LayoutInflater.from(getContext()).inflate(layout, parent, false)
				: convertView;
		SpinnerItem item = getItem(position);
		((ImageView) view.findViewById(R.id.spinnerIcon)).setImageResource(item.getIcon());
		((TextView) view.findViewById(R.id.spinnerTitle)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.spinnerSubTitle)).setText(item.getSubTitle());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
