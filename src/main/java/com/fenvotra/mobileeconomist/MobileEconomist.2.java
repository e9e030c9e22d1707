package com.fenvotra.mobileeconomist;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Main activity. It builds its pages in code as tables of image buttons, with a row of text
 * captions under each row of buttons.
 */
public class MobileEconomist
  extends Activity
  implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, View.OnTouchListener
{
	private SQLiteDatabase myDatabase;
	
	public int mode;
	
	/**
	 * Pages visited, oldest first. Each entry is a StringPair whose first value is the page name
	 * passed to showPage.
	 */
	private ArrayList m_screen_stack = new ArrayList(0);
	
	/**
	 * Roots of the category trees. Their children are the top-level categories that findCategory
	 * walks.
	 */
	private GroupNode m_tree_expense = new GroupNode();
	private GroupNode m_tree_income = new GroupNode();

	private int m_currentPos2 = 0;

	PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    int currentState = 0;
	
	private LedgerNode selectedAccount = null;
	private int m_currentAccount = 0;
    
	boolean m_dialogBusy = false;
	private ArrayList m_itemList = new ArrayList();
	
	int m_checkpoint = 0;
	
	/**
	 * Builds one page of up to six item buttons, each with its caption in the row below, then a
	 * row of control buttons and a row of their captions. inList must hold at least startIndex +
	 * visibleCount entries, or get() throws. A visibleCount outside 0..6 adds no item rows at all.
	 */
	private View buildButtonTable( ArrayList inList, int startIndex, int visibleCount, String groupName, int value, String action, int id )
	{
	    TableLayout localTableLayout = new TableLayout(this);
	    localTableLayout.setPadding( 0, 0, 0, 0);
	    localTableLayout.setId( R.id.Form );
	    
	    int str4 = getResources().getInteger(R.integer.ButtonSize);
	    int iconSize = dpToPx(str4);
	    TableRow.LayoutParams paramButton = new TableRow.LayoutParams(iconSize, iconSize);
	    
	    //set margins for buttons
	    paramButton.leftMargin = dpToPx( 5 );
	    paramButton.rightMargin = dpToPx( 5 );
	    
	    MeButton localPriviewButton;
	    TextView opt;
	    Drawable d;
	    
	    // Six items go in two rows of three, five in a row of two then three, and four in two rows
	    // of two.
	    if( visibleCount == 6 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
		    addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			addTextCell( tableRow, inList.get(startIndex + 2), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
		    addButton( tableRow, inList.get( startIndex + 4 ), paramButton, groupName, action, startIndex + 4, value, id );
		    addButton( tableRow, inList.get( startIndex + 5 ), paramButton, groupName, action, startIndex + 5, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );
			addTextCell( tableRow, inList.get( startIndex + 4 ), action );
			addTextCell( tableRow, inList.get( startIndex + 5 ), action );		    	
	    }
	    if( visibleCount == 5 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
		    addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
		    addButton( tableRow, inList.get( startIndex + 4 ), paramButton, groupName, action, startIndex + 4, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 2 ), action );
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );
			addTextCell( tableRow, inList.get( startIndex + 4 ), action );		    	
	    }
	    if( visibleCount == 4 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
		    addButton( tableRow, inList.get( startIndex + 3 ), paramButton, groupName, action, startIndex + 3, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get( startIndex + 2 ), action );
			addTextCell( tableRow, inList.get( startIndex + 3 ), action );		    	
	    }
	    if( visibleCount == 3 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
		    addButton( tableRow, inList.get( startIndex + 2 ), paramButton, groupName, action, startIndex + 2, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );
			addTextCell( tableRow, inList.get(startIndex + 2), action );		    	
	    }
	    if( visibleCount == 2 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
		    addButton( tableRow, inList.get( startIndex + 1 ), paramButton, groupName, action, startIndex + 1, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );
			addTextCell( tableRow, inList.get(startIndex + 1), action );		    	
	    }
	    if( visibleCount == 1 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
			localTableLayout.addView( tableRow );
			
	    	addButton( tableRow, inList.get( startIndex + 0 ), paramButton, groupName, action, startIndex + 0, value, id );
			
			tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			addTextCell( tableRow, inList.get(startIndex + 0), action );		    	
	    }
	    // With nothing to show, a single 243 dp "No data" cell takes the place of the grid.
	    if( visibleCount == 0 )
	    {
	    	TableRow tableRow = new TableRow(this);
	    	tableRow.setGravity(1);
	    	tableRow.setMinimumHeight( dpToPx( 30 ) );
			localTableLayout.addView( tableRow );
			
			opt = new TextView( this );
		    opt = styleTextView( opt );
	    	opt.setHeight( dpToPx( 243 ) );
	    	opt.setText( R.string.No_data );
	    	opt.setTextSize( getResources().getInteger(R.integer.TextSize) );
			tableRow.addView( opt );
	    }
	    	    
	    //build control row
	    TableRow controlButtons = new TableRow(this);
	    controlButtons.setGravity(1);
	    localTableLayout.addView( controlButtons );
	    
	    localPriviewButton = new MeButton(this);
	    localPriviewButton.setText(R.string.Back);
	    
	    localPriviewButton = styleButton( localPriviewButton );
	    
	    d = getResources().getDrawable( R.drawable.back );
	    localPriviewButton.setImageDrawable( d );
	    
	    // Tags follow the pattern "MainButton:<action>:<argument>". The Back button carries no
	    // argument.
	    localPriviewButton.setTag( "MainButton:PreviousPage" );
	    controlButtons.addView( localPriviewButton, paramButton );
	    
	    if( groupName.startsWith("AccountsForReportsPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText(R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( groupName.startsWith("AccountsForExportPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText(R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // The History account page shows "All" only when more than one account is visible. The
	    // caption condition further down must stay the same.
	    if( groupName.startsWith("AccountsForHistoryPage") && visibleCount > 1 )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.All );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:" + action + ":0");
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( groupName.startsWith("AccountsForSetupPage") )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.New );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.account_add );
		    localPriviewButton.setImageDrawable( d );
		    
		    localPriviewButton.setTag( "MainButton:MakeNewWindow:demo" );
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( (groupName.startsWith("ExpenseCategoryForReportPage") ) || (groupName.startsWith("IncomeCategoryForReportPage") ) ||
	    		(groupName.startsWith("ExpenseCategoryForHistoryPage") ) || (groupName.startsWith("IncomeCategoryForHistoryPage") ) )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.All );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.all );
		    localPriviewButton.setImageDrawable( d );
		    
		    // Category pages carry m_currentAccount as the argument of their "All" button.
		    localPriviewButton.setTag( "MainButton:" + action + ":" + String.valueOf( m_currentAccount ) );
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    if( (groupName.startsWith("ExpenseCategoryForSetupPage") ) || (groupName.startsWith("IncomeCategoryForSetupPage") ) )
	    {
		    localPriviewButton = new MeButton(this);
	    	localPriviewButton.setText( R.string.Actions );
		    
		    localPriviewButton = styleButton( localPriviewButton );
		    
		    d = getResources().getDrawable( R.drawable.actions );
		    localPriviewButton.setImageDrawable( d );
		    
		    // A value of 0 picks the first actions set. Otherwise the set depends on whether
		    // inList has any visible item: set 3 when it has none, set 2 when it has some.
		    if( value == 0 )
		    {
		    	if( groupName.startsWith("ExpenseCategoryForSetupPage") )
		    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions1" );
		    	else
		    		localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions1" );
		    }
		    else
		    {
		    	if( countVisibleItems( inList ) == 0 )
		    	{
		    		if( groupName.startsWith("ExpenseCategoryForSetupPage") )
			    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions3" );
		    		else
		    			localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions3" );
		    	}
		    	else
		    	{
		    		if( groupName.startsWith("ExpenseCategoryForSetupPage") )
			    		localPriviewButton.setTag( "MainButton:MakeNewWindow:expense_actions2" );
		    		else
		    			localPriviewButton.setTag( "MainButton:MakeNewWindow:income_actions2" );
		    	}
		    }
		    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // "More" appears while over six visible items remain from startIndex. For example, 14
	    // visible items with startIndex 6 leave 8, so it shows. With group "G" and value 3 its tag
	    // is "MainButton:MakeNewWindow:G_3_12", asking for the page that starts at 12.
	    if( countVisibleItems( inList ) - startIndex > 6 )
	    {
	    	localPriviewButton = new MeButton(this);
	 	    localPriviewButton.setText( "More" );
	 	    
	 	    localPriviewButton = styleButton( localPriviewButton );
	 	    
	 	    d = getResources().getDrawable( R.drawable.more );
	 	    localPriviewButton.setImageDrawable( d );
	 	    
	 	    localPriviewButton.setTag( "MainButton:MakeNewWindow:" + 
	 	    		groupName + "_" + Integer.toString( value ) + "_" + Integer.toString( startIndex + 6 ));
	 	    controlButtons.addView( localPriviewButton, paramButton );
	    }
	    
	    // Captions are added in the same order as the control buttons. Each group prefix adds at
	    // most one button, so the two rows line up only while every caption condition matches its
	    // button condition.
	    TableRow text_items = new TableRow(this);
	    text_items.setGravity(1);
	    text_items.setMinimumHeight( dpToPx( 30 ) );
	    localTableLayout.addView( text_items );
	    
	    opt = new TextView( this );
        opt = styleTextView( opt );
        opt.setText( R.string.Back );
        text_items.addView( opt );
	    
	    if( groupName.startsWith("AccountsForSetupPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.New );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("AccountsForReportsPage") || groupName.startsWith("AccountsForExportPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("ExpenseCategoryForSetupPage") || groupName.startsWith("IncomeCategoryForSetupPage") )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.Actions );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("ExpenseCategoryForReportPage") || groupName.startsWith("IncomeCategoryForReportPage") ||
	    		groupName.startsWith("ExpenseCategoryForHistoryPage") || groupName.startsWith("IncomeCategoryForHistoryPage" ))
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    if( groupName.startsWith("AccountsForHistoryPage") && visibleCount > 1 )
	    {
		    opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.All );
		    text_items.addView( opt );
	    }
	    
	    // Same test as for the More button, which keeps its caption in step.
	    if( countVisibleItems( inList ) - startIndex > 6 )
	    {
	    	opt = new TextView( this );
		    opt = styleTextView( opt );
		    opt.setText( R.string.More );
		    text_items.addView( opt );
	    }
	    
	    return localTableLayout;
	}
	
    /**
     * Applies the shared caption look: one line, centred, and scrolled as a marquee up to five
     * times when too long, with its text colour taken from the theme.
     */
    private TextView styleTextView( TextView button )
	{
        int minScrollHeight = getResources().getInteger(R.integer.TextHeight);
    	
        button.setPadding( dpToPx(4), 0, dpToPx(4), 0 );

        button.setMarqueeRepeatLimit(5);
        button.setEllipsize( TextUtils.TruncateAt.MARQUEE );
        
        int optTextSize = getResources().getInteger(R.integer.TextSize);
    	button.setTextSize(optTextSize);
        
    	int str4 = getResources().getInteger(R.integer.ButtonSize);
    	button.setMaxWidth( (str4) );
        button.setMinHeight(dpToPx( minScrollHeight ));
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);

        TypedValue tv = new TypedValue();
		// With resolveRefs set to true, tv.data holds the final colour value rather than a
		// reference.
		getTheme().resolveAttribute(R.attr.main_button_text_color, tv, true);
			
		button.setTextColor( tv.data );

        return button;
	}
	
    /**
     * Gives a button the themed background and stretches its image to fill the whole button.
     */
    private MeButton styleButton( MeButton button )
	{
        TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.main_button_back, tv, true);
					 
		// The attribute resolves to a drawable resource, so its resourceId is used rather than
		// data.
		button.setBackgroundResource( tv.resourceId );
		button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setPadding( 0, 0, 0, 0 );

		return button;
	}		
    
 /**
  * Searches the expense tree when mode is 0 and the income tree otherwise, two levels below each
  * top category. A match among a category's children returns that category. A match one level
  * deeper returns the category when parent is true, and the matching node's parent otherwise. The
  * result is null when nothing matches, and any exception is swallowed and also yields null.
  */
 private GroupNode findCategory( int index, int mode, boolean parent)
	{
	    GroupNode node = null;
	    try
	    {
	    	ArrayList work_tree;
	    	if( mode == 0 )
	    		work_tree = m_tree_expense.children;
	    	else
	    		work_tree = m_tree_income.children;
	    	
	    	for( int i = 0; i < work_tree.size(); i ++ )
	    	{
	    		GroupNode category_node = (GroupNode)work_tree.get(i);
	    		for( int j = 0; j < category_node.children.size(); j ++ )
	    		{
	    			GroupNode node2 = ((GroupNode)category_node.children.get(j));
	    			if( node2.accountId == index )
	    			{
	    				node = category_node;
	    				return node;
	    			}
	    			for( int k = 0; k < ((GroupNode)node2).children.size(); k ++ )
	    			{
	    				if( ((GroupNode)node2.children.get(k)).accountId == index )
	    				{
	    					if( parent )
	    						node = category_node;
	    					else
	    						node = node2;
	    					return node;
	    				}
	    			}
	    		}
	    	}
	    }
	    catch( Exception ex )
	    {
	    }
	    return node;
	}
 
 /**
  * Returns the first entry in m_itemList whose name equals the name of item, ignoring case, or
  * null when there is none. An entry with a null name throws.
  */
 private AccountRecord findAccountEntry( AccountRecord item )
 {
 	AccountRecord rec = null;
 	
     for( int i = 0; i < m_itemList.size(); i = i + 1 )
    	 if( ((AccountRecord)m_itemList.get(i)).name.equalsIgnoreCase( item.name ) )
 		{
    		 rec = (AccountRecord)m_itemList.get(i);
 			break;
 		}
     
 	return rec;
 }

/**
 * Builds an extra WHERE term that matches any listed id in the column named by applier. For
 * example, ids 3 and 7 with "CAT" give "AND ((CAT='3') OR (CAT='7')) ". An empty list yields an
 * empty string, so nothing is added.
 */
private String combineOr( LedgerNodeList categories, String applier )
{
	int i;
	String result = "";
	
	for( i = 0; i < categories.count(); i ++ )
	{
		if( i > 0 )
			result = result + " OR ";

		result = result + "(" + applier + "='" + String.valueOf( categories.nodeAt(i).accountId ) + "')";
	}
	
	if( result != "" )
		result = "AND (" + result + ") ";
	
	return result;
}

/**
 * A null account gives the always-true " (1=1) ", so callers can append further AND terms either
 * way.
 */
private String generateAccountSelection( LedgerNode account )
{
	if( account != null )
		return " (ACCOUNT='" + String.valueOf( selectedAccount.accountId ) + "') ";
	else
		return " (1=1) ";
}

/**
 * Fills in the DateFormat resource: %D becomes the day of month without padding and %Y the year.
 * The month name is capitalised for %M and kept all lower case for %m.
 */
private String formatDateString( GregorianCalendar date )
{
	String d = getResources().getString(R.string.DateFormat);

	boolean capital = (d.indexOf("%M") != -1);		
		
	d = d.replace( "%D", String.valueOf( date.get(Calendar.DAY_OF_MONTH) ) );          
	d = d.replace( "%Y", String.valueOf( date.get(Calendar.YEAR) ) );
	
    // Calendar months are 0-based, hence the +1 before the name lookup.
    String month = getMonthName( date.get(Calendar.MONTH) + 1 ).toLowerCase();
    
    if( capital )
    	month = month.toUpperCase().substring(0, 1) + month.substring(1, month.length());
    
    if( capital )
    	d = d.replace( "%M", month );
    else
    	d = d.replace( "%m", month );
	
	return d;
}

/**
 * Returns an inclusive " and DT>=... and DT<=..." clause in "YYYY-MM-DD HH:MM:SS" form with
 * 24-hour time. DT is compared as text, so the range matches by time only while every field has a
 * fixed width and stored values use the same layout.
 */
private String dateRange( GregorianCalendar begin, GregorianCalendar end )
{
	return " and DT>='" + String.valueOf( begin.get(Calendar.YEAR) ) + "-" + padWithPrefix( String.valueOf( begin.get(Calendar.MONTH) + 1 ), "0" ) + "-" +
							   padWithPrefix( String.valueOf( begin.get(Calendar.DAY_OF_MONTH) ), "0" ) + " " +
							   padWithPrefix( String.valueOf( begin.get( Calendar.HOUR_OF_DAY ) ), "0" ) + ":" +
							   padWithPrefix( String.valueOf( begin.get( Calendar.MINUTE ) ), "0" ) + ":" +
							   padWithPrefix( String.valueOf( begin.get( Calendar.SECOND ) ), "0" ) + 
									"' and DT<='" + String.valueOf( end.get(Calendar.YEAR) ) + "-" + padWithPrefix( String.valueOf( end.get(Calendar.MONTH) + 1 ), "0" ) + "-" +
											          padWithPrefix( String.valueOf( end.get(Calendar.DAY_OF_MONTH) ), "0" ) + " " +
											          padWithPrefix( String.valueOf( end.get( Calendar.HOUR_OF_DAY ) ), "0" ) + ":" +
											          padWithPrefix( String.valueOf( end.get( Calendar.MINUTE ) ), "0" ) + ":" +
											          padWithPrefix( String.valueOf( end.get( Calendar.SECOND ) ), "0" ) + 
									"'";
}

/**
 * Returns to an earlier page and drops the pages above it. On a stack of 5, pos 1 shows index 3,
 * and pos 0 always goes to index 0. A pos above size - 1 gives a negative index and throws.
 */
private void popPageFromScreenStack( int pos )
{
	if( currentTitle().equalsIgnoreCase("images_selection") )
	{
		// The image page's scroller is emptied before that page is left.
		ScrollView scroller = (ScrollView) findViewByName( (View)findViewById(R.id.MainLayout), "ImageScroll" );
		scroller.removeAllViews();		
	}
	// pos counts back from the top of the stack; 0 returns to the first page
	if( pos == 0 )
		pos = 0;
	else
		pos = m_screen_stack.size() - pos - 1;
	showPage( ((StringPair)m_screen_stack.get(pos)).first, "", true );	
	
	trimScreenStack( pos );
}

/**
 * The amount goes into the statement as a bare number, so its text must use a dot and no grouping.
 * The account id is matched as quoted text.
 */
private void updateAccount( int accountIndex, double amount )
{
	myDatabase.execSQL( "update accounts SET AMOUNT=" + normalizeDecimal( formatPrecise( amount ) ) + " where ID='" + String.valueOf( accountIndex ) + "'" );
}

}
