/*
 * Drives the app through its setup pages in Robolectric on a 480x800 mdpi screen and checks what
 * the pages show and what ends up in the data.db SQLite file. Each test starts from a prepared
 * device and a launched activity, then sends tap strings through Start.tap, which turns each
 * string into a press on a tagged view or resource id, typed text, or a dialog button. Assertions
 * read the current page name from Start.page, the visible texts of MainView, drawables compared by
 * constant state, and single values queried straight from the database. Some tests launch the
 * activity again to check that a choice survives a new start.
 */
package com.fenvotra.mobileeconomist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Setup: account, default account, categories, preferences and themes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SetupTest {
	/**
	 * Prefix of the tags on buttons that open a new page; the rest of the tag is the page name
	 * that Start.page reports afterwards, as MNW + "setup" leads to "setup".
	 */
	private static final String MNW = "MainButton:MakeNewWindow:";
	/**
	 * Root grid of the expense categories on the setup side; the first number picks the parent, 0
	 * for the top level, as the Pets (10) steps below reach Pets' grid with
	 * ExpenseCategoryForSetupPage_10_0.
	 */
	private static final String EXPENSE_SETUP = MNW + "ExpenseCategoryForSetupPage_0_0";
	/** A 16x16 orange PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGN40KBAEmIY1TCqYfhqAADlhIAQA8U5KAAAAABJRU5ErkJggg==";

	/**
	 * Activity under test; tests that check persistence replace it with a fresh launch, so the
	 * helpers below always read from the latest one.
	 */
	private MobileEconomist app;

	@Before
	public void start() {
		// Device.prepare runs before the launch, and Start.launch idles past the splash, so the
		// main menu is up before the first tap.
		Device.prepare();
		app = Start.launch(null);
	}

	// setup pages

	@Test
	public void accountNameAndCurrencyShowInFooterAndPages() throws Exception {
		// Sets the name of account 1 through the comment panel, whose OK returns to the account
		// editor, then picks a currency; the editor shows both before SaveAccount is tapped.
		tap(MNW + "setup", MNW + "AccountsForSetupPage_0_0", MNW + "account_edit:EditAccount:1",
				MNW + "comment_panel:AccountName", "type:Wallet", "DigitBtnOK:SetComment",
				MNW + "currency_selection", "DigitBtn:SetCurrency:EUR");
		assertTrue(page().containsAll(List.of("Wallet", "EUR")));
		tap("DigitBtnOK:SaveAccount");
		// Saving returns to the account list it was opened from, and the name reaches the list,
		// the footer, the account button's currency drawable and the accounts table.
		assertEquals("AccountsForSetupPage_0_0", Start.page(app));
		assertTrue(page().contains("Wallet"));
		assertTrue(Start.texts(app.findViewById(R.id.FooterView), new ArrayList<>()).contains("Wallet"));
		// Drawables are compared by constant state, because two getDrawable calls give separate
		// objects that share one constant state for the same resource.
		assertSame(drawable(R.drawable.f_eur), ((ImageView) app.findViewById(R.id.AccountButton)).getDrawable().getConstantState());
		// Concatenating in SQL lets one row call check two columns at once: name, a space, then
		// currency.
		assertEquals("Wallet EUR", row("select NAME || ' ' || CURRENCY from accounts where ID=1"));
		// lite build: New account opens demo
		tap(MNW + "demo");
		assertEquals("demo", Start.page(app));
	}

	@Test
	public void defaultAccountSkipsTheAccountPage() throws Exception {
		// Marking account 1 as default from the default-account grid leaves the user on the setup
		// page.
		tap(MNW + "setup", MNW + "AccountsForDefaultPage_0_0", "MainButton:SetDefaultAccount:1");
		assertEquals("setup", Start.page(app));
		tap("back");
		// Each pair is an account chooser and the page it must open at once when a default account
		// is set, so the account choice is skipped.
		String[][] skips = { { "AccountsForExpensePage_0_0", "ExpenseCategoryPage_0_0" },
				{ "AccountsForIncomePage_0_0", "IncomeCategoryPage_0_0" },
				{ "AccountsForOperationsPage_0_0", "operations" }, { "AccountsForHistoryPage_0_0", "history" } };
		for (String[] skip : skips) {
			tap(MNW + skip[0]);
			assertEquals(skip[1], Start.page(app));
			// A long press on PreviousPage returns to the main menu, so every round of the loop
			// starts from the same page.
			tap("long:MainButton:PreviousPage");
		}
		// kept on the next start
		app = Start.launch(null);
		// After the new launch the default still applies, so it is kept across starts and not only
		// held by the old activity.
		tap(MNW + "AccountsForExpensePage_0_0");
		assertEquals("ExpenseCategoryPage_0_0", Start.page(app));
	}

	@Test
	public void newCategoryAndSubCategoryAppearWithTheirImages() throws Exception {
		// Puts a PNG in the images folder on external storage so the image picker offers it by
		// file name beside the built-in @ pictures.
		File images = new File(Environment.getExternalStorageDirectory(), "MobileEconomist/images");
		images.mkdirs();
		Files.write(new File(images, "pic.png").toPath(), Base64.decode(PNG, Base64.DEFAULT));
		// Creates the top-level category Pets with a built-in picture; the setup grid's first
		// action opens the new-category editor.
		tap(MNW + "setup", EXPENSE_SETUP, MNW + "expense_actions1", MNW + "category_edit:NewExpenseCategory",
				MNW + "comment_panel:CategoryName", "type:Pets", "DigitBtnOK:SetComment",
				MNW + "images_selection", "ImageButton:SetImage:@u_pet_care", "DigitBtnOK:SaveCategory");
		assertEquals("ExpenseCategoryForSetupPage_0_0", Start.page(app));
		assertTrue(page().contains("Pets"));
		// The row reads "0 @u_pet_care": parent 0 for the top level and the picture name as
		// chosen, @ prefix included.
		assertEquals("0 @u_pet_care", row("select PARENT_ID || ' ' || PICTURE from expense_categories where NAME='Pets'"));
		// Pets (10) has no sub-category yet, and its grid offers New
		tap(MNW + "ExpenseCategoryForSetupPage_10_0", MNW + "expense_actions3", MNW + "category_edit:NewExpenseCategory",
				MNW + "comment_panel:CategoryName", "type:Food", "DigitBtnOK:SetComment",
				MNW + "images_selection", "ImageButton:SetImage:pic.png", "DigitBtnOK:SaveCategory");
		// Saving returns to Pets' own grid, where the new sub-category is listed first, and its
		// row holds parent 10 and the bare file name of the external picture.
		assertEquals("ExpenseCategoryForSetupPage_10_0", Start.page(app));
		assertEquals(List.of("Food"), page().subList(0, 1));
		assertEquals("10 pic.png", row("select PARENT_ID || ' ' || PICTURE from expense_categories where NAME='Food'"));
		// a sub-category stays a leaf: Food (11) opens its own page
		tap(MNW + "category_edit:EditExpenseCategory:11", "MainButton:PreviousPage", MNW + "expense_actions2",
				MNW + "category_edit:EditExpenseCategory", MNW + "comment_panel:CategoryName", "type:Animals",
				"DigitBtnOK:SetComment", "DigitBtnOK:SaveCategory", "long:MainButton:PreviousPage",
				MNW + "AccountsForExpensePage_0_0", MNW + "ExpenseCategoryPage_0_0:1", MNW + "ExpenseCategoryPage_10_0",
				MNW + "digits_panel:MakeExpense:11", "DigitBtn:OP:7", "DigitBtnOK:MakeOperation:Operation",
				MNW + "AccountsForHistoryPage_0_0", MNW + "history:1", MNW + "all_history");
		// The expense on Food (11) was made after Pets was renamed to Animals, and history labels
		// it with the parent's current name joined to the sub-category's.
		assertTrue(page().contains("Animals-Food"));
	}

	@Test
	public void categoryMovesAndIsDeletedAfterTheConfirm() throws Exception {
		tap(MNW + "setup", EXPENSE_SETUP);
		tap(edit(1));
		// Category 1 starts at position 1, so two + steps take it to 3, which the editor shows.
		tap("ButtonLR:CategoryPosChange:+", "ButtonLR:CategoryPosChange:+");
		assertTrue(page().contains("3"));
		// the image page offers every picture, the last row's too
		tap(MNW + "images_selection");
		List<View> pictures = new ArrayList<>();
		// Counts every picture button in MainView; collect skips hidden views, so 44 means every
		// row of pictures is laid out and visible.
		Start.collect(app.findViewById(R.id.MainView), v -> String.valueOf(v.getTag()).startsWith("ImageButton:SetImage:"), pictures::add);
		assertEquals(44, pictures.size());
		tap("ImageButton:SetImage:@u_pet_care", MNW + "comment_panel:CategoryName", "type:Kid's", "DigitBtnOK:SetComment",
				"DigitBtnOK:SaveCategory", "MainButton:PreviousPage");
		// With Kid's (id 1) saved at position 3, the root grid order becomes Car, Bills, Kid's,
		// Other expense.
		assertEquals(List.of("Car", "Bills", "Kid's", "Other expense"), page().subList(0, 4));
		assertEquals("Kid's @u_pet_care", row("select NAME || ' ' || PICTURE from expense_categories where ID=1"));
		tap(edit(1));
		// Delete only opens a confirm dialog: the page stays category_edit until dialog:ok.
		tap("MainButton:DeleteCategory");
		assertEquals("category_edit", Start.page(app));
		tap("dialog:ok");
		assertEquals("ExpenseCategoryForSetupPage_0_0", Start.page(app));
		assertFalse(page().contains("Kid's"));
		// Deleting sets IS_DELETED to 1 and keeps the row, so the query by id still finds it.
		assertEquals("1", row("select IS_DELETED from expense_categories where ID=1"));
	}

	@Test
	public void togglesChangeTheirImagesAndAreKeptOnTheNextStart() throws Exception {
		String[] toggles = { "SoundToggleButton", "AnimationToggleButton", "VibrationToggleButton", "FastInputToggleButton" };
		tap(MNW + "setup", MNW + "preferences");
		// Every toggle shows the green picture while on and the disabled picture after one tap.
		for (String toggle : toggles) {
			assertSame(drawable(R.drawable.password_char_green), image(toggle));
			tap(toggle);
			assertSame(drawable(R.drawable.password_char_disabled), image(toggle));
		}
		// A fresh launch must show all four still off, so the choices are stored and not held by
		// the old activity.
		app = Start.launch(null);
		tap(MNW + "setup", MNW + "preferences");
		for (String toggle : toggles)
			assertSame(drawable(R.drawable.password_char_disabled), image(toggle));
	}

	@Test
	public void blackThemeRedrawsThePage() throws Exception {
		// ThemesToggleButton opens the theme choice on the preferences page; choosing Black keeps
		// the preferences page with its texts.
		tap(MNW + "setup", MNW + "preferences", "ThemesToggleButton", "ThemeButton:Theme:Black");
		assertEquals("preferences", Start.page(app));
		assertTrue(page().contains("Clear all data"));
		// color resolves main_background from the activity's current theme, so the value only
		// changes if the running activity got the new theme.
		assertEquals(0xFF101010, color(app));
		// re-shown in place: Back still leads to setup
		tap("back");
		assertEquals("setup", Start.page(app));
		// used on the next start
		assertEquals(0xFF101010, color(Start.launch(null)));
	}

	@Test
	public void clearAllDataEmptiesTheHistory() throws Exception {
		// Records one expense of 7 on account 1 so the transactions table has a row to clear.
		tap(MNW + "AccountsForExpensePage_0_0", MNW + "ExpenseCategoryPage_0_0:1", MNW + "digits_panel:MakeExpense:1",
				"DigitBtn:OP:7", "DigitBtnOK:MakeOperation:Operation");
		assertEquals("1", row("select count(*) from transactions"));
		// ClearData asks first; after OK the page stays on preferences and the transactions table
		// is empty.
		tap(MNW + "setup", MNW + "preferences", "MainButton:ClearData", "dialog:ok");
		assertEquals("preferences", Start.page(app));
		assertEquals("0", row("select count(*) from transactions"));
		tap("long:MainButton:PreviousPage", MNW + "AccountsForHistoryPage_0_0", MNW + "history:1", MNW + "all_history");
		// With no transactions left, the history page shows No records.
		assertTrue(page().contains("No records"));
	}

	// rules

	@Test
	public void positionStopsAtTheEnds() throws Exception {
		tap(MNW + "setup", EXPENSE_SETUP);
		tap(edit(1));
		// At position 1 a minus step does nothing and the editor still shows 1; the following plus
		// gives 2.
		tap("ButtonLR:CategoryPosChange:-");
		assertTrue(page().contains("1"));
		tap("ButtonLR:CategoryPosChange:+");
		assertTrue(page().contains("2"));
		// Three PreviousPage taps climb back from the editor through the action and category pages
		// to the root grid, leaving the change to category 1 unsaved.
		tap("MainButton:PreviousPage", "MainButton:PreviousPage", "MainButton:PreviousPage");
		tap(edit(9));
		tap("ButtonLR:CategoryPosChange:+");
		// Category 9 is last at position 4, so a plus step leaves it at 4; the saved order is the
		// starting one because category 1's change was never saved.
		assertTrue(page().contains("4"));
		tap("DigitBtnOK:SaveCategory", "MainButton:PreviousPage");
		assertEquals(List.of("Groceries", "Car", "Bills", "Other expense"), page().subList(0, 4));
	}

	@Test
	public void deletingACategoryWithSubCategoriesLeavesItsGrid() throws Exception {
		// Deletes Car (id 2) from the actions of its own grid; that grid no longer exists
		// afterwards, so the app returns to the root grid.
		tap(MNW + "setup", EXPENSE_SETUP, MNW + "ExpenseCategoryForSetupPage_2_0", MNW + "expense_actions2",
				MNW + "category_edit:EditExpenseCategory", "MainButton:DeleteCategory", "dialog:ok");
		assertEquals("ExpenseCategoryForSetupPage_0_0", Start.page(app));
		assertEquals(List.of("Groceries", "Bills", "Other expense"), page().subList(0, 3));
		// The deleted category is also gone from the expense-entry side.
		tap("long:MainButton:PreviousPage", MNW + "AccountsForExpensePage_0_0", MNW + "ExpenseCategoryPage_0_0:1");
		assertFalse(page().contains("Car"));
	}

	/**
	 * Taps in order; each Start.tap idles the looper after its press, so the next tap sees the
	 * page the previous one opened.
	 */
	private void tap(String... taps) throws Exception {
		for (String tap : taps)
			Start.tap(app, tap);
	}

	/** From the expense categories' root grid to the editor of top-level category id. */
	private static String[] edit(int id) {
		// Three taps: the category's grid, its third action, then the editor; they only work when
		// the current page is the root grid.
		return new String[] { MNW + "ExpenseCategoryForSetupPage_" + id + "_0", MNW + "expense_actions3",
				MNW + "category_edit:EditExpenseCategory" };
	}

	/** Texts of the page (MainView, without title and footer). */
	private List<String> page() {
		// Collects only visible TextViews with text, depth-first, so subList checks follow the
		// layout order.
		return Start.texts(app.findViewById(R.id.MainView), new ArrayList<>());
	}

	private Object image(String id) {
		// Looks the view up by its resource id name, so each toggle string must match an id in the
		// layout.
		View v = app.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
		return ((ImageButton) v).getDrawable().getConstantState();
	}

	private Object drawable(int id) {
		return app.getDrawable(id).getConstantState();
	}

	/**
	 * For a color attribute resolved with resolveRefs true, data holds the ARGB int.
	 */
	private static int color(MobileEconomist activity) {
		TypedValue v = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.main_background, v, true);
		return v.data;
	}

	private String row(String sql) {
		// Opens the file directly beside the app's own connection; each call opens its own
		// read-write handle and closes it in finally.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
		try (Cursor c = db.rawQuery(sql, null)) {
			// Fails with the query as the message when no row comes back, instead of throwing from
			// getString.
			assertNotNull(sql, c.moveToFirst() ? c : null);
			return c.getString(0);
		} finally {
			db.close();
		}
	}
}
