/*
 * Lets the user choose an account for a home-screen widget and provides static readers for that
 * widget's saved settings. onCreate checks internal storage for the app database: without a plain
 * "data.db" it shows only one of two dialogs, otherwise it lists account names in a spinner and
 * attaches one shared listener to the OK and cancel buttons. loadAccount repeats the same account
 * query and copies the row at selectedIndex into the account fields. The static getters read a
 * preferences file for this widget size, keyed by widget id.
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

public class config_l2 extends Activity {
	/**
	 * Remains INVALID_APPWIDGET_ID unless the starting intent supplies EXTRA_APPWIDGET_ID, and in
	 * that case onCreate finishes the activity.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Spinner position to load. At -1 no row matches, so the account fields keep their defaults
	 * until this is set.
	 */
	int selectedIndex = -1;
	int accountId = 0;
	String accountCurrency = "";
	String accountName = "";

	/**
	 * Id 0 says only "#data.db" exists and any other id says there is no data. The dialog is not
	 * cancelable, so the OK button is the only exit.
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
				.setNeutralButton("OK", new ConfigL2FinishListener(this)).create();
	}

	// Names starting with "@" refer to string resources of the app.
	public static String resolveString(Context context, String src) {
		String result = "";

		try {
			// Every "@" is removed to form the resource name, so "@cash" looks up the string
			// "cash". An unknown name makes getIdentifier return 0, and getString(0) then throws
			// into the catch.
			if (src.startsWith("@")) {
				int id = context.getResources().getIdentifier(src.replaceAll("@", ""), "string",
						"com.fenvotra.mobileeconomist");
				result = context.getResources().getString(id);
			} else {
				// Names without a leading "@" are shown with any "@" removed, so "A@B" becomes
				// "AB".
				result = src.replaceAll("@", "");
			}
		} catch (Exception e) {
			// Replacing empty matches with nothing returns src unchanged, so a failed lookup shows
			// the raw name with its "@".
			result = src.replaceAll("", "");
		}

		return result;
	}

	/**
	 * Created during construction, before onCreate. One object serves both the OK and the cancel
	 * button.
	 */
	View.OnClickListener clickListener = new ConfigL2OkListener(this);

	/**
	 * Uses the same query as onCreate, so spinner position i and row i here refer to the same
	 * account. Both queries must stay identical.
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

				// Steps through the rows until i equals selectedIndex, so selectedIndex 2 copies
				// the third account. At -1, or past the last row, nothing is copied. NAME is kept
				// raw, without resolveString.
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
				// Runs after success and after any exception, which is caught and ignored, so the
				// cursor and the database are closed in both cases.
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
		// There is a separate preferences file per widget size, in private mode. Keys end in
		// the widget id, so widgets do not share settings. Unset flags read true.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_background_" + widgetId, true);
	}

	public static boolean getShowFrame(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_frame_" + widgetId, true);
	}

	public static boolean getShowCurrency(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		return prefs.getBoolean("show_currency_" + widgetId, true);
	}

	/**
	 * Returns 0 if no account was saved for this widget id. The string getters below default to
	 * "".
	 */
	public static int getAccountId(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		return prefs.getInt("account_id_" + widgetId, 0);
	}

	public static String getAccountCurrency(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		// An unset currency reads as "".
		return prefs.getString("account_currency_" + widgetId, "");
	}

	public static String getAccountName(Context context, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		return prefs.getString("account_name_" + widgetId, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cancelled result is set first, so any exit before a result is set, including the
		// early returns below, tells the widget host that setup was abandoned.
		setResult(RESULT_CANCELED);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		String filename = getApplicationContext().getFilesDir() + File.separator + "data.db";

		if (!new File(filename).exists()) {
			// An encrypted database is kept under "#data.db"
			filename = getApplicationContext().getFilesDir() + File.separator + "#data.db";

			// In both cases no layout is shown, only the dialog.
			if (new File(filename).exists()) {
				showDialog(0);
			} else {
				showDialog(1);
			}

			// Returning here skips the spinner, the buttons and the widget-id check.
			return;
		}

		setContentView(R.layout.config_l2);
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);

		// Failures in this block are caught below and ignored, so the screen still opens, perhaps
		// with an empty spinner.
		try {
			spinner.setOnItemSelectedListener(new ConfigL2ItemSelectedListener(this));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE);
			cursor = db.rawQuery(
					"select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID",
					null);
			cursor.moveToFirst();

			// Names are added in query order, so a spinner position matches the row index
			// loadAccount walks to. No rows leaves the spinner empty.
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

		// Without extras, widgetId stays invalid.
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// With no valid id the activity ends, and the host gets the RESULT_CANCELED set at the
		// start.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
	}

}
