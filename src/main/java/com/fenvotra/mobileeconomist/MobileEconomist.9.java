package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnKeyListener,
		View.OnLongClickListener, View.OnTouchListener {

    private LedgerNode accounts=new LedgerNode();

    private SQLiteDatabase base;
    
    private int categoryIndex2 = 0;
	private int incomeCategory = 0;
	private String filterFrom="";
	private String filterTo="";
	private int negativeColor;
	private int positiveColor;
    private int reportHeaderColor;
	PowerManager mgr = null;
	PowerManager.WakeLock lock = null;
	String currentDate = "";
	private LedgerNode currentAccount = null;;
	private String searchText = "";
	boolean busy = false;
	int ms = 0;
	int countC = 0;
	public int mode;
	String[] textItems;
	public boolean isDirty = false;
	Handler handler = new MainHandler(this);
	
	// Fills the history table with one page (5 rows) of transactions of the given type
	private boolean loadHistory(int type) {
		Cursor cursor = null;
		try {
			LinearLayout layout = (LinearLayout) findViewByName(findViewById(R.id.MainLayout), "HistoryTable");
			layout.removeAllViews();
			TextView label = (TextView) findViewByName(findViewById(R.id.MainLayout), "HistoryLabel");
			if (countC == 0) {
				label.setText(getResources().getText(R.string.No_pages));
				return true;
			} else {
				// Page count is countC divided by 5, rounded up: 12 rows give 2 full pages plus a
				// remainder of 2, so 3 pages.
				int pages = countC / 5;
				int last = countC % 5;
				if (last > 0) {
					pages++;
				}
				// ms is the row offset of the page shown, so ms=10 displays as page 3.
				label.setText(getResources().getText(R.string.Page) + " " + String.valueOf(ms / 5 + 1) + " "
						+ getResources().getText(R.string.From) + " " + String.valueOf(pages));
			}
			String q = "";
			String[] args = null;
			switch (type) {
			case 0: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND "
						+ accountClause(currentAccount)
						+" and VALUE<0 "
						+ DateRangeClause(filterFrom,filterTo)
						+ " and ARTICLE<>'0' "
						+ buildArticleFilter(categoryIndex2, 0)
						+ " ORDER BY DT DESC LIMIT " + String.valueOf(ms) + ", 5";
				break;
			}
			case 1: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=0 AND "
						+ accountClause(currentAccount)
						+" and VALUE>0 "
						+ DateRangeClause(filterFrom,filterTo)
						+ " and ARTICLE<>'0' "
						+ buildArticleFilter(incomeCategory, 1)
						+ " ORDER BY DT DESC LIMIT " + String.valueOf(ms) + ", 5";
				break;
			}
			case 2: {
				q = "select ID, ARTICLE, abs(VALUE) as VALUE, DT, COMMENT, STATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND "
						+ accountClause(currentAccount)
						+ " and (ARTICLE='1') ORDER BY STATE ASC, DT DESC LIMIT "
						+ String.valueOf(ms) + ", 5";
				break;
			}
			case 3: {
				q = "select ID, ARTICLE, VALUE as VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND STATE=-1 AND TR_TYPE=10 AND "
						+ accountClause(currentAccount)
						+ "ORDER BY DT DESC LIMIT "
						+ String.valueOf(ms) + ", 5";
				break;
			}
			case 4: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND ((STATE=0) OR (STATE=1)) AND "
						+ accountClause(currentAccount)
						+ " and (ARTICLE='2' OR ARTICLE='3') ORDER BY STATE ASC, DT DESC LIMIT "
						+ String.valueOf(ms) + ", 5";
				break;
			}
			case -1: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND "
						+ accountClause(currentAccount)
						+ " and ARTICLE<>'0' ORDER BY DT DESC LIMIT " + String.valueOf(ms) + ", 5";
				break;
			}
			case -2: {
				q = "select ID, ARTICLE, VALUE, DT, COMMENT, STATE, TR_TYPE, RATE, PROJECT, ACCOUNT from transactions where IS_DELETED=0 AND "
						+ accountClause(currentAccount)
						+ " and ARTICLE<>'0' and COMMENT like ? ORDER BY DT DESC LIMIT "
						+ String.valueOf(ms) + ", 5";
				// The search text is bound as a LIKE argument with % on both sides, so it matches
				// anywhere in COMMENT and is never spliced into the SQL.
				args = new String[] { "%" + searchText + "%" };
				break;
			}
			default:
				break;
			}

			// Any query or row-building exception is caught below and returns false. Rows already
			// added stay in the layout, and the finally block still closes the cursor.
			cursor = base.rawQuery(q, args);
			cursor.moveToFirst();
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.history_row_back, tv, true);

			for (int i = 0; i < cursor.getCount(); i++) {
				boolean clickable = true;
				RelativeLayout table = new RelativeLayout(this);
				table.setMinimumHeight(dpToPx((double) getResources().getInteger(R.integer.HistoryRowHeight)));

				// The tag format is "HistoryLine:<1 for shaded even rows, else 0>:<ID>". A
				// ":<kind>_edit" suffix is appended further down.
				String tag = "HistoryLine:";
				if (i % 2 == 0) {
					table.setBackgroundResource(tv.resourceId);
					tag += "1:";
				} else {
					tag += "0:";
				}
				tag += String.valueOf(cursor.getInt(0));

				table.setPadding(dpToPx(4.0), dpToPx(1.0), dpToPx(4.0), dpToPx(1.0));

				TextView line = new TextView(this);
				// DT must contain a ':'. Only the first two colon-separated parts are shown.
				// Without a colon the index fails and the load ends with false.
				String[] pair = cursor.getString(3).split(":");
				line.setText(pair[0] + ":" + pair[1]);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
				line.setTextColor(reportHeaderColor);
				RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(-2, -2);
				// Rule 9 is ALIGN_PARENT_LEFT and -1 is TRUE. Below, 11 is ALIGN_PARENT_RIGHT and
				// 12 is ALIGN_PARENT_BOTTOM. -2 is WRAP_CONTENT.
				prms.addRule(9, -1);
				table.addView(line, prms);
								
				String acc="";
				LedgerNode current=null;
				// With no account selected, rows from all accounts are listed. Each row then looks
				// up its own account for the name here and for the code suffix on the amount.
				if(currentAccount==null){
					current = findHistoryEntry(cursor.getInt(cursor.getColumnIndex("ACCOUNT")));
					acc=resolveText(current.name);
				}
				if(acc.length()==0)
					acc="";
				if(acc.length()!=0){					
					line = new TextView(this);
					line.setText(acc);
					line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
					line.setTextColor(reportHeaderColor);
					prms = new RelativeLayout.LayoutParams(-2, -2);
					prms.addRule(11, -1);
					table.addView(line, prms);
				}
				
				line = new TextView(this);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
								
				double val = 0.0;
				// Column 6 is TR_TYPE and column 7 is RATE only in the queries for types 3, -1 and
				// -2, so these indexes are read only for those types. For a transfer, an outgoing
				// (negative) value is shown as is. An incoming value is divided by RATE: VALUE 100
				// at RATE 2 shows 50.
				if ((type == 3)||((type==-1)&&(cursor.getInt(6)==10)) || ((type==-2)&&(cursor.getInt(6)==10))) {
					if(cursor.getDouble(2)<0){
						val=cursor.getDouble(2);
					}else{
						double rate = Double.valueOf(cursor.getString(7));
						val = cursor.getDouble(2) / rate;
					}
				} else {
					val = cursor.getDouble(2);
				}
														
				if ((type == -1) || (type == -2)) {
					if (val < 0.0) {
						line.setTextColor(negativeColor);	
					} else {
						line.setTextColor(positiveColor);
					}
				} else {
					line.setTextColor(mode);
				}
				// Column 5 is STATE in these queries. STATE 1 marks a closed deposit or debt and
				// greys the amount.
				if (((type == 4) || (type == -1) || (type == -2)) && (cursor.getInt(5) == 1)) {
					line.setTextColor(0xFF777777);
				}
				
				String suffix="";				
				if(currentAccount == null)
					suffix=" "+current.code;
				
				line.setText(formatWithSeparators(formatPrecise(val),true)+suffix);
				prms = new RelativeLayout.LayoutParams(-2, -2);
				prms.addRule(RelativeLayout.CENTER_VERTICAL);
				prms.addRule(11, -1);
				table.addView(line, prms);

				line = new TextView(this);
				line.setText(cursor.getString(4));
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize2));
				line.setTextColor(0xFF777777);
				prms = new RelativeLayout.LayoutParams(-2, -2);
				prms.addRule(9, -1);
				prms.addRule(12, -1);
				line.setMarqueeRepeatLimit(5);
				line.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				line.setSelected(true);
				line.setSingleLine(true);
				table.addView(line, prms);

				line = new TextView(this);
				line.setTextColor(mode);
				String txt = cursor.getString(cursor.getColumnIndex("ARTICLE"));

				switch (type) {
					case -1: case -2: {
						// STATE other than -1 means a deposit or debt record. ARTICLE "1" is a
						// deposit, matching the type 2 query. Other values are debts, as in type 4
						// with ARTICLE 2 or 3.
						if (cursor.getInt(5) != -1) {
							txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
							if (cursor.getInt(5) == 1) {
								line.setTextColor(0xFF777777);
								txt += " ("+getResources().getText(R.string.Closed)+")";
							}
							if (cursor.getString(1).toString().equalsIgnoreCase("1"))
								tag += ":deposite_edit";
							else
								tag += ":debt_edit";						
						} else {						
							// For ordinary records TR_TYPE picks the kind: 0 is split by sign into
							// expense or income, 10 is a transfer, 100 is a balance entry.
							if (cursor.getInt(6) == 0) {
								if (cursor.getDouble(2) < 0) {
									txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),0);
									tag += ":expense_edit";
								} else {
									txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),1);
									tag += ":income_edit";
								}
							}
							if (cursor.getInt(6) == 10) {
								tag += ":transfer_edit";
								if (cursor.getDouble(2) < 0) {									
									txt = ""+getResources().getText(R.string.Transfer)+" >> "+ findEntryText(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
								} else {
									clickable = false;
									line.setTextColor(0xFF777777);
									txt = ""+getResources().getText(R.string.Transfer)+" << "+ findEntryText(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
								}
							}
							if (cursor.getInt(6) == 100) {
								txt = getResources().getText(R.string.Balance).toString();
								line.setTextColor(reportHeaderColor);
								tag += ":balance_edit";
							}
						}
						break;
					}
					
					case 0: {
						tag += ":expense_edit";
						txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),0);
						break;
					}
					case 1: {
						tag += ":income_edit";
						txt = getCategoryName(cursor.getInt(cursor.getColumnIndex("ARTICLE")),1);
						break;
					}
					case 2: {
						tag += ":deposite_edit";
						txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
						if (cursor.getInt(5) == 1) {
							line.setTextColor(0xFF777777);
							txt += " ("+getResources().getText(R.string.Closed)+")";
						}
						break;
					}
					case 3: {
						tag += ":transfer_edit";
						if (cursor.getDouble(2) < 0) {									
							txt = ""+getResources().getText(R.string.Transfer)+" >> "+ findEntryText(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
						} else {
							clickable = false;
							line.setTextColor(0xFF777777);
							txt = ""+getResources().getText(R.string.Transfer)+" << "+ findEntryText(cursor.getInt(cursor.getColumnIndex("ARTICLE")));
						}
						break;
					}
					case 4: {
						tag += ":debt_edit";
						txt = getCategoryName(Integer.valueOf(txt).intValue(), 2);
						if (cursor.getInt(5) == 1) {
							line.setTextColor(0xFF777777);
							txt += " ("+getResources().getText(R.string.Closed)+")";
						}
						break;
					}
					default:
						break;
				}

				line.setText(txt);
				line.setTextSize(getResources().getInteger(R.integer.ReportTextSize));
				line.setMarqueeRepeatLimit(5);
				line.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				int maxwidth=dpToPx((double) getResources().getInteger(R.integer.ReportMaxWidth));
				if(currentAccount == null)
					maxwidth -= 40;
				line.setWidth(maxwidth);
				line.setSelected(true);
				line.setSingleLine(true);
				prms = new RelativeLayout.LayoutParams(-2, -2);
				prms.addRule(RelativeLayout.CENTER_VERTICAL);
				prms.addRule(9, -1);
				table.addView(line, prms);

				// incoming transfers are shown but not editable
				if (clickable) {
					table.setOnTouchListener(this);
					table.setOnClickListener(this);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				params.height = dpToPx((double) getResources().getInteger(R.integer.HistoryRowHeight));
				table.setTag(tag);
				layout.addView(table, params);
				cursor.moveToNext();
			}

			return true;

		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	// Reads the accounts file; only the first account element is taken
	private boolean loadAccountsXml(String xmlPath)
	{
		File xmlFile=new File(xmlPath);								
		if (!xmlFile.exists()) {
			return false;
		} else {
			try{
				// The list is emptied before parsing, so a parse error leaves no accounts. A
				// missing file returns earlier and keeps the current list.
				accounts.children.clear();
				DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbF.newDocumentBuilder();
				Document doc = dBuilder.parse(xmlFile);
				doc.normalize();

				Element root = doc.getDocumentElement();
				NodeList nodeList = root.getChildNodes();
				
				for (int i = 0; i < nodeList.getLength(); i++) {						
					// Non-element children such as whitespace text are skipped, so the first
					// element is taken even after indentation.
					if (nodeList.item(i) instanceof Element) {
						if(accounts.children.size()>0)
							break;
						Element content = (Element) nodeList.item(i);
						LedgerNode field=new LedgerNode();
						field.name=unescapeXml(content.getAttribute("Name"));
						field.code=content.getAttribute("Type");
						// ID must parse as an integer, otherwise the whole load returns false.
						// Deleted is optional and is read only when present.
						field.itemId=Integer.parseInt(content.getAttribute("ID"));
    					if (content.hasAttribute("Deleted")) 
    						field.stopFlag = Integer.parseInt(content.getAttribute("Deleted"));							
										
						accounts.children.add(field);
					}
				}
				
				return true;
				
			}catch(Exception e){
				return false;
			}
		}
	}
}
