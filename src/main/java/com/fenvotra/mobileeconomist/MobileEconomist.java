package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener,
		View.OnLongClickListener, View.OnTouchListener {
	int resultsPerPage;
	int userCatId;
	int incomeCategoryCurrency;
	int categoryCurrency;
	int currencyId;
	private SQLiteDatabase database;
	private int backgroundColor;
	private int mainBackgroundColor;
	private int positiveColor;
	private int negativeColor;
	private int reportHeaderColor;
	public int currentScreen;
	SharedPreferences preferences;
	String[] listItems;
	private String packageName;
	private ArrayList rows = new ArrayList<>(0);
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
	private LedgerNode accounts = new LedgerNode();
	private GroupNode expenseCategories = new GroupNode();
	private GroupNode incomeCategories = new GroupNode();
	private LedgerNodeList totals = new LedgerNodeList();
	private int selectedIndex = 0;
	private int categoryIndex = 0;
	private int pendingIndex = 0;
	private String session = "";
	private String selectionMode = "";
	private String searchText = "";
	private int currentCategory = 0;
	private int currentArticle = 0;
	private String accountName = "";
	private String accountCurrency = "";
	private String transactionId = "";
	private String editMode = "";
	private String currentAction = "";
	private String dateText = "";
	private String comment = "";
	private int rateIndex = 0;
	private double amount = 0.0;
	private int articleId = 0;
	private String filterDateFrom = "";
	private String filterDateTo = "";
	private String dateFormat = "";
	private String decimalSeparator = "";
	private String groupingSeparator = " ";
	private boolean isBusy = false;
	PowerManager pm = null;
	PowerManager.WakeLock wakeLock = null;
	String oldSession = "";
	int oldTable = 0;
	String pendingAction = "";
	String pendingSubAction = "";
	Handler handler = new Handler();
	private Runnable pingRunnable = new UpdateTicker(this);
	private Runnable changeCheckRunnable = new ChangeChecker(this);
	private LedgerNode currentAccount = null;
	private LedgerNode targetAccount = null;
	private int updateId = 0;
	private String pendingQuery = "";
	private ExpandCollapseMode reportCategoryMode = ExpandCollapseMode.rcmExpande;
	private int dragIndex = -1;
	private int newAccountState = 0;
	private int articleCode = 0;
	private String currentMode = "";
	private String backupPath = "";
	private String restorePath = "";
	private String amountText = "";
	private String pendingOperation = "";
	private String currencyName = "";
	private double balanceTotal = 0.0;
	private double incomeTotal = 0.0;
	private double expenseTotal = 0.0;
	private boolean freshInput = false;
	boolean busy = false;
	Cursor cursor = null;
	private ArrayList screenStack = new ArrayList<>();
	int pageOffset = 0;
	int rowCount = 0;
	private TableLayout imageTable = null;
	boolean soundEnabled = true;
	private boolean vibrationEnabled = true;
	private boolean animationEnabled = true;
	private boolean fastInputEnabled = true;
	MediaPlayer clickSound = null;
	Vibrator vibrator = null;
	public boolean isDirty = false;
	int accountIndex = -1;
	int reportType = 0;
	Handler uiHandler = new DialogHandler(this);
	ProgressDialog progressDialog = null;

	static {
		System.loadLibrary("chart_api");
	}

	private void addTransaction() {
		try {
			amountText = amountText.replace("-", "");
			database.beginTransaction();
			double amount2 = getAccountAmount(currentAccount.accountId) + 
				Double.valueOf(amountText.replace(decimalSeparator, "."));
			updateAccountAmount(currentAccount.accountId, amount2);
			Integer id2 = nextTransactionId();
			if (id2 == 0) throw new Exception();
			if (articleCode == 0) throw new Exception();
			String data = "insert into transactions " +
					"(ID, ACCOUNT, ARTICLE, PROJECT, VALUE, COMMENT, " +
					"DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) " +
					"values (" + id2.toString() + ", '" + 
					String.valueOf(currentAccount.accountId) + "', '" + 
					String.valueOf(articleCode) + "', '" + String.valueOf(0) + "', " +
					normalizeDecimal((amountText)) + 
					", ?, ?, 0, '" + 
					UUID.randomUUID().toString().toUpperCase() + "', '" + currentTimestamp() + "')"; 
			database.execSQL(data, new Object[] { comment, dateText });
			database.setTransactionSuccessful();
	    } catch (Exception e) {
	    } finally {
	        if (null != null)
	            ((Cursor) null).close();

	        database.endTransaction();
	    }
	}
	
	/**
	 * Erases all information
	 */
	private void clearAllData() {
		try {
			database.beginTransaction();
			database.execSQL("delete from transactions");
			database.execSQL("update accounts set amount=0");
			database.execSQL("delete from projects");
			database.execSQL("delete from expense_categories");
			database.execSQL("delete from income_categories");
			loadAll();
			updateFooter(0);
			database.setTransactionSuccessful();
	    } catch (Exception e) {
	    } finally {
	        if (null != null)
	            ((Cursor) null).close();

	        database.endTransaction();
	    }
	}
	
	/**
	 * Account balance adjustment
	 */
	private void addBalanceAdjustment() {
		try {
			database.beginTransaction();
			double recorded = getAccountBalance(currentAccount.accountId);
			double actual = Double.valueOf(amountText.replace(decimalSeparator, "."));
			double difference = actual - recorded;
			Integer id = nextTransactionId();
			if (id == 0) throw new Exception();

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
	    } finally {
	        if (null != null)
	            ((Cursor) null).close();

	        database.endTransaction();
	    }
	}

	private void updateTransaction() {
		Cursor trQuery = null;
		try {
			database.beginTransaction();
			String query;
			query = "select VALUE, RATE, ARTICLE from transactions where ID=?";
			trQuery = database.rawQuery(query, new String[] { transactionId });
			trQuery.moveToFirst();
			double oldValue = trQuery.getDouble(0);

			if (editMode.equalsIgnoreCase("expense_edit") == true) {
				amount = - (Math.abs(amount));
			}
			if (editMode.equalsIgnoreCase("income_edit") == true) {
				amount = Math.abs(amount);
			}
			if (editMode.equalsIgnoreCase("balance_edit") == true) {
				String data =
						"update transactions SET " +
						"COMMENT=?, " + 
						"CHANGE_DT = '" + currentTimestamp() + "' " +  
						"where ID=?"; 
						
				database.execSQL(data, new Object[] { comment, transactionId });
		        database.setTransactionSuccessful();
				return;
			}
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
	
	private void deleteTransaction() {
		Cursor trQuery = null;
		try {
			database.beginTransaction();
			String query;
			query = "select VALUE, TR_TYPE, STATE, RATE, ARTICLE from transactions where ID=?";
			trQuery = database.rawQuery(query, new String[] { transactionId });
			trQuery.moveToFirst();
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
	final void saveData() {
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

	private void computeDateRange() {
		GregorianCalendar calendar = new GregorianCalendar();
		GregorianCalendar calendar1 = new GregorianCalendar(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			00, 00, 00);

		calendar.add(Calendar.MONTH, -1);
		GregorianCalendar calendar2 = new GregorianCalendar(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			23, 59, 59);
		filterDateFrom	= String.valueOf(calendar2.get(Calendar.YEAR)) + "-" + this.padWithPrefix(String.valueOf(calendar2.get(Calendar.MONTH) + 1), "0") + "-" + this.padWithPrefix(String.valueOf(calendar2.get(Calendar.DAY_OF_MONTH)), "0") + " 00:00:00";
		filterDateTo	= String.valueOf(calendar1.get(Calendar.YEAR)) + "-" + this.padWithPrefix(String.valueOf(calendar1.get(Calendar.MONTH) + 1), "0") + "-" + this.padWithPrefix(String.valueOf(calendar1.get(Calendar.DAY_OF_MONTH)), "0") + " 23:59:59";
		pageOffset		= 0;
	}
	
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
			GroupNode node = findCategory(articleId, catType);
			if (node != null) {
				categoryIndex = node.indexOfId(categoryId);
			}
		}
		return categoryIndex;
	}

	private int moveCategorySelection(String type, int articleId,
			int previousIndex, int modifier) {
		int catType = -1;
		GroupNode tree = null;
		int index = -1;
		if (type.equalsIgnoreCase("Expense")) {
			catType = 0;
			tree = expenseCategories;
		}
		if (type.equalsIgnoreCase("Income")) {
			catType = 1;
			tree = incomeCategories;
		}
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
			GroupNode node = findCategory(articleId, catType);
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
			if (categoryId > 0) {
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
		return sortOrder;
	}

	private int countVisibleItems(ArrayList list) {
		int visibleCount = 0;
		for (int i = 0; i < list.size(); i++) {
			Object currentItem = list.get(i);
			if (currentItem instanceof GroupNode) {
				if (((GroupNode) currentItem).stopFlag == 0) {
					visibleCount++;
				}
			}
			if (currentItem instanceof LedgerNode) {
				if (((LedgerNode) currentItem).stopFlag == 0) {
					visibleCount++;
				}
			}
		}
		return visibleCount;
	}

	private View findViewByName(View v, String name) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {

				View child = vg.getChildAt(i);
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
}
