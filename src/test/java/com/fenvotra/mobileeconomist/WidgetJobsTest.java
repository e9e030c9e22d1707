/*
 * Drives each widget size through its configuration screen with DATA loaded, then checks what the
 * placed widget shows and what its buttons do. Every test fills files/data.db first, then calls
 * place, whose returned id is what text, view and tap read afterwards. Cash's balance is 1000 -
 * 250.25 - 100 = 649.75, shown as 650, while income and expense count only this month's rows.
 */
package com.fenvotra.mobileeconomist;

import static com.fenvotra.mobileeconomist.WidgetTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Each widget through its configuration screen, with files/data.db from WidgetTestHost. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	@Test
	public void smallWidgetShowsTheChosenAccountsBalanceWithItsOptions() throws Exception {
		sql(SCHEMA, DATA);
		// Spinner index 1 is Card, whose 40.4 shows rounded as 40, with the currency in its own
		// view; background off hides BackgroundLayout and frame on shows FrameLayout.
		int id = place("s", 1, false, true, true);
		assertEquals("40", text(id, R.id.AccountBalance));
		assertEquals("EUR", text(id, R.id.AccountCurrency));
		assertEquals(View.GONE, view(id, R.id.BackgroundLayout).getVisibility());
		assertEquals(View.VISIBLE, view(id, R.id.FrameLayout).getVisibility());
		// With currency off, the currency view is GONE rather than emptied.
		int plain = place("s", 0, true, false, false);
		assertEquals("650", text(plain, R.id.AccountBalance));
		assertEquals(View.GONE, view(plain, R.id.AccountCurrency).getVisibility());
		assertEquals(View.VISIBLE, view(plain, R.id.BackgroundLayout).getVisibility());
		assertEquals(View.GONE, view(plain, R.id.FrameLayout).getVisibility());
	}

	@Test
	public void mediumAndLargeWidgetsShowThisMonthsIncomeExpenseAndBalance() throws Exception {
		sql(SCHEMA, DATA);
		for (String size : new String[] {"m", "l", "l2"}) {
			int id = place(size, 0);
			assertEquals(size, "Cash", text(id, R.id.AccountName));
			// Income and expense leave out the 2000 expense of 100, though the 650 balance still
			// counts it; -250.25 rounds to -250.
			assertEquals(size, "1 000 USD", text(id, R.id.AccountIncome));
			assertEquals(size, "-250 USD", text(id, R.id.AccountExpense));
			assertEquals(size, "650 USD", text(id, R.id.AccountBalance));
		}
	}

	@Test
	public void expenseAndIncomeButtonsOpenTheAppForTheShownAccount() throws Exception {
		sql(SCHEMA, DATA);
		for (String size : new String[] {"l2", "3xl"}) {
			int id = place(size, 1);
			tap(id, R.id.btn_expense);
			// The data carries Card's account ID 2, not the spinner index 1 it was chosen by.
			assertEquals(size, "expense:2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
			tap(id, R.id.btn_income);
			assertEquals(size, "income:2", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void arrowsChangeTheAccountAndEachWidgetKeepsItsOwn() throws Exception {
		sql(SCHEMA, DATA);
		for (String size : ARROW_SIZES) {
			int moved = place(size, 0);
			int other = place(size, 0);
			// Right from Cash skips the deleted Old account and lands on Card.
			tap(moved, R.id.btn_right);
			assertEquals(size, "Card", text(moved, R.id.AccountName));
			assertEquals(size, "40 EUR", text(moved, R.id.AccountBalance));
			// A redraw must reread each widget's own stored account, so moved stays on Card while
			// the untapped other still shows Cash.
			broadcast();
			assertEquals(size, "Card", text(moved, R.id.AccountName));
			assertEquals(size, "Cash", text(other, R.id.AccountName));
			assertEquals(size, "650 USD", text(other, R.id.AccountBalance));
		}
	}

	@Test
	public void extraLargeWidgetsListTheLastTransactionsWithCategoriesInColour() throws Exception {
		sql(SCHEMA, DATA);
		int xl = place("xl", 0);
		// Rows run newest first: the 11:00 Food-Bread expense, the 10:00 salary, then the 2000
		// Food row. A subcategory shows as parent-child and amounts show without sign, with
		// expense rows sharing one colour and income another.
		row(xl, 1, "Food-Bread", "250", 0xffd1131a);
		row(xl, 2, "Salary", "1 000", 0xff028a02);
		row(xl, 3, "Food", "100", 0xffd1131a);
		assertEquals("", text(xl, R.id.Category4) + text(xl, R.id.Value4));
		int xxl = place("3xl", 0);
		// The 3xl list keeps two decimals where xl rounds.
		row(xxl, 1, "Food-Bread", "250.25", 0xffd1131a);
		row(xxl, 2, "Salary", "1 000.00", 0xff028a02);
		row(xxl, 3, "Food", "100.00", 0xffd1131a);
		assertEquals("", text(xxl, R.id.Category10) + text(xxl, R.id.Value4));
	}

	/**
	 * Row views are numbered, so their ids are looked up by resource name before text and text
	 * colour are checked.
	 */
	private static void row(int widget, int n, String category, String value, int colour) {
		android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals(category, text(widget, res.getIdentifier("Category" + n, "id", PACKAGE)));
		TextView amount = (TextView) view(widget, res.getIdentifier("Value" + n, "id", PACKAGE));
		assertEquals(value, amount.getText().toString());
		assertEquals(colour, amount.getCurrentTextColor());
	}

	@Test
	public void theAppsBroadcastRedrawsEveryPlacedWidget() throws Exception {
		sql(SCHEMA, DATA);
		int[] ids = new int[SIZES.length];
		for (int i = 0; i < SIZES.length; i++)
			ids[i] = place(SIZES[i], 0);
		// A new 350 for Cash this month lifts its balance to 999.75, shown as 1 000, so this
		// passes only if every widget redrew.
		sql(new String[] {"INSERT INTO transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) VALUES (5, 1, '1', 350, '" + THIS_MONTH + " 12:00:00')"});
		// The app's own onPause sends the broadcast.
		Robolectric.buildActivity(MobileEconomist.class).setup().pause();
		idle();
		for (int i = 0; i < SIZES.length; i++)
			assertEquals(SIZES[i], i == 0 ? "1 000" : "1 000 USD", text(ids[i], R.id.AccountBalance));
	}

	@Test
	public void configScreensWithoutDataShowTheirDialog() throws Exception {
		for (String size : SIZES) {
			// This test writes no data.db, and the id is passed without placing a widget.
			Activity config = configure(size, 7);
			assertEquals(size, config.getString(R.string.no_widgwet_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
			assertTrue(size, config.isFinishing());
		}
		// An empty file named #data.db is enough to switch every screen to the encrypted message.
		assertTrue(new File(context().getFilesDir(), "#data.db").createNewFile());
		for (String size : SIZES) {
			configure(size, 7);
			assertEquals(size, context().getString(R.string.data_encrypted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}
}
