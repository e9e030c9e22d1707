/*
 * Drives a simpler home screen widget that shows only one account's overall balance, with an
 * optional currency code, and opens the main app when tapped. It keeps no static state:
 * updateWidget reads each setting from config_s for the given widget id, gets the balance text
 * from computeBalance and pushes a complete RemoteViews. Both onUpdate and the generic refresh
 * broadcast in onReceive end in updateWidget for every placed widget.
 */
package com.fenvotra.mobileeconomist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class main_s extends AppWidgetProvider {

	/**
	 * Rounds to a whole number; values that round to zero are made positive first, so -0.067 shows
	 * without a minus sign.
	 */
	private static String formatAmount(double amount)
	{
		if( Math.round(amount) == 0 ) 
			amount = Math.abs(amount); // amount = -0.067
		DecimalFormat decimalFormat = new DecimalFormat("#");
		return decimalFormat.format(amount);
	}
	
	/**
	 * Sums value over all non-deleted transactions of the account with STATE -1 or 0 in path +
	 * "data.db" and returns it rounded and grouped, so 1234567.4 becomes "1 234 567"; any failure
	 * to open or query gives "ERROR!".
	 */
	private static String computeBalance(String path, int accountId)
	{
        String balance = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
		try {
			String dbfile = path + "data.db";
			db = SQLiteDatabase.openDatabase(dbfile, null,
					SQLiteDatabase.OPEN_READWRITE);
			//-- balance    
	        final String sql = "select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='"
				+ accountId + "'";
	        cursor = db.rawQuery(sql, null);
	        cursor.moveToFirst();
	        double value = 0;
	        // An empty result leaves the balance at 0 instead of reading from a cursor with no
	        // row.
	        if (cursor.getCount() != 0) {
	            value = cursor.getDouble(0);
	        }        
	        balance = formatThousands(formatAmount( value ), false);
		} catch (Exception e1) {
			balance = "ERROR!";	
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return balance;
	}
	
	/**
	 * Groups integer digits in threes from the right with spaces and, with fraction set, forces
	 * two decimals after the default-locale separator; "-1234567" becomes "-1 234 567".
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
	 * Builds the view from scratch on each call: the currency text is hidden rather than emptied
	 * when disabled, and the icon, the balance and the currency all open the main activity in a
	 * new task.
	 */
	static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.main_s);

		if (config_s.getShowCurrency(context,
				appWidgetId)) {
			// show currency
			views.setTextViewText(R.id.AccountCurrency, config_s.getAccountCurrency(context,
					appWidgetId));
			views.setViewVisibility(R.id.AccountCurrency, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.AccountCurrency, View.GONE);

		}
		// load balance
		String balance = computeBalance( context.getFilesDir() + File.separator, config_s.getAccountId(context, appWidgetId) );
		views.setTextViewText(R.id.AccountBalance, balance);


		// set background and frame
		if (!config_s.getShowBackground(context, appWidgetId)) {
			views.setViewVisibility(R.id.BackgroundLayout, View.GONE);
		} else {
			views.setViewVisibility(R.id.BackgroundLayout, View.VISIBLE);
		}
		if (!config_s.getShowFrame(context, appWidgetId)) {
			views.setViewVisibility(R.id.FrameLayout, View.GONE);
		} else {
			views.setViewVisibility(R.id.FrameLayout, View.VISIBLE);
		}
		// Register an onClickListener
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
		views.setOnClickPendingIntent(R.id.AccountBalance,
				launchAppPendingIntent);
		views.setOnClickPendingIntent(R.id.AccountCurrency,
				launchAppPendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

    public void refreshAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, main_s.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }	
    
	/**
	 * Only the generic refresh action is handled here; all intents still go to the base class,
	 * which routes standard widget updates to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget")) {
            this.refreshAll(context);
        }
        super.onReceive(context, intent);
    }	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Each id is drawn independently from its own config_s settings, so one widget's choices
		// never affect another.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}
}
