/*
 * Builds each report kind from the UI over rows inserted straight into data.db after the first
 * start, with dates set relative to the current month. month(n) and title(n) give the DT text and
 * the report2 heading of n months back. rows() turns article, value, month triples into inserts,
 * and lines() joins each report row's texts so whole rows compare as strings. The expected figures
 * therefore follow from data(), and some depend on whether last month falls in this year.
 */
package com.fenvotra.mobileeconomist;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reports from the start, on rows inserted after the first start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = Device.RemoveDialog.class)
public class ReportTest {
	private static final String MNW = "MainButton:MakeNewWindow:";
	private static final String BACK = "MainButton:PreviousPage";
	private static final String MODE = "MainButton:ChangeReportViewMode";
	private MobileEconomist app;

	@Before
	public void start() {
		Device.prepare();
		app = Start.launch(null);
	}

	/** Day 1, 12:00 of the month n months before this one. */
	private static String month(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -n);
		// Always day 1 at noon, so every row falls well inside its month.
		return String.format("%d-%02d-01 12:00:00", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	/** The report2 title of that month, e.g. "2026 December". */
	private static String title(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -n);
		// Full English month names, as the report2 rows are expected to show them.
		return c.get(Calendar.YEAR) + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[c.get(Calendar.MONTH)];
	}

	private void sql(String sql, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
		db.execSQL(sql, args);
		db.close();
	}

	/** Rows of account: article (category id) and value, in month n back. */
	private void rows(int account, Object... articleValueMonth) {
		for (int i = 0; i < articleValueMonth.length; i += 3)
			sql("insert into transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) values ((select count(*) + 1 from transactions), ?, ?, ?, ?)",
					account, articleValueMonth[i], articleValueMonth[i + 1], month((Integer) articleValueMonth[i + 2]));
	}

	/** Expenses Groceries 30, Gasoline 20, Maintenance 50 and incomes Interest 100, Other 40 this month;
	 * Groceries 60 last month; Car 10 a year ago. */
	private void data() {
		// Triples of article, value and months back. Article 4 appears once as an expense of -50
		// and once as an income of 100.
		rows(1, "1", -30, 0, "3", -20, 0, "4", -50, 0, "4", 100, 0, "5", 40, 0, "1", -60, 1, "2", -10, 12);
	}

	private void tap(String... tags) throws Exception {
		for (String tag : tags)
			Start.tap(app, tag);
	}

	private String text(int id) {
		return ((TextView) app.findViewById(R.id.MainView).findViewById(id)).getText().toString();
	}

	private ViewGroup table() {
		return (ViewGroup) app.findViewById(R.id.ReportTable);
	}

	/** The report rows, each as its texts joined by spaces. */
	private List<String> lines() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < table().getChildCount(); i++)
			out.add(String.join(" ", Start.texts(table().getChildAt(i), new ArrayList<>())));
		return out;
	}

	private int color(int attr) {
		TypedValue value = new TypedValue();
		app.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	// --- one test per report kind

	@Test
	public void reportPagesRefuseToOpenWithNoAccountChosen() throws Exception {
		sql("delete from accounts where ID=?", 1);
		// The activity is finished and relaunched so it loads without account 1.
		app.finish();
		app = Start.launch(null);
		tap(MNW + "reports");
		assertEquals("Not defined", text(R.id.AccountsList));
		tap(MNW + "common_report");
		assertEquals("reports", Start.page(app));
		assertEquals("No data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountsPageTogglesTheAccountAndAllChoosesEvery() throws Exception {
		tap(MNW + "reports", MNW + "AccountsForReportsPage_0_0");
		// The account caption is the view with id 1 inside MainView; red marks it as not chosen.
		TextView caption = app.findViewById(R.id.MainView).findViewById(1);
		int red = color(R.attr.text_red_color);
		assertEquals(red, caption.getCurrentTextColor());
		tap("MainButton:SetReportAccount:1");
		assertNotEquals(red, caption.getCurrentTextColor());
		tap("MainButton:SetReportAccount:1");
		assertEquals(red, caption.getCurrentTextColor());
		// Choosing 0 picks every account and returns to the reports page, showing All.
		tap("MainButton:SetReportAccount:1", "MainButton:SetReportAccount:0");
		assertEquals("reports", Start.page(app));
		assertEquals("All", text(R.id.AccountsList));
	}

	@Test
	public void commonReportShowsThisAndLastMonthsAndYearsFigures() throws Exception {
		data();
		tap(MNW + "reports", MNW + "common_report");
		// True unless this is January, when last month's rows belong to last year.
		boolean lastMonthThisYear = month(1).startsWith(month(0).substring(0, 4));
		// Income 100 + 40 = 140, expenses -30 - 20 - 50 = -100, this month 40, last month -60.
		assertEquals("140.00 USD", text(R.id.Income));
		assertEquals("-100.00 USD", text(R.id.Expense));
		assertEquals("40.00 USD", text(R.id.Current_month));
		assertEquals("-60.00 USD", text(R.id.Last_month));
		// This year is 40 - 60 = -20 when last month falls in it, otherwise 40. Last year then
		// holds only -10, or otherwise -60 - 10 = -70.
		assertEquals(lastMonthThisYear ? "-20.00 USD" : "40.00 USD", text(R.id.Current_year));
		assertEquals(lastMonthThisYear ? "-10.00 USD" : "-70.00 USD", text(R.id.Last_year));
		// 40 - 60 - 10 = -30 over all rows.
		assertEquals("-30.00 USD", text(R.id.Sum));
	}

	@Test
	public void categoryReportListsThisMonthsTotalsAsAmountsPercentBarsAndPie() throws Exception {
		data();
		// BuildReport:1 opens report1 over this month's expenses only.
		tap(MNW + "reports", MNW + "simple_report_type", MNW + "expense_report1_setup", "DigitBtnOK:BuildReport:1");
		assertEquals("report1", Start.page(app));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Sorted by amount, largest first, with sub-categories named Parent-Child.
		assertEquals(asList("Car-Maintenance 50.00", "Groceries 30.00", "Car-Gasoline 20.00"), lines());
		assertEquals("100.00", text(R.id.ReportTotal));
		tap(MODE);
		// Percent of the 100 total: 50, 30 and 20.
		assertEquals(asList("Car-Maintenance 50.00%", "Groceries 30.00%", "Car-Gasoline 20.00%"), lines());
		// The next two mode presses each show a single Chart, of type 0 and then type 1, each over
		// the three items and the 100 total.
		for (int chartType = 0; chartType < 2; chartType++) {
			tap(MODE);
			assertEquals(1, table().getChildCount());
			Chart chart = (Chart) table().getChildAt(0);
			assertEquals(chartType, chart.chartType);
			assertEquals(3, chart.items.size());
			assertEquals(100, chart.total, 0);
		}
		// A fourth press wraps back to Amounts.
		tap(MODE);
		assertEquals("Amounts", text(R.id.ReportViewMode));
		assertEquals(3, lines().size());
	}

	@Test
	public void monthReportsListMonthsWithTheirChange() throws Exception {
		data();
		rows(1, "1", -200, 2);
		tap(MNW + "reports", MNW + "comparative_report_type", MNW + "expense_report2_setup", "DigitBtnOK:BuildReport:2");
		assertEquals("report2", Start.page(app));
		// each month against the one before it; the oldest has nothing to compare with
		assertEquals(asList(title(0) + " 100.00 66.67%", title(1) + " 60.00 -70%", title(2) + " 200.00 1900%", title(12) + " 10.00"), lines());
		ViewGroup rise = (ViewGroup) table().getChildAt(0), fall = (ViewGroup) table().getChildAt(1);
		// Child 2 of a row is the change, green for a rise and red for a fall.
		assertEquals(color(R.attr.text_green_color), ((TextView) rise.getChildAt(2)).getCurrentTextColor());
		assertEquals(color(R.attr.text_red_color), ((TextView) fall.getChildAt(2)).getCurrentTextColor());
		tap(BACK, BACK, MNW + "income_report2_setup", "DigitBtnOK:BuildReport:12");
		// Income this month is 40 + 100 = 140, and no other month has income.
		assertEquals(asList(title(0) + " 140.00"), lines());
		// Salary and its sub-categories have no rows: No data, and the setup page stays
		tap(BACK, MNW + "IncomeCategoryForReportPage_0_0", MNW + "IncomeCategoryForReportPage_1_0", "MainButton:SetIncomeCategoryForReport:1");
		// Reset so that the toast checked next can only come from this build.
		ShadowToast.reset();
		tap("DigitBtnOK:BuildReport:12");
		assertEquals("income_report2_setup", Start.page(app));
		assertEquals("No data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void balanceReportListsMonths() throws Exception {
		data();
		tap(MNW + "reports", MNW + "comparative_report_type", "DigitBtnOK:BuildReport:3");
		assertEquals("report2", Start.page(app));
		List<String> lines = lines();
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith(title(0) + " 40.00"));
		assertTrue(lines.get(1), lines.get(1).startsWith(title(1) + " -60.00"));
		assertTrue(lines.get(2), lines.get(2).startsWith(title(12) + " -10.00"));
	}

	// --- rules

	@Test
	public void collapseMergesSubcategoriesIntoTheParentAndResorts() throws Exception {
		data();
		// -35 more Groceries this month brings it to 65, above Maintenance.
		rows(1, "1", -35, 0);
		tap(MNW + "reports", MNW + "simple_report_type", MNW + "expense_report1_setup", "DigitBtnOK:BuildReport:1");
		assertEquals(asList("Groceries 65.00", "Car-Maintenance 50.00", "Car-Gasoline 20.00"), lines());
		tap("MainButton:ChangeReportCategoryView");
		// Collapsed, Car is 50 + 20 = 70 and moves above Groceries' 65.
		assertEquals(asList("Car 70.00", "Groceries 65.00"), lines());
		assertEquals("Expand", text(R.id.ReportCategoryMode));
		tap("MainButton:ChangeReportCategoryView");
		assertEquals(3, lines().size());
		assertEquals("Collapse", text(R.id.ReportCategoryMode));
		// equal totals sort as equal, whichever comes first
		ReportItem a = new ReportItem(app), b = new ReportItem(app);
		// Only amount is set; key stays null.
		a.amount = b.amount = 5;
		assertEquals(0, new ItemComparator(app).compare(a, b));
	}
}
