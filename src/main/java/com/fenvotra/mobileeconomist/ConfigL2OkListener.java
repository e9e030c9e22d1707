/*
 * Click handler for the OK and Cancel buttons of the config_l2 screen. On OK, it loads the
 * selected account and saves the checkbox flags and account fields to the main_l2 preferences. It
 * then redraws the widget through main_l2.refreshWidget and returns RESULT_OK with the widget id.
 * Cancel only finishes.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class ConfigL2OkListener implements android.view.View.OnClickListener 
{
	final config_l2 activity;
	
	ConfigL2OkListener(config_l2 activity)
	{
		this.activity = activity;
	}

	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_ok)
		{
			// Fills accountId, accountCurrency and accountName from the selection; the puts below
			// read these fields, so this call has to come first.
			activity.loadAccount();
			
			// Сохранение данных в настройках
			SharedPreferences sp = activity.getSharedPreferences(
					"com.fenvotra.mobileeconomistwidget.main_l2",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Keys carry the widget id as a suffix, so widget 12 stores show_frame_12 and each
			// widget instance keeps its own settings.
			ed.putBoolean("show_background_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.background_checkbox)).isChecked());
			ed.putBoolean("show_frame_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.frame_checkbox)).isChecked());
			ed.putBoolean("show_currency_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.currency_checkbox)).isChecked());
			ed.putInt("account_id_" + activity.widgetId, activity.accountId);
			ed.putString("account_currency_" + activity.widgetId, activity.accountCurrency);
			ed.putString("account_name_" + activity.widgetId, activity.accountName);
			ed.commit();
						
			// Обновление данных на экране
			main_l2.refreshWidget(activity, activity.widgetId);
			
			// Выход
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.widgetId);
			activity.setResult(Activity.RESULT_OK, resultValue);
			activity.finish();
		}		
		if(v.getId() == R.id.btn_cancel)
		{
			activity.finish();
		}
	}	
}
