/*
 * Shows a home-screen widget with one account's money summary: this month's income and expense,
 * its all-time balance, and its four latest transactions with category names. On each refresh, the
 * widget's settings are copied from config_xl into static fields, then renderWidget reads sums and
 * rows from the SQLite file data.db in the app's files directory and rebuilds the category trees
 * used to name the rows. Finally it pushes RemoteViews to the AppWidgetManager. The arrow buttons
 * send broadcasts back to onReceive, which steps to the neighbouring account, redraws and saves
 * the choice. All state lives in static fields, so settings must be loaded before rendering.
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

/**
 * AppWidgetProvider for the large layout; every widget instance shares the static fields below,
 * which each refresh overwrites with that instance's values before drawing.
 */
public class main_xl extends AppWidgetProvider 
{

	/**
	 * Each root is a holder with no data of its own; its children are the top-level categories.
	 * Both trees are cleared and rebuilt by loadCategories, then searched by findCategory and
	 * getCategoryName.
	 */
	private static CategoryTree expenseCategories = new CategoryTree();
	private static CategoryTree incomeCategories = new CategoryTree();
	/**
	 * Values for the widget being drawn. They are set by loadSettings or cycleAccount, read by
	 * renderWidget, and written back by saveSettings.
	 */
	public static int accountId;
	public static String accountName;
	public static String accountCurrency;
	public static boolean showBackground;
	public static boolean showCurrency;
	public static boolean showFrame;
	
	/**
	 * Formatted month income, month expense and balance, filled by loadAccountSummary; each
	 * becomes "ERROR" if any of its queries throws.
	 */
	private static String incomeText = "";
	private static String expenseText = "";
	private static String balanceText = "";
	
	/**
	 * Slots for the four latest transactions, newest first. A category id of -1 marks an empty
	 * slot, and its value stays "" so renderWidget blanks the row and leaves its colour alone.
	 */
	private static int category1Id = -1;
	private static int category2Id = -1;
	private static int category3Id = -1;
	private static int category4Id = -1;
	private static String value1 = "";
	private static String value2 = "";
	private static String value3 = "";
	private static String value4 = "";
	
	
	/**
	 * Searches the expense tree (type 0) or the income tree (any other type) three levels deep,
	 * checking each node before its children, and returns the first node whose id matches. Returns
	 * null when nothing matches or when the walk throws. While a tree is being built, a child is
	 * attached only if this finds its parent already in place.
	 */
	private static CategoryTree findCategory(int id, int type)
	{
		try
		{
			ArrayList<CategoryTree> lCat;
			if(type == 0)
				lCat = expenseCategories.children;
			else
				lCat = incomeCategories.children;
			for(int i=0; i<lCat.size(); i++)
			{
				CategoryTree lev1 = lCat.get(i);
				if(lev1.id == id)
					return lev1;
					
				for(int j=0; j<lev1.children.size(); j++)
				{
					CategoryTree lev2 = (CategoryTree)lev1.children.get(j);
					if(lev2.id == id)
						return lev2;
						
					for(int k=0; k<lev2.children.size(); k++)
					{
						CategoryTree lev3 = (CategoryTree)lev2.children.get(k);
						if(lev3.id == id)
							return lev3;
					}
					
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Rounds to a whole number using DecimalFormat's default half-even mode, with no grouping and
	 * no decimals, so formatAmount receives plain digits. For example, 1234.5 becomes "1234" and
	 * 1235.5 becomes "1236". A value that rounds to zero is made positive first, so -0.4 prints
	 * "0" rather than "-0".
	 */
	private static String formatWhole(double val)
	{
		if(Math.round(val) == 0)
			val = Math.abs(val);
		DecimalFormat dF = new DecimalFormat("#");
		return dF.format(val);
	}

	
    /**
     * Builds a display name for a category id. For expense (0) or income (1) ids, the tree is
     * walked like in findCategory and the resolved titles from the top level down are joined with
     * "-", e.g. a second-level "Cafe" under "Food" gives "Food-Cafe". Id 0 means all categories.
     * For type 2, only ids 1 to 3 have fixed names. Anything else, or any exception, gives the
     * Not_defined string.
     */
    public static String getCategoryName(Context context, int Id, int type)
    {
    	try
    	{
	    	if(type == 0 || type == 1)
	        {
	        	if(Id == 0)
	        		return context.getResources().getText(R.string.All).toString();
	        	ArrayList<CategoryTree> lCat;
				if(type == 0)
					lCat = expenseCategories.children;
				else
					lCat = incomeCategories.children;
				
				for(int i=0; i<lCat.size(); i++)
				{
					CategoryTree lev1 = lCat.get(i);
					if(lev1.id == Id)
						return resolveText(context,lev1.title);
						
					for(int j=0; j<lev1.children.size(); j++)
					{
						CategoryTree lev2 = (CategoryTree)lev1.children.get(j);
						if(lev2.id == Id)
							return resolveText(context,lev1.title) + "-" + resolveText(context,lev2.title);
							
						for(int k=0; k<lev2.children.size(); k++)
						{
							CategoryTree lev3 = (CategoryTree)lev2.children.get(k);
							if(lev3.id == Id)
								return resolveText(context,lev1.title) + "-" + resolveText(context,lev2.title) +"-" + resolveText(context,lev3.title);
						}	
					}	
					
				}
	        }
	    	if(type == 2)
	    	{
	    		if(Id == 1)
	    			return context.getResources().getText(R.string.Deposite).toString();
	    		if(Id == 2)
	    			return context.getResources().getText(R.string.Debts) +"-"+ context.getResources().getText(R.string.Lend).toString();
	    		if(Id == 3)
	    			return context.getResources().getText(R.string.Debts) +"-"+ context.getResources().getText(R.string.Borrow).toString();
	    	}
	        return context.getResources().getText(R.string.Not_defined).toString();
    	}
        catch(Exception eee)
        {
        	return context.getResources().getText(R.string.Not_defined).toString();
        }
    }
    
    /**
     * Text that starts with "@" is treated as the name of a string resource in this package, and
     * every "@" is removed before the lookup. Other text just has any "@" stripped. If the lookup
     * throws, the text comes back as it was passed in.
     */
    public static String resolveText(Context context, String name)
    {
        try
        {
        	if(name.startsWith("@"))
            {
                int id = context.getResources().getIdentifier(name.replaceAll("@", ""), "string", "com.fenvotra.mobileeconomist");
                name = context.getResources().getString(id);
            }
            else
            {
                name = name.replaceAll("@", "");
            }
        }
        catch (Exception e)
        {
            // replaceAll with an empty pattern and empty replacement leaves the string as it is.
            name = name.replaceAll("", "");
        }
        return name;
    }
	
	
	/**
	 * Adds sym in front only when the text is shorter than two characters, and only one copy of
	 * it. For example, "7" becomes "07" while "12" is unchanged, which gives the two-digit fields
	 * used in date strings.
	 */
	private static String padLeft(String txt, String sym)
	{
		if(txt.length()<2)
			return sym + txt;
		else
			return txt;
	}
	
	/**
	 * Reformats a plain number string: the sign is split off, the integer digits are grouped by
	 * three with spaces, and the fraction is kept after the default locale's decimal separator.
	 * With addZero, the fraction is cut or padded to exactly two digits. Examples: "-1234567"
	 * gives "-1 234 567". With a "." separator and addZero, "12.5" gives "12.50" and "12.567"
	 * gives "12.56", which truncates rather than rounds.
	 */
	public static String formatAmount(String number, boolean addZero)
	{
    	String decimalSep = String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator());
    	String sign = "";
    	
    	if(number.startsWith("-"))
    	{
    		sign = "-";
    		number = number.substring(1);
    	}
    	
    	String result = "";
    	int i = number.indexOf(decimalSep);
    	if (i != -1) 
    	{
    		// The separator is taken from the default locale, so a string formatted with a
    		// different separator finds no fraction here and is treated as all integer digits.
    		result = decimalSep + number.substring(i+1);
    		if(addZero)
    		{
	    		// result still holds the separator, so three characters means the separator plus
	    		// two digits.
	    		if(result.length() >= 3)
	    		{
	    			result = result.substring(0,3);
	    		}
	    		if(result.length() == 2)
	    		{
	    			result = result + "0";
	    		}
    		}
    	} 
    	else if(addZero)
    	{
    		result = decimalSep + "00";
    	}
    	
    	char[] chars = number.toCharArray();
    	
    	// group the integer digits by three, separated by spaces
    	String group = "";
    	// With no fraction, every character is an integer digit and grouping starts from the end
    	// of the string.
    	if(i == -1)
    		i = chars.length;
    	for(int j=i-1; j>=0;j--)
    	{
    		group = chars[j] + group;
    		if(group.length() == 3)
    		{
    			result = " " + group + result;
    			group = "";
    		}
    	}
    	if(group.length()!=0)
    		result = group + result;
    	// When the digit count is a multiple of three, the last group added leaves a leading
    	// space. For example, "123456" builds " 123 456", which is trimmed to "123 456".
    	if(result.startsWith(" "))
    		result = result.substring(1);
			
    	return sign + result.trim();
	}
	
	
	/**
	 * Returns an SQL fragment " and DT>='Y-MM-DD HH:MM:SS' and DT<='...'" with both bounds
	 * included. The month is shifted by one because Calendar months start at 0. Every field after
	 * the year is zero-padded to two digits, so the fixed-width text sorts in the same order as
	 * the times it encodes.
	 */
	private static String buildDateRange(GregorianCalendar from, GregorianCalendar to)
 	{	
			String clause = "";
	    	clause += " and DT>='";
	    	clause += from.get(Calendar.YEAR);
	    	clause += "-";
	    	clause += padLeft(String.valueOf((from.get(Calendar.MONTH))+1),"0");
	    	clause += "-";
	    	clause += padLeft(String.valueOf(from.get(Calendar.DAY_OF_MONTH)),"0");
			clause += " ";
			clause += padLeft(String.valueOf(from.get(Calendar.HOUR_OF_DAY)),"0");
			clause += ":";
			clause += padLeft(String.valueOf(from.get(Calendar.MINUTE)),"0");
			clause += ":";
			clause += padLeft(String.valueOf(from.get(Calendar.SECOND)),"0");
			
			clause += "' and DT<='";
	    	clause += to.get(Calendar.YEAR);
	    	clause += "-";
	    	clause += padLeft(String.valueOf(to.get(Calendar.MONTH)+1),"0");
	    	clause += "-";
	    	clause += padLeft(String.valueOf(to.get(Calendar.DAY_OF_MONTH)),"0");
    		clause += " ";
    		clause += padLeft(String.valueOf(to.get(Calendar.HOUR_OF_DAY)),"0");
    		clause += ":";
    		clause += padLeft(String.valueOf(to.get(Calendar.MINUTE)),"0");
    		clause += ":";
    		clause += padLeft(String.valueOf(to.get(Calendar.SECOND)),"0");
			clause += "'";	
			return clause;
 	}
	
	/**
	 * Settings must be loaded first, because renderWidget and loadAccountSummary read only the
	 * static fields.
	 */
	static void refreshWidget(Context context, int appWidgetId)
	{
		loadSettings(context, appWidgetId);
		renderWidget(context, appWidgetId);
	}
	
	/**
	 * Opens data.db read-only and fills the summary fields. Income and expense sum the positive
	 * and negative values of live, non-zero-article transactions with STATE -1 and TR_TYPE 0 in
	 * the current month. The balance sums all live rows with STATE -1 or 0 at any date. The slots
	 * take the four newest such transactions. Any exception switches all three totals to "ERROR"
	 * and empties the slots, and the finally block closes whatever is still open.
	 */
	private static void loadAccountSummary(String dir, int acId)
	{
		
		SQLiteDatabase dbase = null;
		Cursor cursor = null;
		try
		{
				try
				{
						dbase = SQLiteDatabase.openDatabase(dir + "data.db", null, SQLiteDatabase.OPEN_READONLY);
		
		    			String sql = "";
			    		GregorianCalendar from;
			        	GregorianCalendar to;
			        
			    		// current month, from the first day 00:00:00 to the last day 23:59:59
			    		GregorianCalendar now = new GregorianCalendar();
						// The range runs from the first day at 00:00:00 to the month's real last
						// day at 23:59:59; getActualMaximum gives 28, 29, 30 or 31 as the month
						// needs.
						from = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0,0);
	            		to = new GregorianCalendar(now.get(Calendar.YEAR),now.get(Calendar.MONTH), now.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
	        		
	                    
						sql += "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
								+ "AND value>0 AND ACCOUNT='"+ String.valueOf(acId) + "' and ARTICLE<>'0' ";
						
						sql  += buildDateRange(from, to);
				
						cursor = dbase.rawQuery(sql, null);
	            		cursor.moveToFirst();   
	            		// The sum passes through formatWhole and then formatAmount, so a total of
	            		// 1234567.6 shows as "1 234 568".
	            		incomeText = formatAmount(formatWhole(cursor.getDouble(0)), false);	
	            		
	            		
	            		
						sql = "";
						sql += "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND "
								+ "TR_TYPE=0 AND value<0 AND ACCOUNT='"+ String.valueOf(acId) 
								+ "' and ARTICLE<>'0' ";
						
						sql  += buildDateRange(from, to);
				
						// Each cursor is closed before the variable is reassigned, because the
						// finally block can reach only the last one.
						cursor.close();
						cursor = dbase.rawQuery(sql, null);
	            		cursor.moveToFirst();   
	            		expenseText = formatAmount(formatWhole(cursor.getDouble(0)), false);	
	            		
	            		
	            		
	            		
						// The balance has no date range and also counts STATE 0 rows, so it is not
						// limited to this month.
						sql = "";
						sql += "select sum(value) as V from transactions where IS_DELETED=0 AND "
								+ "(STATE=-1 OR STATE=0) AND ACCOUNT='"+ String.valueOf(acId) + "'";
				
						cursor.close();
						cursor = dbase.rawQuery(sql, null);
	            		cursor.moveToFirst();   
	            		balanceText = formatAmount(formatWhole(cursor.getDouble(0)), false);	
	            		
	            		
	            		
	            		sql = "";
	            		sql += "select ARTICLE, VALUE from transactions where IS_DELETED=0 AND "
	            				+ "STATE=-1 AND TR_TYPE=0 AND ACCOUNT='" + String.valueOf(acId)
	            				+ "' and ARTICLE<>'0' order by DT desc limit 4";
				
						cursor.close();
						cursor = dbase.rawQuery(sql, null);
	            		cursor.moveToFirst();  
	            		// Slots are reset first so that fewer rows than last time leave the later
	            		// slots empty instead of showing stale values.
	            		category1Id  = -1;
	            		category2Id  = -1;
	            		category3Id  = -1;
	            		category4Id  = -1;
	            		value1 = "";
           				value2 = "";
           				value3 = "";
           				value4 = "";
	            		// Each test only checks the total row count and moves the cursor after
	            		// filling its slot, so the rows fill slots 1 to 4 in order. With two rows,
	            		// slots 3 and 4 keep -1 and "". Values keep their sign, which renderWidget
	            		// uses to pick a category tree.
	            		if(cursor.getCount()>=1)
	            		{
	            			category1Id = cursor.getInt(0);
	            			value1 = formatAmount(formatWhole(cursor.getDouble(1)), false);
	            			cursor.moveToNext();
	            		}
	            		if(cursor.getCount()>=2)
	            		{
	            			category2Id = cursor.getInt(0);
	            			value2 = formatAmount(formatWhole(cursor.getDouble(1)), false);
	            			cursor.moveToNext();
	            		}
	            		if(cursor.getCount()>=3)
	            		{
	            			category3Id = cursor.getInt(0);
	            			value3 = formatAmount(formatWhole(cursor.getDouble(1)), false);
	            			cursor.moveToNext();
	            		}	
	            		if(cursor.getCount()>=4)
	            		{
	            			category4Id = cursor.getInt(0);
	            			value4 = formatAmount(formatWhole(cursor.getDouble(1)), false);
	            		}
				}
				catch(Exception e)
				{
					expenseText = "ERROR";
					balanceText = "ERROR";
	        		incomeText = "ERROR";
	        		category1Id  = -1;
           			category2Id  = -1;
           			category3Id  = -1;
           			category4Id  = -1;
           			value1 = "";
           			value2 = "";
           			value3 = "";
           			value4 = "";
				}			
		}
		finally
		{
			 if (cursor != null)
	        {
	            cursor.close();
	        }
	        if(dbase != null && dbase.isOpen())
	        {
	            dbase.close();
	        }
		}	
	}
	
	/**
	 * Clears both static category trees and rebuilds them from the expense_categories and
	 * income_categories tables, including rows flagged as deleted. Returns true when both are read
	 * and false if anything throws. The cursor and database are closed in the finally block either
	 * way.
	 */
	private static boolean  loadCategories(String dir, String payload, CategoryTree root)
	{
		SQLiteDatabase dbase = null;
		Cursor cursor = null;
		try
		{
			
			dbase = SQLiteDatabase.openDatabase(dir+ "data.db", null, SQLiteDatabase.OPEN_READWRITE);
			

			CategoryTree tempItem;
			

				expenseCategories.children.clear();
				
                // The subquery turns PARENT_ID into the parent's ID only when a row with that ID
                // exists, and yields NULL otherwise. Rows are sorted by parent and then by
                // ORDER_ID, so siblings are added in their stored order.
                final String columns = "ID, NAME, PICTURE, IS_DELETED, ORDER_ID, (select e.ID from expense_categories e where e.ID=ee.PARENT_ID) as PARENT_ID";
                cursor = dbase.rawQuery("select " + columns + " from expense_categories ee order by PARENT_ID, ORDER_ID", null);
                cursor.moveToFirst();
                int icID = cursor.getColumnIndex("ID");
                int icNAME = cursor.getColumnIndex("NAME");
                int icPICTURE = cursor.getColumnIndex("PICTURE");
                int icPARENT = cursor.getColumnIndex("PARENT_ID");
                int icISDELETED = cursor.getColumnIndex("IS_DELETED");
                int pid;
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    tempItem = new CategoryTree();
                    tempItem.id = cursor.getInt(icID);
                    tempItem.oldId = -1;
                    tempItem.title = cursor.getString(icNAME);
                    tempItem.deleted = cursor.getInt(icISDELETED);
                    tempItem.picture = cursor.getString(icPICTURE);
                    pid = cursor.getInt(icPARENT);
                    // A parent id of 0 marks a top-level category. Any other id is looked up in
                    // the part of the tree built so far, and the row is skipped if its parent is
                    // not found.
                    if (pid == 0)
                    {
                        expenseCategories.children.add(tempItem);
                    }
                    else
                    {
                        CategoryTree parentI = findCategory(pid,0);
                        if(parentI!=null)
                            parentI.children.add(tempItem);
                    }
                    cursor.moveToNext();
                }
                

                incomeCategories.children.clear();
                cursor.close();
                final String columns2 = "ID, NAME, PICTURE, IS_DELETED, ORDER_ID, (select i.ID from income_categories i "
                		+ "where i.ID=ii.PARENT_ID) as PARENT_ID";
                cursor = dbase.rawQuery("select " + columns2 + " from income_categories ii order by PARENT_ID, ORDER_ID", null);
                cursor.moveToFirst();
                icID = cursor.getColumnIndex("ID");
                icNAME = cursor.getColumnIndex("NAME");
                icPICTURE = cursor.getColumnIndex("PICTURE");
                icISDELETED = cursor.getColumnIndex("IS_DELETED");
                icPARENT = cursor.getColumnIndex("PARENT_ID");
                for (int i = 0; i < cursor.getCount(); i++)
                {
                    tempItem = new CategoryTree();
                    tempItem.id = cursor.getInt(icID);
                    tempItem.oldId = -1;
                    tempItem.title = cursor.getString(icNAME);
                    tempItem.deleted = cursor.getInt(icISDELETED);
                    tempItem.picture = cursor.getString(icPICTURE);
                    pid = cursor.getInt(icPARENT);
                    if (pid == 0)
                    {
                        incomeCategories.children.add(tempItem);
                    }
                    else
                    {
                        CategoryTree parentI = findCategory(pid,1);
                        if(parentI!=null)
                            parentI.children.add(tempItem);
                    }
                    cursor.moveToNext();
                }
            	return true;
		
			
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			
			 if (cursor != null)
	        {
	            cursor.close();
	        }
	        if(dbase != null && dbase.isOpen())
	        {
	            dbase.close();
	        }
			
		}
	}
	
	/**
	 * Draws one widget. It loads the account summary first, then the category trees needed to name
	 * the rows. After that it fills the four rows with colours by sign, applies the background and
	 * frame switches, attaches the tap actions, and pushes the finished RemoteViews. It reads only
	 * the static fields, so loadSettings or cycleAccount must have set them.
	 */
	private static void renderWidget(Context context, int appWidgetId)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.main_xl);
		
		
		// The currency code is added after each total only when the setting asks for it. The
		// transaction rows never show it.
		String currencySuffix = "";
		if(showCurrency)
			currencySuffix = " " + accountCurrency;
		
		loadAccountSummary(context.getFilesDir() + File.separator, accountId);
		
		views.setTextViewText(R.id.AccountExpense, expenseText + currencySuffix);
		views.setTextViewText(R.id.AccountIncome, incomeText + currencySuffix);
		views.setTextViewText(R.id.AccountBalance, balanceText + currencySuffix);
		
		views.setTextViewText(R.id.AccountName, resolveText(context,accountName));
		
		
			// Both trees must be rebuilt before any getCategoryName call below; otherwise names
			// come from whatever trees an earlier refresh left behind.
			loadCategories(context.getFilesDir() + File.separator, "expense_categories.xml", expenseCategories);
			loadCategories(context.getFilesDir() + File.separator, "income_categories.xml", incomeCategories);
			
			
		//1
			if(category1Id!=-1)
			{
				// A negative amount is looked up as an expense category (type 0) and any other as
				// income (type 1). The minus is then removed for display, and the text colour set
				// further down shows the sign instead.
				if(value1.startsWith("-"))
					views.setTextViewText(R.id.Category1, getCategoryName(context, category1Id,0));
				else
					views.setTextViewText(R.id.Category1, getCategoryName(context, category1Id,1));
				
				views.setTextViewText(R.id.Value1, value1.replace("-", ""));
			}
			else
			{
				views.setTextViewText(R.id.Category1, "");
				views.setTextViewText(R.id.Value1, "");
			}
			
		//2
			if(category2Id!=-1)
			{
				if(value2.startsWith("-"))
					views.setTextViewText(R.id.Category2, getCategoryName(context, category2Id,0));
				else
					views.setTextViewText(R.id.Category2, getCategoryName(context, category2Id,1));
				views.setTextViewText(R.id.Value2, value2.replace("-", ""));
			}
			else
			{
				views.setTextViewText(R.id.Category2, "");
				views.setTextViewText(R.id.Value2, "");
			}
			
		//3
			if(category3Id!=-1)
			{
				if(value3.startsWith("-"))
					views.setTextViewText(R.id.Category3, getCategoryName(context, category3Id,0));
				else
					views.setTextViewText(R.id.Category3, getCategoryName(context, category3Id,1));
				views.setTextViewText(R.id.Value3, value3.replace("-", ""));
			}
			else
			{
				views.setTextViewText(R.id.Category3, "");
				views.setTextViewText(R.id.Value3, "");
			}
			
			
		//4
			if(category4Id!=-1)
			{
				if(value4.startsWith("-"))
					views.setTextViewText(R.id.Category4, getCategoryName(context, category4Id,0));
				else
					views.setTextViewText(R.id.Category4, getCategoryName(context, category4Id,1));
				views.setTextViewText(R.id.Value4, value4.replace("-", ""));
			}
			else
			{
				views.setTextViewText(R.id.Category4, "");
				views.setTextViewText(R.id.Value4, "");
			}
			
			// A slot that holds a value gets one colour for negative amounts and another for
			// others; empty slots keep the layout's colour.
			if(!value1.equalsIgnoreCase(""))
		        		if(value1.startsWith("-"))
		        			views.setTextColor(R.id.Value1, 0xffd1131a);
		        		else
		        			views.setTextColor(R.id.Value1, 0xff028a02);
			if(!value2.equalsIgnoreCase(""))
        		if(value2.startsWith("-"))
        			views.setTextColor(R.id.Value2, 0xffd1131a);
        		else
        			views.setTextColor(R.id.Value2, 0xff028a02);
			if(!value3.equalsIgnoreCase(""))
        		if(value3.startsWith("-"))
        			views.setTextColor(R.id.Value3, 0xffd1131a);
        		else
        			views.setTextColor(R.id.Value3, 0xff028a02);
			if(!value4.equalsIgnoreCase(""))
        		if(value4.startsWith("-"))
        			views.setTextColor(R.id.Value4, 0xffd1131a);
        		else
        			views.setTextColor(R.id.Value4, 0xff028a02);
			
			// Visibility is set both ways every time, because RemoteViews carry only the changes
			// applied in this update.
			if(!showBackground)
				views.setViewVisibility(R.id.BackgroundLayout,View.GONE);
			else
				views.setViewVisibility(R.id.BackgroundLayout,View.VISIBLE);
			
			if(!showFrame)
				views.setViewVisibility(R.id.FrameLayout,View.GONE);
			else
				views.setViewVisibility(R.id.FrameLayout,View.VISIBLE);
			
			// Tapping the currency icon starts the app's launcher activity in a new task.
			Intent launchProgram = new Intent("android.intent.action.MAIN", null);
			launchProgram.addCategory("android.intent.category.LAUNCHER");
			launchProgram.setComponent(new ComponentName("com.fenvotra.mobileeconomist", "com.fenvotra.mobileeconomist.MobileEconomist"));
			launchProgram.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, launchProgram, 0);
			views.setOnClickPendingIntent(R.id.CurrencyIcon, pendingIntent1);
			
			
			
			// The arrow taps broadcast back to this provider with the widget id. The data URI
			// built from the id makes the intent distinct for each widget, since extras do not
			// count when PendingIntents are matched. Without it, FLAG_UPDATE_CURRENT would let
			// widgets overwrite each other's ids. Left and right still differ by their actions.
			Intent arrowIntent = new Intent(context,main_xl.class);
	        arrowIntent.setAction("com.fenvotra.mobileeconomistwidget.left");
	        arrowIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        arrowIntent.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, arrowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btn_left, pendingIntent);
	        
	        
	        arrowIntent = new Intent(context,main_xl.class);
	        arrowIntent.setAction("com.fenvotra.mobileeconomistwidget.right");
	        arrowIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        arrowIntent.setData(Uri.withAppendedPath(Uri.parse("mew://widget/id/"), String.valueOf(appWidgetId)));
	        pendingIntent = PendingIntent.getBroadcast(context, 0, arrowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.btn_right, pendingIntent);
			
			
			appWidgetManager.updateAppWidget(appWidgetId,views);

	}
	
	/**
	 * Reads the non-deleted accounts in ORDER_ID order and moves the static account fields to the
	 * neighbour in the given direction, wrapping at both ends. If the current id is not found,
	 * index 0 is used as the start. For example, with three accounts, index 0 and direction -1
	 * gives index 2, and index 2 with +1 gives 0. Nothing changes if the file is missing or there
	 * are no accounts. Query errors are not caught here, but the finally block still closes the
	 * cursor and database.
	 */
	private void cycleAccount(String dir, int direction)
	{
		SQLiteDatabase dbase = null;
		Cursor cursor = null;
		ArrayList<Account> accounts = new ArrayList<Account>(0);
		
		if(!new File(dir + "data.db").exists())
			return;
			
		 dbase = SQLiteDatabase.openDatabase(dir + "data.db", null, SQLiteDatabase.OPEN_READONLY);
     	Account tempAc; 
     	try
     	{
			String query = "select ID, NAME, CURRENCY from accounts where IS_DELETED = 0 order by ORDER_ID";
			cursor = dbase.rawQuery(query, null);
			cursor.moveToFirst();           			
			int currentAccount = 0;
			for(int i = 0; i<cursor.getCount(); i++)
			{
				tempAc = new Account();
				tempAc.accountId = cursor.getInt(cursor.getColumnIndex("ID")); 
				tempAc.name = cursor.getString(cursor.getColumnIndex("NAME")); 
				tempAc.currency = cursor.getString(cursor.getColumnIndex("CURRENCY")); 
				accounts.add(tempAc);
				if(tempAc.accountId == accountId)
				{
					currentAccount = i;
				}
				cursor.moveToNext();
			}
			
			// nothing to switch to without accounts
			if(accounts.isEmpty())
				return;
			// step to the neighbouring account, wrapping around at both ends
			currentAccount += direction;
			if(currentAccount<0)
				currentAccount = accounts.size()-1;
    		if(currentAccount>accounts.size()-1)
    			currentAccount = 0;
    		accountId = accounts.get(currentAccount).accountId;
			accountName = accounts.get(currentAccount).name;
			accountCurrency = accounts.get(currentAccount).currency;
     	}
     	finally
     	{
	     	if (cursor != null)
	        {
	            cursor.close();
	        }
	        if(dbase != null && dbase.isOpen())
	        {
	            dbase.close();
	        }
     	}
	}
	
    /**
     * Copies this widget's stored settings into the static fields; it must run before any drawing
     * or cycling for that widget id.
     */
    private static void loadSettings(Context context, int appWidgetId)
    {
    	accountId = config_xl.getAccountId(context, appWidgetId);
		accountName = config_xl.getAccountName(context, appWidgetId);
		accountCurrency = config_xl.getAccountCurrency(context, appWidgetId);
		showBackground = config_xl.getShowBackground(context, appWidgetId);
		showCurrency = config_xl.getShowCurrency(context, appWidgetId);
		showFrame = config_xl.getShowFrame(context, appWidgetId);
    }
    
    /**
     * Writes the current static values into a private preferences file, with each key suffixed by
     * the widget id so every widget keeps its own account. commit writes the values before
     * returning.
     */
    private void saveSettings(Context context, int appWidgetId)
    {
    	SharedPreferences prefs = context.getSharedPreferences("com.fenvotra.mobileeconomistwidget.main_xl", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
    	prefsEditor.putBoolean("show_background_"+appWidgetId, showBackground);
    	prefsEditor.putBoolean("show_frame_"+appWidgetId, showFrame);
    	prefsEditor.putInt("account_id_"+appWidgetId, accountId);
    	prefsEditor.putString("account_currency_"+appWidgetId, accountCurrency);
    	prefsEditor.putString("account_name_"+appWidgetId, accountName);
    	prefsEditor.commit();
    }
	
	
	/**
	 * Asks the manager for every widget id placed by this provider and redraws them all through
	 * onUpdate.
	 */
	public void refreshAll(Context c)
    {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        ComponentName thisWidget = new ComponentName(c.getPackageName(), main_xl.class.getName());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        onUpdate(c, appWidgetManager, widgetIds);
    }
	
	/**
	 * For the arrow actions, the order is: load this widget's settings, step the account, draw
	 * with the new account, then save so later refreshes keep it. The plain refresh action redraws
	 * every widget of this provider. Each intent is still passed on to the base class, which
	 * dispatches the standard widget broadcasts, such as updates, to onUpdate.
	 */
	@Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals("com.fenvotra.mobileeconomistwidget.left"))
        {
        	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
        	loadSettings(context,appWidgetId);
        	cycleAccount(context.getApplicationContext().getFilesDir() + File.separator, -1);
        	renderWidget(context,appWidgetId);
        	saveSettings(context,appWidgetId);
        }
        else if (action.equals("com.fenvotra.mobileeconomistwidget.right"))
        {
        	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 666);
        	loadSettings(context,appWidgetId);
        	cycleAccount(context.getApplicationContext().getFilesDir() + File.separator, 1);
        	renderWidget(context,appWidgetId);
        	saveSettings(context,appWidgetId);
        }
        else if(action.equals("com.fenvotra.mobileeconomistwidget"))
        {
        	refreshAll(context);
        }
        super.onReceive(context, intent);
    }

	
	/**
	 * Widgets are redrawn one after another; each call loads its own settings before drawing,
	 * because they share the static fields.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		for(int i=0; i<appWidgetIds.length; i++)
		{
			refreshWidget(context, appWidgetIds[i]);
		}
	}
}
