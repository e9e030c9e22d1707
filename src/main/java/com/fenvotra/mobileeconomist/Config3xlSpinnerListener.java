/*
 * Copies the spinner position the user picks into config_3xl.selectedIndex. When nothing is
 * selected, the last stored index stays as it was.
 */
package com.fenvotra.mobileeconomist;

import android.view.View;
import android.widget.AdapterView;

class Config3xlSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final config_3xl activity;

	Config3xlSpinnerListener(config_3xl activity)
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
