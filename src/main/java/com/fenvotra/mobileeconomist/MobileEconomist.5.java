package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This activity is its own click, key, long-click and touch listener. It keeps the state being
 * edited in fields and fills each panel's widgets when that panel is shown.
 */
public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {

    /** The date and time being edited. */
    int year;
    int month;
    int day;
    int hour;
    int minute;

    public int selectedIndex;

    /** The accounts. */
    private LedgerNode accounts = new LedgerNode();
    
    /** The totals. */
    private LedgerNodeList totals = new LedgerNodeList();
    
    /** The negative color. */
    private int negativeColor;
    
    /** The positive color. */
    private int positiveColor;
    
    /** The database. */
    private SQLiteDatabase database;
    
    /** The category index2. */
    private int categoryIndex2 = 0;
    
    /** The income category. */
    private int incomeCategory = 0;

    /** The account id. */
    private int accountId = 0;
	/** The account name. */
	private String accountName = "";
	private String editMode = "";
	private String currentAction = "";
	
	/** The date text. */
	private String dateText = "";
	
	/** The comment. */
	private String comment = "";
	private int rateIndex = 0;
	private double amount = 0.0;
	private int articleId = 0;

	/**
	 * These hold "YYYY-MM-DD HH:MM:SS" strings. The "0000" and "9999" prefixes stand for an
	 * unbounded start and end.
	 */
	private String filterFrom = "";
	private String filterTo = "";
    
    PowerManager powerManager = null;
    
	int currentState = 0;

	private LedgerNode currentAccount2 = null;

	/** The amount text. */
	private String amountText = "";

    int pageOffset = 0;
	boolean soundEnabled = true;
    
	private boolean vibrationEnabled = true;
	private boolean animationEnabled = true;
	private boolean fastInputEnabled = true;

	public boolean busy = false;

	Handler handler = new UiHandler(this);

	/**
	 * Show screen.
	 *
	 * @param panel the panel to fill
	 */
	private void showScreen(String panel) {
		// Panel names are matched without regard to case.
		if (panel.equalsIgnoreCase("preferences")) {
			setToggleImage("SoundToggleButton", soundEnabled);
			setToggleImage("AnimationToggleButton", animationEnabled);
			setToggleImage("VibrationToggleButton", vibrationEnabled);
			setToggleImage("FastInputToggleButton", fastInputEnabled);
		}
		else if (panel.equalsIgnoreCase("images_selection")) {
			buildImageGrid();
		}
		else if (panel.equalsIgnoreCase("demo")) {
			TextView t = (TextView)findViewById(R.id.HyperLink);
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (panel.equalsIgnoreCase("about")) {
			TextView t = (TextView)findViewById(R.id.HyperLink);
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (panel.equalsIgnoreCase("history")) {
			this.computeDateRange();
		}
		else if (panel.equalsIgnoreCase("expense_history")) {
	        // The type code selects the rows: 0 is expense, 1 is income, -1 is all, and -2 is
	        // search. The count is queried before the page is loaded.
	        this.queryTransactionCount(0);
			this.loadHistory(0);
		}	  
		else if (panel.equalsIgnoreCase("digits_panel")) {
			TextView t = (TextView)findViewByName(findViewById(R.id.MainLayout), "DigitsValue");
			t.setText(String.valueOf(amountText));
		}	  
		else if (panel.equalsIgnoreCase("income_history")) {
	        this.queryTransactionCount(1);
			this.loadHistory(1);
		}
		else if (panel.equalsIgnoreCase("all_history")) {
	        this.queryTransactionCount(-1);
			this.loadHistory(-1);
		}
		else if (panel.equalsIgnoreCase("search_history")) {
	        this.queryTransactionCount(-2);
			this.loadHistory(-2);
		}
		else if (panel.equalsIgnoreCase("currency_selection")) {
			this.fillCurrencyTable();
		}
		else if (panel.equalsIgnoreCase("report1") || panel.equalsIgnoreCase("report2")) {
			this.fillReportTable();
		}
		else if (panel.equalsIgnoreCase("common_report")) {
			Cursor cursor = null;

			try { 
	            GregorianCalendar current_date = new GregorianCalendar();
	    		// This is the first statement in the try, so if it throws, every total keeps its
	    		// previous text.
	    		String currency_label = " " + totals.nodeAt(0).code;

				GregorianCalendar top_date = new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), 1, 0, 0, 0); 
				// The month runs from the 1st at 00:00:00 to its last actual day at 23:59:59, so a
				// 30-day month ends on the 30th and a 31-day month on the 31st.
				GregorianCalendar bottom_date = new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.getActualMaximum(Calendar.DATE), 23, 59, 59); 

				View t = findViewByName(findViewById(R.id.MainLayout), "Income");
				// Only rows with value>0 count as income here; the expense query below takes
				// value<0, and the month, year and last-month totals take both signs, giving a net
				// figure.
				cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 AND value>0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
		        cursor.moveToFirst();
		        // When no row matches, sum() gives NULL, which getDouble reads as 0.
		        double sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true))+currency_label);
				((TextView)t).setTextColor(positiveColor);

				t = findViewByName(findViewById(R.id.MainLayout), "Expense");
				cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 AND value<0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
		        cursor.moveToFirst();
		        sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				((TextView)t).setTextColor(negativeColor);
				
				t = findViewByName(findViewById(R.id.MainLayout), "Current_month");
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
	            cursor.moveToFirst();
	            sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				// A zero sum is shown in the positive color.
				if (sum>=0)
					((TextView)t).setTextColor(positiveColor);
				else
					((TextView)t).setTextColor(negativeColor);

				// Calendar.add rolls the year back when stepping back from the first month. The
				// end is rebuilt from the shifted start so that it gets that month's own last day.
				top_date.add(GregorianCalendar.MONTH, -1);
				bottom_date = new GregorianCalendar(top_date.get(Calendar.YEAR), top_date.get(Calendar.MONTH), top_date.getActualMaximum(Calendar.DATE), 23,59,59);

	            t = findViewByName(findViewById(R.id.MainLayout), "Last_month");
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
	            cursor.moveToFirst();
	            sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				if (sum>=0)
					((TextView)t).setTextColor(positiveColor);
				else
					((TextView)t).setTextColor(negativeColor);

	    		// This local shadows the year field being edited; the field is left unchanged.
	    		int year = current_date.get(Calendar.YEAR);
	    		top_date = new GregorianCalendar(year, 0, 1, 0, 0, 0); 
	    		bottom_date = new GregorianCalendar(year, 11, 31, 23, 59, 59); 
	    		
	    		t = findViewByName(findViewById(R.id.MainLayout), "Current_year");
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
	            cursor.moveToFirst();
	            sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				if (sum>=0)
					((TextView)t).setTextColor(positiveColor);
				else
					((TextView)t).setTextColor(negativeColor);
	    		
		        // The previous year is clamped at 0.
		        year = current_date.get(Calendar.YEAR) - 1;
		        if (year < 0)
		                year = 0;
		    	
	    		top_date = new GregorianCalendar(year, 0, 1, 0, 0, 0); 
	    		bottom_date = new GregorianCalendar(year, 11, 31, 23, 59, 59); 

	            t = findViewByName(findViewById(R.id.MainLayout), "Last_year");
	            cursor = database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + buildOrClause(totals, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRangeClause(top_date, bottom_date), null);
	            cursor.moveToFirst();
	            sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				if (sum>=0)
					((TextView)t).setTextColor(positiveColor);
				else
					((TextView)t).setTextColor(negativeColor);
				
	    		t = findViewByName(findViewById(R.id.MainLayout), "Sum");
	            // This total has no date range, also counts STATE=0 rows and does not exclude
	            // ARTICLE '0' or TR_TYPE '100', so it differs from the period totals above.
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND (STATE=-1 OR STATE=0) " + buildOrClause(totals, "ACCOUNT"), null);
	            cursor.moveToFirst();
	            sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				if (sum>=0)
					((TextView)t).setTextColor(positiveColor);
				else
					((TextView)t).setTextColor(negativeColor);
			}
			catch (Exception e) {
				// the remaining totals keep their previous text
	        }
	        finally {
	            if (cursor != null)
	            	cursor.close();
	        }
	        
		 }
		 else if (panel.equalsIgnoreCase("reports")) {
			 GregorianCalendar date = new GregorianCalendar();
			 GregorianCalendar date2 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0); 
			 GregorianCalendar date3 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DATE), 23, 59, 59); 
	
			 
			 // The reports screen always resets the filter to the current month. Calendar.MONTH is
			 // zero-based, hence the +1.
			 this.filterFrom = String.valueOf(date2.get(Calendar.YEAR));
			 this.filterFrom += "-" + this.padWithPrefix(String.valueOf(date2.get(Calendar.MONTH)+1), "0");
			 this.filterFrom += "-" + this.padWithPrefix(String.valueOf(date2.get(Calendar.DAY_OF_MONTH)), "0");
			 this.filterFrom += " "+"00:00:00";
	
			 this.filterTo = String.valueOf(date3.get(Calendar.YEAR));
			 this.filterTo += "-" + this.padWithPrefix(String.valueOf(date3.get(Calendar.MONTH)+1), "0");
			 this.filterTo += "-" + this.padWithPrefix(String.valueOf(date3.get(Calendar.DAY_OF_MONTH)), "0");
			 this.filterTo += " "+"23:59:59";
			 
			 // With nothing selected, the current account is used, or the only account if there is
			 // exactly one. Otherwise the list stays empty and "Not defined" is shown.
			 if (totals.count()==0) {
				 if (this.currentAccount2!=null)
					 this.totals.toggle(this.currentAccount2);
				 else {
					 if (this.accounts.children.size()==1) {
						 LedgerNode n = (LedgerNode)this.accounts.children.get(0);
						 this.totals.toggle(n);
					 }
				 }
			 }			 
			 
			 View t = findViewByName(findViewById(R.id.MainLayout), "AccountsList");
			 if (t!=null) {
				 if (totals.count()>0) {
					 String s = "";
	
					 // Names are listed only when fewer or more accounts are selected than exist;
					 // an equal count shows "All". At most four names are shown, so five selected
					 // gives four names, a newline and "...".
					 if (totals.count()!=this.accounts.children.size()) {
						 for (int i=0; i<totals.count(); i++) {
							 if (i>3) {
								 s+="...";
								 break;
							 }
							 
							 s+=resolveText(totals.nodeAt(i).name);
							 if (i<totals.count()-1)
								 s+="\n";
						 }
					 }
					 else
						 s = getResources().getText(R.string.All).toString();
					 
					 ((TextView)t).setText(s);				 
				 }
				 else
					 ((TextView)t).setText(getResources().getText(R.string.Not_defined));
			 }
		 }
		 else if (panel.equalsIgnoreCase("datetime_panel")) {
			 // On this panel the month label also carries the year; datetime_panel2 shows them in
			 // separate fields.
			 View t = findViewByName(findViewById(R.id.MainLayout), "Month");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.year) + " " + this.getMonthName(this.month).toLowerCase());
			 }
			 
			 t = findViewByName(findViewById(R.id.MainLayout), "Day");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.day));
			 }
			 
			 t = findViewByName(findViewById(R.id.MainLayout), "Hour");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.hour));
			 }
	
			 t = findViewByName(findViewById(R.id.MainLayout), "Minute");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.minute));
			 }
		 }
		 else if (panel.equalsIgnoreCase("datetime_panel2")) {
			 View t = findViewByName(findViewById(R.id.MainLayout), "Year");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.year));
			 }
			 t = findViewByName(findViewById(R.id.MainLayout), "Month");
			 if (t!=null) {
				 ((TextView)t).setText(this.getMonthName(this.month).toLowerCase());
			 }
			 t = findViewByName(findViewById(R.id.MainLayout), "Day");
			 if (t!=null) {
				 ((TextView)t).setText(String.valueOf(this.day));
			 }
		 }
		 else if (panel.equalsIgnoreCase("expense_report1_setup") || panel.equalsIgnoreCase("expense_report2_setup") || panel.equalsIgnoreCase("expense_history_setup")) {
	        View t = findViewByName(findViewById(R.id.MainLayout), "ReportCategory");
	        if (t!=null)
	        	((TextView)t).setText(this.getCategoryName(this.categoryIndex2, 0));         	
		 }	  
		 else if (panel.equalsIgnoreCase("income_report1_setup") || panel.equalsIgnoreCase("income_report2_setup") || panel.equalsIgnoreCase("income_history_setup")) {
			 View t = findViewByName(findViewById(R.id.MainLayout), "ReportCategory");
			 if (t!=null)
				 ((TextView)t).setText(this.getCategoryName(this.incomeCategory, 1));		
		 }	  
	  
		 // This chain and the ones below are separate if statements, so they run after any branch
		 // of the chain above.
		 if (panel.equalsIgnoreCase("expense_report1_setup") || panel.equalsIgnoreCase("income_report1_setup") || panel.equalsIgnoreCase("expense_history_setup") || panel.equalsIgnoreCase("income_history_setup")) {
	        // A range starting with "0000" and ending with "9999" has no bounds and is shown as
	        // "All".
	        if (this.filterFrom.startsWith("0000") && this.filterTo.startsWith("9999")) {
		        View t = findViewByName(findViewById(R.id.MainLayout), "BeginDateTime");
		        if (t!=null)
		        	((TextView)t).setText(R.string.All);
	
		        t = findViewByName(findViewById(R.id.MainLayout), "EndDateTime");
		        if (t!=null)
		        	((TextView)t).setText(R.string.All);
	        }
	        else {
		        View t = findViewByName(findViewById(R.id.MainLayout), "BeginDateTime");
		        if (t!=null)
		        	((TextView)t).setText(this.filterFrom);
	
		        t = findViewByName(findViewById(R.id.MainLayout), "EndDateTime");
		        if (t!=null)
		        	((TextView)t).setText(this.filterTo);
	        }
		 }	  
	
		 // Before the date setup shows an unbounded range, it is replaced with the current month,
		 // so the fields always hold real dates.
		 if (panel.equalsIgnoreCase("report_date_setup")) {
	        if (this.filterFrom.startsWith("0000") && this.filterTo.startsWith("9999")) {
	        	
	    		GregorianCalendar date = new GregorianCalendar();
	    		GregorianCalendar date2 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0); 
	    		GregorianCalendar date3 = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DATE), 23, 59, 59); 
	 
	    		this.filterFrom = String.valueOf(date2.get(Calendar.YEAR));
				this.filterFrom += "-" + this.padWithPrefix(String.valueOf(date2.get(Calendar.MONTH)+1), "0");
				this.filterFrom += "-" + this.padWithPrefix(String.valueOf(date2.get(Calendar.DAY_OF_MONTH)), "0");
				this.filterFrom += " "+"00:00:00";
	
				this.filterTo = String.valueOf(date3.get(Calendar.YEAR));
				this.filterTo += "-" + this.padWithPrefix(String.valueOf(date3.get(Calendar.MONTH)+1), "0");
				this.filterTo += "-" + this.padWithPrefix(String.valueOf(date3.get(Calendar.DAY_OF_MONTH)), "0");
				this.filterTo += " "+"23:59:59";
	        }
	
	        View t = findViewByName(findViewById(R.id.MainLayout), "StartDate");
	        if (t!=null)
	        	((TextView)t).setText(this.filterFrom);
	        t = findViewByName(findViewById(R.id.MainLayout), "EndDate");
	        if (t!=null)
	        	((TextView)t).setText(this.filterTo);
		 }
	
		 // The edit panels show the amount without its sign; the panel itself tells expense from
		 // income.
		 if (panel.equalsIgnoreCase("expense_edit") || panel.equalsIgnoreCase("income_edit") || panel.equalsIgnoreCase("balance_edit")) {
	        View t = findViewByName(findViewById(R.id.MainLayout), "Date");
	        if (t!=null)
	        	((TextView)t).setText(this.dateText);
	        
	        t = findViewByName(findViewById(R.id.MainLayout), "Comment");
	        if (t!=null) {
	        	// An empty comment shows the "Not defined" text in gray.
	        	if (this.comment.length()==0) {
	        		((TextView)t).setText(getResources().getText(R.string.Not_defined));
	        		((TextView)t).setTextColor(Color.GRAY);
	        	}
	        	else
	        		((TextView)t).setText(this.comment);
	        }
	
	        // The node looked up by rateIndex supplies the currency code shown after the amount.
	        LedgerNode node = this.findHistoryEntry(this.rateIndex);
	        t = findViewByName(findViewById(R.id.MainLayout), "Value");
	        if (t!=null) {
	        	String s = formatWithSeparators(formatPrecise(Math.abs(this.amount)), true) + " " + node.code;
	        	this.currentAction += "\n"  + s;
	        	((TextView)t).setText(s);
	        }
	
	        // These branches test editMode, not the panel name. The second argument to
	        // getCategoryName is 0 for expense and 1 for income, as in the setup panels.
	        if (editMode.equalsIgnoreCase("expense_edit") || editMode.equalsIgnoreCase("income_edit")) {
	        	String s = "";
	        	
	        	if (editMode.equalsIgnoreCase("expense_edit"))
	        		s = this.getCategoryName(this.articleId, 0);
	        	if (editMode.equalsIgnoreCase("income_edit"))
	        		s = this.getCategoryName(this.articleId, 1);
	        	
		        t = findViewByName(findViewById(R.id.MainLayout), "Text");
		        if (t!=null) {
		        	// For expense and income edits, this replaces whatever currentAction held,
		        	// including the value appended above.
		        	this.currentAction = s;
		        	((TextView)t).setText(s);
		        }
	        }
	     }
	}
  
/**
 * The named view is cast to MeButton. It shows the green image when the option is on and the
 * disabled image when it is off.
 */
private void setToggleImage(String name, boolean e) {
	  View t = findViewByName(findViewById(R.id.MainLayout), name);
	  if (e)
		  ((MeButton)t).setImageResource(R.drawable.password_char_green);
	  else
		  ((MeButton)t).setImageResource(R.drawable.password_char_disabled);
  }
}
