package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity that builds its pages by name and routes clicks, long clicks, keys and touches through
 * itself, so the page and action names used here are the contract between layouts and code.
 */
public class MobileEconomist extends Activity implements View.OnClickListener,View.OnLongClickListener,View.OnKeyListener,View.OnTouchListener{
    int year;
    int month;
    public int mode;
    String[] values;
    private String packageName;  //package name
    private LedgerNode accounts=new LedgerNode();
    private GroupNode expenseCategories=new GroupNode();
    private GroupNode incomeCategories=new GroupNode();
    private String currentAction="";
    private String dateText="";//%Y-%m-%d %H:%M:%S
    private String comment="";
    private String decimalSeparator="";
	PowerManager powerManager=null;
	PowerManager.WakeLock wakeLock=null;
    String currentDate="";
    int currentState=0;
    private LedgerNode currentAccount=null;
    private LedgerNode currentAccount2=null;
	private int categoryIndex=0;
	private String amountText="";
	private String pendingOperation="";
	private String dateText2="";
	/**
	 * The calculator keeps three registers: balanceA is the memory, balanceB the left operand or
	 * running result, balanceC the right operand.
	 */
	private double balanceA=0,balanceB=0,balanceC=0;
	/**
	 * Becomes true once a digit or separator starts a new number, so the next operator knows there
	 * is a fresh right operand; false means the next digit replaces the display.
	 */
	private boolean freshInput=false;

	/**
	 * Applies one calculator key taken from tokens[2]. Any exception, such as amountText not
	 * parsing as a number, is swallowed after the views are refreshed, so fields changed before
	 * the throw keep their new values.
	 */
	private void handleCalculatorKey(String[] tokens) {
		try {
			// "C" clears the entry only while the close button does not read "X"; when it reads
			// "X" the page is popped instead, and no later branch matches "C", so nothing else
			// runs.
			if(tokens[2].equalsIgnoreCase("C")) {
				Button b=(Button)findViewByName(findViewById(R.id.MainLayout),"CalculatorCloseButton");
				if(!b.getText().toString().equalsIgnoreCase("X")) {
					amountText="0";
					balanceB=0;
					balanceC=0;
					pendingOperation="";
					freshInput=false;
					updateCalculatorViews();
					return;
				}
				else {
					popPage(1);
				}
			}
			if(tokens[2].equalsIgnoreCase("MC")) {
				balanceA=0;
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("MR")) {
				if(pendingOperation=="") {
					balanceB=balanceA;
				}
				else {
					balanceC=balanceA;
				}
				amountText=formatPrecise(balanceA);
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("M+")) {
				// amountText uses the locale separator, so it is swapped for "." before parsing;
				// the same applies to every Double.valueOf on amountText below.
				balanceA=balanceA+Double.valueOf(amountText.replace(decimalSeparator, "."));
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("M-")) {
				balanceA=balanceA-Double.valueOf(amountText.replace(decimalSeparator, "."));
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("=")) {
				// "=" with no pending operator does nothing. Otherwise the result becomes the new
				// left operand and display, and is also copied into dateText2.
				if(pendingOperation.length()!=0) {
					balanceB=calculate(balanceB,Double.valueOf(amountText.replace(decimalSeparator, ".")),pendingOperation);
					pendingOperation="";
					balanceC=0;
					freshInput=false;
					amountText=formatPrecise(balanceB);
					dateText2=amountText;
					updateCalculatorViews();
				}
			}
			else if(tokens[2].equalsIgnoreCase("+")||tokens[2].equalsIgnoreCase("|")||
                    tokens[2].equalsIgnoreCase("*")||tokens[2].equalsIgnoreCase("/")) {
				// The displayed number becomes the right operand. With a pending operator and a
				// freshly typed number, the operations chain: 2 + 3 then "+" sets balanceB to
				// calculate(2, 3, "+") before the new "+" is stored.
				balanceC=Double.valueOf(amountText.replace(decimalSeparator, "."));
				if(pendingOperation.length()!=0) {
					if(freshInput) {
						balanceB=calculate(balanceB,balanceC,pendingOperation);
						pendingOperation="";
						balanceC=0;
						amountText=formatPrecise(balanceB);
					}
				}
				// Pressing a second operator without typing a number only replaces the pending
				// one, because freshInput is still false and balanceB is reread from the unchanged
				// display.
				pendingOperation=tokens[2];
				// Reread from amountText after any chaining above, so balanceB matches what is
				// shown.
				balanceB=Double.valueOf(amountText.replace(decimalSeparator, "."));
				// The next digit starts a new number instead of appending to the operand just
				// stored.
				freshInput=false;
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("0")||tokens[2].equalsIgnoreCase("1")||tokens[2].equalsIgnoreCase("2")||
					tokens[2].equalsIgnoreCase("3")||tokens[2].equalsIgnoreCase("4")||tokens[2].equalsIgnoreCase("5")||
					tokens[2].equalsIgnoreCase("6")||tokens[2].equalsIgnoreCase("7")||tokens[2].equalsIgnoreCase("8")||
					tokens[2].equalsIgnoreCase("9")) {
				if(freshInput==false) {
					amountText="";
					freshInput=true;
				}
				amountText=amountText+tokens[2];
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("DOT")) {
				// A separator typed as the first key gives "0" plus the separator. The indexOf
				// check keeps a number from getting a second separator.
				if(freshInput==false) {
					amountText="0";
					freshInput=true;
				}
				if(amountText.indexOf(decimalSeparator)==-1) {
					amountText=amountText+decimalSeparator;
				}
				updateCalculatorViews();
			}
			else if(tokens[2].equalsIgnoreCase("BACKSPACE")) {
				// Deleting the last character resets the display to "0" and ends the fresh input,
				// so the next digit replaces it.
				if(amountText.length()>1) {
					amountText=amountText.substring(0, amountText.length()-1);
				}
				else {
					freshInput=false;
					amountText="0";
				}
				updateCalculatorViews();
			}
		} catch (Exception e) {
			updateCalculatorViews();
		}
	}

    /**
     * Copies a raw resource to a file path in 1 KB chunks. Returns true on success and false on
     * any exception.
     */
    private boolean copyRawResource(int resourceId,String destination) {
        try {
            InputStream inputStream = getResources().openRawResource(resourceId);
            FileOutputStream fileOutputStream = new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len;
            while((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * The + 0.5 rounds positive values to the nearest pixel: 3 dp at density 1.5 is 4.5, which
     * becomes 5.
     */
    private int dpToPx(double dp) {
        return (int) (dp*getResources().getDisplayMetrics().density+0.5);
    }

    /**
     * Returns the level (1 to 3) at which the category id sits in the expense tree (type 0) or
     * income tree (any other type). Returns 0 when it is not found in the top three levels, or on
     * any exception.
     */
    private int findCategoryDepth(int currentCategory,int type) {
        try {
            ArrayList<GroupNode> categories;
            if(type==0) {
                categories=expenseCategories.children;
            }
            else {
                categories=incomeCategories.children;
            }
            for(int i=0;i<categories.size();i++) {
                GroupNode p1=categories.get(i);
                if(p1.accountId==currentCategory) {
                    return 1;
                }
                for(int j=0;j<p1.children.size();j++) {
                    GroupNode p2=p1.children.get(j);
                    if(p2.accountId==currentCategory) {
                        return 2;
                    }
                    for(int k=0;k<p2.children.size();k++) {
                        GroupNode p3=p2.children.get(k);
                        if(p3.accountId==currentCategory) {
                            return 3;
                        }
                    }
                }
            }
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * A name starting with "@" is looked up as a drawable resource of this package by the rest of
     * the name. Otherwise it is decoded from the images folder on external storage. Any failure,
     * including a file that does not decode, returns R.drawable.category.
     */
    private Drawable loadDrawable(String image) {
        try {
            Drawable drawable;
            if(image.startsWith("@")) {
                int id=getResources().getIdentifier(image.replace("@", ""), "drawable", packageName);
                drawable=getResources().getDrawable(id);
            }
            else {//image is a file name in the images folder
                WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                int displayHeightPx=windowManager.getDefaultDisplay().getHeight();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inTargetDensity=options.inDensity;
                options.inDither=true;
                // The source density is chosen from the raw display height. Heights not listed
                // leave the Options default.
                if(displayHeightPx==320||displayHeightPx==400) {options.inDensity=320;}
                if(displayHeightPx==480||displayHeightPx==493||displayHeightPx==1232) {options.inDensity=240;}
                if(displayHeightPx==800||displayHeightPx==854||displayHeightPx==960||displayHeightPx==1024||displayHeightPx==888) {options.inDensity=160;}
                Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator +
                        "MobileEconomist" + File.separator + "images" + File.separator + image, options);
                if(bitmap!=null) {
                    drawable=new BitmapDrawable(bitmap);
                }
                else {
                    throw new Exception();
                }
            }
            return drawable;
        }
        catch (Exception e) {
            Resources r=this.getResources();
            return r.getDrawable(R.drawable.category);
        }
    }

    /**
     * Builds the view for a page name. Generated pages are named Prefix_category_start: tokens[1]
     * is the category id whose children are listed, and tokens[2] is the index of the first item
     * on this page. Any exception returns whatever view was built so far, usually null.
     */
    private View createPageView(String pageName,boolean reaccess) {
        View changeView=null;
        try {
            if(pageName.startsWith("AccountsForSetupPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<LedgerNode> accountList=accounts.children;
                // At most six buttons fit on one page. With 14 visible accounts, start 0 shows 6
                // buttons and start 12 shows the remaining 2.
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForSetupPage",0,
                        "MakeNewWindow:account_edit:EditAccount",0);
            }
            else if(pageName.startsWith("AccountsForReportsPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<LedgerNode> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForReportsPage",0,
                        "SetReportAccount",0);
            }
            else if(pageName.startsWith("AccountsForExportPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<LedgerNode> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForReportsPage",0,
                        "SetExportAccount",0);
            }
            else if(pageName.startsWith("ExpenseCategoryForSetupPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                // An id that matches no category falls back to the root list. categoryIndex is
                // updated as a side effect, and the depth for the buttons is computed from it.
                GroupNode node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                // A node's children list may be null, in which case no buttons are requested.
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForSetupPage",goToCategory,
                        "MakeNewWindow:category_edit:EditExpenseCategory",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForReportPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForReportPage",goToCategory,
                        "SetExpenseCategoryForReport",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForHistoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForHistoryPage",goToCategory,
                        "SetExpenseCategoryForHistory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForReportPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForReportPage",goToCategory,
                        "SetIncomeCategoryForReport",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForHistoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForHistoryPage",goToCategory,
                        "SetIncomeCategoryForHistory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForSetupPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForSetupPage",goToCategory,
                        "MakeNewWindow:category_edit:EditIncomeCategory",depth);
            }
            else if(pageName.startsWith("IncomeCategoryForChangePage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryForChangePage",goToCategory,
                        "ChangeIncomeCategory",depth);
            }
            else if(pageName.startsWith("ExpenseCategoryForChangePage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=0;
                if(categories!=null) {
                    widgetsNumber=countVisibleItems(categories);
                    widgetsNumber-=startNodeNumber;
                }
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryForChangePage",goToCategory,
                        "ChangeExpenseCategory",depth);
            }
            else if(pageName.startsWith("AccountsForExpensePage")) {
                // On first entry to page 0, a preselected account in currentAccount2 skips account
                // selection. It becomes the current account, a menu entry for the next page is
                // added, and that page is built directly. reaccess true forces the account list
                // instead.
                if(pageName.equalsIgnoreCase("AccountsForExpensePage_0_0")&&currentAccount2!=null&&reaccess==false) {
                    currentAccount=currentAccount2;
                    addMenuEntry("ExpenseCategoryPage_0_0",resolveText(currentAccount2.name));
                    changeView=createPageView("ExpenseCategoryPage_0_0",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<LedgerNode> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForExpensePage",0,
                            "MakeNewWindow:ExpenseCategoryPage_0_0",0);
                }
            }
            else if(pageName.startsWith("AccountsForIncomePage")) {
                if(pageName.equalsIgnoreCase("AccountsForIncomePage_0_0")&&currentAccount2!=null&&reaccess==false) {
                    currentAccount=currentAccount2;
                    addMenuEntry("IncomeCategoryPage_0_0",resolveText(currentAccount2.name));
                    changeView=createPageView("IncomeCategoryPage_0_0",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<LedgerNode> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForIncomePage",0,
                            "MakeNewWindow:IncomeCategoryPage_0_0",0);
                }
            }
            else if(pageName.startsWith("AccountsForOperationsPage")) {
                if(pageName.equalsIgnoreCase("AccountsForOperationsPage_0_0")&&currentAccount2!=null&&reaccess==false) {
                    currentAccount=currentAccount2;
                    addMenuEntry("operations",resolveText(currentAccount2.name));
                    changeView=createPageView("operations",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<LedgerNode> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForOperationsPage",0,
                            "MakeNewWindow:operations",0);
                }
            }
            else if(pageName.startsWith("AccountsForDefaultPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<LedgerNode> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForDefaultPage",0,
                        "SetDefaultAccount",0);
            }
            else if(pageName.startsWith("AccountsForHistoryPage")) {
                if(pageName.equalsIgnoreCase("AccountsForHistoryPage_0_0")&&currentAccount2!=null&&reaccess==false) {
                    currentAccount=currentAccount2;
                    addMenuEntry("history",resolveText(currentAccount2.name));
                    // The history page depends on the date range, so it is computed before the
                    // page is built.
                    computeDateRange();
                    changeView=createPageView("history",false);
                }
                else {
                    String[] tokens=pageName.split("_");
                    int startNodeNumber=Integer.valueOf(tokens[2]);
                    ArrayList<LedgerNode> accountList=accounts.children;
                    int widgetsNumber=countVisibleItems(accountList);
                    widgetsNumber-=startNodeNumber;
                    if(widgetsNumber>6) {
                        widgetsNumber=6;
                    }
                    changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForHistoryPage",0,
                            "MakeNewWindow:history",0);
                }
            }
            else if(pageName.startsWith("AccountsForTransferPage")) {
                String[] tokens=pageName.split("_");
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<LedgerNode> accountList=accounts.children;
                int widgetsNumber=countVisibleItems(accountList);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(accountList,startNodeNumber,widgetsNumber,"AccountsForTransferPage",0,
                        "SetTransferAccount",0);
            }
            else if(pageName.startsWith("ExpenseCategoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,0);
                if(node2go==null) {
                    categories=expenseCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,0);
                int widgetsNumber=countVisibleItems(categories);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"ExpenseCategoryPage",goToCategory,
                        "MakeNewWindow:digits_panel:MakeExpense",depth);
            }
            else if(pageName.startsWith("IncomeCategoryPage")) {
                String[] tokens=pageName.split("_");
                int goToCategory=Integer.valueOf(tokens[1]);
                int startNodeNumber=Integer.valueOf(tokens[2]);
                ArrayList<GroupNode> categories;
                GroupNode node2go=findCategory(goToCategory,1);
                if(node2go==null) {
                    categories=incomeCategories.children;
                    categoryIndex=0;
                }
                else {
                    categories=node2go.children;
                    categoryIndex=goToCategory;
                }
                int depth=findCategoryDepth(categoryIndex,1);
                int widgetsNumber=countVisibleItems(categories);
                widgetsNumber-=startNodeNumber;
                if(widgetsNumber>6) {
                    widgetsNumber=6;
                }
                changeView=buildButtonTable(categories,startNodeNumber,widgetsNumber,"IncomeCategoryPage",goToCategory,
                        "MakeNewWindow:digits_panel:MakeIncome",depth);
            }
            else {
                // A name without a known prefix is treated as a layout resource name in this
                // package. An unknown name makes the inflate throw, which yields null.
                int resID=getResources().getIdentifier(pageName,"layout",packageName);
                changeView=getLayoutInflater().inflate(resID,null);
            }
        }
        catch (Exception e) {
        }
        return changeView;
    }

	/**
	 * Resets the entry comment and action, and stamps dateText with the current local time in the
	 * "%Y-%m-%d %H:%M:%S" form. Calendar.MONTH is zero-based, hence the + 1.
	 */
	private void updateTimestamp() {
		GregorianCalendar gc=new GregorianCalendar();
		comment="";
		dateText=""+gc.get(Calendar.YEAR)+"-"+padWithPrefix(""+(gc.get(Calendar.MONTH)+1),"0")+"-"+
				padWithPrefix(""+gc.get(Calendar.DATE),"0")+" "+padWithPrefix(""+gc.get(Calendar.HOUR_OF_DAY),"0")+":"+
				padWithPrefix(""+gc.get(Calendar.MINUTE),"0")+":"+padWithPrefix(""+gc.get(Calendar.SECOND),"0");
		currentAction="";
	}

	/**
	 * Called after month has been moved by d. It wraps 0 (or less) to 12 of the previous year and
	 * 13 (or more) to 1 of the next. The sign of d decides which wrap is checked.
	 */
	private void rollMonth(int d) {
		if(d<0) {
			if(month<1) {
				month=12;
				year--;
				clampYear(-1);
			}
		}
		else {
			if(month>12) {
				month=1;
				year++;
				clampYear(1);
			}
		}
	}

	/**
	 * Keypad input for an amount entry. Unlike handleCalculatorKey, pendingOperation here holds
	 * the operation name ("MakeExpense" or "MakeIncome"), not an arithmetic operator.
	 */
	private void applyCalculatorInput(String[] tokens) {
		// A lone "0" never gains further zeros, and the first other digit replaces it, so the
		// amount has no leading zeros.
		if(tokens[2].equalsIgnoreCase("0")&&!amountText.equalsIgnoreCase("0")) {
			amountText=amountText+"0";
		}
		if(tokens[2].equalsIgnoreCase("1")||tokens[2].equalsIgnoreCase("2")||tokens[2].equalsIgnoreCase("3")||tokens[2].equalsIgnoreCase("4")||
				tokens[2].equalsIgnoreCase("5")||tokens[2].equalsIgnoreCase("6")||tokens[2].equalsIgnoreCase("7")||tokens[2].equalsIgnoreCase("8")||
				tokens[2].equalsIgnoreCase("9")) {
			if(amountText.compareTo("0")==0) {
				amountText=tokens[2];
			}
			else {
				amountText=amountText+tokens[2];
			}
		}
		if(tokens[2].equalsIgnoreCase("DOT")) {
			if(amountText.indexOf(decimalSeparator)==-1) {
				amountText=amountText+decimalSeparator;
			}
		}
		if(tokens[2].equalsIgnoreCase("BACKSPACE")) {
			// Deleting the last remaining character leaves "0" rather than an empty amount.
			amountText=amountText.substring(0, amountText.length()-1);
			if(amountText.length()==0) {
				amountText="0";
			}
		}
		// Expense and income amounts keep at most two decimals by truncation, not rounding: with
		// "," as separator, "12,345" becomes "12,34".
		if(pendingOperation.equalsIgnoreCase("MakeExpense")||pendingOperation.equalsIgnoreCase("MakeIncome")) {
			int precision=2;
			int decSep=amountText.indexOf(decimalSeparator);
			if(decSep!=-1) {
				if(amountText.length()-(decSep+1)>precision) {
					amountText=amountText.substring(0,decSep+1+precision);
				}
			}
		}
	}

	/**
	 * Copies the file only when the destination does not exist yet. Returns true only if that copy
	 * was made and copyFile reported success. Returns false when the file already exists or on any
	 * exception.
	 */
	private boolean extractFileIfMissing(String file, String destinationPath) {
		try {
			File fileInfo = new File(destinationPath);
			if(!fileInfo.exists()) {
				return copyFile(file, destinationPath);
			}
		}
		catch (Exception ignore) { }
		return false;
	}

	/**
	 * Same text as formatPrecise, but with the locale separator turned into "." so the result
	 * parses regardless of locale.
	 */
	private String formatAmount(double v) {
		String c=formatPrecise(v);
		return c.replace(decimalSeparator,".");
	}
}
