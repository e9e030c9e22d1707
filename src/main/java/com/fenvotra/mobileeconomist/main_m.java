/*
 * Drives a home screen widget that shows one account's income and expense for the current calendar
 * month plus its overall balance, read from the app's data.db, with left and right buttons that
 * step through the account list. Each entry point first copies one widget's settings from config_m
 * into the static fields, then updateWidget runs computeTotals, which fills the static income,
 * expense and balance strings, and pushes them into RemoteViews. Button broadcasts come back
 * through onReceive, which loads that widget's settings, moves to the neighbouring account,
 * redraws and then saves the new account under the widget's id.
 */
package com.fenvotra.mobileeconomist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class main_m extends AppWidgetProvider {

	/**
	 * Settings of the widget being drawn, shared by every instance of this provider, so they must
	 * be reloaded by loadConfig for the right widget id before each redraw.
	 */
	public static int accountId;
	public static String accountName;
	public static String currency;
	public static boolean showCurrency;
	public static boolean showBackground;
	public static boolean showFrame;
	/**
	 * Filled by computeTotals and read by updateWidget right after; all three hold "ERROR" when
	 * the last query failed.
	 */
	private static String income = "";
	private static String expense = "";
	private static String balance = "";

	/**
	 * Rounds to a whole number with no grouping; values that round to zero are made positive
	 * first, so a small negative such as -0.067 is not shown with a minus sign.
	 */
	private static String formatAmount(double amount)
	{
		if( Math.round(amount) == 0 ) 
			amount = Math.abs(amount); // amount = -0.067
		DecimalFormat decimalFormat = new DecimalFormat("#");
		return decimalFormat.format(amount);
	}

	
	public static String resolveLabel(Context context, String label)
	{
		String res = "";
		try {
			if (label.startsWith("@")) {
				int stringId = context.getResources().getIdentifier(
						label.replaceAll("@", ""), "string",
						"com.fenvotra.mobileeconomist");
				res = context.getResources().getString(stringId);
			} else {
				res = label.replaceAll("@", "");
			}
		} catch (Exception e) {
			res = label.replaceAll("@", "");
		}
		return res;
	}	
	
	
	/**
	 * Adds one pad string in front of values shorter than two characters, so "7" becomes "07"
	 * while "12" is unchanged.
	 */
	private static String padLeft(String value, String pad)
	{
		if (value.length() < 2) {
			value = pad + value;
		}
		return value;
	}
	
	
	/**
	 * Splits off a leading minus, walks the integer digits from right to left in groups of three,
	 * prefixing each full group with a space, then restores the sign. With fraction set, the part
	 * after the default-locale decimal separator is cut or padded to two digits, or zeros are
	 * added when there is none. Example: "-1234567" gives blocks "567", "234" and leftover "1", so
	 * "-1 234 567"; "123456" first becomes " 123 456" and the leading space is dropped.
	 */
	public static String formatThousands(String value, boolean fraction)
	{
		String thousandSep = " ";
		String decimalSep = String.valueOf( (new DecimalFormatSymbols()).getDecimalSeparator());
		String minus = "";
		String decimals = "";
		if (value.startsWith("-")) {
			minus = "-";
			value = value.substring(1);
		}
		int decimalPos = value.indexOf(decimalSep);
		if (decimalPos != -1) {
			decimals = decimalSep + value.substring(decimalPos + 1);
			if (fraction) {
				// decimals starts with the separator, so three characters mean separator plus two
				// digits; "12.5" ends as "12.50".
				if (decimals.length() >= 3) {
					decimals = decimals.substring(0, 3);
				}
				if(decimals.length() == 2) {
					decimals = decimals + "0";
				}
			}
		} else if (fraction) {
			decimals = (decimals + decimalSep) + "00";
		}
		char[] parts = value.toCharArray();
		int i;
		if (decimalPos != -1) {
			i = decimalPos;
		} else {
			i = parts.length;
		}
		String thousandsBlock = "";
		for (int j = i - 1; j >= 0; j--) {
			thousandsBlock = String.valueOf(parts[j]) + thousandsBlock;
			if (thousandsBlock.length() == 3) {
				decimals = thousandSep + thousandsBlock + decimals;
				thousandsBlock = "";
			}
		}

		if (thousandsBlock.length() != 0) {
			decimals = thousandsBlock + decimals;
		}
		if (decimals.startsWith(thousandSep)) {
			decimals = decimals.substring(1);
		}
		decimals = decimals.trim();
		value = minus + decimals;
		return value;
	}
	
	
	/**
	 * Builds an SQL fragment bounding DT between two "YYYY-MM-DD HH:MM:SS" timestamps; Calendar
	 * months are zero-based, hence the +1, and zero padding of month, day and time keeps the text
	 * comparison on DT in time order.
	 */
	private static String dateRangeClause(GregorianCalendar startDate, GregorianCalendar stopDate) {
        return  " and DT>='" + 
                (startDate.get(Calendar.YEAR) + "-" +
                padLeft( String.valueOf(startDate.get(Calendar.MONTH) + 1), "0") + "-" +
                padLeft( String.valueOf(startDate.get(Calendar.DATE)), "0") + " " +
                padLeft( String.valueOf(startDate.get(Calendar.HOUR_OF_DAY)), "0") + ":" + 
                padLeft( String.valueOf(startDate.get(Calendar.MINUTE)), "0") + ":" +
                padLeft( String.valueOf(startDate.get(Calendar.SECOND)), "0") 
                ) + 
                "' and DT<='" + 
                (stopDate.get(Calendar.YEAR) + "-" +
                padLeft(String.valueOf(stopDate.get(Calendar.MONTH) + 1), "0") + "-" +
                padLeft(String.valueOf(stopDate.get(Calendar.DATE)), "0") + " " + 
                padLeft(String.valueOf(stopDate.get(Calendar.HOUR_OF_DAY)), "0") + ":" + 
                padLeft(String.valueOf(stopDate.get(Calendar.MINUTE)), "0") + ":" +
                padLeft(String.valueOf(stopDate.get(Calendar.SECOND)), "0")
                ) + 
				"'";
	}
	

	/**
	 * loadConfig must run first because updateWidget reads only the static fields it fills.
	 */
	static void refreshWidget(Context context, int appWidgetId) {
		// read config and refresh widget
		loadConfig(context, appWidgetId);
		updateWidget(context, appWidgetId);
	}	
	
	

	
	/**
	 * Runs three SUM queries on path + "data.db": income as positive and expense as negative
	 * values, both limited to STATE -1, TR_TYPE 0, an ARTICLE other than '0' and the current
	 * month, and the balance over all non-deleted rows with STATE -1 or 0 and no date limit.
	 */
	private static void computeTotals(String path, int accountId)
	{
		SQLiteDatabase db = null;
        Cursor cursor = null;
		try {
			String dbfile = path + "data.db";
            db = SQLiteDatabase.openDatabase(dbfile, null,
					SQLiteDatabase.OPEN_READWRITE);

	        //------------- Income & Expense
	        GregorianCalendar calendar = new GregorianCalendar();
	        GregorianCalendar startDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
	        // The window runs from the 1st at 00:00:00 to the month's last day at 23:59:59;
	        // getActualMaximum gives 29 for February in a leap year.
	        GregorianCalendar stopDate = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
	        		
    		String sql = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='"
    			+ accountId + "' and ARTICLE<>'0' " + dateRangeClause(startDate, stopDate);
	        
	        cursor = db.rawQuery(sql, null);
	        cursor.moveToFirst();
	        	        
	        //----------- Income
	        main_m.income = formatThousands(formatAmount(cursor.getDouble(0)), false);
	        // ----------- Expense
	        sql = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='"
				+ accountId + "' and ARTICLE<>'0' " + dateRangeClause(startDate, stopDate);
	        cursor.close();
	        cursor = db.rawQuery(sql, null);
	        cursor.moveToFirst();
	        main_m.expense = formatThousands(formatAmount(cursor.getDouble(0)), false);
	        //-- balance    
	        sql = "select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='"
				+ accountId+"'";
	        cursor.close();
	        cursor = db.rawQuery(sql, null);
	        cursor.moveToFirst();
	        main_m.balance = formatThousands(formatAmount(cursor.getDouble(0)), false);
		} catch (Exception e) {
			main_m.balance = "ERROR";
			main_m.expense = "ERROR";
			main_m.income = "ERROR";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	/**
	 * Recomputes totals for the static accountId and sends a complete RemoteViews, texts,
	 * background and frame visibility and all click handlers, because updateAppWidget replaces the
	 * previous views.
	 */
	private static void updateWidget(Context context, int appWidgetId)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.main_m);

		// With showCurrency off the suffix is empty, otherwise a space plus the code, giving for
		// example "1 250 USD".
		String curr = " " + currency;
		if (!showCurrency) {
			curr = "";
		}
		String dbPath = context.getApplicationContext().getFilesDir() + File.separator;
		computeTotals(dbPath, accountId);
		views.setTextViewText(R.id.AccountExpense, expense + curr);
		views.setTextViewText(R.id.AccountIncome, income + curr);
		views.setTextViewText(R.id.AccountBalance, balance + curr);
		views.setTextViewText(R.id.AccountName,main_m.resolveLabel(context, accountName));
		if (!showBackground) {
			views.setViewVisibility(R.id.BackgroundLayout, View.GONE);
		} else {
			views.setViewVisibility(R.id.BackgroundLayout, View.VISIBLE);
		}
		if (!showFrame) {
			views.setViewVisibility(R.id.FrameLayout, View.GONE);
		} else {
			views.setViewVisibility(R.id.FrameLayout, View.VISIBLE);
		}
		// Set click listeners
		Intent launchApp = new Intent(Intent.ACTION_MAIN, null);
		launchApp.addCategory(Intent.CATEGORY_LAUNCHER);
		launchApp.setComponent(new ComponentName(
				"com.fenvotra.mobileeconomist",
				"com.fenvotra.mobileeconomist.MobileEconomist"));
		launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent launchAppPendingIntent = PendingIntent.getActivity(
				context, 0, launchApp, 0);
		views.setOnClickPendingIntent(R.id.CurrencyIcon,
				launchAppPendingIntent);
		// ----------- Left button click
		Intent intentLeft = new Intent(context, main_m.class);
		intentLeft.setAction("com.fenvotra.mobileeconomistwidget.left");
		intentLeft.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The per-widget data URI makes each widget's intent unequal to the others, so with the
		// shared request code 0 every widget still gets its own PendingIntent; otherwise
		// FLAG_UPDATE_CURRENT would overwrite the widget id extra for all of them.
		intentLeft.setData(Uri.withAppendedPath( Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId) ));
		PendingIntent pendingIntentLeft = PendingIntent.getBroadcast(
				context, 0, intentLeft,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_left, pendingIntentLeft);
		// ------------ right button click
		Intent intentRight = new Intent(context, main_m.class);
		intentRight.setAction("com.fenvotra.mobileeconomistwidget.right");
		intentRight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentRight.setData(Uri.withAppendedPath( Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId) ));
		PendingIntent pendingIntentRight = PendingIntent.getBroadcast(
				context, 0, intentRight,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_right, pendingIntentRight);
		// updating views
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Loads non-deleted accounts in ORDER_ID order, finds the index of the current accountId (0 if
	 * absent), moves by shift with wrap-around and copies the chosen id, name and currency into
	 * the static fields. With three accounts and the current one first, shift -1 gives -1, which
	 * wraps to index 2. A missing file, an empty list or a failing query leaves the fields
	 * unchanged.
	 */
	private void cycleAccount(String path, int shift)
	{
		int j = 0;
		ArrayList<Account> aList = new ArrayList<Account>(0);
		String dbfile = path + "data.db";
		if (new File(dbfile).exists()) {
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = SQLiteDatabase.openDatabase(dbfile, null,
						SQLiteDatabase.OPEN_READONLY);
				cursor = db.rawQuery(
      "select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID",
                        null);
				cursor.moveToFirst();
				
				for (int i = 0; i < cursor.getCount(); i++) {
					Account account = new Account();
					account.accountId = cursor.getInt(cursor.getColumnIndex("ID"));
					account.name = cursor.getString(cursor.getColumnIndex("NAME"));
					account.currency = cursor.getString(cursor
							.getColumnIndex("CURRENCY"));
					if (account.accountId == accountId) {
						j = i;
					}
					aList.add(account);
					cursor.moveToNext();
				}
				j = j + shift;
				if (j < 0) {
					j = aList.size() - 1;
				}
				if (j > aList.size() - 1) {
					j = 0;
				}
				accountId = aList.get(j).accountId;
				accountName = aList.get(j).name;
				currency = aList.get(j).currency;
			} catch (Exception e) {
				return;
			} finally {
				if (cursor != null) {cursor.close();}
				if (db != null && db.isOpen()) {db.close();}
			}
		}
		return;
	}
	
	private static void loadConfig(Context context, int appWidgetId) {
		accountId = config_m.getAccountId(context,
				appWidgetId);
		accountName = config_m
				.getAccountName(context, appWidgetId);
		currency = config_m.getAccountCurrency(context,
				appWidgetId);
		showBackground = config_m.getShowBackground(
				context, appWidgetId);
		showCurrency = config_m.getShowCurrency(
				context, appWidgetId);
		showFrame = config_m.getShowFrame(
				context, appWidgetId);
	}
	/**
	 * Stores the current static settings under keys ending in the widget id, so each widget keeps
	 * its own account; commit writes synchronously.
	 */
	private void saveConfig(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenvotra.mobileeconomistwidget.main_m",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_background_" + appWidgetId,
				showBackground);
		editor.putBoolean("show_frame_" + appWidgetId, showFrame);
		editor.putInt("account_id_" + appWidgetId, accountId);
		editor.putString("account_currency_" + appWidgetId, currency);
		editor.putString("account_name_" + appWidgetId, accountName);
		editor.commit();
	}
	
    public void refreshAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, main_m.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	/**
	 * Handles the left and right button broadcasts built in updateWidget and a generic refresh
	 * action; every intent still reaches the base class, which routes standard widget broadcasts
	 * to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int appWidgetId;
		if (intent.getAction().equals(
				"com.fenvotra.mobileeconomistwidget.left")) {
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					666);
			// load config for widget with id = widgetId
			loadConfig(context, appWidgetId);

			// change account
			cycleAccount(context.getApplicationContext().getFilesDir() + File.separator, -1);
			// Redrawing after cycleAccount shows the new account, and saving last lets the next
			// loadConfig for this widget pick the same one.
			updateWidget(context, appWidgetId);
			saveConfig(context, appWidgetId);
		} else if (intent.getAction().equals(
				"com.fenvotra.mobileeconomistwidget.right")) {
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					666);
			// load config for widget with id = widgetId
			loadConfig(context, appWidgetId);

			// change account
			cycleAccount(context.getApplicationContext().getFilesDir()+ File.separator, +1);
			updateWidget(context, appWidgetId);
			saveConfig(context, appWidgetId);
		} else if (intent.getAction().equals(
				"com.fenvotra.mobileeconomistwidget")) {
			this.refreshAll(context);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Widgets are refreshed one by one because the static settings hold only one widget at a
		// time.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			refreshWidget(context, appWidgetIds[i]);
		}
	}
}
