/*
 * Stores the position chosen in the spinner in config_l.selectedIndex. An empty selection leaves
 * the previous index untouched.
 */
package com.fenvotra.mobileeconomist;

import android.view.View;
import android.widget.AdapterView;

class ConfigLSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final config_l activity;

	ConfigLSpinnerListener(config_l activity)
    {
    	super();
    	this.activity = activity;
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{
		activity.selectedIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}	
}
