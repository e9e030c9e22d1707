package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MobileEconomist extends Activity implements
		View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {

	private SQLiteDatabase database;

	// result of the last report query
	Cursor cursor = null;

	// accounts
	private LedgerNode accounts = new LedgerNode();

	private GroupNode expenseCategories = new GroupNode();

	private GroupNode incomeCategories = new GroupNode();

	// selected accounts to display statistic data
	private LedgerNodeList totals = new LedgerNodeList();

	// index of category selected on expence category report tab
	private int categoryIndex = 0;

	// index of category selected on income category report tab
	private int incomeCategory = 0;

	public int mode;

	String[] items;

	// filter from string for reports
	private String filterFrom = "";

	// filter to string for reports
	private String filterTo = "";

	// locks device sleep
	PowerManager powerManager = null;

	PowerManager.WakeLock wakeLock = null;

	String currentDate = "";

	private int pendingIndex = 0;

	private ExpandCollapseMode reportCategoryMode = ExpandCollapseMode.rcmExpande;

	// used in table view report finance categories list
	private ArrayList rows = new ArrayList<>();

	int countC = 0;

	public boolean enabled = false;

	int reportType = 0;

	// progress dialog
	ProgressDialog progressDialog = null;


	// migration process to database that work with unique transaction IDs
	final boolean migrate() {
		Cursor transactionsCursor = null;
		try {
			database.beginTransaction();
			// migrate expence categories
			int i = 0;
			while (i < expenseCategories.children.size()) {
				GroupNode exp = (GroupNode) expenseCategories.children.get(i);
				int oldExpenseId = exp.oldId;

				// insert into database
				int newExpenseId = nextMaxId("expense_categories", "ID");
				database.execSQL(
						"insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(newExpenseId)
								+ ", 0, '"
								+ exp.name.replaceAll("'", "''")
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
				int z = 0;
				while (z < exp.children.size()) {
					GroupNode g = (GroupNode) exp.children.get(z);
					int subOldId = g.oldId;
					int subNewId = nextMaxId("expense_categories", "ID");
					database.execSQL(
							"insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
									+ String.valueOf(subNewId)
									+ ", "
									+ String.valueOf(newExpenseId)
									+ ", '"
									+ g.name.replaceAll("'", "''")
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
				GroupNode exp = (GroupNode) incomeCategories.children.get(i);
				int oldExpenseId = exp.oldId;

				// insert into database
				int newExpenseId = nextMaxId("income_categories", "ID");
				database.execSQL(
						"insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(newExpenseId)
								+ ", 0, '"
								+ exp.name.replaceAll("'", "''")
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
				exp.id = newExpenseId;
				int z = 0;
				while (z < exp.children.size()) {
					GroupNode g = (GroupNode) exp.children.get(z);
					int subOldId = g.oldId;
					int subNewId = nextMaxId("income_categories", "ID");
					database.execSQL(
							"insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
									+ String.valueOf(subNewId)
									+ ", "
									+ String.valueOf(newExpenseId)
									+ ", '"
									+ g.name.replaceAll("'", "''")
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
			while (i < accounts.children.size()) {
				LedgerNode exp = (LedgerNode) accounts.children.get(i);
				int oldAccId = exp.oldId;

				// insert into database
				int newAccId = nextMaxId("accounts", "ID");
				database.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
						+ String.valueOf(newAccId)
						+ ", '"
						+ exp.name.replaceAll("'", "''")
						+ "', '', '"
						+ exp.currency
						+ "', "
						+ String.valueOf(oldAccId)
						+ ", "
						+ String.valueOf(exp.deleted)
						+ ", '"
						+ UUID.randomUUID().toString().toUpperCase()
						+ "', '"
						+ currentTimestamp() + "', " + String.valueOf(i) + ")");
				exp.id = newAccId;
				i++;
			}

			// migrate transactions; UNIQUE_ID='1' marks rows already remapped
			i = 0;
			while (i < accounts.children.size()) {
				LedgerNode exp = (LedgerNode) accounts.children.get(i);
				int oldAccount = exp.oldId;
				int newAccount = exp.id;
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
				LedgerNode exp = (LedgerNode) accounts.children.get(i);
				int oldAccount = exp.oldId;
				int newAccount = exp.id;
				// For TR_TYPE=10 rows, ARTICLE holds an account ID, so it is remapped with the
				// account table.
				database.execSQL("update transactions set ARTICLE="
						+ String.valueOf(newAccount)
						+ ", UNIQUE_ID='1' where UNIQUE_ID = '0' and ARTICLE="
						+ String.valueOf(oldAccount) + " and TR_TYPE=10");
				// oldId -1 marks the node as already migrated.
				exp.oldId = -1;
				++i;
			}

			i = 0;
			while (i < expenseCategories.children.size()) {
				GroupNode exp = (GroupNode) expenseCategories.children.get(i);
				int oldExpenseId = exp.oldId;
				int newExpenseId = exp.id;
				int z = 0;
				while (z < exp.children.size()) {
					GroupNode g = (GroupNode) exp.children.get(z);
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
			while (i < incomeCategories.count()) {
				GroupNode exp = (GroupNode) incomeCategories.children.get(i);
				int oldExpenseId = exp.oldId;
				int newExpenseId = exp.id;
				int z = 0;
				while (z < exp.children.size()) {
					GroupNode g = (GroupNode) exp.children.get(z);
					int subOldId = g.oldId;
					int subNewId = g.id;
					database.execSQL("update transactions set ARTICLE="
							+ String.valueOf(subNewId)
							+ " where ARTICLE='"
							+ String.valueOf(oldExpenseId)
							+ "-"
							+ String.valueOf(subOldId)
							+ "' and TR_TYPE=0 and VALUE>0 and ARTICLE<>0");
					g.oldId = -1;
					++z;
				}
				database.execSQL("update transactions set ARTICLE="
						+ String.valueOf(newExpenseId) + " where ARTICLE='"
						+ String.valueOf(oldExpenseId)
						+ "-0' and TR_TYPE=0 and VALUE>0 and ARTICLE<>0");
				exp.oldId = -1;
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
				query = "select ARTICLE, sum(abs(VALUE)) as VALUE  from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 ";
				query += buildOrClause(totals, "ACCOUNT");
				query += " and VALUE<0 " + dateRangeClause(filterFrom, filterTo) + " and ARTICLE<>'0' "
						+ buildArticleFilter(categoryIndex, 0) + " group by ARTICLE ORDER BY VALUE DESC";
				break;
			}
			case 2: { // expense by months table
				// The month reports build a query only when pendingIndex is 0.
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ buildOrClause(totals, "ACCOUNT") + " and " + "VALUE<0 and ARTICLE<>'0' "
							+ buildArticleFilter(categoryIndex, 0) + " group by MONTH order by MONTH DESC";
				break;
			}
			case 3: { // balance by accounts and months table
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(VALUE) as VALUE , ACCOUNT  from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ buildOrClause(totals, "ACCOUNT") + " and " + "ARTICLE<>'0'  group by ACCOUNT, MONTH order by MONTH DESC";
				break;
			}
			case 11: { // income categories table
				query = "select ARTICLE, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 ";
				query += buildOrClause(totals, "ACCOUNT");
				query += " and VALUE>0 " + dateRangeClause(filterFrom, filterTo) + " and ARTICLE<>'0' "
						+ buildArticleFilter(incomeCategory, 1) + " group by ARTICLE ORDER BY VALUE DESC";
				break;
			}
			case 12: { // income by months table
				if (pendingIndex == 0)
					query = "select strftime('%Y %m',DT) as MONTH, sum(abs(VALUE)) as VALUE from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 "
							+ buildOrClause(totals, "ACCOUNT") + " and " + "VALUE>0 and ARTICLE<>'0' "
							+ buildArticleFilter(incomeCategory, 1) + " group by MONTH order by MONTH DESC";
				break;
			}
			default:
				break;
			}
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
				AccountRecord r = new AccountRecord(this);
				r.key = cursor.getString(0);
				r.value = cursor.getDouble(1);
				rows.add(r);
				cursor.moveToNext();
				i++;
			}
		}
		// Collapsed mode: only report types 1 and 11 look up categories. In other types, and for
		// articles findCategory doesn't find, each row keeps its own key.
		if (reportCategoryMode == ExpandCollapseMode.rcmCollapse) {
			cursor.moveToFirst();
			int i = 0;
			while (i < cursor.getCount()) {
				GroupNode ng = null;
				if (reportType == 1)
					ng = findCategory(cursor.getInt(0), 0, true);
				if (reportType == 11)
					ng = findCategory(cursor.getInt(0), 1, true);
				if (ng == null) {
					AccountRecord r = new AccountRecord(this);
					r.key = String.valueOf(cursor.getInt(0));
					r.value = cursor.getDouble(1);
					rows.add(r);
				} else {
					// subcategory totals are merged into their parent category
					AccountRecord r = new AccountRecord(this);
					r.key = String.valueOf(ng.id);
					r.value = cursor.getDouble(1);
					AccountRecord rec = findAccountEntry(r);
					if (rec != null)
						rec.value = rec.value + r.value;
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

}
