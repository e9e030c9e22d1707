/*
 * Dialog button handler that finishes the config_l activity, ignoring the dialog and which
 * arguments.
 */
package com.fenvotra.mobileeconomist;

import android.content.DialogInterface;

class ConfigLDismissListener implements android.content.DialogInterface.OnClickListener 
{
	final config_l activity;
	
	ConfigLDismissListener(config_l activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}	
}
