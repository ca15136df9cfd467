/*
 * Callback that receives a picked date as a single long value.
 */
package edu.minonex.datebutton;

public interface DatePickedCallback {
	
	public void onDatePicked(long pickedDate);
	
}
