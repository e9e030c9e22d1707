/*
 * Home-screen widget provider that shows one account's income and expense for the current month
 * and its all-time balance, read from the app's SQLite file, with left and right buttons that step
 * through accounts. Every entry point loads the widget's settings into the static fields, and then
 * updateAppWidget runs fillSum and pushes RemoteViews; the button broadcasts also cycle the
 * account and save it back. The static fields are shared by all widget instances, so each update
 * must load the settings for its widget id before drawing.
 */
package com.fenvotra.mobileeconomist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

public class main_l extends AppWidgetProvider {
	/**
	 * These hold the last sums computed by fillSum, which updateAppWidget reads right afterwards;
	 * they hold "ERROR" if the queries failed.
	 */
	private static String incomeText = "";
	private static String expenseText = "";
	private static String balanceText = "";
	/**
	 * These are the settings of the widget currently being drawn, overwritten by loadSettings for
	 * each widget id and by cycleAccount.
	 */
	public static boolean showBackground;
	public static boolean showFrame;
	public static boolean showCurrency;
	public static String accountName;
	public static String accountCurrency;
	public static int accountId;

	/**
	 * Rounds to a whole number; values that round to zero lose their sign first, so -0.3 prints
	 * "0" rather than "-0".
	 */
	private static String format(double value) {
		if (Math.round(value) == 0)
			value = Math.abs(value);
		DecimalFormat formatter = new DecimalFormat("#");
		return formatter.format(value);
	}
	
	public static String getStringByName(Context context, String name) {
		String resName = new String();
		try {
			if (name.startsWith("@")) {
				Resources res = context.getResources();
				int resId = res.getIdentifier(name.replaceAll("@", ""), "string", "com.fenvotra.mobileeconomist");
				resName = context.getResources().getString(resId);
			} else {
				resName = name.replaceAll("@", "");
			}
		}
		catch (Exception e)
		{
			resName = name.replaceAll("", "");
		}
		return resName;		
	}		

	/**
	 * Pads to two characters with a single copy of zero, so "7" becomes "07"; longer values are
	 * unchanged.
	 */
	private static String padLeft(String value, String zero) {
		if (value.length() < 2)
			value = zero + value;
		return value;
	}
	
	/**
	 * Groups the integer digits in threes with spaces and keeps the sign, using the default
	 * locale's decimal separator. With addNull the fraction is cut or padded to two digits, or
	 * "00" is added. For example, "-1234567" becomes "-1 234 567", and with addNull "12.5" becomes
	 * "12.50" where the separator is a dot.
	 */
	public static String MoneyFormatter(String value, boolean addNull) {
		String negative = "";
		String result = "";

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		String decimalSeparator = String.valueOf(symbols.getDecimalSeparator());

		if (value.startsWith("-")) {
			negative = "-";
			value = value.substring(1);
		}

		int dot = value.indexOf(decimalSeparator);

		if (dot != -1) {
			result = decimalSeparator + value.substring(dot + 1);
			if (addNull) {
				if (result.length() >= 3)
					result = result.substring(0, 3);
				if (result.length() == 2)
					result += "0";
			}
		} else {
			if (addNull)
				result += decimalSeparator + "00";
		}

		String intPart = "";
		char[] chars = value.toCharArray();
		int from;
		if (dot == -1)
			from = chars.length;
		else
			from = dot;
		// Walks the integer digits from right to left; each full group of three gets a leading
		// space and is prepended to result, so "1234" gives " 234" and then the leftover "1" gives
		// "1 234".
		int i = from - 1;
		while (i >= 0) {
			intPart = "" + String.valueOf(chars[i]) + intPart;
			if (intPart.length() == 3) {
				intPart = " " + intPart + result;
				result = intPart;
				intPart = "";
			}
			--i;
		}
		if (intPart.length() != 0) {
			intPart = intPart + result;
			result = intPart;
		}
		// A digit count that is a multiple of three leaves a leading space, as "123" first becomes
		// " 123".
		if (result.startsWith(" "))
			result = result.substring(1);
		return negative + result.trim();
	}

	/**
	 * Builds an inclusive SQL condition on DT from text of the form 'YYYY-MM-DD hh:mm:ss'; the
	 * month is Calendar's zero-based field plus one, and every field after the year is padded to
	 * two digits.
	 */
	private static String makeDateString(GregorianCalendar from, GregorianCalendar to) {
		return " and DT>='" + from.get(Calendar.YEAR) + "-"
				+ padLeft(String.valueOf(from.get(Calendar.MONTH) + 1), "0") + "-"
				+ padLeft(String.valueOf(from.get(Calendar.DAY_OF_MONTH)), "0") + " "
				+ padLeft(String.valueOf(from.get(Calendar.HOUR_OF_DAY)), "0") + ":"
				+ padLeft(String.valueOf(from.get(Calendar.MINUTE)), "0") + ":"
				+ padLeft(String.valueOf(from.get(Calendar.SECOND)), "0") + "' and DT<='" + to.get(Calendar.YEAR)
				+ "-" + padLeft(String.valueOf(to.get(Calendar.MONTH) + 1), "0") + "-"
				+ padLeft(String.valueOf(to.get(Calendar.DAY_OF_MONTH)), "0") + " "
				+ padLeft(String.valueOf(to.get(Calendar.HOUR_OF_DAY)), "0") + ":"
				+ padLeft(String.valueOf(to.get(Calendar.MINUTE)), "0") + ":"
				+ padLeft(String.valueOf(to.get(Calendar.SECOND)), "0") + "'";
	}

	/**
	 * Settings must be loaded first, because updateAppWidget reads them from the static fields.
	 */
	static void update(Context context, int id) {
		loadSettings(context, id);
		updateAppWidget(context, id);
	}

	/**
	 * Income sums the positive values and expense the negative values for the current month, both
	 * limited to STATE=-1, TR_TYPE=0 and ARTICLE other than '0'. Balance sums all non-deleted rows
	 * of the account with STATE -1 or 0, with no date limit. Any exception sets all three to
	 * "ERROR".
	 */
	private static void fillSum(String dbpath, int accountId) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbpath + "data.db", null, SQLiteDatabase.OPEN_READWRITE);

			GregorianCalendar cal = new GregorianCalendar();
			// The month runs from the first day at 00:00:00 to the last day at 23:59:59;
			// getActualMaximum supplies the month's real length, leap years included.
			GregorianCalendar from = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
			GregorianCalendar to = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
			cursor = db
					.rawQuery(
							"select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='"
									+ accountId + "' and ARTICLE<>'0' " + makeDateString(from, to), null);
			cursor.moveToFirst();
			incomeText = MoneyFormatter(format(cursor.getDouble(0)), false);
			cursor.close();
			cursor = db
					.rawQuery(
							"select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='"
									+ accountId + "' and ARTICLE<>'0' " + makeDateString(from, to), null);
			cursor.moveToFirst();
			expenseText = MoneyFormatter(format(cursor.getDouble(0)), false);
			cursor.close();
			cursor = db
					.rawQuery(
							"select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='"
									+ accountId + "'", null);
			cursor.moveToFirst();
			balanceText = MoneyFormatter(format(cursor.getDouble(0)), false);
		} catch (Exception e) {
			balanceText = "ERROR";
			expenseText = "ERROR";
			incomeText = "ERROR";
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
	}

	// Widget
	private static void updateAppWidget(Context context, int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_l);
		String currency = " " + accountCurrency;
		if (!showCurrency)
			currency = "";
		String path = context.getApplicationContext().getFilesDir() + File.separator;
		fillSum(path, accountId);
		views.setTextViewText(R.id.AccountExpense, expenseText + currency);
		views.setTextViewText(R.id.AccountIncome, incomeText + currency);
		views.setTextViewText(R.id.AccountBalance, balanceText + currency);
		views.setTextViewText(R.id.AccountName, getStringByName(context, accountName));
		if (!showBackground)
			views.setViewVisibility(R.id.BackgroundLayout, View.GONE);
		else
			views.setViewVisibility(R.id.BackgroundLayout, View.VISIBLE);
		if (!showFrame)
			views.setViewVisibility(R.id.FrameLayout, View.GONE);
		else
			views.setViewVisibility(R.id.FrameLayout, View.VISIBLE);

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("com.fenvotra.mobileeconomist",
				"com.fenvotra.mobileeconomist.MobileEconomist");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.CurrencyIcon, pending);

		// Each button intent carries the widget id both as an extra and in its data URI.
		// PendingIntent matching ignores extras, so with the shared request code 0 the distinct
		// URI keeps one PendingIntent per widget; otherwise FLAG_UPDATE_CURRENT would leave every
		// widget holding the last id written.
		Intent leftIntent = new Intent(context, main_l.class);
		leftIntent.setAction("com.fenvotra.mobileeconomistwidget.left");
		leftIntent.putExtra("appWidgetId", widgetId); // The current instance
		leftIntent.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(widgetId)));
		PendingIntent leftPending = PendingIntent.getBroadcast(context, 0, leftIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_left, leftPending);

		Intent rightIntent = new Intent(context, main_l.class);
		rightIntent.setAction("com.fenvotra.mobileeconomistwidget.right");
		rightIntent.putExtra("appWidgetId", widgetId); // The current instance
		rightIntent.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(widgetId)));
		PendingIntent rightPending = PendingIntent.getBroadcast(context, 0, rightIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_right, rightPending);
		appWidgetManager.updateAppWidget(widgetId, views);
	}

	// Moves the selected account by the given step; past the end it goes back to the first one
	private void cycleAccount(String dbpath, int step) {
		Cursor cursor = null;
		int selectedAccount = 0;
		ArrayList<Account> accountNodeList = new ArrayList<Account>(0);
		File dbdata = new File(dbpath + "data.db");
		// Without the database file the current account is left unchanged.
		if (!dbdata.exists())
			return;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbpath + "data.db", null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.rawQuery(
					"select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID", null);
			cursor.moveToFirst();
			int currentAccount = 0;
			for (int i = 0; i < cursor.getCount(); i++) {
				Account node = new Account();
				node.accountId = cursor.getInt(cursor.getColumnIndex("ID"));
				node.name = cursor.getString(cursor.getColumnIndex("NAME"));
				node.currency = cursor.getString(cursor.getColumnIndex("CURRENCY"));
				accountNodeList.add(node);
				if (node.accountId == accountId)
					currentAccount = i;
				cursor.moveToNext();
			}
			// Index 0 stays in use when the stored account is no longer listed. A result below
			// zero wraps to the last entry, and past the end selectedAccount stays 0: with three
			// accounts, index 0 and step -1 gives 2, and index 2 and step +1 gives 0.
			currentAccount = currentAccount + step;
			if (currentAccount < 0)
				currentAccount = accountNodeList.size() - 1;
			if (currentAccount <= accountNodeList.size() - 1)
				selectedAccount = currentAccount;
			// With no accounts this get throws, and the catch leaves the static account fields as
			// they were.
			Account node = accountNodeList.get(selectedAccount);
			accountId = node.accountId;
			accountName = node.name;
			accountCurrency = node.currency;
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
	}

	/**
	 * Copies the values config_l returns for this widget id into the shared static fields.
	 */
	private static void loadSettings(Context context, int widgetId) {
		accountId = config_l.getAccountId(context, widgetId);
		accountName = config_l.getAccountName(context, widgetId);
		accountCurrency = config_l.getAccountCurrency(context, widgetId);
		showBackground = config_l.getShowBackground(context, widgetId);
		showCurrency = config_l.getShowCurrency(context, widgetId);
		showFrame = config_l.getShowFrame(context, widgetId);
	}

	/**
	 * Stores the widget's account and display flags under keys ending in the widget id, such as
	 * "account_id_5", in a private preferences file.
	 */
	private void saveSettings(Context context, int widgetId) {
		SharedPreferences settings = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean("show_background_" + widgetId, showBackground);
		prefEditor.putBoolean("show_frame_" + widgetId, showFrame);
		prefEditor.putInt("account_id_" + widgetId, accountId);
		prefEditor.putString("account_currency_" + widgetId, accountCurrency);
		prefEditor.putString("account_name_" + widgetId, accountName);
		prefEditor.commit();
	}

	/**
	 * Refreshes every placed instance of this provider by passing all of its widget ids to
	 * onUpdate.
	 */
	public void update(Context context) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context.getPackageName(), main_l.class.getName());
		int[] appWidgetIds = gm.getAppWidgetIds(cn);
		onUpdate(context, gm, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A left or right tap loads that widget's settings, cycles the account and redraws, then
		// saves so the next load starts from the new account; 666 is the id used when the extra is
		// missing.
		if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget.left")) {
			int widgetId = intent.getIntExtra("appWidgetId", 666);
			loadSettings(context, widgetId);
			String dbpath = context.getApplicationContext().getFilesDir() + File.separator;
			cycleAccount(dbpath, -1);
			updateAppWidget(context, widgetId);
			saveSettings(context, widgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget.right")) {
			int widgetId = intent.getIntExtra("appWidgetId", 666);
			loadSettings(context, widgetId);
			String dbpath = context.getApplicationContext().getFilesDir() + File.separator;
			cycleAccount(dbpath, 1);
			updateAppWidget(context, widgetId);
			saveSettings(context, widgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget")) {
			update(context);
		}
		// The base class still dispatches the standard widget broadcasts, such as update requests,
		// to onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Widgets are loaded and drawn one at a time because they all share the static settings.
		for (int widgetId : appWidgetIds) {
			update(context, widgetId);
		}
	}
}
