package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener 
{
	//стек вызываемых фрагментов
	private ArrayList screenStack = new ArrayList(0);
	
	//корневой узел аккаунтов, ветви и листья
	private LedgerNode accounts = new LedgerNode();		
	//корни категорий расходов и доходов
	private GroupNode expenseCategories = new GroupNode();
	private GroupNode incomeCategories = new GroupNode();
		
	private LedgerNodeList totals = new LedgerNodeList();
		
	private int categoryIndex2 = 0;	
	private String categoryType = "";
	private int categoryId = 0;
        private String editMode = "";
        
    	private String dateText = "";
	private String decimalSeparator = "";

	public int currentMode;
	SharedPreferences preferences;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	String statusText = "";
    	
	private LedgerNode currentAccount2 = null;
	    			
    //набираемое число
	private String amountText = "";
	private String dateText2 = "";    	

    int pageOffset = 0;
    public boolean isDirty = false;

    /**
     * -1 means no account has been shown yet. The first updateFooter(-1) advances it to 0.
     */
    int accountIndex = -1;                  // индекс выбранного счёта
    
    Handler handler = new UiHandler(this);
    // диалог, отображаемый при миграции данных
    ProgressDialog progressDialog = null;

    private String packageName;
	private SQLiteDatabase database;
	
	private void updateFooter(int selectedAccountIndex)
	{
		Cursor   cursor = null;
                	
		try
		{
    		View view;
    		// получаем текущую дату и время
    		GregorianCalendar date = new GregorianCalendar();
    		
    		LinearLayout footer = (LinearLayout)findViewById(R.id.FooterView);        		

    		// текущая дата/время (отображаются всегда, даже если учётных записей нет (пустая база))
            view = findViewByName(footer, "CurrentDateTime");
    		if (view != null)
    		   ((TextView)(view)).setText(formatDate(date));
    		
    		// если нет учётных записей - выходим
    		if (accounts == null)
    			return;
    		// With no visible accounts the data block and account name are hidden and the
    		// placeholder is shown instead.
    		if (accounts.countVisible() == 0)
    		{
        		// нет данных - отображаем соответствующую заглушку
                view = findViewByName(footer, "data_field");
        		if (view != null)
        		{
        			view.setVisibility(View.GONE);
        		}
        		view = findViewByName(footer, "empty_data_field");
        		if (view != null)
        		{               
        			view.setVisibility(View.VISIBLE);
        			view = findViewByName(footer, "empty_data_field_text");
        			if (view != null)
        				((TextView)view).setText(R.string.No_data);
        		}
                view = findViewByName(footer, "AccountName");
        		if (view != null)
        		{               
        			view.setVisibility(View.GONE);
        		}
        		return;
    		}

            view = findViewByName(footer, "empty_data_field");
    		if (view != null)
    		{
    			view.setVisibility(View.GONE);
    		}
    		view = findViewByName(footer, "data_field");
    		if (view != null)
    		{               
    			view.setVisibility(View.VISIBLE);
    		}
            view = findViewByName(footer, "AccountName");
    		if (view != null)
    		{               
    			view.setVisibility(View.VISIBLE);
    		}
    		
    		// получаем индекс текущей валюты и соответствующее значение учётного счёта
    		if (selectedAccountIndex == -1)
        		accountIndex++;
    		else
    			// если индекс передан, переключаемся на соответствующий аккаунт
    			accountIndex = selectedAccountIndex;
    			
    		// -1 advances to the next account, and the index wraps back to the first once it
    		// passes the visible count. Example: with 3 visible accounts, index 2 becomes 0.
    		if (accountIndex > accounts.countVisible() - 1)
    			accountIndex = 0;
                    		 
       		LedgerNode ac = (LedgerNode)accounts.children.get(accountIndex); 
            // иконка валют
       		view = findViewByName(footer, "AccountButton");
    		if (view != null)
    		{               
        		if (ac.code.equalsIgnoreCase("RUB"))
        			((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_rub));
        		else
        			if (ac.code.equalsIgnoreCase("EUR"))
        				((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_eur));
        			else
            			if (ac.code.equalsIgnoreCase("USD"))
            				((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_usd));
            			else
            				((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_account));          			
    		}
    		// название валюты
            view = findViewByName(footer, "AccountName");
    		if (view != null)
    			((TextView)(view)).setText(resolveText(ac.name));
    		      		   		
            // названия счетов
            view = findViewByName(footer, "BalanceText");
    		if (view != null)    		    
			((TextView)view).setText(R.string.Balance);
            view = findViewByName(footer, "ExpenseText");
    		if (view != null)    		    
			((TextView)view).setText(R.string.Expense);
            view = findViewByName(footer, "IncomeText");
    		if (view != null)    		    
			((TextView)view).setText(R.string.Income);
            view = findViewByName(footer, "SumText");
    		if (view != null)    		    
			((TextView)view).setText(R.string.Total);
			
			String SQL = vv100(24);
			cursor = database.rawQuery(SQL, null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			   vv102(cursor.getInt(0), 25);
    			
			// The range covers the whole current month, from day 1 00:00:00 to its last day
			// 23:59:59. Example: a 30-day month ends on day 30.
			GregorianCalendar date1 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0);
			GregorianCalendar date2 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

			// Income is the sum of positive values and expense the sum of negative values, both
			// limited to STATE -1. ARTICLE '0' rows, the old-model balance entries, are left out.
			SQL = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='"+String.valueOf(ac.accountId)+"' and ARTICLE<>'0' "+dateRangeClause(date1, date2);// считаем доходы за период             
	        cursor = database.rawQuery(SQL, null);
	        cursor.moveToFirst();
	        double income = cursor.getDouble(0); 
            
	        SQL = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='"+String.valueOf(ac.accountId)+"' and ARTICLE<>'0' "+dateRangeClause(date1, date2); // считаем расходы за период   
	        cursor = database.rawQuery(SQL, null);
	        cursor.moveToFirst();
	        // An empty sum comes back as NULL, which getDouble reads as 0. abs makes expense
	        // positive, so income 500 with -120 spent gives a sum of 380.
	        double expense = Math.abs(cursor.getDouble(0));

            double sum = income - expense;
                                      
            // The balance counts STATE 0 as well as -1, over all dates, so it can differ from
            // income minus expense.
            double balance = getAccountBalance(ac.accountId);
	        
			// значения счетов
			view = findViewByName(footer, "BalanceValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(balance), true)+" "+ac.code);
            view = findViewByName(footer, "SumValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(sum), true)+" "+ac.code);
            view = findViewByName(footer, "ExpenseValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(expense), true)+" "+ac.code);
            view = findViewByName(footer, "IncomeValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(income), true)+" "+ac.code);
            			
		}
		catch (Exception ex)
		{}
		finally 
		{
			if (cursor != null) cursor.close();
		}				
	}    	
	                                  
    /**
     * Состояние калькулятора при переходе между фрагментами сбрасывается, если это предусмотрено идеологией.
     */
    private void updateCalculatorState(String key)
    {
    	// Reads only the top of the screen stack. An empty stack throws, the exception is
    	// swallowed, and amountText is left unchanged.
    	try
    	{        	        	
    		// получаем стек фрагментов, идём с конца
    		StringPair strPair = (StringPair)screenStack.get(screenStack.size() - 1);
    		// Coming to the digit panel from the calculator keeps the calculator's value. Coming
    		// from any other screen resets the amount to "0".
    		if (key.equalsIgnoreCase("digits_panel"))
    		{
    			if (strPair.first.equalsIgnoreCase("calculator"))
    			{
    				if (!dateText2.equalsIgnoreCase(""))
    					amountText = dateText2;   
    			}
    			else
    				amountText = "0";    				
    		}
    		// The calculator keeps the typed amount only when entered from the digit panel.
    		if (key.equalsIgnoreCase("calculator"))
    		{
    			if (!strPair.first.equalsIgnoreCase("digits_panel"))
    				amountText = "0";
    		}    			
    	}
		catch (Exception ex)
		{}        	
    }
    
	// Категории расходов
	private boolean loadExpenseCategories()
	{
		Cursor cursor = null;
    	try
    	{
    		// The list is cleared first, so a failed load leaves it partly filled and returns
    		// false.
    		expenseCategories.children.clear(); // первоначальная очистка
    		           		
    		// ID, PARENT_ID, NAME, PICTURE, IS_DELETED, ORDER_ID, UNIQUE_ID 
    		cursor =  database.rawQuery("select ID, PARENT_ID, NAME, PICTURE, IS_DELETED, ORDER_ID, UNIQUE_ID from expense_categories order by PARENT_ID, IS_DELETED, ORDER_ID", null);
            // Rows are ordered by PARENT_ID, so top-level rows (PARENT_ID 0) are added before any
            // child looks up its parent. A child whose parent is not found is dropped.
            cursor.moveToFirst();
            
            // пробегаем по категориям, раскладывая их по родительским группам
            for (int i=0; i<cursor.getCount(); i++)
            {        
        		GroupNode item = new GroupNode();
            	item.accountId = cursor.getInt(cursor.getColumnIndex("ID"));
            	item.type = -1;
            	item.title = cursor.getString(cursor.getColumnIndex("NAME"));	
            	item.stopFlag = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
            	item.currency = cursor.getString(cursor.getColumnIndex("PICTURE"));
            	// PARENT_ID is kept in the order field. ID, PICTURE and UNIQUE_ID go to accountId,
            	// currency and note.
            	item.order = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));        		
            	item.note = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));        		
            	
            	// по умолчанию добавляем в общий список категорий расходов
            	if (item.order == 0)
            		expenseCategories.children.add(item);
            	else
            	{           		
            		// ищем группу
            		GroupNode group = findCategory(item.order, 0);
                	if (group != null)
               		   group.children.add(item);
            	}
        		cursor.moveToNext();        		        		
            }
    	}
		catch (Exception ex)
		{
			return false;
		}
		finally 
		{
			if (cursor != null) cursor.close();
		}	
		return true;		
	}
	
	// текущий остаток на указанном счёте
	private double getAccountBalance(int accountId)
	{
		Cursor cursor = null;
		try
		{
			// Includes STATE -1 and 0 over all dates. Yields 0 when nothing matches or the query
			// fails.
			String SQL = "select sum(value) as V from transactions where IS_DELETED=0 AND (STATE=-1 OR STATE=0) AND ACCOUNT='"+ String.valueOf(accountId) + "'";              
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            
            return cursor.getDouble(0);
		}
		catch (Exception ex)
		{}
		finally 
		{
			if (cursor != null) cursor.close();
		}	
		return 0;
	}
	
	private void showCommentInput(String comment)
	{
    	View layout = findViewById(R.id.MainLayout);
        View view;
	    view = findViewByName(layout, "CommentValue");
		// The comment field takes focus first, so getCurrentFocus below returns it and the
		// keyboard opens for it.
		if (view != null)
		{
			((EditText)view).setText(comment);
			((EditText)view).requestFocus();
		}	    		    		                           			
        InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View current = getCurrentFocus();
        if (current != null)
            mgr.showSoftInput(current, InputMethodManager.SHOW_FORCED);
   	    		    	
	}
		
	// Категории доходов
	private boolean loadIncomeCategories()
	{
		Cursor cursor = null;
    	try
    	{
    		incomeCategories.children.clear(); // первоначальная очистка
    		
    		// ID, PARENT_ID, NAME, PICTURE, IS_DELETED, ORDER_ID, UNIQUE_ID 
    		cursor =  database.rawQuery("select ID, PARENT_ID, NAME, PICTURE, IS_DELETED, ORDER_ID, UNIQUE_ID from income_categories order by PARENT_ID, IS_DELETED, ORDER_ID", null);
            cursor.moveToFirst();
            
            for (int i=0; i<cursor.getCount(); i++)
            {       
        		GroupNode item = new GroupNode();
            	item.accountId = cursor.getInt(cursor.getColumnIndex("ID"));
            	item.type = -1;
            	item.title = cursor.getString(cursor.getColumnIndex("NAME"));	
            	item.stopFlag = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
            	item.currency = cursor.getString(cursor.getColumnIndex("PICTURE"));
            	// Same field mapping as for expense categories. The lookup below uses type 1
            	// instead of 0.
            	item.order = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));       
            	item.note = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));        		
            	
            	
            	// по умолчанию добавляем в общий список категорий доходов
            	if (item.order == 0)
            		incomeCategories.children.add(item);
            	else
            	{           		
            		// ищем группу
            		GroupNode group = findCategory(item.order, 1);
                	if (group != null)
               		   group.children.add(item);
            	}
        		cursor.moveToNext();
            }
    	}
		catch (Exception ex)
		{
			return false;
		}	
		finally 
		{
			if (cursor != null) cursor.close();
		}	
		return true;		
	} 	
	
	private String getMonthName(int monthIndex)
	{
		String resMonth = "";
		try
		{	
    		// The resource is looked up by name as "Month" followed by the index. If none exists,
    		// an empty string is returned.
    		int resId = getResources().getIdentifier("Month"+Integer.toString(monthIndex), "string", packageName);
		    resMonth = getResources().getString(resId);
		}
		catch (Exception ex)
		{}
		return resMonth;
	}
    
	private String resolveText(String str)
	{
		String text;
		try
		{
			// "@Name" is looked up as the string resource Name. Every '@' is removed in either
			// branch, so "a@b" becomes "ab".
			if (str.startsWith("@"))
			{
				int resId = getResources().getIdentifier(str.replaceAll("@", ""), "string", packageName);
				text = getResources().getString(resId);
			}
			else
				text = str.replaceAll("@", "");
		}
		catch (Exception ex)
		{
			// When the resource is missing, the input is returned unchanged.
			text = str.replaceAll("", "");
		}        			
		return text;		
	}
	
    /**
     * Проверка на необходимость миграции БД
     */
    private boolean needsMigration2()
    {
        Cursor cursor = null;
    	try
    	{
			String SQL = "select VALUE from misc where KEY='MIGRATE2'";              
            cursor = database.rawQuery(SQL, null);
            cursor.moveToFirst();
            
            // Returns true only when the MIGRATE2 row exists and holds 0. With no row, getInt on
            // the empty cursor throws, and the method answers false.
            int value = cursor.getInt(0);
            if (value == 0)
            	return true;
    	}
		catch (Exception ex)
		{
			// ничего не делаем
		}
		finally 
		{
			 if (cursor != null) cursor.close();
		}            		
		return false;		    	
    }	
    
    /**
     * Замена разделяющей десятичной точки на универсальную форму записи.
     */
    private String normalizeDecimal(String numString)
    {
    	// Replaces the locale's separator with '.', so "12,5" becomes "12.5" when the separator is
    	// ','.
    	return numString.replace(decimalSeparator, ".");
    }
    
	private void reloadCategories(int id)
	{	    	
        switch (id)
        {
        // Cases come in pairs that behave the same. Lists are reloaded and reopened only after a
        // successful delete.
        case 1:
        case 2:
        	if (deleteExpenseCategory(categoryId))
        	{
        		// обновляем категории расходов в базе		    	
        		loadExpenseCategories();
            	// обновляем список
            	openMenuItemFrom("ExpenseCategoryFor", -1);
        	}
        	break;
        case 3:
        case 4:
        	if (deleteIncomeCategory(categoryId))
        	{
        		// обновляем категории доходов в базе
        		loadIncomeCategories();	
            	// обновляем список  
        		openMenuItemFrom("IncomeCategoryFor", -1);
        	}
        	break;
        // The footer is refreshed with the current account before the page is popped.
        case 5:
        case 6:	
        	deleteTransaction();		        	
			updateFooter(accountIndex);
			popPage(1);	        				        				        
        	break;
        }	
	}
    
    /**
     * Основная подзагрузка данных из внешней БД.
     */
    final boolean loadAll()
    {       
    	boolean result = false;
    	// The first migration is checked before the second. While either is pending, only its
    	// dialog is shown, nothing is loaded, and false is returned.
    	if (needsMigration())
    	   showDialog(23); // поручаем диалоговому менеджеру перейти к нужному диалогу        	    	   
        else
        		if (needsMigration2())
                   showDialog(25); // диалог отображения процедуры миграции    		
                else
                {
                   // The && chain short-circuits, so a failed account load skips both category
                   // loads.
                   result = loadAccounts() && loadExpenseCategories() && loadIncomeCategories();
                   // получаем id текущего события
                   int entryId = preferences.getInt(vv100(13), 0);
                   currentAccount2 = findHistoryEntry(entryId);				        	        	    
                }        
        
        return result;    		
    }
    
	private double getAccountAmount(int accountId)
	{
		Cursor cursor = null;		
        try
        {
        	double amount = 0;        	
        	cursor = database.rawQuery("select AMOUNT from accounts where ID="+String.valueOf(accountId), null);                    	
        	cursor.moveToFirst();
        	// Returns 0 when no account has this id. Query errors are not caught here.
        	if ( cursor.getCount()>0 )
        		amount = cursor.getDouble(0);

        	return amount;
        }
        finally
        {
        	if (cursor != null) cursor.close();                	
        }
	}
	
    final boolean migrateData()
    {
    	Cursor cursor = null;
    	String SQL;
        double balance;
        
        try
        {
        	// Every step runs in one transaction. Any exception, including a zero transaction id,
        	// ends it without setTransactionSuccessful, so everything is rolled back, MIGRATE2
        	// stays 0, and the migration is offered again.
        	database.beginTransaction();           	
        	
        	// 1.получить все счета
        	if (loadAccounts())
        	{        	
        		// 1.1.в цикле
        		progressDialog.setMax(accounts.children.size());  
        		for (int i=0; i<accounts.children.size(); i++)
        		{
        			LedgerNode item = (LedgerNode)accounts.children.get(i);
        			// 1.2.получить транзакцию старой модели                			 
        			cursor = database.rawQuery("select VALUE from transactions where ACCOUNT='"+String.valueOf(item.accountId) + "' AND ARTICLE='0'", null);
        			cursor.moveToFirst();
        			// 1.3если есть
        			if (cursor.getCount() > 0)
        			{				        				
        				// 1.4.1записать остаток в поле Сумма счета
        				balance = cursor.getFloat(0);
        				// The old-model balance row moves into the account's AMOUNT field and is
        				// deleted before the totals query below, so that query does not count it
        				// again.
        				database.execSQL("update accounts set AMOUNT="+formatAmount(balance)+" where ID="+String.valueOf(item.accountId));
        				                				
        				// 1.4.2удалить транзакцию 0 модели
        				database.execSQL("delete from transactions where ACCOUNT='"+String.valueOf(item.accountId)+"' AND ARTICLE='0'");
        				// 1.4.3если полученный остаток не 0:
        				// 1.4.3.1.считаем общую сумму транзакций по всем атрибутированным транзакциям
        				SQL = "select ((select COALESCE(-sum(value/rate), 0) from transactions where article = '"+
							  String.valueOf(item.accountId)+
							  "' and is_deleted=0 and (tr_type=10)) + (select COALESCE(sum(value), 0) from transactions where account= '"+
							  String.valueOf(item.accountId)+
							  "' and is_deleted=0 and (state = -1 or state= 0))) as summa";
							              					
			            // The adjustment is the old stored balance minus the sum of the account's
			            // state -1/0 transactions and the negated transfer amounts (VALUE/RATE)
			            // whose ARTICLE is this account. Example: stored 1000 and a sum of -200
			            // give an adjustment of 1200.
			            cursor = database.rawQuery(SQL, null);
			            cursor.moveToFirst();
			            			            
						if (cursor.getCount() > 0)
			              balance -= cursor.getFloat(0);
			                								            
			            if (balance != 0.0)
			            {
			            	// 1.4.3.2.вычисляем дату за день до первой транзакции по данному счету
           					cursor = database.rawQuery("select datetime(min(dt),'-1 day') as min_dt from transactions where ACCOUNT="+String.valueOf(item.accountId), null);
           					// The adjustment is dated one day before the account's earliest
           					// transaction. If the account has no transactions, min() yields NULL
           					// and the fixed fallback date is used.
           					cursor.moveToFirst();
           					String date;
           					try
           					{
           						date = cursor.getString(0);
           						if (date == null)           						
           						   throw new Exception();
           					}
           					catch (Exception ex)
           					{
           						date = "1999-01-01 00:00:00";
           					}
			            	
							// 1.4.3.3.создаем в таблице TRANSACTIONS новую транзакцию, ссылающуюся на данный счет
							Integer trId = nextTransactionId();
							// An id of 0 is treated as a failure and aborts the whole migration.
							if (trId.intValue() == 0)
			            		throw new Exception();
			            	
			            	SQL = "insert into transactions (ID, ACCOUNT, ARTICLE, PROJECT, VALUE, TR_TYPE, COMMENT, DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) values ("+trId.toString()
			            		+", '"+String.valueOf(item.accountId)+"', '', '0', "
			            		+formatAmount(balance)+", 100, '', '"
			            		+date+"', 0, '"
			            		+UUID.randomUUID().toString().toUpperCase()+"', '"+date+"')";

			            	database.execSQL(SQL);
			            }     
			           			            				
        			}      	                				
        			progressDialog.setProgress(i);
        		}        				
        	}
        	
			// 2.проверить таблицу трансферов на наличие записей
			SQL = "select UNIQUE_ID, ACCOUNT, ARTICLE, VALUE, RATE, DT, COMMENT, IS_DELETED from transactions where TR_TYPE=10";

			cursor = database.rawQuery(SQL, null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			{
				// The progress maximum is reset for each phase, and progress reaches max - 1 at
				// the last row.
				progressDialog.setMax(cursor.getCount());
				// 2.1.если есть - получить все трансферы!!!				
				for (int i=0; i<cursor.getCount(); i++)
				{				
					// 2.2.для каждой строки создать запись в таблице транзакций
					Integer trId = nextTransactionId();
					if (trId.intValue() == 0)
	            		throw new Exception();
					
					// комментарий передаётся параметром, чтобы кавычки в нём не ломали запрос
					SQL = "insert into transactions (ID, ACCOUNT, ARTICLE, PROJECT, VALUE, TR_TYPE, COMMENT, DT, TAG, IS_DELETED, UNIQUE_ID, CHANGE_DT) values ("+
						  trId.toString()+
						  ", '"+
						  cursor.getString(2)+
						  "', '"+
						  cursor.getString(1)+"', '0', "+
						  formatAmount(Math.abs(cursor.getFloat(3)/cursor.getFloat(4)))+", 10, ?, '"+
						  cursor.getString(5)+"', '"+
						  cursor.getString(0)+"' ,"+
						  String.valueOf(cursor.getInt(7))+", '"+
						  UUID.randomUUID().toString().toUpperCase()+"', '"+currentTimestamp()+"')";
							              					
					// Each transfer gets a new TR_TYPE 10 row with ACCOUNT and ARTICLE swapped.
					// VALUE is |VALUE/RATE| (for example, -50 at rate 0.5 gives 100), and TAG
					// holds the source row's UNIQUE_ID.
					database.execSQL(SQL, new Object[] { String.valueOf(cursor.getString(6)) });
				
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}					
        					
			// уникальные идентификаторы и дата изменения для: учётных записей, категорий доходов и расходов, проектов
			cursor = database.rawQuery("select ID from accounts", null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			{
				progressDialog.setMax(cursor.getCount());
				for (int i=0; i<cursor.getCount(); i++)
				{
					// Every account, category and project gets a freshly generated upper-case UUID
					// and the current timestamp, whatever UNIQUE_ID it held before.
					SQL = "update accounts set UNIQUE_ID = '"+
						  UUID.randomUUID().toString().toUpperCase()+
						  "', CHANGE_DT = '"+currentTimestamp()+"' where ID = "+ cursor.getString(0);
					
					database.execSQL(SQL);
			
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}			
			
			cursor = database.rawQuery("select ID from income_categories", null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			{
				progressDialog.setMax(cursor.getCount());
				for (int i=0; i<cursor.getCount(); i++)
				{
					SQL = "update income_categories set UNIQUE_ID = '"+
						  UUID.randomUUID().toString().toUpperCase()+
						  "', CHANGE_DT = '"+currentTimestamp()+"' where ID = "+ cursor.getString(0);
							              					
					database.execSQL(SQL);
			
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}
			
			cursor = database.rawQuery("select ID from expense_categories", null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			{
				progressDialog.setMax(cursor.getCount());
				for (int i=0; i<cursor.getCount(); i++)
				{
					SQL = "update expense_categories set UNIQUE_ID = '"+
						  UUID.randomUUID().toString().toUpperCase()+
						  "', CHANGE_DT = '"+currentTimestamp()+"' where ID = "+ cursor.getString(0);							              					
			
					database.execSQL(SQL);
			
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}
			
			cursor = database.rawQuery("select ID from projects", null);
			cursor.moveToFirst();
			
			if (cursor.getCount() > 0)
			{
				progressDialog.setMax(cursor.getCount());
				for (int i=0; i<cursor.getCount(); i++)
				{
					SQL = "update projects set UNIQUE_ID = '"+
						  UUID.randomUUID().toString().toUpperCase()+
						  "', CHANGE_DT = '"+currentTimestamp()+"' where ID = "+ cursor.getString(0);
							              					
					database.execSQL(SQL);
			
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}
			
        	// обновляем таблицу misc, ставим признак того, что перенос прошёл успешно
            SQL = "update misc set VALUE='1' where KEY='MIGRATE2'";
            // This is written last, so the flag flips only when all earlier steps have succeeded
            // inside the same transaction.
            database.execSQL(SQL);	                	
                	               		
        	database.setTransactionSuccessful();
            return true;
        }
        catch (Exception ex)
        {                	
        	return false;
        }
        finally
        {        		        		
        	 if (cursor != null) cursor.close();
        	 database.endTransaction();
        }        		        	
        
    }		
    
}
