/*
 * Runs the app headlessly for a scripted session and supplies the driver the other tests share.
 * The start test reads system properties: an sdcard folder copied onto external storage, intent
 * data for the launch, a comma list of taps, and optionally a widget name with its own tap list;
 * after each tap it prints the page name, the visible texts and the tags of clickable views. Every
 * tap string goes through tap, which sends real touch events to the view found by tag or id, and
 * each step ends in settle, which advances the main looper's clock and waits out progress dialogs.
 * page reads the activity's private screen stack by reflection, so it depends on that field's name
 * and element type.
 */
package com.fenvotra.mobileeconomist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start runner (README): the app in Robolectric on a 480x800 px screen, driven by the taps
 * given on the command line, printing each page and writing PNGs to target/. It does the device's
 * part and no more; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = Device.RemoveDialog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Used for resource lookups by name and to load widget provider and configuration classes by
	 * name.
	 */
	private static final String PACKAGE = "com.fenvotra.mobileeconomist";

	@Test
	public void start() throws Exception {
		Device.prepare();
		// -Dsdcard copies a local folder tree onto the emulated external storage before the
		// launch, replacing files of the same name.
		String sdcard = System.getProperty("sdcard");
		if (sdcard != null)
			copy(new File(sdcard), Environment.getExternalStorageDirectory());
		// -Ddata becomes the launch intent's data URI; without it the launch is a plain
		// ACTION_MAIN.
		MobileEconomist app = launch(System.getProperty("data"));
		print(app, "start");
		for (String tap : taps("taps")) {
			tap(app, tap);
			print(app, tap);
		}
		png(app.getWindow().getDecorView(), "screen.png");
		String widget = System.getProperty("widget");
		if (widget != null) {
			// The app is finished and the looper idled before the widget and its configuration
			// activity are created.
			app.finish();
			settle(100);
			placeWidget(widget);
		}
	}

	/** Starts the app, with intent data as a widget gives it, and runs past the splash. */
	static MobileEconomist launch(String data) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (data != null)
			intent.setData(Uri.parse(data));
		// setup() runs create, start and resume; the 600 ms idle then covers the splash's delayed
		// step, which StartTest shows fires between 450 and 550 ms.
		MobileEconomist app = Robolectric.buildActivity(MobileEconomist.class, intent).setup().get();
		settle(600);
		return app;
	}

	private void placeWidget(String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(PACKAGE + "." + name);
		int id = shadowOf(manager).createWidget(provider, context.getResources().getIdentifier(name, "layout", PACKAGE));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity config = Robolectric.buildActivity(Class.forName(PACKAGE + ".config_" + name.substring(5))
				.asSubclass(Activity.class), configure).setup().get();
		settle(100);
		print(config, "configure");
		for (String tap : taps("wtaps")) {
			// left and right click the widget's own btn_left or btn_right; any other string is a
			// tap on the configuration activity.
			if (tap.equals("left") || tap.equals("right")) {
				View button = widget(manager, id).findViewById(context.getResources().getIdentifier("btn_" + tap, "id", PACKAGE));
				button.performClick();
				settle(100);
			} else {
				tap(config, tap);
				print(config, tap);
			}
		}
		View view = widget(manager, id);
		// As on a home screen, in a window: only an attached view scrolls its centred figures into view.
		Robolectric.buildActivity(Activity.class).setup().get()
				.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		settle(100);
		System.out.println("== widget " + name + " " + id);
		System.out.println("texts: " + texts(view, new ArrayList<>()));
		png(view, name + ".png");
	}

	private View widget(AppWidgetManager manager, int id) {
		return shadowOf(manager).getViewFor(id);
	}

	static void tap(Activity activity, String tap) throws Exception {
		// The split only reads the kind of tap; the full string stays the tag, so tags containing
		// colons match whole.
		String[] parts = tap.split(":");
		View root = activity.getWindow().getDecorView();
		if (tap.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (parts[0].equals("type")) {
			((EditText) find(root, v -> v instanceof EditText)).setText(tap.substring(5));
		} else if (parts[0].equals("pick")) {
			((Spinner) root.findViewById(id(activity, parts[1]))).setSelection(Integer.parseInt(parts[2]));
		} else if (parts[0].equals("dialog")) {
			// dialog:ok and dialog:cancel press the latest dialog's OK or Cancel button by
			// resource id, not by tag.
			Dialog dialog = ShadowDialog.getLatestDialog();
			press(dialog.findViewById(id(activity, parts[1].equals("ok") ? "DialogOKButton" : "DialogCancelButton")), false);
		} else {
			// Any other string is a tag, optionally behind "long:" (five characters, cut off by
			// substring); the lookup takes the first visible view with that tag in the activity,
			// then in a showing dialog, then a view whose resource id has that name.
			boolean longPress = parts[0].equals("long");
			String tag = longPress ? tap.substring(5) : tap;
			View view = find(root, v -> tag.equals(v.getTag()));
			if (view == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
				view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> tag.equals(v.getTag()));
			if (view == null)
				view = root.findViewById(id(activity, tag));
			if (view == null)
				throw new IllegalArgumentException("nothing on screen has the tag or id " + tag);
			press(view, longPress);
		}
		// Each tap ends with 200 ms of idle so posted work and animations finish before the next
		// tap.
		settle(200);
	}

	/** A touch down and up as a finger gives it; a long press holds it for 1.5 s. */
	static void press(View view, boolean longPress) {
		// Both events share the down time, and the up time is read after idling, so a long press
		// spans 1500 ms of looper clock; (1, 1) lies inside the view.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		settle(longPress ? 1500 : 50);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Idles the main looper, and waits while a progress dialog's background thread works. */
	static void settle(long millis) {
		// Advances the paused main looper by millis and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// While the latest dialog is a showing ProgressDialog, sleeps real time so its worker
		// thread can progress, then idles again, for at most 100 rounds of 100 ms; an interrupt
		// just ends the wait.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void print(Activity activity, String tap) throws Exception {
		System.out.println("== " + tap + " -> page: " + page(activity));
		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog takes the place of the activity as the root, so the texts and buttons
		// printed are the dialog's.
		if (dialog != null && dialog.isShowing())
			root = dialog.getWindow().getDecorView();
		System.out.println("texts: " + texts(root, new ArrayList<>()));
		List<String> tags = new ArrayList<>();
		collect(root, v -> v.getTag() != null && v.isClickable(), v -> tags.add(v.getTag().toString()));
		System.out.println("buttons: " + tags);
	}

	static String page(Activity activity) throws Exception {
		// Other activities, such as a widget's configuration activity, are reported by class name.
		if (!(activity instanceof MobileEconomist))
			return activity.getClass().getSimpleName();
		// screenStack is a private ArrayList of StringPair; the first of its last entry is the
		// current page, and an empty stack, as before the splash ends, gives "".
		Field field = MobileEconomist.class.getDeclaredField("screenStack");
		field.setAccessible(true);
		ArrayList<?> stack = (ArrayList<?>) field.get(activity);
		return stack.isEmpty() ? "" : ((StringPair) stack.get(stack.size() - 1)).first;
	}

	static List<String> texts(View root, List<String> out) {
		collect(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0,
				v -> out.add(((TextView) v).getText().toString()));
		return out;
	}

	static void collect(View view, Predicate<View> test, Consumer<View> use) {
		// Hidden or gone views are skipped with all their children; the walk is depth-first in
		// child order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (test.test(view))
			use.accept(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), test, use);
	}

	private static View find(View root, Predicate<View> test) {
		List<View> found = new ArrayList<>();
		collect(root, test, found::add);
		return found.isEmpty() ? null : found.get(0);
	}

	private static int id(Activity activity, String name) {
		// getIdentifier returns 0 when no id has that name.
		return activity.getResources().getIdentifier(name, "id", PACKAGE);
	}

	private static List<String> taps(String property) {
		List<String> out = new ArrayList<>();
		// A missing or empty property gives an empty list; every entry is trimmed, and blank
		// entries between commas are dropped.
		for (String tap : System.getProperty(property, "").split(","))
			if (!tap.trim().isEmpty())
				out.add(tap.trim());
		return out;
	}

	private static void png(View view, String name) throws Exception {
		// A view never laid out has width 0 and cannot back a bitmap, so nothing is written.
		if (view.getWidth() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// target/ is resolved against the working directory and created if missing.
		File file = new File("target", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			// Recurses into subfolders, creating each one on the target side.
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
