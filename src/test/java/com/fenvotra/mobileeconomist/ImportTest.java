/*
 * Builds an old-version data folder on external storage before each launch and checks what the
 * start-up import leaves behind. The checks cover the folder being gone, the accounts, categories
 * and transactions in the new data.db, and the misc flags that stop a second run. oldFolder()
 * writes a data.db with only the early transaction columns, plus the account and category XML
 * files. The tests then read the imported tables with one().
 */
package com.fenvotra.mobileeconomist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Import from the previous version: an old version's MobileEconomist/data on external storage is
 * moved in and converted at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = Device.RemoveDialog.class)
public class ImportTest {
	private File folder;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		// Written before any launch, so the first start finds it.
		folder = oldFolder();
	}

	@Test
	public void oldVersionFolderIsImportedBehindTheUpdatingDialogs() throws Exception {
		MobileEconomist app = Start.launch(null);
		// Both dialogs were shown and the last one is no longer showing, which RemoveDialog's
		// dismiss makes visible.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(folder.exists());
		assertTrue(texts(app).contains("Old wallet"));
		Start.tap(app, "MainButton:MakeNewWindow:AccountsForExpensePage_0_0");
		Start.tap(app, "MainButton:MakeNewWindow:ExpenseCategoryPage_0_0:1");
		assertTrue(texts(app).contains("Food"));
		Start.tap(app, "MainButton:MainPage");
		Start.tap(app, "MainButton:MakeNewWindow:AccountsForHistoryPage_0_0");
		Start.tap(app, "MainButton:MakeNewWindow:history:1");
		Start.tap(app, "MainButton:MakeNewWindow:all_history");
		List<String> rows = texts(app);
		// Newest first. The article 0 row of 500 comes out as a Balance row of 424.50, and 424.50
		// - 20.50 - 4 + 100 = 500, the account amount checked next.
		assertEquals(rows.toString(), List.of("2010-03-04 12:00", "100.00", "Bonus", "2010-03-03 11:00", "-4.00", "Food",
				"2010-03-02 10:00", "-20.50", "Food-Bread", "2010-03-01 10:00", "424.50", "Balance"),
				rows.subList(rows.indexOf("2010-03-04 12:00"), rows.indexOf("Balance") + 1));
		SQLiteDatabase db = database(app);
		assertEquals("500", one(db, "select AMOUNT from accounts"));
		// No row keeps the old article code 0.
		assertEquals("0", one(db, "select count(*) from transactions where ARTICLE=?", "0"));
		db.close();
	}

	@Test
	public void categoryCodesFollowTheSignOfTheValueAndOnlyTheFirstAccountIsTaken() throws Exception {
		SQLiteDatabase db = database(Start.launch(null));
		String article = "select ARTICLE from transactions where ID=?";
		// Row 3's 1-0 with a negative value maps to the expense category Food. Row 4's same code
		// with a positive value maps to the income Bonus, whose old ID is 1.
		assertEquals("Food", one(db, "select NAME from expense_categories where ID=?", one(db, article, "3")));
		assertEquals("Bonus", one(db, "select NAME from income_categories where ID=?", one(db, article, "4")));
		// Row 2's 1-2 maps to the sub-category Bread.
		assertEquals("Bread", one(db, "select NAME from expense_categories where ID=?", one(db, article, "2")));
		assertEquals("1", one(db, "select count(*) from accounts"));
		// Only Old wallet, the first account in the XML, is taken, and it keeps its old ID 7 as
		// OLD_ID.
		assertEquals("Old wallet EUR 7", one(db, "select NAME || ' ' || CURRENCY || ' ' || OLD_ID from accounts"));
		// Row 6 still holds the old id 8 of the account that was not taken.
		assertEquals("8", one(db, "select ACCOUNT from transactions where ID=?", "6"));
		db.close();
	}

	@Test
	public void flagsAreSetToOneSoTheImportRunsOnce() throws Exception {
		MobileEconomist app = Start.launch(null);
		SQLiteDatabase db = database(app);
		assertEquals("1 1 7", one(db, "select (select VALUE from misc where KEY=?) || ' ' || (select VALUE from misc where KEY=?)"
				+ " || ' ' || (select VALUE from misc where KEY=?)", "MIGRATE", "MIGRATE2", "VERSION"));
		// accounts.xml is not left among the app's files.
		assertFalse(new File(app.getFilesDir(), "accounts.xml").exists());
		// Loading again must not import again: there are no new dialogs, and the counts stay at 3
		// categories (Food, Bread, Car) and 5 transactions.
		app.loadData();
		Start.settle(200);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("3", one(db, "select count(*) from expense_categories"));
		assertEquals("5", one(db, "select count(*) from transactions"));
		db.close();
	}

	/** Writes an old version's folder: a v0 data.db (no misc, no later columns) and the three XML files. */
	private static File oldFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "MobileEconomist/data");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "data.db"), null);
		db.execSQL("create table transactions (ID INTEGER, ACCOUNT INTEGER, ARTICLE TEXT, VALUE FLOAT, DT TEXT,"
				+ " STATE INTEGER DEFAULT -1, TR_TYPE INTEGER DEFAULT 0)");
		// Fields are ID, ACCOUNT, ARTICLE, VALUE, DT. There is no ID 5, and row 6 belongs to the
		// second account.
		Object[][] rows = {{1, 7, "0", 500, "2010-03-01 09:00:00"}, {2, 7, "1-2", -20.5, "2010-03-02 10:00:00"},
				{3, 7, "1-0", -4, "2010-03-03 11:00:00"}, {4, 7, "1-0", 100, "2010-03-04 12:00:00"},
				{6, 8, "2-0", -3, "2010-03-05 13:00:00"}};
		for (Object[] row : rows)
			db.execSQL("insert into transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) values (?, ?, ?, ?, ?)", row);
		db.close();
		write(dir, "accounts.xml", "<accounts>\n <account Name=\"Old wallet\" Type=\"EUR\" ID=\"7\"/>\n"
				+ " <account Name=\"Card\" Type=\"USD\" ID=\"8\"/>\n</accounts>");
		// Car reuses ID 2 at top level, while Bread has ID 2 under Food.
		write(dir, "expense_categories.xml", "<categories>\n <category Name=\"Food\" Image=\"@u_groceries\" ID=\"1\">\n"
				+ "  <category Name=\"Bread\" Image=\"@u_groceries\" ID=\"2\"/>\n </category>\n"
				+ " <category Name=\"Car\" Image=\"@u_car\" ID=\"2\"/>\n</categories>");
		write(dir, "income_categories.xml", "<categories>\n <category Name=\"Wages\" Image=\"@u_salary\" ID=\"3\"/>\n"
				+ " <category Name=\"Bonus\" Image=\"@u_bonus\" ID=\"1\"/>\n</categories>");
		return dir;
	}

	private static void write(File dir, String name, String text) throws Exception {
		try (FileWriter out = new FileWriter(new File(dir, name))) {
			out.write(text);
		}
	}

	private static List<String> texts(Activity app) {
		return Start.texts(app.getWindow().getDecorView(), new ArrayList<>());
	}

	private static SQLiteDatabase database(Activity app) {
		return SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
	}

	private static String one(SQLiteDatabase db, String sql, String... args) {
		// The args are bound as strings, which is why ids are passed as "3".
		try (Cursor cursor = db.rawQuery(sql, args)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}
}
