package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener,
		View.OnLongClickListener, View.OnTouchListener {
	
	int year;
	int month;
	int day;
	int hour;
	int minute;
	
	private SQLiteDatabase database;
	
	public int mode;
	
	String[] items;
	
	private ArrayList screenStack = new ArrayList(0);
	private AccountNode accountTree = new AccountNode();
	private int categoryIndex2 = 0;
	private int accountId = 0;
	private String accountName = "";
	private String accountCurrency = "";
	private String categoryType = "";
	private int articleId2 = 0;
	private int categoryId = 0;
	private String categoryName = "";
	private String articleLabel = "";
	private String dateText = "";
	private String comment = "";
	private String decimalSeparator = "";
	private String groupingSeparator = " ";
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	String currentDate = "";
	int currentState = 0;
	private String searchText = "";
	private String backupPath = "";
	private String amountText = "";
	private String pendingOperation = "";
	private double balanceA = 0.0;
	
	boolean busy = false;
	
	int historyOffset = 0;
	int historyCount = 0;
	
	public boolean isDirty = false;
	
	Handler handler = new UiHandler(this);
	
	// Builds the ARTICLE filter for a category together with its sub-categories
	private String buildArticleFilter(int articleId, int type) {
		CategoryNode category = findCategory(articleId, type);
		String filter;
		if (category == null) {
			filter = "";
		} else {
			filter = "";
			if (category.children.size() > 0) {
				filter = " and (ARTICLE='" + String.valueOf(articleId) + "' or ";
				for (int i = 0; i < category.children.size(); i++) {
					CategoryNode child = (CategoryNode) category.children.get(i);
					if (i > 0) {
						filter = filter + " or ";
					}
					filter = filter + "ARTICLE='" + String.valueOf(child.id) + "'";
					for (int j = 0; j < child.children.size(); j++) {
						filter = filter + " or ARTICLE='" + String.valueOf(((CategoryNode) child.children.get(j)).id) + "'";
					}
				}
				if (filter.length() != 0) {
					filter = filter + ")";
				}
			}
			// Only reached with an empty filter when the category has no children, so a leaf is
			// matched by its own id alone.
			if (filter.length() == 0) {
				filter = " and ARTICLE='" + String.valueOf(articleId) + "'";
			}
		}
		return filter;
	}
	
	final void updateDateTimeViews() {
		// The Month view here shows the year and the lower-cased month name together.
		View view = findViewByName(findViewById(R.id.MainLayout), "Month");
		if (view != null) {
			((TextView) view).setText(String.valueOf(year) + " " + getMonthName(month).toLowerCase());
		}
		View view1 = findViewByName(findViewById(R.id.MainLayout), "Day");
		if (view1 != null) {
			((TextView) view1).setText(String.valueOf(day));
		}
		View view2 = findViewByName(findViewById(R.id.MainLayout), "Hour");
		if (view2 != null) {
			((TextView) view2).setText(String.valueOf(hour));
		}
		View view3 = findViewByName(findViewById(R.id.MainLayout), "Minute");
		if (view3 != null) {
			((TextView) view3).setText(String.valueOf(minute));
		}
	}
	
	// Keeps the day inside the current month, rolling the month over when needed
	private void normalizeDay(int direction) {
		if (direction == 0) {
			int actualMaximum = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
			if (actualMaximum < day) {
				day = actualMaximum;
			}
		}
		if (direction < 0 && day < 1) {
			// The month is stepped and normalized before the length is read, so stepping back from
			// January 1 lands on December 31 of the previous year.
			month--;
			normalizeMonth(-1);
			day = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		if (direction > 0) {
			int actualMaximum = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
			if (day > actualMaximum) {
				day = 1;
				month++;
				normalizeMonth(1);
			}
		}
	}
	
	private void refreshPanel(String panel) {
		try {
			// Leaving for the main menu clears backupPath, which the comment panel receives when
			// it is opened.
			if (panel.equalsIgnoreCase("main_menu")) {
				backupPath = "";
			}
			if (panel.equalsIgnoreCase("comment_panel")) {
				openCommentPanel(backupPath);
			} else if (panel.equalsIgnoreCase("calculator")) {
				pendingOperation = "";
				updateCalculatorViews();
			} else {
				if (panel.equalsIgnoreCase("operation_adds")) {
					TextView view = (TextView) findViewByName(findViewById(R.id.MainLayout), "CommentField");
					if (view != null) {
						if (comment.length() == 0) {
							view.setText(getResources().getText(R.string.Not_defined).toString());
							view.setTextColor(-7829368);
						} else {
							view.setText(comment);
						}
					}
					TextView view1 = (TextView) findViewByName(findViewById(R.id.MainLayout), "DateField");
					if (view1 != null) {
						view1.setText(dateText);
					}
				}
				if (panel.equalsIgnoreCase("account_edit")) {
					if (accountId != 0) {
						View view = findViewByName(findViewById(R.id.MainLayout), "AccountImage");
						if (view != null) {
							if (accountCurrency.equalsIgnoreCase("USD")) {
								((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.usd));
							} else if (accountCurrency.equalsIgnoreCase("EUR")) {
								((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.eur));
							} else if (accountCurrency.equalsIgnoreCase("RUB")) {
								((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.rub));
							} else {
								((ImageView) view).setBackgroundDrawable(getResources().getDrawable(R.drawable.account));
							}
						}
						View view1 = findViewByName(findViewById(R.id.MainLayout), "AccountDeleteButtonText");
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						View view2 = findViewByName(findViewById(R.id.MainLayout), "AccountDeleteButton");
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
					}
					View view = findViewByName(findViewById(R.id.MainLayout), "AccountName");
					if (view != null) {
						((TextView) view).setText(accountName);
					}
					View view1 = findViewByName(findViewById(R.id.MainLayout), "AccountCurrency");
					if (view1 != null) {
						((TextView) view1).setText(accountCurrency);
					}
				} else if (panel.equalsIgnoreCase("category_edit")) {
					if (categoryId != 0) {
						View view = findViewByName(findViewById(R.id.MainLayout), "CategoryDeleteButtonText");
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						View view1 = findViewByName(findViewById(R.id.MainLayout), "CategoryDeleteButton");
						if (view1 != null) {
							view1.setVisibility(View.VISIBLE);
						}
						View view2 = findViewByName(findViewById(R.id.MainLayout), "ChangePosPanel");
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
					}
					View view = findViewByName(findViewById(R.id.MainLayout), "CategoryPosition");
					if (view != null) {
						((TextView) view).setText(String.valueOf(getCategoryPosition(categoryType, articleId2, categoryId) + 1));
					}
					View view1 = findViewByName(findViewById(R.id.MainLayout), "CategoryImage");
					if (view1 != null) {
						Drawable drawable = loadDrawable(articleLabel);
						((ImageView) view1).setBackgroundDrawable(drawable);
					}
					View view2 = findViewByName(findViewById(R.id.MainLayout), "CategoryName");
					if (view2 != null) {
						((TextView) view2).setText(categoryName);
					}
				}
			}
		} catch (Exception ex) {}
	}
	
	private boolean copyFile(String source, String target) {
		boolean success = true;
		try {
			// A missing source returns true and leaves the target untouched; only an exception
			// returns false.
			if (new File(source).exists()) {
				FileInputStream input = new FileInputStream(source);
				FileOutputStream output = new FileOutputStream(target);
				byte[] buffer = new byte[1024];
				while (true) {
					int read = input.read(buffer);
					if (read == -1) {
						input.close();
						output.flush();
						output.close();
						return success;
					}
					output.write(buffer, 0, read);
				}
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	private String padLeft(String value, String prefix) {
		// Only values shorter than two characters get the prefix: "7" with "0" becomes "07", and
		// "12" is unchanged.
		return value.length() < 2 ? prefix + value : value;
	}
	
	final void updateDateViews() {
		View view = findViewByName(findViewById(R.id.MainLayout), "Year");
		if (view != null) {
			((TextView) view).setText(String.valueOf(year));
		}
		View view1 = findViewByName(findViewById(R.id.MainLayout), "Month");
		if (view1 != null) {
			((TextView) view1).setText(getMonthName(month).toLowerCase());
		}
		View view2 = findViewByName(findViewById(R.id.MainLayout), "Day");
		if (view2 != null) {
			((TextView) view2).setText(String.valueOf(day));
		}
	}
	
	private void normalizeHour(int direction) {
		if (direction < 0) {
			if (hour < 0) {
				hour = 23;
				day--;
				normalizeDay(-1);
			}
		} else if (hour > 23) {
			hour = 0;
			day++;
			normalizeDay(1);
		}
	}
	
	private void applyLocale(String language) {
		// An empty language leaves the locale and both separators unchanged.
		if (language.length() != 0) {
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration configuration = new Configuration();
			configuration.locale = locale;
			getBaseContext().getResources().updateConfiguration(configuration, null);
			// DecimalFormatSymbols uses the default locale, so it has to be built after
			// Locale.setDefault to pick up the new separators.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			groupingSeparator = String.valueOf(symbols.getGroupingSeparator());
			decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
		}
	}
	
	private String buildDateFilter(String from, String to) {
		// Both bounds are inclusive and are compared as text against DT.
		return " and DT>='" + from + "' and DT<='" + to + "'";
	}
	
	private void updateCalculatorViews() {
		View view = findViewByName(findViewById(R.id.MainLayout), "DigitsValue");
		if (view != null) {
			((TextView) view).setText(formatWithSeparators(amountText, false));
		}
		View view1 = findViewByName(findViewById(R.id.MainLayout), "OperationValue");
		if (view1 != null) {
			// A pending "|" is displayed as an em dash.
			if (pendingOperation.compareTo("|") == 0) {
				((TextView) view1).setText("\u2014");
			} else {
				((TextView) view1).setText(pendingOperation);
			}
		}
		View view2 = findViewByName(findViewById(R.id.MainLayout), "MemoryValue");
		if (view2 != null) {
			// A zero memory value is shown as blank rather than "M=0".
			if (balanceA == 0.0) {
				((TextView) view2).setText("");
			} else {
				((TextView) view2).setText("M=" + formatPrecise(balanceA));
			}
		}
		View view3 = findViewByName(findViewById(R.id.MainLayout), "CalculatorCloseButton");
		// The close button shows "X" when nothing is entered and no operation is pending, and "C"
		// otherwise.
		if (amountText.compareTo("0") == 0 && pendingOperation.length() == 0) {
			((Button) view3).setText("X");
		} else {
			((Button) view3).setText("C");
		}
	}
	
	/**
	 * Wraps minutes and carries into the hour, which carries into the day and month. For example,
	 * minute -1 at 00:00 on March 1 becomes 23:59 on the last day of February.
	 */
	private void normalizeMinute(int direction) {
		if (direction < 0) {
			if (minute < 0) {
				minute = 59;
				hour--;
				normalizeHour(-1);
			}
		} else if (minute > 59) {
			minute = 0;
			hour++;
			normalizeHour(1);
		}
	}
	
	// Pages the history lists five entries at a time
	private void navigateHistory(String action) {
		if (action.equalsIgnoreCase("ExpenseHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(0);
		} else if (action.equalsIgnoreCase("ExpenseHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(0);
		} else if (action.equalsIgnoreCase("IncomeHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(1);
		} else if (action.equalsIgnoreCase("IncomeHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(1);
		} else if (action.equalsIgnoreCase("DepositeHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(2);
		} else if (action.equalsIgnoreCase("DepositeHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(2);
		} else if (action.equalsIgnoreCase("TransferHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(3);
		} else if (action.equalsIgnoreCase("TransferHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(3);
		} else if (action.equalsIgnoreCase("DebtHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(4);
		} else if (action.equalsIgnoreCase("DebtHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(4);
		} else if (action.equalsIgnoreCase("AllHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(-1);
		} else if (action.equalsIgnoreCase("AllHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(-1);
		} else if (action.equalsIgnoreCase("SearchHistoryGoForward")) {
			historyOffset += 5;
			if (historyOffset > historyCount - 1) {
				historyOffset -= 5;
			}
			showHistory(-2);
		} else if (action.equalsIgnoreCase("SearchHistoryGoBack")) {
			historyOffset -= 5;
			if (historyOffset < 0) {
				historyOffset = 0;
			}
			showHistory(-2);
		}
	}
	
	final String currentScreenName() {
		// The last element of the stack is the current screen; an empty stack gives "".
		return screenStack.size() > 0 ? ((ScreenItem) screenStack.get(screenStack.size() - 1)).name : "";
	}
	
	/**
	 * Only the top-level accounts are searched; an unknown id gives null.
	 */
	private String getAccountName(int id) {
		try {
			for (int i = 0; i < accountTree.children.size(); i++) {
				AccountNode node = (AccountNode) accountTree.children.get(i);
				if (node.id == id) {
					return node.name;
				}
			}
		} catch (Exception ex) {}
		return null;
	}
	
	private void search(String searchText) {
		// The text is stored before the screen is shown so the search history screen can read it.
		this.searchText = searchText;
		showScreen("search_history", "", false);
	}
	
	private AccountNode getAccount(int id) {
		try {
			for (int i = 0; i < accountTree.children.size(); i++) {
				AccountNode node = (AccountNode) accountTree.children.get(i);
				if (node.id == id) {
					return node;
				}
			}
		} catch (Exception ex) {}
		return null;
	}
	
	// Shows the titles of the opened screens as a breadcrumb
	private void updateTitle() {
		TextView title = (TextView) findViewById(R.id.ProgramTitle);
		String text = "";
		title.setSelected(true);
		for (int i = 1; i < screenStack.size(); i++) {
			ScreenItem screen = (ScreenItem) screenStack.get(i);
			if (screen.title.length() != 0) {
				text = text + " - " + screen.title;
			}
		}
		if (screenStack.size() == 1) {
			text = " - " + getResources().getString(R.string.app_name);
		}
		title.setText(text.subSequence(3, text.length()));
	}

	/**
	 * Reopens the file, dropping any earlier handle first. The version check, every upgrade step
	 * and the optional currency reset run in one transaction. They are committed only if
	 * setTransactionSuccessful is reached; any exception returns false, and the finally block's
	 * endTransaction then rolls everything back.
	 */
	private boolean openAndMigrate(String fullfilename) {
		Cursor cursor = null;
		
		try {
			if (database != null && database.isOpen())
				database.close();
			
			database = SQLiteDatabase.openDatabase(fullfilename, null, 0);
			
			database.beginTransaction();
			
			int version;
			
			try {
				cursor = database.rawQuery(vv100(14), null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					vv102(cursor.getInt(0), 43);
				}
				
				cursor = database.rawQuery("select VALUE from misc where KEY='VERSION'", null);
				cursor.moveToFirst();
				version = cursor.getInt(0);
			} catch (Exception ex) {
				database.execSQL("create table if not exists main.misc('KEY' TEXT,  'VALUE' TEXT)");
				database.execSQL("insert into misc (KEY, VALUE) values ('VERSION', '5')");
				version = 0;
			}
			
			// Upgrade the schema step by step up to version 7
			if (version != 7) {
				if (version == 0) {
					database.execSQL("alter table transactions add column 'COMMENT' TEXT DEFAULT ''");
					version = 2;
				}
				
				if (version == 2) {
					database.execSQL("alter table transactions add column 'RATE' TEXT DEFAULT '1'");
					version = 3;
				}
				
				if (version == 3) {
					database.execSQL("alter table transactions add column 'PROJECT' TEXT DEFAULT '0'");
					version = 4;
				}
				
				// This step drops and recreates the account, category and project tables, so
				// whatever they held before is discarded.
				if (version == 4) {
					database.execSQL("drop table if exists [accounts]");
					database.execSQL("drop table if exists [expense_categories]");
					database.execSQL("drop table if exists [income_categories]");
					database.execSQL("drop table if exists [projects]");
					
					database.execSQL("CREATE TABLE if not exists [accounts] ([ID] INTEGER, [ORDER_ID] INTEGER, [UNIQUE_ID] TEXT, [NAME] TEXT, [PICTURE] TEXT, [CURRENCY] TEXT, [IS_DELETED] INTEGER, [CHANGE_DT] TEXT, [OLD_ID] TEXT)");
					database.execSQL("CREATE TABLE if not exists [expense_categories] ([ID] INTEGER, [ORDER_ID] INTEGER, [UNIQUE_ID] TEXT, [PARENT_ID] INTEGER, [NAME] TEXT, [PICTURE] TEXT, [IS_DELETED] INTEGER, [CHANGE_DT] TEXT, [OLD_ID] TEXT)");
					database.execSQL("CREATE TABLE if not exists [income_categories] ([ID] INTEGER, [ORDER_ID] INTEGER, [UNIQUE_ID] TEXT, [PARENT_ID] INTEGER, [NAME] TEXT, [PICTURE] TEXT, [IS_DELETED] INTEGER, [CHANGE_DT] TEXT, [OLD_ID] TEXT)");
					database.execSQL("CREATE TABLE if not exists [projects] ([ID] INTEGER, [ORDER_ID] INTEGER, [UNIQUE_ID] TEXT, [NAME] TEXT, [PICTURE] TEXT, [IS_DELETED] INTEGER, [CHANGE_DT] TEXT, [OLD_ID] TEXT)");
					database.execSQL("CREATE TABLE if not exists [rates] ([ID] INTEGER, [NAME] TEXT, [RATE] FLOAT, [IS_DEFAULT] INTEGER)");
					
					database.execSQL("alter table transactions add column 'UNIQUE_ID' TEXT DEFAULT '0'");
					database.execSQL("alter table transactions add column 'CHANGE_DT' TEXT ");
					database.execSQL("alter table transactions add column 'IS_DELETED' INTEGER DEFAULT 0");
					
					database.execSQL("update transactions set PROJECT='0' where PROJECT='-1'");
					
					database.execSQL("insert into misc (KEY, VALUE) values ('MIGRATE', '0')");
					
					version = 5;
				}
				
				if (version == 5) {
					database.execSQL("drop table if exists [rates]");
					database.execSQL("CREATE TABLE if not exists [rates] ([ID] INTEGER, [NAME] TEXT, [RATE] TEXT, [IS_DEFAULT] INTEGER)");
					
					database.execSQL("alter table accounts add column 'DEVICE_ID' INT DEFAULT 1");
					database.execSQL("alter table expense_categories add column 'DEVICE_ID' INT DEFAULT 1");
					database.execSQL("alter table income_categories add column 'DEVICE_ID' INT DEFAULT 1");
					database.execSQL("alter table projects add column 'DEVICE_ID' INT DEFAULT 1");
					database.execSQL("alter table transactions add column 'DEVICE_ID' INT DEFAULT 1");
					database.execSQL("alter table accounts add column 'AMOUNT' MONEY DEFAULT 0");
					database.execSQL("alter table transactions add column 'TAG' TEXT DEFAULT ''");
					
					database.execSQL("insert into misc (KEY, VALUE) values ('MIGRATE2', '0')");
					
					version = 6;
					database.execSQL("update misc set VALUE=6 where KEY='VERSION'");
				}
				
				if (version == 6) {
					database.execSQL("CREATE INDEX if not exists [tr_index] on [transactions] ([UNIQUE_ID] ASC)");
					
					database.execSQL("alter table rates add column 'CHANGE_DT' TEXT ");
					database.execSQL("alter table rates add column 'DEVICE_ID' INT DEFAULT 1");
					
					database.execSQL("update rates set CHANGE_DT='" + currentTimestamp() + "'");
					
					database.execSQL("update misc set VALUE=7 where KEY='VERSION'");
				}
			}
			
			// When busy is set, every account gets the currency from resolveText("@Currency"), and
			// the flag is cleared so the reset is done once.
			if (busy) {
				database.execSQL("update accounts set CURRENCY='" + resolveText("@Currency") + "'");
				busy = false;
			}
			
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			
			if (database != null && database.isOpen() && database.inTransaction())
				database.endTransaction();
		}
		
		return true;
	}

	/**
	 * An open transaction is ended before closing. With no setTransactionSuccessful call, its
	 * changes are rolled back.
	 */
	private void closeDatabase() {
		if (database != null && database.isOpen()) {
			if (database.inTransaction())
				database.endTransaction();
			
			database.close();
		}
	}
	
}
