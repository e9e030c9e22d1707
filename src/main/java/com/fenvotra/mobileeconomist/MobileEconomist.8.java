package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener,
    View.OnLongClickListener, View.OnTouchListener {
  private SQLiteDatabase database; // SQLite database handle
  public int mode;
  SharedPreferences preferences;
  String[] listItems;
  private int categoryIndex2 = 0;
  private int incomeCategory = 0;
  private int articleId2 = 0;
  private ArrayList screenStack = new ArrayList(0);
  private LedgerNode accounts = new LedgerNode();

  private String filterFrom = "";
  private String filterTo = "";
  PowerManager powerManager = null;
  PowerManager.WakeLock wakeLock = null;
  String currentDate = "";
  int currentState = 0;
  private LedgerNode currentAccount = null; // Active ledger account for operations
  private String searchText = ""; // Active search term for filtering
  int pageOffset = 0;
  int countC = 0;
  boolean soundEnabled = true; // Sound feedback toggle
  private boolean vibrationEnabled = true; // Vibration feedback toggle
  private boolean animationEnabled = true; // UI animation toggle
  private boolean fastInputEnabled = true; // Express input mode toggle
  public boolean isDirty = false;
  Handler handler = new UiHandler(this);
  ProgressDialog progressDialog = null;

  private void trimStack(int keepIndex) {
    // Trim stack to specified size
    for (int i = screenStack.size() - 1; i > keepIndex; i--) {
      screenStack.remove(i);
    }

    updateProgramTitle();
  }

  private void migrateLegacyData(String oldBase) {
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


  private String unescapeXml(String x) {
    // Unescape XML entities
    return (x.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&amp;", "&"));
  }

  private boolean queryTransactionCount(int type) {
    // Count transactions of the given list type into countC
    Cursor cursor = null;

    try {
      String sql = "";
      String[] args = null;

      switch (type) {
        case -1:
          sql =
              "select (select count(*) from transactions where IS_DELETED=0 AND " + accountClause(currentAccount) + " and ARTICLE<>'0')";

          break;

        case 0:
          // Only rows with VALUE<0 count here and only VALUE>0 in case 1, so zero-valued rows fall
          // in neither.
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND " + accountClause(currentAccount) + " and VALUE<0 " + dateRangeClause(filterFrom, filterTo) + " and ARTICLE<>'0' " + buildArticleFilter(categoryIndex2, 0);

          break;

        case 1:
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND " + accountClause(currentAccount) + " and VALUE>0 " + dateRangeClause(filterFrom, filterTo) + " and ARTICLE<>'0' " + buildArticleFilter(incomeCategory, 1);

          break;

        case 2:
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND " + accountClause(currentAccount) + " and ARTICLE='1'";

          break;

        case 3:
          sql =
              "select (select count(*) from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=10 AND " + accountClause(currentAccount) + ")";

          break;

        case 4:
          sql =
              "select count(*) from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND " + accountClause(currentAccount) + " and (ARTICLE='2' OR ARTICLE='3')";

          break;
        case -2:
          // The search text is bound as a parameter and wrapped in %, so it matches anywhere in
          // COMMENT. An empty term matches every row with a non-null comment.
          sql =
                  "select (select count(*) from transactions where IS_DELETED=0 AND " + accountClause(currentAccount) + " and ARTICLE<>'0' and COMMENT like ?)";
          args = new String[] {"%" + searchText + "%"};
      }

      // An unknown type leaves sql empty. The query then throws, countC becomes 0 and false is
      // returned.
      cursor = database.rawQuery(sql, args);
      cursor.moveToFirst();
      countC = cursor.getInt(0);
    } catch (Exception e) {
      countC = 0;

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

        LedgerNode node = new LedgerNode();

        node.accountId = cursor.getInt(cursor.getColumnIndex("ID"));

        node.itemId = -1;
        node.name = cursor.getString(cursor.getColumnIndex("NAME"));
        node.stopFlag = cursor.getInt(cursor.getColumnIndex("IS_DELETED"));
        node.code = cursor.getString(cursor.getColumnIndex("CURRENCY"));
        node.currency = cursor.getString(cursor.getColumnIndex("UNIQUE_ID"));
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

}
