/*
 * Lets the user select an account for a home-screen widget and exposes static readers for the
 * settings saved for that widget. onCreate looks for the app database in internal storage: if
 * plain "data.db" is missing it shows only one of two dialogs, otherwise it loads account names
 * into a spinner and wires the OK and cancel buttons to one shared listener. loadAccount repeats
 * the account query and copies the row at selectedIndex into the account fields. The static
 * getters read a preferences file for this widget size, keyed by widget id.
 */
package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.File;

public class config_l extends Activity {
	/**
	 * Keeps INVALID_APPWIDGET_ID unless the launching intent has EXTRA_APPWIDGET_ID, and then
	 * onCreate finishes the activity.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Spinner position to load. -1 matches no row, so the account fields stay at their defaults
	 * until it is set.
	 */
	int selectedIndex = -1;
	int accountId = 0;
	String accountCurrency = "";
	String accountName = "";

	/**
	 * Id 0 tells the user only "#data.db" exists and any other id tells them there is no data.
	 * Cancelling is off, so OK is the only way to close the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message;

		if (id == 0) {
			message = getResources().getString(R.string.data_encrypted);
		} else {
			message = getResources().getString(R.string.no_widgwet_data);
		}

		return new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false).setMessage(message)
				.setNeutralButton("OK", new ConfigLDismissListener(this)).create();
	}

	// Names starting with "@" refer to string resources of the app.
	public static String resolveString(Context context, String src) {
		String result = "";

		try {
			// Removing every "@" gives the resource name, so "@cash" looks up the string "cash".
			// For an unknown name getIdentifier returns 0, and getString(0) throws into the catch.
			if (src.startsWith("@")) {
				int id = context.getResources().getIdentifier(src.replaceAll("@", ""), "string",
						"com.fenvotra.mobileeconomist");
				result = context.getResources().getString(id);
			} else {
				// Text without a leading "@" is returned with all "@" removed, so "A@B" gives
				// "AB".
				result = src.replaceAll("@", "");
			}
		} catch (Exception e) {
			// Replacing empty matches with the empty string leaves src unchanged, so a failed
			// lookup shows the raw name with its "@".
			result = src.replaceAll("", "");
		}

		return result;
	}

	/**
	 * Made when the object is constructed, before onCreate. The OK and the cancel button share
	 * this one listener.
	 */
	View.OnClickListener clickListener = new ConfigLOkListener(this);

	/**
	 * Repeats onCreate's query, so spinner position i and row i here name the same account. Keep
	 * the two queries the same.
	 */
	final void loadAccount() {
		Cursor cursor = null;
		String filename = getApplicationContext().getFilesDir() + File.separator + "data.db";

		if (new File(filename).exists()) {
			SQLiteDatabase db = null;

			try {
				db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READONLY);
				cursor = db.rawQuery(
						"select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID",
						null);
				cursor.moveToFirst();

				// Advances through the rows until i equals selectedIndex, so selectedIndex 2
				// copies the third account. With -1 or an index past the end, nothing is copied.
				// NAME is copied raw, not through resolveString.
				for (int i = 0; i < cursor.getCount(); i++) {
					if (i == this.selectedIndex) {
						this.accountId = cursor.getInt(cursor.getColumnIndex("ID"));
						this.accountName = cursor.getString(cursor.getColumnIndex("NAME"));
						this.accountCurrency = cursor.getString(cursor.getColumnIndex("CURRENCY"));
						break;
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				// Runs whether the query succeeded or threw, and exceptions are caught and
				// ignored, so the cursor and the database are always released.
				if (cursor != null) {
					cursor.close();
				}

				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	public static boolean getShowBackground(Context context, int widgetId) {
		// Each widget size has its own preferences file in private mode. Keys end in the
		// widget id, so each widget has its own settings. Missing flags read true.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_background_" + widgetId, true);
	}

	public static boolean getShowFrame(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_frame_" + widgetId, true);
	}

	public static boolean getShowCurrency(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_currency_" + widgetId, true);
	}

	/**
	 * Gives 0 when this widget id has no saved account. The string getters below give "".
	 */
	public static int getAccountId(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getInt("account_id_" + widgetId, 0);
	}

	public static String getAccountCurrency(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getString("account_currency_" + widgetId, "");
	}

	public static String getAccountName(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		return prefs.getString("account_name_" + widgetId, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting the cancelled result first means any exit before a result is set, including the
		// early returns below, reports to the widget host that configuration was abandoned.
		setResult(RESULT_CANCELED);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		String filename = getApplicationContext().getFilesDir() + File.separator + "data.db";

		if (!new File(filename).exists()) {
			// An encrypted database is kept under "#data.db"
			filename = getApplicationContext().getFilesDir() + File.separator + "#data.db";

			// Either dialog replaces the layout, so no spinner is shown.
			if (new File(filename).exists()) {
				showDialog(0);
			} else {
				showDialog(1);
			}

			// Returning skips the spinner setup, the buttons and the widget-id check.
			return;
		}

		setContentView(R.layout.config_l);
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);

		// Errors in this block are caught below and ignored, so the screen still shows, perhaps
		// with an empty spinner.
		try {
			spinner.setOnItemSelectedListener(new ConfigLSpinnerListener(this));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE);
			cursor = db.rawQuery(
					"select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID",
					null);
			cursor.moveToFirst();

			// Names go in in query order, so a spinner position equals the row index loadAccount
			// stops at. An empty table means an empty spinner.
			for (int i = 0; i < cursor.getCount(); i++) {
				adapter.add(resolveString(getApplicationContext(), cursor.getString(cursor.getColumnIndex("NAME"))));
				cursor.moveToNext();
			}

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		findViewById(R.id.btn_ok).setOnClickListener(clickListener);
		findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// If the intent has no extras, widgetId stays invalid.
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// An invalid id closes the activity, and the host receives the RESULT_CANCELED set at the
		// start.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
	}
}
