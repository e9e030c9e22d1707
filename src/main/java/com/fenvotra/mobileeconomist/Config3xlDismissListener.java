/*
 * Dialog button handler that finishes the config_3xl activity, whichever dialog or button
 * triggered it.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class Config3xlDismissListener implements android.content.DialogInterface.OnClickListener 
{
	final config_3xl activity;
	
	Config3xlDismissListener(config_3xl activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}	
}
