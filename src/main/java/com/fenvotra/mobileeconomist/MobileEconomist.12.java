package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// The report table, the image grid, the currency list, the footer and saving a transaction.
public class MobileEconomist extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, View.OnKeyListener {
	private SQLiteDatabase database;
	private int negativeColor;
	private int positiveColor;
	public int mode;
	SharedPreferences preferences;
	private int backgroundColor;
	String[] labels;
	private String selectedText;
	private ViewState viewState = new ViewState();
	private CurrencyList currencies = new CurrencyList();
	private int expenseCategory = 0;
	private int incomeCategory = 0;
	private int selectedPosition = 0;
	private String currentText = "";
	private String previousText = "";
	private String extraText = "";
	private int selectedId = 0;
	private String dateText = "";
	private String comment = "";
	private String decimalSeparator = "";
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	private Account currentAccount = null;
	private int reportViewMode = 0;
	private int articleCode = 0;
	private String amountText = "";
	Cursor reportCursor = null;
	private ArrayList reportItems = new ArrayList<>();
	int position = 0;
	private TableLayout imageTable = null;
	boolean soundEnabled = true;
	private boolean vibrationEnabled = true;
	private boolean animationEnabled = true;
	private boolean fastInputEnabled = true;
	MediaPlayer clickSound = null;
	public boolean loaded = false;
	int reportType = 0;
	ProgressDialog progressDialog = null;

	/**
	 * Rebuilds the report rows. Types 1 and 11 list category totals from fillReportRows, named as
	 * expense and income categories respectively. Types 2, 12 and 3 list rows read from
	 * reportCursor with a change percentage. Any exception stops drawing and returns false,
	 * leaving the rows added so far.
	 */
	final boolean showReportTable() {
		try {
			LinearLayout reportTable = (LinearLayout) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportTable");
			// Old rows are removed first so repeated calls do not stack rows.
			reportTable.removeAllViews();
			if (reportType == 1 || reportType == 11) {
				((TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportLabel"))
					.setText(getResources().getString(R.string.Total2) + ", " + currencies.get(0).symbol);
			}
			TypedValue rowBack = new TypedValue();
			getTheme().resolveAttribute(R.attr.history_row_back, rowBack, true);
			// The total is summed before any row is drawn because percent mode divides by it;
			// amounts 30 and 70 show as 30% and 70%.
			double total = 0;
			if (reportType == 1 || reportType == 11) {
				this.fillReportRows();
				try {
					MeButton categoryButton = (MeButton) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportCategoryView");
					TextView categoryMode = (TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportCategoryMode");
					categoryButton.setVisibility(View.GONE);
					categoryMode.setVisibility(View.GONE);
					// The category button and its mode label are shown only at category 0 of the
					// current report type. A failed lookup of either view is ignored so the table
					// still draws.
					if (reportType == 1 && expenseCategory == 0) {
						categoryButton.setVisibility(View.VISIBLE);
						categoryMode.setVisibility(View.VISIBLE);
					}
					if (reportType == 11 && incomeCategory == 0) {
						categoryButton.setVisibility(View.VISIBLE);
						categoryMode.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
				for (int i = 0; i < reportItems.size(); i++) {
					total += ((ReportItem) reportItems.get(i)).amount;
				}
				// Only view modes 0 (amounts) and 1 (share of total) draw rows; the total label is
				// set for any mode.
				if (reportViewMode == 0 || reportViewMode == 1) {
					for (int i = 0; i < reportItems.size(); i++) {
						double amount = ((ReportItem) reportItems.get(i)).amount;
						String title = "";
						if (reportType == 1) {
							title = getCategoryName(Integer.valueOf(((ReportItem) reportItems.get(i)).key).intValue(), 0);
						}
						if (reportType == 11) {
							title = getCategoryName(Integer.valueOf(((ReportItem) reportItems.get(i)).key).intValue(), 1);
						}
						RelativeLayout row = new RelativeLayout(this);
						int padding = dpToPx(2);
						row.setMinimumHeight(dpToPx(getResources().getInteger(R.integer.ReportRowHeight)));
						// Even rows get the themed history_row_back background, giving alternating
						// stripes.
						if (i % 2 == 0) {
							row.setBackgroundResource(rowBack.resourceId);
						}
						row.setPadding(padding * 2, padding, padding * 2, padding);
						TextView titleView = new TextView(this);
						// mode is passed as the text colour.
						titleView.setTextColor(mode);
						titleView.setText(title);
						titleView.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
						RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
						titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						titleView.setMarqueeRepeatLimit(5);
						titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						titleView.setWidth(dpToPx(getResources().getInteger(R.integer.ReportMaxWidth)));
						titleView.setSingleLine(true);
						row.addView(titleView, titleParams);
						TextView valueView = new TextView(this);
						valueView.setTextColor(mode);
						if (reportViewMode == 0) {
							valueView.setText(formatValue(roundValue(amount), true));
						} else {
							// share of the total, in percent
							valueView.setText(formatValue(roundValue(amount * 100 / total), true) + "%");
						}
						valueView.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
						RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
						valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						row.addView(valueView, valueParams);
						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						rowParams.height = dpToPx(getResources().getInteger(R.integer.ReportRowHeight));
						reportTable.addView(row, rowParams);
					}
				}
			}
			if (reportType == 2 || reportType == 12 || reportType == 3) {
				reportItems.clear();
				reportCursor.moveToFirst();
				for (int i = 0; i < reportCursor.getCount(); i++) {
					ReportItem item = new ReportItem(this);
					item.key = reportCursor.getString(0);
					item.amount = reportCursor.getDouble(1);
					reportItems.add(item);
					reportCursor.moveToNext();
				}
				// Each row's change against the row after it, in percent
				if (reportItems.size() > 1) {
					// Walks from the last row up, so each change compares with the row below it.
					// Rows 120 then 100 give the first row (120-100)*100/100 = 20%. The last row
					// keeps change 0.
					double previous = ((ReportItem) reportItems.get(reportItems.size() - 1)).amount;
					for (int i = reportItems.size() - 2; i > -1; i--) {
						ReportItem item = (ReportItem) reportItems.get(i);
						item.change = item.amount - previous;
						item.change = item.change * 100 / previous;
						previous = item.amount;
					}
				}
				reportCursor.moveToFirst();
				for (int i = 0; i < reportItems.size(); i++) {
					ReportItem item = (ReportItem) reportItems.get(i);
					double amount = item.amount;
					String title = item.key;
					if (reportViewMode == 0) {
						// In view mode 0 the key needs at least two space-separated parts, the
						// second an integer passed to getMonthName. Any other shape throws and the
						// method returns false.
						title = title.split(" ")[0] + " " + getMonthName(Integer.valueOf(title.split(" ")[1]).intValue());
					}
					RelativeLayout row = new RelativeLayout(this);
					int padding = dpToPx(2);
					row.setMinimumHeight(dpToPx(getResources().getInteger(R.integer.ReportRowHeight)));
					if (i % 2 == 0) {
						row.setBackgroundResource(rowBack.resourceId);
					}
					row.setPadding(padding * 2, padding, padding * 2, padding);
					TextView titleView = new TextView(this);
					titleView.setTextColor(mode);
					titleView.setText(title);
					titleView.setTextSize(14);
					RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
					titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					titleView.setMarqueeRepeatLimit(5);
					titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					titleView.setWidth(dpToPx(getResources().getInteger(R.integer.ReportMaxWidth)));
					titleView.setSingleLine(true);
					row.addView(titleView, titleParams);
					TextView valueView = new TextView(this);
					valueView.setTextColor(mode);
					valueView.setText(formatValue(roundValue(amount), true));
					valueView.setTextSize(14);
					// The change label is placed LEFT_OF this view, which needs a nonzero id;
					// offsetting by 123 keeps every id positive.
					valueView.setId(i + 123);
					RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
					valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					row.addView(valueView, valueParams);
					// A change of exactly 0, including the last row's, shows no percentage label.
					// Negative changes use negativeColor, all others positiveColor.
					if (item.change != 0) {
						TextView changeView = new TextView(this);
						if (item.change < 0) {
							changeView.setTextColor(negativeColor);
						} else {
							changeView.setTextColor(positiveColor);
						}
						changeView.setText(formatPercent(item.change) + "%");
						changeView.setTextSize(11);
						changeView.setPadding(0, 0, dpToPx(5), 0);
						RelativeLayout.LayoutParams changeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						changeParams.addRule(RelativeLayout.LEFT_OF, valueView.getId());
						changeParams.addRule(RelativeLayout.CENTER_VERTICAL);
						row.addView(changeView, changeParams);
					}
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rowParams.height = dpToPx(getResources().getInteger(R.integer.ReportRowHeight));
					reportTable.addView(row, rowParams);
					reportCursor.moveToNext();
				}
			}
			if (reportType == 1 || reportType == 11) {
				((TextView) this.findViewByName(this.findViewById(R.id.MainLayout), "ReportTotal")).setText(formatValue(roundValue(total), true));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Builds the image grid only once and keeps it in imageTable; later calls skip building and
	 * only add the cached table to ImageScroll. Returns false on any exception.
	 */
	private boolean buildImageGrid() {
		try {
			if (imageTable == null) {
				imageTable = new TableLayout(this);
				imageTable.setGravity(Gravity.CENTER_HORIZONTAL);
	        	TableRow imageRow = new TableRow(this);
				int sizePx = dpToPx(getResources().getInteger(R.integer.ImageSize));
				// Images come from a MobileEconomist/images folder on external storage; if it is
				// absent, only the category buttons are added.
				File extFile = new File(Environment.getExternalStorageDirectory() + File.separator + "MobileEconomist" + File.separator + "images" + File.separator);
				if (extFile.exists()) {
					WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
					int screenHeight = wm.getDefaultDisplay().getHeight();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTargetDensity = options.inDensity;
					options.inDither = true;
					// Source density picked by screen height
					if (screenHeight == 320 || screenHeight == 400) {
						options.inDensity = 320;
					}
					if (screenHeight == 480 || screenHeight == 493 || screenHeight == 1232) {
						options.inDensity = 240;
					}
					if (screenHeight == 800 || screenHeight == 854 || screenHeight == 960 || screenHeight == 1024  || screenHeight == 888 ) {
						options.inDensity = 160;
					}
					for (int i = 0; i < extFile.list().length; i++) {
						// Only .png files whose names do not start with "@" become buttons, and
						// files that fail to decode are skipped.
						if (!extFile.list()[i].startsWith("@") && extFile.list()[i].endsWith(".png")) {
							Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "MobileEconomist" + File.separator + "images" 
								+ File.separator + extFile.list()[i], options);
							if (bitmap != null) {
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								MeButton imageButton = new MeButton(this);
								imageButton.setBackgroundColor(backgroundColor);
					        	imageButton.setMaxWidth(sizePx);
					        	imageButton.setMaxHeight(sizePx);
					        	imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
					        	imageButton.setImageDrawable(bd);
								// The tag uses the "Kind:Action:Argument" form that
								// MakeButtonClick splits on ":", so the file name arrives as
								// labels[2].
								imageButton.setTag("ImageButton:SetImage:" + extFile.list()[i]);
								imageButton.setPadding(0, 0, 0, 0);
								TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(sizePx, sizePx);
								imageRow.addView(imageButton, tableRowParams);
								imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
								// A row is added to the table once it holds three buttons.
								if (imageRow.getChildCount() > 2) {
									imageTable.addView(imageRow);
									imageRow = new TableRow(this);
								}
							}
						}
					}
				}
				// Category buttons keep filling the current row, so one row may hold both images
				// and categories.
				for (int i = 0; i < categoryNames.length; i++) {
					MeButton imageButton = createImageButton(categoryNames[i], sizePx);
		        	TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(sizePx, sizePx);
					imageRow.addView(imageButton, tableRowParams);
					imageRow.setGravity(Gravity.CENTER_HORIZONTAL);
					if (imageRow.getChildCount() > 2) {
						imageTable.addView(imageRow);
						imageRow = new TableRow(getApplicationContext());
					}
				}
			}
			ScrollView sv = (ScrollView) this.findViewByName(this.findViewById(R.id.MainLayout), "ImageScroll");
	    	TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			sv.addView(imageTable, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Adds one row per element child of the currency_list root; text and whitespace nodes are
	 * skipped. Each row has a button showing the symbol attribute with the name attribute beside
	 * it. Returns false if parsing or the table lookup fails.
	 */
	private boolean fillCurrencyTable() {
		try {
			InputStream is = this.getResources().openRawResource(R.raw.currency_list);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.normalize();
			NodeList nList = doc.getDocumentElement().getChildNodes();
			TableLayout tableLayout = (TableLayout) this.findViewByName(this.findViewById(R.id.MainLayout), "CurrencyTable");
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.main_button_back, typedValue, true);
			for (int i = 0; i < nList.getLength(); i++) {
				if (nList.item(i) instanceof Element) {
					Element element = (Element) nList.item(i);
					String name = element.getAttribute("name");
					String code = element.getAttribute("symbol");
					TableRow row = new TableRow(this);
					row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					row.setPadding(0, 0, dpToPx(6), 0);
					Button button = new Button(this);
					button.setText(code);
					button.setBackgroundResource(typedValue.resourceId);
					// A click on this button reaches MakeButtonClick with "SetCurrency" as
					// labels[1] and the symbol as labels[2].
					button.setTag(("DigitBtn:SetCurrency:" + code));
					button.setTextSize(30);
					button.setTextColor(Color.WHITE);
					button.setMinHeight(dpToPx(58));
					button.setShadowLayer(dpToPx(1), dpToPx(1), dpToPx(1), Color.DKGRAY);
					button.setMinWidth(dpToPx(58));
					TableRow.LayoutParams params = new TableRow.LayoutParams();
					params.setMargins(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
					button.setLayoutParams(params);
					row.addView(button);
					TextView textView = new TextView(this);		
					textView.setTextSize(this.getResources().getInteger(R.integer.TextSize));
					textView.setTextColor(mode);
					textView.setMaxHeight(dpToPx(58));
					textView.setMaxWidth(dpToPx(172));
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setGravity(Gravity.LEFT);
					textView.setText(name);
					row.addView(textView);
					tableLayout.addView(row);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Uses the CommentValue view's window token; if that view is not found, nothing happens.
	 */
	private void hideKeyboard() {
		View amountField = findViewByName(this.findViewById(R.id.MainLayout), "CommentValue");
		if (amountField != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
		}
	}
	
	/**
	 * Picks a footer layout by exact screen pixel size; sizes not listed get no footer and no
	 * click listeners. Checks run in order and later matches overwrite earlier ones: 960x640 first
	 * gets footer3 from the height-only check and ends with footer2.
	 */
	final void addFooter() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.FooterView);
		LayoutInflater inflater = getLayoutInflater();
		View newView = null;
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		if (screenHeight == 800 || screenHeight == 400 || screenHeight == 1024) { newView = inflater.inflate(R.layout.footer1, null); }
		if (screenHeight == 480 || screenHeight == 493 || screenHeight == 1232) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 854 || screenHeight == 432 || screenHeight == 960 || screenHeight == 888) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 521 || screenHeight == 976) { newView = inflater.inflate(R.layout.footer4, null); }
		if (screenHeight == 960 && screenWidth == 640) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 1280 && screenWidth == 800) { newView = inflater.inflate(R.layout.footer2, null); }
		if (screenHeight == 1280 && screenWidth == 720) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 800) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 720) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1184 && screenWidth == 768) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1176 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1776 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (screenHeight == 1920 && screenWidth == 1080) { newView = inflater.inflate(R.layout.footer3, null); }
		if (newView != null) {
			layout.addView(newView);
			this.attachClickListeners(newView);
		}		
	}
	
	/**
	 * Returns one more than the largest transaction ID, e.g. 8 when the highest is 7. An empty
	 * table gives 1, because max() yields NULL there. Returns 0 only when the query throws, which
	 * saveTransaction treats as failure.
	 */
	private int nextTransactionId() {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select max(ID)+1 from transactions", null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				if (!cursor.isNull(0)) {
					result = cursor.getInt(0);
				} else {
					result = 1;
				}
			} else {
				result = 1;
			}
		} catch (Exception ex) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Subtracts the entered amount from the current account and inserts a matching transaction row
	 * inside one database transaction. Any failure skips setTransactionSuccessful, so
	 * endTransaction rolls back the balance change as well as the insert. This includes a zero id,
	 * an article code of 0 or an unparsable amount. The error is swallowed.
	 */
	private void saveTransaction() {
		try {
			// The sign is stripped so the amount is always subtracted from the balance, and it is
			// stored negated by the "-?" placeholder below.
			this.amountText = this.amountText.replace("-", "");
			database.beginTransaction();
			double leftAmount = this.getAccountAmount(this.currentAccount.id); 
			// The separator is swapped for a dot before parsing. With separator "," the text
			// "12,5" becomes 12.5, and a balance of 100 becomes 87.5.
			double newAmount = leftAmount - Double.valueOf(this.amountText.replace(decimalSeparator, "."));
			// The balance is written before the checks below; a failing check still undoes it
			// through the rollback.
			this.updateAccountAmount(this.currentAccount.id, newAmount);
			Integer accountId = this.nextTransactionId();
			if (accountId == 0) {throw new Exception();}
			if (this.articleCode == 0) {throw new Exception();}
			// The VALUE placeholder is negated in SQL, so these rows are stored with negative
			// values. IS_DELETED is always 0 for a new row.
			String queryStr = "insert into transactions (ID, ACCOUNT, ARTICLE, PROJECT, VALUE, COMMENT, DT, IS_DELETED, UNIQUE_ID, CHANGE_DT) values (" +
			"?, ?, ?, ?, -?, ?, ?, 0, ?, ?)";
			Object[] queryArgs = new Object[] {
				accountId,
				String.valueOf(this.currentAccount.id),
				String.valueOf(this.articleCode),
				String.valueOf(0),
				String.valueOf(this.normalizeDecimal(this.amountText)),
				this.comment,
				this.dateText,
				UUID.randomUUID().toString().toUpperCase(),
				String.valueOf(currentTimestamp())
			};
			database.execSQL(queryStr, queryArgs);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			if (null != null) {
				((Cursor)null).close();
			}
			database.endTransaction();
		}
	}
	
	/**
	 * Handles every button click. It plays the click sound when enabled, then either flips and
	 * stores one of four toggle settings or dispatches on the view's tag. All exceptions are
	 * swallowed, such as a view without a tag.
	 */
	public void MakeButtonClick(View view) {
		try {
			if (this.soundEnabled && this.clickSound != null) {
				this.clickSound.start();
			}
			if (view.getId() == R.id.ThemesToggleButton) {
				showDialog(22);
			} else 
				if (view.getId() == R.id.SoundToggleButton) {
					// Each toggle is stored under its own key (PlaySound, Animation, Vibration,
					// FastInput), and commit writes it synchronously.
					SharedPreferences.Editor editor = preferences.edit();
					soundEnabled = !soundEnabled;
					setToggleImage("SoundToggleButton", this.soundEnabled);	
					editor.putBoolean("PlaySound", soundEnabled);
					editor.commit();
				} else 
					if (view.getId() == R.id.AnimationToggleButton) {
						SharedPreferences.Editor editor = preferences.edit();
						animationEnabled = !animationEnabled;
						setToggleImage("AnimationToggleButton", this.animationEnabled);
						editor.putBoolean("Animation", animationEnabled);
						editor.commit();
					} else 
						if (view.getId() == R.id.VibrationToggleButton) {
							SharedPreferences.Editor editor = preferences.edit();
							vibrationEnabled = !vibrationEnabled;
							setToggleImage("VibrationToggleButton", this.vibrationEnabled);
							editor.putBoolean("Vibration", vibrationEnabled);
							editor.commit();
						} else 
							if (view.getId() == R.id.FastInputToggleButton) {
								SharedPreferences.Editor editor = preferences.edit();
								fastInputEnabled = !fastInputEnabled;
								setToggleImage("FastInputToggleButton", this.fastInputEnabled);	
								editor.putBoolean("FastInput", fastInputEnabled);
								editor.commit();
							} else {
								// Tags take the form "Kind:Action:Argument". labels[1] picks the
								// action, and labels[2] is the page for MakeNewWindow. For every
								// tagged view, handleAction runs before these checks and
								// handleClick after them.
								labels = view.getTag().toString().split(":");
								this.handleAction(view, labels);
								if (labels[1].equalsIgnoreCase("Exit")) {
									this.closeDatabase();
									finish();
								}
								if (labels[1].equalsIgnoreCase("ChangeFooterAccount")) {
									updateFooter(-1);
								}
								if (labels[1].equalsIgnoreCase("MakeNewWindow") && this.canOpenReport(labels)) {
									String title = "";
									if (view instanceof MeButton) {
										title = ((MeButton)view).getLabel();
										if (title == null) {title = "";}
									}
									// This check runs second, so a view that is both a MeButton
									// and a Button takes the Button's text.
									if (view instanceof Button) {
										title = ((Button)view).getText().toString();
									}
									showPage(labels[2], title, false);
								}
								if (labels[1].equalsIgnoreCase("PreviousPage")) {
									popPage(1);
								}
								if (labels[1].equalsIgnoreCase("MainPage")) {
									popPage(0);
								}
								this.handleClick(view, labels);
							}
		} catch (Exception ex) {
			
		}
	}

}
