/*
 * Click handler for the OK and Cancel buttons of the config_3xl screen. On OK, it has the activity
 * load the selected account. It then saves the three checkbox flags and the account id, currency
 * and name, redraws the widget, and returns RESULT_OK with the widget id before finishing. Cancel
 * just finishes.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class Config3xlOkListener implements android.view.View.OnClickListener 
{
	final config_3xl activity;
	
	Config3xlOkListener(config_3xl activity)
	{
		this.activity = activity;
	}

	public void onClick(View v) 
	{
		if(v.getId() == R.id.btn_ok)
		{
			// Must run first so accountId, accountCurrency and accountName hold the current
			// selection before they are written below.
			activity.loadAccount();
			
			// Сохранение данных в настройках
			SharedPreferences sp = activity.getSharedPreferences(
					"com.fenvotra.mobileeconomistwidget.main_3xl",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Each key ends in the widget id, so widget 7 writes show_background_7, and several
			// widgets keep separate settings in one preferences file.
			ed.putBoolean("show_background_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.background_checkbox)).isChecked());
			ed.putBoolean("show_frame_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.frame_checkbox)).isChecked());
			ed.putBoolean("show_currency_" + activity.widgetId, ((CheckBox)activity.findViewById(R.id.currency_checkbox)).isChecked());
			ed.putInt("account_id_" + activity.widgetId, activity.accountId);
			ed.putString("account_currency_" + activity.widgetId, activity.accountCurrency);
			ed.putString("account_name_" + activity.widgetId, activity.accountName);
			ed.commit();
						
			// Обновление данных на экране
			main_3xl.refreshWidget(activity, activity.widgetId);
			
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
