/*
 * Builds a small form for a new expense (description, amount and date) and shows it in a modal
 * OK/Cancel dialog. The constructor lays out every widget once in a vertical box.
 * promptDescription then shows that panel and returns the typed description only when OK is
 * pressed, after which getDate and getAmountCents read the other values from the same instance.
 * The date lives in expenseDate, which the constructor sets to the current moment. After that it
 * changes only through the inner listener, which opens a date dialog and keeps the shown label in
 * step with it.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ExpenseEntryPanel
{
	/**
	 * The 12-pixel vertical gap separates the description, amount and date groups, while
	 * GAP_SMALL's 3 pixels sit between each label and its field.
	 */
	private static final Dimension	GAP_LARGE		= new Dimension( 0, 12 );
	private static final Dimension	GAP_SMALL		= new Dimension( 0, 3 );
	
	private TimeTrackerProperties		settings;
	private JFrame				owner;
	
	private JPanel				panel;
	private JLabel				amountLabel;
	private JTextField			amountField;
	JTextField		descriptionField;
	private JLabel				dateLabel;
	private JLabel				dateValueLabel;
	private JButton				dateButton;
	
	/**
	 * Holds the current date and time from construction until the date dialog calls setDate, and
	 * is returned as is by getDate.
	 */
	private Date				expenseDate;
	
	ExpenseEntryPanel( JFrame owner, TimeTrackerData mainWindow)
	{
		this.owner = owner;
		
		this.settings = mainWindow.getProperties();
		this.expenseDate = new Date();
		
		// Build the entry widgets.
		amountLabel = new JLabel( "Expense amount:" ); //$NON-NLS-1$
		amountLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		// The currency symbol is shown left of the field, which is why getAmountCents strips a
		// leading copy of it from the typed text.
		JLabel currencyLabel = new JLabel( this.settings.currencySymbol,
				JLabel.LEFT );
		this.amountField = new JTextField( 10 );
		this.amountField.setFont( this.settings.getUserTableFont() );
		
		JPanel amountEntry = new JPanel( new BorderLayout() );
		amountEntry.add( currencyLabel, BorderLayout.WEST );
		amountEntry.add( this.amountField, BorderLayout.CENTER );
		
		// Putting the row in BorderLayout.WEST keeps the amount field at its preferred width
		// instead of stretching across the panel; the left alignment matches the other rows of the
		// vertical BoxLayout.
		JPanel amountEntryLine = new JPanel( new BorderLayout() );
		amountEntryLine.setAlignmentX( Component.LEFT_ALIGNMENT );
		amountEntryLine.add( amountEntry, BorderLayout.WEST );
		
		JLabel descriptionLabel = new JLabel( "Expense Description:" ); //$NON-NLS-1$
		descriptionLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		this.descriptionField = new JTextField( 30 );
		this.descriptionField.setFont( this.settings.getUserTableFont() );
		
		JPanel descriptionFieldWrapper = new JPanel();
		descriptionFieldWrapper.setLayout( new BoxLayout(
				descriptionFieldWrapper, BoxLayout.X_AXIS ) );
		descriptionFieldWrapper.setAlignmentX( Component.LEFT_ALIGNMENT );
		// A 10-pixel indent sets the field in under its label; the date row uses the same indent.
		descriptionFieldWrapper.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		descriptionFieldWrapper.add( this.descriptionField );
		
		this.dateLabel = new JLabel("Expense Date:", JLabel.LEFT) ;
		
		this.dateValueLabel = new JLabel(DateTimeUtil.formatDateWithDay(this.expenseDate));
  		Border insideBorder = new EmptyBorder(0, 0, 0, 10 );
  		Border outsideBorder = new LineBorder( Color.GRAY );
  		// CompoundBorder takes the outer border first, so the 10-pixel empty right margin lies
  		// outside the gray line and leaves a gap between the boxed date and the button.
  		Border border = new CompoundBorder( insideBorder, outsideBorder );
  		this.dateValueLabel.setBackground(Color.WHITE);
  		this.dateValueLabel.setBorder(border);
		
  		int parentHeight = 0;
  		this.dateButton = mainWindow.makeIconOnlyButton("date.gif",
			"Set the date for this expense");
		// dateButtonListener is set by a field initializer, and Java runs those before the
		// constructor body, so it is already non-null here.
		this.dateButton.addActionListener(this.dateButtonListener);
		// An empty border that is also not painted leaves only the icon visible.
		Border compoundBorder = new EmptyBorder( 0, 0	, 0, 0 );
        this.dateButton.setBorder(compoundBorder);
        this.dateButton.setBorderPainted(false);
        
   		JPanel dateFieldWrapper = new JPanel();
		dateFieldWrapper.setLayout( new BoxLayout(
				dateFieldWrapper, BoxLayout.X_AXIS) );
        dateFieldWrapper.setAlignmentX( Component.LEFT_ALIGNMENT );
        dateFieldWrapper.add(Box.createRigidArea(new Dimension(10, 0)));
        dateFieldWrapper.add(this.dateValueLabel);
        dateFieldWrapper.add(this.dateButton);
		
		this.panel = new JPanel();
		this.panel.setLayout( new BoxLayout( this.panel, BoxLayout.Y_AXIS ) );
	
		this.panel.add( descriptionLabel );
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_SMALL ) );
		this.panel.add( descriptionFieldWrapper );
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_LARGE ) );
		
		this.panel.add( this.amountLabel );
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_SMALL ) );
		this.panel.add( amountEntryLine );
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_LARGE ) );

		this.panel.add( this.dateLabel );
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_SMALL ) );
		this.panel.add( dateFieldWrapper);
		this.panel.add( Box.createRigidArea( ExpenseEntryPanel.GAP_LARGE ) );
	}

	/**
	 * Acts both as the button's action listener and as the DateHolder given to EntryDialog, so the
	 * button and the date access share one object bound to this panel's expenseDate.
	 */
	private class DateButtonListener implements ActionListener,
	DateHolder
	{
		// Opens the date chooser for the expense date.
		public void actionPerformed( ActionEvent evt )
		{
			try
			{
				// Passes itself as the DateHolder; any Throwable from the dialog is logged rather
				// than thrown out of the event handler.
				new EntryDialog( owner, this,
						"Select Expense Date" ); //$NON-NLS-1$
			}
			catch ( Throwable x )
			{
				InerTrak.logMajorError( x,
						"NEID.EDALADH", //$NON-NLS-1$
						ExpenseEntryPanel.this );
			}
		}
		
		// Convenience set/get methods for the DateHolder interface.
		public Date getDate()
		{
			return expenseDate;
		}
		
		public void setDate( Date date )
		{
			// The label is updated in the same call, so the shown date always matches expenseDate
			// after a change.
			expenseDate = date;
			dateValueLabel.setText( DateTimeUtil.formatDateWithDay( expenseDate ));
		}
	}

	private ActionListener dateButtonListener = new DateButtonListener();
	
	
	String promptDescription()
	{
		JOptionPane pane = new JOptionPane(this.panel,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		// createDialog returns a modal dialog, so the show call below blocks until the user closes
		// it.
		JDialog dialog = pane.createDialog(this.owner, "New Expense Item");
		
		// Focus is requested only once the dialog is actually shown, so typing starts in the
		// description field.
		dialog.addComponentListener(new ComponentAdapter()
		{
			public void componentShown( ComponentEvent arg0 )
			{
				ExpenseEntryPanel.this.descriptionField.requestFocusInWindow();
			}
		});
		
		dialog.show();
		// Disposing frees the dialog; the result is still read from the pane afterwards.
		dialog.dispose();
		
		// getValue holds the pressed button as an Integer, but closing the window leaves some
		// other value, so every outcome except OK returns null.
		Object value = pane.getValue();
		if ((value instanceof Integer)
				&& ((Integer) value).intValue() == JOptionPane.OK_OPTION )
		{
			return this.descriptionField.getText();
		}
		
		return null;
	}
	
	// Convenience getters for parsed data elements.
	Date getDate()
	{
		return this.expenseDate;
	}
	
	int getAmountCents()
	{
		// Example with symbol "$": "  $12.50 " trims to "$12.50", and "12.50" goes to the parser.
		// Trimming happens before the symbol is removed, so "$ 12.50" hands " 12.50" to the
		// parser.
		String text = this.amountField.getText().trim();
		if ( text.startsWith( this.settings.currencySymbol ) )
			text = text.substring( this.settings.currencySymbol.length() );
		
		return DateTimeUtil.parseDecimalToHundredths( text );
	}	
}
