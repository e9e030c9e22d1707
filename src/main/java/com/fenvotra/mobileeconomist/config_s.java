/*
 * Lets the user choose which account one widget instance shows, reading accounts from the app's
 * SQLite database. onCreate checks for the database file, lists every non-deleted account's
 * display name in a spinner, and attaches a single listener to both the OK and Cancel buttons.
 * loadSelectedAccount copies the chosen row's id and currency into the instance fields, keeping no
 * account name. Static getters read each widget's saved options from the main_s preferences,
 * falling back to defaults.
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

public class config_s extends Activity
{
	/**
	 * Stays invalid unless the launching intent carries a widget id; onCreate then finishes the
	 * activity.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	int selectedIndex = -1;

	int accountId = 0;
	String currency = "";
	
	public static String resolveString(Context context, String sName)
	{
		String ret;

		try
		{
			if (sName.startsWith("@"))
			{
				int resID = context.getResources().getIdentifier(sName.replaceAll("@", ""), "string", "com.fenvotra.mobileeconomist");

				ret = context.getResources().getString(resID);
			}
			else
				ret = sName.replaceAll("@", "");
		}
		catch (Exception ex)
		{
			ret = sName.replaceAll("", "");
		}

		return ret;
	}
	
	/**
	 * Runs the same ordered query as the spinner, steps to row selectedIndex and takes its ID and
	 * CURRENCY. An index of -1 or one beyond the row count matches nothing, so accountId and
	 * currency are left as they were.
	 */
	final void loadSelectedAccount()
	{
		Cursor c1 = null;
		
		String dbPath = this.getApplicationContext().getFilesDir() + File.separator + "data.db";

		File f = new File(dbPath);

		if (f.exists())
		{
			SQLiteDatabase db = null;

			try
			{
				db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);

				c1 = db.rawQuery("select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID", null);

				c1.moveToFirst();

				for (int i = 0; i < c1.getCount(); i++)
				{
					if (i == selectedIndex)
					{
						this.accountId = c1.getInt(c1.getColumnIndex("ID"));
						this.currency = c1.getString(c1.getColumnIndex("CURRENCY"));

						break;
					}

					c1.moveToNext();
				}
			}
			catch (Exception ex)
			{
				// keep the previously loaded account values
			}
			finally
			{
				if (c1 != null)
					c1.close();

				if (db != null && db.isOpen())
					db.close();
			}
		}
	}

	View.OnClickListener clickListener = new ConfigSSaveListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Cursor c1 = null;
        SQLiteDatabase db = null;

        // Marked cancelled before anything else, so finishing without a later result leaves the
        // configuration cancelled.
        setResult(RESULT_CANCELED);
        
		String dbPath = this.getApplicationContext().getFilesDir() + File.separator + "data.db";

		File f = new File(dbPath);


		// When data.db is missing the account form never appears: dialog 0 (data_encrypted) is
		// shown if #data.db exists, otherwise dialog 1 (no_widgwet_data).
		if (!f.exists())
		{
			dbPath = this.getApplicationContext().getFilesDir() + File.separator + "#data.db";
			
			f = new File(dbPath);


			if (!f.exists())
				showDialog(1);
			else
				showDialog(0);
		}
		else
		{
			setContentView(R.layout.config_s);

			Spinner spinner = (Spinner) findViewById(R.id.spinner1);

			try
			{
				spinner.setOnItemSelectedListener(new ConfigSItemSelectedListener(this));
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				
				db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
						
				c1 = db.rawQuery("select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID", null);
		
				c1.moveToFirst();
				
				String sName;
				
				// Adds names in ORDER_ID order so each spinner position lines up with the row at
				// that index in loadSelectedAccount.
				for (int i = 0; i < c1.getCount(); i++)
				{
					sName = c1.getString(c1.getColumnIndex("NAME"));
		
					adapter.add(resolveString(getApplicationContext(), sName));
					
					c1.moveToNext();
				}
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
			}
			catch (Exception ex)
			{
				// the account list stays incomplete if the database can't be read
			}
			finally
			{
				if (c1 != null)
					c1.close();
		
				if (db != null && db.isOpen())
					db.close();
			}
	
			View button_okButton = findViewById(R.id.btn_ok);
	
			button_okButton.setOnClickListener(this.clickListener);
	
			View button_cancelButton = findViewById(R.id.btn_cancel);
	
			button_cancelButton.setOnClickListener(this.clickListener);
	
			Intent intent = getIntent();
	
			Bundle extras = intent.getExtras();
	
			if (extras != null)
				this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				finish();
		}
    }


    /**
     * Each key ends in the widget id, so widget 7's background flag is show_background_7; missing
     * flags read as true, a missing account id as 0 and a missing currency as empty.
     */
    public static boolean getShowBackground(Context context, int appWidgetId) 
    {
    	SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);
    
    	return sp.getBoolean("show_background_" + appWidgetId, true);
    }

    public static boolean getShowFrame(Context context, int appWidgetId) 
    {
    	SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);
    
    	return sp.getBoolean("show_frame_" + appWidgetId, true);
    }
    
    public static boolean getShowCurrency(Context context, int appWidgetId) 
    {
    	SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);
    
    	return sp.getBoolean("show_currency_" + appWidgetId, true);
    }
    
    public static int getAccountId(Context context, int appWidgetId) 
    {
    	SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);
    
    	return sp.getInt("account_id_" + appWidgetId, 0);
    }

    public static String getAccountCurrency(Context context, int appWidgetId) 
    {
    	SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_s", Context.MODE_PRIVATE);
    
    	return sp.getString("account_currency_" + appWidgetId, "");
    }

	/**
	 * The dialog can't be cancelled, so it stays until its OK button, handled by
	 * ConfigSFinishListener, is pressed.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		String message;
		
		if (id == 0)
			message = getResources().getString(R.string.data_encrypted);
		else
			message = getResources().getString(R.string.no_widgwet_data);
			
		return new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setCancelable(false)
		.setMessage(message)
		.setNeutralButton("OK", new ConfigSFinishListener(this))
		.create();
	}
}
