/*
 * Plays the home screen in the widget tests. It writes files/data.db, creates widgets on
 * Robolectric's shadow AppWidgetManager, runs each size's configuration activity, and reads or
 * clicks the views a widget currently shows. Provider and configuration classes are found by name,
 * main_<size> and config_<size>, so each entry of SIZES needs both plus a main_<size> layout.
 * After anything that posts work, idle runs the main looper so broadcasts and clicks finish before
 * a test reads a view.
 */
package com.fenvotra.mobileeconomist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The home screen's part in the widget tests: files/data.db, placing, configuring, reading, tapping. */
final class WidgetTestHost {
	static final String PACKAGE = "com.fenvotra.mobileeconomist";
	/**
	 * The action whose broadcast makes every placed widget redraw.
	 */
	static final String WIDGET_BROADCAST = "com.fenvotra.mobileeconomistwidget";
	static final String[] SIZES = {"s", "m", "l", "l2", "xl", "3xl"};
	/**
	 * SIZES without s, for the tests that tap arrows or read AccountName.
	 */
	static final String[] ARROW_SIZES = {"m", "l", "l2", "xl", "3xl"};
	/** The first day of this month, so the row counts in this month's figures. */
	static final String THIS_MONTH = new SimpleDateFormat("yyyy-MM-01").format(new Date());

	/**
	 * Mirrors the app's tables; most columns have defaults, so DATA gives only the ones the
	 * widgets read.
	 */
	static final String[] SCHEMA = {
		"CREATE TABLE transactions (ID INTEGER, ACCOUNT INTEGER, ARTICLE TEXT, VALUE FLOAT, DT TEXT,"
				+ " STATE INTEGER DEFAULT -1, TR_TYPE INTEGER DEFAULT 0, COMMENT TEXT DEFAULT '', RATE TEXT DEFAULT '1',"
				+ " PROJECT TEXT DEFAULT '0', UNIQUE_ID TEXT DEFAULT '0', CHANGE_DT TEXT, IS_DELETED INTEGER DEFAULT 0,"
				+ " DEVICE_ID INT DEFAULT 1, TAG TEXT DEFAULT '')",
		"CREATE TABLE accounts (ID INTEGER, ORDER_ID INTEGER, UNIQUE_ID TEXT, NAME TEXT, PICTURE TEXT, CURRENCY TEXT,"
				+ " IS_DELETED INTEGER, CHANGE_DT TEXT, OLD_ID TEXT, DEVICE_ID INT DEFAULT 1, AMOUNT MONEY DEFAULT 0)",
		"CREATE TABLE expense_categories (ID INTEGER, ORDER_ID INTEGER, UNIQUE_ID TEXT, PARENT_ID INTEGER, NAME TEXT,"
				+ " PICTURE TEXT, IS_DELETED INTEGER, CHANGE_DT TEXT, OLD_ID TEXT, DEVICE_ID INT DEFAULT 1)",
		"CREATE TABLE income_categories (ID INTEGER, ORDER_ID INTEGER, UNIQUE_ID TEXT, PARENT_ID INTEGER, NAME TEXT,"
				+ " PICTURE TEXT, IS_DELETED INTEGER, CHANGE_DT TEXT, OLD_ID TEXT, DEVICE_ID INT DEFAULT 1)",
	};

	/**
	 * Spinner order: Cash (USD), Card (EUR), Safe (RUB); Old is deleted. Cash: 1000 income (Salary) and
	 * 250.25 expense (Food-Bread) this month, 100 expense (Food) in 2000; Card: 40.4 income this month.
	 */
	static final String[] DATA = {
		"INSERT INTO accounts (ID, ORDER_ID, NAME, CURRENCY, IS_DELETED) VALUES (1, 0, 'Cash', 'USD', 0),"
				+ " (4, 1, 'Old', 'USD', 1), (2, 2, 'Card', 'EUR', 0), (3, 3, 'Safe', 'RUB', 0)",
		"INSERT INTO expense_categories (ID, ORDER_ID, PARENT_ID, NAME, IS_DELETED) VALUES (1, 0, 0, 'Food', 0), (2, 0, 1, 'Bread', 0)",
		"INSERT INTO income_categories (ID, ORDER_ID, PARENT_ID, NAME, IS_DELETED) VALUES (1, 0, 0, 'Salary', 0)",
		"INSERT INTO transactions (ID, ACCOUNT, ARTICLE, VALUE, DT) VALUES (1, 1, '1', -100, '2000-01-01 10:00:00'),"
				+ " (2, 1, '1', 1000, '" + THIS_MONTH + " 10:00:00'), (3, 1, '2', -250.25, '" + THIS_MONTH + " 11:00:00'),"
				+ " (4, 2, '1', 40.4, '" + THIS_MONTH + " 10:00:00')",
	};

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(context());
	}

	/**
	 * Runs every task now queued on the main looper, such as delivered broadcasts and posted
	 * updates.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the statements on files/data.db, creating it. */
	static void sql(String[]... statements) {
		// Statements run in the given order, so tables must come before their rows; the database
		// is closed before the app opens the same file.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(context().getFilesDir(), "data.db"), null);
		for (String[] group : statements)
			for (String statement : group)
				db.execSQL(statement);
		db.close();
	}

	/** Places main_SIZE and runs config_SIZE for it: spinner item, then the three check boxes, OK. */
	static int place(String size, int account, boolean background, boolean frame, boolean currency) throws Exception {
		// Layout and provider are resolved by name from size, so l2 gives main_l2.
		int layout = context().getResources().getIdentifier("main_" + size, "layout", PACKAGE);
		int id = shadowOf(manager()).createWidget(Class.forName(PACKAGE + ".main_" + size).asSubclass(AppWidgetProvider.class), layout);
		Activity config = configure(size, id);
		((Spinner) config.findViewById(R.id.spinner1)).setSelection(account);
		// Lets the selection take effect before the check boxes are set.
		idle();
		((CheckBox) config.findViewById(R.id.background_checkbox)).setChecked(background);
		((CheckBox) config.findViewById(R.id.frame_checkbox)).setChecked(frame);
		((CheckBox) config.findViewById(R.id.currency_checkbox)).setChecked(currency);
		// After OK the widget's views reflect these choices, which the tests then read.
		config.findViewById(R.id.btn_ok).performClick();
		return id;
	}

	/**
	 * Shorthand with background, frame and currency all on.
	 */
	static int place(String size, int account) throws Exception {
		return place(size, account, true, true, true);
	}

	static Activity configure(String size, int id) throws Exception {
		// The intent the home screen sends, carrying the widget id the screen should configure.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup takes the activity through to resumed, and idle then lets posted work such as its
		// dialogs run.
		Activity config = Robolectric.buildActivity(Class.forName(PACKAGE + ".config_" + size).asSubclass(Activity.class), intent).setup().get();
		idle();
		return config;
	}

	static View view(int widget, int id) {
		// getViewFor gives the view last applied to that widget, so reads see its latest update.
		return shadowOf(manager()).getViewFor(widget).findViewById(id);
	}

	static String text(int widget, int id) {
		// The cast fails for any view that is not a TextView.
		return ((TextView) view(widget, id)).getText().toString();
	}

	static void tap(int widget, int id) {
		// The click fires the widget's pending intent, and idle delivers it.
		view(widget, id).performClick();
		idle();
	}

	static void broadcast() {
		// The same redraw action the app sends on pause.
		context().sendBroadcast(new Intent(WIDGET_BROADCAST));
		idle();
	}
}
