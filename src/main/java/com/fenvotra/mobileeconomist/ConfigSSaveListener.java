/*
 * Handles the OK and Cancel buttons of the config_s widget setup screen. OK reads three checkboxes
 * plus the owner's account id and currency (no name), stores them in the main_s preferences file,
 * updates the widget through AppWidgetManager and finishes with RESULT_OK. Cancel only finishes.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

class ConfigSSaveListener implements View.OnClickListener {
    ConfigSSaveListener(config_s aConfig) {
        owner = aConfig;
    }

    private final config_s owner;

    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // Called first; the account id and currency written below are read from owner after it
            // returns.
            owner.loadSelectedAccount();
        	
            // Keys end with appWidgetId so each placed widget keeps its own settings.
            SharedPreferences prefs = owner.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);          // Save the settings.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("show_background_" + owner.appWidgetId, ((CheckBox) owner.findViewById(R.id.background_checkbox)).isChecked());
            prefsEditor.putBoolean("show_frame_" + owner.appWidgetId, ((CheckBox) owner.findViewById(R.id.frame_checkbox)).isChecked());
            prefsEditor.putBoolean("show_currency_" + owner.appWidgetId, ((CheckBox) owner.findViewById(R.id.currency_checkbox)).isChecked());
            prefsEditor.putInt("account_id_" + owner.appWidgetId, owner.accountId);
            prefsEditor.putString("account_currency_" + owner.appWidgetId, owner.currency);
            // commit writes synchronously, so the values are stored before updateWidget runs.
            prefsEditor.commit();

            // Push widget update
            main_s.updateWidget(owner, AppWidgetManager.getInstance(owner), owner.appWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, owner.appWidgetId);
            owner.setResult(Activity.RESULT_OK, resultValue);
            owner.finish();
        }

        // Cancel finishes without writing preferences or setting a result here.
        if (v.getId() == R.id.btn_cancel) {
            owner.finish();
        }
    }
}
