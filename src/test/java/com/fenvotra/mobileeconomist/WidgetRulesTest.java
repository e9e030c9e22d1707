/*
 * Checks rules shared by the widget sizes against the DATA accounts: how the arrows step through
 * accounts and wrap, that options are kept per widget id through a redraw, and what a database
 * missing tables shows.
 */
package com.fenvotra.mobileeconomist;

import static com.fenvotra.mobileeconomist.WidgetTestHost.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the widgets rest on: arrow wrap-around, settings kept per widget id, ERROR on a broken database. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	@Test
	public void arrowsWrapAroundAtBothEndsAndSkipDeletedAccounts() throws Exception {
		sql(SCHEMA, DATA);
		List<Integer> ids = new ArrayList<>();
		for (String size : ARROW_SIZES) {
			int id = place(size, 0);
			ids.add(id);
			// Left from Cash wraps to Safe, the last account; it has no transactions, so its
			// balance is 0.
			tap(id, R.id.btn_left);
			assertEquals(size, "Safe", text(id, R.id.AccountName));
			assertEquals(size, "0 RUB", text(id, R.id.AccountBalance));
			tap(id, R.id.btn_right);
			tap(id, R.id.btn_right);
			assertEquals(size, "Card", text(id, R.id.AccountName));
			tap(id, R.id.btn_right);
			tap(id, R.id.btn_right);
			assertEquals(size, "Cash", text(id, R.id.AccountName));
		}
		// with no account left, an arrow keeps the shown one
		sql(new String[] {"UPDATE accounts SET IS_DELETED=1"});
		for (int id : ids) {
			tap(id, R.id.btn_right);
			assertEquals("Cash", text(id, R.id.AccountName));
		}
	}

	@Test
	public void eachWidgetKeepsItsOwnOptions() throws Exception {
		sql(SCHEMA, DATA);
		for (String size : ARROW_SIZES) {
			int shown = place(size, 0, true, true, true);
			// Same size and account, differing only in the currency option, so a redraw that mixed
			// up settings would show the wrong text.
			int hidden = place(size, 0, true, true, false);
			broadcast();
			assertEquals(size, "650 USD", text(shown, R.id.AccountBalance));
			assertEquals(size, "650", text(hidden, R.id.AccountBalance));
		}
	}

	@Test
	public void aBrokenDatabaseShowsError() throws Exception {
		// Only the accounts table and its rows; the transaction and category tables are missing.
		sql(new String[] {SCHEMA[1], DATA[0]});
		for (String size : SIZES) {
			int id = place(size, 0);
			assertEquals(size, size.equals("s") ? "ERROR!" : "ERROR USD", text(id, R.id.AccountBalance));
		}
		int xl = place("xl", 0);
		// Joined, the three views must hold the error text exactly once between them.
		assertEquals("ERROR USD", text(xl, R.id.AccountIncome) + text(xl, R.id.Category1) + text(xl, R.id.Value1));
	}
}
