package com.fenvotra.mobileeconomist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Views are routed by a tag of the form "Kind:Action:Arg" split on ':'; tags with too few fields
 * throw inside each handler's catch and are ignored.
 */
public class MobileEconomist extends Activity implements OnClickListener,
		OnTouchListener, OnKeyListener, OnLongClickListener {
	public int mode;
	private int reportHeaderColor;
	private int mainBackgroundColor;
	private int backgroundColor;
	private int negativeColor;
	private int positiveColor;
	SharedPreferences preferences;
	String[] labels;
	private ArrayList screenStack = new ArrayList(0);
	private GroupNode expenseCategories = new GroupNode();
	private GroupNode incomeCategories = new GroupNode();
	private String categoryName = "";
	private String articleLabel = "";
	private String currentAction = "";
	private String decimalSeparator = "";
	private String groupingSeparator = " ";
	/**
	 * Set by a long press so the click that follows it is dropped in onClick; cleared again on the
	 * next touch-down.
	 */
	private boolean isBusy = false;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	String currentDate = "";
	int currentState = 0;
	String pendingAction = "";
	String pendingSubAction = "";
	Handler uiHandler = new Handler();
	private Runnable historyNavRunnable = new UpdateTicker(this);
	private Runnable dateChangeRunnable = new ChangeChecker(this);
	private String currentMode = "";
	private String amountText = "";
	private String dateText2 = "";
	boolean soundEnabled = true;
	private boolean vibrationEnabled = true;

	MediaPlayer clickSound = null;
	Vibrator vibrator = null;
	public boolean isDirty = false;
	Handler handler = new DialogHandler(this);
	ProgressDialog progressDialog = null;
	private String packageName;
	native String vv100(int key);
	native void vv101(String name, int value);
	native void vv102(int slot, int color);

	public void MakeButtonPressDown(View sender) {
		try {
			// Clearing here means a long press only blocks the click of its own gesture.
			isBusy = false;
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			if (parts[0].equalsIgnoreCase("HistoryLine")) {
				TypedValue resolvedValue = new TypedValue();
				getTheme().resolveAttribute(
						R.attr.history_row_selection,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
				// Setting a background resource can replace the view's padding with the
				// drawable's, so the row padding is applied again afterwards.
				sender.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
			} else if (parts[0].equalsIgnoreCase("ImageButton")) {
				TypedValue resolvedValue = new TypedValue();
				getTheme().resolveAttribute(
						R.attr.history_row_selection,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			} else {
				if (vibrationEnabled) {
					vibrator.vibrate(30);
				}
				if (parts[0].equalsIgnoreCase("MainButton")
						|| parts[0].equalsIgnoreCase("ButtonLR")
						|| parts[0].equalsIgnoreCase("CalcCloseBtn")
						|| parts[0].equalsIgnoreCase("CalcDigitBtn")
						|| parts[0].equalsIgnoreCase("CalcOperationBtn")
						|| parts[0].equalsIgnoreCase("ThemeButton")
						|| parts[0].equalsIgnoreCase("CalcMemoryBtn")
						|| parts[0].equalsIgnoreCase("DigitBtn")
						|| parts[0].equalsIgnoreCase("DigitBtnOK")
						|| parts[0].equalsIgnoreCase("DigitBtnCancel")) {
					sender.setBackgroundResource(R.drawable.orange_button);
				}
			}

		} catch (Exception e) {
		}
	}

	public void MakeButtonPressUp(View sender) {
		try {
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			TypedValue resolvedValue = new TypedValue();
			if (parts[0].equalsIgnoreCase("HistoryLine")) {
				// Only rows whose second tag field is "1" use the drawable background; any other
				// row gets the plain history colour.
				if (parts[1].equalsIgnoreCase("1")) {
					getTheme().resolveAttribute(
							R.attr.history_row_back,
							resolvedValue, true);
					sender.setBackgroundResource(resolvedValue.resourceId);
					sender.setPadding(dpToPx(4), dpToPx(1), dpToPx(4), dpToPx(1));
				} else {
					getTheme().resolveAttribute(
							R.attr.history_back, resolvedValue,
							true);

					sender.setBackgroundColor(resolvedValue.data);
				}
			}
			if (parts[0].equalsIgnoreCase("ImageButton")) {
				// backgroundColor comes from loadThemeColors, so it follows the active theme.
				sender.setBackgroundColor(backgroundColor);
			}
			if (parts[0].equalsIgnoreCase("MainButton")
					|| parts[0].equalsIgnoreCase("ButtonLR")
					|| parts[0].equalsIgnoreCase("CalcDigitBtn")
					|| parts[0].equalsIgnoreCase("DigitBtn")) {
				getTheme().resolveAttribute(
						R.attr.main_button_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}

			if (parts[0].equalsIgnoreCase("CalcCloseBtn")
					|| parts[0].equalsIgnoreCase("DigitBtnCancel")) {
				getTheme().resolveAttribute(
						R.attr.button_cancel_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}
			if (parts[0].equalsIgnoreCase("CalcOperationBtn")) {
				getTheme().resolveAttribute(
						R.attr.button_operation_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}

			if (parts[0].equalsIgnoreCase("CalcMemoryBtn")
					|| parts[0].equalsIgnoreCase("DigitBtnOK")) {
				getTheme().resolveAttribute(
						R.attr.button_ok_back,
						resolvedValue, true);
				sender.setBackgroundResource(resolvedValue.resourceId);
			}
			if (parts[0].equalsIgnoreCase("ThemeButton")) {
				if (sender.getId() == R.id.DefaultThemeButton)
					sender.setBackgroundResource(R.drawable.default_button);
				if (sender.getId() == R.id.BlackThemeButton)
					sender.setBackgroundResource(R.drawable.black_button);
			}

		} catch (Exception e) {

		}
	}

	public String formatRounded(double value) {
		// Magnitudes under 0.009 lose their sign, so -0.003 prints as "0" instead of "-0".
		if (Math.abs(value) < 0.009)
			value = Math.abs(value);
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(value);
	}

	public void MakeLongButtonClick(View sender) {
		try {
			if (soundEnabled)
				clickSound.start();
			isBusy = true;
			String tag = sender.getTag().toString();
			String[] parts = tag.split(":");
			// parts[2] is read only after parts[1] matches, so two-field tags still reach the
			// later branches.
			if (parts[1].equalsIgnoreCase("PreviousPage"))
				popPage(0);
			else if (parts[1].equalsIgnoreCase("MakeOperation")
					&& parts[2].equalsIgnoreCase("Operation")
					&& (currentMode.equalsIgnoreCase("MakeExpense")
							|| currentMode.equalsIgnoreCase("MakeIncome")
							|| currentMode.equalsIgnoreCase("MakeLend")
							|| currentMode.equalsIgnoreCase("MakeBorrow")
							|| currentMode.equalsIgnoreCase("MakeDeposite")
							|| currentMode.equalsIgnoreCase("MakeBalance") || currentMode
								.equalsIgnoreCase("MakeTransfer"))) {
				// A long press on the Operation key in one of the Make* modes opens the setup page
				// instead of running the operation.
				updateTimestamp();
				showPage("operation_adds", resolveText("@Setup"), false);
				showCommentInput("");
			}

			else {
				if (parts[1].equalsIgnoreCase("OP")
						&& parts[2].equalsIgnoreCase("BACKSPACE")) {
					View mainLayout = findViewById(R.id.MainLayout);
					View digitsValue = findViewByName(mainLayout, "DigitsValue");
					if (digitsValue != null) {

						// A long press on backspace clears the whole amount rather than one digit.
						dateText2 = "0";
						amountText = "0";
						((TextView) digitsValue).setText("0");
						return;
					}
				}

				if (parts[1].equalsIgnoreCase("MinuteChange")
						|| parts[1].equalsIgnoreCase("HourChange")
						|| parts[1].equalsIgnoreCase("DayChange")
						|| parts[1].equalsIgnoreCase("MonthChange")
						|| parts[1].equalsIgnoreCase("ReportDayChange")
						|| parts[1].equalsIgnoreCase("ReportMonthChange")
						|| parts[1].equalsIgnoreCase("ReportYearChange")) {
					// The delayed runnable reads pendingAction and pendingSubAction, so both are
					// stored before it is posted.
					pendingAction = parts[1];
					pendingSubAction = parts[2];
					// Removing first keeps at most one pending run; onTouch removes it again on
					// release or cancel.
					uiHandler.removeCallbacks(dateChangeRunnable);
					uiHandler.postDelayed(dateChangeRunnable, 100);
				} else if (parts[1].equalsIgnoreCase("IncomeHistoryGoBack")
						|| parts[1].equalsIgnoreCase("IncomeHistoryGoForward")
						|| parts[1].equalsIgnoreCase("ExpenseHistoryGoBack")
						|| parts[1].equalsIgnoreCase("ExpenseHistoryGoForward")
						|| parts[1].equalsIgnoreCase("DebtHistoryGoBack")
						|| parts[1].equalsIgnoreCase("DebtHistoryGoForward")
						|| parts[1].equalsIgnoreCase("DepositeHistoryGoBack")
						|| parts[1].equalsIgnoreCase("DepositeHistoryGoForward")
						|| parts[1].equalsIgnoreCase("TransferHistoryGoBack")
						|| parts[1].equalsIgnoreCase("TransferHistoryGoForward")
						|| parts[1].equalsIgnoreCase("SearchHistoryGoBack")
						|| parts[1].equalsIgnoreCase("SearchHistoryGoForward")
						|| parts[1].equalsIgnoreCase("AllHistoryGoBack")
						|| parts[1].equalsIgnoreCase("AllHistoryGoForward")) {
					pendingAction = parts[1];
					uiHandler.removeCallbacks(historyNavRunnable);
					uiHandler.postDelayed(historyNavRunnable, 100);
				} else
					isBusy = false;
			}
		} catch (Exception e) {

		}
	}

	public String getCategoryName(int number, int mode) {
		try {
			// Mode 0 searches expense and mode 1 income categories, and number 0 means "All". Only
			// three levels are searched, and the first match wins, with titles joined by "-", e.g.
			// "Food-Dairy-Milk".
			if (mode == 0 || mode == 1) {
				if (number == 0)
					return getResources().getText(R.string.All).toString();
				ArrayList cats;
				if (mode == 0)
					cats = expenseCategories.children;
				else
					cats = incomeCategories.children;
				for (int i = 0; i < cats.size(); i++) {
					GroupNode n1 = (GroupNode) cats.get(i);
					if (n1.accountId == number)
						return resolveText(n1.title);
					for (int k = 0; k < n1.children.size(); k++) {
						GroupNode n2 = (GroupNode) n1.children.get(k);
						if (n2.accountId == number)
							return resolveText(n1.title) + "-"
									+ resolveText(n2.title);
						for (int m = 0; m < n2.children.size(); m++) {
							GroupNode n3 = (GroupNode) n2.children.get(m);
							if (n3.accountId == number)
								return resolveText(n1.title) + "-"
										+ resolveText(n2.title) + "-"
										+ resolveText(n3.title);

						}
					}
				}

			}
			// Mode 2 has fixed ids 1 to 3 only; any other id, mode or exception gives "Not
			// defined".
			if (mode == 2) {
				if (number == 1)
					return getResources().getText(R.string.Deposite)
							.toString();
				if (number == 2)
					return getResources().getText(R.string.Debts)
							.toString() + "-"
							+ getResources().getText(R.string.Lend).toString();
				if (number == 3)
					return getResources().getText(R.string.Debts)
							.toString()
							+ "-"
							+ getResources().getText(R.string.Borrow)
									.toString();

			}
		} catch (Exception E) {
		}
		return getResources().getText(R.string.Not_defined).toString();
	}

	// Inserts the grouping separator every three digits; with am set, pads the fraction to two digits
	public String formatWithSeparators(String s, boolean am) {
		String res = "";
		String prefix="";
		if (s.startsWith("-")){
			prefix="-";
			s=s.substring(1);
		}
		// decimalSeparator comes from the default-locale DecimalFormatSymbols, the same symbols
		// DecimalFormat uses, so it matches strings from formatRounded and formatPrecise.
		int index = s.indexOf(decimalSeparator);
		if (index != -1) {
			res = s.substring(index + 1);
			res = decimalSeparator + res;
			if (am) {
				// res still holds the separator, so length 3 is two fraction digits; extra digits
				// are cut, not rounded: ".567" gives ".56" and ".5" gives ".50".
				if (res.length() >= 3)
					res = res.substring(0, 3);
				if (res.length() == 2)
					res = res + "0";
			}
		} else if (am)
			res = res + decimalSeparator + "00";
		char[] digits = s.toCharArray();
		if (index == -1)
			index = digits.length;
		index--;
		String q = "";
		// Digits are grouped from the right. "-1234567.5" with am set gives "-1 234 567.50" when
		// the separators are "." and " ".
		for (int i = index; i >= 0; i--) {
			q = digits[i] + q;
			if (q.length() == 3) {
				res = groupingSeparator + q + res;
				q = "";
			}
		}
		if (q.length() != 0)
			res = q + res;
		// A digit count that is a multiple of three, such as "123456", leaves a leading separator,
		// which is dropped here.
		if (res.startsWith(groupingSeparator))
			res = res.substring(1);
		return prefix+res.trim();
	}



	public void loadThemeColors() {
		// This must run after setTheme, since every value is resolved from the current theme.
		TypedValue resolvedValue = new TypedValue();
		getTheme().resolveAttribute(
				R.attr.text_red_color, resolvedValue, true);
		negativeColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.text_green_color, resolvedValue, true);
		positiveColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.report_text_color, resolvedValue, true);
		mode = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.report_header_color, resolvedValue, true);
		reportHeaderColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.main_background, resolvedValue, true);
		mainBackgroundColor = resolvedValue.data;
		getTheme().resolveAttribute(
				R.attr.history_back, resolvedValue, true);

		backgroundColor = resolvedValue.data;
	

	}

	public String formatPrecise(double value) {
		DecimalFormat df = new DecimalFormat("#.########");
		return df.format(value);
	}

	@Override
	public void onClick(View v) {
		if (!isBusy)
			MakeButtonClick(v);
	}

	public void onCreate(Bundle savedInstanceState) {
		try {
			// If the wake lock can't be created it stays null; onResume and onPause both check for
			// that.
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileEconomist");
		} catch (Exception e) {
		}
		packageName=getPackageName();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is chosen before super.onCreate and before any view is inflated, so the first
		// page is built with it.
		String theme = preferences.getString("Theme", "Default");
		if (theme.equalsIgnoreCase("Default"))
			setTheme(R.style.DefaultStyle);
		if (theme.equalsIgnoreCase("Black"))
			setTheme(R.style.BlackStyle);
		super.onCreate(savedInstanceState);
		try {
			loadThemeColors();
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			decimalSeparator = String.valueOf(otherSymbols
					.getDecimalSeparator());
			groupingSeparator = String.valueOf(otherSymbols
					.getGroupingSeparator());
			vv106();
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			String tableName = Environment.getExternalStorageDirectory() + File.separator +"MobileEconomist"+File.separator;
			vv107(tableName);
			
			// Without mounted external storage only the non-cancelable dialog 20 is shown and no
			// page is opened.
			if (!Environment.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				showDialog(20);
			} else {
				Intent intent = getIntent();
				if (intent.getData() != null) {
					// Intent data is read as "date:state"; a missing or non-numeric state throws,
					// and the catch below finishes the activity.
					String[] parts = intent.getDataString().split(":");
					currentDate = parts[0];
					currentState = Integer.valueOf(parts[1]);
				} else {
					currentDate = "";
					currentState = 0;
				}
				showPage("splash", "", false);
			}
		} catch (Exception e) {
			this.finish();

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 20) {
			dialog = new Dialog(this, R.style.PasswordDialog);

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.no_sd,
					(ViewGroup) findViewById(R.id.dialog_layout_root));
			dialog.setContentView(layout);
			dialog.setCancelable(false);
			View sdButton = findViewByName(layout, "NO_SD");

			if (sdButton != null) {
				sdButton.setOnTouchListener(this);
				sdButton.setOnClickListener(this);
				sdButton.setOnLongClickListener(this);
			}
		} else if (id == 12 || id == 23 || id == 25) {
			// Ids 12, 23 and 25 are progress dialogs whose work starts on a low-priority thread as
			// soon as the dialog is built.
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.getWindow().setGravity(Gravity.CENTER);
			if (id == 23 || id == 25) {
				progressDialog.setMessage(getResources().getString(
						R.string.Updating));
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			}
			if (id == 12) {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getText(R.string.Report) + " ...");
			}

			progressDialog.setCancelable(false);
			DialogResultTask task = new DialogResultTask(this, id);
			Thread thread = new Thread(task);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

		} else if (id == 22) {
			// The theme dialog gets its content in onPrepareDialog each time it is shown.
			dialog = new Dialog(this, R.style.PasswordDialog);
		} else {
			// All other ids share one confirm layout; the id is handed to the OK listener to pick
			// the action.
			dialog = new Dialog(this, R.style.PasswordDialog);

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.default_dialog,
					(ViewGroup) findViewById(R.id.toast_layout));
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			Button button = (Button) findViewByName(layout, "DialogOKButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new ConfirmDialogClickListener(this,
					id, dialog));
			Button cancelButton = (Button) findViewByName(layout,
					"DialogCancelButton");
			cancelButton.setOnTouchListener(this);
			cancelButton.setOnClickListener(new DismissDialogClickListener(
					this, dialog));

		}
		return dialog;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// This calls the base handler directly, so keys arriving here skip the back handling in
		// onKeyDown.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (soundEnabled)
					clickSound.start();

				// Back pops a page while two or more are stacked; on the last page the default
				// handling runs.
				if (screenStack.size() < 2) {
					res=super.onKeyDown(keyCode, event);
				} else {
					popPage(1);
				}
			} catch (Exception E) {
			}
		}
		else
			res=super.onKeyDown(keyCode, event);
		return res;
	}

	
	public boolean onLongClick(View sender) {
		MakeLongButtonClick(sender);
		// Returning false lets the framework deliver the click as well; isBusy is what suppresses
		// it.
		return false;
	}

	public void onPause() {
		// Sent on every pause before the wake lock is released.
		sendBroadcast(new Intent("com.fenvotra.mobileeconomistwidget"));

		super.onPause();
		try {
			// Released here and acquired in onResume, so the screen lock is held only while the
			// activity is in front.
			if (wakeLock != null)
				wakeLock.release();
		} catch (Exception e) {
		}
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
		case 2:
		case 3:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", getResources().getString(R.string.Category) + ": "
					+ "\"" + categoryName + "\"", articleLabel);
			break;
		case 4:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", getResources().getString(R.string.Category) + ": "
					+ "\"" + categoryName + "\"", articleLabel);
			break;
		case 5:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", currentAction,
					"@expense");
			break;
		case 6:
			fillDialog(dialog, getResources().getString(R.string.Delete) + "?", currentAction,
					"@income");
			break;
		case 22: {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.themes_dialog,
					(ViewGroup) findViewById(R.id.toast_layout));
			dialog.setContentView(layout);
			dialog.setCancelable(true);
			MeButton button = (MeButton) findViewByName(layout,
					"DefaultThemeButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new DefaultThemeListener(this, this,
					dialog));
			button = (MeButton) findViewByName(layout, "BlackThemeButton");
			button.setOnTouchListener(this);
			button.setOnClickListener(new BlackThemeListener(this, this, dialog));

			Button cancelButton = (Button) findViewByName(layout,
					"DialogCancelButton");
			cancelButton.setOnTouchListener(this);
			cancelButton
					.setOnClickListener(new CancelClickListener(this, dialog));
		}
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (wakeLock != null)
				wakeLock.acquire();
		} catch (Exception e) {
		}
		// Data marked dirty is saved again as soon as the activity resumes.
		if (this.isDirty)
			saveData();

	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		View sender = v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if ((sender instanceof Button) || (sender instanceof ImageButton)
					|| (sender instanceof RelativeLayout)) {
				MakeButtonPressDown(sender);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		// Cancel is handled like release, so the pressed look is undone and date or history
		// repeats stop when a gesture is taken away.
		case MotionEvent.ACTION_UP:
			uiHandler.removeCallbacks(dateChangeRunnable);
			uiHandler.removeCallbacks(historyNavRunnable);
			if ((sender instanceof Button) || (sender instanceof ImageButton)
					|| (sender instanceof RelativeLayout)) {
				MakeButtonPressUp(sender);
			}

			break;

		}
		// Returning false keeps the view's own click and long-click detection running.
		return false;
	}
	
	native void vv106();
	native void vv107(String path);
}
