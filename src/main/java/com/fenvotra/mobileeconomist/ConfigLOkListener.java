/*
 * Click handler for the OK and Cancel buttons of the config_l screen. On OK, it loads the chosen
 * account and saves the background, frame and currency flags plus the account id, currency and
 * name to the main_l preferences. It then calls main_l.update for that widget and finishes with
 * RESULT_OK carrying the widget id. Cancel finishes with no result set.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class ConfigLOkListener implements android.view.View.OnClickListener 
{
	final config_l activity;
	
	ConfigLOkListener(config_l activity)
	{
		this.activity = activity;
	}

	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_ok)
		{
			// Loads the selected account into the activity's fields; without it the puts below
			// would store whatever values those fields held before.
			activity.loadAccount();
			
			// Сохранение данных в настройках
			SharedPreferences sp = activity.getSharedPreferences(
					"com.fenvotra.mobileeconomistwidget.main_l",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Keys are the setting name plus the widget id, e.g. account_id_5 for widget 5, so
			// settings of different widgets never overwrite each other.
			ed.putBoolean("show_background_" +
					activity.widgetId, ((CheckBox)activity.findViewById
							(R.id.background_checkbox)).isChecked());
			ed.putBoolean("show_frame_" +
					activity.widgetId, ((CheckBox)activity.findViewById
							(R.id.frame_checkbox)).isChecked());
			ed.putBoolean("show_currency_" +
					activity.widgetId, ((CheckBox)activity.findViewById
							(R.id.currency_checkbox)).isChecked());
			ed.putInt("account_id_" +
					activity.widgetId, activity.accountId);
			ed.putString("account_currency_" +
					activity.widgetId, activity.accountCurrency);
			ed.putString("account_name_" +
					activity.widgetId, activity.accountName);
			// commit() is synchronous, so the data is saved before main_l.update runs.
			ed.commit();
						
			// Обновление данных на экране
			main_l.update(activity, activity.widgetId);
			
			// Выход
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					activity.widgetId);
			activity.setResult(Activity.RESULT_OK, resultValue);
			activity.finish();
		}		
		if(v.getId() == R.id.btn_cancel)
		{
			activity.finish();
		}
	}	
}
