/*
 * Runs a personal-finance flow over a SQLite database of accounts, expense and income category
 * trees and transactions, drawing every page in code and keeping visited pages on screenStack.
 * Clicks arrive as view tags split on ':' and pass through MakeButtonClick, which calls
 * handleAction to set fields, may open a page with showPage, and then calls handleClick. Fields
 * such as currentAccount, amountText, comment and dateText carry the entry between pages until a
 * save method writes it in one database transaction and updateFooter redraws the totals. loadData
 * must run first: it reads the legacy XML, opens and upgrades the database, then fills memory
 * through loadAll.
 */
package com.fenvotra.mobileeconomist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main activity. It builds its pages in code as tables of image buttons, with a row of text
 * captions under each row of buttons.
 * <p>
 * Activity that builds its pages by name and routes clicks, long clicks, keys and touches through
 * itself, so the page and action names used here are the contract between layouts and code.
 * <p>
 * This activity is its own click, key, long-click and touch listener. It keeps the state being
 * edited in fields and fills each panel's widgets when that panel is shown.
 * <p>
 * Views are routed by a tag of the form "Kind:Action:Arg" split on ':'; tags with too few fields
 * throw inside each handler's catch and are ignored.
 */
public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {
	/**
	 * The date and time being edited.
	 */
	int year;
	/**
	 * Month runs 1 to 12 here, unlike Calendar.MONTH. parseDateTime reads it straight from a date
	 * string, stamp writes it back as it is, and normalizeDay subtracts one before building a
	 * GregorianCalendar. rollMonth keeps it in that range after each step.
	 */
	int month;
	int day;
	int hour;
	int minute;
	/**
	 * Opened by openAndMigrate, which closes any earlier handle first. Every query and write in
	 * this class goes through this one handle, and most writes sit between beginTransaction and
	 * endTransaction, so a failure rolls back all of their statements together.
	 */
	private SQLiteDatabase database;
	/**
	 * The colour fields are filled by loadThemeColors from the active theme. positiveColor and
	 * negativeColor colour totals by sign, negativeColor also marks accounts picked for reports,
	 * and backgroundColor is the plain background that image buttons go back to on release.
	 */
	private int backgroundColor;
	private int mainBackgroundColor;
	private int positiveColor;
	private int negativeColor;
	private int reportHeaderColor;
	public int reportTextColor;
	/**
	 * Default shared preferences. onCreate reads the Theme key before super.onCreate;
	 * migrateLegacyData reads PlaySound, Vibration, Animation, FastInput and Language; the toggle
	 * buttons write their keys back with commit.
	 */
	SharedPreferences preferences;
	/**
	 * The last clicked tag split on ':'. MakeButtonClick sets it and hands the same array to
	 * handleAction and handleClick, so index 0 is the view kind, index 1 the action, and index 2
	 * onward are the arguments.
	 */
	String[] labels;
	/**
	 * Set in onCreate. Every getIdentifier lookup of a view, layout, string or drawable by name
	 * passes it, so the names used in tags and page names resolve against this application's own
	 * resources.
	 */
	private String packageName;
	// used in table view report finance categories list
	private ArrayList rows = new ArrayList<>();
	/**
	 * Drawable resource names offered in the image picker after any images from storage.
	 * createImageButton tags each one with an '@' before the name, and that prefix is what makes
	 * loadDrawable later load the chosen picture as a resource instead of a file.
	 */
	private String[] categoryNames = { "u_automibile", "u_bills", "u_bonus",
			"u_books", "u_car", "u_car_payment", "u_cellular", "u_clothing",
			"u_dentist", "u_dining_out", "u_doctor", "u_electricity",
			"u_games", "u_gasoline", "u_gifts", "u_gifts2", "u_groceries",
			"u_hospital", "u_interest", "u_internet", "u_leisure", "u_loan",
			"u_lotteries", "u_maintanance", "u_medicine", "u_mortgage",
			"u_movies", "u_other_expense", "u_other_income", "u_overtime",
			"u_pet_care", "u_prescriptions", "u_rent", "u_restaurant",
			"u_salary", "u_shopping", "u_sport", "u_telephone", "u_theater",
			"u_transport", "u_traveling", "u_water", "u_work", "u_project" };
	//корневой узел аккаунтов, ветви и листья
	private Account accounts = new Account();
	/**
	 * Roots of the category trees. Their children are the top-level categories that findCategory
	 * walks.
	 */
	//корни категорий расходов и доходов
	private CategoryTree expenseCategories = new CategoryTree();
	/**
	 * Same shape as expenseCategories. Methods that take a type code pick this tree for 1 (for any
	 * value other than 0 in findCategory and findCategoryDepth), and loadIncomeCategories fills it
	 * from the income_categories table.
	 */
	private CategoryTree incomeCategories = new CategoryTree();
	// selected accounts to display statistic data
	private AccountSelection reportAccounts = new AccountSelection();
	private int selectedIndex = 0;
	/**
	 * Holds a category id, not a list position. createPageView sets it to the id whose children
	 * the last category grid listed, or 0 for the top level, and the All button of report and
	 * history grids and the category_edit setup read it as the current grid's category.
	 */
	private int categoryIndex = 0;
	/**
	 * loadReport builds the month queries of report types 2, 3 and 12 only while this is 0.
	 */
	private int pendingIndex = 0;
	private String session = "";
	/**
	 * Which field the comment or date panel is editing. The date panel uses Start or End for the
	 * report bounds; the comment panel uses AccountName, CategoryName, Search, or Comment by
	 * default. SetComment and SetReportDate read it to decide where the result goes.
	 */
	private String selectionMode = "";
	// Active search term for filtering
	private String searchText = "";
	private int currentCategory = 0;
	private int currentArticle = 0;
	/**
	 * Working copies for the account_edit page. handleAction fills them from the chosen account,
	 * the comment and currency panels change them, and SaveAccount passes them to saveAccount.
	 */
	private String accountName = "";
	private String accountCurrency = "";
	/**
	 * ID of the history row being edited, kept as text because updateTransaction and
	 * deleteTransaction bind it as a query argument.
	 */
	private String transactionId = "";
	/**
	 * One of expense_edit, income_edit or balance_edit, copied from the history row tag.
	 * updateTransaction uses it to restore the amount's sign and to treat balance rows as
	 * comment-only edits.
	 */
	private String editMode = "";
	/**
	 * Message text of delete dialogs 5 and 6. handleAction starts it with the row's date, and
	 * showScreen appends the amount or, for expense and income rows, replaces it with the category
	 * name.
	 */
	private String transactionText = "";
	//%Y-%m-%d %H:%M:%S
	private String dateText = "";
	/**
	 * Comment of the entry being made or edited. updateTimestamp clears it for a new entry,
	 * SetComment fills it, and the save methods bind it as a query argument.
	 */
	private String comment = "";
	/**
	 * Account of the edited history row. updateTransaction and deleteTransaction adjust this
	 * account's stored AMOUNT, and the edit pages read its currency from it.
	 */
	private int transactionAccountId = 0;
	/**
	 * Signed VALUE of the edited row, negative for an expense. The edit pages show only its
	 * magnitude, and updateTransaction restores the sign on save.
	 */
	private double amount = 0.0;
	/**
	 * Category id of the edited row. The change-category grids replace it, and updateTransaction
	 * writes it back to ARTICLE.
	 */
	private int articleId = 0;
	/**
	 * These hold "YYYY-MM-DD HH:MM:SS" strings. The "0000" and "9999" prefixes stand for an
	 * unbounded start and end.
	 */
	// filter from string for reports
	private String filterFrom = "";
	// filter to string for reports
	private String filterTo = "";
	private String dateFormat = "";
	/**
	 * Both separators come from DecimalFormatSymbols of the default locale, set in onCreate and
	 * again by applyLocale. Typed amounts contain decimalSeparator, and every parse or SQL value
	 * first swaps it for '.', while formatWithSeparators inserts groupingSeparator for display.
	 */
	private String decimalSeparator = "";
	private String groupingSeparator = " ";
	/**
	 * Set by a long press so the click that follows it is dropped in onClick; cleared again on the
	 * next touch-down.
	 */
	private boolean longPressed = false;
	// locks device sleep
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * showPage reads "expense" or "income" here, with requestAccountId as the account id, and opens
	 * that category page after the main menu; on the splash page an empty value means the layout
	 * is set
	 */
	String requestType = "";
	int requestAccountId = 0;
	/**
	 * Action and argument of a long-pressed repeat key. MakeLongButtonClick stores them before
	 * posting the delayed runnables, which read them back.
	 */
	String pendingAction = "";
	String pendingSubAction = "";
	/**
	 * UiHandler and both runnables are constructed with this activity, so they act on its fields.
	 */
	Handler handler = new UiHandler(this);
	private Runnable historyNavRunnable = new HistoryNavRunnable(this);
	private Runnable dateChangeRunnable = new DateChangeRunnable(this);
	// Active ledger account for operations
	private Account currentAccount = null;
	/**
	 * The account stored as default in preferences, set by loadAll and by SetDefaultAccount. While
	 * it is set, the first forward visit to an expense, income, operations or history account grid
	 * skips the list and uses this account.
	 */
	private Account defaultAccount = null;
	private int updateId = 0;
	private String pendingQuery = "";
	/**
	 * Expanded lists every article of a category report; collapsed merges subcategory totals into
	 * their top category through findParentCategory. ChangeReportCategoryView flips it.
	 */
	private ExpandCollapseMode reportCategoryMode = ExpandCollapseMode.rcmExpande;
	/**
	 * -1 means no drag target; saveIncomeCategory then updates the row in place
	 */
	private int dragIndex = -1;
	private int newAccountState = 0;
	/**
	 * Category picked on an expense or income grid, taken from the digits_panel tag.
	 * saveTransaction and addTransaction refuse 0, so an entry without a category is never stored.
	 */
	private int articleCode = 0;
	/**
	 * Operation typed on the digits panel, e.g. MakeExpense, MakeIncome, MakeBalance or
	 * ChangeTransactionValue, taken from tokens[3] of the digits_panel tag. MakeOperation
	 * dispatches on it, and the keypad cuts decimals only for expense and income.
	 */
	private String currentMode = "";
	/**
	 * Text handed to the comment panel when it opens. handleAction picks it from the field being
	 * edited, and refreshPanel passes it to showCommentInput.
	 */
	private String commentPanelText = "";
	private String restorePath = "";
	//набираемое число
	private String amountText = "";
	/**
	 * Operator waiting for its right operand: +, |, * or /, where '|' is the minus key. It is
	 * empty when none is pending, and updateCalculatorViews shows '|' as a dash.
	 */
	private String pendingOperation = "";
	/**
	 * Result of the last '='. When the digits panel is reached from the calculator,
	 * updateCalculatorState copies it into amountText so the computed value becomes the amount.
	 */
	private String calculatorResult = "";
	/**
	 * The calculator keeps three registers: the memory, the left operand or running result, and
	 * the right operand.
	 */
	private double memory = 0, leftOperand = 0, rightOperand = 0;
	/**
	 * Becomes true once a digit or separator starts a new number, so the next operator knows there
	 * is a fresh right operand; false means the next digit replaces the display.
	 */
	private boolean freshInput = false;
	/**
	 * Set by createFileIfMissing when data.db was just copied from resources. openAndMigrate then
	 * writes the localised currency into every account and clears it.
	 */
	boolean newDatabase = false;
	// result of the last report query
	Cursor cursor = null;
	/**
	 * Pages visited, oldest first. Each entry is a StringPair whose first value is the page name
	 * passed to showPage.
	 */
	//стек вызываемых фрагментов
	private ArrayList screenStack = new ArrayList(0);
	/**
	 * Row offset of the shown history page, a multiple of 5. navigateHistory moves it, and opening
	 * a history list or starting a search resets it to 0.
	 */
	int pageOffset = 0;
	/**
	 * Row count for the current history list from queryTransactionCount. loadHistory derives the
	 * page count from it and navigateHistory uses it as the upper bound.
	 */
	int historyCount = 0;
	/**
	 * Image picker grid, built once by buildImageGrid and reused on every later visit.
	 */
	private TableLayout imageTable = null;
	// Sound feedback toggle
	boolean soundEnabled = true;
	// Vibration feedback toggle
	private boolean vibrationEnabled = true;
	// UI animation toggle
	private boolean animationEnabled = true;
	// Express input mode toggle
	private boolean fastInputEnabled = true;
	MediaPlayer clickSound = null;
	Vibrator vibrator = null;
	/**
	 * Once true, onResume reloads all data through loadData on every return to the activity.
	 */
	public boolean started = false;
	/**
	 * -1 means no account has been shown yet. The first updateFooter(-1) advances it to 0.
	 */
	// индекс выбранного счёта
	int accountIndex = -1;
	/**
	 * Report kind from the BuildReport tag: 1 and 11 are expense and income by category, 2 and 12
	 * by month, and 3 balance by account and month. loadReport picks the query by it and
	 * showReportTable the layout.
	 */
	int reportType = 0;
	/**
	 * Posts the long-press repeat runnables; onTouch removes them from this handler on release or
	 * cancel.
	 */
	Handler uiHandler = new Handler();
	// диалог, отображаемый при миграции данных
	ProgressDialog progressDialog = null;

	static {
		// The library is loaded once when the class is initialised, before any native method
		// declared here can be called.
		System.loadLibrary("chart_api");
	}

	/**
	 * Records an income: the typed amount is added to the current account's stored AMOUNT and
	 * inserted as a positive VALUE, all in one database transaction. Example: AMOUNT 100 and text
	 * "12,5" with separator "," store 12.5 and leave AMOUNT 112.5. Any failure rolls both back and
	 * shows Not saved.
	 */
	private void addTransaction() {
		try {
			// Any '-' typed is dropped, so an income is always stored as a positive value.
			amountText = amountText.replace("-", "");
			database.beginTransaction();
			double newAmount = getAccountAmount(currentAccount.accountId) + 
				Double.valueOf(amountText.replace(decimalSeparator, "."));
			updateAccount(currentAccount.accountId, newAmount);
			Integer newId = nextTransactionId();
			// nextTransactionId gives 0 only after a failed query, and articleCode 0 means no
			// category was chosen. Either case throws, so the AMOUNT update already made is rolled
			// back.
			if (newId == 0) throw new Exception();
			if (articleCode == 0) throw new Exception();
			// ACCOUNT, ARTICLE and PROJECT are quoted text, VALUE is a bare number with '.', and
			// COMMENT and DT are bound to the two '?' placeholders.
			String data = "insert into transactions " +
					"(ID, ACCOUNT, ARTICLE, PROJECT, VALUE, COMMENT, " +
					"DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) " +
					"values (" + newId.toString() + ", '" + 
					String.valueOf(currentAccount.accountId) + "', '" + 
					String.valueOf(articleCode) + "', '" + String.valueOf(0) + "', " +
					normalizeDecimal((amountText)) + 
					", ?, ?, 0, '" + 
					UUID.randomUUID().toString().toUpperCase() + "', '" + currentTimestamp() + "')"; 
			// Binding the comment and date keeps quotes typed in either from breaking the
			// statement.
			database.execSQL(data, new Object[] { comment, dateText });
			database.setTransactionSuccessful();
	    } catch (Exception e) {
	    	Toast.makeText(getApplicationContext(), R.string.Not_saved, Toast.LENGTH_SHORT).show();
	    } finally {
	        // endTransaction commits only when setTransactionSuccessful was reached; otherwise the
	        // AMOUNT change and the insert are both undone.
	        database.endTransaction();
	    }
	}
	
	/**
	 * Erases all information
	 */
	private void clearAllData() {
		// Transactions, projects and both category tables are emptied, and every account keeps its
		// row with AMOUNT 0, all in one transaction. Exceptions are ignored and roll everything
		// back.
		try {
			database.beginTransaction();
			database.execSQL("delete from transactions");
			database.execSQL("update accounts set amount=0");
			database.execSQL("delete from projects");
			database.execSQL("delete from expense_categories");
			database.execSQL("delete from income_categories");
			// loadAll and updateFooter run inside the open transaction, so memory and footer are
			// rebuilt from the emptied tables before the commit.
			loadAll();
			updateFooter(0);
			database.setTransactionSuccessful();
	    } catch (Exception e) {
	    } finally {
	        database.endTransaction();
	    }
	}
	
	/**
	 * Account balance adjustment
	 */
	private void addBalanceAdjustment() {
		// The typed amount is the real balance. The difference to the recorded sum goes in as a
		// TR_TYPE 100 row with ARTICLE -1, and the stored AMOUNT is not changed. Example: recorded
		// 80 and typed 100 insert VALUE 20, while typed 50 inserts -30.
		try {
			database.beginTransaction();
			double recorded = getAccountBalance(currentAccount.accountId);
			double actual = Double.valueOf(amountText.replace(decimalSeparator, "."));
			double difference = actual - recorded;
			Integer id = nextTransactionId();
			// 0 means the id query failed; throwing rolls back and shows Not saved.
			if (id == 0) throw new Exception();

			// formatAmount gives the difference with '.' as separator, so it can stand in the
			// statement as a bare number.
			String data =
					"insert into transactions " +
					"(ID, ACCOUNT, ARTICLE, PROJECT, VALUE, TR_TYPE, COMMENT, " +
					"DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) " +
					"values (" + id.toString() + ", '" +
					String.valueOf(currentAccount.accountId) + "', '" + -1 + "', '" + 0 + "', " +
					formatAmount(difference) + ", " + 100 + 
					", ?, ?, 0, '" + 
					UUID.randomUUID().toString().toUpperCase() + "', '" + currentTimestamp() + "')"; 

			database.execSQL(data, new Object[] { comment, dateText });
	        database.setTransactionSuccessful();
			
	    } catch (Exception e) {
	    	Toast.makeText(getApplicationContext(), R.string.Not_saved, Toast.LENGTH_SHORT).show();
	    } finally {
	        database.endTransaction();
	    }
	}

	/**
	 * Saves the edit page. The row's old VALUE is read first so the account's AMOUNT moves by the
	 * change only, and balance rows only get a new comment. The finally block refreshes the
	 * footer, closes the cursor and ends the transaction, so exceptions are ignored and roll back.
	 */
	private void updateTransaction() {
		Cursor trQuery = null;
		try {
			database.beginTransaction();
			String query;
			query = "select VALUE, RATE, ARTICLE from transactions where ID=?";
			// Only VALUE is used from this row: it is the part the account's AMOUNT already
			// contains.
			trQuery = database.rawQuery(query, new String[] { transactionId });
			trQuery.moveToFirst();
			double oldValue = trQuery.getDouble(0);

			// The edit page shows only the magnitude, so the sign is restored from the kind of
			// row: expenses negative, incomes positive. Example: typed 50 on an expense row
			// becomes -50.
			if (editMode.equalsIgnoreCase("expense_edit") == true) {
				amount = - (Math.abs(amount));
			}
			if (editMode.equalsIgnoreCase("income_edit") == true) {
				amount = Math.abs(amount);
			}
			// Balance rows keep their value and date; only COMMENT and CHANGE_DT change, and
			// AMOUNT is left alone because these rows never entered it.
			if (editMode.equalsIgnoreCase("balance_edit") == true) {
				String data =
						"update transactions SET " +
						"COMMENT=?, " + 
						"CHANGE_DT = '" + currentTimestamp() + "' " +  
						"where ID=?"; 
						
				database.execSQL(data, new Object[] { comment, transactionId });
		        // The return still runs the finally block, which refreshes the footer and ends the
		        // transaction with the commit marked.
		        database.setTransactionSuccessful();
				return;
			}
			// the account's amount follows the change of the value
			updateAccount(transactionAccountId, getAccountAmount(transactionAccountId) + amount - oldValue);
			// VALUE is written with up to eight decimals and '.' as separator; ARTICLE takes
			// articleId, which the change-category grids may have replaced, and comment, date and
			// ID are bound.
			String data =
					"update transactions SET " +
					"VALUE=" + normalizeDecimal(formatPrecise(amount)) + "," +
					" COMMENT=?, " + 
					"ARTICLE = '" + articleId + "', " + 
					"PROJECT = '" + String.valueOf(0) + "', " + 
					"CHANGE_DT = '" + currentTimestamp() + "', " + 
					"DT=? " + 
					"where ID=?"; 

			database.execSQL(data, new Object[] { comment, dateText, transactionId });
            database.setTransactionSuccessful();

		} catch (Exception e) {
        } finally {
	        updateFooter(accountIndex);
	        if (trQuery != null)
	        	trQuery.close();
	        database.endTransaction();
	    }
	}
	
	/**
	 * Soft-deletes the edited row: IS_DELETED becomes 1 with a new CHANGE_DT, and its VALUE is
	 * taken back out of the account's stored AMOUNT, all in one transaction. Example: AMOUNT 480
	 * and a deleted VALUE -50 leave 530. Exceptions are ignored and roll back.
	 */
	private void deleteTransaction() {
		Cursor trQuery = null;
		try {
			database.beginTransaction();
			String query;
			query = "select VALUE, TR_TYPE, STATE, RATE, ARTICLE from transactions where ID=?";
			trQuery = database.rawQuery(query, new String[] { transactionId });
			// An unknown ID leaves the cursor empty, so getInt throws and the whole delete is
			// skipped.
			trQuery.moveToFirst();
			// an expense or income leaves the account's amount; a balance row (TR_TYPE 100) never
			// entered it
			if (trQuery.getInt(1) != 100)
				updateAccount(transactionAccountId, getAccountAmount(transactionAccountId) - trQuery.getDouble(0));
			database.execSQL("update transactions set IS_DELETED=1, CHANGE_DT = '" + 
					currentTimestamp() + "' where ID=?", new Object[] { transactionId });
			database.setTransactionSuccessful();
		} catch (Exception e) {
        } finally {
	        if (trQuery != null)
	        	trQuery.close();
	        database.endTransaction();
	    }
	}

	/**
	 * Loads and creates initial data structures.
	 */
	final void loadData() {
		// The order matters: the legacy XML files fill the in-memory lists that migrate() later
		// copies, then the database is opened and upgraded, and loadAll either reloads those lists
		// from the database or shows a migration dialog instead. The footer then starts at the
		// first account.
		String path = getApplicationContext().getFilesDir() + File.separator;
		loadAccountsXml(path + "accounts.xml");
		loadCategoryTree(path + "expense_categories.xml", expenseCategories);
		loadCategoryTree(path + "income_categories.xml", incomeCategories);
		openAndMigrate(path + "data.db");
		loadAll();
		updateFooter(0);
	}

	/**
	 * Checks if migration is required
	 */
	private boolean needsMigration() {
		Cursor migrate = null;
		try {
			// True only when the MIGRATE row exists and holds 0; a missing row or table throws and
			// gives false, so no migration is offered.
			migrate = database.rawQuery("select VALUE from misc where KEY='MIGRATE'", null);
			migrate.moveToFirst();
			int migrateFlag = migrate.getInt(0);
			if (migrateFlag == 0) {
				return true;
			}
		} catch (Exception e) {
		} finally {
	        if (migrate != null)
	        	migrate.close();
	    }
		return false;
	}

	/**
	 * Sets the history filter to the last month, from the same day a month ago at 00:00:00 to
	 * today at 23:59:59, and resets pageOffset. Example: on March 15 it covers February 15 to
	 * March 15; on March 31 the start is the last day of February.
	 */
	private void computeDateRange() {
		GregorianCalendar calendar = new GregorianCalendar();
		GregorianCalendar calendar1 = new GregorianCalendar(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			00, 00, 00);

		// Calendar.add clamps the day when the earlier month is shorter, which is where the
		// February case comes from.
		calendar.add(Calendar.MONTH, -1);
		GregorianCalendar calendar2 = new GregorianCalendar(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			23, 59, 59);
		// filterFrom comes from the earlier date and filterTo from today, each with month and day
		// padded to two digits.
		filterFrom	= String.valueOf(calendar2.get(Calendar.YEAR)) + "-" + this.padLeft(String.valueOf(calendar2.get(Calendar.MONTH) + 1), "0") + "-" + this.padLeft(String.valueOf(calendar2.get(Calendar.DAY_OF_MONTH)), "0") + " 00:00:00";
		filterTo	= String.valueOf(calendar1.get(Calendar.YEAR)) + "-" + this.padLeft(String.valueOf(calendar1.get(Calendar.MONTH) + 1), "0") + "-" + this.padLeft(String.valueOf(calendar1.get(Calendar.DAY_OF_MONTH)), "0") + " 23:59:59";
		pageOffset		= 0;
	}
	
	/**
	 * Applies one calculator operator to two operands; '|' is the minus key and an unknown
	 * operator gives 0. Example: calculate(7, 2, "|") is 5 and calculate(7, 2, "/") is 3.5.
	 */
	private double calculate(double argument1, double argument2, String operation) {
		double result = 0;
		try {
			if (operation.equalsIgnoreCase("+")) {
				result = argument1 + argument2;
			} else if (operation.equalsIgnoreCase("|")) {
				result = argument1 - argument2;
			} else if (operation.equalsIgnoreCase("*")) {
				result = argument1 * argument2;
			} else if (operation.equalsIgnoreCase("/")) {
				result = argument1 / argument2;
			}
		} catch (Exception e) {
			//result 0
		}
		return result;
	}

	/**
	 * Returns the list position of categoryId among the children of articleId, or among the top
	 * categories when articleId is 0. The result is -1 when type is neither Expense nor Income or
	 * when the parent is not found; the edit page shows it plus one.
	 */
	private int findCategoryIndex(String type, int articleId,
			int categoryId) {
		int catType = -1;
		int categoryIndex = -1;
		if (type.equalsIgnoreCase("Expense")) {
			catType = 0;
		} else if (type.equalsIgnoreCase("Income")) {
			catType = 1;
		}
		if (articleId == 0) {
			if (catType == 0)
				categoryIndex = expenseCategories.indexOfId(categoryId);
			else if (catType == 1)
				categoryIndex = incomeCategories.indexOfId(categoryId);
		} else if (catType != -1) {
			CategoryTree node = findCategory(articleId, catType);
			if (node != null) {
				categoryIndex = node.indexOfId(categoryId);
			}
		}
		return categoryIndex;
	}

	/**
	 * Moves dragIndex, the target position of the edited category, by modifier and clamps it to
	 * the visible children of articleId. The result is the new position, or -1 when the step was
	 * clamped. Example: with 4 visible siblings, dragIndex 3 plus 1 is held at 3 and -1 is
	 * returned.
	 */
	private int moveCategorySelection(String type, int articleId,
			int previousIndex, int modifier) {
		int catType = -1;
		CategoryTree tree = null;
		int index = -1;
		if (type.equalsIgnoreCase("Expense")) {
			catType = 0;
			tree = expenseCategories;
		}
		if (type.equalsIgnoreCase("Income")) {
			catType = 1;
			tree = incomeCategories;
		}
		// articleId 0 means the category sits at the top level, so the tree's own top list bounds
		// the move.
		if (articleId == 0) {
			dragIndex+= modifier;
			if (dragIndex > tree.countVisible() - 1) {
				dragIndex = tree.countVisible() - 1;
			} else if (dragIndex < 0) {
				dragIndex = 0;
			} else {
				index = dragIndex;
			}
		} else {
			CategoryTree node = findCategory(articleId, catType);
			dragIndex += modifier;
			if (dragIndex > node.countVisible() - 1) {
				dragIndex = node.countVisible() - 1;
			} else if (dragIndex < 0) {
				dragIndex = 0;
			} else {
				index = dragIndex;
			}
		}
		return index;
	}

	/**
	 * Returns the next sort order under the given parent; 1 when there is none yet.
	 */
	private int nextSortOrder(String table, String sortField,
			int categoryId) {
		Cursor topOrder = null;
		int sortOrder = 0;
		try {
			// A categoryId of 0 or less counts as the top level, matching the PARENT_ID 0 stored
			// for top rows.
			if (categoryId > 0) {
				// max(ORDER_ID)+1 under the parent: siblings at 0, 1 and 2 give 3.
				topOrder = database.rawQuery("select max(" + sortField + ")+1 from " +
						table + " where PARENT_ID=" + 
						String.valueOf(categoryId), null);
			}
			else {
				topOrder = database.rawQuery("select max(" + sortField + ")+1 from " +
						table + " where PARENT_ID=0", null);
			}
			if (topOrder.getCount() == 0) return 1; 
			topOrder.moveToFirst();
			if (topOrder.isNull(0)) return 1;
			sortOrder = topOrder.getInt(0);
		} catch (Exception e) {
		} finally {
	        if (topOrder != null)
	        	topOrder.close();
	    }
		// 0 comes back only when the query throws.
		return sortOrder;
	}

	/**
	 * Counts Account and CategoryTree entries whose deleted flag is 0; other objects are not
	 * counted. Page sizes, the More button and the choice of actions set all depend on this count.
	 */
	private int countVisibleItems(ArrayList list) {
		int visibleCount = 0;
		for (int i = 0; i < list.size(); i++) {
			Object currentItem = list.get(i);
			if (currentItem instanceof CategoryTree) {
				if (((CategoryTree) currentItem).deleted == 0) {
					visibleCount++;
				}
			}
			if (currentItem instanceof Account) {
				if (((Account) currentItem).deleted == 0) {
					visibleCount++;
				}
			}
		}
		return visibleCount;
	}

	/**
	 * Depth-first search below v for the first child whose id equals the id resource called name;
	 * v itself is not tested. Returns null when nothing matches, so callers either check for null
	 * or let the cast or call throw into their catch.
	 */
	private View findViewByName(View v, String name) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {

				View child = vg.getChildAt(i);
				// The id is resolved again for each child; a name with no id resource resolves to
				// 0.
				if (child.getId() ==
					getResources().getIdentifier(name,
					"id", packageName)) {
					return child;
				}
				if (child instanceof ViewGroup) {
					child = findViewByName(child, name);
					if (child != null) {
						return child;
					}
				}
			}
		}
		return null;
	}

	private int m_currentPos2 = 0;

	int m_checkpoint = 0;
	
	/**
	 * Builds one page of up to six item buttons, each with its caption in the row below, then a
	 * row of control buttons and a row of their captions. inList must hold at least startIndex +
	 * visibleCount entries, or get() throws. A visibleCount outside 0..6 adds no item rows at all.
	 */
	private View buildButtonTable( ArrayList inList, int startIndex, int visibleCount, String groupName, int value, String action, int id )
	{
	    // Everything goes into one TableLayout: item rows with caption rows below them, then the
	    // control row and its caption row.
	    TableLayout localTableLayout = new TableLayout(this);
	    localTableLayout.setPadding( 0, 0, 0, 0);
	    localTableLayout.setId( R.id.Form );
	    
	    // ButtonSize is in dp; item and control buttons share this square size with 5 dp margins
	    // on each side.
	    int buttonSize = getResources().getInteger(R.integer.ButtonSize);
	    int iconSize = dpToPx(buttonSize);
	    TableRow.LayoutParams paramButton = new TableRow.LayoutParams(iconSize, iconSize);
	    
	    //set margins for buttons
	    paramButton.leftMargin = dpToPx( 5 );
	    paramButton.rightMargin = dpToPx( 5 );
	    
	    MeButton localPriviewButton;
	    TextView opt;
	    Drawable d;
	    
	    // Six items go in two rows of three, five in a row of two then three, and four in two rows
	    // of two.
	    if( visibleCount == 6 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	// Items are taken by position from startIndex without checking the deleted flag; the
	    	// loaders order rows by IS_DELETED, so visible entries come before deleted ones in
	    	// each list.
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
		    addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			addTextCell( tableRow, inList.get(startIndex + 2), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
		    addButton( tableRow, inList.get( startIndex + 4 ), paramButton, groupName, action, startIndex + 4, value, id );
		    addButton( tableRow, inList.get( startIndex + 5 ), paramButton, groupName, action, startIndex + 5, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );
			addTextCell( tableRow, inList.get( startIndex + 4 ), action );
			addTextCell( tableRow, inList.get( startIndex + 5 ), action );		    	
	    }
	    if( visibleCount == 5 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
		    addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
		    addButton( tableRow, inList.get( startIndex + 4 ), paramButton, groupName, action, startIndex + 4, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 2 ), action );
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );
			addTextCell( tableRow, inList.get( startIndex + 4 ), action );		    	
	    }
	    if( visibleCount == 4 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
		    addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 2 ), action );
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );		    	
	    }
	    // Three or fewer items fit in a single row with one caption row below.
	    if( visibleCount == 3 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
		    addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			addTextCell( tableRow, inList.get(startIndex + 2), action );		    	
	    }
	    if( visibleCount == 2 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );		    	
	    }
	    if( visibleCount == 1 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );		    	
	    }
	    // With nothing to show, a single 243 dp "No data" cell takes the place of the grid.
	    if( visibleCount == 0 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			opt = new TextView( this );
		    opt = styleTextView( opt );
	    	opt.setHeight( dpToPx( 243 ) );
	    	opt.setText( R.string.No_data );
	    	opt.setTextSize( getResources().getInteger(R.integer.TextSize) );
			tableRow.addView( opt );
	    }
	    	    
	    //build control row
	    TableRow controlButtons = new TableRow(this);
	    controlButtons.setGravity(Gravity.CENTER_HORIZONTAL);
	    localTableLayout.addView( controlButtons );
	    
	    localPriviewButton = new MeButton(this);
	    localPriviewButton.setText(R.string.Back);
	    
	    localPriviewButton = styleButton( localPriviewButton );
	    
	    d = getResources().getDrawable( R.drawable.back );
	    localPriviewButton.setImageDrawable( d );
	    
	    // Tags follow the pattern "MainButton:<action>:<argument>". The Back button carries no
	    // argument.
	    localPriviewButton.setTag( "MainButton:PreviousPage" );
	    controlButtons.addView( localPriviewButton, paramButton );
	    
	    // Reports and export grids add a button whose argument 0 stands for every account;
	    // handleAction's SetReportAccount reads 0 that way.
	    if( groupName.startsWith("AccountsForReportsPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText(R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( groupName.startsWith("AccountsForExportPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText(R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // The History account page shows "All" only when more than one account is visible. The
	    // caption condition further down must stay the same.
	    if( groupName.startsWith("AccountsForHistoryPage") && visibleCount > 1 )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.All );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // On the account setup grid this New button opens the demo page.
	    if( groupName.startsWith("AccountsForSetupPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.account_add );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:MakeNewWindow:demo" );
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( (groupName.startsWith("ExpenseCategoryForReportPage") ) || (groupName.startsWith("IncomeCategoryForReportPage") ) ||
	    		(groupName.startsWith("ExpenseCategoryForHistoryPage") ) || (groupName.startsWith("IncomeCategoryForHistoryPage") ) )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.All );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    // Category pages carry categoryIndex as the argument of their "All" button.
		    localPriviewButton.setTag( "MainButton:" + action + ":" + String.valueOf( categoryIndex ) );
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( (groupName.startsWith("ExpenseCategoryForSetupPage") ) || (groupName.startsWith("IncomeCategoryForSetupPage") ) )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.Actions );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.actions );
		    localPriviewButton.setImageDrawable( d );
		    
		    // A value of 0 picks the first actions set. Otherwise the set depends on whether
		    // inList has any visible item: set 3 when it has none, set 2 when it has some.
		    if( value == 0 )
		    {
		    	if( groupName.startsWith("ExpenseCategoryForSetupPage") )
		    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions1" );
		    	else
		    		localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions1" );
		    }
		    else
		    {
		    	if( countVisibleItems( inList ) == 0 )
		    	{
		    		if( groupName.startsWith("ExpenseCategoryForSetupPage") )
			    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions3" );
		    		else
		    			localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions3" );
		    	}
		    	else
		    	{
		    		if( groupName.startsWith("ExpenseCategoryForSetupPage") )
			    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions2" );
		    		else
		    			localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions2" );
		    	}
		    }
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // "More" appears while over six visible items remain from startIndex. For example, 14
	    // visible items with startIndex 6 leave 8, so it shows. With group "G" and value 3 its tag
	    // is "MainButton:MakeNewWindow:G_3_12", asking for the page that starts at 12.
	    if( countVisibleItems( inList ) - startIndex > 6 )
	    {
	    	localPriviewButton = new MeButton(this);
	 	    localPriviewButton.setText( "More" );
	 	    
	 	    localPriviewButton = styleButton( localPriviewButton );
	 	    
	 	    d = getResources().getDrawable( R.drawable.more );
	 	    localPriviewButton.setImageDrawable( d );
	 	    
	 	    localPriviewButton.setTag( "MainButton:MakeNewWindow:" + 
	 	    		groupName + "_" + Integer.toString( value ) + "_" + Integer.toString( startIndex + 6 ));
	 	    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // Captions are added in the same order as the control buttons. Each group prefix adds at
	    // most one button, so the two rows line up only while every caption condition matches its
	    // button condition.
	    TableRow text_items = new TableRow(this);
	    text_items.setGravity(Gravity.CENTER_HORIZONTAL);
	    text_items.setMinimumHeight( dpToPx( 30 ) );
	    localTableLayout.addView( text_items );
	    
	    // Back's caption always comes first, matching the button order.
	    opt = new TextView( this );
        opt = styleTextView( opt );
        opt.setText( R.string.Back );
        text_items.addView( opt );
	    
	    if( groupName.startsWith("AccountsForSetupPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.New );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("AccountsForReportsPage") || groupName.startsWith("AccountsForExportPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("ExpenseCategoryForSetupPage") || groupName.startsWith("IncomeCategoryForSetupPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.Actions );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("ExpenseCategoryForReportPage") || groupName.startsWith("IncomeCategoryForReportPage") ||
	    		groupName.startsWith("ExpenseCategoryForHistoryPage") || groupName.startsWith("IncomeCategoryForHistoryPage" ))
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("AccountsForHistoryPage") && visibleCount > 1 )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    // Same test as for the More button, which keeps its caption in step.
	    if( countVisibleItems( inList ) - startIndex > 6 )
	    {
	    	opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.More );
		    text_items.addView( opt );
	    }
	    
	    return localTableLayout;
	}
	
    /**
     * Applies the shared caption look: one line, centred, and scrolled as a marquee up to five
     * times when too long, with its text colour taken from the theme.
     */
    private TextView styleTextView( TextView button )
	{
        // TextHeight is in dp, like every integer resource passed to dpToPx here.
        int minScrollHeight = getResources().getInteger(R.integer.TextHeight);
    	
        button.setPadding( dpToPx(4), 0, dpToPx(4), 0 );

        button.setMarqueeRepeatLimit(5);
        button.setEllipsize( TextUtils.TruncateAt.MARQUEE );
        
        int optTextSize = getResources().getInteger(R.integer.TextSize);
    	button.setTextSize(optTextSize);
        
    	int buttonSize = getResources().getInteger(R.integer.ButtonSize);
    	// Captions are no wider than a button, so a long name scrolls instead of widening its
    	// column.
    	button.setMaxWidth( dpToPx(buttonSize) );
        button.setMinHeight(dpToPx( minScrollHeight ));
        // The marquee runs only on a single-line view that is selected; attachClickListeners
        // selects every TextView it meets.
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);

        TypedValue tv = new TypedValue();
		// With resolveRefs set to true, tv.data holds the final colour value rather than a
		// reference.
		getTheme().resolveAttribute(R.attr.main_button_text_color, tv, true);
			
		button.setTextColor( tv.data );

        return button;
	}
	
    /**
     * Gives a button the themed background and stretches its image to fill the whole button.
     */
    private MeButton styleButton( MeButton button )
	{
        TypedValue tv = new TypedValue();
		// main_button_back resolves to a drawable resource, which becomes the button background.
		getTheme().resolveAttribute(R.attr.main_button_back, tv, true);
					 
		// The attribute resolves to a drawable resource, so its resourceId is used rather than
		// data.
		button.setBackgroundResource( tv.resourceId );
		button.setScaleType(ImageView.ScaleType.FIT_XY);
        // Zero padding lets FIT_XY stretch the image to the button edges.
        button.setPadding( 0, 0, 0, 0 );

		return button;
	}		
    
 /**
  * Searches the expense tree when mode is 0 and the income tree otherwise, two levels below each
  * top category. A match among a category's children returns that category. A match one level
  * deeper returns the category when parent is true, and the matching node's parent otherwise. The
  * result is null when nothing matches, and any exception is swallowed and also yields null.
  */
 private CategoryTree findParentCategory( int index, int mode, boolean parent)
	{
	    CategoryTree node = null;
	    try
	    {
	    	ArrayList work_tree;
	    	if( mode == 0 )
	    		work_tree = expenseCategories.children;
	    	else
	    		work_tree = incomeCategories.children;
	    	
	    	// Top categories themselves are never matched, so a top-level id gives null;
	    	// fillReportRows then keeps such rows under their own key.
	    	for( int i = 0; i < work_tree.size(); i ++ )
	    	{
	    		CategoryTree category_node = (CategoryTree)work_tree.get(i);
	    		for( int j = 0; j < category_node.children.size(); j ++ )
	    		{
	    			CategoryTree node2 = ((CategoryTree)category_node.children.get(j));
	    			if( node2.id == index )
	    			{
	    				node = category_node;
	    				return node;
	    			}
	    			for( int k = 0; k < node2.children.size(); k ++ )
	    			{
	    				if( ((CategoryTree)node2.children.get(k)).id == index )
	    				{
	    					if( parent )
	    						node = category_node;
	    					else
	    						node = node2;
	    					return node;
	    				}
	    			}
	    		}
	    	}
	    }
	    catch( Exception ex )
	    {
	    }
	    return node;
	}
 
 /**
  * Returns the first entry in rows whose key equals the key of item, ignoring case, or
  * null when there is none. An entry with a null key throws.
  */
 private ReportItem findReportItem( ReportItem item )
 {
 	ReportItem rec = null;
 	
     for( int i = 0; i < rows.size(); i = i + 1 )
    	 if( ((ReportItem)rows.get(i)).key.equalsIgnoreCase( item.key ) )
 		{
    		 rec = (ReportItem)rows.get(i);
 			break;
 		}
     
 	return rec;
 }

/**
 * Builds an extra WHERE term that matches any listed id in the column named by applier. For
 * example, ids 3 and 7 with "CAT" give "AND ((CAT='3') OR (CAT='7')) ". An empty list yields an
 * empty string, so nothing is added.
 */
private String combineOr( AccountSelection categories, String applier )
{
	int i;
	String result = "";
	
	// categories is an AccountSelection; nodeAt(i) is the i-th selected account, whose id is
	// compared as quoted text.
	for( i = 0; i < categories.count(); i ++ )
	{
		if( i > 0 )
			result = result + " OR ";

		result = result + "(" + applier + "='" + String.valueOf( categories.nodeAt(i).accountId ) + "')";
	}
	
	// result still holds the very same empty literal when the loop added nothing, so this
	// reference comparison is false exactly when the list was empty.
	if( result != "" )
		result = "AND (" + result + ") ";
	
	return result;
}

/**
 * A null account gives the always-true " (1=1) ", so callers can append further AND terms either
 * way.
 */
private String generateAccountSelection( Account account )
{
	if( account != null )
		return " (ACCOUNT='" + String.valueOf( account.accountId ) + "') ";
	else
		return " (1=1) ";
}

/**
 * Fills in the DateFormat resource: %D becomes the day of month without padding and %Y the year.
 * The month name is capitalised for %M and kept all lower case for %m.
 */
private String formatDateString( GregorianCalendar date )
{
	// DateFormat is a string resource holding %D, %Y and either %M or %m as placeholders.
	String d = getResources().getString(R.string.DateFormat);

	boolean capital = (d.indexOf("%M") != -1);		
		
	d = d.replace( "%D", String.valueOf( date.get(Calendar.DAY_OF_MONTH) ) );          
	d = d.replace( "%Y", String.valueOf( date.get(Calendar.YEAR) ) );
	
    // Calendar months are 0-based, hence the +1 before the name lookup.
    String month = getMonthName( date.get(Calendar.MONTH) + 1 ).toLowerCase();
    
    if( capital )
    	month = month.toUpperCase().substring(0, 1) + month.substring(1, month.length());
    
    if( capital )
    	d = d.replace( "%M", month );
    else
    	d = d.replace( "%m", month );
	
	return d;
}

/**
 * Returns an inclusive " and DT>=... and DT<=..." clause in "YYYY-MM-DD HH:MM:SS" form with
 * 24-hour time. DT is compared as text, so the range matches by time only while every field has a
 * fixed width and stored values use the same layout.
 */
private String dateRange( GregorianCalendar begin, GregorianCalendar end )
{
	return " and DT>='" + String.valueOf( begin.get(Calendar.YEAR) ) + "-" + padLeft( String.valueOf( begin.get(Calendar.MONTH) + 1 ), "0" ) + "-" +
							   padLeft( String.valueOf( begin.get(Calendar.DAY_OF_MONTH) ), "0" ) + " " +
							   padLeft( String.valueOf( begin.get( Calendar.HOUR_OF_DAY ) ), "0" ) + ":" +
							   padLeft( String.valueOf( begin.get( Calendar.MINUTE ) ), "0" ) + ":" +
							   padLeft( String.valueOf( begin.get( Calendar.SECOND ) ), "0" ) + 
									"' and DT<='" + String.valueOf( end.get(Calendar.YEAR) ) + "-" + padLeft( String.valueOf( end.get(Calendar.MONTH) + 1 ), "0" ) + "-" +
											          padLeft( String.valueOf( end.get(Calendar.DAY_OF_MONTH) ), "0" ) + " " +
											          padLeft( String.valueOf( end.get( Calendar.HOUR_OF_DAY ) ), "0" ) + ":" +
											          padLeft( String.valueOf( end.get( Calendar.MINUTE ) ), "0" ) + ":" +
											          padLeft( String.valueOf( end.get( Calendar.SECOND ) ), "0" ) + 
									"'";
}

/**
 * Returns to an earlier page and drops the pages above it. On a stack of 5, pos 1 shows index 3,
 * and pos 0 always goes to index 0. A pos above size - 1 gives a negative index and throws.
 */
private void popPageFromScreenStack( int pos )
{
	if( currentScreenName().equalsIgnoreCase("images_selection") )
	{
		// The image page's scroller is emptied before that page is left.
		ScrollView scroller = (ScrollView) findViewByName( findViewById(R.id.MainLayout), "ImageScroll" );
		scroller.removeAllViews();		
	}
	// pos counts back from the top of the stack; 0 returns to the first page
	if( pos == 0 )
		pos = 0;
	else
		pos = screenStack.size() - pos - 1;
	// showPage pushes the page again, so trimming to pos keeps the older entry at pos, with its
	// original title, and drops everything above it, including that new push.
	showPage( ((StringPair)screenStack.get(pos)).first, "", true );	
	
	trimStack( pos );
}

/**
 * The amount goes into the statement as a bare number, so its text must use a dot and no grouping.
 * The account id is matched as quoted text.
 */
private void updateAccount( int accountIndex, double amount )
{
	database.execSQL( "update accounts SET AMOUNT=" + normalizeDecimal( formatPrecise( amount ) ) + " where ID='" + String.valueOf( accountIndex ) + "'" );
}

	/**
	 * Writes the expense category edit page inside one transaction: a new category is inserted
	 * under parentId after its last sibling, an existing one gets its name and picture updated,
	 * and a changed position rewrites the whole table from the in-memory tree. The caller reloads
	 * the tree afterwards; exceptions are ignored and roll back.
	 */
	private void saveExpenseCategory(int parentId, final int categoryId,
			String categoryName, String imageName) {
		try {

			database.beginTransaction();
			CategoryTree node = null;
			// cat is the parent node; null means the category sits at the top level.
			CategoryTree cat = findCategory(parentId, 0);
			CategoryTree added = findCategory(categoryId, 0);
			if (added == null) {
				// nextMaxId takes max(ID)+1 over all rows, deleted ones included, so a new id
				// never reuses one a deleted category held.
				int i = nextMaxId("expense_categories", "ID");
				int order_id = nextSortOrder("expense_categories", "ORDER_ID",
						parentId);
				// Quotes in the name are doubled for the SQL literal, and OLD_ID -1 marks a row
				// created here rather than migrated from XML.
				database
						.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(i)
								+ ", "
								+ String.valueOf(parentId)
								+ ", '"
								+ categoryName.replaceAll("'", "''")
								+ "', '"
								+ imageName
								+ "', "
								+ "-1"
								+ ", "
								+ "0"
								+ ", '"
								+ UUID.randomUUID().toString().toUpperCase()
								+ "', '"
								+ currentTimestamp()
								+ "', "
								+ String.valueOf(order_id) + ")");
			} else {
				node = added;
				// names starting with "@" are resource keys; keep them unless the shown text was changed
				if (!node.title.startsWith("@") || !categoryName.equals(resolveText(node.title)))
					node.title = categoryName;
				node.picture = imageName;

				// idx is the current position and dragIndex the position chosen on the edit page,
				// where -1 means no move.
				int idx = findCategoryIndex("Expense", parentId, categoryId);
				// moving
				if (dragIndex != -1 && idx != dragIndex)
				{
					if (cat != null)
					{
						// Removing first and then inserting at dragIndex shifts the others: moving
						// position 0 to 2 turns A B C D into B C A D.
						cat.children.remove(idx);
						cat.children.add(dragIndex, node);
					}
					else
					{
						expenseCategories.children.remove(idx);
						expenseCategories.children.add(dragIndex, node);
					}
					// Every row is deleted and re-inserted with ORDER_ID equal to its list
					// position, keeping ids, deleted flags and unique ids, and top rows get
					// PARENT_ID 0. The tree in memory holds every row, so the delete loses
					// nothing.
					database.execSQL("delete from expense_categories");
					for (int i = 0; i < expenseCategories.children.size(); i++) {
						CategoryTree f = (CategoryTree) expenseCategories.children.get(i);
						database
								.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
										+ String.valueOf(f.id)
										+ ", "
										+ String.valueOf(0)
										+ ", '"
										+ f.title.replaceAll("'", "''")
										+ "', '"
										+ f.picture
										+ "', "
										+ String.valueOf(f.oldId)
										+ ", "
										+ String.valueOf(f.deleted)
										+ ", '"
										+ f.uniqueId
										+ "', '"
										+ currentTimestamp()
										+ "', "
										+ String.valueOf(i) + ")");

						// Children keep their own parentId as PARENT_ID and their index within the
						// parent as ORDER_ID; the third level is written the same way.
						for (int c = 0; c < f.children.size(); c++) {
							CategoryTree cc = (CategoryTree) f.children.get(c);
							database
									.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
											+ String.valueOf(cc.id)
											+ ", "
											+ String.valueOf(cc.parentId)
											+ ", '"
											+ cc.title.replaceAll("'", "''")
											+ "', '"
											+ cc.picture
											+ "', "
											+ String.valueOf(cc.oldId)
											+ ", "
											+ String.valueOf(cc.deleted)
											+ ", '"
											+ cc.uniqueId
											+ "', '"
											+ currentTimestamp()
											+ "', "
											+ String.valueOf(c) + ")");
							for (int k = 0; k < cc.children.size(); k++) {
								CategoryTree kk = (CategoryTree) cc.children.get(k);
								database
										.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
												+ String.valueOf(kk.id)
												+ ", "
												+ String.valueOf(kk.parentId)
												+ ", '"
												+ kk.title.replaceAll("'", "''")
												+ "', '"
												+ kk.picture
												+ "', "
												+ String.valueOf(kk.oldId)
												+ ", "
												+ String.valueOf(kk.deleted)
												+ ", '"
												+ kk.uniqueId
												+ "', '"
												+ currentTimestamp()
												+ "', "
												+ String.valueOf(k) + ")");
							}
						}
					}
				}
				else
				{
					// Position unchanged: only NAME, PICTURE and CHANGE_DT are updated, with
					// quotes in the name doubled for the SQL literal.
					String sql = "update expense_categories set NAME='"
							+ node.title.replaceAll("'", "''") + "', PICTURE='" + node.picture
							+ "', CHANGE_DT='" + currentTimestamp()
							+ "' where ID=" + String.valueOf(categoryId);
					database.execSQL(sql);
				}

			}

			database.setTransactionSuccessful();
		} catch (Exception ex) {

		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Inserts a new account or updates an existing one in one transaction. A changed position
	 * rewrites every account row in the new order, reading each stored AMOUNT first so balances
	 * survive the delete. Exceptions are ignored and roll back; the caller reloads with loadAll.
	 */
	private void saveAccount(int accountId, String accountName,
			String currencyId, final String imageName) {
		try {
			// getAccount searches the loaded list; null means the id is new, including 0 from the
			// New path.
			Account account = getAccount(accountId);
			database.beginTransaction();
			if (account == null) {
				int i = nextMaxId("accounts", "ID");
				// ORDER_ID also takes max+1, which places the new account last.
				int order_id = nextMaxId("accounts", "ORDER_ID");
				database
						.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(i)
								+ ", '"
								+ accountName.replaceAll("'", "''")
								+ "', '', '"
								+ currencyId
								+ "', "
								+ "-1"
								+ ", "
								+ "0"
								+ ", '"
								+ UUID.randomUUID().toString().toUpperCase()
								+ "', '"
								+ currentTimestamp()
								+ "', "
								+ String.valueOf(order_id) + ")");
			} else {
				// The in-memory node is changed as well, so the rewrite below writes the new name
				// and currency.
				account.name = accountName;
				account.currency = currencyId;
				int idx = accounts.indexOfId(accountId);
				// moving
				if (dragIndex != -1 && idx != dragIndex) {
					accounts.children.remove(idx);
					accounts.children.add(dragIndex, account);

					// Balances are read before the table is emptied, because afterwards they could
					// no longer be read.
					for (int i = 0; i < accounts.children.size(); i++) {
						Account f = (Account) accounts.children.get(i);
						Cursor cursor = null;
						try {
							cursor = database.rawQuery(
									"select AMOUNT from accounts where ID="
											+ String.valueOf(f.accountId), null);
							cursor.moveToFirst();
							// f.balance holds the AMOUNT only long enough to write it back in the
							// rewrite below.
							f.balance = cursor.getDouble(0);
						} catch (Exception ex) {
						} finally {
							if (cursor != null)
								cursor.close();
							cursor = null;
						}
					}

					database.execSQL("delete from accounts");
					for (int i = 0; i < accounts.children.size(); i++) {
						Account f = (Account) accounts.children.get(i);
						// Every rewritten account gets OLD_ID -1 and an empty PICTURE, and its
						// unique id is forced to upper case.
						database
								.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID, AMOUNT) VALUES ("
										+ String.valueOf(f.accountId)
										+ ", '"
										+ f.name.replaceAll("'", "''")
										+ "', '', '"
										+ f.currency
										+ "', "
										+ String.valueOf(-1)
										+ ", "
										+ String.valueOf(f.deleted)
										+ ", '"
										+ f.uniqueId.toUpperCase()
										+ "', '"
										+ currentTimestamp()
										+ "', "
										+ String.valueOf(i)
										+ ", "
										+ formatAmount(f.balance) + ")");
					}
				} else {
					// Position unchanged: NAME, CURRENCY and CHANGE_DT are updated, while AMOUNT
					// and ORDER_ID stay as they are.
					String sql = "update accounts set NAME='" + accountName.replaceAll("'", "''")
							+ "'" + ", CURRENCY='" + currencyId + "'"
							+ ", CHANGE_DT='" + currentTimestamp() + "'"
							+ " where ID=" + String.valueOf(accountId);
					database.execSQL(sql);
				}

			}

			database.setTransactionSuccessful();
		} catch (Exception ex) {

		} finally {
			database.endTransaction();
		}
	}

	private void fillDialog(Dialog dialog, String title, String message,
			String imageName) {
		ViewGroup layout = (ViewGroup) dialog.findViewById(R.id.toast_layout);
		if (layout != null) {
			((TextView) findViewByName(layout, "DialogText")).setText(message);
			((TextView) findViewByName(layout, "DialogTitle")).setText(title);

			((ImageView) findViewByName(layout, "DialogImage"))
					.setBackgroundDrawable(loadDrawable(imageName));
		}
	}

	/**
	 * Walks the view tree, routing touch, click and long click of every Button, ImageButton and
	 * MeButton to this activity, and selects every TextView so marquee text scrolls. Any exception
	 * ends the walk quietly.
	 */
	private void attachClickListeners(View parent) {
		try {
			if (parent instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) parent;
				for (int i = 0; i < g.getChildCount(); i++) {
					View v = g.getChildAt(i);
					if (v instanceof Button || v instanceof ImageButton
							|| v instanceof MeButton) {
						v.setOnTouchListener(this);
						v.setOnClickListener(this);
						v.setOnLongClickListener(this);
					}
					// A Button is also a TextView, so buttons are selected as well.
					if (v instanceof TextView)
						((TextView) v).setSelected(true);
					if (v instanceof ViewGroup)
						attachClickListeners(v);
				}
			}
		} catch (Exception ex) {
		}
	}

	 // index of category selected on expence category report tab
	 private int expenseCategory = 0;
	 // index of category selected on income category report tab
	 private int incomeCategory = 0;
	
	 /**
	  * 'Expense' or 'Income' for the category being edited, set in handleAction; many lookups turn
	  * it into type code 0 or 1.
	  */
	 private String categoryType = "";
	 /**
	  * Id of the grid the edited category sits in, 0 for the top level.
	  */
	 private int parentCategoryId = 0;
	 /**
	  * Id of the edited category, 0 for a new one. The delete path and openMenuItemFrom read it
	  * after the dialog closes.
	  */
	 private int categoryId = 0;
	 
	/**
	 * Pushes a page name and its breadcrumb title onto screenStack and refreshes the title bar.
	 * name2 is the title text itself, but it is also checked as a resource name.
	 */
	private void addMenuEntry( String name1, String name2 )
	{
		StringPair pair = new StringPair();
		pair.first = name1;

		try
		{
			// getIdentifier returns 0 for a name that is no string resource, so ordinary titles
			// pass through unchanged.
			int id = getResources().getIdentifier(name2, "string", packageName);

			// a title naming the More string resource is cleared; getIdentifier gives 0 for an
			// unknown name, which never matches
			if( id == R.string.More )
				name2 = "";
		}
		catch( Exception e )
		{

		}

		pair.second = name2;
		screenStack.add(pair);
		
		updateTitle();
	}
	
	
	/**
	 * Central page switch. Apart from the splash case it pushes the page, builds its view with
	 * createPageView, swaps it into MainView, fills fields through showScreen and refreshPanel,
	 * and attaches listeners. reverse means going back: it picks the back animation and stops
	 * createPageView's default-account shortcut. Exceptions are swallowed, keeping whatever was
	 * already done.
	 */
	void showPage( String page, String title, boolean reverse )
	{
		try
		{
			
			// A page name that is not a layout resource, such as ExpenseCategoryPage_0_0, gives 0
			// here and takes the general branch, where createPageView builds it.
			int id = getResources().getIdentifier(page, "layout", packageName);
			
			// the splash layout is set and animated only when requestType is empty;
			// StartupRunnable runs 500 ms later either way
			if( id == R.layout.splash )
			{
				if( requestType.length() == 0 )
					setContentView(id);
				
				vv101(preferences.getString(vv100( 12 ), ""), 21);
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_in);
				Handler handler = new Handler();
				
				if( requestType.length() == 0 )
				{
					LinearLayout layout = ( LinearLayout) findViewById(R.id.MainLayout);
					layout.startAnimation(animation);
				}
				handler.postDelayed(new StartupRunnable(this), 500);
				
			}
			else
			{

				// Any keyboard opened by the comment panel is closed before the page changes.
				hideKeyboard();

                // a pending expense/income request opens its category page right after the main menu
                if( page.equalsIgnoreCase( "main_menu" ) && !reverse )
                {
                    // only on a forward visit, so going back to the main menu does not reopen the
                    // request
                    if( requestType.equalsIgnoreCase( "expense" ) )
                 {
                        // updateFooter(0) shows the first account before the request is served.
                        updateFooter(0);
                        // requestAccountId holds the account id; both fields are cleared before
                        // recursing so the request is served once
                        currentAccount = getAccount(requestAccountId);
                        requestType = "";
                        requestAccountId = 0;

                        // the main menu and the accounts page are pushed so going back returns
                        // through them; the main menu page itself is not built here
                        addMenuEntry("main_menu", "");
                        // The account grid gets the Expense text as title, as if it had been
                        // reached through the menu.
                        addMenuEntry("AccountsForExpensePage_0_0", getResources().getString(R.string.Expense));

                        // resolveText turns an '@' account name into its resource text for the
                        // breadcrumb.
                        showPage("ExpenseCategoryPage_0_0", resolveText(currentAccount.name), false);

                        return;
                    }

                    if( requestType.equalsIgnoreCase( "income" ) )
                 {
                        updateFooter(0);
                        currentAccount = getAccount(requestAccountId);
                        requestType = "";
                        requestAccountId = 0;

                        addMenuEntry("main_menu", "");
                        addMenuEntry("AccountsForIncomePage_0_0", getResources().getString(R.string.Income));

                        showPage("IncomeCategoryPage_0_0", resolveText(currentAccount.name), false);

                        return;
                    }

                }


				// This runs before addMenuEntry, so updateCalculatorState still sees the page
				// being left on top of the stack.
				updateCalculatorState( page );
				
	        	addMenuEntry(page, title);
	        	LinearLayout mainView = (LinearLayout) findViewById(R.id.MainView);
	        	// createPageView may push further stack entries itself when the default-account
	        	// shortcut builds a category or history page in place of an account grid.
	        	View view =  createPageView(page, reverse);
	        	// MainView holds a single page; the old one is dropped before the new one is added
	        	if( mainView.getChildCount() > 0 )
	        		mainView.removeViewAt(0);
	        	
	        	TableRow.LayoutParams lp = new TableRow.LayoutParams();
	        	
	        	// WindowTopPadding is in dp and converted to pixels below.
	        	int val = getResources().getInteger(R.integer.WindowTopPadding);
	
	        	// the four panel pages sit flush at the top; other pages get WindowTopPadding in
	        	// dp
	        	if( page.equalsIgnoreCase("calculator") || page.equalsIgnoreCase("digits_panel") || page.equalsIgnoreCase("comment_panel") || page.equalsIgnoreCase("datetime_panel") )
	        		val = 0;
	
	        	lp.topMargin = dpToPx(val);
	        	
	        	mainView.addView(view, lp);
	        	
	        	// showScreen runs once the view is inside MainView, because it finds its fields by
	        	// searching MainLayout.
	        	showScreen( page );
	        	
	        	if( mainView != null )
	        	{
	        		if( animationEnabled )
	        		{
	        			int animId = R.anim.show;
	            		if( reverse )
	            		animId = R.anim.show_back;
	            		
	            		// show and show_back are view animations, and only the new page view is
	            		// animated.
	            		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animId);
	            		view.startAnimation(anim);
	        		}
	        		
		            // Listeners are attached to the whole MainView after every page change,
		            // because each page's views are new objects.
		            attachClickListeners(mainView);
		            refreshPanel(page);
	        	}
			}
        }
		catch( Exception e )
		{

		}
	}
	
	private boolean createFileIfMissing( int rawId, String filename )
	{
		try
		{
			File file = new File(filename);
			
			if( !file.exists() )
			{
				
				// returns true only when the file was absent and copied, and only then sets newDatabase;
				// a copy that throws returns false
				copyRawResource(rawId, filename);
				
				newDatabase = true;
				return true;
			}
			else
				return false;

		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * Fills rootCategory from a legacy XML file: each element child of the root becomes a top
	 * category and each element below it a subcategory, keeping Name unescaped, Image, ID as oldId
	 * and the optional Deleted flag. Returns false for a missing file or any parse error.
	 */
	private boolean loadCategoryTree( String filePath, CategoryTree rootCategory )
	{

		File file = new File( filePath );
		
		// a missing file leaves the tree untouched; once parsing starts the children are cleared
		// first, so a failure midway leaves it partly filled
		if( !file.exists() )
			return false;
		
		try
		{
			rootCategory.children.clear();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// DocumentBuilder parses the whole file into memory before any node is read.
			Document doc = builder.parse(file);
			doc.normalize();
			
			Element rootElement = doc.getDocumentElement();
			
			NodeList children = rootElement.getChildNodes();

			// only element nodes count; whitespace text between tags is skipped
			for( int i = 0; i < children.getLength(); i++ )
			{
				if( children.item(i) instanceof Element )
				{
					Element child = (Element) children.item(i);
					CategoryTree item = new CategoryTree();
					
					item.title = unescapeXml( child.getAttribute("Name" ));
					item.picture = child.getAttribute("Image");
					// getAttribute returns "" for an absent attribute, so a missing ID makes
					// parseInt throw and the whole load returns false
					item.oldId = Integer.parseInt(child.getAttribute("ID"));
					
					if( child.hasAttribute("Deleted")) 
						item.deleted = Integer.parseInt( child.getAttribute("Deleted"));
					
					// only two levels are read here, although findCategory searches three
					if( child.hasChildNodes() )
					{
						NodeList childrenSub = child.getChildNodes();

						for( int j = 0; j < childrenSub.getLength(); j++ )
						{
							if( childrenSub.item(j) instanceof Element )
							{
								Element childSub = (Element) childrenSub.item(j);

								CategoryTree subCategory = new CategoryTree();
								
								subCategory.title = unescapeXml(childSub.getAttribute("Name"));
								subCategory.picture = childSub.getAttribute("Image");
								subCategory.oldId = Integer.parseInt(childSub.getAttribute("ID"));
								
								if( childSub.hasAttribute("Deleted")) 
									subCategory.deleted = Integer.parseInt( childSub.getAttribute("Deleted"));
								
								item.children.add(subCategory);
							}
						}
					}
					
					rootCategory.children.add( item );
				}
			}	
			

	       return true;
			
		}
		catch( Exception e )
		{
			return false;
		}
		
	}
	
	
	/**
	 * Decides whether the MakeNewWindow page named in tokens[2] may open; MakeButtonClick checks
	 * this before calling showPage.
	 */
	private boolean canOpenReport( String[] tokens )
	{
		try
		{
			// only the three report pages need a selected account; too few tokens also return
			// false
			if( ( tokens[2].equalsIgnoreCase("common_report") || tokens[2].equalsIgnoreCase("simple_report_type")
				|| tokens[2].equalsIgnoreCase("comparative_report_type") ) && reportAccounts.count() == 0 )
			{
				// A toast explains the refusal and the current page stays.
				Toast.makeText( getApplicationContext(), R.string.No_data, Toast.LENGTH_SHORT ).show();
				return false;
			}
			else
				return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * returns 0 when the query fails
	 */
	private int nextMaxId( String tableName, String idFieldName )
	{
		int nextId = 0;
		
		Cursor cursor = null;
		try
		{
			// max(ID)+1 on an empty table still yields one row holding NULL, which becomes 1; IDs
			// 1, 2, 7 give 8. table and field names go into the SQL text as they are, so only
			// identifiers from code belong here
			cursor = database.rawQuery("select max(" + idFieldName + ")+1 from " + tableName, null);
			 
			if (cursor.getCount() != 0) 
			{
				cursor.moveToFirst();
		 
				if( !cursor.isNull(0) )
					nextId = cursor.getInt(0);
				else
					nextId = 1;
			}
			else
			{
				nextId = 1;
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
		
		return nextId;
	}
	
	
	private MeButton createImageButton( String imageName, int size )
	{
		MeButton button = null;

		try
		{
		 	// backgroundColor is the theme's history_back colour, the same one MakeButtonPressUp
		 	// restores for image buttons.
		 	button = new MeButton(this);
			button.setBackgroundColor(backgroundColor);
			button.setMaxWidth(size);
			button.setMaxHeight(size);
			button.setScaleType(ImageView.ScaleType.FIT_XY );
	
			// an unknown drawable name makes getDrawable throw, so the method returns null and
			// callers must check for it
			button.setImageDrawable(getResources().getDrawable(
					getResources().getIdentifier(imageName, "drawable",
							packageName)));
			// The '@' in this tag is what makes loadDrawable later treat the chosen picture as a
			// resource rather than a file.
			button.setTag("ImageButton:SetImage:@" + imageName);
			button.setPadding(0, 0, 0, 0);
		}
		catch( Exception e )
		{
			button = null;
		}
		
		return button;
	}
	
	
	/**
	 * Returns the node object itself, so callers that change its fields or children change the
	 * loaded tree.
	 */
	private CategoryTree findCategory( int categoryId, int type )
	{
		CategoryTree category = null;
		
		try
		{
			ArrayList categories = null;
			
			// 0 selects expenses, any other value incomes
			if( type == 0 )
				categories = expenseCategories.children;
			else
				categories = incomeCategories.children;

			// depth-first over three levels, first id match wins; null when none
			for( int i = 0; i < categories.size(); i++ )
			{
	
				category = (CategoryTree) categories.get(i);
	
				if( category.id == categoryId )
					return category;
	
				for( int j = 0; j < category.children.size(); j++ )
				{
					CategoryTree categoryLevel2 = (CategoryTree) category.children.get(j);
	
					if( categoryLevel2.id == categoryId )
						return categoryLevel2;
	
					for( int k = 0; k < categoryLevel2.children.size(); k++ )
					{
						CategoryTree categoryLevel3 = (CategoryTree) categoryLevel2.children.get(k);
	
						if( categoryLevel3.id == categoryId )
							return categoryLevel3;
					}
				}
			}
		}
		catch( Exception e )
		{
			
		}
		
		return null;
		
	}
	
	/**
	 * Runs after SaveCategory and returns to the grid that opened the edit page, skipping the
	 * actions page in between when there was one.
	 */
	private void openActionsPage( )
	{
		String actionName = "";

		if( categoryType.equalsIgnoreCase("Expense"))
			actionName = "expense_actions";

		if( categoryType.equalsIgnoreCase("Income"))
			actionName = "income_actions";


		boolean hasPanel = false;

		// the last stack entry is the current page, so size-2 is the one before it; at least two
		// entries are needed, three when the actions page is found. with five entries index 3 is
		// checked and index 2, the grid, is the target. if categoryType is neither Expense nor
		// Income, actionName stays empty and every page matches
		int index = screenStack.size() - 2;

		if( ((StringPair) screenStack.get( index )).first.startsWith(actionName))
			hasPanel = true;

		int toIndex;

		// when the previous page is the actions page, go back past it as well
		if( hasPanel )
			toIndex = screenStack.size() - 3;
		else
			toIndex = screenStack.size() - 2;

		// the target is read before trimStack changes the stack
		showPage(((StringPair) screenStack.get( toIndex )).first, "", true);

		trimStack( toIndex );
	}
	
	void clampYear( int dir )
	{
		// clamps only on the side moved, keeping year in 0 to 32000: 32000 plus one becomes 32000
		// again
		if( dir < 0 )
		{
			if( year < 0 )
				year = 0;
		}
		else
		{
			if( year > 32000 )
				year = 32000;
		}
	}

	/**
	 * income categories only (findCategory with type 1); a null category means a new row,
	 * otherwise the title and picture are updated, or the whole table is rewritten when dragIndex
	 * moves it
	 */
	private void saveIncomeCategory( int parentId, int categoryId, String title, String picture )
	{
		String sql;
 
		try 
		{
			// every write below is one transaction; an exception skips setTransactionSuccessful,
			// so endTransaction rolls back the insert, the update or the full rewrite
			database.beginTransaction();

			// categoryParent null means the category sits at the top level.
			CategoryTree categoryParent = findCategory( parentId, 1 );
			CategoryTree category = findCategory(categoryId, 1);

			if (category == null )
			{
				// As for expenses, the new row goes after its last sibling; here every value is
				// bound as a query argument.
				int newId = nextMaxId("income_categories", "ID");
				int orderId = nextSortOrder("income_categories", "ORDER_ID", parentId);

				sql = "insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, -1, 0, ?, ?, ?)";
				
				database.execSQL(sql, new Object[] { newId, parentId, title, picture, UUID.randomUUID().toString().toUpperCase(), currentTimestamp(), orderId });
			}
			else
			{
                // a resource-key title is kept unless the shown text was changed
                if( !category.title.startsWith( "@" ) || !title.equals( resolveText(category.title) ) )
				    category.title = title;

				category.picture = picture;

				// i is the current position among the siblings, or -1 when not found.
				int i = findCategoryIndex("Income", parentId, categoryId );

				// moved to another position: rewrite the whole table in the new order
				if (dragIndex != -1 && i != dragIndex)
				{
					if (categoryParent != null )
					{
						// remove then insert shifts the others: moving index 3 to 1 turns A B C D
						// into A D B C
						categoryParent.children.remove(i);
						categoryParent.children.add(dragIndex, category);
					}
					else
					{
						incomeCategories.children.remove(i);
						incomeCategories.children.add(dragIndex, category);
					}

					// rows are rebuilt from the in-memory tree; top level gets PARENT_ID 0 and
					// ORDER_ID equal to its list index, deeper rows take the node's parentId as
					// PARENT_ID and their index within the parent; OLD_ID, IS_DELETED and
					// UNIQUE_ID come from oldId, deleted and uniqueId
					database.execSQL("delete from income_categories");
					
					for( i = 0; i < incomeCategories.children.size(); i++ )
					{
						CategoryTree tree = (CategoryTree) incomeCategories.children.get(i);
						database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, 0, ?, ?, ?, ?, ?, ?, ?)",
								new Object[] { tree.id, tree.title, tree.picture, tree.oldId, tree.deleted, tree.uniqueId, currentTimestamp(), i });
					
						for( int j = 0; j < tree.children.size(); j++ )
						{
							CategoryTree treeChild = (CategoryTree) tree.children.get(j);
							database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[] { treeChild.id, treeChild.parentId, treeChild.title, treeChild.picture, treeChild.oldId, treeChild.deleted, treeChild.uniqueId, currentTimestamp(), j });
						
							for( int k = 0; k < treeChild.children.size(); k++ )
							{
								CategoryTree treeChild2 = (CategoryTree) treeChild.children.get(k);
								database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
										new Object[] { treeChild2.id, treeChild2.parentId, treeChild2.title, treeChild2.picture, treeChild2.oldId, treeChild2.deleted, treeChild2.uniqueId, currentTimestamp(), k });
							}
						
						}
											
					}
				}
				else
				{
					sql = "update income_categories set NAME=?, PICTURE=?, CHANGE_DT=? where ID=?";
					database.execSQL(sql, new Object[] { category.title, category.picture, currentTimestamp(), categoryId });
				}
			}
			
			database.setTransactionSuccessful();
			}
			catch (Exception e) {}
			finally
			{
			
				database.endTransaction();
			}

	}
	
	
	
	/**
	 * Second stage of click handling, after handleAction: report view toggles, report account
	 * colouring, date and time steppers, category position arrows, keypad and calculator keys, and
	 * the digits panel display. Each stepper changes one field by one and lets the normalize
	 * methods carry into the next unit. Exceptions are swallowed.
	 */
	private void handleClick(View view, String[] tokens )
	{
		try
		{
			if( tokens[1].equalsIgnoreCase("ChangeReportCategoryView") )
			{
				if( reportCategoryMode == ExpandCollapseMode.rcmCollapse )
				{
					reportCategoryMode = ExpandCollapseMode.rcmExpande;
					// ReportCategoryMode shows the action the next press takes: Collapse while
					// expanded, Expande while collapsed.
					TextView tv = (TextView) findViewByName( findViewById(R.id.MainLayout),"ReportCategoryMode");
					tv.setText(R.string.Collapse);
				}
				else
				{
					reportCategoryMode = ExpandCollapseMode.rcmCollapse;
					TextView tv = (TextView) findViewByName( findViewById(R.id.MainLayout),"ReportCategoryMode");
					tv.setText(R.string.Expande);
				}
				
				// The table is redrawn from the existing cursor; fillReportRows applies the new
				// mode, so no query runs again.
				showReportTable();
			}
			
			if( tokens[1].equalsIgnoreCase("SetReportAccount"))
			{

				View v = findViewByName( findViewById(R.id.MainLayout), tokens[2] );

				if( v != null )
				{
					// tokens[2] is both the view name and the account id; a non-numeric value
					// throws and the click is ignored
					Account account = getAccount(Integer.valueOf(tokens[2]));
					
					// selected accounts are drawn in negativeColor, others in the theme's button
					// text color
					if( reportAccounts.contains(account))
					{
				    	TextView tv = (TextView) v;
				    	tv.setTextColor(negativeColor);
					}
					else
					{
						TypedValue typedValue = new TypedValue();
						
						Theme theme = getTheme();
						
						theme.resolveAttribute(R.attr.main_button_text_color, typedValue, true);
						
				    	TextView tv = (TextView) v;
				    	tv.setTextColor(typedValue.data);
					}

				}
				
				
			}
			
			// Report date steppers work on year, month and day. normalizeDay(0) then cuts the day
			// to the new month's length, so January 31 plus one month shows February 28 or 29.
			if( tokens[1].equalsIgnoreCase("ReportYearChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					year++;
					clampYear( 1 );
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					year--;
					clampYear(-1);
				}
				
				normalizeDay( 0 );
				updateDateViews();
			}
			
			if( tokens[1].equalsIgnoreCase("ReportMonthChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					month++;
					rollMonth(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					month--;
					rollMonth(-1);
				}
				
				normalizeDay( 0 );
				updateDateViews();
			}
			
			if( tokens[1].equalsIgnoreCase("ReportDayChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					day++;
					normalizeDay(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					day--;
					normalizeDay(-1);
				}
				
				updateDateViews();
			}
			

			// from here the checks form one else-if chain; unmatched tokens fall to the last
			// branch, and CategoryPosChange does not stop the DigitBtn check below
			if( tokens[1].equalsIgnoreCase("MonthChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					month++;
					rollMonth(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					month--;
					rollMonth(-1);
				}

				normalizeDay( 0 );
 				updateDateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("DayChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					day++;
					normalizeDay(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					day--;
					normalizeDay(-1);
				}

				updateDateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("HourChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					hour++;
					normalizeHour(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					hour--;
					normalizeHour(-1);
				}

				updateDateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("MinuteChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					minute++;
					normalizeMinute(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					minute--;
					normalizeMinute(-1);
				}

				updateDateTimeViews();
			}
			else
			{
				if( tokens[1].equalsIgnoreCase("CategoryPosChange"))
				{
					int newPosition;

					// The arrows move dragIndex one place; the new position is stored only when
					// the edit page is saved.
					if( tokens[2].equalsIgnoreCase("+"))
						newPosition = moveCategorySelection( categoryType, parentCategoryId, categoryId, 1 );
					else
						newPosition = moveCategorySelection( categoryType, parentCategoryId, categoryId, -1 );

					// -1 means the category did not move
					if( newPosition != -1 )
					{
						View v = findViewByName( findViewById(R.id.MainLayout), "CategoryPosition");
				
						if( v != null )
						{
							TextView tv = (TextView) v;
							// positions are shown from 1: index 0 shows "1"
							tv.setText(String.valueOf( newPosition + 1));
						}

					}
				}
				// DigitBtn:OP:<key> is the amount keypad: applyCalculatorInput edits amountText,
				// and the display groups digits without padding the fraction.
				if( tokens[0].equalsIgnoreCase("DigitBtn"))
				{
					if( tokens[1].equalsIgnoreCase("OP") )
					{
						applyCalculatorInput(tokens);

						View v = findViewByName( findViewById(R.id.MainLayout), "DigitsValue");

						if( v != null )
						{
							TextView tv = (TextView) v;
							tv.setText( formatWithSeparators( amountText, false ));
						}
					}
				}
				else if( tokens[0].equalsIgnoreCase("CalcDigitBtn") || tokens[0].equalsIgnoreCase("CalcMemoryBtn") || tokens[0].equalsIgnoreCase("CalcOperationBtn") || tokens[0].equalsIgnoreCase("CalcCloseBtn"))
				{
					// All four calculator kinds go to handleCalculatorKey, which reads the key
					// from tokens[2].
					handleCalculatorKey(tokens);
					updateCalculatorViews();
				}
				else
				if( tokens[2].equalsIgnoreCase("digits_panel"))
				{
					// the fourth token is optional; its own try keeps a short token list from
					// skipping the display update
					try 
					{
						// the sign is dropped, the panel edits the magnitude only
						if( tokens[3].equalsIgnoreCase("ChangeTransactionValue"))
							amountText = formatPrecise( Math.abs(amount) );
					}
					catch( Exception e )
					{
						
					}
					
					View v = findViewByName( findViewById(R.id.MainLayout), "DigitsValue");

					if( v != null )
					{
						TextView tv = (TextView) v;
						tv.setText(formatWithSeparators(amountText, false));
						
					}
				}
			}
		}
		catch( Exception e )
		{
			
		}
	}

    /** The account id. */
    private int accountId = 0;
	
	/**
	 * Show screen.
	 *
	 * @param panel the panel to fill
	 */
	private void showScreen(String panel) {
		// Panel names are matched without regard to case.
		if (panel.equalsIgnoreCase("preferences")) {
			// setToggleImage casts each view to MeButton, so the preference page's toggles must be
			// MeButtons.
			setToggleImage("SoundToggleButton", soundEnabled);
			setToggleImage("AnimationToggleButton", animationEnabled);
			setToggleImage("VibrationToggleButton", vibrationEnabled);
			setToggleImage("FastInputToggleButton", fastInputEnabled);
		}
		else if (panel.equalsIgnoreCase("images_selection")) {
			// The cached grid is added to ImageScroll on every visit; popPageFromScreenStack
			// removes it again on leaving, since a view can have only one parent.
			buildImageGrid();
		}
		else if (panel.equalsIgnoreCase("demo")) {
			TextView t = (TextView)findViewById(R.id.HyperLink);
			// LinkMovementMethod makes links in HyperLink clickable.
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (panel.equalsIgnoreCase("about")) {
			TextView t = (TextView)findViewById(R.id.HyperLink);
			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (panel.equalsIgnoreCase("history")) {
			// The history hub resets the filter to the last month before any history list is
			// chosen.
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
			// The raw amountText is shown here without grouping; later keypad presses redraw it
			// with grouping.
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
			// The currency list is parsed from the raw resource on every visit.
			this.fillCurrencyTable();
		}
		else if (panel.equalsIgnoreCase("report1") || panel.equalsIgnoreCase("report2")) {
			// Report pages draw from the cursor loadReport left open.
			this.showReportTable();
		}
		else if (panel.equalsIgnoreCase("common_report")) {
			Cursor cursor = null;

			try { 
	            GregorianCalendar current_date = new GregorianCalendar();
	    		// This is the first statement in the try, so if it throws, every total keeps its
	    		// previous text.
	    		String currency_label = " " + reportAccounts.nodeAt(0).currency;

				GregorianCalendar top_date = new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), 1, 0, 0, 0); 
				// The month runs from the 1st at 00:00:00 to its last actual day at 23:59:59, so a
				// 30-day month ends on the 30th and a 31-day month on the 31st.
				GregorianCalendar bottom_date = new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.getActualMaximum(Calendar.DATE), 23, 59, 59); 

				View t = findViewByName(findViewById(R.id.MainLayout), "Income");
				// Only rows with value>0 count as income here; the expense query below takes
				// value<0, and the month, year and last-month totals take both signs, giving a net
				// figure.
				cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 AND value>0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
		        cursor.moveToFirst();
		        // When no row matches, sum() gives NULL, which getDouble reads as 0.
		        double sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true))+currency_label);
				((TextView)t).setTextColor(positiveColor);

				t = findViewByName(findViewById(R.id.MainLayout), "Expense");
				cursor.close();
				// Expense sums come out negative and are shown with their minus sign.
				cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 AND value<0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
		        cursor.moveToFirst();
		        sum = cursor.getDouble(0);
				((TextView)t).setText(String.valueOf(formatWithSeparators(formatPrecise(sum), true)) + currency_label);
				((TextView)t).setTextColor(negativeColor);
				
				t = findViewByName(findViewById(R.id.MainLayout), "Current_month");
	            cursor.close();
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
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
	            cursor.close();
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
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
	            cursor.close();
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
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
	            cursor.close();
	            cursor = database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND STATE=-1 AND TR_TYPE=0 " + combineOr(reportAccounts, "ACCOUNT") +" AND ARTICLE<>'0' AND TR_TYPE<>'100' " + dateRange(top_date, bottom_date), null);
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
	            cursor.close();
	            cursor =database.rawQuery("select sum(value) as V from transactions where IS_DELETED="+"0"+" AND (STATE=-1 OR STATE=0) " + combineOr(reportAccounts, "ACCOUNT"), null);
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
			 this.filterFrom += "-" + this.padLeft(String.valueOf(date2.get(Calendar.MONTH)+1), "0");
			 this.filterFrom += "-" + this.padLeft(String.valueOf(date2.get(Calendar.DAY_OF_MONTH)), "0");
			 this.filterFrom += " "+"00:00:00";
	
			 this.filterTo = String.valueOf(date3.get(Calendar.YEAR));
			 this.filterTo += "-" + this.padLeft(String.valueOf(date3.get(Calendar.MONTH)+1), "0");
			 this.filterTo += "-" + this.padLeft(String.valueOf(date3.get(Calendar.DAY_OF_MONTH)), "0");
			 this.filterTo += " "+"23:59:59";
			 
			 // With nothing selected, the current account is used, or the only account if there is
			 // exactly one. Otherwise the list stays empty and "Not defined" is shown.
			 if (reportAccounts.count()==0) {
				 if (this.defaultAccount!=null)
					 this.reportAccounts.toggle(this.defaultAccount);
				 else {
					 if (this.accounts.children.size()==1) {
						 Account n = (Account)this.accounts.children.get(0);
						 this.reportAccounts.toggle(n);
					 }
				 }
			 }			 
			 
			 View t = findViewByName(findViewById(R.id.MainLayout), "AccountsList");
			 if (t!=null) {
				 if (reportAccounts.count()>0) {
					 String s = "";
	
					 // Names are listed only when fewer or more accounts are selected than exist;
					 // an equal count shows "All". At most four names are shown, so five selected
					 // gives four names, a newline and "...".
					 if (reportAccounts.count()!=this.accounts.children.size()) {
						 for (int i=0; i<reportAccounts.count(); i++) {
							 if (i>3) {
								 s+="...";
								 break;
							 }
							 
							 s+=resolveText(reportAccounts.nodeAt(i).name);
							 if (i<reportAccounts.count()-1)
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
	        // The setup panels show the chosen category with its parents joined by '-', or All for
	        // 0.
	        View t = findViewByName(findViewById(R.id.MainLayout), "ReportCategory");
	        if (t!=null)
	        	((TextView)t).setText(this.getCategoryName(this.expenseCategory, 0));         	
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
				this.filterFrom += "-" + this.padLeft(String.valueOf(date2.get(Calendar.MONTH)+1), "0");
				this.filterFrom += "-" + this.padLeft(String.valueOf(date2.get(Calendar.DAY_OF_MONTH)), "0");
				this.filterFrom += " "+"00:00:00";
	
				this.filterTo = String.valueOf(date3.get(Calendar.YEAR));
				this.filterTo += "-" + this.padLeft(String.valueOf(date3.get(Calendar.MONTH)+1), "0");
				this.filterTo += "-" + this.padLeft(String.valueOf(date3.get(Calendar.DAY_OF_MONTH)), "0");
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
	
	        // The node looked up by transactionAccountId supplies the currency code shown after the amount.
	        Account node = this.getAccount(this.transactionAccountId);
	        t = findViewByName(findViewById(R.id.MainLayout), "Value");
	        if (t!=null) {
	        	String s = formatWithSeparators(formatPrecise(Math.abs(this.amount)), true) + " " + node.currency;
	        	this.transactionText += "\n"  + s;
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
		        	// For expense and income edits, this replaces whatever transactionText held,
		        	// including the value appended above.
		        	this.transactionText = s;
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

	/**
	 * Applies one calculator key taken from tokens[2]. Any exception, such as amountText not
	 * parsing as a number, is swallowed after the views are refreshed, so fields changed before
	 * the throw keep their new values.
	 */
	private void handleCalculatorKey(String[] tokens) {
		try {
			// "C" clears the entry only while the close button does not read "X"; when it reads
			// "X" the page is popped instead, and no later branch matches "C", so nothing else
			// runs.
			if(tokens[2].equalsIgnoreCase("C")) {
				// CalculatorCloseButton reads X when the display is 0 with nothing pending, as
				// updateCalculatorViews sets it.
				Button b=(Button)findViewByName(findViewById(R.id.MainLayout),"CalculatorCloseButton");
				if(!b.getText().toString().equalsIgnoreCase("X")) {
					amountText="0";
					leftOperand=0;
					rightOperand=0;
					pendingOperation="";
					freshInput=false;
					updateCalculatorViews();
					return;
				}
				else {
					popPageFromScreenStack(1);
				}
			}
			if(tokens[2].equalsIgnoreCase("MC")) {
				// Memory clear leaves the display and both operands untouched.
				memory=0;
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("MR")) {
				if(pendingOperation=="") {
					leftOperand=memory;
				}
				else {
					rightOperand=memory;
					// the recalled number is the right operand, so a following operator chains
					freshInput=true;
				}
				// Memory recall writes the display with formatPrecise, which uses the locale
				// separator like typed numbers.
				amountText=formatPrecise(memory);
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("M+")) {
				// amountText uses the locale separator, so it is swapped for "." before parsing;
				// the same applies to every Double.valueOf on amountText below.
				memory=memory+Double.valueOf(amountText.replace(decimalSeparator, "."));
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("M-")) {
				memory=memory-Double.valueOf(amountText.replace(decimalSeparator, "."));
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("=")) {
				// "=" with no pending operator does nothing. Otherwise the result becomes the new
				// left operand and display, and is also copied into calculatorResult.
				if(pendingOperation.length()!=0) {
					leftOperand=calculate(leftOperand,Double.valueOf(amountText.replace(decimalSeparator, ".")),pendingOperation);
					pendingOperation="";
					rightOperand=0;
					freshInput=false;
					amountText=formatPrecise(leftOperand);
					calculatorResult=amountText;
					updateCalculatorViews();
				}
			}
			else if(tokens[2].equalsIgnoreCase("+")||tokens[2].equalsIgnoreCase("|")||
                    tokens[2].equalsIgnoreCase("*")||tokens[2].equalsIgnoreCase("/")) {
				// The displayed number becomes the right operand. With a pending operator and a
				// freshly typed number, the operations chain: 2 + 3 then "+" sets leftOperand to
				// calculate(2, 3, "+") before the new "+" is stored.
				rightOperand=Double.valueOf(amountText.replace(decimalSeparator, "."));
				if(pendingOperation.length()!=0) {
					if(freshInput) {
						leftOperand=calculate(leftOperand,rightOperand,pendingOperation);
						pendingOperation="";
						rightOperand=0;
						amountText=formatPrecise(leftOperand);
					}
				}
				// Pressing a second operator without typing a number only replaces the pending
				// one, because freshInput is still false and leftOperand is reread from the unchanged
				// display.
				pendingOperation=tokens[2];
				// Reread from amountText after any chaining above, so leftOperand matches what is
				// shown.
				leftOperand=Double.valueOf(amountText.replace(decimalSeparator, "."));
				// The next digit starts a new number instead of appending to the operand just
				// stored.
				freshInput=false;
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("0")||tokens[2].equalsIgnoreCase("1")||tokens[2].equalsIgnoreCase("2")||
					tokens[2].equalsIgnoreCase("3")||tokens[2].equalsIgnoreCase("4")||tokens[2].equalsIgnoreCase("5")||
					tokens[2].equalsIgnoreCase("6")||tokens[2].equalsIgnoreCase("7")||tokens[2].equalsIgnoreCase("8")||
					tokens[2].equalsIgnoreCase("9")) {
				// The first digit after an operator, '=' or clear replaces the display; later
				// digits append.
				if(freshInput==false) {
					amountText="";
					freshInput=true;
				}
				amountText=amountText+tokens[2];
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("DOT")) {
				// A separator typed as the first key gives "0" plus the separator. The indexOf
				// check keeps a number from getting a second separator.
				if(freshInput==false) {
					amountText="0";
					freshInput=true;
				}
				if(amountText.indexOf(decimalSeparator)==-1) {
					amountText=amountText+decimalSeparator;
				}
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("BACKSPACE")) {
				// Deleting the last character resets the display to "0" and ends the fresh input,
				// so the next digit replaces it.
				if(amountText.length()>1) {
					amountText=amountText.substring(0, amountText.length()-1);
				}
				else {
					freshInput=false;
					amountText="0";
				}
				updateCalculatorViews();
			}
		} catch (Exception e) {
			updateCalculatorViews();
		}
	}

    /**
     * Copies a raw resource to a file path in 1 KB chunks. Returns true on success and false on
     * any exception.
     */
    private boolean copyRawResource(int resourceId,String destination) {
        try {
            InputStream inputStream = getResources().openRawResource(resourceId);
            FileOutputStream fileOutputStream = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, and each chunk writes only the bytes
            // actually read.
            while((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The + 0.5 rounds positive values to the nearest pixel: 3 dp at density 1.5 is 4.5, which
     * becomes 5.
     */
    private int dpToPx(double dp) {
        return (int) (dp*getResources().getDisplayMetrics().density+0.5);
    }

    /**
     * Returns the level (1 to 3) at which the category id sits in the expense tree (type 0) or
     * income tree (any other type). Returns 0 when it is not found in the top three levels, or on
     * any exception.
     */
    private int findCategoryDepth(int currentCategory,int type) {
        try {
            ArrayList<CategoryTree> categories;
            if(type==0) {
                categories=expenseCategories.children;
            }
            else {
                categories=incomeCategories.children;
            }
            for(int i=0;i<categories.size();i++) {
                CategoryTree p1=categories.get(i);
                if(p1.id==currentCategory) {
                    return 1;
                }
                for(int j=0;j<p1.children.size();j++) {
                    CategoryTree p2=(CategoryTree)p1.children.get(j);
                    if(p2.id==currentCategory) {
                        return 2;
                    }
                    for(int k=0;k<p2.children.size();k++) {
                        CategoryTree p3=(CategoryTree)p2.children.get(k);
                        if(p3.id==currentCategory) {
                            return 3;
                        }
                    }
                }
            }
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * A name starting with "@" is looked up as a drawable resource of this package by the rest of
     * the name. Otherwise it is decoded from the images folder on external storage. Any failure,
     * including a file that does not decode, returns R.drawable.category.
     */
    private Drawable loadDrawable(String image) {
        try {
            Drawable drawable;
            if(image.startsWith("@")) {
                // The '@' is removed before the lookup, so '@category' finds the drawable called
                // category.
                int id=getResources().getIdentifier(image.replace("@", ""), "drawable", packageName);
                drawable=getResources().getDrawable(id);
            }
            else {//image is a file name in the images folder
                WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                int displayHeightPx=windowManager.getDefaultDisplay().getHeight();
                BitmapFactory.Options options=new BitmapFactory.Options();
                // inTargetDensity copies inDensity before inDensity is set, so it keeps the unset
                // default while only inDensity changes below.
                options.inTargetDensity=options.inDensity;
                options.inDither=true;
                // The source density is chosen from the raw display height. Heights not listed
                // leave the Options default.
                if(displayHeightPx==320||displayHeightPx==400) {options.inDensity=320;}
                if(displayHeightPx==480||displayHeightPx==493||displayHeightPx==1232) {options.inDensity=240;}
                if(displayHeightPx==800||displayHeightPx==854||displayHeightPx==960||displayHeightPx==1024||displayHeightPx==888) {options.inDensity=160;}
                // Files come from an images folder inside the app's own directory on external
                // storage.
                Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator +
                        "MobileEconomist" + File.separator + "images" + File.separator + image, options);
                if(bitmap!=null) {
                    drawable=new BitmapDrawable(bitmap);
                }
                else {
                    throw new Exception();
                }
            }
            return drawable;
        }
        catch (Exception e) {
            Resources r=this.getResources();
            return r.getDrawable(R.drawable.category);
        }
    }

    /**
     * Builds the view for a page name. Generated pages are named Prefix_category_start: tokens[1]
     * is the category id whose children are listed, and tokens[2] is the index of the first item
     * on this page. Any exception returns whatever view was built so far, usually null.
     */
    private View createPageView(String pageName,boolean reaccess) {
        View changeView=null;
        try {
            if(pageName.startsWith("AccountsForSetupPage")) {
                String[] tokens=pageName.split("_");
                // tokens[2] is the start index; account grids do not use tokens[1].
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<Account> accountList=accounts.children;
                // At most six buttons fit on one page. With 14 visible accounts, start 0 shows 6
                // buttons and start 12 shows the remaining 2.
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                // Example: 8 visible accounts and start 6 give 2 buttons, and start 0 gives 6.
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                // Account grids pass value 0 and depth 0, so addButton tags every account with the
                // action plus its id, e.g. MainButton:MakeNewWindow:account_edit:EditAccount:4,
                // which puts the id in tokens[4].
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForSetupPage",0,
                        "MakeNewWindow:account_edit:EditAccount",0);
            }
            else if(pageName.startsWith("AccountsForReportsPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<Account> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForReportsPage",0,
                        "SetReportAccount",0);
            }
            else if(pageName.startsWith("AccountsForExportPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<Account> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForExportPage",0,
                        "SetExportAccount",0);
            }
            else if(pageName.startsWith("ExpenseCategoryForSetupPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                // An id that matches no category falls back to the root list. categoryIndex is
                // updated as a side effect, and the depth for the buttons is computed from it.
                CategoryTree node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                // depth is 0 at the root, 1 for a top category and 2 one level below. addButton
                // lets children drill further only while depth is below 2, so three levels of grid
                // is the deepest.
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                // A node's children list may be null, in which case no buttons are requested.
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForSetupPage",goToCategory,
                        "MakeNewWindow:category_edit:EditExpenseCategory",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForReportPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForReportPage",goToCategory,
                        "SetExpenseCategoryForReport",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForHistoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForHistoryPage",goToCategory,
                        "SetExpenseCategoryForHistory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForReportPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForReportPage",goToCategory,
                        "SetIncomeCategoryForReport",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForHistoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForHistoryPage",goToCategory,
                        "SetIncomeCategoryForHistory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForSetupPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForSetupPage",goToCategory,
                        "MakeNewWindow:category_edit:EditIncomeCategory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForChangePage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForChangePage",goToCategory,
                        "ChangeIncomeCategory",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForChangePage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForChangePage",goToCategory,
                        "ChangeExpenseCategory",depth);
            }
            else if(pageName.startsWith("AccountsForExpensePage")) {
                // On first entry to page 0, a preselected account in defaultAccount skips account
                // selection. It becomes the current account, a menu entry for the next page is
                // added, and that page is built directly. reaccess true forces the account list
                // instead.
                if(pageName.equalsIgnoreCase("AccountsForExpensePage_0_0")&&defaultAccount!=null&&reaccess==false) {
                    currentAccount=defaultAccount;
                    addMenuEntry("ExpenseCategoryPage_0_0",resolveText(defaultAccount.name));
                    // The account grid stays on the stack under the category page, so Back reaches
                    // it with reverse set and then lists the accounts instead of repeating the
                    // shortcut.
                    changeView=createPageView("ExpenseCategoryPage_0_0",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<Account> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    // A chosen account gives
                    // MainButton:MakeNewWindow:ExpenseCategoryPage_0_0:<id>; handleAction sets
                    // currentAccount from tokens[3] before the page opens.
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForExpensePage",0,
                            "MakeNewWindow:ExpenseCategoryPage_0_0",0);
                }
            }
            else if(pageName.startsWith("AccountsForIncomePage")) {
                if(pageName.equalsIgnoreCase("AccountsForIncomePage_0_0")&&defaultAccount!=null&&reaccess==false) {
                    currentAccount=defaultAccount;
                    addMenuEntry("IncomeCategoryPage_0_0",resolveText(defaultAccount.name));
                    changeView=createPageView("IncomeCategoryPage_0_0",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<Account> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForIncomePage",0,
                            "MakeNewWindow:IncomeCategoryPage_0_0",0);
                }
            }
            else if(pageName.startsWith("AccountsForOperationsPage")) {
                if(pageName.equalsIgnoreCase("AccountsForOperationsPage_0_0")&&defaultAccount!=null&&reaccess==false) {
                    currentAccount=defaultAccount;
                    // The operations page gets the default account's name as its breadcrumb title.
                    addMenuEntry("operations",resolveText(defaultAccount.name));
                    changeView=createPageView("operations",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<Account> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForOperationsPage",0,
                            "MakeNewWindow:operations",0);
                }
            }
            else if(pageName.startsWith("AccountsForDefaultPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<Account> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForDefaultPage",0,
                        "SetDefaultAccount",0);
            }
            else if(pageName.startsWith("AccountsForHistoryPage")) {
                if(pageName.equalsIgnoreCase("AccountsForHistoryPage_0_0")&&defaultAccount!=null&&reaccess==false) {
                    currentAccount=defaultAccount;
                    addMenuEntry("history",resolveText(defaultAccount.name));
                    // The history page depends on the date range, so it is computed before the
                    // page is built.
                    computeDateRange();
                    changeView=createPageView("history",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<Account> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForHistoryPage",0,
                            "MakeNewWindow:history",0);
                }
            }
            else if(pageName.startsWith("AccountsForTransferPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<Account> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForTransferPage",0,
                        "SetTransferAccount",0);
            }
            else if(pageName.startsWith("ExpenseCategoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=countVisibleItems(categories);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                // A leaf gives MainButton:MakeNewWindow:digits_panel:MakeExpense:<id>, so
                // handleAction sets currentMode from tokens[3] and articleCode from tokens[4].
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryPage",goToCategory,
                        "MakeNewWindow:digits_panel:MakeExpense",depth);
            }
            else if(pageName.startsWith("IncomeCategoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<CategoryTree> categories;
                CategoryTree node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=countVisibleItems(categories);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryPage",goToCategory,
                        "MakeNewWindow:digits_panel:MakeIncome",depth);
            }
            else {
                // A name without a known prefix is treated as a layout resource name in this
                // package. An unknown name makes the inflate throw, which yields null.
                int resID=getResources().getIdentifier(pageName,"layout",packageName);
                changeView=getLayoutInflater().inflate(resID,null);
            }
        }
        catch (Exception e) {
        }
        return changeView;
    }

	/**
	 * Resets the entry comment and action, and stamps dateText with the current local time in the
	 * "%Y-%m-%d %H:%M:%S" form. Calendar.MONTH is zero-based, hence the + 1.
	 */
	private void updateTimestamp() {
		// Local time is used for the entry's date, while CHANGE_DT uses UTC from currentTimestamp.
		GregorianCalendar gc=new GregorianCalendar();
		comment="";
		dateText=""+gc.get(Calendar.YEAR)+"-"+padLeft(""+(gc.get(Calendar.MONTH)+1),"0")+"-"+
				padLeft(""+gc.get(Calendar.DATE),"0")+" "+padLeft(""+gc.get(Calendar.HOUR_OF_DAY),"0")+":"+
				padLeft(""+gc.get(Calendar.MINUTE),"0")+":"+padLeft(""+gc.get(Calendar.SECOND),"0");
		transactionText="";
	}

	/**
	 * Called after month has been moved by d. It wraps 0 (or less) to 12 of the previous year and
	 * 13 (or more) to 1 of the next. The sign of d decides which wrap is checked.
	 */
	void rollMonth(int d) {
		if(d<0) {
			if(month<1) {
				month=12;
				year--;
				clampYear(-1);
			}
		}
		else {
			if(month>12) {
				month=1;
				year++;
				clampYear(1);
			}
		}
	}

	/**
	 * Keypad input for an amount entry. The two-decimal cut below reads currentMode, which holds
	 * the operation being entered ("MakeExpense" or "MakeIncome").
	 */
	private void applyCalculatorInput(String[] tokens) {
		// A lone "0" never gains further zeros, and the first other digit replaces it, so the
		// amount has no leading zeros.
		if(tokens[2].equalsIgnoreCase("0")&&!amountText.equalsIgnoreCase("0")) {
			amountText=amountText+"0";
		}
		if(tokens[2].equalsIgnoreCase("1")||tokens[2].equalsIgnoreCase("2")||tokens[2].equalsIgnoreCase("3")||tokens[2].equalsIgnoreCase("4")||
				tokens[2].equalsIgnoreCase("5")||tokens[2].equalsIgnoreCase("6")||tokens[2].equalsIgnoreCase("7")||tokens[2].equalsIgnoreCase("8")||
				tokens[2].equalsIgnoreCase("9")) {
			// compareTo 0 means amountText is exactly "0".
			if(amountText.compareTo("0")==0) {
				amountText=tokens[2];
			}
			else {
				amountText=amountText+tokens[2];
			}
		}
		if(tokens[2].equalsIgnoreCase("DOT")) {
			// A second separator is ignored, so the amount stays one number.
			if(amountText.indexOf(decimalSeparator)==-1) {
				amountText=amountText+decimalSeparator;
			}
		}
		if(tokens[2].equalsIgnoreCase("BACKSPACE")) {
			// Deleting the last remaining character leaves "0" rather than an empty amount.
			amountText=amountText.substring(0, amountText.length()-1);
			if(amountText.length()==0) {
				amountText="0";
			}
		}
		// Expense and income amounts keep at most two decimals by truncation, not rounding: with
		// "," as separator, "12,345" becomes "12,34".
		if(currentMode.equalsIgnoreCase("MakeExpense")||currentMode.equalsIgnoreCase("MakeIncome")) {
			int precision=2;
			int decSep=amountText.indexOf(decimalSeparator);
			if(decSep!=-1) {
				if(amountText.length()-(decSep+1)>precision) {
					amountText=amountText.substring(0,decSep+1+precision);
				}
			}
		}
	}

	/**
	 * Copies the file only when the destination does not exist yet. Returns true only if that copy
	 * was made and copyFile reported success. Returns false when the file already exists or on any
	 * exception.
	 */
	private boolean extractFileIfMissing(String file, String destinationPath) {
		try {
			File fileInfo = new File(destinationPath);
			if(!fileInfo.exists()) {
				return copyFile(file, destinationPath);
			}
		}
		catch (Exception ignore) { }
		return false;
	}

	/**
	 * Same text as formatPrecise, but with the locale separator turned into "." so the result
	 * parses regardless of locale.
	 */
	private String formatAmount(double v) {
		String c=formatPrecise(v);
		return c.replace(decimalSeparator,".");
	}

	/**
	 * Name and picture of the category being edited. SetComment and SetImage change them, the save
	 * methods store them, and the delete dialogs show them.
	 */
	private String categoryName = "";
	private String categoryImage = "";

	// Builds the ARTICLE filter for a category together with its sub-categories
	private String buildArticleFilter(int articleId, int type) {
		// An id findCategory does not find adds no filter at all, which is how 0 for All covers
		// every category.
		CategoryTree category = findCategory(articleId, type);
		String filter;
		if (category == null) {
			filter = "";
		} else {
			filter = "";
			if (category.children.size() > 0) {
				// Example: category 4 with children 7 and 8, where 8 has child 9, gives " and
				// (ARTICLE='4' or ARTICLE='7' or ARTICLE='8' or ARTICLE='9')".
				filter = " and (ARTICLE='" + String.valueOf(articleId) + "' or ";
				for (int i = 0; i < category.children.size(); i++) {
					CategoryTree child = (CategoryTree) category.children.get(i);
					if (i > 0) {
						filter = filter + " or ";
					}
					filter = filter + "ARTICLE='" + String.valueOf(child.id) + "'";
					for (int j = 0; j < child.children.size(); j++) {
						filter = filter + " or ARTICLE='" + String.valueOf(((CategoryTree) child.children.get(j)).id) + "'";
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
	
	/**
	 * Redraws the datetime_panel fields after a stepper; fields not on the page are skipped.
	 */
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
	void normalizeDay(int direction) {
		if (direction == 0) {
			// month is 1-based here, hence month - 1 for GregorianCalendar; the day is cut to the
			// month length, so 31 in April becomes 30.
			int actualMaximum = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
			if (actualMaximum < day) {
				day = actualMaximum;
			}
		}
		if (direction < 0 && day < 1) {
			// The month is stepped and normalized before the length is read, so stepping back from
			// January 1 lands on December 31 of the previous year.
			month--;
			rollMonth(-1);
			day = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		// Stepping past the last day starts the next month at day 1: January 31 plus one gives
		// February 1, and December 31 moves into the next year through rollMonth.
		if (direction > 0) {
			int actualMaximum = new GregorianCalendar(year, month - 1, 1, 0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
			if (day > actualMaximum) {
				day = 1;
				month++;
				rollMonth(1);
			}
		}
	}
	
	/**
	 * Second fill pass after showScreen for pages that show editing state: comment input,
	 * calculator, operation setup, and the account and category editors. Exceptions end the pass
	 * quietly.
	 */
	private void refreshPanel(String panel) {
		try {
			// Leaving for the main menu clears commentPanelText, which the comment panel receives when
			// it is opened.
			if (panel.equalsIgnoreCase("main_menu")) {
				commentPanelText = "";
			}
			if (panel.equalsIgnoreCase("comment_panel")) {
				showCommentInput(commentPanelText);
			} else if (panel.equalsIgnoreCase("calculator")) {
				// Opening the calculator clears any pending operator but keeps the operands and
				// memory.
				pendingOperation = "";
				updateCalculatorViews();
			} else {
				if (panel.equalsIgnoreCase("operation_adds")) {
					// operation_adds shows the comment, or a grey Not defined when it is empty,
					// and the entry's date.
					TextView view = (TextView) findViewByName(findViewById(R.id.MainLayout), "CommentField");
					if (view != null) {
						if (comment.length() == 0) {
							view.setText(getResources().getText(R.string.Not_defined).toString());
							view.setTextColor(Color.GRAY);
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
					// Delete controls appear only for an existing account, and its picture follows
					// the currency code, with a general account picture for other codes.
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
					// Delete and position controls appear only for an existing category, so a new
					// one shows no position arrows.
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
					// The position is shown from 1, taken from findCategoryIndex before any arrow
					// press.
					View view = findViewByName(findViewById(R.id.MainLayout), "CategoryPosition");
					if (view != null) {
						((TextView) view).setText(String.valueOf(findCategoryIndex(categoryType, parentCategoryId, categoryId) + 1));
					}
					View view1 = findViewByName(findViewById(R.id.MainLayout), "CategoryImage");
					if (view1 != null) {
						// categoryImage may be a resource name with '@' or a file name;
						// loadDrawable handles both.
						Drawable drawable = loadDrawable(categoryImage);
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
						// Both streams close at the end of input, with the output flushed first so
						// all bytes reach the file.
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
	
	/**
	 * Redraws the date-only panel used for report bounds.
	 */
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
	
	/**
	 * Wraps the hour and carries into the day: 23 plus one becomes 0 on the next day, and 0 minus
	 * one becomes 23 on the day before.
	 */
	void normalizeHour(int direction) {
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
			// updateConfiguration applies the locale to the resources, so later string lookups use
			// it.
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
	
	/**
	 * Refreshes display, pending operator, memory and close button from the calculator fields, so
	 * it can follow any change to them.
	 */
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
			if (memory == 0.0) {
				((TextView) view2).setText("");
			} else {
				((TextView) view2).setText("M=" + formatPrecise(memory));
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
	void normalizeMinute(int direction) {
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
	void navigateHistory(String action) {
		if (action.equalsIgnoreCase("ExpenseHistoryGoForward")) {
			// Forward stops at the last page: with 12 rows the offsets are 0, 5 and 10, and 15 is
			// undone because it passes 11. Back stops at 0.
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(0);
		} else if (action.equalsIgnoreCase("ExpenseHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(0);
		} else if (action.equalsIgnoreCase("IncomeHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(1);
		} else if (action.equalsIgnoreCase("IncomeHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(1);
		} else if (action.equalsIgnoreCase("DepositeHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(2);
		} else if (action.equalsIgnoreCase("DepositeHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(2);
		} else if (action.equalsIgnoreCase("TransferHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(3);
		} else if (action.equalsIgnoreCase("TransferHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(3);
		} else if (action.equalsIgnoreCase("DebtHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(4);
		} else if (action.equalsIgnoreCase("DebtHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(4);
		} else if (action.equalsIgnoreCase("AllHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(-1);
		} else if (action.equalsIgnoreCase("AllHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(-1);
		} else if (action.equalsIgnoreCase("SearchHistoryGoForward")) {
			pageOffset += 5;
			if (pageOffset > historyCount - 1) {
				pageOffset -= 5;
			}
			loadHistory(-2);
		} else if (action.equalsIgnoreCase("SearchHistoryGoBack")) {
			pageOffset -= 5;
			if (pageOffset < 0) {
				pageOffset = 0;
			}
			loadHistory(-2);
		}
	}
	
	final String currentScreenName() {
		// The last element of the stack is the current screen; an empty stack gives "".
		return screenStack.size() > 0 ? ((StringPair) screenStack.get(screenStack.size() - 1)).first : "";
	}
	
	/**
	 * Only the top-level accounts are searched; an unknown id gives null.
	 */
	private String getAccountName(int id) {
		try {
			for (int i = 0; i < accounts.children.size(); i++) {
				Account node = (Account) accounts.children.get(i);
				if (node.accountId == id) {
					return node.name;
				}
			}
		} catch (Exception ex) {}
		return null;
	}
	
	private void search(String searchText) {
		// The text is stored before the screen is shown so the search history screen can read it.
		this.searchText = searchText;
		showPage("search_history", "", false);
	}
	
	/**
	 * Returns the loaded node itself, or null for an unknown id such as 0, which history treats as
	 * all accounts.
	 */
	private Account getAccount(int id) {
		try {
			for (int i = 0; i < accounts.children.size(); i++) {
				Account node = (Account) accounts.children.get(i);
				if (node.accountId == id) {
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
		// Entry 0 never adds a title. Titles join with ' - ' and the leading separator is cut by
		// subSequence(3): with titles A and B the bar reads 'A - B'.
		for (int i = 1; i < screenStack.size(); i++) {
			StringPair screen = (StringPair) screenStack.get(i);
			if (screen.second.length() != 0) {
				text = text + " - " + screen.second;
			}
		}
		// With only the first page on the stack, the bar shows the application name.
		if (screenStack.size() == 1) {
			text = " - " + getResources().getString(R.string.app_name);
		}
		// pages without titles leave the breadcrumb empty
		title.setText(text.length() == 0 ? "" : text.subSequence(3, text.length()));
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
			// A previous handle is closed first, so repeated loadData calls never leave two open.
			if (database != null && database.isOpen())
				database.close();
			
			// Without CREATE_IF_NECESSARY, a missing file throws here and false is returned.
			database = SQLiteDatabase.openDatabase(fullfilename, null, SQLiteDatabase.OPEN_READWRITE);
			
			database.beginTransaction();
			
			int version;
			
			try {
				cursor = database.rawQuery(vv100(14), null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					vv102(cursor.getInt(0), 43);
				}
				cursor.close();
				
				cursor = database.rawQuery("select VALUE from misc where KEY='VERSION'", null);
				cursor.moveToFirst();
				version = cursor.getInt(0);
			} catch (Exception ex) {
				// VERSION is stored as 5 but version is set to 0, so every step runs; steps 5 and
				// 6 then overwrite the stored value with 6 and 7.
				database.execSQL("create table if not exists main.misc('KEY' TEXT,  'VALUE' TEXT)");
				database.execSQL("insert into misc (KEY, VALUE) values ('VERSION', '5')");
				version = 0;
			}
			
			// Upgrade the schema step by step up to version 7
			if (version != 7) {
				if (version == 0) {
					// Each step sets version to the value the next step tests, so a database at
					// any version runs all later steps in order within one transaction.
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
					
					// MIGRATE 0 makes loadAll show dialog 23 instead of loading, and migrate()
					// sets it to 1 when it finishes. MIGRATE2 in the next step works the same way
					// with dialog 25 and migrateData.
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
			
			// When newDatabase is set, every account gets the currency from resolveText("@Currency"), and
			// the flag is cleared so the reset is done once.
			if (newDatabase) {
				database.execSQL("update accounts set CURRENCY='" + resolveText("@Currency") + "'");
				newDatabase = false;
			}
			
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			
			// endTransaction runs only while a transaction is open, so a failure in openDatabase
			// itself does not reach it.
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

  /**
   * Removes every entry above keepIndex and refreshes the title; a keepIndex of -1 empties the
   * stack.
   */
  private void trimStack(int keepIndex) {
    // Trim stack to specified size
    for (int i = screenStack.size() - 1; i > keepIndex; i--) {
      screenStack.remove(i);
    }

    updateTitle();
  }

  /**
   * Moves legacy files from external storage into the app's files directory, copies the bundled
   * database when none exists, then reads the feedback settings and applies the stored language.
   * An exception anywhere skips the remaining steps, settings included.
   */
  void migrateLegacyData(String oldBase) {
    try {
      // Check for data migration, copy and remove old database / data directory
      final String newBase = getApplicationContext().getFilesDir() + File.separator;
      final String oldBase2 = Environment.getExternalStorageDirectory() + File.separator + "MobileEconomist" +
          File.separator + "data" + File.separator;

      File f = new File(oldBase2);

      if (f.exists()) {
        f = new File(oldBase2 + "data.db");

        // Transfer data and remove
        if (f.exists()) {
          if (extractFileIfMissing(oldBase2 + "data.db", newBase + "data.db")) {
            // The old file is deleted only when the copy call returns true. Otherwise it stays for
            // a later attempt.
            f.delete();
          }
        }

        // Transfer data and remove
        f = new File(oldBase2 + "accounts.xml");

        if (f.exists()) {
          if (extractFileIfMissing(oldBase2 + "accounts.xml", newBase + "accounts.xml")) {
            f.delete();
          }
        }

        // Transfer data and remove
        f = new File(oldBase2 + "expense_categories.xml");

        if (f.exists()) {
          if (extractFileIfMissing(oldBase2 + "expense_categories.xml", newBase + "expense_categories.xml")) {
            f.delete();
          }
        }

        // Transfer data and remove
        f = new File(oldBase2 + "income_categories.xml");

        if (f.exists()) {
          if (extractFileIfMissing(oldBase2 + "income_categories.xml", newBase + "income_categories.xml")) {
            f.delete();
          }
        }

        // A directory delete fails while files remain, so the folder survives if any copy failed.
        new File(oldBase2).delete();
      }

      // Runs after the migration step, so a data.db moved from external storage is already in
      // place.
      createFileIfMissing(R.raw.data, newBase + "data.db");
      // Read all preference values
      soundEnabled = preferences.getBoolean("PlaySound", true);
      vibrationEnabled = preferences.getBoolean("Vibration", true);
      animationEnabled = preferences.getBoolean("Animation", true);
      fastInputEnabled = preferences.getBoolean("FastInput", true);
      // Set program language
      applyLocale(preferences.getString("Language", ""));
    } catch (Exception ignored) {
    }
  }

  private String currentTimestamp() {
    // Current time as a UTC timestamp
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Fixed UTC and zero-padded fields keep stored timestamps independent of the device zone and
    // let them sort as plain strings.
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    return formatter.format(new Date());
  }


  /**
   * &amp; is replaced last so that an escaped entity such as &amp;lt; becomes &lt; rather than <.
   */
  private String unescapeXml(String x) {
    // Unescape XML entities
    return (x.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&"));
  }

  private boolean queryTransactionCount(int type) {
    // Count transactions of the given list type into historyCount
    Cursor cursor = null;

    try {
      String sql = "";
      String[] args = null;

      switch (type) {
        case -1:
          // Types -1, 2, 3, 4 and -2 ignore the date and category filters; only 0 and 1 apply
          // both.
          sql =
              "select (select count(*) from transactions where IS_DELETED=0 AND " + generateAccountSelection(currentAccount) + " and ARTICLE<>'0')";

          break;

        case 0:
          // Only rows with VALUE<0 count here and only VALUE>0 in case 1, so zero-valued rows fall
          // in neither.
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND " + generateAccountSelection(currentAccount) + " and VALUE<0 " + buildDateFilter(filterFrom, filterTo) + " and ARTICLE<>'0' " + buildArticleFilter(expenseCategory, 0);

          break;

        case 1:
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND " + generateAccountSelection(currentAccount) + " and VALUE>0 " + buildDateFilter(filterFrom, filterTo) + " and ARTICLE<>'0' " + buildArticleFilter(incomeCategory, 1);

          break;

        case 2:
          // Types 2 and 4 count deposit and debt rows with STATE 0 or 1, by the fixed ARTICLE
          // codes 1 for deposits and 2 or 3 for debts.
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND " + generateAccountSelection(currentAccount) + " and ARTICLE='1'";

          break;

        case 3:
          // Type 3 counts transfers, TR_TYPE 10.
          sql =
              "select (select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=10 AND " + generateAccountSelection(currentAccount) + ")";

          break;

        case 4:
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND " + generateAccountSelection(currentAccount) + " and (ARTICLE='2' OR ARTICLE='3')";

          break;
        case -2:
          // The search text is bound as a parameter and wrapped in %, so it matches anywhere in
          // COMMENT. An empty term matches every row with a non-null comment.
          sql =
                  "select (select count(*) from transactions where IS_DELETED=0 AND " + generateAccountSelection(currentAccount) + " and ARTICLE<>'0' and COMMENT like ?)";
          args = new String[] {"%" + searchText + "%"};
      }

      // An unknown type leaves sql empty. The query then throws, historyCount becomes 0 and false is
      // returned.
      cursor = database.rawQuery(sql, args);
      cursor.moveToFirst();
      historyCount = cursor.getInt(0);
    } catch (Exception e) {
      historyCount = 0;

      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return true;
  }

  private boolean loadAccounts() {
    // Load accounts from the database
    Cursor cursor = null;
    try {
      // The list is cleared before the query, so if it throws, the list stays empty and false is
      // returned.
      accounts.children.clear ();
      // Ordering by IS_DELETED puts visible accounts first.
      cursor =
          database.rawQuery("select " + "ID, NAME, PICTURE, " + "CURRENCY, IS_DELETED, " +
              "ORDER_ID, UNIQUE_ID " + "from accounts order by IS_DELETED, ORDER_ID", null);
      cursor.moveToFirst();

      for (int i = 0; i < cursor.getCount(); i++) {
        // At most one account is ever added: the loop stops once the list is non-empty, so only
        // the first row is kept. With IS_DELETED=0 sorting first, that is the lowest ORDER_ID
        // account that is not deleted, if one exists.
        if (accounts.children.size() > 0) {
          break;
        }

        Account node = new Account();

        // getColumnIndex looks columns up by name, so the select list order does not matter here.
        node.accountId = cursor.getInt(cursor.getColumnIndex("ID"));

        // oldId -1 marks an account loaded from the database rather than from legacy XML.
        node.oldId = -1;
        node.name = cursor.getString(cursor.getColumnIndex("NAME"));
        node.deleted = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
        node.currency = cursor.getString(cursor.getColumnIndex("CURRENCY"));
        node.uniqueId = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));
        accounts.children.add(node);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return true;
  }

	// Fills the history table with one page (5 rows) of transactions of the given type
	private boolean loadHistory(int type) {
		Cursor cursor = null;
		try {
			// HistoryTable and HistoryLabel must be on the page; otherwise the call throws and
			// false is returned.
			LinearLayout layout = (LinearLayout) findViewByName(findViewById(R.id.MainLayout), "HistoryTable");
			layout.removeAllViews();
			TextView label = (TextView) findViewByName(findViewById(R.id.MainLayout), "HistoryLabel");
			if (historyCount == 0) {
				label.setText(getResources().getText(R.string.No_pages));
				return true;
			} else {
				// Page count is historyCount divided by 5, rounded up: 12 rows give 2 full pages plus a
				// remainder of 2, so 3 pages.
				int pages = historyCount / 5;
				int last = historyCount % 5;
				if (last > 0) {
					pages++;
				}
				// pageOffset is the row offset of the page shown, so pageOffset=10 displays as page 3.
				label.setText(getResources().getText(R.string.Page) + " " + String.valueOf(pageOffset / 5 + 1) + " "
						+ getResources().getText(R.string.From) + " " + String.valueOf(pages));
			}
			String q = "";
			String[] args = null;
			switch (type) {
			case 0: {
				// Each list query pages with LIMIT offset, 5 and newest DT first; the filters of
				// types 0 and 1 match those in queryTransactionCount, so the page count fits the
				// rows.
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND "
						+ generateAccountSelection(currentAccount)
						+" and VALUE<0 "
						+ buildDateFilter(filterFrom,filterTo)
						+ " and ARTICLE<>'0' "
						+ buildArticleFilter(expenseCategory, 0)
						+ " ORDER BY DT DESC LIMIT " + String.valueOf(pageOffset) + ", 5";
				break;
			}
			case 1: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND "
						+ generateAccountSelection(currentAccount)
						+" and VALUE>0 "
						+ buildDateFilter(filterFrom,filterTo)
						+ " and ARTICLE<>'0' "
						+ buildArticleFilter(incomeCategory, 1)
						+ " ORDER BY DT DESC LIMIT " + String.valueOf(pageOffset) + ", 5";
				break;
			}
			case 2: {
				// Deposits show the absolute value, and rows with STATE 0 come before closed STATE
				// 1 rows.
				q = "select ID, ARTICLE, abs(VALUE) as VALUE, DT, COMMENT, STATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND "
						+ generateAccountSelection(currentAccount)
						+ " and (ARTICLE='1') ORDER BY STATE ASC, DT DESC LIMIT "
						+ String.valueOf(pageOffset) + ", 5";
				break;
			}
			case 3: {
				q = "select ID, ARTICLE, VALUE as VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=10 AND "
						+ generateAccountSelection(currentAccount)
						+ "ORDER BY DT DESC LIMIT "
						+ String.valueOf(pageOffset) + ", 5";
				break;
			}
			case 4: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND "
						+ generateAccountSelection(currentAccount)
						+ " and (ARTICLE='2' OR ARTICLE='3') ORDER BY STATE ASC, DT DESC LIMIT "
						+ String.valueOf(pageOffset) + ", 5";
				break;
			}
			case -1: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND "
						+ generateAccountSelection(currentAccount)
						+ " and ARTICLE<>'0' ORDER BY DT DESC LIMIT " + String.valueOf(pageOffset) + ", 5";
				break;
			}
			case -2: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND "
						+ generateAccountSelection(currentAccount)
						+ " and ARTICLE<>'0' and COMMENT like ? ORDER BY DT DESC LIMIT "
						+ String.valueOf(pageOffset) + ", 5";
				// The search text is bound as a LIKE argument with % on both sides, so it matches
				// anywhere in COMMENT and is never spliced into the SQL.
				args = new String[] { "%" + searchText + "%" };
				break;
			}
			default:
				break;
			}

			// Any query or row-building exception is caught below and returns false. Rows already
			// added stay in the layout, and the finally block still closes the cursor.
			cursor = database.rawQuery(q, args);
			cursor.moveToFirst();
			TypedValue tv = new TypedValue();
			// history_row_back is a drawable resource used for shaded even rows.
			getTheme().resolveAttribute(R.attr.history_row_back, tv, true);

			for (int i = 0; i < cursor.getCount(); i++) {
				boolean clickable = true;
				RelativeLayout table = new RelativeLayout(this);
				table.setMinimumHeight(dpToPx(getResources().getInteger(R.integer.HistoryRowHeight)));

				// The tag format is "HistoryLine:<1 for shaded even rows, else 0>:<ID>". A
				// ":<kind>_edit" suffix is appended further down.
				String tag = "HistoryLine:";
				if (i % 2 == 0) {
					table.setBackgroundResource(tv.resourceId);
					tag += "1:";
				} else {
					tag += "0:";
				}
				// Column 0 is ID in every query, so the tag ends with the row's id for
				// handleAction.
				tag += String.valueOf(cursor.getInt(0));

				table.setPadding(dpToPx(4.0), dpToPx(1.0), dpToPx(4.0), dpToPx(1.0));

				TextView line = new TextView(this);
				// DT must contain a ':'. Only the first two colon-separated parts are shown.
				// Without a colon the index fails and the load ends with false.
				String[] pair = cursor.getString(3).split(":");
				// A DT ending in 14:05:30 shows as ending in 14:05, so the seconds are dropped.
				line.setText(pair[0] + ":" + pair[1]);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
				line.setTextColor(reportHeaderColor);
				RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				table.addView(line, prms);
								
				String acc="";
				Account current=null;
				// With no account selected, rows from all accounts are listed. Each row then looks
				// up its own account for the name here and for the code suffix on the amount.
				if(currentAccount==null){
					current = getAccount(cursor.getInt(cursor.getColumnIndex("ACCOUNT")));
					acc=resolveText(current.name);
				}
				if(acc.length()==0)
					acc="";
				if(acc.length()!=0){					
					line = new TextView(this);
					line.setText(acc);
					line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
					line.setTextColor(reportHeaderColor);
					prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					prms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					table.addView(line, prms);
				}
				
				line = new TextView(this);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
								
				double val = 0.0;
				// Column 6 is TR_TYPE and column 7 is RATE only in the queries for types 3, -1 and
				// -2, so these indexes are read only for those types. For a transfer, an outgoing
				// (negative) value is shown as is. An incoming value is divided by RATE: VALUE 100
				// at RATE 2 shows 50.
				if ((type == 3)||((type==-1)&&(cursor.getInt(6)==10)) || ((type==-2)&&(cursor.getInt(6)==10))) {
					if(cursor.getDouble(2)<0){
						val=cursor.getDouble(2);
					}else{
						double rate = Double.valueOf(cursor.getString(7));
						val = cursor.getDouble(2) / rate;
					}
				} else {
					val = cursor.getDouble(2);
				}
														
				if ((type == -1) || (type == -2)) {
					if (val < 0.0) {
						line.setTextColor(negativeColor);	
					} else {
						line.setTextColor(positiveColor);
					}
				} else {
					line.setTextColor(reportTextColor);
				}
				// Column 5 is STATE in these queries. STATE 1 marks a closed deposit or debt and
				// greys the amount.
				if (((type == 4) || (type == -1) || (type == -2)) && (cursor.getInt(5) == 1)) {
					line.setTextColor(0xFF777777);
				}
				
				String suffix="";				
				if(currentAccount == null)
					suffix=" "+current.currency;
				
				// The amount keeps its sign and gets two decimals and grouping.
				line.setText(formatWithSeparators(formatPrecise(val),true)+suffix);
				prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				prms.addRule(RelativeLayout.CENTER_VERTICAL);
				prms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				table.addView(line, prms);

				line = new TextView(this);
				// Column 4 is COMMENT in every query; it scrolls as a marquee along the row's
				// bottom edge.
				line.setText(cursor.getString(4));
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
				line.setTextColor(0xFF777777);
				prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				line.setMarqueeRepeatLimit(5);
				line.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				line.setSelected(true);
				line.setSingleLine(true);
				table.addView(line, prms);

				line = new TextView(this);
				line.setTextColor(reportTextColor);
				// txt starts as the raw ARTICLE text and is replaced by a name in the branches
				// below.
				String txt = cursor.getString(cursor.getColumnIndex("ARTICLE"));

				switch (type) {
					case -1: case -2: {
						// STATE other than -1 means a deposit or debt record. ARTICLE "1" is a
						// deposit, matching the type 2 query. Other values are debts, as in type 4
						// with ARTICLE 2 or 3.
						if (cursor.getInt(5) != -1) {
							txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
							if (cursor.getInt(5) == 1) {
								line.setTextColor(0xFF777777);
								txt += " ("+getResources().getText(R.string.Closed)+")";
							}
							if (cursor.getString(1).equalsIgnoreCase("1"))
								tag += ":deposite_edit";
							else
								tag += ":debt_edit";						
						} else {						
							// For ordinary records TR_TYPE picks the kind: 0 is split by sign into
							// expense or income, 10 is a transfer, 100 is a balance entry.
							if (cursor.getInt(6) == 0) {
								if (cursor.getDouble(2) < 0) {
									txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),0);
									tag += ":expense_edit";
								} else {
									txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),1);
									tag += ":income_edit";
								}
							}
							if (cursor.getInt(6) == 10) {
								tag += ":transfer_edit";
								if (cursor.getDouble(2) < 0) {									
									txt = ""+getResources().getText(R.string.Transfer)+" >> "+ getAccountName(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
								} else {
									clickable = false;
									line.setTextColor(0xFF777777);
									txt = ""+getResources().getText(R.string.Transfer)+" << "+ getAccountName(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
								}
							}
							if (cursor.getInt(6) == 100) {
								txt = getResources().getText(R.string.Balance).toString();
								line.setTextColor(reportHeaderColor);
								tag += ":balance_edit";
							}
						}
						break;
					}
					
					case 0: {
						tag += ":expense_edit";
						txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),0);
						break;
					}
					case 1: {
						tag += ":income_edit";
						txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),1);
						break;
					}
					case 2: {
						tag += ":deposite_edit";
						txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
						if (cursor.getInt(5) == 1) {
							line.setTextColor(0xFF777777);
							txt += " ("+getResources().getText(R.string.Closed)+")";
						}
						break;
					}
					case 3: {
						tag += ":transfer_edit";
						if (cursor.getDouble(2) < 0) {									
							txt = ""+getResources().getText(R.string.Transfer)+" >> "+ getAccountName(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
						} else {
							clickable = false;
							line.setTextColor(0xFF777777);
							txt = ""+getResources().getText(R.string.Transfer)+" << "+ getAccountName(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
						}
						break;
					}
					case 4: {
						tag += ":debt_edit";
						txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
						if (cursor.getInt(5) == 1) {
							line.setTextColor(0xFF777777);
							txt += " ("+getResources().getText(R.string.Closed)+")";
						}
						break;
					}
					default:
						break;
				}

				line.setText(txt);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
				line.setMarqueeRepeatLimit(5);
				line.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// The title loses 40 px when the account name shares the row.
				int maxwidth=dpToPx(getResources().getInteger(R.integer.ReportMaxWidth));
				if(currentAccount == null)
					maxwidth -= 40;
				line.setWidth(maxwidth);
				line.setSelected(true);
				line.setSingleLine(true);
				prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				prms.addRule(RelativeLayout.CENTER_VERTICAL);
				prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				table.addView(line, prms);

				// incoming transfers are shown but not editable
				if (clickable) {
					table.setOnTouchListener(this);
					table.setOnClickListener(this);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.height = dpToPx(getResources().getInteger(R.integer.HistoryRowHeight));
				table.setTag(tag);
				layout.addView(table, params);
				cursor.moveToNext();
			}

			return true;

		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	// Reads the accounts file; only the first account element is taken
	private boolean loadAccountsXml(String xmlPath)
	{
		File xmlFile=new File(xmlPath);								
		if (!xmlFile.exists()) {
			return false;
		} else {
			try{
				// The list is emptied before parsing, so a parse error leaves no accounts. A
				// missing file returns earlier and keeps the current list.
				accounts.children.clear();
				DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbF.newDocumentBuilder();
				Document doc = dBuilder.parse(xmlFile);
				doc.normalize();

				Element root = doc.getDocumentElement();
				NodeList nodeList = root.getChildNodes();
				
				for (int i = 0; i < nodeList.getLength(); i++) {						
					// Non-element children such as whitespace text are skipped, so the first
					// element is taken even after indentation.
					if (nodeList.item(i) instanceof Element) {
						if(accounts.children.size()>0)
							break;
						Element content = (Element) nodeList.item(i);
						Account field=new Account();
						field.name=unescapeXml(content.getAttribute("Name"));
						// The Type attribute holds the currency code.
						field.currency=content.getAttribute("Type");
						// ID must parse as an integer, otherwise the whole load returns false.
						// Deleted is optional and is read only when present.
						field.oldId=Integer.parseInt(content.getAttribute("ID"));
    					if (content.hasAttribute("Deleted")) 
    						field.deleted = Integer.parseInt(content.getAttribute("Deleted"));							
										
						accounts.children.add(field);
					}
				}
				
				return true;
				
			}catch(Exception e){
				return false;
			}
		}
	}

	/**
	 * Refreshes the footer for one account: date, currency icon, name, this month's income,
	 * expense and net, and the all-time balance. selectedAccountIndex -1 advances to the next
	 * account, as the footer's account button does. An exception leaves the footer partly updated.
	 */
	void updateFooter(int selectedAccountIndex)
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
    		   ((TextView)(view)).setText(formatDateString(date));
    		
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
                    		 
       		// accountIndex is a position in children, bounded by the visible count; loadAccounts
       		// sorts deleted rows last.
       		Account ac = (Account)accounts.children.get(accountIndex); 
            // иконка валют
       		view = findViewByName(footer, "AccountButton");
    		if (view != null)
    		{               
        		if (ac.currency.equalsIgnoreCase("RUB"))
        			((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_rub));
        		else
        			if (ac.currency.equalsIgnoreCase("EUR"))
        				((MeButton)view).setImageDrawable(getResources().getDrawable(R.drawable.f_eur));
        			else
            			if (ac.currency.equalsIgnoreCase("USD"))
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
			SQL = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value>0 AND ACCOUNT='"+String.valueOf(ac.accountId)+"' and ARTICLE<>'0' "+dateRange(date1, date2);// считаем доходы за период             
	        cursor.close();
	        cursor = database.rawQuery(SQL, null);
	        cursor.moveToFirst();
	        double income = cursor.getDouble(0); 
            
	        SQL = "select sum(value) as V from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND value<0 AND ACCOUNT='"+String.valueOf(ac.accountId)+"' and ARTICLE<>'0' "+dateRange(date1, date2); // считаем расходы за период   
	        cursor.close();
	        cursor = database.rawQuery(SQL, null);
	        cursor.moveToFirst();
	        // An empty sum comes back as NULL, which getDouble reads as 0. abs makes expense
	        // positive, so income 500 with -120 spent gives a sum of 380.
	        double expense = Math.abs(cursor.getDouble(0));

            // sum is the month's net: income minus the positive expense.
            double sum = income - expense;
                                      
            // The balance counts STATE 0 as well as -1, over all dates, so it can differ from
            // income minus expense.
            double balance = getAccountBalance(ac.accountId);
	        
			// значения счетов
			view = findViewByName(footer, "BalanceValue");
    		// Each value shows two decimals, grouping and the account's currency code.
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(balance), true)+" "+ac.currency);
            view = findViewByName(footer, "SumValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(sum), true)+" "+ac.currency);
            view = findViewByName(footer, "ExpenseValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(expense), true)+" "+ac.currency);
            view = findViewByName(footer, "IncomeValue");
    		if (view != null)    		    
    			((TextView)view).setText(formatWithSeparators(formatPrecise(income), true)+" "+ac.currency);
            			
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
    				if (!calculatorResult.equalsIgnoreCase(""))
    					amountText = calculatorResult;   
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
        		CategoryTree item = new CategoryTree();
            	item.id = cursor.getInt(cursor.getColumnIndex("ID"));
            	item.oldId = -1;
            	item.title = cursor.getString(cursor.getColumnIndex("NAME"));	
            	item.deleted = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
            	item.picture = cursor.getString(cursor.getColumnIndex("PICTURE"));
            	// PARENT_ID is kept in the parentId field. ID, PICTURE and UNIQUE_ID go to id,
            	// picture and uniqueId.
            	item.parentId = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));        		
            	item.uniqueId = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));        		
            	
            	// по умолчанию добавляем в общий список категорий расходов
            	if (item.parentId == 0)
            		expenseCategories.children.add(item);
            	else
            	{           		
            		// ищем группу
            		CategoryTree group = findCategory(item.parentId, 0);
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
        		CategoryTree item = new CategoryTree();
            	item.id = cursor.getInt(cursor.getColumnIndex("ID"));
            	item.oldId = -1;
            	item.title = cursor.getString(cursor.getColumnIndex("NAME"));	
            	item.deleted = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
            	item.picture = cursor.getString(cursor.getColumnIndex("PICTURE"));
            	// Same field mapping as for expense categories. The lookup below uses type 1
            	// instead of 0.
            	item.parentId = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));       
            	item.uniqueId = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));        		
            	
            	
            	// по умолчанию добавляем в общий список категорий доходов
            	if (item.parentId == 0)
            		incomeCategories.children.add(item);
            	else
            	{           		
            		// ищем группу
            		CategoryTree group = findCategory(item.parentId, 1);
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
    
	/**
	 * Runs the action confirmed in a dialog; ids match onPrepareDialog: 1 to 4 delete a category,
	 * 5 and 6 a transaction, 7 clears all data.
	 */
	void runConfirmedAction(int id)
	{	    	
        switch (id)
        {
        // Cases 1 to 6 come in pairs that behave the same. Lists are reloaded and reopened only after a
        // successful delete.
        case 1:
        case 2:
        	// Deleting only flags the row, so the reload keeps it with deleted 1 and the grids
        	// stop counting it.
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
        	// deleteTransaction also moves the account's stored AMOUNT back before the footer is
        	// redrawn.
        	deleteTransaction();		        	
			updateFooter(accountIndex);
			popPageFromScreenStack(1);	        				        				        
        	break;
        case 7:
        	clearAllData();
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
                   // An unknown id gives null, leaving no default account.
                   defaultAccount = getAccount(entryId);				        	        	    
                }        
        
        return result;    		
    }
    
	/**
	 * Reads the stored AMOUNT column, which the save methods move with each change;
	 * getAccountBalance sums transactions instead.
	 */
	private double getAccountAmount(int accountId)
	{
		Cursor cursor = null;		
        try
        {
        	double amount = 0;        	
        	// The id is compared as a number here, while updateAccount matches it as quoted text.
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
	
    /**
     * Second migration: moves each account's old ARTICLE '0' balance row into AMOUNT and replaces
     * it with a dated TR_TYPE 100 adjustment, adds a mirror row for every transfer, and gives
     * accounts, categories and projects fresh unique ids. progressDialog must exist, since every
     * phase reports to it.
     */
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
        		// Progress counts accounts in this first phase.
        		for (int i=0; i<accounts.children.size(); i++)
        		{
        			Account item = (Account)accounts.children.get(i);
        			// 1.2.получить транзакцию старой модели                			 
        			if (cursor != null)
        				cursor.close();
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
			            cursor.close();
			            cursor = database.rawQuery(SQL, null);
			            cursor.moveToFirst();
			            			            
						if (cursor.getCount() > 0)
			              balance -= cursor.getFloat(0);
			                								            
			            if (balance != 0.0)
			            {
			            	// 1.4.3.2.вычисляем дату за день до первой транзакции по данному счету
           					cursor.close();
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
			            	
			            	// ARTICLE is written empty and CHANGE_DT gets the same date as DT.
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

			if (cursor != null)
				cursor.close();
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
					// A zero id ends the whole migration through the catch, rolling back all
					// earlier phases.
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
				
					// moveToNext comes after nextTransactionId and the insert, which use their own
					// cursors and leave this one in place.
					cursor.moveToNext();
					progressDialog.setProgress(i);
				}
			}					
        					
			// уникальные идентификаторы и дата изменения для: учётных записей, категорий доходов и расходов, проектов
			cursor.close();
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
			
			cursor.close();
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
			
			cursor.close();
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
			
			cursor.close();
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

	// migration process to database that work with unique transaction IDs
	final boolean migrate() {
		Cursor transactionsCursor = null;
		try {
			database.beginTransaction();
			// migrate expence categories
			int i = 0;
			while (i < expenseCategories.children.size()) {
				CategoryTree exp = (CategoryTree) expenseCategories.children.get(i);
				int oldExpenseId = exp.oldId;

				// insert into database
				int newExpenseId = nextMaxId("expense_categories", "ID");
				database.execSQL(
						"insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(newExpenseId)
								+ ", 0, '"
								+ exp.title.replaceAll("'", "''")
								+ "', '"
								+ exp.picture
								+ "', "
								+ String.valueOf(oldExpenseId)
								+ ", "
								+ String.valueOf(exp.deleted)
								+ ", '"
								+ UUID.randomUUID().toString().toUpperCase()
								+ "', '" + currentTimestamp() + "', "
								+ String.valueOf(i) + ")");
				// The new ID is kept on the node, because the transaction remapping below reads
				// it.
				exp.id = newExpenseId;
				// Subcategories are inserted under the new parent id, with their list index as
				// ORDER_ID.
				int z = 0;
				while (z < exp.children.size()) {
					CategoryTree g = (CategoryTree) exp.children.get(z);
					int subOldId = g.oldId;
					int subNewId = nextMaxId("expense_categories", "ID");
					database.execSQL(
							"insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
									+ String.valueOf(subNewId)
									+ ", "
									+ String.valueOf(newExpenseId)
									+ ", '"
									+ g.title.replaceAll("'", "''")
									+ "', '"
									+ g.picture
									+ "', "
									+ String.valueOf(subOldId)
									+ ", "
									+ String.valueOf(g.deleted)
									+ ", '"
									+ UUID.randomUUID().toString()
											.toUpperCase() + "', '"
									+ currentTimestamp() + "', "
									+ String.valueOf(z) + ")");
					g.id = subNewId;
					z++;
				}
				i++;
			}
			// migrate income categories
			i = 0;
			while (i < incomeCategories.children.size()) {
				CategoryTree inc = (CategoryTree) incomeCategories.children.get(i);
				int oldIncomeId = inc.oldId;

				// insert into database
				int newIncomeId = nextMaxId("income_categories", "ID");
				database.execSQL(
						"insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(newIncomeId)
								+ ", 0, '"
								+ inc.title.replaceAll("'", "''")
								+ "', '"
								+ inc.picture
								+ "', "
								+ String.valueOf(oldIncomeId)
								+ ", "
								+ String.valueOf(inc.deleted)
								+ ", '"
								+ UUID.randomUUID().toString().toUpperCase()
								+ "', '" + currentTimestamp() + "', "
								+ String.valueOf(i) + ")");
				inc.id = newIncomeId;
				int z = 0;
				while (z < inc.children.size()) {
					CategoryTree g = (CategoryTree) inc.children.get(z);
					int subOldId = g.oldId;
					int subNewId = nextMaxId("income_categories", "ID");
					database.execSQL(
							"insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
									+ String.valueOf(subNewId)
									+ ", "
									+ String.valueOf(newIncomeId)
									+ ", '"
									+ g.title.replaceAll("'", "''")
									+ "', '"
									+ g.picture
									+ "', "
									+ String.valueOf(subOldId)
									+ ", "
									+ String.valueOf(g.deleted)
									+ ", '"
									+ UUID.randomUUID().toString()
											.toUpperCase() + "', '"
									+ currentTimestamp() + "', "
									+ String.valueOf(z) + ")");
					g.id = subNewId;
					z++;
				}
				i++;
			}
			// migrate accounts
			i = 0;
			// Accounts get new ids in list order, with ORDER_ID equal to their position.
			while (i < accounts.children.size()) {
				Account account = (Account) accounts.children.get(i);
				int oldAccId = account.oldId;

				// insert into database
				int newAccId = nextMaxId("accounts", "ID");
				database.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
						+ String.valueOf(newAccId)
						+ ", '"
						+ account.name.replaceAll("'", "''")
						+ "', '', '"
						+ account.currency
						+ "', "
						+ String.valueOf(oldAccId)
						+ ", "
						+ String.valueOf(account.deleted)
						+ ", '"
						+ UUID.randomUUID().toString().toUpperCase()
						+ "', '"
						+ currentTimestamp() + "', " + String.valueOf(i) + ")");
				account.accountId = newAccId;
				i++;
			}

			// migrate transactions; UNIQUE_ID='1' marks rows already remapped
			i = 0;
			while (i < accounts.children.size()) {
				Account account = (Account) accounts.children.get(i);
				// Example: old ids 1 and 2 becoming 2 and 3. Without the flag, rows moved from 1
				// to 2 in the first pass would move again to 3 in the second.
				int oldAccount = account.oldId;
				int newAccount = account.accountId;
				// migrate transactions
				database.execSQL("update transactions set ACCOUNT="
						+ String.valueOf(newAccount)
						+ ", UNIQUE_ID='1' where UNIQUE_ID = '0' and ACCOUNT="
						+ String.valueOf(oldAccount));
				++i;
			}

			// Clears the flag between the ACCOUNT pass and the ARTICLE pass, because the same row
			// may need both columns remapped.
			database.execSQL("update transactions set UNIQUE_ID='0'");

			i = 0;
			while (i < accounts.children.size()) {
				Account account = (Account) accounts.children.get(i);
				int oldAccount = account.oldId;
				int newAccount = account.accountId;
				// For TR_TYPE=10 rows, ARTICLE holds an account ID, so it is remapped with the
				// account table.
				database.execSQL("update transactions set ARTICLE="
						+ String.valueOf(newAccount)
						+ ", UNIQUE_ID='1' where UNIQUE_ID = '0' and ARTICLE="
						+ String.valueOf(oldAccount) + " and TR_TYPE=10");
				// oldId -1 marks the node as already migrated.
				account.oldId = -1;
				++i;
			}

			i = 0;
			while (i < expenseCategories.children.size()) {
				CategoryTree exp = (CategoryTree) expenseCategories.children.get(i);
				int oldExpenseId = exp.oldId;
				int newExpenseId = exp.id;
				int z = 0;
				while (z < exp.children.size()) {
					CategoryTree g = (CategoryTree) exp.children.get(z);
					int subOldId = g.oldId;
					int subNewId = g.id;
					// Old category references are text "parentOldId-subOldId", e.g. '3-5'. They
					// become the new numeric subcategory ID. The sign of VALUE keeps expense rows
					// apart from income rows.
					database.execSQL("update transactions set ARTICLE="
							+ String.valueOf(subNewId)
							+ " where ARTICLE='"
							+ String.valueOf(oldExpenseId)
							+ "-"
							+ String.valueOf(subOldId)
							+ "' and TR_TYPE=0 and VALUE<0 and ARTICLE<>0");
					g.oldId = -1;
					++z;
				}
				// A transaction filed under a parent category alone is stored as "parentOldId-0".
				database.execSQL("update transactions set ARTICLE="
						+ String.valueOf(newExpenseId) + " where ARTICLE='"
						+ String.valueOf(oldExpenseId)
						+ "-0' and TR_TYPE=0 and VALUE<0 and ARTICLE<>0");
				exp.oldId = -1;
				++i;
			}
			i = 0;
			while (i < incomeCategories.children.size()) {
				CategoryTree inc = (CategoryTree) incomeCategories.children.get(i);
				int oldIncomeId = inc.oldId;
				int newIncomeId = inc.id;
				int z = 0;
				while (z < inc.children.size()) {
					CategoryTree g = (CategoryTree) inc.children.get(z);
					int subOldId = g.oldId;
					int subNewId = g.id;
					database.execSQL("update transactions set ARTICLE="
							+ String.valueOf(subNewId)
							+ " where ARTICLE='"
							+ String.valueOf(oldIncomeId)
							+ "-"
							+ String.valueOf(subOldId)
							+ "' and TR_TYPE=0 and VALUE>0 and ARTICLE<>0");
					g.oldId = -1;
					++z;
				}
				database.execSQL("update transactions set ARTICLE="
						+ String.valueOf(newIncomeId) + " where ARTICLE='"
						+ String.valueOf(oldIncomeId)
						+ "-0' and TR_TYPE=0 and VALUE>0 and ARTICLE<>0");
				inc.oldId = -1;
				++i;
			}
			// After the flag is reset, each transaction gets its own fresh uppercase UUID and
			// change timestamp, one row at a time, so the progress dialog can advance.
			database.execSQL("update transactions set UNIQUE_ID='0'");
			transactionsCursor = database.rawQuery(
					"select ID from transactions", null);
			progressDialog
					.setMax(transactionsCursor.getCount());
			// The %1d and %2d slots take the current progress and the maximum.
			progressDialog.setProgressNumberFormat(new StringBuilder(
					getResources().getString(
							R.string.Transaction))
					.append(":")
					.append(" %1d ")
					.append(getResources()
							.getString(R.string.From))
					.append(" %2d").toString());
			transactionsCursor.moveToFirst();
			i = 0;
			while (i < transactionsCursor.getCount()) {
				String s = transactionsCursor.getString(0);
				database.execSQL("update transactions set UNIQUE_ID='"
						+ UUID.randomUUID().toString().toUpperCase() + "', CHANGE_DT = '" + currentTimestamp() + "' where ID=" + s);
				progressDialog
						.setProgress(i + 1);
				transactionsCursor.moveToNext();
				++i;
			}
			// Set inside the same transaction, so the migration counts as done only if everything
			// before it succeeded.
			database.execSQL("update misc set VALUE='1' where KEY='MIGRATE'");
			database.setTransactionSuccessful();
			// The old XML files are removed only after the transaction has been marked successful.
			String basePath = getApplicationContext().getFilesDir()
					+ File.separator;
			File f = new File(basePath + "accounts.xml");
			if (f.exists())
				f.delete();
			f = new File(basePath + "expense_categories.xml");
			if (f.exists())
				f.delete();
			f = new File(basePath + "income_categories.xml");
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			return false;
		} finally {
			if (transactionsCursor != null)
				transactionsCursor.close();
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Soft delete: the row stays, with IS_DELETED=1 and a new CHANGE_DT. The argument is used as
	 * the row ID.
	 */
	private boolean deleteExpenseCategory(int articleIndex) {
		try {
			database.beginTransaction();
			// ID is compared as a number, so the argument must be the category's id, not its
			// position.
			database.execSQL("update expense_categories set IS_DELETED=1, CHANGE_DT='" + currentTimestamp() + "' where ID=" + Integer.toString(articleIndex));
			database.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Builds the report query for reportType and leaves the result in cursor, positioned on the
	 * first row. Returns false if building or running the query throws.
	 */
	final boolean loadReport() {
		boolean b = true;
		String query = "";
		try {
			switch (reportType) {
			case 1: { // expense categories table
				// Category reports sum magnitudes per ARTICLE within the filter dates, largest
				// first.
				query = "select ARTICLE, sum(abs(VALUE)) as VALUE  from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 ";
				query += combineOr(reportAccounts, "ACCOUNT");
				query += " and VALUE<0 " + buildDateFilter(filterFrom, filterTo) + " and ARTICLE<>'0' "
						+ buildArticleFilter(expenseCategory, 0) + " group by ARTICLE ORDER BY VALUE DESC";
				break;
			}
			// Month reports ignore the date filter and group by year and two-digit month separated
			// by a space, newest first; showReportTable splits that key and turns '03' into 3 for
			// the month name.
			case 2: { // expense by months table
				// The month reports build a query only when pendingIndex is 0.
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ combineOr(reportAccounts, "ACCOUNT") + " and " + "VALUE<0 and ARTICLE<>'0' "
							+ buildArticleFilter(expenseCategory, 0) + " group by MONTH order by MONTH DESC";
				break;
			}
			case 3: { // balance by accounts and months table
				// Type 3 groups by account and month together, so one month can give several rows.
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(VALUE) as VALUE , ACCOUNT  from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ combineOr(reportAccounts, "ACCOUNT") + " and " + "ARTICLE<>'0'  group by ACCOUNT, MONTH order by MONTH DESC";
				break;
			}
			case 11: { // income categories table
				query = "select ARTICLE, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 ";
				query += combineOr(reportAccounts, "ACCOUNT");
				query += " and VALUE>0 " + buildDateFilter(filterFrom, filterTo) + " and ARTICLE<>'0' "
						+ buildArticleFilter(incomeCategory, 1) + " group by ARTICLE ORDER BY VALUE DESC";
				break;
			}
			case 12: { // income by months table
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ combineOr(reportAccounts, "ACCOUNT") + " and " + "VALUE>0 and ARTICLE<>'0' "
							+ buildArticleFilter(incomeCategory, 1) + " group by MONTH order by MONTH DESC";
				break;
			}
			default:
				break;
			}
			if (cursor != null)
				cursor.close();
			cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Soft delete of an income category, the same way as deleteExpenseCategory.
	 */
	private boolean deleteIncomeCategory(int i) {
		try {
			database.beginTransaction();
			database.execSQL("update income_categories set IS_DELETED=1, CHANGE_DT='" + currentTimestamp() + "' where ID=" + Integer.toString(i));
			database.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Rebuilds rows from cursor, so it needs a successful loadReport first.
	 */
	private void fillReportRows() {
		rows.clear();
		// Expanded mode: one row per cursor row, in the query's order.
		if (reportCategoryMode == ExpandCollapseMode.rcmExpande) {
			cursor.moveToFirst();
			int i = 0;
			while (i < cursor.getCount()) {
				ReportItem r = new ReportItem(this);
				// Keys are kept as text here; showReportTable parses them back to category ids.
				r.key = cursor.getString(0);
				r.amount = cursor.getDouble(1);
				rows.add(r);
				cursor.moveToNext();
				i++;
			}
		}
		// Collapsed mode: only report types 1 and 11 look up categories. In other types, and for
		// articles findParentCategory doesn't find, each row keeps its own key.
		if (reportCategoryMode == ExpandCollapseMode.rcmCollapse) {
			cursor.moveToFirst();
			int i = 0;
			while (i < cursor.getCount()) {
				CategoryTree parent = null;
				if (reportType == 1)
					parent = findParentCategory(cursor.getInt(0), 0, true);
				if (reportType == 11)
					parent = findParentCategory(cursor.getInt(0), 1, true);
				if (parent == null) {
					ReportItem r = new ReportItem(this);
					r.key = String.valueOf(cursor.getInt(0));
					r.amount = cursor.getDouble(1);
					rows.add(r);
				} else {
					// subcategory totals are merged into their parent category
					ReportItem r = new ReportItem(this);
					r.key = String.valueOf(parent.id);
					r.amount = cursor.getDouble(1);
					ReportItem rec = findReportItem(r);
					if (rec != null)
						rec.amount = rec.amount + r.amount;
					else
						rows.add(r);
				}
				cursor.moveToNext();
				i++;
			}
			// Only collapsed mode re-sorts, because merging can change the order the query
			// returned.
			ItemComparator comparator = new ItemComparator(this);
			Collections.sort(rows, comparator);
		}
	}

	private ConstantsHolder viewState = new ConstantsHolder();
	private int selectedPosition = 0;
	private String currentText = "";
	private String previousText = "";
	private String extraText = "";
	private int selectedId = 0;
	/**
	 * 0 amounts, 1 percent, 2 bars, 3 pie. ChangeReportViewMode cycles it, and BuildReport resets
	 * it to 0 for month reports.
	 */
	private int reportViewMode = 0;

	/**
	 * Rebuilds the report rows. Types 1 and 11 list category totals from fillReportRows, named as
	 * expense and income categories respectively. Types 2, 12 and 3 list rows read from
	 * cursor with a change percentage. Any exception stops drawing and returns false,
	 * leaving the rows added so far.
	 */
	final boolean showReportTable() {
		try {
			LinearLayout reportTable = (LinearLayout) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportTable");
			// Old rows are removed first so repeated calls do not stack rows.
			reportTable.removeAllViews();
			// The total's label uses the first report account's currency.
			if (reportType == 1 || reportType == 11) {
				((TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportLabel"))
					.setText(getResources().getString(R.string.Total2) + ", " + reportAccounts.nodeAt(0).currency);
			}
			TypedValue rowBack = new TypedValue();
			getTheme().resolveAttribute(R.attr.history_row_back, rowBack, true);
			// The total is summed before any row is drawn because percent mode divides by it;
			// amounts 30 and 70 show as 30% and 70%.
			double total = 0;
			if (reportType == 1 || reportType == 11) {
				this.fillReportRows();
				try {
					MeButton categoryButton = (MeButton) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportCategoryView");
					TextView categoryMode = (TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportCategoryMode");
					categoryButton.setVisibility(View.GONE);
					categoryMode.setVisibility(View.GONE);
					// The category button and its mode label are shown only at category 0 of the
					// current report type. A failed lookup of either view is ignored so the table
					// still draws.
					if (reportType == 1 && expenseCategory == 0) {
						categoryButton.setVisibility(View.VISIBLE);
						categoryMode.setVisibility(View.VISIBLE);
					}
					if (reportType == 11 && incomeCategory == 0) {
						categoryButton.setVisibility(View.VISIBLE);
						categoryMode.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
				for (int i = 0; i < rows.size(); i++) {
					total += ((ReportItem) rows.get(i)).amount;
				}
				TextView viewMode = (TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportViewMode");
				// The label indexes a four-entry array, so reportViewMode must stay in 0 to 3.
				if (viewMode != null) {
					viewMode.setText(new int[] { R.string.Mode_amounts, R.string.Mode_percent, R.string.Mode_bars, R.string.Mode_pie }[reportViewMode]);
				}
				// Only view modes 0 (amounts) and 1 (share of total) draw rows; the total label is
				// set for any mode.
				if (reportViewMode == 0 || reportViewMode == 1) {
					for (int i = 0; i < rows.size(); i++) {
						double amount = ((ReportItem) rows.get(i)).amount;
						String title = "";
						if (reportType == 1) {
							title = getCategoryName(Integer.valueOf(((ReportItem) rows.get(i)).key).intValue(), 0);
						}
						if (reportType == 11) {
							title = getCategoryName(Integer.valueOf(((ReportItem) rows.get(i)).key).intValue(), 1);
						}
						RelativeLayout row = new RelativeLayout(this);
						int padding = dpToPx(2);
						// ReportRowHeight is in dp.
						row.setMinimumHeight(dpToPx(getResources().getInteger(R.integer.ReportRowHeight)));
						// Even rows get the themed history_row_back background, giving alternating
						// stripes.
						if (i % 2 == 0) {
							row.setBackgroundResource(rowBack.resourceId);
						}
						row.setPadding(padding * 2, padding, padding * 2, padding);
						TextView titleView = new TextView(this);
						titleView.setTextColor(reportTextColor);
						titleView.setText(title);
						titleView.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
						RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
						titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						titleView.setMarqueeRepeatLimit(5);
						titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						titleView.setWidth(dpToPx(getResources().getInteger(R.integer.ReportMaxWidth)));
						titleView.setSingleLine(true);
						row.addView(titleView, titleParams);
						TextView valueView = new TextView(this);
						valueView.setTextColor(reportTextColor);
						// In percent mode an amount of 25 with total 200 shows 12.50% when '.' is
						// the separator, because formatWithSeparators pads the fraction to two
						// digits.
						if (reportViewMode == 0) {
							valueView.setText(formatWithSeparators(formatRounded(amount), true));
						} else {
							// share of the total, in percent
							valueView.setText(formatWithSeparators(formatRounded(amount * 100 / total), true) + "%");
						}
						valueView.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
						RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
						valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						row.addView(valueView, valueParams);
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						rowParams.height = dpToPx(getResources().getInteger(R.integer.ReportRowHeight));
						reportTable.addView(row, rowParams);
					}
				} else {
					// modes 2 (bars) and 3 (pie): one chart instead of the rows; ReportTable must be
					// the direct child of a ScrollView, which the chart keeps from taking over its drags
					Chart chart = new Chart(this);
					chart.economist = this;
					chart.items = rows;
					chart.total = total;
					// chartType is 0 for bars and 1 for pie, taken from view modes 2 and 3.
					chart.chartType = reportViewMode - 2;
					chart.categoryType = reportType == 1 ? 0 : 1;
					reportTable.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dpToPx(getResources().getInteger(R.integer.ChartHeight))));
				}
			}
			if (reportType == 2 || reportType == 12 || reportType == 3) {
				rows.clear();
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					ReportItem item = new ReportItem(this);
					// Column 0 is the month key and column 1 the amount in all three month
					// queries.
					item.key = cursor.getString(0);
					item.amount = cursor.getDouble(1);
					rows.add(item);
					cursor.moveToNext();
				}
				// Each row's change against the row after it, in percent
				if (rows.size() > 1) {
					// Walks from the last row up, so each change compares with the row below it.
					// Rows 120 then 100 give the first row (120-100)*100/100 = 20%. The last row
					// keeps change 0.
					double previous = ((ReportItem) rows.get(rows.size() - 1)).amount;
					for (int i = rows.size() - 2; i > -1; i--) {
						ReportItem item = (ReportItem) rows.get(i);
						item.change = item.amount - previous;
						item.change = item.change * 100 / previous;
						previous = item.amount;
					}
				}
				cursor.moveToFirst();
				for (int i = 0; i < rows.size(); i++) {
					ReportItem item = (ReportItem) rows.get(i);
					double amount = item.amount;
					String title = item.key;
					if (reportViewMode == 0) {
						// In view mode 0 the key needs at least two space-separated parts, the
						// second an integer passed to getMonthName. Any other shape throws and the
						// method returns false.
						title = title.split(" ")[0] + " " + getMonthName(Integer.valueOf(title.split(" ")[1]).intValue());
					}
					RelativeLayout row = new RelativeLayout(this);
					int padding = dpToPx(2);
					row.setMinimumHeight(dpToPx(getResources().getInteger(R.integer.ReportRowHeight)));
					if (i % 2 == 0) {
						row.setBackgroundResource(rowBack.resourceId);
					}
					row.setPadding(padding * 2, padding, padding * 2, padding);
					TextView titleView = new TextView(this);
					titleView.setTextColor(reportTextColor);
					titleView.setText(title);
					titleView.setTextSize(14);
					RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
					titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					titleView.setMarqueeRepeatLimit(5);
					titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					titleView.setWidth(dpToPx(getResources().getInteger(R.integer.ReportMaxWidth)));
					titleView.setSingleLine(true);
					row.addView(titleView, titleParams);
					TextView valueView = new TextView(this);
					valueView.setTextColor(reportTextColor);
					valueView.setText(formatWithSeparators(formatRounded(amount), true));
					valueView.setTextSize(14);
					// The change label is placed LEFT_OF this view, which needs a nonzero id;
					// offsetting by 123 keeps every id positive.
					valueView.setId(i + 123);
					RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
					valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					row.addView(valueView, valueParams);
					// A change of exactly 0, including the last row's, shows no percentage label.
					// Negative changes use negativeColor, all others positiveColor.
					if (item.change != 0) {
						TextView changeView = new TextView(this);
						if (item.change < 0) {
							changeView.setTextColor(negativeColor);
						} else {
							changeView.setTextColor(positiveColor);
						}
						// Change labels use formatRounded only, so they get no grouping or
						// padding.
						changeView.setText(formatRounded(item.change) + "%");
						changeView.setTextSize(11);
						changeView.setPadding(0, 0, dpToPx(5), 0);
						RelativeLayout.LayoutParams changeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						changeParams.addRule(RelativeLayout.LEFT_OF, valueView.getId());
						changeParams.addRule(RelativeLayout.CENTER_VERTICAL);
						row.addView(changeView, changeParams);
					}
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rowParams.height = dpToPx(getResources().getInteger(R.integer.ReportRowHeight));
					reportTable.addView(row, rowParams);
					cursor.moveToNext();
				}
			}
			if (reportType == 1 || reportType == 11) {
				((TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportTotal")).setText(formatWithSeparators(formatRounded(total), true));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Builds the image grid only once and keeps it in imageTable; later calls skip building and
	 * only add the cached table to ImageScroll. Returns false on any exception.
	 */
	private boolean buildImageGrid() {
		try {
			if (imageTable == null) {
				imageTable = new TableLayout(this);
				imageTable.setGravity(Gravity.CENTER_HORIZONTAL);
	        	TableRow imageRow = new TableRow(this);
				// ImageSize is in dp; each picker button is a square of that size.
				int sizePx = dpToPx(getResources().getInteger(R.integer.ImageSize));
				// Images come from a MobileEconomist/images folder on external storage; if it is
				// absent, only the category buttons are added.
				File extFile = new File(Environment.getExternalStorageDirectory() + File.separator + "MobileEconomist" + File.separator + "images" + File.separator);
				if (extFile.exists()) {
					WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
					int screenHeight = wm.getDefaultDisplay().getHeight();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTargetDensity = options.inDensity;
					options.inDither = true;
					// Source density picked by screen height
					if (screenHeight == 320 || screenHeight == 400) {
						options.inDensity = 320;
					}
					if (screenHeight == 480 || screenHeight == 493 || screenHeight == 1232) {
						options.inDensity = 240;
					}
					if (screenHeight == 800 || screenHeight == 854 || screenHeight == 960 || screenHeight == 1024  || screenHeight == 888 ) {
						options.inDensity = 160;
					}
					for (int i = 0; i < extFile.list().length; i++) {
						// Only .png files whose names do not start with "@" become buttons, and
						// files that fail to decode are skipped.
						if (!extFile.list()[i].startsWith("@") && extFile.list()[i].endsWith(".png")) {
							Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "MobileEconomist" + File.separator + "images" 
								+ File.separator + extFile.list()[i], options);
							if (bitmap != null) {
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								MeButton imageButton = new MeButton(this);
								imageButton.setBackgroundColor(backgroundColor);
					        	imageButton.setMaxWidth(sizePx);
					        	imageButton.setMaxHeight(sizePx);
					        	imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
					        	imageButton.setImageDrawable(bd);
								// The tag uses the "Kind:Action:Argument" form that
								// MakeButtonClick splits on ":", so the file name arrives as
								// labels[2].
								imageButton.setTag("ImageButton:SetImage:" + extFile.list()[i]);
								imageButton.setPadding(0, 0, 0, 0);
								TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(sizePx, sizePx);
								imageRow.addView(imageButton, tableRowParams);
								imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
								// A row is added to the table once it holds three buttons.
								if (imageRow.getChildCount() > 2) {
									imageTable.addView(imageRow);
									imageRow = new TableRow(this);
								}
							}
						}
					}
				}
				// Category buttons keep filling the current row, so one row may hold both images
				// and categories.
				for (int i = 0; i < categoryNames.length; i++) {
					MeButton imageButton = createImageButton(categoryNames[i], sizePx);
		        	TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(sizePx, sizePx);
					imageRow.addView(imageButton, tableRowParams);
					imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
					if (imageRow.getChildCount() > 2) {
						imageTable.addView(imageRow);
						imageRow = new TableRow(getApplicationContext());
					}
				}
				// the last row, with one or two buttons
				if (imageRow.getChildCount() > 0)
					imageTable.addView(imageRow);
			}
			ScrollView sv = (ScrollView) this.findViewByName(this.findViewById(R.id.MainLayout), "ImageScroll");
	    	TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// ImageScroll must be on the page; the table fills its width.
			sv.addView(imageTable, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Adds one row per element child of the currency_list root; text and whitespace nodes are
	 * skipped. Each row has a button showing the symbol attribute with the name attribute beside
	 * it. Returns false if parsing or the table lookup fails.
	 */
	private boolean fillCurrencyTable() {
		try {
			InputStream is = this.getResources().openRawResource(R.raw.currency_list);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			is.close();
			doc.normalize();
			NodeList nList = doc.getDocumentElement().getChildNodes();
			TableLayout tableLayout = (TableLayout) this.findViewByName(this.findViewById(R.id.MainLayout), "CurrencyTable");
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.main_button_back, typedValue, true);
			for (int i = 0; i < nList.getLength(); i++) {
				if (nList.item(i) instanceof Element) {
					Element element = (Element) nList.item(i);
					String name = element.getAttribute("name");
					String code = element.getAttribute("symbol");
					TableRow row = new TableRow(this);
					row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					row.setPadding(0, 0, dpToPx(6), 0);
					Button button = new Button(this);
					button.setText(code);
					button.setBackgroundResource(typedValue.resourceId);
					// A click on this button reaches MakeButtonClick with "SetCurrency" as
					// labels[1] and the symbol as labels[2].
					button.setTag(("DigitBtn:SetCurrency:" + code));
					button.setTextSize(30);
					button.setTextColor(Color.WHITE);
					button.setMinHeight(dpToPx(58));
					button.setShadowLayer(dpToPx(1), dpToPx(1), dpToPx(1), Color.DKGRAY);
					button.setMinWidth(dpToPx(58));
					TableRow.LayoutParams params = new TableRow.LayoutParams();
					params.setMargins(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
					button.setLayoutParams(params);
					row.addView(button);
					TextView textView = new TextView(this);		
					textView.setTextSize(this.getResources().getInteger(R.integer.TextSize));
					textView.setTextColor(reportTextColor);
					textView.setMaxHeight(dpToPx(58));
					textView.setMaxWidth(dpToPx(172));
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setGravity(Gravity.LEFT);
					textView.setText(name);
					row.addView(textView);
					tableLayout.addView(row);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Uses the CommentValue view's window token; if that view is not found, nothing happens.
	 */
	private void hideKeyboard() {
		View amountField = findViewByName(this.findViewById(R.id.MainLayout), "CommentValue");
		if (amountField != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
		}
	}
	
	/**
	 * Picks a footer layout by exact screen pixel size; sizes not listed get no footer and no
	 * click listeners. Checks run in order and later matches overwrite earlier ones: 960x640 first
	 * gets footer3 from the height-only check and ends with footer2.
	 */
	final void addFooter() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.FooterView);
		LayoutInflater inflater = getLayoutInflater();
		View newView = null;
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		if (screenHeight == 800 || screenHeight == 400 || screenHeight == 1024) { newView = inflater.inflate(R.layout.footer1, null); }
		if (screenHeight == 480 || screenHeight == 493 || screenHeight == 1232) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 854 || screenHeight == 432 || screenHeight == 960 || screenHeight == 888) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 521 || screenHeight == 976) { newView = inflater.inflate(R.layout.footer4, null); }
		if (screenHeight == 960 && screenWidth == 640) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 1280 && screenWidth == 800) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 1280 && screenWidth == 720) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 800) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 720) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 768) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1176 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1776 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1920 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (newView != null) {
			// Footer buttons get the same touch, click and long-click routing as page buttons.
			layout.addView(newView);
			this.attachClickListeners(newView);
		}		
	}
	
	/**
	 * Returns one more than the largest transaction ID, e.g. 8 when the highest is 7. An empty
	 * table gives 1, because max() yields NULL there. Returns 0 only when the query throws, which
	 * saveTransaction treats as failure.
	 */
	private int nextTransactionId() {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select max(ID)+1 from transactions", null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				if (!cursor.isNull(0)) {
					result = cursor.getInt(0);
				} else {
					result = 1;
				}
			} else {
				result = 1;
			}
		} catch (Exception ex) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Subtracts the entered amount from the current account and inserts a matching transaction row
	 * inside one database transaction. Any failure skips setTransactionSuccessful, so
	 * endTransaction rolls back the balance change as well as the insert. This includes a zero id,
	 * an article code of 0 or an unparsable amount. The user is told that nothing was saved.
	 */
	private void saveTransaction() {
		try {
			// The sign is stripped so the amount is always subtracted from the balance, and it is
			// stored negated by the "-?" placeholder below.
			this.amountText = this.amountText.replace("-", "");
			database.beginTransaction();
			double leftAmount = this.getAccountAmount(this.currentAccount.accountId); 
			// The separator is swapped for a dot before parsing. With separator "," the text
			// "12,5" becomes 12.5, and a balance of 100 becomes 87.5.
			double newAmount = leftAmount - Double.valueOf(this.amountText.replace(decimalSeparator, "."));
			// The balance is written before the checks below; a failing check still undoes it
			// through the rollback.
			this.updateAccount(this.currentAccount.accountId, newAmount);
			Integer newId = this.nextTransactionId();
			if (newId == 0) {throw new Exception();}
			if (this.articleCode == 0) {throw new Exception();}
			// The VALUE placeholder is negated in SQL, so these rows are stored with negative
			// values. IS_DELETED is always 0 for a new row.
			String queryStr = "insert into transactions (ID, ACCOUNT, ARTICLE, PROJECT, VALUE, COMMENT, DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) values (" +
			"?, ?, ?, ?, -?, ?, ?, 0, ?, ?)";
			Object[] queryArgs = new Object[] {
				newId,
				String.valueOf(this.currentAccount.accountId),
				String.valueOf(this.articleCode),
				String.valueOf(0),
				String.valueOf(this.normalizeDecimal(this.amountText)),
				this.comment,
				this.dateText,
				UUID.randomUUID().toString().toUpperCase(),
				String.valueOf(currentTimestamp())
			};
			database.execSQL(queryStr, queryArgs);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), R.string.Not_saved, Toast.LENGTH_SHORT).show();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Handles every button click. It plays the click sound when enabled, then either flips and
	 * stores one of four toggle settings or dispatches on the view's tag. All exceptions are
	 * swallowed, such as a view without a tag.
	 */
	public void MakeButtonClick(View view) {
		try {
			// The click sound plays before anything else; a null player is skipped.
			if (this.soundEnabled && this.clickSound != null) {
				this.clickSound.start();
			}
			if (view.getId() == R.id.ThemesToggleButton) {
				// The theme button opens dialog 22, which onPrepareDialog fills each time it is
				// shown.
				showDialog(22);
			} else 
				if (view.getId() == R.id.SoundToggleButton) {
					// Each toggle is stored under its own key (PlaySound, Animation, Vibration,
					// FastInput), and commit writes it synchronously.
					SharedPreferences.Editor editor = preferences.edit();
					soundEnabled = !soundEnabled;
					setToggleImage("SoundToggleButton", this.soundEnabled);	
					editor.putBoolean("PlaySound", soundEnabled);
					editor.commit();
				} else 
					if (view.getId() == R.id.AnimationToggleButton) {
						SharedPreferences.Editor editor = preferences.edit();
						animationEnabled = !animationEnabled;
						setToggleImage("AnimationToggleButton", this.animationEnabled);
						editor.putBoolean("Animation", animationEnabled);
						editor.commit();
					} else 
						if (view.getId() == R.id.VibrationToggleButton) {
							SharedPreferences.Editor editor = preferences.edit();
							vibrationEnabled = !vibrationEnabled;
							setToggleImage("VibrationToggleButton", this.vibrationEnabled);
							editor.putBoolean("Vibration", vibrationEnabled);
							editor.commit();
						} else 
							if (view.getId() == R.id.FastInputToggleButton) {
								SharedPreferences.Editor editor = preferences.edit();
								fastInputEnabled = !fastInputEnabled;
								setToggleImage("FastInputToggleButton", this.fastInputEnabled);	
								editor.putBoolean("FastInput", fastInputEnabled);
								editor.commit();
							} else {
								// Tags take the form "Kind:Action:Argument". labels[1] picks the
								// action, and labels[2] is the page for MakeNewWindow. For every
								// tagged view, handleAction runs before these checks and
								// handleClick after them.
								labels = view.getTag().toString().split(":");
								this.handleAction(view, labels);
								// Exit closes the database before finishing, ending any open
								// transaction.
								if (labels[1].equalsIgnoreCase("Exit")) {
									this.closeDatabase();
									finish();
								}
								// The footer's account button cycles through the accounts.
								if (labels[1].equalsIgnoreCase("ChangeFooterAccount")) {
									updateFooter(-1);
								}
								if (labels[1].equalsIgnoreCase("MakeNewWindow") && this.canOpenReport(labels)) {
									String title = "";
									if (view instanceof MeButton) {
										title = ((MeButton)view).getLabel();
										if (title == null) {title = "";}
									}
									// This check runs second, so a view that is both a MeButton
									// and a Button takes the Button's text.
									if (view instanceof Button) {
										title = ((Button)view).getText().toString();
									}
									// handleAction has already set the fields this page needs
									// before it is shown here.
									showPage(labels[2], title, false);
								}
								if (labels[1].equalsIgnoreCase("PreviousPage")) {
									// PreviousPage pops one page; MainPage returns to the first
									// page.
									popPageFromScreenStack(1);
								}
								if (labels[1].equalsIgnoreCase("MainPage")) {
									popPageFromScreenStack(0);
								}
								this.handleClick(view, labels);
							}
		} catch (Exception ex) {
			
		}
	}

	native String vv100(int key);
	native void vv101(String name, int value);
	native void vv102(int slot, int color);

	/**
	 * Gives a pressed view its highlight on touch-down and vibrates 30 ms for ordinary buttons
	 * when enabled; MakeButtonPressUp restores the look for the same tag kinds.
	 */
	public void MakeButtonPressDown(View sender) {
		try {
			// Clearing here means a long press only blocks the click of its own gesture.
			longPressed = false;
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			if (parts[0].equalsIgnoreCase("HistoryLine")) {
				TypedValue resolvedValue = new TypedValue();
				getTheme().resolveAttribute(
						R.attr.history_row_selection,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
				// Setting a background resource can replace the view's padding with the
				// drawable's, so the row padding is applied again afterwards.
				sender.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
			} else if (parts[0].equalsIgnoreCase("ImageButton")) {
				TypedValue resolvedValue = new TypedValue();
				getTheme().resolveAttribute(
						R.attr.history_row_selection,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			} else {
				if (vibrationEnabled) {
					vibrator.vibrate(30);
				}
				if (parts[0].equalsIgnoreCase("MainButton")
						|| parts[0].equalsIgnoreCase("ButtonLR")
						|| parts[0].equalsIgnoreCase("CalcCloseBtn")
						|| parts[0].equalsIgnoreCase("CalcDigitBtn")
						|| parts[0].equalsIgnoreCase("CalcOperationBtn")
						|| parts[0].equalsIgnoreCase("ThemeButton")
						|| parts[0].equalsIgnoreCase("CalcMemoryBtn")
						|| parts[0].equalsIgnoreCase("DigitBtn")
						|| parts[0].equalsIgnoreCase("DigitBtnOK")
						|| parts[0].equalsIgnoreCase("DigitBtnCancel")) {
					// orange_button is the pressed look for all ordinary button kinds.
					sender.setBackgroundResource(R.drawable.orange_button);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Restores the themed background chosen by the tag's first field; theme buttons get their
	 * fixed drawable by view id.
	 */
	public void MakeButtonPressUp(View sender) {
		try {
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			TypedValue resolvedValue = new TypedValue();
			if (parts[0].equalsIgnoreCase("HistoryLine")) {
				// Only rows whose second tag field is "1" use the drawable background; any other
				// row gets the plain history colour.
				if (parts[1].equalsIgnoreCase("1")) {
					getTheme().resolveAttribute(
							R.attr.history_row_back,
							resolvedValue, true);
					sender.setBackgroundResource(resolvedValue.resourceId);
					sender.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
				} else {
					getTheme().resolveAttribute(
							R.attr.history_back, resolvedValue,
							true);

					sender.setBackgroundColor(resolvedValue.data);
				}
			}
			if (parts[0].equalsIgnoreCase("ImageButton")) {
				// backgroundColor comes from loadThemeColors, so it follows the active theme.
				sender.setBackgroundColor(backgroundColor);
			}
			if (parts[0].equalsIgnoreCase("MainButton")
					|| parts[0].equalsIgnoreCase("ButtonLR")
					|| parts[0].equalsIgnoreCase("CalcDigitBtn")
					|| parts[0].equalsIgnoreCase("DigitBtn")) {
				getTheme().resolveAttribute(
						R.attr.main_button_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}

			if (parts[0].equalsIgnoreCase("CalcCloseBtn")
					|| parts[0].equalsIgnoreCase("DigitBtnCancel")) {
				getTheme().resolveAttribute(
						R.attr.button_cancel_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}
			if (parts[0].equalsIgnoreCase("CalcOperationBtn")) {
				getTheme().resolveAttribute(
						R.attr.button_operation_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}

			if (parts[0].equalsIgnoreCase("CalcMemoryBtn")
					|| parts[0].equalsIgnoreCase("DigitBtnOK")) {
				getTheme().resolveAttribute(
						R.attr.button_ok_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}
			if (parts[0].equalsIgnoreCase("ThemeButton")) {
				if (sender.getId() == R.id.DefaultThemeButton)
					sender.setBackgroundResource(R.drawable.default_button);
				if (sender.getId() == R.id.BlackThemeButton)
					sender.setBackgroundResource(R.drawable.black_button);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Rounds to at most two decimals with DecimalFormat's default half-even rounding and the
	 * locale separator: 0.125 gives 0.12 and 2.0 gives 2.
	 */
	public String formatRounded(double value) {
		// Magnitudes under 0.005 round to zero and lose their sign, so -0.003 prints as "0"
		// instead of "-0".
		if (Math.abs(value) < 0.005)
			value = Math.abs(value);
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(value);
	}

	/**
	 * Handles long presses: Back jumps to the first page, a long Operation key opens the setup
	 * page, a long backspace clears the amount, and steppers and history arrows start a repeat.
	 * Any other tag clears longPressed so its normal click still runs.
	 */
	public void MakeLongButtonClick(View sender) {
		try {
			if (soundEnabled)
				clickSound.start();
			longPressed = true;
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			// parts[2] is read only after parts[1] matches, so two-field tags still reach the
			// later branches.
			if (parts[1].equalsIgnoreCase("PreviousPage"))
				popPageFromScreenStack(0);
			else if (parts[1].equalsIgnoreCase("MakeOperation")
					&& parts[2].equalsIgnoreCase("Operation")
					&& (currentMode.equalsIgnoreCase("MakeExpense")
							|| currentMode.equalsIgnoreCase("MakeIncome")
							|| currentMode.equalsIgnoreCase("MakeLend")
							|| currentMode.equalsIgnoreCase("MakeBorrow")
							|| currentMode.equalsIgnoreCase("MakeDeposite")
							|| currentMode.equalsIgnoreCase("MakeBalance") || currentMode
								.equalsIgnoreCase("MakeTransfer"))) {
				// A long press on the Operation key in one of the Make* modes opens the setup page
				// instead of running the operation.
				updateTimestamp();
				// updateTimestamp clears the comment and stamps the current time before the setup
				// page shows them.
				showPage("operation_adds", resolveText("@Setup"), false);
				showCommentInput("");
			}

			else {
				if (parts[1].equalsIgnoreCase("OP")
						&& parts[2].equalsIgnoreCase("BACKSPACE")) {
					View mainLayout = findViewById(R.id.MainLayout);
					View digitsValue = findViewByName(mainLayout, "DigitsValue");
					if (digitsValue != null) {

						// A long press on backspace clears the whole amount rather than one digit.
						calculatorResult = "0";
						amountText = "0";
						((TextView) digitsValue).setText("0");
						return;
					}
				}

				if (parts[1].equalsIgnoreCase("MinuteChange")
						|| parts[1].equalsIgnoreCase("HourChange")
						|| parts[1].equalsIgnoreCase("DayChange")
						|| parts[1].equalsIgnoreCase("MonthChange")
						|| parts[1].equalsIgnoreCase("ReportDayChange")
						|| parts[1].equalsIgnoreCase("ReportMonthChange")
						|| parts[1].equalsIgnoreCase("ReportYearChange")) {
					// The delayed runnable reads pendingAction and pendingSubAction, so both are
					// stored before it is posted.
					pendingAction = parts[1];
					pendingSubAction = parts[2];
					// Removing first keeps at most one pending run; onTouch removes it again on
					// release or cancel.
					uiHandler.removeCallbacks(dateChangeRunnable);
					uiHandler.postDelayed(dateChangeRunnable, 100);
				} else if (parts[1].equalsIgnoreCase("IncomeHistoryGoBack")
						|| parts[1].equalsIgnoreCase("IncomeHistoryGoForward")
						|| parts[1].equalsIgnoreCase("ExpenseHistoryGoBack")
						|| parts[1].equalsIgnoreCase("ExpenseHistoryGoForward")
						|| parts[1].equalsIgnoreCase("DebtHistoryGoBack")
						|| parts[1].equalsIgnoreCase("DebtHistoryGoForward")
						|| parts[1].equalsIgnoreCase("DepositeHistoryGoBack")
						|| parts[1].equalsIgnoreCase("DepositeHistoryGoForward")
						|| parts[1].equalsIgnoreCase("TransferHistoryGoBack")
						|| parts[1].equalsIgnoreCase("TransferHistoryGoForward")
						|| parts[1].equalsIgnoreCase("SearchHistoryGoBack")
						|| parts[1].equalsIgnoreCase("SearchHistoryGoForward")
						|| parts[1].equalsIgnoreCase("AllHistoryGoBack")
						|| parts[1].equalsIgnoreCase("AllHistoryGoForward")) {
					pendingAction = parts[1];
					uiHandler.removeCallbacks(historyNavRunnable);
					uiHandler.postDelayed(historyNavRunnable, 100);
				} else
					longPressed = false;
			}
		} catch (Exception e) {

		}
	}

	public String getCategoryName(int number, int mode) {
		try {
			// Mode 0 searches expense and mode 1 income categories, and number 0 means "All". Only
			// three levels are searched, and the first match wins, with titles joined by "-", e.g.
			// "Food-Dairy-Milk".
			if (mode == 0 || mode == 1) {
				if (number == 0)
					return getResources().getText(R.string.All).toString();
				ArrayList cats;
				if (mode == 0)
					cats = expenseCategories.children;
				else
					cats = incomeCategories.children;
				for (int i = 0; i < cats.size(); i++) {
					CategoryTree n1 = (CategoryTree) cats.get(i);
					if (n1.id == number)
						return resolveText(n1.title);
					for (int k = 0; k < n1.children.size(); k++) {
						CategoryTree n2 = (CategoryTree) n1.children.get(k);
						if (n2.id == number)
							return resolveText(n1.title) + "-"
									+ resolveText(n2.title);
						for (int m = 0; m < n2.children.size(); m++) {
							CategoryTree n3 = (CategoryTree) n2.children.get(m);
							if (n3.id == number)
								return resolveText(n1.title) + "-"
										+ resolveText(n2.title) + "-"
										+ resolveText(n3.title);

						}
					}
				}

			}
			// Mode 2 has fixed ids 1 to 3 only; any other id, mode or exception gives "Not
			// defined".
			if (mode == 2) {
				if (number == 1)
					return getResources().getText(R.string.Deposite)
							.toString();
				if (number == 2)
					return getResources().getText(R.string.Debts)
							.toString() + "-"
							+ getResources().getText(R.string.Lend).toString();
				if (number == 3)
					return getResources().getText(R.string.Debts)
							.toString()
							+ "-"
							+ getResources().getText(R.string.Borrow)
									.toString();

			}
		} catch (Exception E) {
		}
		return getResources().getText(R.string.Not_defined).toString();
	}

	// Inserts the grouping separator every three digits; with am set, pads the fraction to two digits
	public String formatWithSeparators(String s, boolean am) {
		String res = "";
		String prefix="";
		if (s.startsWith("-")){
			prefix="-";
			s=s.substring(1);
		}
		// decimalSeparator comes from the default-locale DecimalFormatSymbols, the same symbols
		// DecimalFormat uses, so it matches strings from formatRounded and formatPrecise.
		int index = s.indexOf(decimalSeparator);
		if (index != -1) {
			res = s.substring(index + 1);
			res = decimalSeparator + res;
			if (am) {
				// res still holds the separator, so length 3 is two fraction digits; extra digits
				// are cut, not rounded: ".567" gives ".56" and ".5" gives ".50".
				if (res.length() >= 3)
					res = res.substring(0, 3);
				if (res.length() == 2)
					res = res + "0";
			}
		} else if (am)
			res = res + decimalSeparator + "00";
		char[] digits = s.toCharArray();
		if (index == -1)
			index = digits.length;
		index--;
		String q = "";
		// Digits are grouped from the right. "-1234567.5" with am set gives "-1 234 567.50" when
		// the separators are "." and " ".
		for (int i = index; i >= 0; i--) {
			q = digits[i] + q;
			if (q.length() == 3) {
				res = groupingSeparator + q + res;
				q = "";
			}
		}
		if (q.length() != 0)
			res = q + res;
		// A digit count that is a multiple of three, such as "123456", leaves a leading separator,
		// which is dropped here.
		if (res.startsWith(groupingSeparator))
			res = res.substring(1);
		return prefix+res.trim();
	}



	public void loadThemeColors() {
		// This must run after setTheme, since every value is resolved from the current theme.
		TypedValue resolvedValue = new TypedValue();
		getTheme().resolveAttribute(
				R.attr.text_red_color, resolvedValue, true);
		negativeColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.text_green_color, resolvedValue, true);
		positiveColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.report_text_color, resolvedValue, true);
		reportTextColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.report_header_color, resolvedValue, true);
		reportHeaderColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.main_background, resolvedValue, true);
		mainBackgroundColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.history_back, resolvedValue, true);

		backgroundColor = resolvedValue.data;
	

	}

	/**
	 * Up to eight decimals with the locale separator and no grouping, trailing zeros dropped: 12.5
	 * gives 12.5 and 3.0 gives 3. Amounts are edited and stored from this text form.
	 */
	public String formatPrecise(double value) {
		DecimalFormat df = new DecimalFormat("#.########");
		return df.format(value);
	}

	/**
	 * A click that follows a handled long press is dropped; MakeButtonPressDown resets the flag on
	 * the next touch.
	 */
	@Override
	public void onClick(View v) {
		if (!longPressed)
			MakeButtonClick(v);
	}

	/**
	 * Sets up the wake lock, theme, colours and number separators, then opens the splash page
	 * unless external storage is missing. Intent data of the form type:accountId asks showPage to
	 * go straight to an expense or income category page.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try {
			// If the wake lock can't be created it stays null; onResume and onPause both check for
			// that.
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileEconomist");
		} catch (Exception e) {
		}
		packageName=getPackageName();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is chosen before super.onCreate and before any view is inflated, so the first
		// page is built with it.
		String theme = preferences.getString("Theme", "Default");
		if (theme.equalsIgnoreCase("Default"))
			setTheme(R.style.DefaultStyle);
		if (theme.equalsIgnoreCase("Black"))
			setTheme(R.style.BlackStyle);
		super.onCreate(savedInstanceState);
		try {
			loadThemeColors();
			// These symbols come from the default locale at start; applyLocale replaces them when
			// a language is stored.
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			decimalSeparator = String.valueOf(otherSymbols
					.getDecimalSeparator());
			groupingSeparator = String.valueOf(otherSymbols
					.getGroupingSeparator());
			vv106();
			// Volume keys adjust the music stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			String dataPath = Environment.getExternalStorageDirectory() + File.separator +"MobileEconomist"+File.separator;
			vv107(dataPath);
			
			// Without mounted external storage only the non-cancelable dialog 20 is shown and no
			// page is opened.
			if (!Environment.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				showDialog(20);
			} else {
				Intent intent = getIntent();
				if (intent.getData() != null) {
					// Intent data is read as "type:accountId"; a missing or non-numeric id throws,
					// and the catch below finishes the activity.
					String[] parts = intent.getDataString().split(":");
					requestType = parts[0];
					requestAccountId = Integer.valueOf(parts[1]);
				} else {
					requestType = "";
					requestAccountId = 0;
				}
				showPage("splash", "", false);
			}
		} catch (Exception e) {
			this.finish();

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 20 cannot be cancelled; its only control is routed to this activity's listeners.
		if (id == 20) {
			dialog = new Dialog(this, R.style.PasswordDialog);

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.no_sd,
					(ViewGroup) findViewById(R.id.dialog_layout_root));
			dialog.setContentView(layout);
			dialog.setCancelable(false);
			View sdButton = findViewByName(layout, "NO_SD");

			if (sdButton != null) {
				sdButton.setOnTouchListener(this);
				sdButton.setOnClickListener(this);
				sdButton.setOnLongClickListener(this);
			}
		} else if (id == 12 || id == 23 || id == 25) {
			// Ids 12, 23 and 25 are progress dialogs whose work starts on a low-priority thread as
			// soon as the dialog is built.
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			if (id == 23 || id == 25) {
				progressDialog.setMessage(getResources().getString(
						R.string.Updating));
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			}
			if (id == 12) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getText(R.string.Report) + " ...");
			}

			progressDialog.setCancelable(false);
			DialogResultTask task = new DialogResultTask(this, id);
			Thread thread = new Thread(task);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

		} else if (id == 22) {
			// The theme dialog gets its content in onPrepareDialog each time it is shown.
			dialog = new Dialog(this, R.style.PasswordDialog);
		} else {
			// All other ids share one confirm layout; the id is handed to the OK listener to pick
			// the action.
			dialog = new Dialog(this, R.style.PasswordDialog);

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.default_dialog,
					(ViewGroup) findViewById(R.id.toast_layout));
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			Button button = (Button) findViewByName(layout, "DialogOKButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new ConfirmDialogClickListener(this,
					id, dialog));
			Button cancelButton = (Button) findViewByName(layout,
					"DialogCancelButton");
			cancelButton.setOnTouchListener(this);
			cancelButton.setOnClickListener(new DismissDialogClickListener(
					this, dialog));

		}
		return dialog;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// This calls the base handler directly, so keys arriving here skip the back handling in
		// onKeyDown.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (soundEnabled)
					clickSound.start();

				// Back pops a page while two or more are stacked; on the last page the default
				// handling runs.
				if (screenStack.size() < 2) {
					res=super.onKeyDown(keyCode, event);
				} else {
					popPageFromScreenStack(1);
				}
			} catch (Exception E) {
			}
		}
		else
			res=super.onKeyDown(keyCode, event);
		return res;
	}

	
	public boolean onLongClick(View sender) {
		MakeLongButtonClick(sender);
		// Returning false lets the framework deliver the click as well; longPressed is what suppresses
		// it.
		return false;
	}

	public void onPause() {
		// Sent on every pause before the wake lock is released.
		sendBroadcast(new Intent("com.fenvotra.mobileeconomistwidget"));

		super.onPause();
		try {
			// Released here and acquired in onResume, so the screen lock is held only while the
			// activity is in front.
			if (wakeLock != null)
				wakeLock.release();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills dialog text each time a dialog is shown, so the confirm text reflects the current
	 * category or transaction.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
		case 2:
		case 3:
			// Category dialogs show the edited category's name and picture.
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", getResources().getString(R.string.Category) + ": "
					+ "\"" + categoryName + "\"", categoryImage);
			break;
		case 4:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", getResources().getString(R.string.Category) + ": "
					+ "\"" + categoryName + "\"", categoryImage);
			break;
		case 5:
			// Transaction dialogs show transactionText with an expense or income picture.
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", transactionText,
					"@expense");
			break;
		case 6:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", transactionText,
					"@income");
			break;
		case 7:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", getResources().getString(R.string.Clear_data), "@actions");
			break;
		// The theme dialog inflates a new layout on every showing and wires both theme buttons and
		// cancel.
		case 22: {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.themes_dialog,
					(ViewGroup) findViewById(R.id.toast_layout));
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			MeButton button = (MeButton) findViewByName(layout,
					"DefaultThemeButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new DefaultThemeListener(this, this,
					dialog));
			button = (MeButton) findViewByName(layout, "BlackThemeButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new BlackThemeListener(this, this, dialog));

			Button cancelButton = (Button) findViewByName(layout,
					"DialogCancelButton");
			cancelButton.setOnTouchListener(this);
			cancelButton
					.setOnClickListener(new CancelClickListener(this, dialog));
		}
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (wakeLock != null)
				wakeLock.acquire();
		} catch (Exception e) {
		}
		// Once started, the data is loaded again as soon as the activity resumes.
		if (this.started)
			loadData();

	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View sender, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// RelativeLayout covers history rows, which get the pressed look too.
			if ((sender instanceof Button) || (sender instanceof ImageButton)
					|| (sender instanceof RelativeLayout)) {
				MakeButtonPressDown(sender);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		// Cancel is handled like release, so the pressed look is undone and date or history
		// repeats stop when a gesture is taken away.
		case MotionEvent.ACTION_UP:
			uiHandler.removeCallbacks(dateChangeRunnable);
			uiHandler.removeCallbacks(historyNavRunnable);
			if ((sender instanceof Button) || (sender instanceof ImageButton)
					|| (sender instanceof RelativeLayout)) {
				MakeButtonPressUp(sender);
			}

			break;

		}
		// Returning false keeps the view's own click and long-click detection running.
		return false;
	}
	
	native void vv106();
	native void vv107(String path);

	/**
	 * Adds one item button to a row. Accounts show a currency icon and carry the action plus
	 * account id; categories show their picture and either open the next grid level or carry the
	 * action plus category id.
	 */
	private void addButton(TableRow row, Object item, TableRow.LayoutParams lp, String groupName, String action, int index, int value, int id) {
		MeButton b = styleButton(new MeButton(this));
		if (item instanceof Account) {
			Account a = (Account) item;
			b.setText(resolveText(a.name));
			if (a.currency.equalsIgnoreCase("USD"))
				b.setImageDrawable(getResources().getDrawable(R.drawable.usd));
			else if (a.currency.equalsIgnoreCase("EUR"))
				b.setImageDrawable(getResources().getDrawable(R.drawable.eur));
			else if (a.currency.equalsIgnoreCase("RUB"))
				b.setImageDrawable(getResources().getDrawable(R.drawable.rub));
			else
				b.setImageDrawable(getResources().getDrawable(R.drawable.account));
			// Example: action SetReportAccount and account 4 give MainButton:SetReportAccount:4.
			b.setTag("MainButton:" + action + ":" + a.accountId);
		} else {
			CategoryTree c = (CategoryTree) item;
			b.setText(resolveText(c.title));
			// loadDrawable gives the category picture for an empty or unknown name.
			b.setImageDrawable(loadDrawable(c.picture));
			// a category with visible sub-categories opens their page instead of acting on itself; on
			// the setup grids a top-level category opens its page even before it has any
			if ((c.countVisible() > 0 || (id == 0 && groupName.endsWith("ForSetupPage"))) && id < 2)
				b.setTag("MainButton:MakeNewWindow:" + groupName + "_" + c.id + "_0");
			else
				b.setTag("MainButton:" + action + ":" + c.id);
		}
		row.addView(b, lp);
	}

	private void addTextCell(TableRow row, Object item, String action) {
		TextView t = styleTextView(new TextView(this));
		if (item instanceof Account) {
			Account a = (Account) item;
			t.setText(resolveText(a.name));
			// the caption's id is the account id, so SetReportAccount finds it by name to recolour it
			if (action.equalsIgnoreCase("SetReportAccount")) {
				t.setId(a.accountId);
				if (reportAccounts.contains(a))
					t.setTextColor(negativeColor);
			}
		} else
			t.setText(resolveText(((CategoryTree) item).title));
		row.addView(t);
	}

	/**
	 * First stage of click handling: reads the tag and sets the state a page or save needs, or
	 * performs saves, deletes and selections directly. MakeButtonClick calls it before opening any
	 * page, so fields like currentAccount or articleCode are ready when the page is built.
	 * Exceptions are swallowed and stop only this stage.
	 */
	private void handleAction(View view, String[] tokens) {
		try {
			if (tokens[0].equalsIgnoreCase("HistoryLine")) {
				// Transfers, deposits and debts open the demo page instead of an editor.
				if (tokens[3].equalsIgnoreCase("transfer_edit")) {
					showPage("demo", getResources().getString(R.string.Transfer), false);
				} else if (tokens[3].equalsIgnoreCase("deposite_edit")) {
					showPage("demo", getResources().getString(R.string.Deposite), false);
				} else if (tokens[3].equalsIgnoreCase("debt_edit")) {
					showPage("demo", getResources().getString(R.string.Debts), false);
				} else {
					// The row is reloaded from the database, so the edit pages show stored values:
					// VALUE with its sign, DT, COMMENT (empty when NULL), ARTICLE and ACCOUNT.
					transactionId = tokens[2];
					Cursor cursor = database.rawQuery("select VALUE, DT, COMMENT, ARTICLE, ACCOUNT from transactions where ID=?", new String[] { transactionId });
					cursor.moveToFirst();
					amount = cursor.getDouble(0);
					dateText = cursor.getString(1);
					comment = cursor.isNull(2) ? "" : cursor.getString(2);
					articleId = cursor.getInt(3);
					transactionAccountId = cursor.getInt(4);
					cursor.close();
					editMode = tokens[3];
					transactionText = dateText;
					if (tokens[3].equalsIgnoreCase("expense_edit"))
						showPage(tokens[3], getResources().getString(R.string.Expense), false);
					else if (tokens[3].equalsIgnoreCase("income_edit"))
						showPage(tokens[3], getResources().getString(R.string.Income), false);
					else
						showPage(tokens[3], getResources().getString(R.string.Balance), false);
				}
			} else if (tokens[1].equalsIgnoreCase("MakeNewWindow")) {
				// only prepares fields; MakeButtonClick opens tokens[2] afterwards
				if (tokens[2].equalsIgnoreCase("account_edit")) {
					// dragIndex starts at the account's current position, so saving without moving
					// it keeps its place.
					accountId = Integer.valueOf(tokens[4]);
					Account account = getAccount(accountId);
					accountName = resolveText(account.name);
					accountCurrency = account.currency;
					dragIndex = accounts.indexOfId(accountId);
				} else if (tokens[2].equalsIgnoreCase("category_edit")) {
					// The kind comes from whether tokens[3] contains Expense, and a New prefix
					// starts an empty category in the current grid.
					int type = tokens[3].contains("Expense") ? 0 : 1;
					categoryType = type == 0 ? "Expense" : "Income";
					parentCategoryId = categoryIndex;
					if (tokens[3].startsWith("New")) {
						categoryId = 0;
						categoryName = "";
						categoryImage = "";
						dragIndex = -1;
					} else {
						categoryId = categoryIndex;
						if (tokens.length > 4) {
							categoryId = Integer.valueOf(tokens[4]);
						} else {
							// "edit this category" of an actions page: the grid's own category
							CategoryTree parent = findParentCategory(categoryId, type, false);
							parentCategoryId = parent == null ? 0 : parent.id;
						}
						CategoryTree node = findCategory(categoryId, type);
						categoryName = resolveText(node.title);
						categoryImage = node.picture;
						dragIndex = findCategoryIndex(categoryType, parentCategoryId, categoryId);
					}
				} else if (tokens.length > 3 && (tokens[2].equalsIgnoreCase("ExpenseCategoryPage_0_0") || tokens[2].equalsIgnoreCase("IncomeCategoryPage_0_0")
						|| tokens[2].equalsIgnoreCase("operations") || tokens[2].equalsIgnoreCase("history"))) {
					// null for history:0 = all accounts
					currentAccount = getAccount(Integer.valueOf(tokens[3]));
				} else if (tokens[2].equalsIgnoreCase("digits_panel")) {
					currentMode = tokens[3];
					// MakeExpense / MakeIncome carry the category
					if (tokens.length > 4)
						articleCode = Integer.valueOf(tokens[4]);
					// an edited transaction keeps its comment and date
					if (!currentMode.equalsIgnoreCase("ChangeTransactionValue"))
						updateTimestamp();
				} else if (tokens[2].equalsIgnoreCase("datetime_panel")) {
					parseDateTime(dateText);
				} else if (tokens[2].equalsIgnoreCase("datetime_panel2")) {
					selectionMode = tokens[3];
					// Start edits filterFrom; any other value edits filterTo.
					parseDateTime(selectionMode.equalsIgnoreCase("Start") ? filterFrom : filterTo);
				} else if (tokens[2].equalsIgnoreCase("comment_panel")) {
					// refreshPanel hands commentPanelText to showCommentInput
					selectionMode = tokens.length > 3 ? tokens[3] : "Comment";
					if (selectionMode.equalsIgnoreCase("AccountName"))
						commentPanelText = accountName;
					else if (selectionMode.equalsIgnoreCase("CategoryName"))
						commentPanelText = categoryName;
					else if (selectionMode.equalsIgnoreCase("Search"))
						commentPanelText = searchText;
					else
						commentPanelText = comment;
				} else if (tokens[2].equalsIgnoreCase("expense_history") || tokens[2].equalsIgnoreCase("income_history") || tokens[2].equalsIgnoreCase("all_history")) {
					// History lists start from their first page each time they are opened.
					pageOffset = 0;
				}
			} else if (tokens[1].equalsIgnoreCase("SetCurrency")) {
				// The chosen currency code replaces the edited account's currency before going
				// back.
				accountCurrency = tokens[2];
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("SetImage")) {
				// The chosen picture name, with '@' for resources, replaces the edited category's
				// picture.
				categoryImage = tokens[2];
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("SetReportAccount")) {
				int id = Integer.valueOf(tokens[2]);
				// Id 0 comes from the All button: every visible account is selected and the page
				// closes.
				if (id != 0) {
					// handleClick recolours the caption afterwards
					Account account = getAccount(id);
					if (account != null)
						reportAccounts.toggle(account);
				} else {
					reportAccounts.clear();
					for (int i = 0; i < accounts.countVisible(); i++)
						reportAccounts.toggle((Account) accounts.children.get(i));
					popPageFromScreenStack(1);
				}
			} else if (tokens[1].startsWith("SetExpenseCategoryFor")) {
				expenseCategory = Integer.valueOf(tokens[2]);
				// returnBelow leaves the whole drill-down of category grids and lands on the page
				// beneath it.
				returnBelow("ExpenseCategoryFor");
			} else if (tokens[1].startsWith("SetIncomeCategoryFor")) {
				incomeCategory = Integer.valueOf(tokens[2]);
				returnBelow("IncomeCategoryFor");
			} else if (tokens[1].equalsIgnoreCase("ChangeExpenseCategory")) {
				articleId = Integer.valueOf(tokens[2]);
				returnBelow("ExpenseCategoryForChangePage");
			} else if (tokens[1].equalsIgnoreCase("ChangeIncomeCategory")) {
				articleId = Integer.valueOf(tokens[2]);
				returnBelow("IncomeCategoryForChangePage");
			} else if (tokens[1].equalsIgnoreCase("SetDefaultAccount")) {
				int id = Integer.valueOf(tokens[2]);
				// the same key loadAll reads
				preferences.edit().putInt(vv100(13), id).commit();
				defaultAccount = getAccount(id);
				popPageFromScreenStack(1);
			} else if (tokens[1].contains("HistoryGo")) {
				navigateHistory(tokens[1]);
			} else if (tokens[1].equalsIgnoreCase("MakeOperation")) {
				// Operation (digits_panel) and Save (operation_adds)
				if (currentMode.equalsIgnoreCase("ChangeTransactionValue")) {
					// When editing a transaction, the typed magnitude replaces amount;
					// updateTransaction restores its sign on save.
					amount = Double.valueOf(normalizeDecimal(amountText));
					popPageFromScreenStack(1);
				} else {
					if (currentMode.equalsIgnoreCase("MakeExpense"))
						saveTransaction();
					else if (currentMode.equalsIgnoreCase("MakeIncome"))
						addTransaction();
					else if (currentMode.equalsIgnoreCase("MakeBalance"))
						addBalanceAdjustment();
					// The first page is shown again after any new entry.
					updateFooter(accountIndex);
					popPageFromScreenStack(0);
				}
			} else if (tokens[1].equalsIgnoreCase("SetComment")) {
				// The edited text is read straight from the comment field before the panel closes.
				String text = ((TextView) findViewByName(findViewById(R.id.MainLayout), "CommentValue")).getText().toString();
				if (selectionMode.equalsIgnoreCase("Search")) {
					popPageFromScreenStack(1);
					pageOffset = 0;
					// search stores the text and opens the search list, which counts and loads its
					// rows.
					search(text);
				} else {
					if (selectionMode.equalsIgnoreCase("AccountName"))
						accountName = text;
					else if (selectionMode.equalsIgnoreCase("CategoryName"))
						categoryName = text;
					else
						comment = text;
					popPageFromScreenStack(1);
				}
			} else if (tokens[1].equalsIgnoreCase("SetDateTime")) {
				// Seconds are reset to 0 whenever the date is edited.
				dateText = stamp(year, month, day, hour, minute, 0);
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("SetReportDate")) {
				// Report bounds cover whole days: the start gets 00:00:00 and the end 23:59:59.
				if (selectionMode.equalsIgnoreCase("Start"))
					filterFrom = stamp(year, month, day, 0, 0, 0);
				else
					filterTo = stamp(year, month, day, 23, 59, 59);
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("ClearReportDates")) {
				// shown as All/All by the setup pages
				filterFrom = "0000-01-01 00:00:00";
				filterTo = "9999-12-31 23:59:59";
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("SaveAccount")) {
				// a resource key stays stored unless the shown text was changed
				String key = getAccount(accountId).name;
				// A stored '@' key whose shown text was not edited is written back as the key, so
				// it stays translated.
				String name = key.startsWith("@") && accountName.equals(resolveText(key)) ? key : accountName;
				saveAccount(accountId, name, accountCurrency, "");
				// loadAll reloads accounts and categories so grids show the saved name and order.
				loadAll();
				updateFooter(accountIndex);
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("SaveCategory")) {
				if (categoryType.equalsIgnoreCase("Expense")) {
					saveExpenseCategory(parentCategoryId, categoryId, categoryName, categoryImage);
					// The tree is reloaded so ids, order and titles match the database again.
					loadExpenseCategories();
				} else {
					saveIncomeCategory(parentCategoryId, categoryId, categoryName, categoryImage);
					loadIncomeCategories();
				}
				openActionsPage();
			} else if (tokens[1].equalsIgnoreCase("DeleteCategory")) {
				// Dialog 1 confirms an expense category delete and dialog 3 an income one.
				showDialog(categoryType.equalsIgnoreCase("Expense") ? 1 : 3);
			} else if (tokens[1].equalsIgnoreCase("SaveTransaction")) {
				updateTransaction();
				popPageFromScreenStack(1);
			} else if (tokens[1].equalsIgnoreCase("DeleteTransaction")) {
				// Expense rows use dialog 5 and all others dialog 6.
				showDialog(editMode.equalsIgnoreCase("expense_edit") ? 5 : 6);
			} else if (tokens[1].equalsIgnoreCase("BuildReport")) {
				reportType = Integer.valueOf(tokens[2]);
				// report2 has no mode control, and only mode 0 names the months
				if (reportType != 1 && reportType != 11)
					reportViewMode = 0;
				// Dialog 12 shows a spinner while its task runs.
				showDialog(12);
			} else if (tokens[1].equalsIgnoreCase("ChangeReportViewMode")) {
				// amounts, percent, bars, pie
				reportViewMode = (reportViewMode + 1) % 4;
				showReportTable();
			} else if (tokens[1].equalsIgnoreCase("ClearData")) {
				showDialog(7);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns to the page under the run of pages (drill-down grids) whose names start with prefix.
	 */
	private void returnBelow(String prefix) {
		int i = screenStack.size() - 1;
		// Index 0 is never popped, even when it starts with the prefix.
		while (i > 0 && ((StringPair) screenStack.get(i)).first.startsWith(prefix))
			i--;
		// Example: stack [main, setup, Grid_0_0, Grid_3_0] with prefix Grid stops at index 1 and
		// pops 2, showing setup.
		popPageFromScreenStack(screenStack.size() - 1 - i);
	}

	/**
	 * Splits "YYYY-MM-DD HH:MM:SS" into year, month (1-12), day, hour and minute.
	 */
	private void parseDateTime(String s) {
		String[] p = s.split("[- :]");
		// Seconds are not read, and a string with fewer than five fields throws.
		year = Integer.valueOf(p[0]);
		month = Integer.valueOf(p[1]);
		day = Integer.valueOf(p[2]);
		hour = Integer.valueOf(p[3]);
		minute = Integer.valueOf(p[4]);
	}

	/**
	 * Builds "YYYY-MM-DD HH:MM:SS"; month is 1-12.
	 */
	private String stamp(int y, int mo, int d, int h, int mi, int s) {
		// Example: stamp(y, 3, 5, 9, 7, 0) gives y-03-05 09:07:00.
		return y + "-" + padLeft(String.valueOf(mo), "0") + "-" + padLeft(String.valueOf(d), "0") + " "
				+ padLeft(String.valueOf(h), "0") + ":" + padLeft(String.valueOf(mi), "0") + ":" + padLeft(String.valueOf(s), "0");
	}

	/**
	 * Shows again the page n entries below the top of the stack, e.g. after a theme change has
	 * emptied MainView, without growing the stack.
	 */
	void showPageAgain(int n) {
		int top = screenStack.size() - 1 - n;
		StringPair e = (StringPair) screenStack.get(top);
		// Trimming to top - 1 removes the entry itself, which showPage then pushes again with its
		// title.
		trimStack(top - 1);
		showPage(e.first, e.second, true);
	}

	/**
	 * Returns to the nearest page in the stack whose name starts with prefix, skipping the grid of
	 * the deleted category (categoryId).
	 */
	private void openMenuItemFrom(String prefix, int category) {
		for (int i = screenStack.size() - 1; i >= 0; i--) {
			String name = ((StringPair) screenStack.get(i)).first;
			// Grid names look like Prefix_<id>_<start>, so split('_')[1] is the grid's category
			// id.
			if (name.startsWith(prefix) && !name.split("_")[1].equals(String.valueOf(categoryId))) {
				showPage(name, "", true);
				trimStack(i);
				return;
			}
		}
		// With no such page left, it just goes back one page.
		popPageFromScreenStack(1);
	}
}
