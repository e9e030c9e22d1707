package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileEconomist extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, View.OnTouchListener
{
	
	/**
	 * each entry is a StringPair of page name and title; the last one is the current page
	 */
	private ArrayList screenStack = new ArrayList(0);
	public int mode;
	private String packageName;
	 String[] labels;
	 
	 private CategoryTree expenseCategories = new CategoryTree();
	 private CategoryTree incomeCategories = new CategoryTree();
	 private AccountSelection totals = new AccountSelection();
	 private int categoryIndex2 = 0;
	 private int incomeCategory = 0;
	
	 private String accountCurrency = "";
	 private String categoryType = "";
	 private int articleId2 = 0;
	 private int categoryId = 0;
	 
	 private int negativeColor;
	  private double amount = 0;
	 
	 PowerManager powerManager = null;
	 PowerManager.WakeLock wakeLock = null;
	  int year;
	  int month;
	  int day; 
	  int hour;
	  int minute;
	  /**
	   * showPage reads "expense" or "income" here, with currentState as the entry id, and opens
	   * that category page after the main menu; on the splash page an empty value means the layout
	   * is set
	   */
	  String currentDate = "";              
	  int currentState = 0;
	  private Account currentAccount = null;
	  
	  private ViewMode reportCategoryMode = ViewMode.rcmExpande;
	
	/**
	 * -1 means no drag target; saveCategory2 then updates the row in place
	 */
	private int dragIndex = -1;
	
	private String amountText = "";

	boolean busy = false;

	int pageOffset = 0;
	
	int countC = 0;

	private boolean animationEnabled = true;
	
	SharedPreferences preferences;
	
	private int backgroundColor;
	private SQLiteDatabase database;
	
	public boolean isDirty = false;
	
	ProgressDialog progressDialog = null;
	
	
	private void addMenuEntry( String name1, String name2 )
	{
		StringPair pair = new StringPair();
		pair.first = name1;

		try
		{
			int id = getResources().getIdentifier(name2, "string", packageName);

			// a title naming the More string resource is cleared; getIdentifier gives 0 for an
			// unknown name, which never matches
			if( id == R.string.More )
				name2 = "";
		}
		catch( Exception e )
		{

		}

		pair.second = name2;
		screenStack.add(pair);
		
		updateProgramTitle();
	}
	
	
	private void showPage( String page, String title, boolean reverse )
	{
		try
		{
			
			int id = getResources().getIdentifier(page, "layout", packageName);
			
			// the splash layout is set and animated only when currentDate is empty;
			// StartupRunnable runs 500 ms later either way
			if( id == R.layout.splash )
			{
				if( currentDate.length() == 0 )
					setContentView(id);
				
				vv101(preferences.getString(vv100( 12 ), ""), 21);
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_in);
				Handler handler = new Handler();
				
				if( currentDate.length() == 0 )
				{
					LinearLayout layout = ( LinearLayout) findViewById(R.id.MainLayout);
					layout.startAnimation(animation);
				}
				handler.postDelayed(new StartupRunnable(this), 500);
				
			}
			else
			{

				hideKeyboard();

                // a pending expense/income request opens its category page right after the main menu
                if( page.equalsIgnoreCase( "main_menu" ) && !reverse )
                {
                    // only on a forward visit, so going back to the main menu does not reopen the
                    // request
                    if( currentDate.equalsIgnoreCase( "expense" ) )
                 {
                        updateFooter(0);
                        // currentState holds the entry id; both fields are cleared before
                        // recursing so the request is served once
                        currentAccount = findHistoryEntry(currentState);
                        currentDate = "";
                        currentState = 0;

                        // the main menu and the accounts page are pushed so going back returns
                        // through them; the main menu page itself is not built here
                        addMenuEntry("main_menu", "");
                        addMenuEntry("AccountsForExpensePage_0_0", getResources().getString(R.string.Expense));

                        showPage("ExpenseCategoryPage_0_0", resolveText(currentAccount.name), false);

                        return;
                    }

                    if( currentDate.equalsIgnoreCase( "income" ) )
                 {
                        updateFooter(0);
                        currentAccount = findHistoryEntry(currentState);
                        currentDate = "";
                        currentState = 0;

                        addMenuEntry("main_menu", "");
                        addMenuEntry("AccountsForIncomePage_0_0", getResources().getString(R.string.Income));

                        showPage("IncomeCategoryPage_0_0", resolveText(currentAccount.name), false);

                        return;
                    }

                }


				updateCalculatorState( page );
				
	        	addMenuEntry(page, title);
	        	LinearLayout mainView = (LinearLayout) findViewById(R.id.MainView);
	        	View view =  createPageView(page, reverse);
	        	// MainView holds a single page; the old one is dropped before the new one is added
	        	if( mainView.getChildCount() > 0 )
	        		mainView.removeViewAt(0);
	        	
	        	TableRow.LayoutParams lp = new TableRow.LayoutParams();
	        	
	        	int val = getResources().getInteger(R.integer.WindowTopPadding);
	
	        	// the four panel pages sit flush at the top; other pages get WindowTopPadding in
	        	// dp
	        	if( page.equalsIgnoreCase("calculator") || page.equalsIgnoreCase("digits_panel") || page.equalsIgnoreCase("comment_panel") || page.equalsIgnoreCase("datetime_panel") )
	        		val = 0;
	
	        	lp.topMargin = dpToPx((double) val);
	        	
	        	mainView.addView(view, lp);
	        	
	        	showScreen( page );
	        	
	        	if( mainView != null )
	        	{
	        		if( animationEnabled )
	        		{
	        			int animId = R.anim.show;
	            		if( reverse )
	            		animId = R.anim.show_back;
	            		
	            		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animId);
	            		view.startAnimation(anim);
	        		}
	        		
		            attachClickListeners(mainView);
		            updateScreen(page);
	        	}
			}
        }
		catch( Exception e )
		{

		}
	}
	
	private boolean createFileIfMissing( int rawId, String filename )
	{
		try
		{
			File file = new File(filename);
			
			if( !file.exists() )
			{
				
				// returns true only when the file was absent and copied, and only then sets busy;
				// a copy that throws returns false
				copyRawResource(rawId, filename);
				
				busy = true;
				return true;
			}
			else
				return false;

		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	private boolean loadCategoryTree( String filePath, CategoryTree rootCategory )
	{

		File file = new File( filePath );
		
		// a missing file leaves the tree untouched; once parsing starts the children are cleared
		// first, so a failure midway leaves it partly filled
		if( !file.exists() )
			return false;
		
		try
		{
			rootCategory.children.clear();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(file);
			doc.normalize();
			
			Element rootElement = doc.getDocumentElement();
			
			NodeList children = rootElement.getChildNodes();

			// only element nodes count; whitespace text between tags is skipped
			for( int i = 0; i < children.getLength(); i++ )
			{
				if( children.item(i) instanceof Element )
				{
					Element child = (Element) children.item(i);
					CategoryTree item = new CategoryTree();
					
					item.title = unescapeXml( child.getAttribute("Name" ));
					item.currency = child.getAttribute("Image");
					// getAttribute returns "" for an absent attribute, so a missing ID makes
					// parseInt throw and the whole load returns false
					item.type = Integer.parseInt(child.getAttribute("ID"));
					
					if( child.hasAttribute("Deleted")) 
						item.stopFlag = Integer.parseInt( child.getAttribute("Deleted"));
					
					// only two levels are read here, although findCategory searches three
					if( child.hasChildNodes() )
					{
						NodeList childrenSub = child.getChildNodes();

						for( int j = 0; j < childrenSub.getLength(); j++ )
						{
							if( childrenSub.item(j) instanceof Element )
							{
								Element childSub = (Element) childrenSub.item(j);

								CategoryTree subCategory = new CategoryTree();
								
								subCategory.title = unescapeXml(childSub.getAttribute("Name"));
								subCategory.currency = childSub.getAttribute("Image");
								subCategory.type = Integer.parseInt(childSub.getAttribute("ID"));
								
								if( childSub.hasAttribute("Deleted")) 
									subCategory.stopFlag = Integer.parseInt( childSub.getAttribute("Deleted"));
								
								item.children.add(subCategory);
							}
						}
					}
					
					rootCategory.children.add( item );
				}
			}	
			

	       return true;
			
		}
		catch( Exception e )
		{
			return false;
		}
		
	}
	
	
	private boolean canOpenReport( String[] tokens )
	{
		try
		{
			// only the three report pages need a selected account; too few tokens also return
			// false
			if( ( tokens[2].equalsIgnoreCase("common_report") || tokens[2].equalsIgnoreCase("simple_report_type")
				|| tokens[2].equalsIgnoreCase("comparative_report_type") ) && totals.count() == 0 )
			{
				Toast.makeText( getApplicationContext(), R.string.No_data, Toast.LENGTH_SHORT ).show();
				return false;
			}
			else
				return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	/**
	 * returns 0 when the query fails
	 */
	private int nextMaxId( String tableName, String idFieldName )
	{
		int nextId = 0;
		
		Cursor cursor = null;
		try
		{
			// max(ID)+1 on an empty table still yields one row holding NULL, which becomes 1; IDs
			// 1, 2, 7 give 8. table and field names go into the SQL text as they are, so only
			// identifiers from code belong here
			cursor = database.rawQuery("select max(" + idFieldName + ")+1 from " + tableName, null);
			 
			if (cursor.getCount() != 0) 
			{
				cursor.moveToFirst();
		 
				if( !cursor.isNull(0) )
					nextId = cursor.getInt(0);
				else
					nextId = 1;
			}
			else
			{
				nextId = 1;
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
		
		return nextId;
	}
	
	
	private MeButton createImageButton( String imageName, int size )
	{
		MeButton button = null;

		try
		{
		 	button = new MeButton(this);
			button.setBackgroundColor(backgroundColor);
			button.setMaxWidth(size);
			button.setMaxHeight(size);
			button.setScaleType(ImageView.ScaleType.FIT_XY );
	
			// an unknown drawable name makes getDrawable throw, so the method returns null and
			// callers must check for it
			button.setImageDrawable(getResources().getDrawable(
					getResources().getIdentifier(imageName, "drawable",
							packageName)));
			button.setTag("ImageButton:SetImage:@" + imageName);
			button.setPadding(0, 0, 0, 0);
		}
		catch( Exception e )
		{
			button = null;
		}
		
		return button;
	}
	
	
	private CategoryTree findCategory( int accountId, int type )
	{
		CategoryTree category = null;
		
		try
		{
			ArrayList categories = null;
			
			// 0 selects expenses, any other value incomes
			if( type == 0 )
				categories = expenseCategories.children;
			else
				categories = incomeCategories.children;

			// depth-first over three levels, first accountId match wins; null when none
			for( int i = 0; i < categories.size(); i++ )
			{
	
				category = (CategoryTree) categories.get(i);
	
				if( category.accountId == accountId )
					return category;
	
				for( int j = 0; j < category.children.size(); j++ )
				{
					CategoryTree categoryLevel2 = (CategoryTree) category.children.get(j);
	
					if( categoryLevel2.accountId == accountId )
						return categoryLevel2;
	
					for( int k = 0; k < categoryLevel2.children.size(); k++ )
					{
						CategoryTree categoryLevel3 = (CategoryTree) categoryLevel2.children.get(k);
	
						if( categoryLevel3.accountId == accountId )
							return categoryLevel3;
					}
				}
			}
		}
		catch( Exception e )
		{
			
		}
		
		return null;
		
	}
	
	private void openActionsPage( )
	{
		String actionName = "";

		if( categoryType.equalsIgnoreCase("Expense"))
			actionName = "expense_actions";

		if( categoryType.equalsIgnoreCase("Income"))
			actionName = "income_actions";


		boolean hasPanel = false;

		// the last stack entry is the current page, so size-2 is the one before it; at least two
		// entries are needed, four when the actions page is found. with five entries index 3 is
		// checked and index 1 is the target. if categoryType is neither Expense nor Income,
		// actionName stays empty and every page matches
		int index = screenStack.size() - 2;

		if( ((StringPair) screenStack.get( index )).first.startsWith(actionName))
			hasPanel = true;

		int toIndex;

		// when the previous page is the actions page, go back past it as well
		if( hasPanel )
			toIndex = screenStack.size() - 4;
		else
			toIndex = screenStack.size() - 2;

		// the target is read before trimStack changes the stack
		showPage(((StringPair) screenStack.get( toIndex )).first, "", true);

		trimStack( toIndex );
	}
	
	private void clampYear( int dir )
	{
		// clamps only on the side moved, keeping year in 0 to 32000: 32000 plus one becomes 32000
		// again
		if( dir < 0 )
		{
			if( year < 0 )
				year = 0;
		}
		else
		{
			if( year > 32000 )
				year = 32000;
		}
	}

	/**
	 * income categories only (findCategory with type 1); a null category means a new row,
	 * otherwise the title and picture are updated, or the whole table is rewritten when dragIndex
	 * moves it
	 */
	private void saveCategory2( int parentId, int accountId, String title, String picture )
	{
		String sql;
 
		try 
		{
			// every write below is one transaction; an exception skips setTransactionSuccessful,
			// so endTransaction rolls back the insert, the update or the full rewrite
			database.beginTransaction();

			CategoryTree categoryParent = findCategory( parentId, 1 );
			CategoryTree category = findCategory(accountId, 1);

			if (category == null )
			{
				int newId = nextMaxId("income_categories", "ID");
				int orderId = nextSortOrder("income_categories", "ORDER_ID", parentId);

				sql = "insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, -1, 0, ?, ?, ?)";
				
				database.execSQL(sql, new Object[] { newId, parentId, title, picture, UUID.randomUUID().toString().toUpperCase(), currentTimestamp(), orderId });
			}
			else
			{
                // a resource-key title is kept unless the shown text was changed
                if( !category.title.startsWith( "@" ) || !title.equals( resolveText(category.title) ) )
				    category.title = title;

				category.currency = picture;

				int i = findCategoryIndex("Income", parentId, accountId );

				// moved to another position: rewrite the whole table in the new order
				if (dragIndex != -1 && i != dragIndex)
				{
					if (categoryParent != null )
					{
						// remove then insert shifts the others: moving index 3 to 1 turns A B C D
						// into A D B C
						categoryParent.children.remove(i);
						categoryParent.children.add(dragIndex, category);
					}
					else
					{
						incomeCategories.children.remove(i);
						incomeCategories.children.add(dragIndex, category);
					}

					// rows are rebuilt from the in-memory tree; top level gets PARENT_ID 0 and
					// ORDER_ID equal to its list index, deeper rows take the node's order as
					// PARENT_ID and their index within the parent; OLD_ID, IS_DELETED and
					// UNIQUE_ID come from type, stopFlag and note
					database.execSQL("delete from income_categories");
					
					for( i = 0; i < incomeCategories.children.size(); i++ )
					{
						CategoryTree tree = (CategoryTree) incomeCategories.children.get(i);
						database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, 0, ?, ?, ?, ?, ?, ?, ?)",
								new Object[] { tree.accountId, tree.title, tree.currency, tree.type, tree.stopFlag, tree.note, currentTimestamp(), i });
					
						for( int j = 0; j < tree.children.size(); j++ )
						{
							CategoryTree treeChild = (CategoryTree) tree.children.get(j);
							database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[] { treeChild.accountId, treeChild.order, treeChild.title, treeChild.currency, treeChild.type, treeChild.stopFlag, treeChild.note, currentTimestamp(), j });
						
							for( int k = 0; k < treeChild.children.size(); k++ )
							{
								CategoryTree treeChild2 = (CategoryTree) treeChild.children.get(k);
								database.execSQL("insert into income_categories (ID, PARENT_ID, NAME, PICTURE, OLD_ID, IS_DELETED, UNIQUE_ID, CHANGE_DT, ORDER_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
										new Object[] { treeChild2.accountId, treeChild2.order, treeChild2.title, treeChild2.currency, treeChild2.type, treeChild2.stopFlag, treeChild2.note, currentTimestamp(), k });
							}
						
						}
											
					}
				}
				else
				{
					sql = "update income_categories set NAME=?, PICTURE=?, CHANGE_DT=? where ID=?";
					database.execSQL(sql, new Object[] { category.title, category.currency, currentTimestamp(), accountId });
				}
			}
			
			database.setTransactionSuccessful();
			}
			catch (Exception e) {}
			finally
			{
			
				database.endTransaction();
			}

	}
	
	
	
	private void handleClick(View view, String[] tokens )
	{
		try
		{
			if( tokens[1].equalsIgnoreCase("ChangeReportCategoryView") )
			{
				if( reportCategoryMode == ViewMode.rcmCollapse )
				{
					reportCategoryMode = ViewMode.rcmExpande;
					TextView tv = (TextView) findViewByName( findViewById(R.id.MainLayout),"ReportCategoryMode");
					tv.setText(R.string.Collapse);
				}
				else
				{
					reportCategoryMode = ViewMode.rcmCollapse;
					TextView tv = (TextView) findViewByName( findViewById(R.id.MainLayout),"ReportCategoryMode");
					tv.setText(R.string.Expande);
				}
				
				fillReportTable();
			}
			
			if( tokens[1].equalsIgnoreCase("SetReportAccount"))
			{

				View v = findViewByName( findViewById(R.id.MainLayout), tokens[2] );

				if( v != null )
				{
					// tokens[2] is both the view name and the account id; a non-numeric value
					// throws and the click is ignored
					Account account = findHistoryEntry(Integer.valueOf(tokens[2]));
					
					// selected accounts are drawn in negativeColor, others in the theme's button
					// text color
					if( totals.contains(account))
					{
				    	TextView tv = (TextView) v;
				    	tv.setTextColor(negativeColor);
					}
					else
					{
						TypedValue typedValue = new TypedValue();
						
						Theme theme = getTheme();
						
						theme.resolveAttribute(R.attr.main_button_text_color, typedValue, true);
						
				    	TextView tv = (TextView) v;
				    	tv.setTextColor(typedValue.data);
					}

				}
				
				
			}
			
			if( tokens[1].equalsIgnoreCase("ReportYearChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					year++;
					clampYear( 1 );
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					year--;
					clampYear(-1);
				}
				
				adjustDay( 0 );
				updateDateViews();
			}
			
			if( tokens[1].equalsIgnoreCase("ReportMonthChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					month++;
					rollMonth(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					month--;
					rollMonth(-1);
				}
				
				adjustDay( 0 );
				updateDateViews();
			}
			
			if( tokens[1].equalsIgnoreCase("ReportDayChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					day++;
					adjustDay(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					day--;
					adjustDay(-1);
				}
				
				updateDateViews();
			}
			

			// from here the checks form one else-if chain; unmatched tokens fall to the last
			// branch, and CategoryPosChange does not stop the DigitBtn check below
			if( tokens[1].equalsIgnoreCase("MonthChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					month++;
					rollMonth(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					month--;
					rollMonth(-1);
				}

				adjustDay( 0 );
 				updateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("DayChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
 				{
					day++;
					adjustDay(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					day--;
					adjustDay(-1);
				}

				updateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("HourChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					hour++;
					adjustHour(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					hour--;
					adjustHour(-1);
				}

				updateTimeViews();
			}
			else if( tokens[1].equalsIgnoreCase("MinuteChange") )
			{
				if( tokens[2].equalsIgnoreCase("+"))
				{
					minute++;
					adjustMinute(1);
				}

				if( tokens[2].equalsIgnoreCase("-"))
				{
					minute--;
					adjustMinute(-1);
				}

				updateTimeViews();
			}
			else
			{
				if( tokens[1].equalsIgnoreCase("CategoryPosChange"))
				{
					int newPosition;

					if( tokens[2].equalsIgnoreCase("+"))
						newPosition = moveCategorySelection( categoryType, articleId2, categoryId, 1 );
					else
						newPosition = moveCategorySelection( categoryType, articleId2, categoryId, -1 );

					// -1 means the category did not move
					if( newPosition != -1 )
					{
						View v = findViewByName( findViewById(R.id.MainLayout), "CategoryPosition");
				
						if( v != null )
						{
							TextView tv = (TextView) v;
							// positions are shown from 1: index 0 shows "1"
							tv.setText(String.valueOf( newPosition + 1));
						}

					}
				}
				if( tokens[0].equalsIgnoreCase("DigitBtn"))
				{
					if( tokens[1].equalsIgnoreCase("OP") )
					{
						applyCalculatorInput(tokens);

						View v = findViewByName( findViewById(R.id.MainLayout), "DigitsValue");

						if( v != null )
						{
							TextView tv = (TextView) v;
							tv.setText( formatWithSeparators( amountText, false ));
						}
					}
				}
				else if( tokens[0].equalsIgnoreCase("CalcDigitBtn") || tokens[0].equalsIgnoreCase("CalcMemoryBtn") || tokens[0].equalsIgnoreCase("CalcOperationBtn") || tokens[0].equalsIgnoreCase("CalcCloseBtn"))
				{
					handleCalculatorKey(tokens);
					updateCalculatorViews();
				}
				else
				if( tokens[2].equalsIgnoreCase("digits_panel"))
				{
					// the fourth token is optional; its own try keeps a short token list from
					// skipping the display update
					try 
					{
						// the sign is dropped, the panel edits the magnitude only
						if( tokens[3].equalsIgnoreCase("ChangeTransactionValue"))
							amountText = formatPrecise( Math.abs(amount) );
					}
					catch( Exception e )
					{
						
					}
					
					View v = findViewByName( findViewById(R.id.MainLayout), "DigitsValue");

					if( v != null )
					{
						TextView tv = (TextView) v;
						tv.setText(formatWithSeparators(amountText, false));
						
					}
				}
			}
		}
		catch( Exception e )
		{
			
		}
	}
	
}
