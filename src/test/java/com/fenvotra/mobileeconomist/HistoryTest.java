/*
 * Seeds transactions straight into data.db through a handle kept open for the whole test, then
 * walks the history pages by tag and reads the HistoryTable rows back. Each row's tag carries the
 * transaction id as its third colon-separated field, which ids() and row() rely on. label() holds
 * the page counter or, when nothing matches, the No_pages text.
 */
package com.fenvotra.mobileeconomist;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The history lists, their filters and paging, and editing or deleting a row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HistoryTest {
	private static final String MNW = "MainButton:MakeNewWindow:";
	private static final String HISTORY = MNW + "AccountsForHistoryPage_0_0," + MNW + "history:1";
	/**
	 * Writes DT in the same text form that the app's own rows are read back with.
	 */
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private MobileEconomist app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		Device.prepare();
		app = Start.launch(null);
		db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
	}

	@Test
	public void listsShowRecordedTransactionsNewestFirstFiveToAPage() throws Exception {
		LocalDateTime now = LocalDateTime.now();
		for (int i = 1; i <= 7; i++)
			insert(i, i == 3 ? "4" : "1", i == 3 ? 100 : -i, now.minusHours(8 - i), "", 0, -1);
		tap(MNW + "AccountsForExpensePage_0_0," + MNW + "ExpenseCategoryPage_0_0:1," + MNW + "digits_panel:MakeExpense:1,"
				+ "DigitBtn:OP:8,DigitBtnOK:MakeOperation:Operation");
		tap(HISTORY + "," + MNW + "expense_history_setup," + MNW + "expense_history");
		// The keypad row 8 is newest, and five to a page splits the six expenses into [8, 7, 6, 5,
		// 4] and [2, 1].
		assertEquals(page(1, 2) + " [8, 7, 6, 5, 4]", label() + " " + ids());
		// Entries 1 and 2 of the table texts are the first row's amount and category.
		assertEquals("[-8.00, Groceries]", texts().subList(1, 3).toString());
		tap("ButtonLR:ExpenseHistoryGoForward");
		assertEquals(page(2, 2) + " [2, 1]", label() + " " + ids());
		tap("ButtonLR:ExpenseHistoryGoBack,MainButton:PreviousPage,MainButton:PreviousPage," + MNW + "income_history_setup," + MNW + "income_history");
		assertEquals(page(1, 1) + " [3]", label() + " " + ids());
		tap("MainButton:PreviousPage,MainButton:PreviousPage," + MNW + "all_history,ButtonLR:AllHistoryGoForward");
		// All eight rows make two pages, the second holding 3, 2 and 1.
		assertEquals(page(2, 2) + " [3, 2, 1]", label() + " " + ids());
	}

	@Test
	public void pagingStopsAtBothEndsByTapAndByLongPress() throws Exception {
		// Id i lies i minutes back, so id 1 is newest and 15 rows give three pages.
		for (int i = 1; i <= 15; i++)
			insert(i, "1", -i, LocalDateTime.now().minusMinutes(i), "", 0, -1);
		tap(HISTORY + "," + MNW + "expense_history_setup," + MNW + "expense_history");
		assertEquals(page(1, 3), label());
		tap("long:ButtonLR:ExpenseHistoryGoForward");
		assertEquals(page(3, 3) + " [11, 12, 13, 14, 15]", label() + " " + ids());
		tap("ButtonLR:ExpenseHistoryGoForward");
		// A tap past the last page leaves both the page and the rows unchanged.
		assertEquals(page(3, 3) + " [11, 12, 13, 14, 15]", label() + " " + ids());
		tap("long:ButtonLR:ExpenseHistoryGoBack,ButtonLR:ExpenseHistoryGoBack");
		assertEquals(page(1, 3) + " [1, 2, 3, 4, 5]", label() + " " + ids());
	}

	@Test
	public void categoryFilterTakesInTheSubCategoriesAndThePeriodBoundsAreInclusive() throws Exception {
		LocalDate today = LocalDate.now();
		// A window one month long, a year back. Rows 5 and 7 sit exactly on its bounds, and rows 6
		// and 8 lie one second outside them.
		LocalDate start = today.minusMonths(1).minusYears(1);
		LocalDate end = today.minusYears(1);
		insert(1, "1", -1, LocalDateTime.now().minusMinutes(5), "", 0, -1);
		insert(2, "3", -2, LocalDateTime.now().minusMinutes(4), "", 0, -1);
		insert(3, "4", -3, LocalDateTime.now().minusMinutes(3), "", 0, -1);
		insert(4, "2", -4, LocalDateTime.now().minusMinutes(2), "", 0, -1);
		insert(5, "3", -5, start.atStartOfDay(), "", 0, -1);
		insert(6, "3", -6, start.minusDays(1).atTime(23, 59, 59), "", 0, -1);
		insert(7, "3", -7, end.atTime(23, 59, 59), "", 0, -1);
		insert(8, "3", -8, end.plusDays(1).atStartOfDay(), "", 0, -1);
		tap(HISTORY + "," + MNW + "expense_history_setup," + MNW + "ExpenseCategoryForHistoryPage_0_0,"
				+ MNW + "ExpenseCategoryForHistoryPage_2_0,MainButton:SetExpenseCategoryForHistory:2," + MNW + "expense_history");
		// Category 2 takes in articles 2, 3 and 4 but not 1; rows 5 to 8 are left out by the
		// period then in force.
		assertEquals("[4, 3, 2]", ids());
		tap("MainButton:PreviousPage," + MNW + "ExpenseCategoryForHistoryPage_0_0," + MNW + "ExpenseCategoryForHistoryPage_2_0,"
				+ "MainButton:SetExpenseCategoryForHistory:3," + MNW + "expense_history");
		// Choosing 3 narrows the list to the one recent article-3 row.
		assertEquals("[2]", ids());
		tap("MainButton:PreviousPage," + MNW + "report_date_setup," + MNW + "datetime_panel2:Start,ButtonLR:ReportYearChange:-,DigitBtnOK:SetReportDate,"
				+ MNW + "datetime_panel2:End,ButtonLR:ReportYearChange:-,DigitBtnOK:SetReportDate,DigitBtnOK:PreviousPage," + MNW + "expense_history");
		// Each ReportYearChange - moves a bound back a year. With filter 3 still on, only the two
		// in-bound rows 7 and 5 remain.
		assertEquals("[7, 5]", ids());
	}

	@Test
	public void searchBindsItsTextSoQuotesAreMatchedLiterally() throws Exception {
		insert(1, "1", -1, LocalDateTime.now().minusMinutes(3), "fuel's", 0, -1);
		insert(2, "1", -2, LocalDateTime.now().minusMinutes(2), "bread", 0, -1);
		insert(3, "4", 3, LocalDateTime.now().minusMinutes(1), "a fuel bonus", 0, -1);
		tap(HISTORY);
		// The apostrophe is matched as a plain character: only fuel's contains l's.
		assertEquals("[1]", search("l's"));
		// Matches anywhere in the comment, income and expense alike, newest first.
		assertEquals("[3, 1]", search("fuel"));
		// The quoted text matches nothing, so the list is empty and the label reads No_pages.
		assertEquals(app.getString(R.string.No_pages) + " []", search("x' or '1'='1"));
	}

	@Test
	public void editSavesAmountCommentDateAndCategoryAndDeleteRemovesTheRow() throws Exception {
		// The account amount is set to the rows' sum, -5 + -7 = -12, so the later checks can
		// follow it.
		insert(1, "1", -5, LocalDateTime.of(2024, 3, 10, 10, 20, 30), "bread", 0, -1);
		insert(2, "9", -7, LocalDateTime.of(2024, 3, 11, 9, 0, 0), "", 0, -1);
		db.execSQL("update accounts set AMOUNT=-12 where ID=1");
		tap(HISTORY + "," + MNW + "all_history");
		row("1");
		assertEquals("expense_edit", Start.page(app));
		// A long BACKSPACE clears the old amount before 12 is typed. DayChange - moves 10 March to
		// the 9th, and the 30 seconds become 00.
		tap(MNW + "digits_panel:ChangeTransactionValue,long:DigitBtn:OP:BACKSPACE,DigitBtn:OP:1,DigitBtn:OP:2,DigitBtnOK:MakeOperation:Operation,"
				+ MNW + "comment_panel,type:rolls,DigitBtnOK:SetComment,"
				+ MNW + "datetime_panel,ButtonLR:DayChange:-,DigitBtnOK:SetDateTime,"
				+ MNW + "ExpenseCategoryForChangePage_0_0," + MNW + "ExpenseCategoryForChangePage_2_0,MainButton:ChangeExpenseCategory:3,"
				+ "DigitBtnOK:SaveTransaction");
		assertEquals("all_history", Start.page(app));
		assertEquals("-12.0 rolls 2024-03-09 10:20:00 3 0", query("select VALUE||' '||COMMENT||' '||DT||' '||ARTICLE||' '||IS_DELETED from transactions where ID=1"));
		// the account's amount follows the edit and the delete
		assertEquals("-19", query("select AMOUNT from accounts where ID=1"));
		assertEquals("[2, 1]", ids());
		row("2");
		tap("MainButton:DeleteTransaction,dialog:ok");
		assertEquals("all_history", Start.page(app));
		assertEquals("[1]", ids());
		// Deleting marks row 2 IS_DELETED 1 rather than removing it; the live sum is -12.0.
		assertEquals("1 -12.0", query("select (select IS_DELETED from transactions where ID=2)||' '||sum(VALUE) from transactions where IS_DELETED=0 and ACCOUNT=1"));
		assertEquals("-12", query("select AMOUNT from accounts where ID=1"));
	}

	private void insert(int id, String article, double value, LocalDateTime dt, String comment, int trType, int state) {
		// ACCOUNT is always 1; STATE and TR_TYPE come from the caller.
		db.execSQL("insert into transactions (ID, ACCOUNT, ARTICLE, VALUE, DT, COMMENT, TR_TYPE, STATE) values (?, 1, ?, ?, ?, ?, ?, ?)",
				new Object[] {id, article, value, dt.format(DT), comment, trType, state});
	}

	private void tap(String taps) throws Exception {
		for (String t : taps.split(","))
			Start.tap(app, t);
	}

	private String search(String text) throws Exception {
		tap(MNW + "comment_panel:Search,type:" + text + ",DigitBtnOK:SetComment");
		// The label is prefixed only when no rows show, so an empty result still tells why.
		String result = (ids().equals("[]") ? label() + " " : "") + ids();
		tap("MainButton:PreviousPage");
		return result;
	}

	private ViewGroup table() {
		return (ViewGroup) app.findViewById(R.id.HistoryTable);
	}

	/** The transaction ids of the rows shown, top to bottom. */
	private String ids() {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < table().getChildCount(); i++)
			ids.add(table().getChildAt(i).getTag().toString().split(":")[2]);
		return ids.toString();
	}

	private void row(String id) {
		for (int i = 0; i < table().getChildCount(); i++)
			if (table().getChildAt(i).getTag().toString().split(":")[2].equals(id)) {
				Start.press(table().getChildAt(i), false);
				// Settling gives the press time to open the edit page before row returns.
				Start.settle(200);
				return;
			}
		throw new AssertionError("no row " + id);
	}

	private List<String> texts() {
		return Start.texts(table(), new ArrayList<>());
	}

	private String label() {
		return ((TextView) app.findViewById(R.id.HistoryLabel)).getText().toString();
	}

	private String page(int n, int m) {
		return app.getString(R.string.Page) + " " + n + " " + app.getString(R.string.From) + " " + m;
	}

	private String query(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			// Only the first column of the first row is read.
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
