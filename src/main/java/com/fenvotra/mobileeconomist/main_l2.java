/*
 * Shows a home-screen widget with one account's income and expenses for the current calendar month
 * and its all-time balance, read from the app's SQLite database, plus buttons that step to the
 * previous or next account. For each widget id, loadConfig fills the static fields, updateViews
 * reads them and calls loadBalances, which leaves its results in the three text fields, and then
 * pushes RemoteViews to the AppWidgetManager. The left and right buttons broadcast back to this
 * provider, and onReceive runs loadConfig, cycleAccount, updateViews and saveConfig in that order.
 * Because the state is static, every widget id reloads it before its views are built.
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
import java.util.GregorianCalendar;

public class main_l2 extends AppWidgetProvider {
	/**
	 * May hold a resource reference starting with "@", which resolveString turns into localized
	 * text before display.
	 */
	public static String accountName;
	public static int accountId;
	/**
	 * Filled by loadBalances and read by updateViews right after; all three become "ERROR" when
	 * the database read fails.
	 */
	private static String incomeText = "";
	private static String expenseText = "";
	private static String balanceText = "";
	public static boolean showBackground;
	public static boolean showFrame;
	public static boolean showCurrency;
	public static String currencyCode;

	/**
	 * Возвращает сумму, округлëнную до целого. Если она округляется до нуля, берётся модуль значения, чтобы не
	 * получить "-0".
	 */
	private static String formatWhole(double value) {
		// Example: -0.3 rounds to 0, so 0.3 is formatted instead, giving "0" rather than "-0";
		// 1234.6 gives "1235".
		if (Math.round(value) == 0) {
			value = Math.abs(value);
		}
		return new DecimalFormat("#").format(value);
	}

	/**
	 * Строка в соответствие с языком устройства
	 */
	public static String resolveString(Context context, String string) {
		String exitString;
		try {
			// A value such as "@cash" is looked up as the string resource "cash" in the app
			// package; an unknown name yields identifier 0, getString then throws, and the catch
			// branch returns the text as it was.
			if (string.startsWith("@")) {
				// Resolve with resources
				int resourceId = context.getResources()
						.getIdentifier(string.replaceAll("@", ""), "string", "com.fenvotra.mobileeconomist");
				exitString = context.getResources().getString(resourceId);
			} else {
				// Otherwise just strip the '@' characters
				exitString = string.replaceAll("@", "");
			}
		} catch (Exception e) {
			exitString = string.replaceAll("", "");
		}
		return exitString;
	}

	/**
	 * Дополняет часть даты до минимум два знака
	 */
	private static String processValueForDate(String value, String letter) {
		// Prepends the letter only once, so "7" with "0" gives "07", while "12" or longer values
		// are returned unchanged.
		String padded = value;
		if (value.length() < 2) {
			padded = letter + value;
		}
		return padded;
	}

	/**
	 * Форматирование значения
	 */
	public static String formatAmount(String value, boolean includePenny) {
		// Example with includePenny false: "-1234567" gives prefix "-", no separator, and digits
		// grouped from the right into "1 234 567", returning "-1 234 567". The separator comes
		// from the default locale, so a value using another separator is treated as all integer
		// digits.
		String prefix = "";
		String kopPrefix = "";
		String point;
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		point = String.valueOf(dfs.getDecimalSeparator());
		Integer dot;
		if (value.startsWith("-")) {
			prefix = "-";
			value = value.substring(1);
		}
		dot = value.indexOf(point);
		if (dot != -1) {
			kopPrefix = point + value.substring(dot + 1);
			if (includePenny) {
				// Truncates without rounding, e.g. ".567" becomes ".56", and a single decimal ".5"
				// is padded to ".50".
				if (kopPrefix.length() >= 3) {
					// Отбрасываем разряды после сотых
					kopPrefix = kopPrefix.substring(0, 3);
				}
				if (kopPrefix.length() == 2) {
					kopPrefix += '0';
				}
			}
		} else {
			// Иначе дополняем нулями сотые, если нужно
			if (includePenny) {
				kopPrefix = "" + point + "00";
			}
		}

		final char[] src = value.toCharArray();
		int i = dot == -1 ? src.length : dot;
		String s = "";

		// Walks the integer digits right to left, emitting each full group of three with a leading
		// space in front of what was already built.
		for (i = i - 1; i >= 0; i--) {
			s = String.valueOf(src[i]) + s;
			if (s.length() == 3) {
				kopPrefix = " " + s + kopPrefix;
				s = "";
			}
		}

		if (s.length() != 0) {
			kopPrefix = s + kopPrefix;
		}

		// Проверяем на пробел в начале
		if (kopPrefix.startsWith(" ")) {
			kopPrefix = kopPrefix.substring(1);
		}
		kopPrefix = kopPrefix.trim();

		prefix += kopPrefix;

		return prefix;
	}

	/**
	 * Формирует SQL-строку для выборки диапазона дат
	 * @param from Период с
	 * @param to Период по
	 * @return Выражение SQL
	 */
	private static String createDateString(GregorianCalendar from, GregorianCalendar to) {
		String fr, tt;

		// Builds "yyyy-MM-dd HH:mm:ss"; MONTH is zero-based, hence +1, and zero-padding keeps
		// string comparison of DT in the same order as the dates.
		fr = "" + from.get(GregorianCalendar.YEAR) + "-" +
				processValueForDate(String.valueOf(from.get(GregorianCalendar.MONTH) + 1), "0") + "-" +
				processValueForDate(String.valueOf(from.get(GregorianCalendar.DAY_OF_MONTH)), "0") + " " +
				processValueForDate(String.valueOf(from.get(GregorianCalendar.HOUR_OF_DAY)), "0") + ":" +
				processValueForDate(String.valueOf(from.get(GregorianCalendar.MINUTE)), "0") + ":" +
				processValueForDate(String.valueOf(from.get(GregorianCalendar.SECOND)), "0");

		tt = "" + to.get(GregorianCalendar.YEAR) + "-" +
				processValueForDate(String.valueOf(to.get(GregorianCalendar.MONTH) + 1), "0") + "-" +
				processValueForDate(String.valueOf(to.get(GregorianCalendar.DAY_OF_MONTH)), "0") + " " +
				processValueForDate(String.valueOf(to.get(GregorianCalendar.HOUR_OF_DAY)), "0") + ":" +
				processValueForDate(String.valueOf(to.get(GregorianCalendar.MINUTE)), "0") + ":" +
				processValueForDate(String.valueOf(to.get(GregorianCalendar.SECOND)), "0");

		// The clause starts with " and" so it can be appended to a query that already has a WHERE.
		return " and DT>='" + fr + "' and DT<='" + tt + "'";

	}

	/**
	 * loadConfig must run first, because updateViews relies entirely on the static fields it
	 * fills.
	 */
	static void refreshWidget(Context context, int appWidgetId) {
		loadConfig(context, appWidgetId);
		updateViews(context, appWidgetId);
	}

	// Рассчет доходов, расходов и баланса
	private static void loadBalances(String path, int accId) {
		// Runs three sum queries for one account: positive and negative values within the current
		// month as income and expenses, and an all-time balance over STATE -1 or 0.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		GregorianCalendar from;
		GregorianCalendar to;
		GregorianCalendar today = new GregorianCalendar();
		int year = today.get(GregorianCalendar.YEAR);
		int month = today.get(GregorianCalendar.MONTH);
		// Last day of the current month, e.g. 29 for a leap February, so the range ends at that
		// day's 23:59:59.
		int daysAtMoth = today.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

		try {
			db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READONLY);

			from = new GregorianCalendar(year, month, 1, 0, 0, 0);
			to = new GregorianCalendar(year, month, daysAtMoth, 23, 59, 59);

			cursor = db
					.rawQuery(
							"select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='"
									+ String.valueOf(accId) + "' and ARTICLE<>'0' " + createDateString(from, to),
							null);
			// An aggregate query returns one row, but the cursor must be moved onto it before
			// reading.
			cursor.moveToFirst();
			incomeText = formatAmount(formatWhole(cursor.getDouble(0)), false);

			cursor.close();
			cursor = db
					.rawQuery(
							"select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='"
									+ String.valueOf(accId) + "' and ARTICLE<>'0' " + createDateString(from, to),
							null);
			cursor.moveToFirst();
			expenseText = formatAmount(formatWhole(cursor.getDouble(0)), false);

			// Balance
			cursor.close();
			cursor = db.rawQuery(
					"select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='"
							+ String.valueOf(accId) + "'", null);
			cursor.moveToFirst();
			balanceText = formatAmount(formatWhole(cursor.getDouble(0)), false);

		} catch (Exception e) {
			balanceText = "ERROR";
			expenseText = "ERROR";
			incomeText = "ERROR";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	private static void updateViews(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_l2);
		// The space separates the amount from the code, e.g. "1 200 USD".
		String currency = " " + currencyCode;

		if (!showCurrency) {
			currency = "";
		}

		// Get accounts amounts;
		String path = context.getFilesDir() + File.separator;

		// Uses the static accountId set earlier by loadConfig or cycleAccount.
		loadBalances(path, accountId);

		views.setTextViewText(R.id.AccountExpense, expenseText + currency);
		views.setTextViewText(R.id.AccountIncome, incomeText + currency);
		views.setTextViewText(R.id.AccountBalance, balanceText + currency);
		views.setTextViewText(R.id.AccountName, resolveString(context, accountName));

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

		// Opens the main app
		Intent shellIntent = new Intent(Intent.ACTION_MAIN, null);
		shellIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shellIntent.setComponent(new ComponentName("com.fenvotra.mobileeconomist",
				"com.fenvotra.mobileeconomist.MobileEconomist"));
		shellIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.CurrencyIcon, PendingIntent.getActivity(context, 0, shellIntent, 0));

		// Buttons logic
		Intent changeLeft = new Intent(context, main_l2.class);
		changeLeft.setAction("com.fenvotra.mobileeconomistwidget.left");
		changeLeft.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		changeLeft.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
		views.setOnClickPendingIntent(R.id.btn_left, PendingIntent.getBroadcast(context, 0, changeLeft, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent changeRight = new Intent(context, main_l2.class);
		changeRight.setAction("com.fenvotra.mobileeconomistwidget.right");
		changeRight.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		changeRight.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
		views.setOnClickPendingIntent(R.id.btn_right, PendingIntent.getBroadcast(context, 0, changeRight, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent expenseIntent = new Intent(Intent.ACTION_MAIN, null);
		expenseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		expenseIntent.setComponent(new ComponentName("com.fenvotra.mobileeconomist",
				"com.fenvotra.mobileeconomist.MobileEconomist"));
		expenseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The "expense:" and "income:" data values carry the account id to the launched activity
		// and also keep these two PendingIntents apart from each other and from the plain launch
		// intent.
		expenseIntent.setData(Uri.parse("expense:" + String.valueOf(accountId)));
		views.setOnClickPendingIntent(R.id.btn_expense, PendingIntent.getActivity(context, 0, expenseIntent, 0));

		Intent incomeIntent = new Intent(Intent.ACTION_MAIN, null);
		incomeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		incomeIntent.setComponent(new ComponentName("com.fenvotra.mobileeconomist",
				"com.fenvotra.mobileeconomist.MobileEconomist"));
		incomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		incomeIntent.setData(Uri.parse("income:" + String.valueOf(accountId)));
		views.setOnClickPendingIntent(R.id.btn_income, PendingIntent.getActivity(context, 0, incomeIntent, 0));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Lists undeleted accounts by ORDER_ID, finds the current one, moves by direction and wraps at
	 * both ends. Example with three accounts: index 0 with -1 goes to 2, and index 2 with +1 goes
	 * to 0. Without the database file nothing changes; query errors are not caught here, but the
	 * finally block still closes the cursor and database.
	 */
	private void cycleAccount(String path, int direction) {
		SQLiteDatabase db = null;
		Cursor allAccounts = null;

		ArrayList<Account> accounts = new ArrayList<>(0);

		if (new File(path + "data.db").exists()) {
			try {
				db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READONLY);

				// Get accounts list
				allAccounts = db
						.rawQuery(
								"select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID",
								null);

				allAccounts.moveToFirst();

				Account node;
				// If the current id is not found, the index stays 0, so left selects the last
				// account and right the second.
				int thisAccount = 0;
				for (int i = 0; i < allAccounts.getCount(); i++) {
					node = new Account();
					node.accountId = allAccounts.getInt(allAccounts.getColumnIndex("ID"));
					node.name = allAccounts.getString(allAccounts.getColumnIndex("NAME"));
					node.currency = allAccounts.getString(allAccounts.getColumnIndex("CURRENCY"));
					accounts.add(node);
					if (node.accountId == accountId) {
						thisAccount = i;
					}
					allAccounts.moveToNext();
				}

				// nothing to switch to without accounts
				if (accounts.isEmpty()) {
					return;
				}

				thisAccount += direction;

				if (thisAccount < 0) {
					thisAccount = accounts.size() - 1;
				}

				if (thisAccount > accounts.size() - 1) {
					thisAccount = 0;
				}

				accountId = accounts.get(thisAccount).accountId;
				accountName = accounts.get(thisAccount).name;
				currencyCode = accounts.get(thisAccount).currency;

			} finally {
				if (allAccounts != null) {
					allAccounts.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Copies this widget's stored settings into the shared static fields, replacing whatever
	 * another widget id left there.
	 */
	private static void loadConfig(Context context, int appWidgetId) {
		accountId = config_l2.getAccountId(context, appWidgetId);
		accountName = config_l2.getAccountName(context, appWidgetId);
		currencyCode = config_l2.getAccountCurrency(context, appWidgetId);
		showBackground = config_l2.getShowBackground(context, appWidgetId);
		showCurrency = config_l2.getShowCurrency(context, appWidgetId);
		showFrame = config_l2.getShowFrame(context, appWidgetId);
	}

	/**
	 * Keys carry the widget id suffix so each widget keeps its own account; commit writes
	 * synchronously before the broadcast returns.
	 */
	private void saveConfig(Context context, int appWidgetId) {
		SharedPreferences sp = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_l2", Context.MODE_PRIVATE);
		SharedPreferences.Editor edp = sp.edit();

		edp.putBoolean("show_background_" + appWidgetId, showBackground);
		edp.putBoolean("show_frame_" + appWidgetId, showFrame);
		edp.putInt("account_id_" + appWidgetId, accountId);
		edp.putString("account_currency_" + appWidgetId, currencyCode);
		edp.putString("account_name_" + appWidgetId, accountName);

		edp.commit();

	}

	/**
	 * Collects every id of this provider and refreshes them through onUpdate.
	 */
	public void updateAll(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context.getPackageName(), main_l2.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget.left")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
			// The order matters: the widget's stored account is loaded, shifted by cycleAccount,
			// shown, and only then saved as the new selection.
			loadConfig(context, appWidgetId);
			cycleAccount(context.getApplicationContext().getFilesDir() + File.separator, -1);
			updateViews(context, appWidgetId);
			saveConfig(context, appWidgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget.right")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
			loadConfig(context, appWidgetId);
			cycleAccount(context.getApplicationContext().getFilesDir() + File.separator, +1);
			updateViews(context, appWidgetId);
			saveConfig(context, appWidgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget")) {
			updateAll(context);
		}
		// Still passed on so the standard widget broadcasts reach onUpdate and the other
		// callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Ids are handled one after another; each refresh overwrites the static fields, so one
		// id's settings never carry over to the next.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			refreshWidget(context, appWidgetId);
		}

	}

}
