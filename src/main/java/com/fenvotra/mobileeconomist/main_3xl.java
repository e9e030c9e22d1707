/*
 * Draws a home-screen widget for one account: this month's income and expense, the account
 * balance, and up to ten of the latest transactions, each with a category label and a red or green
 * amount. onUpdate, and the broadcast actions in onReceive, first copy one widget's settings into
 * the static fields through loadWidgetSettings. updateWidgetViews then fills the summary statics
 * from data.db with loadAccountSummary, rebuilds both category trees, turns category ids into
 * labels, and pushes a RemoteViews to that widget id. The left and right buttons broadcast back to
 * this provider, which moves to the neighbouring account with switchAccount and stores the choice
 * with saveWidgetSettings. All state is static, so every widget instance shares it, and each
 * widget's settings must be loaded again right before it is drawn.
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
import android.widget.RemoteViews;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class main_3xl extends AppWidgetProvider {

	/**
	 * Settings of whichever widget is being drawn now. loadWidgetSettings overwrites them before
	 * every draw, and switchAccount changes the three account fields.
	 */
	public static boolean showBackground;
	public static boolean showFrame;
	public static int accountId;
	public static String accountCurrency;
	public static String accountName;
	public static boolean showCurrency;

	// service variables
	private static CategoryTree expenseCategories = new CategoryTree();
	/**
	 * Root nodes with no data of their own, for expenseCategories above and for this tree: their
	 * children lists hold the top-level categories. loadCategoryTree refills both, and
	 * findCategory and getCategoryLabel walk them up to three levels deep.
	 */
	private static CategoryTree incomeCategories = new CategoryTree();

	// temporary data container
	private static String accountIncome = "";
	/**
	 * Display-ready totals written by loadAccountSummary, or "ERROR" after a failed read, and read
	 * by updateWidgetViews.
	 */
	private static String accountExpense = "";
	private static String accountBalnce = "";
	/**
	 * Category ids of the ten latest transactions, newest first. A value of -1 marks an empty
	 * slot, which is drawn as blank text.
	 */
	private static int category1 = -1;
	private static int category2 = -1;
	private static int category3 = -1;
	private static int category4 = -1;
	private static int category5 = -1;
	private static int category6 = -1;
	private static int category7 = -1;
	private static int category8 = -1;
	private static int category9 = -1;
	private static int category10 = -1;
	/**
	 * Signed amounts for the ten slots, already grouped and given two decimals, or "" for an empty
	 * slot. The leading "-" picks the expense tree and the red colour before it is stripped for
	 * display.
	 */
	private static String value1 = "";
	private static String value2 = "";
	private static String value3 = "";
	private static String value4 = "";
	private static String value5 = "";
	private static String value6 = "";
	private static String value7 = "";
	private static String value8 = "";
	private static String value9 = "";
	private static String value10 = "";

	/**
	 * Redraws each listed widget one at a time, and each redraw reloads that widget's own settings
	 * into the shared statics.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// update every given widget
		for (int i = 0; i < appWidgetIds.length; i++) {
			refreshWidget(context, appWidgetIds[i]);
		}
	}

	/**
	 * The left and right actions run four steps in this order: load the clicked widget's settings,
	 * move to the neighbouring account, redraw, then save, so the new account is still shown on
	 * the next refresh.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.fenvotra.mobileeconomistwidget.left")) {
			// The id comes from the extra that updateWidgetViews put on the button intent; 666 is
			// only the fallback when that extra is missing.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
			loadWidgetSettings(context, widgetId);
			switchAccount(context.getApplicationContext().getFilesDir() + java.io.File.separator, -1);
			updateWidgetViews(context, widgetId);
			// Stores the account that switchAccount chose under this widget's keys.
			saveWidgetSettings(context, widgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget.right")) {
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
			loadWidgetSettings(context, widgetId);
			switchAccount(context.getApplicationContext().getFilesDir() + java.io.File.separator, 1);
			updateWidgetViews(context, widgetId);
			saveWidgetSettings(context, widgetId);
		} else if (intent.getAction().equals("com.fenvotra.mobileeconomistwidget")) {
			// update all widgets on request
			refreshAll(context);
		}
		// Called for every action, so the standard widget broadcasts still reach onUpdate and the
		// other base-class callbacks.
		super.onReceive(context, intent);
	}
	
	/**
	 * Loads the settings first and draws second; updateWidgetViews reads only the statics, so
	 * skipping the load would draw another widget's account.
	 */
	static void refreshWidget(Context context, int widgetId) {
		// load widget preferences
		loadWidgetSettings(context, widgetId);
		// update All view for specified widget
		updateWidgetViews(context, widgetId);
	}
	
	/**
	 * Puts a space between groups of three integer digits and, when twoDecimals is set, forces
	 * exactly two decimal digits. Example with separator "." and twoDecimals: "-12345.6" loses its
	 * minus, tail becomes ".6" then ".60", and the digits 1,2,3,4,5 are read right to left, giving
	 * " 345.60" and then "12 345.60". The result is "-12 345.60". Without twoDecimals the decimal
	 * part is kept as given.
	 */
	private static String formatGroupedNumber(String amountText, boolean twoDecimals) {
		String grouped = amountText;
		
		// get current device decimal separator
		final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		// Uses the device default locale, the same one that DecimalFormat in formatDecimal uses
		// when it writes the separator, so the search below finds it.
		char Separator = decimalFormatSymbols.getDecimalSeparator();
		String s;
		s = String.valueOf(Separator);
		// A plain space is the group separator, whatever the locale.
		String thousands = " ";

		// check if number is negative and remove minus for positioning and then return it back
		String minus;
		if (grouped.startsWith("-")) {
			minus = "-";
			grouped = grouped.substring(1);
		} else {
			minus = "";
		}
		
		// save everything after decimal separator to add it back once formatting is done
		String tail = "";
		// tail starts as the separator plus every digit after it, and it gathers the grouped
		// integer part as the loop below prepends to it.
		if (grouped.indexOf(Separator) != -1) {
			tail = s + grouped.substring(grouped.indexOf(Separator) + 1);
			// keep at most two digits after decimal point, and add last "0" if only one
			if (twoDecimals) {
				// A length of 3 means the separator plus two digits, so extra digits are cut, not
				// rounded. A length of 2 means one digit, so ".5" becomes ".50".
				if (tail.length() >= 3) {
					tail = tail.substring(0, 3);
				}
				if (tail.length() == 2) {
					tail = tail + "0";
				}
			}
		} else {
			// add decimal separator along with two zeroes
			if (twoDecimals) {
				tail = tail + Separator + "00";
			}
		}
		char numbers[] = grouped.toCharArray();
		
		// check position of the decimal point
		int endIndex;
		// endIndex is the last integer digit: the character just before the separator, or the end
		// of the text when there is none.
		if (grouped.indexOf(Separator) != -1) {
			endIndex = grouped.indexOf(Separator) - 1;
		} else {
			endIndex = numbers.length - 1;
		}

		// start creating groups of three digits separated by positioning
		String group = "";
		// Walks from the units digit leftwards, and each full group of three is moved into tail
		// with a space in front of it.
		for (int j = endIndex; j >= 0; j--) {
			// add new number in the beginning of the current group of three numbers
			group = String.valueOf(numbers[j]) + group;
			// if it is third number then separate group from next group
			if (group.length() == 3) {
				tail = thousands + group + tail;
				group = "";
			}
		}
		
		// add the rest of the number to the begining if it is number is not divisible by three
		if (group.length() != 0) {
			// Prepends the one or two leading digits left over when the digit count is not a
			// multiple of three.
			tail = group + tail;
		}
		
		// cut leading separator if has
		if (tail.startsWith(" ")) {
			// Example: "123456" makes tail " 123 456", because the last group is full and still
			// has its space in front; this removes that space.
			tail = tail.substring(1);
		}

		// The minus is put back only at the very end, so a negative number groups the same way as
		// a positive one.
		return minus + tail.trim();
	}
	
	private static String formatDecimal(double amount) {
		// An amount that rounds to zero at two decimals loses its sign first, so -0.004 prints
		// "0" rather than "-0", while -0.3 keeps its sign. Callers read the sign from the text.
		if (Math.abs(amount) < 0.005) {
			amount = Math.abs(amount);
		}
		return new java.text.DecimalFormat("#.##").format(amount);
	}
	
	/**
	 * Rounds to a whole number. Amounts that round to zero lose their sign first, so -0.4 prints
	 * "0" instead of "-0".
	 */
	private static String formatAmount(double amount) {
		if (Math.round(amount) == 0) {
			amount = Math.abs(amount);
		}
		return new java.text.DecimalFormat("#").format(amount);
	}
	
	/**
	 * Adds one character only when the text is shorter than two characters, so "7" becomes "07"
	 * and "12" stays as it is. It is used for the two-digit date and time fields.
	 */
	private static String padLeft(String text, String character) {
		if (text.length() < 2) {
			return character + text;
		} else {
			return text;
		}
	}
	
	/**
	 * Builds two SQL conditions that bound DT, inclusive at both ends, by the texts 'YYYY-MM-DD
	 * HH:MM:SS'. MONTH is zero-based, hence the +1, so month index 2 gives "03", and day 5 gives
	 * "05". The clause starts with " and ", so it is appended after an existing where condition.
	 */
	private static String buildDateRangeClause(GregorianCalendar startDate, GregorianCalendar endDate) {
		return " and DT>='" + startDate.get(GregorianCalendar.YEAR) + "-" + padLeft(String.valueOf(startDate.get(GregorianCalendar.MONTH) + 1), "0") + "-" + padLeft(String.valueOf(startDate.get(GregorianCalendar.DAY_OF_MONTH)), "0") + " " + padLeft(String.valueOf(startDate.get(GregorianCalendar.HOUR_OF_DAY)), "0") + ":" + padLeft(String.valueOf(startDate.get(GregorianCalendar.MINUTE)), "0") + ":" + padLeft(String.valueOf(startDate.get(GregorianCalendar.SECOND)), "0") + "'"
		+ " and DT<='" + endDate.get(GregorianCalendar.YEAR) + "-" + padLeft(String.valueOf(endDate.get(GregorianCalendar.MONTH) + 1), "0") + "-" + padLeft(String.valueOf(endDate.get(GregorianCalendar.DAY_OF_MONTH)), "0") + " " + padLeft(String.valueOf(endDate.get(GregorianCalendar.HOUR_OF_DAY)), "0") + ":" + padLeft(String.valueOf(endDate.get(GregorianCalendar.MINUTE)), "0") + ":" + padLeft(String.valueOf(endDate.get(GregorianCalendar.SECOND)), "0") + "'";
	}

	/**
	 * Runs four read-only queries for one account and stores the results in the static summary and
	 * slot fields. Income and expense cover only the current calendar month, while the balance
	 * covers every date.
	 */
	private static void loadAccountSummary(String databaseFilesDirectory, int currentAccountId) {
		// define database
		SQLiteDatabase database = null;
		Cursor CUR = null;
		try {
			// open database
			database = SQLiteDatabase.openDatabase(databaseFilesDirectory + "data.db", null, SQLiteDatabase.OPEN_READONLY);
			
			// current month date range
			GregorianCalendar currentCal = new GregorianCalendar();
			// Midnight on day 1 of the current month.
			GregorianCalendar calFrom = new GregorianCalendar(currentCal.get(GregorianCalendar.YEAR), currentCal.get(GregorianCalendar.MONTH), 1, 0, 0, 0);
			// getActualMaximum gives the real month length, such as 28, 29, 30 or 31, so the range
			// ends at 23:59:59 on the last day.
			GregorianCalendar calTo = new GregorianCalendar(currentCal.get(GregorianCalendar.YEAR), currentCal.get(GregorianCalendar.MONTH), currentCal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH), 23, 59, 59);
			// get income
			CUR = database.rawQuery("select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='" + String.valueOf(currentAccountId) + "' and ARTICLE<>'0' " + buildDateRangeClause(calFrom, calTo), null);
			CUR.moveToFirst();
			// Sums only positive regular transactions with a category in this month. Rounding to a
			// whole amount and grouping gives text such as "1 250".
			String income = formatGroupedNumber(formatAmount(CUR.getDouble(0)), false);
			// get expenses
			CUR.close();
			// Same filter with value<0, so the expense text keeps its leading minus.
			CUR = database.rawQuery("select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='" + String.valueOf(currentAccountId) + "' and ARTICLE<>'0' " + buildDateRangeClause(calFrom, calTo), null);
			CUR.moveToFirst();
			String expense = formatGroupedNumber(formatAmount(CUR.getDouble(0)), false);
			// get balance
			CUR.close();
			// The balance takes rows with STATE -1 or 0 and has no type, category or date filter,
			// so it can differ from income plus expense.
			CUR = database.rawQuery("select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='" + String.valueOf(currentAccountId) + "'", null);
			CUR.moveToFirst();
			String balance = formatGroupedNumber(formatAmount(CUR.getDouble(0)), false);

			// get last 10 transactions ids
			CUR.close();
			// Newest ten categorised transactions, by DT descending. ARTICLE is read as the
			// category id and VALUE as the signed amount.
			CUR = database.rawQuery("select ARTICLE, VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND ACCOUNT='" + String.valueOf(currentAccountId) + "' and ARTICLE<>'0' order by DT desc limit 10", null);
			CUR.moveToFirst();
			// Results are collected in locals that shadow the static fields, so the statics change
			// only after every query has succeeded and never hold a mix of old and new rows.
			int category1 = -1;
			int category2 = -1;
			int category3 = -1;
			int category4 = -1;
			int category5 = -1;
			int category6 = -1;
			int category7 = -1;
			int category8 = -1;
			int category9 = -1;
			int category10 = -1;
			String value1 = "";
			String value2 = "";
			String value3 = "";
			String value4 = "";
			String value5 = "";
			String value6 = "";
			String value7 = "";
			String value8 = "";
			String value9 = "";
			String value10 = "";
			
			// Each block fills one slot only if the cursor has that many rows, reads the current
			// row, then moves on. With 3 rows, slots 1 to 3 are filled and slots 4 to 10 stay -1
			// and "".
			if (CUR.getCount() >= 1) {
				// 1st
				category1 = CUR.getInt(0);
				value1 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 2) {
				// 2nd
				category2 = CUR.getInt(0);
				value2 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 3) {
				// 3rd
				category3 = CUR.getInt(0);
				value3 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 4) {
				// 4th
				category4 = CUR.getInt(0);
				value4 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 5) {
				// 5th
				category5 = CUR.getInt(0);
				value5 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 6) {
				// 6th
				category6 = CUR.getInt(0);
				value6 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 7) {
				// 7th
				category7 = CUR.getInt(0);
				value7 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 8) {
				// 8th
				category8 = CUR.getInt(0);
				value8 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 9) {
				// 9th
				category9 = CUR.getInt(0);
				value9 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			if (CUR.getCount() >= 10) {
				// 10th
				category10 = CUR.getInt(0);
				value10 = formatGroupedNumber(formatDecimal(CUR.getDouble(1)), true);
				CUR.moveToNext();
			}
			
			// assign payload
			accountIncome = income;
			accountExpense = expense;
			accountBalnce = balance;
			main_3xl.category1 = category1;
			main_3xl.category2 = category2;
			main_3xl.category3 = category3;
			main_3xl.category4 = category4;
			main_3xl.category5 = category5;
			main_3xl.category6 = category6;
			main_3xl.category7 = category7;
			main_3xl.category8 = category8;
			main_3xl.category9 = category9;
			main_3xl.category10 = category10;
			main_3xl.value1 = value1;
			main_3xl.value2 = value2;
			main_3xl.value3 = value3;
			main_3xl.value4 = value4;
			main_3xl.value5 = value5;
			main_3xl.value6 = value6;
			main_3xl.value7 = value7;
			main_3xl.value8 = value8;
			main_3xl.value9 = value9;
			main_3xl.value10 = value10;
		} catch (Exception e) {
			// On any failure the totals show "ERROR" and all ten slots are cleared, so the widget
			// draws blank rows rather than stale ones.
			accountIncome = "ERROR";
			accountExpense = "ERROR";
			accountBalnce = "ERROR";
			main_3xl.category1 = -1;
			main_3xl.category2 = -1;
			main_3xl.category3 = -1;
			main_3xl.category4 = -1;
			main_3xl.category5 = -1;
			main_3xl.category6 = -1;
			main_3xl.category7 = -1;
			main_3xl.category8 = -1;
			main_3xl.category9 = -1;
			main_3xl.category10 = -1;
			main_3xl.value1 = "";
			main_3xl.value2 = "";
			main_3xl.value3 = "";
			main_3xl.value4 = "";
			main_3xl.value5 = "";
			main_3xl.value6 = "";
			main_3xl.value7 = "";
			main_3xl.value8 = "";
			main_3xl.value9 = "";
			main_3xl.value10 = "";
		} finally {
			// Cursor and database are closed on success and on failure alike.
			if (CUR != null) {
				CUR.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Rebuilds both the expense and the income tree on every call, whatever the arguments. Deleted
	 * categories are loaded as well, with IS_DELETED kept in deleted, so rows that still point at
	 * them get a label. Returns false on any failure, possibly with a tree only partly built.
	 */
	private static boolean loadCategoryTree(String databaseFilesDirectory, String type, CategoryTree root) {
		// loads full list of income and expense categories into it's own variable
		SQLiteDatabase database = null;
		Cursor CUR = null;
		try {
			// Opens the same data.db file that loadAccountSummary reads.
			database = SQLiteDatabase.openDatabase(databaseFilesDirectory + "data.db", null, SQLiteDatabase.OPEN_READWRITE);

			// The tree is cleared before it is refilled; because this runs on every redraw,
			// skipping the clear would add each category again.
			expenseCategories.children.clear();
			// The subquery returns the parent's ID only when a category row with that id exists,
			// and null otherwise. Rows are ordered by parent id and then by ORDER_ID, so siblings
			// keep their display order.
			CUR = database.rawQuery("select ID, NAME, PICTURE, IS_DELETED, ORDER_ID, (select e.ID from expense_categories e where e.ID=ee.PARENT_ID) as PARENT_ID from expense_categories ee order by PARENT_ID, ORDER_ID", null);
			CUR.moveToFirst();
			for (int i = 0; i < CUR.getCount(); i++) {
				CategoryTree category = new CategoryTree();
				category.id = CUR.getInt(CUR.getColumnIndex("ID"));
				category.oldId = -1;
				category.title = CUR.getString(CUR.getColumnIndex("NAME"));
				category.deleted = CUR.getInt(CUR.getColumnIndex("IS_DELETED"));
				category.picture = CUR.getString(CUR.getColumnIndex("PICTURE"));
				// A parent id of 0 puts the node at top level.
				int parentId = CUR.getInt(CUR.getColumnIndex("PARENT_ID"));
                if (parentId == 0) {
                    expenseCategories.children.add(category);
                } else {
					// A child is attached only when findCategory can already find its parent among
					// the nodes added so far; otherwise the row is skipped.
					CategoryTree parentCategory = findCategory(parentId, 0);
					if (parentCategory != null) {
						parentCategory.children.add(category);
					}
				}
				
				CUR.moveToNext();
			}
			
			// Same steps for the income table, searched with type 1 so that parents are looked up
			// in the income tree.
			incomeCategories.children.clear();
			CUR.close();
			CUR = database.rawQuery("select ID, NAME, PICTURE, IS_DELETED, ORDER_ID, (select i.ID from income_categories i where i.ID=ii.PARENT_ID) as PARENT_ID from income_categories ii order by PARENT_ID, ORDER_ID", null);
			CUR.moveToFirst();
			for (int i = 0; i < CUR.getCount(); i++) {
				CategoryTree category = new CategoryTree();
				category.id = CUR.getInt(CUR.getColumnIndex("ID"));
				category.oldId = -1;
				category.title = CUR.getString(CUR.getColumnIndex("NAME"));
				category.deleted = CUR.getInt(CUR.getColumnIndex("IS_DELETED"));
				category.picture = CUR.getString(CUR.getColumnIndex("PICTURE"));
				int parentId = CUR.getInt(CUR.getColumnIndex("PARENT_ID"));
                if (parentId == 0) {
                    incomeCategories.children.add(category);
                } else {
					CategoryTree parentCategory = findCategory(parentId, 1);
					if (parentCategory != null) {
						parentCategory.children.add(category);
					}
				}
				
				CUR.moveToNext();
			}
			
			return true;
		} catch (Exception e) {
			// Nodes added before the failure stay in the trees, and the caller ignores the return
			// value.
			return false;
		} finally {
			if (CUR != null) {
				CUR.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}
	
	/**
	 * Searches only three levels: top-level nodes, their children and their grandchildren. Type 0
	 * means the expense tree, and any other value means the income tree. Returns the first node
	 * whose id equals the id, or null.
	 */
	private static CategoryTree findCategory(int categoryId, int type) {
		// find category by it's id in expense or income category tree 
		try {
			// get list of items to iterate
			ArrayList categories = null;
			// Picks the children list of the matching root, so each search starts at the top-level
			// categories.
			if (type == 0) {
				categories = expenseCategories.children;
			} else {
				categories = incomeCategories.children;
			}
			
			// loop through all categries
			for (int i = 0; i < categories.size(); i++) {
				// The lists are raw ArrayLists, so each element is cast; a failed cast is caught
				// below and returns null.
				CategoryTree topCategory = (CategoryTree) categories.get(i);
				if (topCategory.id == categoryId) {
					// chect if equals by id and return if equals
					return topCategory;
				}
				// check in subcategories
				for (int s = 0; s < topCategory.children.size(); s++) {
					CategoryTree subCategory = (CategoryTree) topCategory.children.get(s);
					if (subCategory.id == categoryId) {
						// chect if equals by id and return if equals
						return subCategory;
					}
					for (int v = 0; v < subCategory.children.size(); v++) {
						CategoryTree leafCategory = (CategoryTree) subCategory.children.get(v);
						if (leafCategory.id == categoryId) {
							// chect if equals by id and return if equals
							return leafCategory;
						}
					}
				}
			}
			
			return null;
		} catch (Exception e) {
			// return null if did not find ID in global array
			return null;
		}
	}
	
	/**
	 * Turns a category id into display text. Types 0 and 1 search the expense and income trees,
	 * and type 2 maps the fixed ids 1 to 3. Deeper nodes get the titles of their ancestors joined
	 * with "-", so a child "Cafe" under "Food" reads "Food-Cafe". Each title goes through
	 * resolveString, and an unknown id or any exception gives the Not_defined string.
	 */
	public static String getCategoryLabel(Context context, int categoryId, int categoryType) {
		// convert category id to the custom value
		try {
			// Id 0 stands for every category and returns the All string, without searching the
			// tree.
			if (categoryType == 0 || categoryType == 1) {
				// search in expense or income categories
				if (categoryId == 0) {
					return context.getResources().getText(R.string.All).toString();
				} else {
					// get list of items to iterate
					ArrayList categories = null;
					if (categoryType == 0) {
						categories = expenseCategories.children;
					} else {
						categories = incomeCategories.children;
					}
					
					for (int i = 0; i < categories.size(); i++) {
						CategoryTree topCategory = (CategoryTree) categories.get(i);
						if (topCategory.id == categoryId) {
							// category title
							return resolveString(context, topCategory.title);
						}
						for (int s = 0; s < topCategory.children.size(); s++) {
							CategoryTree subCategory = (CategoryTree) topCategory.children.get(s);
							if (subCategory.id == categoryId) {
								// category - subcategory title
								return resolveString(context, topCategory.title) + "-" + resolveString(context, subCategory.title);
							}
							for (int v = 0; v < subCategory.children.size(); v++) {
								CategoryTree leafCategory = (CategoryTree) subCategory.children.get(v);
								if (leafCategory.id == categoryId) {
									// category - subcategory - variable title
									return resolveString(context, topCategory.title) + "-" + resolveString(context, subCategory.title) + "-" + resolveString(context, leafCategory.title);
								}
							}
						}
					}
				}
			}
			
			// Type 2 has no tree behind it; any id other than 1, 2 or 3 falls through to
			// Not_defined.
			if (categoryType == 2) {
				// search in defined values
				if (categoryId == 1) {
					return context.getResources().getText(R.string.Deposite).toString();
				} else if (categoryId == 2) {
					return context.getResources().getText(R.string.Debts) + "-" + context.getResources().getText(R.string.Lend).toString();
				} else if (categoryId == 3) {
					return context.getResources().getText(R.string.Debts) + "-" + context.getResources().getText(R.string.Borrow).toString();
				}
			}
			
			// format not found
	    	return context.getResources().getText(R.string.Not_defined).toString();
		} catch (Exception e) {
		}
		// failed acquire information about category
    	return context.getResources().getText(R.string.Not_defined).toString();
	}
	
	public static String resolveString(Context context, String text) {
		String resolvedLanguageText = "";
		try {
			// If no resource has that name, getIdentifier returns 0 and getString throws, which
			// sends control to the catch below.
			if (text.startsWith("@")) {
				// load localized value
				// get resource id from specified string id
				int resId = context.getResources().getIdentifier(text.replaceAll("@", ""), "string", "com.fenvotra.mobileeconomist");
				// get text
				resolvedLanguageText = context.getResources().getString(resId);
			} else {
				// load plain string
				resolvedLanguageText = text.replaceAll("@", "");
			}
		} catch (Exception e) {
			// Replacing the empty pattern with empty text leaves the string unchanged, so a title
			// whose resource lookup failed is shown as stored, "@" included.
			resolvedLanguageText = text.replaceAll("", "");
		}
		return resolvedLanguageText;
	}

	/**
	 * Builds the whole widget from the static fields for one widget id: summary texts, ten
	 * category rows, colours, visibility and five click targets, then pushes them in a single
	 * updateAppWidget call. loadWidgetSettings must have run for this id before this is called.
	 */
	private static void updateWidgetViews(Context context, int appWidgetId) {
		// update for specified widget 
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_3xl); 
		
		// A space and the currency code are appended to each total, for example "1 250 EUR"; with
		// showCurrency off, nothing is added.
		String currency = " " + accountCurrency;
		if (!showCurrency) {
			currency = "";
		}
		
		// load data
		loadAccountSummary(context.getFilesDir() + java.io.File.separator, accountId);
		// These statics were filled by loadAccountSummary just above, for the accountId of this
		// widget.
		views.setTextViewText(R.id.AccountExpense, accountExpense + currency);
		views.setTextViewText(R.id.AccountIncome, accountIncome + currency);
		views.setTextViewText(R.id.AccountBalance, accountBalnce + currency);
		views.setTextViewText(R.id.AccountName, resolveString(context, accountName));
		// The trees are rebuilt before the slot rows, because getCategoryLabel reads them; the
		// type and file name arguments have no effect on what is loaded.
		loadCategoryTree(context.getFilesDir() + java.io.File.separator, "expense_categories.xml", expenseCategories);
		loadCategoryTree(context.getFilesDir() + java.io.File.separator, "income_categories.xml", incomeCategories);
		
		// The sign of the slot's value chooses the tree: a negative amount is labelled from
		// expense categories (type 0), anything else from income categories (type 1).
		if (category1 != -1) {
			if (value1.startsWith("-")) {
				views.setTextViewText(R.id.Category1, getCategoryLabel(context, category1, 0));
			} else {
				views.setTextViewText(R.id.Category1, getCategoryLabel(context, category1, 1));
			}
			// The row shows the amount without its minus; the sign is shown by colour alone.
			views.setTextViewText(R.id.Value1, value1.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category1, "");
			views.setTextViewText(R.id.Value1, "");
		}
		if (category2 != -1) {
			if (value2.startsWith("-")) {
				views.setTextViewText(R.id.Category2, getCategoryLabel(context, category2, 0));
			} else {
				views.setTextViewText(R.id.Category2, getCategoryLabel(context, category2, 1));
			}
			views.setTextViewText(R.id.Value2, value2.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category2, "");
			views.setTextViewText(R.id.Value2, "");
		}
		if (category3 != -1) {
			if (value3.startsWith("-")) {
				views.setTextViewText(R.id.Category3, getCategoryLabel(context, category3, 0));
			} else {
				views.setTextViewText(R.id.Category3, getCategoryLabel(context, category3, 1));
			}
			views.setTextViewText(R.id.Value3, value3.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category3, "");
			views.setTextViewText(R.id.Value3, "");
		}
		if (category4 != -1) {
			if (value4.startsWith("-")) {
				views.setTextViewText(R.id.Category4, getCategoryLabel(context, category4, 0));
			} else {
				views.setTextViewText(R.id.Category4, getCategoryLabel(context, category4, 1));
			}
			views.setTextViewText(R.id.Value4, value4.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category4, "");
			views.setTextViewText(R.id.Value4, "");
		}
		if (category5 != -1) {
			if (value5.startsWith("-")) {
				views.setTextViewText(R.id.Category5, getCategoryLabel(context, category5, 0));
			} else {
				views.setTextViewText(R.id.Category5, getCategoryLabel(context, category5, 1));
			}
			views.setTextViewText(R.id.Value5, value5.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category5, "");
			views.setTextViewText(R.id.Value5, "");
		}
		if (category6 != -1) {
			if (value6.startsWith("-")) {
				views.setTextViewText(R.id.Category6, getCategoryLabel(context, category6, 0));
			} else {
				views.setTextViewText(R.id.Category6, getCategoryLabel(context, category6, 1));
			}
			views.setTextViewText(R.id.Value6, value6.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category6, "");
			views.setTextViewText(R.id.Value6, "");
		}
		if (category7 != -1) {
			if (value7.startsWith("-")) {
				views.setTextViewText(R.id.Category7, getCategoryLabel(context, category7, 0));
			} else {
				views.setTextViewText(R.id.Category7, getCategoryLabel(context, category7, 1));
			}
			views.setTextViewText(R.id.Value7, value7.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category7, "");
			views.setTextViewText(R.id.Value7, "");
		}
		if (category8 != -1) {
			if (value8.startsWith("-")) {
				views.setTextViewText(R.id.Category8, getCategoryLabel(context, category8, 0));
			} else {
				views.setTextViewText(R.id.Category8, getCategoryLabel(context, category8, 1));
			}
			views.setTextViewText(R.id.Value8, value8.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category8, "");
			views.setTextViewText(R.id.Value8, "");
		}
		if (category9 != -1) {
			if (value9.startsWith("-")) {
				views.setTextViewText(R.id.Category9, getCategoryLabel(context, category9, 0));
			} else {
				views.setTextViewText(R.id.Category9, getCategoryLabel(context, category9, 1));
			}
			views.setTextViewText(R.id.Value9, value9.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category9, "");
			views.setTextViewText(R.id.Value9, "");
		}
		if (category10 != -1) {
			if (value10.startsWith("-")) {
				views.setTextViewText(R.id.Category10, getCategoryLabel(context, category10, 0));
			} else {
				views.setTextViewText(R.id.Category10, getCategoryLabel(context, category10, 1));
			}
			views.setTextViewText(R.id.Value10, value10.replace("-", ""));
		} else {
			views.setTextViewText(R.id.Category10, "");
			views.setTextViewText(R.id.Value10, "");
		}
		
		// Colours use the value text, which still has its minus: red for amounts starting with
		// "-", green otherwise. Empty slots keep whatever colour the layout sets.
		if (!value1.equalsIgnoreCase("")) {
			if (value1.startsWith("-")) {
				// text color is red
				views.setTextColor(R.id.Value1, 0xFFD1131A);
			} else {
				// text color is green
				views.setTextColor(R.id.Value1, 0xFF028A02);
			}
		}
		if (!value2.equalsIgnoreCase("")) {
			if (value2.startsWith("-")) {
				views.setTextColor(R.id.Value2, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value2, 0xFF028A02);
			}
		}
		if (!value3.equalsIgnoreCase("")) {
			if (value3.startsWith("-")) {
				views.setTextColor(R.id.Value3, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value3, 0xFF028A02);
			}
		}
		if (!value4.equalsIgnoreCase("")) {
			if (value4.startsWith("-")) {
				views.setTextColor(R.id.Value4, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value4, 0xFF028A02);
			}
		}
		if (!value5.equalsIgnoreCase("")) {
			if (value5.startsWith("-")) {
				views.setTextColor(R.id.Value5, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value5, 0xFF028A02);
			}
		}
		if (!value6.equalsIgnoreCase("")) {
			if (value6.startsWith("-")) {
				views.setTextColor(R.id.Value6, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value6, 0xFF028A02);
			}
		}
		if (!value7.equalsIgnoreCase("")) {
			if (value7.startsWith("-")) {
				views.setTextColor(R.id.Value7, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value7, 0xFF028A02);
			}
		}
		if (!value8.equalsIgnoreCase("")) {
			if (value8.startsWith("-")) {
				views.setTextColor(R.id.Value8, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value8, 0xFF028A02);
			}
		}
		if (!value9.equalsIgnoreCase("")) {
			if (value9.startsWith("-")) {
				views.setTextColor(R.id.Value9, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value9, 0xFF028A02);
			}
		}
		if (!value10.equalsIgnoreCase("")) {
			if (value10.startsWith("-")) {
				views.setTextColor(R.id.Value10, 0xFFD1131A);
			} else {
				views.setTextColor(R.id.Value10, 0xFF028A02);
			}
		}
		
		// change background visibility
		if (!showBackground) {
			// GONE removes the view from layout rather than only hiding it.
			views.setViewVisibility(R.id.BackgroundLayout, android.view.View.GONE);
		} else {
			views.setViewVisibility(R.id.BackgroundLayout, android.view.View.VISIBLE);
		}
		if (!showFrame) {
			views.setViewVisibility(R.id.FrameLayout, android.view.View.GONE);
		} else {
			views.setViewVisibility(R.id.FrameLayout, android.view.View.VISIBLE);
		}
		
		// main app picture (global)
		Intent intentActivity = new Intent(Intent.ACTION_MAIN, null);
		intentActivity.addCategory(Intent.CATEGORY_LAUNCHER);
		intentActivity.setComponent(new ComponentName("com.fenvotra.mobileeconomist", "com.fenvotra.mobileeconomist.MobileEconomist"));
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the currency icon opens the main app activity with no extra data.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentActivity, 0);
		// set open main app image launch on click
		views.setOnClickPendingIntent(R.id.CurrencyIcon, pendingIntent); 
		
		// switch account on left or right button
		// prepare left button intent
		Intent active_left = new Intent(context, main_3xl.class);
		// The left button broadcasts back to this provider with the widget id, and onReceive
		// answers by stepping to the previous account.
		active_left.setAction("com.fenvotra.mobileeconomistwidget.left");
		active_left.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// widget id in the data keeps intents of several widgets apart
		active_left.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
		// set on click left button intent
		pendingIntent = PendingIntent.getBroadcast(context, 0, active_left, PendingIntent.FLAG_UPDATE_CURRENT);
		// Request code 0 and FLAG_UPDATE_CURRENT: buttons of different widgets still get separate
		// PendingIntents because the data set above differs per widget.
		views.setOnClickPendingIntent(R.id.btn_left, pendingIntent); 
		
		// prepare right button intent
		Intent active_right = new Intent(context, main_3xl.class);
		active_right.setAction("com.fenvotra.mobileeconomistwidget.right");
		active_right.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// widget id in the data keeps intents of several widgets apart
		active_right.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
		// set on click right button intent
		pendingIntent = PendingIntent.getBroadcast(context, 0, active_right, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_right, pendingIntent);
		
		// launch expense activity
		Intent intent_start_from_expense = new Intent(Intent.ACTION_MAIN, null);
		intent_start_from_expense.addCategory(Intent.CATEGORY_LAUNCHER);
		intent_start_from_expense.setComponent(new ComponentName("com.fenvotra.mobileeconomist", "com.fenvotra.mobileeconomist.MobileEconomist"));
		intent_start_from_expense.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The account id travels in the data, for example "expense:3", and this also keeps this
		// intent apart from the plain launch intent above, which has the same request code.
		intent_start_from_expense.setData(Uri.parse("expense:" + String.valueOf(accountId)));
		PendingIntent pendingIntent_intent_start_from_expense = PendingIntent.getActivity(context, 0, intent_start_from_expense, 0);
		// launch expense activity on expense button click
		views.setOnClickPendingIntent(R.id.btn_expense, pendingIntent_intent_start_from_expense);
		
		// launch income activity
		Intent intent_start_from_income = new Intent(Intent.ACTION_MAIN, null);
		intent_start_from_income.addCategory(Intent.CATEGORY_LAUNCHER);
		intent_start_from_income.setComponent(new ComponentName("com.fenvotra.mobileeconomist", "com.fenvotra.mobileeconomist.MobileEconomist"));
		intent_start_from_income.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Same launch as the expense button, marked "income:" followed by the account id.
		intent_start_from_income.setData(Uri.parse("income:" + String.valueOf(accountId)));
		PendingIntent pendingIntent_intent_start_from_income = PendingIntent.getActivity(context, 0, intent_start_from_income, 0);
		// launch income activity on income button click
		views.setOnClickPendingIntent(R.id.btn_income, pendingIntent_intent_start_from_income);
		
		// update widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Moves to the neighbouring non-deleted account in ORDER_ID order, wrapping at both ends, and
	 * updates accountId, accountName and accountCurrency. If data.db does not exist, nothing
	 * changes. Query errors are not caught here and reach onReceive.
	 */
	private void switchAccount(String databaseFilesDirectory, int delta) {
		Cursor CUR = null;
		
		// create arraylist of ledger or accounts
		ArrayList<Account> ledgerAccounts = new ArrayList<>(0);
		if (new java.io.File(databaseFilesDirectory + "data.db").exists()) {
			// define database
			SQLiteDatabase database = null;
			try {
				database = SQLiteDatabase.openDatabase(databaseFilesDirectory + "data.db", null, SQLiteDatabase.OPEN_READONLY);

				// get regular accounts
				CUR = database.rawQuery("select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID", null);
				CUR.moveToFirst();
				// Stays 0 when the current account is not in the list, so "right" then goes to the
				// second account and "left" to the last.
				int currentLocation = 0;
				for (int i = 0; i < CUR.getCount(); i++) {
					Account account = new Account();
					account.accountId = CUR.getInt(CUR.getColumnIndex("ID"));
					account.name = CUR.getString(CUR.getColumnIndex("NAME"));
					account.currency = CUR.getString(CUR.getColumnIndex("CURRENCY"));
					// add account to arraylist
					ledgerAccounts.add(account);
					if (account.accountId == accountId) {
						currentLocation = i;
					}
					CUR.moveToNext();
				}

				// nothing to switch to without accounts
				if (ledgerAccounts.isEmpty()) {
					return;
				}

				// Example with three accounts at positions 0 to 2: from 2 with delta +1, position
				// 3 wraps to 0; from 0 with delta -1, position -1 wraps to 2.
				int newPosition = currentLocation + delta;
				if (newPosition < 0) {
					newPosition = ledgerAccounts.size() - 1;
				}
				if (newPosition > (ledgerAccounts.size() - 1)) {
					newPosition = 0;
				}

				// Only the static fields change here; the caller must save them to keep the
				// choice.
				accountId = ledgerAccounts.get(newPosition).accountId;
				accountName = ledgerAccounts.get(newPosition).name;
				accountCurrency = ledgerAccounts.get(newPosition).currency;
			} finally {
				if (CUR != null) {
					CUR.close();
				}
				if (database != null && database.isOpen()) {
					database.close();
				}
			}
		}
	}

	/**
	 * Asks the manager for every widget id of this provider and redraws them all through onUpdate.
	 */
	public void refreshAll(Context context) {
		// refresh all widgets with this type
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		this.onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), main_3xl.class.getName())));
	}
	
	/**
	 * Copies one widget's six stored settings into the shared static fields, which every drawing
	 * method reads.
	 */
	private static void loadWidgetSettings(Context context, int appWidgetId) {
		// load widget settings from preference file
		accountId = config_3xl.getAccountId(context, appWidgetId);
		accountName = config_3xl.getAccountName(context, appWidgetId);
		accountCurrency = config_3xl.getAccountCurrency(context, appWidgetId);
		showBackground = config_3xl.getShowBackground(context, appWidgetId);
		showCurrency = config_3xl.getShowCurrency(context, appWidgetId);
		showFrame = config_3xl.getShowFrame(context, appWidgetId);
	}

	/**
	 * Writes the background, frame and account fields under keys that end with the widget id, such
	 * as "account_id_12", in the main_3xl preferences file.
	 */
	private void saveWidgetSettings(Context context, int appWidgetId) {
		// save widget settings to preference file
		SharedPreferences.Editor editor = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_3xl", Context.MODE_PRIVATE).edit();
		editor.putBoolean("show_background_" + String.valueOf(appWidgetId), showBackground);
		editor.putBoolean("show_frame_" + String.valueOf(appWidgetId), showFrame);
		
		editor.putInt("account_id_" + String.valueOf(appWidgetId), accountId);
		editor.putString("account_currency_" + String.valueOf(appWidgetId), accountCurrency);
		editor.putString("account_name_" + String.valueOf(appWidgetId), accountName);
		// commit writes synchronously, so the values are stored before the broadcast handling
		// returns.
		editor.commit();
	}
}
