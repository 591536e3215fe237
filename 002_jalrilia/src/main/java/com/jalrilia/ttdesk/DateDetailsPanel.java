package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Display the details--the dates and times--for a project.
 *
 */
final class DateDetailsPanel extends JPanel implements ListSelectionListener,
    ChangeListener, DateHolder
{
private static final int DATE_COL       = 0;
private static final int TIME_COL       = 1;
private static final int BILL_COL       = 2;
private static final int NOTE_COL       = 3;
private static final int NUM_COLUMNS    = 4;

private static final String TITLE_FOR_NO_NOTE = "Note";
private static final Color TODAY_COLOR = new Color( 64, 127, 64 );

/**
 * Intervals for recurring projects.
 */
private static final String[] RECUR_INTERVALS = { "Week", "Month", "Year" };

private JFrame parentFrame;
private DetailsPanel parentDetailsPanel;    // the panel we are part of
JTable taDetails;
DetailsTableModel myTableModel;
TableColumnModel myColumnModel;
private JPanel topPanel;            // panel containing the buttons at top
private JPanel buttonPanel;         // panel containing the buttons
private JPanel flatRatePanel;       // panel with the flat rate stuff
private JLabel lChargeDateLabel;
private JLabel lChargeDate;         // charge date of a flat rate project
private JButton bSetChargeDate;
private JCheckBox cbIsFlatRateBilled;
private JCheckBox cbIsRecurring;    // is this a recurring project?
private JComboBox cmRecurInterval;      // interval for recurring
private JLabel lNextDateLabel;
private JLabel lNextRecurDate;          // next date for this recurring project
private JButton bRecurDate;
private ChangeableButton bNewToday;
private ChangeableButton bNewDate;
private ChangeableButton bDeleteDate;
private ChangeableButton bAddTime;

private TimeTrackerData ttData;
private TimeTrackerProperties ttProps;

ProjectInfo curProjInfo;    // current project we are displaying
private int curProjRowNum;          // row number of this project
private InstElement curInstElement; // current instance element (a specific date)
int curSelectedRow = -1;    // index of currently selected table row
boolean sortAscending = true;   // sort table rows ascending if true

/**************************************************************************
 * Inner class implements actions on the "recurring next date" button.
 *************************************************************************/
private class RecurDateActionListenerAndDateHolder implements ActionListener,
    DateHolder
{
public void actionPerformed( ActionEvent e )
{
	try
	{
	new DateChooserDialog( parentFrame, this,
		"Select Next Recur Date" );
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.RDALADH", DateDetailsPanel.this );
    }
}

public Date getDate()
{
// The date chooser opens on the project's next recur date, falling back to now when there is none
// or no project is selected.
if ( curProjInfo != null )
    {
    Date date = curProjInfo.getNextRecurDate();
    if ( date == null )
	{
	return new Date();
	}
    return date;
    }
return new Date();
}

public void setDate( Date newDate )
{
if ( curProjInfo != null )
    {
    curProjInfo.setNextRecurDate( newDate );
    lNextRecurDate.setText( curProjInfo.getNextRecurDateString() );
    }
}
}

/**
 * Set the next recur date by popping up a calendar and letting the
 * user pick the date from it.
 */
private ActionListener setRecurDateListener
    = new RecurDateActionListenerAndDateHolder();

/**************************************************************************
 * Inner class implements actions on the "charge date" button.
 *************************************************************************/
private class ChargeDateActionListenerAndDateHolder implements ActionListener,
    DateHolder
{
public void actionPerformed( ActionEvent e )
{
	try
	{
	new DateChooserDialog( parentFrame, this, "Select Charge Date" );
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.CDALADH", DateDetailsPanel.this );
    }
}

public Date getDate()
{
if ( curProjInfo != null )
    {
    // The project's begin date serves as the charge date for flat-rate projects. The chooser falls
    // back to now.
    Date date = curProjInfo.getBeginDate();
    if ( date == null )
	{
	return new Date();
	}
    return date;
    }
return new Date();
}

public void setDate( Date newDate )
{
if ( curProjInfo != null )
    {
    curProjInfo.setBeginDate( newDate );
    lChargeDate.setText( curProjInfo.getBeginDateString() );
    }
}
}

/**
 * Set the charge date (flat-rate projects only) by popping up a calendar and
 * letting the user pick the date from it and then call the
 * ProjectInfo.setBeginDate() method with it.
 */
private ActionListener setChargeDateListener
    = new ChargeDateActionListenerAndDateHolder();

/**
 * Sets the interval for a flat-rate recurring project
 */
private ActionListener setRecurIntervalListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	if ( curProjInfo != null )
	    {
	    // the combo box index is the recur interval
	    curProjInfo.setRecurInterval( cmRecurInterval.getSelectedIndex() );
	    }
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.sRIL", DateDetailsPanel.this );
    }
}
};

/**
 * Sets "isFlatRateBilled" on the current project
 */
private ActionListener setIsFlatRateBilledListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	if ( curProjInfo != null )
	    {
	    curProjInfo.setIsFlatRateBilled( cbIsFlatRateBilled.isSelected() );
	    }
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.sIFRBL", DateDetailsPanel.this );
    }
}
};

/**
 * Sets "isRecurring" on the current project
 */
private ActionListener setIsRecurringListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	// The controls follow the checkbox even with no project. The project is updated only when one
	// is selected.
	boolean shouldEnable = cbIsRecurring.isSelected();
	cmRecurInterval.setEnabled( shouldEnable );
	lNextRecurDate.setEnabled( shouldEnable );
	lNextDateLabel.setEnabled( shouldEnable );
	bRecurDate.setEnabled( shouldEnable );
	
	if ( curProjInfo != null )
	    {
	    curProjInfo.setIsRecurring( shouldEnable );
	    }
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.sIRL", DateDetailsPanel.this );
    }
}
};

/**
 * Listen for if someone clicks "New Today" and add a new entry for today.
 */
private ActionListener newTodayListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	addNewToday();
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.nTL", DateDetailsPanel.this );
    }
}
};

/**************************************************************************
 * Listen for if someone clicks "New Date" and bring up a dialog box to
 * enter a new date.
 *************************************************************************/
private ActionListener newDateListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	addNewDate();
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.nDL", DateDetailsPanel.this );
    }
}
};

/**
 * Listen for if someone clicks "Delete Date".
 */
private ActionListener deleteDateListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	deleteDate();
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.dDL", DateDetailsPanel.this );
    }
}
};

/**************************************************************************
 * Listen for if someone clicks "Edit Time".
 *************************************************************************/
private ActionListener addTimeListener = new ActionListener()
{
public void actionPerformed( ActionEvent e )
{
    try
	{
	editTime();
	}
    catch ( Throwable th )
    {
    InerTrak.logMajorError( th, "DDP.aTL", DateDetailsPanel.this );
    }
}
};

/**
 * Listen for if someone clicks on the table header.
 */
private MouseListener tableHeaderMouseListener = new MouseAdapter()
{
/**
 * Invoked when a mouse button has been pressed and released on a component.
 */
public void mouseClicked( MouseEvent e )
{
    try
	{
	if ( e.getClickCount() == 1 )
	    {
	    // change the sort order
	    TableColumnModel columnModel = taDetails.getColumnModel();
	    int viewColumn = columnModel.getColumnIndexAtX( e.getX() );
	    int modelColumn = taDetails.convertColumnIndexToModel( viewColumn );
	    // this assumes that the first column is the sort date column
	    if ( modelColumn == DATE_COL &&
			curProjInfo != null && 
			curProjInfo.getInstanceList() != null )
		{
		taDetails.clearSelection();
		// The flag is flipped before the redraw because getDisplayRow, the renderers and the
		// header indicator all read it while painting.
		sortAscending = !sortAscending;
		curProjInfo.sortInstances( );
		// selection changes when the list is reversed
		curSelectedRow = curProjInfo.getInstanceList().size() - 1
		    - curSelectedRow;
		// The header value is set again to its unchanged name, and the header is repainted so the
		// sort indicator picks up the new direction.
		myColumnModel.getColumn( viewColumn )
		    .setHeaderValue( myTableModel.getColumnName( modelColumn ) );
		taDetails.getTableHeader().repaint();
		redrawTable( );
		}
	    }
	}
    catch ( Throwable exp )
    {
    InerTrak.logMajorError( exp, "DDP.tHML", DateDetailsPanel.this );
    }
}
};

/**************************************************************************
 * This subclass of JTable overrides createDefaultTableHeader() in order
 * to make the tool tip text depend on the mouse position.
 *************************************************************************/
static class DetailsTable extends InerTrakTable
{
TimeTrackerProperties ttProps;

/**************************************************************************
 * Main constructor.
 *
 * @param	dm	data model
 * @param	ttProps	the properties for this app
 *************************************************************************/
DetailsTable( TableModel dm, TimeTrackerProperties ttProps )
    {
    super( dm );
    this.ttProps = ttProps;
    }

/*******************************************************************************
 * Create the table header.
 *
 * @return	the new (empty) JTableHeader object.
 ******************************************************************************/
protected JTableHeader createDefaultTableHeader()
    {
    return new JTableHeader( columnModel )
	{
	public String getToolTipText( MouseEvent e )
	    {
	    String toolTip = null;
	    Point p = e.getPoint();
	    int viewColumn = columnModel.getColumnIndexAtX( p.x ); 
	    if ( viewColumn < 0 )
		return null;
	    int modelColumn = columnModel.getColumn( viewColumn ).getModelIndex(); 

	    switch ( modelColumn )
		{
		case DATE_COL:
		    toolTip = ProjectListPanel.SORT_TOOL_TIP;
		    break;

		case TIME_COL:
		    toolTip = "Double-click on the time to edit it";
		    break;

		case BILL_COL:
		    // there is no tool tip if we do not support non-billable time
		    if ( ttProps.allowNonbillable )
			{
			toolTip = "Double-click to change the billed setting";
			}
		    break;

		case NOTE_COL:
		    break;
		}

	    return toolTip;
	    }
	};
    }
}

/**************************************************************************
 * This defines a model for our date table.
 *************************************************************************/
class DetailsTableModel extends AbstractTableModel
{
/**************************************************************************
 * Constructor.
 *************************************************************************/
DetailsTableModel( )
    {
    }

/**************************************************************************
 * Returns true if the cell can be edited, false otherwise.
 * @return	true if the cell is editable, false otherwise.
 *************************************************************************/
public boolean isCellEditable( int rowIndex, int columnIndex )
{
if ( curProjInfo != null && curProjInfo.isDone() )
    {
    return false;        // not editable if project is done
    }

// Rows only exist when curProjInfo is non-null, because getRowCount returns 0 otherwise. The
// lookup below therefore never runs without a project.
if ( columnIndex != TIME_COL && columnIndex != BILL_COL )
	{
	return false;		// only the time column and billed column are editable
	}

InstElement instElement = curProjInfo.getInstElement( 
    getDisplayRow( rowIndex ) );

if ( instElement == null )
    {
    return false;
    }

    // flat-rate projects are not editable for bill status.
if ( columnIndex == BILL_COL && curProjInfo != null && 
	curProjInfo.isFlatRate() )
    {
    return false;
    }

// An entry whose timer is running stays read-only even in editable columns.
return ( ! instElement.isBeingTimed() );
}

/**
 * Returns the number of rows in the table.
 */
public int getRowCount()
{
ProjectInfo projInfo = curProjInfo;

if ( projInfo == null )
    {
    return 0;
    }
    
return projInfo.getNumInstances();
}

/**
 * Returns the class for a column.
 */
public Class getColumnClass( int columnIndex )
{
    // billed is editable with a pull down menu if
    // nonbillable time is allowed
if ( columnIndex == BILL_COL )
    {
    if ( curProjInfo != null && curProjInfo.isFlatRate() )
		{
		return String.class;     // not editable
    	}
    else if ( ttProps.allowNonbillable )
		{
		return String.class;
		}
    return Boolean.class;
    }

return String.class;
}

/**
 * Returns the number of columns in the table.
 */
public int getColumnCount()
{
return NUM_COLUMNS;
}

/**
 * Returns the name of a column.
 */
public String getColumnName( int column )
{
switch ( column )
    {
    case DATE_COL:
	return( "Date" );

    case TIME_COL:
	return( "Time" );
	
    case BILL_COL:
	return( "Billed" );

    case NOTE_COL:
	return( "Note" );

    default:
	return( "??" );
    }
}

/**************************************************************************
 * Sets the value of a cell.  Implements AbstractTableModel.setValueAt().
 *
 * @param	value	the object representing the new value
 * @param	row	the row index of the cell
 * @param	col	the column index of the cell
 *************************************************************************/
public void setValueAt( Object value, int row, int col )
{
int sortedRow = getDisplayRow( row );

    // our time column is editable
    if ( col == TIME_COL )
	{
    if ( value instanceof String )
		{
		int newDuration = TimeMgmt.parseDuration( (String) value, 
		    ttProps.timeFormat );

		// Negative results from parseDuration are treated as unparseable input, and the entry is
		// left unchanged.
		if ( newDuration > -1 )
		    {
		    InstElement instElement = curProjInfo.getInstElement( sortedRow );
		    instElement.setDurationManually( newDuration );
		    // Totals are recomputed before the project table is told to redraw, so it reads the
		    // new values.
		    curProjInfo.recomputeTotals();

	    	fireTableCellUpdated(row, col);
	    	ttData.dataChanged( false );
	    	// tell the project table to redraw the affected columns
	    	ttData.fireTableCellUpdated( curProjRowNum, 5 );
	    	ttData.fireTableCellUpdated( curProjRowNum, 6 );
	    	// Column 4 of the project table is refreshed only when the edited entry is today's.
	    	if ( instElement.isToday() )
                {
	    	    ttData.fireTableCellUpdated( curProjRowNum, 4 );
                }
		    }
		}
	}
    else if ( col == BILL_COL )
	{
	InstElement instElement = curProjInfo.getInstElement( sortedRow );
    if ( value instanceof Boolean )
		{
		Boolean boolValue = (Boolean) value;
		instElement.setBilled( boolValue.booleanValue() );
		}
		// if nonbillable time is allowed we get a string from the pull down
		// menu
        else if ( value instanceof String )
        {
	    // A string that matches none of the terms changes nothing, but the updates below are still
	    // fired.
	    String term = (String) value;
	    term = term.trim().toLowerCase();
		if ( term.equalsIgnoreCase( "nonbillable" ) )
            {
	    	instElement.setBillable( false );
            }
        else if ( term.equalsIgnoreCase( "billed" ) )
            {
	    	instElement.setBilled( true );
            }
        else if ( term.equalsIgnoreCase( "unbilled" ) )
            {
	    	instElement.setBilled( false );
            }
	    }
    ttData.fireTableCellUpdated( curProjRowNum, 6 );
	fireTableCellUpdated(row, col);
	ttData.dataChanged( false );
	}
}

/**
 * Returns the value of a cell.
 */
public Object getValueAt( int row, int column )
{
InstElement instElement = curProjInfo.getInstElement( getDisplayRow( row ) );

switch( column )
    {
    // return the date string
    case DATE_COL:
	return( instElement.getStartDateWithDay() );

    // return the time string
    case TIME_COL:
	return( TimeMgmt.secondsToTimeStr( instElement.getDuration(), 
	    true, false, true ) );

    // return the bill state of this date
    case BILL_COL:
// These three branches mirror getColumnClass. A Boolean is returned only when the project is not
// flat rate and nonbillable time is off.
if ( curProjInfo != null && curProjInfo.isFlatRate() )
    {
    return ttProps.naString;
    }
else if ( ttProps.allowNonbillable )
    {
    return instElement.getBillStateTerm();
    }
else
    {
    return new Boolean( instElement.isBilled() );
    }

    // return the affirmative string if this date has a note
    case NOTE_COL:
	if ( instElement.getNoteText() == null )
	    {
	    return ttProps.negative;            
	    }
	else
	    {
	    return ttProps.affirmative;
	    }
    }
return( " ???" );
}

/**************************************************************************
 * Returns true if the key for the sort has changed for the specified row.
 * The only sort keys are Month and Year, so that is all we check for.
 *
 * @param	row	the row number we are checking
 *
 * @return	true if the key has changed, false otherwise.
 *************************************************************************/
boolean sortKeyChanged(int row)
{
int sortedRow = getDisplayRow( row );
// The neighbour compared is the row displayed just above this one. In model order, that is index -
// 1 when ascending and index + 1 when descending.
int incr;
if (sortAscending)
    {
    incr = -1;
    }
else
    {
    incr = 1;
    }
InstElement thisRowInstElement = curProjInfo.getInstElement( sortedRow );
InstElement prevRowInstElement = curProjInfo.getInstElement( sortedRow + incr );

// When there is no neighbouring entry, no month boundary is drawn.
if ( thisRowInstElement == null || prevRowInstElement == null )
    {
    return (false);
    }
String thisRowMonth = TimeMgmt.getMonthName( 
    thisRowInstElement.getStartTime() );
String prevRowMonth = TimeMgmt.getMonthName( 
    prevRowInstElement.getStartTime() );

// Only the month names are compared, so a month line is drawn wherever the month name differs from
// the row above.
return ( ! thisRowMonth.equals( prevRowMonth ) );
}
}

/**
 * Define a custom header cell renderer.
 */
private class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer
{
/**
 * Main constructor.
 */
MyHeaderRenderer()
    {
    }
    
/**
 * Returns the header component.  Implements JTableHeader.getTableCellRenderer.
 * Here we put a sort indicator in the header cell.
 *
 * @param	table	the table this cell belongs to
 * @param	value	the value of the cell
 * @param	isSelected	true if it is selected
 * @param	hasFocus	true if it has focus
 * @param	row		the row number
 * @param	column		the column number
 */
public Component getTableCellRendererComponent( JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column )
{
int modelCol = table.convertColumnIndexToModel( column );
boolean isEditable = false;

if ( modelCol == TIME_COL )
    {
    isEditable = true;
    }
else if ( modelCol == BILL_COL )
    {
    // Time is always marked as editable. Billed is marked only when the project is not flat rate
    // or no project is selected.
    isEditable = (curProjInfo == null || ! curProjInfo.isFlatRate() );
    }

setCellAttributes( table, value, modelCol == DATE_COL, sortAscending,
    isEditable );
return this;
}
}

/**
 * Define a custom cell renderer to render a set of cells in one color
 * and the rest of them in another color.
 */
private class StringCellRenderer extends ColorStringCellRenderer
{
/**
 * Main constructor.
 */
StringCellRenderer( JTable table )
    {
    super( table );
    }
    
/**
 * Returns the component that renders the cell.  Here we color-code the cells.
 */
public Component getTableCellRendererComponent( JTable table,
    Object value, boolean isSelected, boolean hasFocus, int row, int column )
{
JLabel lCell = makeCellLabel();        /* the component that renders this cell */

// Non-string values get an empty label, because this renderer is only registered for String.class.
if ( value == null || !( value instanceof String ))
    {
    return( lCell );
    }

InstElement instElement = 
    curProjInfo.getInstElement( getDisplayRow( row ) );
Color textColor = Color.black;
int modelCol = table.convertColumnIndexToModel( column );
boolean sortKeyChanged = myTableModel.sortKeyChanged(row);

if ( modelCol == BILL_COL || modelCol == NOTE_COL )
    {
    // center the billed and note columns
    lCell.setHorizontalAlignment( SwingConstants.CENTER );

    if ( sortKeyChanged )
	{
	// the month changes at this row, draw a line on top
	lCell.setBorder( new SimpleLineBorder() );
	}
    }
else
    {
    // for columns other than the billed and note columns, set the
    // alignment and padding
    setCellAlignment( lCell, modelCol == DATE_COL );

    // a row that contains today's date gets a different text color
    if ( modelCol == DATE_COL && instElement.isToday() )
	{
	textColor = TODAY_COLOR;
	}

    // the month changes at this row, draw a line on top
    if ( sortKeyChanged )
	{  
	if ( modelCol == DATE_COL )
	    {
	    lCell.setBorder( InerTrak.LEFT_PAD_TOP_LINE_BORDER );
	    }
	else
	    {
	    lCell.setBorder( InerTrak.RIGHT_PAD_TOP_LINE_BORDER );
	    }
	}
    }

// set the font color and background color
setCellColors( lCell, textColor, 
    (isSelected || row == curSelectedRow),
    table.getModel().isCellEditable( row, modelCol ), row );

// set the cell text
lCell.setText( (String)value );

    // highlight the cell if this project is being timed, and it is the time
    // column of today's instance
if ( instElement.isToday() && curProjInfo.isBeingTimed() && 
         modelCol == TIME_COL )
    {
    lCell.setBackground( ProjectListPanel.TIMER_COLOR );
    lCell.setForeground( Color.black );
    }

    return( lCell );
    }
}

/**************************************************************************
 * Constructor.
 * @param	parentFrame	the main frame this panel is on
 * @param	parentDetailsPanel	our parent panel
 * @param	ttData		the data model for the project list
 *************************************************************************/
DateDetailsPanel( JFrame parentFrame, DetailsPanel parentDetailsPanel, 
	TimeTrackerData ttData )
{
this.parentFrame = parentFrame;
this.parentDetailsPanel = parentDetailsPanel;
this.ttData = ttData;
ttProps = ttData.getProperties();
ttData.addChangeListener( this );
// The panel listens for data changes and for the allow-nonbillable setting, both handled in
// stateChanged.
ttProps.addAllowNonbillableListener( this );
// The saved sort direction is restored before any rows are drawn.
sortAscending = ttProps.detailsPanelSortAscending;
}

/**************************************************************************
 * Initialize components.
 *************************************************************************/
void initComponents()
{
    // create the panel for a flat rate project
makeFlatRatePanel();

    // create a panel at the top
topPanel = new JPanel( new BorderLayout() );

    // create a new today button and a new date button
bNewToday = ttData.makeButton( "Add Today", "new_today.gif", 
	"Add today's date" );
bNewToday.addActionListener( newTodayListener );
// All four buttons start disabled. refresh and setSelection enable them once a project or entry is
// chosen.
bNewToday.setEnabled( false );
bNewDate = ttData.makeButton( "Add Date", "new_date.gif", 
	"Add a new date" );
bNewDate.addActionListener( newDateListener );
bNewDate.setEnabled( false );
bDeleteDate = ttData.makeButton( "Delete Date", "delete_date.gif",
	"Delete the highlighted date" );
bDeleteDate.addActionListener( deleteDateListener );
bDeleteDate.setEnabled( false );
bAddTime = ttData.makeButton( "Edit Time", "add_time.gif", 
	"Edit the time on the highlighted date" );
bAddTime.addActionListener( addTimeListener );
bAddTime.setEnabled( false );

// Five equal columns hold four buttons plus an empty panel, so each button takes a fifth of the
// row rather than stretching.
JPanel innerButtonPanel = new JPanel( new GridLayout( 0, 5, 5, 0 ) );
innerButtonPanel.setBorder( new EmptyBorder( 5, 5, 3, 5) );
innerButtonPanel.add( bNewToday );
innerButtonPanel.add( bNewDate );
innerButtonPanel.add( bDeleteDate );
innerButtonPanel.add( bAddTime );
innerButtonPanel.add( new JPanel() );   // padding on the right

buttonPanel = new JPanel( new BorderLayout() );
buttonPanel.add( innerButtonPanel, BorderLayout.WEST );
topPanel.add( buttonPanel, BorderLayout.CENTER );

    // create a table
myTableModel = new DetailsTableModel();
taDetails = new DetailsTable( myTableModel, ttProps );

    // set the default renderer for strings
taDetails.setDefaultRenderer( String.class, new StringCellRenderer( taDetails ) );
taDetails.getTableHeader().addMouseListener( tableHeaderMouseListener );
taDetails.getTableHeader().setDefaultRenderer( new MyHeaderRenderer() );

    // make sure that only one item can be selected at a time
ListSelectionModel tableSelectionModel = taDetails.getSelectionModel();
tableSelectionModel.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
tableSelectionModel.addListSelectionListener( this );

    // set the column model
myColumnModel = taDetails.getColumnModel();
// The Integer identifiers must be set before getModelColumn is used in makeTimeCellEditor and
// makeBillCellEditor, because it finds a column by that identifier.
setColumnIds( myColumnModel );
// The saved order is applied before the widths, because setColsFromProps addresses columns by view
// position.
setColumnOrder( );
setColumnWidths( );
makeTimeCellEditor();
if ( ttProps.allowNonbillable )
    {
    makeBillCellEditor();
    }

    // add it to a scroll pane in this panel and make it the right size
JScrollPane spDetails = new JScrollPane( taDetails,
    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
spDetails.getViewport().setBackground( Color.white );
spDetails.setPreferredSize( taDetails.getPreferredSize() );
Dimension dim = spDetails.getPreferredSize(); 
// There is a 250-pixel minimum width, enforced after the preferred size is taken from the table.
if ( dim.width < 250 )
    {
    // this prevents the width from being too small when the divider
    // is moved all the way to the right
    dim.width = 250;
    spDetails.setPreferredSize( dim );
    }

    // add these components to this panel
setLayout( new BorderLayout() );
add( topPanel, BorderLayout.NORTH );
add( spDetails, BorderLayout.CENTER );
}

/******************************************************************************
 * Make the panel of flat-rate data.
 ******************************************************************************/
private void makeFlatRatePanel( )
    {
    // create a panel of flat-rate data
GridBagLayout2 gridbag = new GridBagLayout2();
JPanel innerFlatRatePanel = new JPanel( gridbag );

lChargeDateLabel = new JLabel( "Charge Date:", SwingConstants.LEFT );
// curProjInfo is normally still null when the panel is built, so today's date is shown until
// refresh fills in the project's date.
lChargeDate = new JLabel(
    curProjInfo != null ? curProjInfo.getBeginDateString()
	: TimeMgmt.dateToDayDateString( new Date() ) );
lChargeDate.setBorder( new EmptyBorder( 0, 0, 0, 10 ) ); 

// On Mac OS X, the calendar buttons get 5 pixels of bottom space.
int calButtonBottomSpace = InerTrak.IS_MAC_OSX ? 5 : 0;
bSetChargeDate 
    = ttData.makeIconOnlyButton( "date.gif", "Set the charge date for this project" );
bSetChargeDate.addActionListener( setChargeDateListener );
bSetChargeDate.setBorder( new EmptyBorder( 0, 0, calButtonBottomSpace, 0 ) );
bSetChargeDate.setBorderPainted( false );

cbIsFlatRateBilled = new JCheckBox( "Billed" );
cbIsFlatRateBilled.addActionListener( setIsFlatRateBilledListener );

cbIsRecurring = new JCheckBox( "Recurs Every: " );
cbIsRecurring.addActionListener( setIsRecurringListener );

cmRecurInterval = new JComboBox( RECUR_INTERVALS );
cmRecurInterval.setFont( ttProps.getUserTableFont() );
cmRecurInterval.addActionListener( setRecurIntervalListener );

lNextDateLabel = new JLabel( "Next Recur Date:" );
lNextRecurDate = new JLabel( 
    TimeMgmt.dateToDayDateString( new Date() ) );
lNextRecurDate.setBorder( new EmptyBorder( 0, 0, 0, 10 ) ); 

bRecurDate = ttData.makeIconOnlyButton( "date.gif", "Set the date for the next recurrence" );
bRecurDate.addActionListener( setRecurDateListener );
bRecurDate.setBorder( new EmptyBorder( 0, 0, calButtonBottomSpace, 0 ) );
bRecurDate.setBorderPainted( false );

// The recurring controls start disabled and are enabled only while the recurring box is checked.
cmRecurInterval.setEnabled( false );
lNextRecurDate.setEnabled( false );
lNextDateLabel.setEnabled( false );
bRecurDate.setEnabled( false );

// Components fill a three-column grid row by row. The rows hold the charge date, the billed box
// with two fillers, a 10-pixel spacer row, the recurring controls, and the next recur date.
gridbag.startTable( innerFlatRatePanel, 3 );    /* set up gridbag constraints */

gridbag.westNext( lChargeDateLabel );
gridbag.westNext( lChargeDate );
gridbag.westNext( bSetChargeDate );
gridbag.westNext( cbIsFlatRateBilled );
gridbag.westNext( new JPanel() );
gridbag.westNext( new JPanel() );

gridbag.westNext( Box.createVerticalStrut( 10 ) );
gridbag.westNext( Box.createVerticalStrut( 10 ) );
gridbag.westNext( Box.createVerticalStrut( 10 ) );

gridbag.westNext( cbIsRecurring );
gridbag.westNext( cmRecurInterval );
gridbag.westNext( new JPanel() );
gridbag.westNext( lNextDateLabel );
gridbag.westNext( lNextRecurDate );
gridbag.westNext( bRecurDate );

flatRatePanel = new JPanel( new BorderLayout() );
flatRatePanel.add(innerFlatRatePanel, BorderLayout.WEST);
flatRatePanel.setBorder( new CompoundBorder( new EmptyBorder( 5, 5, 5, 
	0 ), Utils.newTitledBorder( "Flat Rate", 0, 10, 0, 
	10, ttProps.getUserHeaderFont() ) ) );
    }

/******************************************************************************
 * Make the panel with today's date in it.
 ******************************************************************************/
private void makeTodayPane( )
{
JPanel todayCalPanel = new JPanel();
todayCalPanel.setBorder( Utils.newTitledBorder( "Today", ttProps.getUserHeaderFont() ) );
CalendarPanel.OneDateTableModel todayTableModel = new CalendarPanel.OneDateTableModel();
JTable todayDates = new JTable( todayTableModel );
setUpCalTable( todayDates, todayTableModel, false /* show header */ );
todayCalPanel.add( new JScrollPane( todayDates ) );
}

/******************************************************************************
 * Set up a table that has a renderer for the calendar or today.
 * The column header is always removed.
 * @param	table	the table we are setting up
 * @param	tableModel	the table model for the table
 * @param	showHeader	not used
 ******************************************************************************/
private void setUpCalTable( JTable table, CalendarPanel.OneDateTableModel tableModel,
	boolean showHeader )
    {
    // The header is removed whatever showHeader says.
    table.setTableHeader( null );   
    table.setFont( InerTrak.TABLE_FONT );
    table.setDefaultRenderer( String.class, 
	new CalendarPanel.CalendarCellRenderer( table, tableModel ) );

    // fiddle with the table widths
    table.setIntercellSpacing( new Dimension( 0, 0 ) );
    TableColumn column = table.getColumnModel().getColumn( 0 );
    column.setPreferredWidth( 75 );
    column = table.getColumnModel().getColumn( 1 );
    column.setPreferredWidth( 25 );
    }

/******************************************************************************
 * Get the initial date to display in the DateChooserDialog box.
 * @return	the date
 ******************************************************************************/
public Date getDate()
{
// The chooser for a new date always opens on today.
return( new Date() );
}

/******************************************************************************
 * Set the date we just picked up from the DateChooserDialog box.
 * @param	newDate	the date to set
 ******************************************************************************/
public void setDate( Date newDate )
{
if ( curProjInfo != null )
    {
    int newInstIndex = curProjInfo.addInstance( new InstElement( curProjInfo,
	    newDate ) );

    // A negative index means an entry for that date already exists.
    if ( newInstIndex >= 0 )
	{
    setSelection( getDisplayRow( newInstIndex ), true );
    myTableModel.fireTableDataChanged();
	ttData.dataChanged();
	}
    else        // failed
	{
    MainFrame.showUserError( parentFrame, "An entry already exists for that date.", 
	    "Date Exists" );
	}
    }
}

/******************************************************************************
 * Put up a dialog box and let the user pick a new date (or not)
 ******************************************************************************/
private void addNewDate()
{
	// if this project is done, can't add a new date
if ( curProjInfo != null && curProjInfo.isDone() )
    {
    MainFrame.showUserWarning(
	    "The " + ttProps.projMoniker + " \"" + curProjInfo.getProjectName() 
		+ "\"\n"
		+ "has been marked as completed.\n"
		+ "You cannot add a new date unless you first\n"
		+ "uncheck the \"Done\" checkbox for this " + ttProps.projMoniker + ".",
		ttProps.projMoniker + " is completed" );
    return;
    }

new DateChooserDialog( parentFrame, this, "Select Date to Add" );
}

/**************************************************************************
 * Called when the "New Today" button is pressed.
 * Creates a new instance marked as today.  Puts up a warning and
 * does nothing if the project is marked as completed.  Puts up an
 * error and does nothing if an instance for today already exists.
 *************************************************************************/
public void addNewToday()
{
	// if this project is done, can't add a new date
if ( curProjInfo != null && curProjInfo.isDone() )
    {
    MainFrame.showUserWarning( "The " + ttProps.projMoniker + " \""
	    + curProjInfo.getProjectName() + "\"\n"
	    + "has been marked as completed.\n"
	    + "You cannot add a new date unless you first\n"
	    + "uncheck the \"Done\" checkbox for this " + ttProps.projMoniker + ".",
    ttProps.projMoniker + " is completed" );
    return;
    }

if ( curProjInfo != null )
    {
    Calendar calendarTime = TimeMgmt.getCalendarInstance();
	calendarTime.setTime( new Date() );
    // The time is truncated to midnight, so the new entry starts at the beginning of today.
    calendarTime.set( Calendar.HOUR_OF_DAY, 0 );
    calendarTime.clear( Calendar.MINUTE );
    calendarTime.clear( Calendar.SECOND );
    calendarTime.clear( Calendar.MILLISECOND );

    int newInstIndex 
	= curProjInfo.addInstance( new InstElement( curProjInfo, 
	    calendarTime.getTime() ) );

    // A negative index from addInstance means an entry for that date already exists, and nothing
    // is added.
    if ( newInstIndex >= 0 )
	{
    // The selection is set before the table is redrawn, so the new row paints as selected. The
    // model index is converted to a view row first.
    setSelection( getDisplayRow( newInstIndex ), true );
    myTableModel.fireTableDataChanged();
	ttData.dataChanged();
	// Only one entry per date is allowed, so the button stays off until a day change or a project
	// switch.
	bNewToday.setEnabled( false );
	}
    else // failed
	{
    MainFrame.showUserError( parentFrame, "An entry already exists for today's date.", 
	    "Date Exists" );
	}
    }
}

/******************************************************************************
 * Allow the user to edit the time.
 ******************************************************************************/
private void editTime()
{
	// if this project is done, can't edit the time
if ( curProjInfo != null && curProjInfo.isDone() )
    {
    MainFrame.showUserWarning(
	    "The " + ttProps.projMoniker + " \"" + curProjInfo.getProjectName() + "\"" +
		"\n"
		+ "has been marked as completed.\n"
		+ "You cannot edit the time unless you first\n"
		+ "uncheck the \"Done\" checkbox for this " + ttProps.projMoniker + ".",
		ttProps.projMoniker + " is completed" );
    return;
    }

if ( curProjInfo != null && curInstElement != null )
    {
    // Running and billed entries are refused before the dialog opens. An entry must be stopped, or
    // set to unbilled, first.
    if ( curInstElement.isBeingTimed() )
    	{
    	MainFrame.showUserError( parentFrame,
	    "That entry is currently being timed,\nyou must stop the timer before you can edit the time.",
	    "Entry Being Timed" );
    	return;
    	}

    if ( curInstElement.isBilled() )
    	{
    	MainFrame.showUserError( parentFrame,
	    "That entry is marked as billed,\nyou must set it to unbilled before you can edit the time.",
	    "Entry Has Been Billed" );
    	return;
    	}

    // set up and show the dialog box
    EditTimeDialog editTimeDialog 
	= new EditTimeDialog( parentFrame, curInstElement );
    if ( editTimeDialog.showMe() )
	{
	curInstElement.setDurationManually( editTimeDialog.getDuration() );
	curProjInfo.recomputeTotals();
	// curSelectedRow is already a view row, so it is passed without conversion.
	myTableModel.fireTableCellUpdated( curSelectedRow, TIME_COL );
    ttData.dataChanged();

    // tell the project table to redraw itself
    ttData.fireTableCellUpdated( curProjRowNum, 5 );
    ttData.fireTableCellUpdated( curProjRowNum, 6 );
	}
    }
}

/******************************************************************************
 * Put up a dialog box and confirm the delete.
 *
 * @return	true if yes, false if no
 ******************************************************************************/
private boolean confirmDelete()
{
String msg = "Are you sure you want to delete\n"        /* the text for the dialog */
    + "the entry for " 
    + curInstElement.getStartDateMedium() 
    + "?  ";

return MainFrame.showConfirmDialog( msg, "Confirm Delete" );
}

/******************************************************************************
 * Delete the current date from the table.
 ******************************************************************************/
private void deleteDate()
{
	// if this project is done, can't delete a date
if ( curProjInfo != null && curProjInfo.isDone() )
    {
    MainFrame.showUserWarning(
	    "The " + ttProps.projMoniker + " \"" + curProjInfo.getProjectName() + "\"" +
		"\n"
		+ "has been marked as completed.\n"
		+ "You cannot delete a date unless you first\n"
		+ "uncheck the \"Done\" checkbox for this " + ttProps.projMoniker + ".",
		ttProps.projMoniker + " is completed" );
    return;
    }

if ( curProjInfo != null && curInstElement != null )
    {
    if ( curInstElement.isBeingTimed() )
	{
	MainFrame.showUserError( parentFrame,
	    "That entry is currently being timed,\n"
		+ "you must stop the timer before you can delete it.",
	    "Entry Being Timed" );
	return;
	}

    if ( confirmDelete() )
		{
		// delete the element
		curProjInfo.softDeleteInstance( curInstElement );

		// refresh the display
		refresh( false, true /* flat rate, doesn't really matter */ );
		ttData.dataChanged();

		// tell the project table to redraw itself
		ttData.fireTableCellUpdated( curProjRowNum, 5 );
		ttData.fireTableCellUpdated( curProjRowNum, 6 );
	    }
    }
}

/**********************************************************************************
 * Set the project we are displaying information about.  This just calls
 * setProject( int, boolean ) with false.
 *
 * @param	which	which project to set it to
 **********************************************************************************/
void setProject( int which )
    {
    setProject( which, false );
    }

/**********************************************************************************
 * Set the project we are displaying information about.
 *
 * @param	which	which project to set it to
 * @param	forceUpdate	if true force a full table update
 **********************************************************************************/
void setProject( int which, boolean forceUpdate )
    {
    ProjectInfo projInfo = ttData.getProjectInfo( which );

    if ( projInfo == null )
	{
	return;     // invalid selection, do nothing
	}

    // Re-selecting the current project does nothing unless an update is forced.
    boolean sameProject = projInfo.equals( curProjInfo );
    if ( sameProject && ! forceUpdate )
	{
	return;     // same project, don't do anything yet
	}

    // see if "is flat rate" is the same
    boolean sameFlatRateState = false;
    // With no previous project the state counts as changed, so the first project always builds the
    // top panel.
    if ( curProjInfo != null )
	{
	sameFlatRateState = projInfo.isFlatRate() == curProjInfo.isFlatRate();
	}

    // The dates tab is shown before refresh reselects an entry.
    parentDetailsPanel.setNotesTabIndex( 0 );       // switch to dates tab
    curProjRowNum = which;
    curProjInfo = projInfo;
    refresh( sameProject, sameFlatRateState );
    }

/******************************************************************************
 * Set the note text in the currently selected item.
 *
 * @param	newNoteText	new note text to set into the item
******************************************************************************/
void setItemNoteText( String newNoteText )
    {
    if ( curInstElement != null )
	{
	curInstElement.setNoteText( newNoteText );
	}
    }

/******************************************************************************
 * Make a cell editor for editing times.
 *****************************************************************************/
private void makeTimeCellEditor()
{
JTextField tfTime = new JTextField( 10 );
tfTime.setFont( ttProps.getUserTableFont() );
DefaultCellEditor timeCellEditor = new DefaultCellEditor( tfTime );
timeCellEditor.setClickCountToStart( 2 );
TableColumn timeColumn = getModelColumn( myColumnModel, TIME_COL );
timeColumn.setCellEditor( timeCellEditor );
}

/******************************************************************************
 * Make a cell editor for editing the billed bit.  If non-billable time is
 * not allowed the bill column gets no cell editor.
 *****************************************************************************/
private void makeBillCellEditor()
{
DefaultCellEditor billCellEditor = null;
if ( ttProps.allowNonbillable )
    {
	JComboBox cmBillTerms = new JComboBox( InstElement.BILL_TERMS );
	cmBillTerms.setFont( ttProps.getUserTableFont() );
	billCellEditor = new DefaultCellEditor( cmBillTerms );
	billCellEditor.setClickCountToStart( 2 );
    }
// When nonbillable time is not allowed, billCellEditor is still null here, which removes any
// earlier combo editor.
TableColumn billColumn = getModelColumn( myColumnModel, BILL_COL );
billColumn.setCellEditor( billCellEditor );
}

/******************************************************************************
 * Set the font again in all the cell editors we have.
 *****************************************************************************/
void setFontAgain()
{
// New editors are created so they use the current user table font.
makeTimeCellEditor();
if ( ttProps.allowNonbillable )
    {
    makeBillCellEditor();
    }
}

/******************************************************************************
 * Refresh updates the times for today's instance.
 *****************************************************************************/
void refreshTimeForTodaysInst()
{
if ( curProjInfo == null || myTableModel == null )
	{
	return;
	}

InstElement todaysInst = curProjInfo.getTodaysInstance();
if ( todaysInst == null )
	{
	return;
	}

// The list is searched for today's entry, and only its time cell is repainted. The model index is
// mapped to a view row first.
for ( int idx = curProjInfo.getInstanceList().size() - 1;
	idx >= 0; --idx )
	{
	InstElement instElement = curProjInfo.getInstElement( idx );
	if ( todaysInst.equals( instElement ) )
	    {
    MainFrame.debugOut( "DateDetailsPanel: firing update" );
	myTableModel.fireTableCellUpdated( getDisplayRow( idx ), TIME_COL );
    MainFrame.debugOut( "DateDetailsPanel: after update" );
	break;
	}
    }
}

/******************************************************************************
 * Refresh this panel.
 *
 * @param	sameProject	true if it is still the same project
 * @param	sameFlatRateState	true if this project is the same flat rate state
 *				as before
 *****************************************************************************/
private void refresh( boolean sameProject, boolean sameFlatRateState )
    {
    // make the appropriate panels active
if ( curProjInfo != null )
    {
	// if the flat-rate state changed then hide or show the flat rate panel
	if ( ! sameFlatRateState )
	    {
		// The top panel is rebuilt from scratch so that the flat-rate panel is present only for
		// flat-rate projects. validate then lays out the new children.
		topPanel.removeAll();
		topPanel.add( buttonPanel, BorderLayout.CENTER );
	    if ( curProjInfo.isFlatRate() )
			{
			topPanel.add( flatRatePanel, BorderLayout.NORTH );
			}
		validate();
	    }

    // fill in the flat rate stuff
    if ( curProjInfo.isFlatRate() )
		{
		lChargeDate.setText( curProjInfo.getBeginDateString() );

	        cbIsFlatRateBilled.setSelected( curProjInfo.isFlatRateBilled() );
		cbIsRecurring.setSelected( curProjInfo.isRecurring() );
                
	    	cmRecurInterval.setEnabled( curProjInfo.isRecurring() );
	    	lNextDateLabel.setEnabled( curProjInfo.isRecurring() );
	    	lNextRecurDate.setEnabled( curProjInfo.isRecurring() );
            bRecurDate.setEnabled( curProjInfo.isRecurring() );

            // the recur interval is the combo box index
            cmRecurInterval.setSelectedIndex( curProjInfo.getRecurInterval() );

	    lNextRecurDate.setText( curProjInfo.getNextRecurDateString() );
		}
    }

bNewToday.setEnabled( curProjInfo != null 
	&& curProjInfo.getTodaysInstance() == null );

if ( sameProject && curProjInfo != null && curInstElement != null )
    {
    // For the same project, the list may have been re-sorted or changed, so the kept entry's view
    // row is found again.
    curSelectedRow = getDisplayRow( curProjInfo.findIndexOfThisInstance( 
	    curInstElement ) );
    myTableModel.fireTableDataChanged();  // redraw
    setSelection( curSelectedRow, true /* save note text */ );
    }
else // project is different or unavailable
    {
    bNewDate.setEnabled( curProjInfo != null );

    if ( curProjInfo == null )
    	{
    	curInstElement = null;
    	}
    else                                // get today's item
    	{
    	// For a new project, today's entry is selected by default if one exists. Otherwise the
    	// selection is cleared.
    	curInstElement = curProjInfo.getTodaysInstance();
    	}

    if ( curInstElement != null ) // it is there
		{
		myTableModel.fireTableDataChanged();    // redraw
		setSelection( getDisplayRow( 
	    	curProjInfo.findIndexOfThisInstance( curInstElement ) ),
		    false /* don't save note text */ );
		}
    else // no item for today
		{
		clearSelection( false /* don't save note text */ );
                showNoteTextForSelection();
		myTableModel.fireTableDataChanged();    // redraw
		}
    }

repaint();
}

/**********************************************************************************
 * Clear the currently selected cell.
 * @param	saveNote	if true save the note
 **********************************************************************************/
private void clearSelection( boolean saveNote )
    {
    // The selection is dropped both here and in the parent panel, which is told there is no
    // current entry.
    curInstElement = null;
    curSelectedRow = -1;
    bDeleteDate.setEnabled( false );
    bAddTime.setEnabled( false );
    // The selection model is marked as adjusting before clearing, so valueChanged ignores the
    // resulting event and does not re-select a row.
    taDetails.getSelectionModel().setValueIsAdjusting( true ); // clear
    taDetails.clearSelection();
    taDetails.getSelectionModel().removeListSelectionListener( this );
    taDetails.getSelectionModel().setValueIsAdjusting( false );
    taDetails.getSelectionModel().addListSelectionListener( this );

    parentDetailsPanel.clearInstanceSelection( );
    }

/**********************************************************************************
 * Clear the table and set the current project to null.
 **********************************************************************************/
void clearTable()
    {
    // The selection is cleared while curProjInfo is still set, and the project is reset
    // afterwards.
    clearSelection( true /* save note text */ );
    bNewToday.setEnabled( false );
    bNewDate.setEnabled( false );
    curProjRowNum = -1;
    curProjInfo = null;
    myTableModel.fireTableDataChanged();
    repaint();
    }

/******************************************************************************
 * Tell the table to redraw itself.
 ******************************************************************************/
void redrawTable( )
    {
    myTableModel.fireTableDataChanged();
    }

/**********************************************************************************
 * Set the order of the columns in our table.  Do nothing if there is any
 * problem.
 **********************************************************************************/
private void setColumnOrder( )
    {
    try
	{
	// detailsColOrder lists model columns in view order, for example "0,2,1,3". At each position,
	// the named model column is moved into place if it is not already there. A bad token or index
	// throws, and the columns moved up to that point keep their new positions.
	StringTokenizer st = new StringTokenizer( ttProps.detailsColOrder, "," );
	int idx = 0;	// current column index

	while ( st.hasMoreTokens() )
	    {
	    int col = Integer.parseInt( st.nextToken() );
	    if ( col != taDetails.convertColumnIndexToModel( idx ) )
		{
		taDetails.moveColumn( taDetails.convertColumnIndexToView( col ), idx );
		}
	    ++idx;
	    }
	}
    catch ( Exception exp )
        {
        // do nothing, this is okay
        }
    }

/**************************************************************************
 * Get the TableColumn object for the given model column.
 *
 * @param	columnModel	the column model to look in
 * @param	modelColumnIndex	index of the model column
 *
 * @return	the column
 **************************************************************************/
private TableColumn getModelColumn( TableColumnModel columnModel, int modelColumnIndex )
    {
    // The column is looked up by its Integer identifier, so it is found wherever the user has
    // dragged it. getColumnIndex throws if setColumnIds has not run yet.
    return columnModel.getColumn( 
	 columnModel.getColumnIndex( new Integer( modelColumnIndex ) ) );
    }

/**************************************************************************
 * Set the identifiers for the columns so we can find them later.
 *************************************************************************/
private void setColumnIds( TableColumnModel myColumnModel )
    {
    int numColumns = myColumnModel.getColumnCount();
    for( int col = 0; col < numColumns; ++col )
	{
	myColumnModel.getColumn( col ).setIdentifier( new Integer( col ) );
	}
    }

/**************************************************************************
 * Set the widths of the columns.
 *************************************************************************/
private void setColumnWidths( )
    {
    if ( setColsFromProps( ) )
	{
	return;
	}

    setColumnWidth( myColumnModel, DATE_COL, 78 );
    setColumnWidth( myColumnModel, TIME_COL, 50 );
    setColumnWidth( myColumnModel, NOTE_COL, 35 );
    setColumnWidth( myColumnModel, BILL_COL, 53 );
    }

/**************************************************************************
 * Set the specified column to have the specified width.  Take no
 * action if the col and width are invalid.
 *
 * @param	columnModel	the column model to look in
 * @param	viewColumn	the view column to set (not the model column)
 * @param	width		the width to set it to
 *
 * @return	true if it succeeds, false otherwise
 *************************************************************************/
private boolean setColumnWidth( TableColumnModel columnModel, int viewColumn, int width )
    {
    // Out-of-range positions and non-positive widths are rejected, so the caller can fall back to
    // the defaults.
    if ( viewColumn < 0 || width <= 0 || viewColumn >= columnModel.getColumnCount() )
	{
	return( false );
	}

    TableColumn column = columnModel.getColumn( viewColumn );

    if ( column == null )
	{
	return( false );
	}

    column.setPreferredWidth( width );

    return( true );
    }

/**************************************************************************
 * Make a string containing the column order, comma-delimited.
 *
 * @return	the string of column numbers
 *************************************************************************/
private String makeColumnOrderString()
    {
    String columnOrder = "";

    for ( int col = 0; col < NUM_COLUMNS; ++col )
	{
	if ( col > 0 )
	    {
	    columnOrder += ",";
	    }

	// This builds the same format that setColumnOrder reads. For example, a table showing Date,
	// Billed, Time, Note gives "0,2,1,3".
	columnOrder += taDetails.convertColumnIndexToModel( col );
	}

    return( columnOrder );
    }

/**************************************************************************
 * Set column widths from properties.
 *
 * @return	true if it succeeds
 *************************************************************************/
private boolean setColsFromProps( )
    {
    try
	{
	// The *_COL constants are used here as view positions, not model columns, matching how
	// saveMyColumnInfo reads the widths back. A zero or negative stored width makes this return
	// false, and the defaults then overwrite all four widths.
	if ( ! setColumnWidth( myColumnModel, DATE_COL, ttProps.detailsDateColWidth ) )
	    {
	    return( false );
	    }

	if ( ! setColumnWidth( myColumnModel, TIME_COL, ttProps.detailsTimeColWidth ) )
	    {
	    return( false );
	    }

	if ( ! setColumnWidth( myColumnModel, NOTE_COL, ttProps.detailsNoteColWidth ) )
	    {
	    return( false );
	    }

	if ( ! setColumnWidth( myColumnModel, BILL_COL, ttProps.detailsBillColWidth ) )
	    {
	    return( false );
	    }

	return( true );
	}
    catch ( Exception exp )
        {
        MainFrame.debugOut( "Exception in DateDetailsPanel.setColsFromProps: " + exp );
        return( false );
        }
    }

/**************************************************************************
 * Remember the column information.
 *************************************************************************/
void saveMyColumnInfo()
    {
    ttProps.detailsColOrder = makeColumnOrderString( );
    ttProps.detailsPanelSortAscending = sortAscending;
    
    // The widths are read by view position, so each one belongs to whatever column currently sits
    // there. This mirrors setColsFromProps.
    TableColumn column = myColumnModel.getColumn( DATE_COL );
    if ( column != null )
        {
        ttProps.detailsDateColWidth = column.getPreferredWidth( );
        }
    column = myColumnModel.getColumn( TIME_COL );
    if ( column != null )
        {
        ttProps.detailsTimeColWidth = column.getPreferredWidth( );
        }
    column = myColumnModel.getColumn( NOTE_COL );
    if ( column != null )
        {
        ttProps.detailsNoteColWidth = column.getPreferredWidth( );
        }
    column = myColumnModel.getColumn( BILL_COL );
    if ( column != null )
        {
        ttProps.detailsBillColWidth = column.getPreferredWidth( );
        }
    }

/**************************************************************************
 * Get the correct row for the display, based on whether we are sorted by
 * ascending or descending.
 *
 * @param       row     the model row index
 *
 * @return      the view row index
 *************************************************************************/
private int getDisplayRow( int row )
    {
    return ( getDisplayRow( row, false ) );
    }

/**************************************************************************
 * Get the correct row for the display, based on whether we are sorted by
 * ascending or descending.  The result is clamped to the instance list.
 *
 * @param       row     the model row index
 * @param	doDebug		not used
 *
 * @return      the view row index
 *************************************************************************/
private int getDisplayRow( int row, boolean doDebug )
    {
    // Descending order is a mirror of the model order, so the same call converts a model index to
    // a view row and back again. For example, with 5 entries and descending order, row 0 maps to 4
    // and row 4 maps to 0.
    int retval = sortAscending ? row
                     : curProjInfo.getInstanceList().size() - 1 - row;
    // The result is clamped to the instance list, so a row past either end maps to the first or
    // last entry instead of an out-of-range index.
    if ( retval < 0 )
        {
        retval = 0;
        }
    else if ( retval >= curProjInfo.getInstanceList().size() )
        {
        retval = curProjInfo.getInstanceList().size() - 1;
        }
    return( retval );
    }

/**************************************************************************
 * Set the specified row as the selected one.
 *
 * @param	selectionModelRow	The row index, in terms of the ListSelectionModel
 *				or the sort order, whichever it really is.
 * @param	saveNoteText	if true then save the note text on the old
 *				selection
 *************************************************************************/
private void setSelection( int selectionModelRow, boolean saveNoteText )
    {
    int prevSelectedRow = curSelectedRow;
    curSelectedRow = selectionModelRow;

    // The old row is repainted because the cell renderer also highlights the row equal to
    // curSelectedRow, which would otherwise stay highlighted.
    if ( prevSelectedRow > -1 && myTableModel != null )
        {
        myTableModel.fireTableRowsUpdated( prevSelectedRow, prevSelectedRow );
        }

    // The selection row is a view row, so it is mapped back to a model index before the entry is
    // looked up.
    curInstElement = curProjInfo.getInstElement( getDisplayRow( curSelectedRow, 
        true ) );

      // disable the Delete button if the selected entry is being timed
    bDeleteDate.setEnabled( ! curInstElement.isBeingTimed() );

      // disable the Add Time button if the selected entry is being timed
    bAddTime.setEnabled( ! curInstElement.isBeingTimed() );

    parentDetailsPanel.setNotesTabIndex( 1 );   // select the notes tab
    showNoteTextForSelection();
    }

/**********************************************************************************
 * Tell the Details Panel to show the note text of the selected instance.
 **********************************************************************************/
void showNoteTextForSelection()
    {
    if ( parentDetailsPanel.isDatesTabActive() )
        {
        // The parent panel is updated only while its dates tab is active. A null entry clears its
        // note display.
        if ( curInstElement == null )
            {
            parentDetailsPanel.setItemNoteText(  null, null );
            }
        else
            {
            parentDetailsPanel.setItemNoteText( 
                curInstElement.getNoteText(), curInstElement.getStringDateShort() );
            }
        }
    }

/**************************************************************************
 * The preferred width is three tenths of the parent frame's width.
 *************************************************************************/
public Dimension getPreferredSize() 
    {
    Dimension pSize = super.getPreferredSize();
    // The panel asks for three tenths of the frame width, for example 300 pixels of a 1000-pixel
    // frame. The height stays as the layout computed it.
    pSize.width = parentFrame.getSize().width * 3 / 10;
    return pSize;
    }

/**************************************************************************
 * If some item has come into, or gone out of, focus we need to
 * highlight, or unhighlight it.
 *
 * @param       e       an event object as passed in by the 
 *                      ListSelectionListener interface
 *************************************************************************/
public void valueChanged( ListSelectionEvent e )
    {
    if ( e.getSource() instanceof ListSelectionModel )
        {
        ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
        // Events are skipped while the selection is still adjusting, so setSelection runs once per
        // user change. The anchor index is the single selected row because the mode is
        // SINGLE_SELECTION.
        if ( ! selectionModel.getValueIsAdjusting() )
            {
            // item is not in transition to being selected or not
            int selectionIndex = selectionModel.getAnchorSelectionIndex();
            if ( selectionIndex > -1 )
                {
                // shift new one into focus
                setSelection( selectionIndex, true /* save note text */ );
                }
            }
        }
    }



/**************************************************************************
 * The data has changed in some way.  Refresh this panel.
 *************************************************************************/
private void handleDataChange()
{
boolean sameProject = false;
boolean sameFlatRateState = false;
ProjectInfo projInfo = parentDetailsPanel.getCurProjectInfo();
if ( projInfo != null )
    {
    sameProject = projInfo.equals( curProjInfo );
    sameFlatRateState = curProjInfo != null
	&& projInfo.isFlatRate() == curProjInfo.isFlatRate();
    }
refresh( sameProject, sameFlatRateState );

    // if it is a new day, we have to reset the new button
if ( ttData.isDayChange() )
	{
	bNewToday.setEnabled( true );
	}
}

    /******************************************************************************
    * An object we are listening to has changed.
    *
    * @param	evt	the change event object we are passed
    *****************************************************************************/
    public void stateChanged( ChangeEvent evt )
    {
	Object obj = evt.getSource();
	if ( obj instanceof TimeTrackerProperties.AllowNonbillableChangeEvent )
	    {
	    // The bill editor is rebuilt when the allow-nonbillable setting changes. A null editor is
	    // set when it is off, so the Boolean column falls back to the table's own editor.
	    makeBillCellEditor();
	    }
	else if ( obj instanceof TimeTrackerData )
	    {
	    handleDataChange();
	    }
    }
}
