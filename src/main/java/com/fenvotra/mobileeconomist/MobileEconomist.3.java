package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.UUID;

public class MobileEconomist extends Activity implements View.OnClickListener,
		View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {

	private SQLiteDatabase database;
	
	private LedgerNode accounts = new LedgerNode();
	private GroupNode expenseCategories = new GroupNode();

	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	String currentDate = "";
	private int dragIndex = -1;
    int pageOffset = 0;

	public boolean isDirty=false;
	
	
	private void saveCategory(int parentId, final int categoryId,
			String categoryName, String imageName) {
		try {

			database.beginTransaction();
			categoryName = categoryName.replaceAll("'", "''");
			GroupNode node = null;
			GroupNode cat = findCategory(parentId, 0);
			GroupNode added = findCategory(categoryId, 0);
			if (added == null) {
				int i = nextMaxId("expense_categories", "ID");
				int order_id = nextSortOrder("expense_categories", "ORDER_ID",
						parentId);
				database
						.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(i)
								+ ", "
								+ String.valueOf(parentId)
								+ ", '"
								+ categoryName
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
				if (!node.name.startsWith("@") || !categoryName.equals(resolveText(node.name)))
					node.name = categoryName;
				node.picture = imageName;

				int idx = findCategoryIndex("Expense", parentId, categoryId);
				// moving
				if (dragIndex != -1 && idx != dragIndex)
				{
					if (cat != null)
					{
						cat.children.remove(idx);
						cat.children.add(dragIndex, node);
					}
					else
					{
						expenseCategories.children.remove(idx);
						expenseCategories.children.add(dragIndex, node);
					}
					database.execSQL("delete from expense_categories");
					for (int i = 0; i < expenseCategories.children.size(); i++) {
						GroupNode f = (GroupNode) expenseCategories.children.get(i);
						database
								.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
										+ String.valueOf(f.id)
										+ ", "
										+ String.valueOf(0)
										+ ", '"
										+ f.name.replaceAll("'", "''")
										+ "', '"
										+ f.picture
										+ "', "
										+ String.valueOf(f.oldId)
										+ ", "
										+ String.valueOf(f.isDeleted)
										+ ", '"
										+ f.uniqueId
										+ "', '"
										+ currentTimestamp()
										+ "', "
										+ String.valueOf(i) + ")");

						for (int c = 0; c < f.children.size(); c++) {
							GroupNode cc = (GroupNode) f.children.get(c);
							database
									.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
											+ String.valueOf(cc.id)
											+ ", "
											+ String.valueOf(cc.parentId)
											+ ", '"
											+ cc.name.replaceAll("'", "''")
											+ "', '"
											+ cc.picture
											+ "', "
											+ String.valueOf(cc.oldId)
											+ ", "
											+ String.valueOf(cc.isDeleted)
											+ ", '"
											+ cc.uniqueId
											+ "', '"
											+ currentTimestamp()
											+ "', "
											+ String.valueOf(c) + ")");
							for (int k = 0; k < cc.children.size(); k++) {
								GroupNode kk = (GroupNode) cc.children.get(k);
								database
										.execSQL("insert into expense_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
												+ String.valueOf(kk.id)
												+ ", "
												+ String.valueOf(kk.parentId)
												+ ", '"
												+ kk.name.replaceAll("'", "''")
												+ "', '"
												+ kk.picture
												+ "', "
												+ String.valueOf(kk.oldId)
												+ ", "
												+ String.valueOf(kk.isDeleted)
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
					String sql = "update expense_categories set NAME='"
							+ node.name + "', PICTURE='" + node.picture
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

	private void saveAccount(int accountId, String accountName,
			String currencyId, final String imageName) {
		try {
			LedgerNode account = findHistoryEntry(accountId);
			database.beginTransaction();
			accountName = accountName.replaceAll("'", "''");
			if (account == null) {
				int i = nextMaxId("accounts", "ID");
				int order_id = nextMaxId("accounts", "ORDER_ID");
				database
						.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES ("
								+ String.valueOf(i)
								+ ", '"
								+ accountName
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
				account.name = accountName;
				account.currency = currencyId;
				int idx = accounts.indexOfId(accountId);
				// moving
				if (dragIndex != -1 && idx != dragIndex) {
					accounts.children.remove(idx);
					accounts.children.add(dragIndex, account);

					for (int i = 0; i < accounts.children.size(); i++) {
						LedgerNode f = (LedgerNode) accounts.children.get(i);
						Cursor cursor = null;
						try {
							cursor = database.rawQuery(
									"select AMOUNT from accounts where ID="
											+ String.valueOf(f.id), null);
							cursor.moveToFirst();
							f.amount = cursor.getDouble(0);
						} catch (Exception ex) {
						} finally {
							if (cursor != null)
								cursor.close();
							cursor = null;
						}
					}

					database.execSQL("delete from accounts");
					for (int i = 0; i < accounts.children.size(); i++) {
						LedgerNode f = (LedgerNode) accounts.children.get(i);
						database
								.execSQL("insert into accounts (ID, NAME, PICTURE, CURRENCY, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID, AMOUNT) VALUES ("
										+ String.valueOf(f.id)
										+ ", '"
										+ f.name.replaceAll("'", "''")
										+ "', '', '"
										+ f.currency
										+ "', "
										+ String.valueOf(-1)
										+ ", "
										+ String.valueOf(f.isDeleted)
										+ ", '"
										+ f.uniqueId.toUpperCase()
										+ "', '"
										+ currentTimestamp()
										+ "', "
										+ String.valueOf(i)
										+ ", "
										+ formatAmount(f.amount) + ")");
					}
				} else {
					String sql = "update accounts set NAME='" + accountName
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

	public int mode;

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
					if (v instanceof TextView)
						((TextView) v).setSelected(true);
					if (v instanceof ViewGroup)
						attachClickListeners(v);
				}
			}
		} catch (Exception ex) {
		}
	}
}
