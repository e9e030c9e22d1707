/*
 * Drives the real activity through Robolectric by tag strings and checks what lands in data.db and
 * on screen. Each test starts from Start.launch after Device.prepare, splits a comma-separated tap
 * string and hands each piece to Start.tap. It then reads the SQLite file directly, or a TextView
 * found by resource name. rows() renders the expected rows as a bracketed list, so the exact
 * spacing and number format of those strings matters.
 */
package com.fenvotra.mobileeconomist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Entering operations: expense, income, calculator, operation details, balance, widget shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class EntryTest {
	/**
	 * Leads from the main menu to the first expense category grid; the tests then find ACCOUNT 1
	 * in the saved rows.
	 */
	private static final String EXPENSE = "MainButton:MakeNewWindow:AccountsForExpensePage_0_0,MainButton:MakeNewWindow:ExpenseCategoryPage_0_0:1";
	private static final String INCOME = "MainButton:MakeNewWindow:AccountsForIncomePage_0_0,MainButton:MakeNewWindow:IncomeCategoryPage_0_0:1";
	/**
	 * Opens the operations page and the keypad in MakeBalance mode, so the figure entered is the
	 * account's actual amount.
	 */
	private static final String BALANCE = "MainButton:MakeNewWindow:AccountsForOperationsPage_0_0,MainButton:MakeNewWindow:operations:1,"
			+ "MainButton:MakeNewWindow:digits_panel:MakeBalance";
	private static final String OK = "DigitBtnOK:MakeOperation:Operation";
	private MobileEconomist app;

	@Before
	public void setUp() {
		// Storage must be mounted and the media stub set before the activity starts.
		Device.prepare();
		app = Start.launch(null);
	}

	// --- entering operations

	@Test
	public void expenseInASubCategorySavesANegativeRowForTheAccount() throws Exception {
		// Digits 1, 2, DOT, 5 give 12.5. As an expense in category 3 it is stored as -12.5 with
		// TR_TYPE 0, and account 1 moves from 0 to -12.5.
		tap(EXPENSE + ",MainButton:MakeNewWindow:ExpenseCategoryPage_2_0,MainButton:MakeNewWindow:digits_panel:MakeExpense:3,"
				+ "DigitBtn:OP:1,DigitBtn:OP:2,DigitBtn:OP:DOT,DigitBtn:OP:5," + OK);
		assertEquals("main_menu", Start.page(app));
		assertEquals("[1 3 -12.5 0]", rows("select ACCOUNT, ARTICLE, VALUE, TR_TYPE from transactions"));
		assertEquals("[-12.5]", rows("select AMOUNT from accounts where ID=1"));
	}

	@Test
	public void incomeInASubCategorySavesAPositiveRow() throws Exception {
		tap(INCOME + ",MainButton:MakeNewWindow:IncomeCategoryPage_1_0,MainButton:MakeNewWindow:digits_panel:MakeIncome:2,"
				+ "DigitBtn:OP:4,DigitBtn:OP:0," + OK);
		assertEquals("[1 2 40 0]", rows("select ACCOUNT, ARTICLE, VALUE, TR_TYPE from transactions"));
		assertEquals("[40]", rows("select AMOUNT from accounts where ID=1"));
	}

	@Test
	public void calculatorResultReturnsToTheKeypad() throws Exception {
		// The keypad holds 7, the calculator multiplies it by 6, and the OK button carries 42 back
		// to the keypad.
		tap(INCOME + ",MainButton:MakeNewWindow:digits_panel:MakeIncome:4,DigitBtn:OP:7,MainButton:MakeNewWindow:calculator,"
				+ "CalcOperationBtn:OP:*,CalcDigitBtn:OP:6,CalcOperationBtn:OP:=,DigitBtnOK:PreviousPage");
		assertEquals("digits_panel", Start.page(app));
		assertEquals("42", text("DigitsValue"));
		tap(OK);
		assertEquals("[42]", rows("select VALUE from transactions"));
	}

	@Test
	public void commentAndDateSetOnTheDetailsPageAreStored() throws Exception {
		// A long press on OK opens operation_adds instead of saving at once.
		tap(EXPENSE + ",MainButton:MakeNewWindow:digits_panel:MakeExpense:1,DigitBtn:OP:3,long:" + OK);
		assertEquals("operation_adds", Start.page(app));
		LocalDateTime before = date(text("DateField"));
		tap("MainButton:MakeNewWindow:comment_panel,type:Lunch,DigitBtnOK:SetComment,MainButton:MakeNewWindow:datetime_panel,"
				+ "ButtonLR:DayChange:+,long:ButtonLR:HourChange:+,DigitBtnOK:SetDateTime");
		assertEquals("Lunch", text("CommentField"));
		String shown = text("DateField");
		// one day, and more than one hour from the held button
		assertTrue(shown, Duration.between(before, date(shown)).toMinutes() > 25 * 60);
		tap("DigitBtnOK:MakeOperation:Save");
		assertEquals("[-3 Lunch " + shown + "]", rows("select VALUE, COMMENT, DT from transactions"));
	}

	@Test
	public void balanceStoresTheDifferenceToTheActualAmount() throws Exception {
		tap(BALANCE + ",DigitBtn:OP:5,DigitBtn:OP:0," + OK + "," + BALANCE + ",DigitBtn:OP:3,DigitBtn:OP:0," + OK);
		// Balance 50 on an empty account stores +50; balance 30 then stores 30 - 50 = -20. Both
		// rows get ARTICLE -1 and TR_TYPE 100.
		assertEquals("[1 -1 50 100, 1 -1 -20 100]", rows("select ACCOUNT, ARTICLE, VALUE, TR_TYPE from transactions order by ID"));
	}

	@Test
	public void widgetDataOpensThatAccountsCategoryPage() throws Exception {
		// Launch data "expense:1" goes straight to the expense grid, skipping the account page.
		assertEquals("ExpenseCategoryPage_0_0", Start.page(Start.launch("expense:1")));
		app = Start.launch("income:1");
		assertEquals("IncomeCategoryPage_0_0", Start.page(app));
		tap("MainButton:MakeNewWindow:digits_panel:MakeIncome:5,DigitBtn:OP:8," + OK);
		assertEquals("[1 5 8]", rows("select ACCOUNT, ARTICLE, VALUE from transactions"));
	}

	@Test
	public void moreOpensTheNextSixItemsOfACategoryGrid() throws Exception {
		SQLiteDatabase db = db();
		// Adds top-level categories 10, 11 and 12, named A1 to A3, with ORDER_ID 4 to 6; ID 12 is
		// later picked as the article.
		for (int i = 1; i <= 3; i++)
			db.execSQL("insert into expense_categories (ID, ORDER_ID, PARENT_ID, NAME, PICTURE, IS_DELETED) values (?, ?, 0, ?, '', 0)",
					new Object[] { 9 + i, 3 + i, "A" + i });
		// The handle is closed and the activity relaunched, so the grid is built from the new
		// rows.
		db.close();
		app = Start.launch(null);
		tap(EXPENSE);
		// A2 fits on the first grid, A3 only on the page whose tag ends _0_6.
		assertTrue(texts().contains("A2"));
		tap("MainButton:MakeNewWindow:ExpenseCategoryPage_0_6");
		assertEquals("ExpenseCategoryPage_0_6", Start.page(app));
		assertTrue(texts().contains("A3"));
		tap("MainButton:MakeNewWindow:digits_panel:MakeExpense:12,DigitBtn:OP:1," + OK);
		assertEquals("[12 -1]", rows("select ARTICLE, VALUE from transactions"));
	}

	// --- the rules

	@Test
	public void keypadKeepsNoLeadingZerosOneSeparatorAndTwoDecimals() throws Exception {
		// Two zeros in a row still show a single 0.
		tap(EXPENSE + ",MainButton:MakeNewWindow:digits_panel:MakeExpense:1,DigitBtn:OP:0,DigitBtn:OP:0");
		assertEquals("0", text("DigitsValue"));
		// 5, 0, DOT, DOT, 1, 2, 9 shows 50.12: the second DOT and the third decimal are dropped.
		tap("DigitBtn:OP:5,DigitBtn:OP:0,DigitBtn:OP:DOT,DigitBtn:OP:DOT,DigitBtn:OP:1,DigitBtn:OP:2,DigitBtn:OP:9");
		assertEquals("50.12", text("DigitsValue"));
		// A tap removes one character and a long press clears the rest, leaving 0.
		tap("DigitBtn:OP:BACKSPACE,long:DigitBtn:OP:BACKSPACE");
		assertEquals("0", text("DigitsValue"));
	}

	@Test
	public void calculatorChainsOperationsAndKeepsAMemory() throws Exception {
		// 2 + 3 shows 5 as soon as * is pressed, because an operator evaluates the pending one
		// first.
		tap(EXPENSE + ",MainButton:MakeNewWindow:digits_panel:MakeExpense:1,MainButton:MakeNewWindow:calculator,"
				+ "CalcDigitBtn:OP:2,CalcOperationBtn:OP:+,CalcDigitBtn:OP:3,CalcOperationBtn:OP:*");
		assertEquals("5", text("DigitsValue"));
		tap("CalcDigitBtn:OP:4,CalcOperationBtn:OP:=");
		assertEquals("20", text("DigitsValue"));
		// a second operator replaces the first
		tap("CalcOperationBtn:OP:+,CalcOperationBtn:OP:/,CalcDigitBtn:OP:8,CalcOperationBtn:OP:=");
		// 20 / 8 = 2.5, the + having been dropped.
		assertEquals("2.5", text("DigitsValue"));
		// M+ twice stores 2.5 + 2.5 = 5, then M- with 1 on the display leaves 4.
		tap("CalcMemoryBtn:OP:M+,CalcMemoryBtn:OP:M+,CalcDigitBtn:OP:1,CalcMemoryBtn:OP:M-");
		assertEquals("M=4", text("MemoryValue"));
		// C clears the display, MR recalls 4, and 4 | 6 gives -2.
		tap("CalcCloseBtn:OP:C,CalcMemoryBtn:OP:MR,CalcOperationBtn:OP:|,CalcDigitBtn:OP:6,CalcOperationBtn:OP:=");
		assertEquals("-2", text("DigitsValue"));
		// a recalled number is the right operand: the next operator chains
		tap("CalcDigitBtn:OP:2,CalcOperationBtn:OP:+,CalcMemoryBtn:OP:MR,CalcOperationBtn:OP:+");
		// The second + evaluates 2 + 4, showing 6.
		assertEquals("6", text("DigitsValue"));
		tap("CalcMemoryBtn:OP:MC");
		assertEquals("", text("MemoryValue"));
		// C clears, then X closes
		tap("CalcCloseBtn:OP:C");
		assertEquals("X", text("CalculatorCloseButton"));
		tap("CalcCloseBtn:OP:C");
		assertEquals("digits_panel", Start.page(app));
	}

	@Test
	public void anAmountThatIsNoNumberIsNotSavedAndTheUserIsTold() throws Exception {
		// 5 / 0 gives a result that is no number; carrying it back and pressing OK must not write
		// a row.
		tap(EXPENSE + ",MainButton:MakeNewWindow:digits_panel:MakeExpense:1,MainButton:MakeNewWindow:calculator,"
				+ "CalcDigitBtn:OP:5,CalcOperationBtn:OP:/,CalcDigitBtn:OP:0,CalcOperationBtn:OP:=,DigitBtnOK:PreviousPage," + OK);
		assertEquals("[]", rows("select VALUE from transactions"));
		assertEquals(app.getString(R.string.Not_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void datePanelWrapsDayMonthAndYear() throws Exception {
		try (SQLiteDatabase db = db()) {
			// One row half a minute before midnight on the last day of a year, so each step below
			// crosses a boundary.
			db.execSQL("insert into transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) values (1, 1, '1', -1, ?)", new Object[] { "2023-12-31 23:59:30" });
		}
		tap("MainButton:MakeNewWindow:AccountsForHistoryPage_0_0,MainButton:MakeNewWindow:history:1,MainButton:MakeNewWindow:all_history,"
				+ "HistoryLine:1:1:expense_edit");
		// Each setDate starts from the date saved by the previous one. 23:59:30 plus a minute
		// gives 00:00:00 of the next year, with the seconds reset.
		assertEquals("2024-01-01 00:00:00", setDate("ButtonLR:MinuteChange:+"));
		assertEquals("2023-12-31 00:00:00", setDate("ButtonLR:DayChange:-"));
		// From 2023-12-31, two month steps reach February 2024, and day 31 is cut to 29.
		assertEquals("2024-02-29 00:00:00", setDate("ButtonLR:MonthChange:+,ButtonLR:MonthChange:+"));
		// Two steps back give 2023-12-29, and an hour back from 00:00 moves to 23:00 of the 28th.
		assertEquals("2023-12-28 23:00:00", setDate("ButtonLR:MonthChange:-,ButtonLR:MonthChange:-,ButtonLR:HourChange:-"));
	}

	// --- helpers

	private void tap(String taps) throws Exception {
		for (String t : taps.split(","))
			Start.tap(app, t);
	}

	private String setDate(String taps) throws Exception {
		// Opens the time panel, applies the taps and confirms them, then returns what the Date
		// view shows.
		tap("MainButton:MakeNewWindow:datetime_panel," + taps + ",DigitBtnOK:SetDateTime");
		return text("Date");
	}

	private String text(String id) {
		// Looks the view up by resource name at run time, so an unknown name ends in a
		// NullPointerException.
		return ((TextView) app.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))).getText().toString();
	}

	private List<String> texts() {
		return Start.texts(app.findViewById(R.id.MainView), new ArrayList<>());
	}

	private static LocalDateTime date(String s) {
		return LocalDateTime.parse(s.replace(' ', 'T'));
	}

	private SQLiteDatabase db() {
		return SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
	}

	/** The rows of a query, fields joined by spaces. */
	private String rows(String sql) {
		List<String> out = new ArrayList<>();
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				// Whole floats print without a fraction, so 40.0 shows as 40 while -12.5 keeps its
				// digits; other column types use getString.
				for (int i = 0; i < c.getColumnCount(); i++)
					b.append(i > 0 ? " " : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT && c.getDouble(i) == (long) c.getDouble(i)
							? String.valueOf((long) c.getDouble(i)) : c.getString(i));
				out.add(b.toString());
			}
		}
		return out.toString();
	}
}
