/*
 * Checks the app's start and its page navigation through the Start driver: the first page and its
 * seeded data, Back, PreviousPage, MainPage, a long press on PreviousPage, Exit, scaled captions,
 * the splash delay, the missing-storage dialog and data kept between starts. Every test runs
 * Device.prepare first and launches its own activity. A few read private fields by reflection or
 * open data.db directly to see state the screens do not show.
 */
package com.fenvotra.mobileeconomist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The start and the navigation, and the rules the start rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartTest {
	private static final String SETUP = "MainButton:MakeNewWindow:setup";
	private static final String CATEGORIES = "MainButton:MakeNewWindow:ExpenseCategoryForSetupPage_0_0";
	/**
	 * Opens the grid of category 2, the one the setup tests call Car.
	 */
	private static final String CAR = "MainButton:MakeNewWindow:ExpenseCategoryForSetupPage_2_0";

	@Before
	public void setUp() {
		Device.prepare();
	}

	@Test
	public void startShowsMainMenuWithDataAndFooter() throws Exception {
		MobileEconomist app = Start.launch(null);
		assertEquals("main_menu", Start.page(app));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
		Cursor c = db.rawQuery("select NAME from accounts", null);
		assertTrue(c.moveToFirst());
		// The seeded account is stored as "@Cash", and the footer shows it as Cash without the @.
		assertEquals("@Cash", c.getString(0));
		c.close();
		db.close();
		List<String> footer = Start.texts(app.findViewById(R.id.FooterView), new ArrayList<>());
		assertTrue(footer.toString(), footer.contains("Cash"));
		assertTrue(((TextView) app.findViewById(R.id.CurrentDateTime)).length() > 0);
	}

	@Test
	public void backKeyPopsAPageAndLeavesOnTheFirst() throws Exception {
		MobileEconomist app = Start.launch(null);
		Start.tap(app, SETUP);
		Start.tap(app, CATEGORIES);
		Start.tap(app, "back");
		assertEquals("setup", Start.page(app));
		Start.tap(app, "back");
		assertEquals("main_menu", Start.page(app));
		// Back on the first page finishes the activity instead of popping a page.
		assertFalse(app.isFinishing());
		Start.tap(app, "back");
		assertTrue(app.isFinishing());
	}

	@Test
	public void previousPageMainPageAndLongPressOnBack() throws Exception {
		MobileEconomist app = Start.launch(null);
		Start.tap(app, SETUP);
		Start.tap(app, CATEGORIES);
		Start.tap(app, CAR);
		// PreviousPage pops one page, MainPage returns to the main menu, and a long press on
		// PreviousPage drops every page above the main menu.
		Start.tap(app, "MainButton:PreviousPage");
		assertEquals("ExpenseCategoryForSetupPage_0_0", Start.page(app));
		Start.tap(app, CAR);
		Start.tap(app, "MainButton:MainPage");
		assertEquals("main_menu", Start.page(app));
		Start.tap(app, SETUP);
		Start.tap(app, CATEGORIES);
		Start.tap(app, CAR);
		Start.tap(app, "long:MainButton:PreviousPage");
		assertEquals("main_menu", Start.page(app));
		// the pages above the first are gone: Back now leaves the app
		Start.tap(app, "back");
		assertTrue(app.isFinishing());
	}

	@Test
	public void exitClosesTheDatabaseAndFinishes() throws Exception {
		MobileEconomist app = Start.launch(null);
		// Reads the private database field so the test holds the same connection that Exit closes.
		SQLiteDatabase db = database(app);
		assertTrue(db.isOpen());
		Start.tap(app, "MainButton:Exit");
		assertFalse(db.isOpen());
		assertTrue(app.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-hdpi")
	public void captionsAreAsWideAsTheirButtonsOnADenseScreen() throws Exception {
		MobileEconomist app = Start.launch(null);
		Start.tap(app, "MainButton:MakeNewWindow:AccountsForExpensePage_0_0");
		List<TextView> captions = new ArrayList<>();
		Start.collect(app.findViewById(R.id.MainView), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Cash"),
				v -> captions.add((TextView) v));
		// At hdpi the density is 1.5, so a 64 dp caption limit becomes (int) (64 * 1.5f) = 96 px.
		assertEquals((int) (64 * 1.5f), captions.get(0).getMaxWidth());
	}

	@Test
	public void splashWaitsForItsRunnable() throws Exception {
		// The clock is read before the build so that the idle ends 450 ms after this point,
		// however long the build took.
		long start = SystemClock.uptimeMillis();
		MobileEconomist app = Robolectric.buildActivity(MobileEconomist.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Start.settle(start + 450 - SystemClock.uptimeMillis());
		// At 450 ms the splash is still up: no MainView, an empty page stack, and no database file
		// yet; 100 ms later the main menu is shown.
		assertNull(app.findViewById(R.id.MainView));
		assertEquals("", Start.page(app));
		assertFalse(new File(app.getFilesDir(), "data.db").exists());
		Start.settle(100);
		assertEquals("main_menu", Start.page(app));
	}

	@Test
	public void noExternalStorageShowsDialog20AndNoPage() throws Exception {
		// With storage reported as removed, the launch shows dialog 20 holding the NO_SD view, and
		// neither a page nor the database file appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MobileEconomist app = Start.launch(null);
		Dialog dialog = shadowOf(app).getDialogById(20);
		assertTrue(dialog != null && dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.NO_SD));
		assertEquals("", Start.page(app));
		assertFalse(new File(app.getFilesDir(), "data.db").exists());
	}

	@Test
	public void secondStartKeepsTheData() throws Exception {
		MobileEconomist app = Start.launch(null);
		Start.tap(app, "MainButton:Exit");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
		// Writes a transaction straight into the file while the app is closed; the count of 1
		// after the second launch shows the file is reopened rather than recreated.
		db.execSQL("insert into transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) values (?, ?, ?, ?, ?)",
				new Object[] { 1, 1, "1", -5.0, "2026-01-02 10:00:00" });
		db.close();
		app = Start.launch(null);
		assertEquals("main_menu", Start.page(app));
		db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/data.db", null, 0);
		Cursor c = db.rawQuery("select count(*) from transactions", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	private static SQLiteDatabase database(MobileEconomist app) throws Exception {
		// Reflection on the private field; a renamed field fails the test with
		// NoSuchFieldException.
		Field field = MobileEconomist.class.getDeclaredField("database");
		field.setAccessible(true);
		return (SQLiteDatabase) field.get(app);
	}
}
