/*
 * Collects a description, an amount and a date for a new expense item. The constructor builds the
 * panel once, with the date set to the moment of construction. The calendar button opens a
 * DateChooserDialog with an inner object that is both the button's listener and the DateHolder
 * through which the date is read and written. showMe shows a modal OK/Cancel dialog and returns
 * the description or null, and getAmount and getDate read the entered values afterwards.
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
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Asks for the details associated with a new expense item:
 * 
 * -- Description
 * -- The expense date (default to today)
 * -- The expense amount
 */
public class NewExpenseItemDialog
{

  // Attributes ______________________________________________________________________________________

  private static final Dimension bigVertSpace = new Dimension(0, 12);
  private static final Dimension smallVertSpace = new Dimension(0, 3);

  // Components ______________________________________________________________________________________

  private TimeTrackerProperties ttProps;
  private JFrame parentFrame;
  private JPanel mainPanel;

  private JLabel              lAmount;
  private JTextField          tfAmount;
  private JTextField          tfName;

  private JLabel lExpenseDateLabel;
  private JLabel lExpenseDate;
  private JButton bSetExpenseDate;

  private Date                expenseDate;

  /**
   * One object serves as the button's listener and as the holder handed to the chooser, so the
   * chooser works on this dialog's expenseDate through getDate and setDate.
   */
  private class ExpenseDateActionListenerAndDateHolder implements ActionListener, DateHolder {
    public void actionPerformed(ActionEvent e) {
      try {
        // The chooser is given this object as its DateHolder rather than returning a value here.
        new DateChooserDialog(NewExpenseItemDialog.this.parentFrame, this, "Select Expense Date");
      }
      catch (Throwable th) {
        InerTrak.logMajorError(th, "NEID.EDALADH", NewExpenseItemDialog.this);
      }
    }

    public Date getDate() {
      return NewExpenseItemDialog.this.expenseDate;
    }

    /**
     * Updates the field and the label together, so the shown text matches the date getDate
     * returns.
     */
    public void setDate(Date newDate) {
    	NewExpenseItemDialog.this.expenseDate = newDate;
    	NewExpenseItemDialog.this.lExpenseDate.setText(TimeMgmt.dateToDayDateString(NewExpenseItemDialog.this.expenseDate));
    }
  };

  /**
   * Created during field initialization, before the constructor body runs, so it is ready when the
   * calendar button is wired.
   */
  private ActionListener setDateListener = new ExpenseDateActionListenerAndDateHolder();

  // Constructor _____________________________________________________________________________________

  NewExpenseItemDialog(JFrame parentFrame, TimeTrackerData ttData)
  {
    this.parentFrame = parentFrame;
    ttProps = ttData.getProperties();

    // Defaults to now, including the current time of day, until another date is set.
    expenseDate = new Date();
    
    // Set up the prompt for the expense amount  ------------------------------------------------

    lAmount = new JLabel("Expense amount:");
    lAmount.setAlignmentX(Component.LEFT_ALIGNMENT);

    JLabel lSymbol = new JLabel(ttProps.currencySymbol, SwingConstants.LEFT);

    tfAmount = new JTextField(10);
    tfAmount.setFont(ttProps.getUserTableFont());

    JPanel rateFieldPanel = new JPanel(new BorderLayout());
    rateFieldPanel.add(lSymbol,   BorderLayout.WEST);
    rateFieldPanel.add(tfAmount, BorderLayout.CENTER);

    JPanel amountPanel = new JPanel(new BorderLayout());
    amountPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Placing the field panel at WEST keeps the amount field at its preferred 10-column width.
    amountPanel.add(rateFieldPanel, BorderLayout.WEST);

    // Set up the prompt for the description ----------------------------------------------------

    JLabel lName = new JLabel("Expense Description:");
    lName.setAlignmentX(Component.LEFT_ALIGNMENT);

    tfName = new JTextField(30);
    tfName.setFont(ttProps.getUserTableFont());

    JPanel nameFieldPanel = new JPanel();
    nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
    nameFieldPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameFieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    nameFieldPanel.add(tfName);
    
    // set up the prompt for the date -----------------------------------------------------------
    
    lExpenseDateLabel = new JLabel("Expense Date:", SwingConstants.LEFT);
    
    lExpenseDate = new JLabel(TimeMgmt.dateToDayDateString(expenseDate));
    lExpenseDate.setBackground(Color.WHITE);
    // The empty outer border adds 10 pixels outside the gray line on the right, separating the
    // date text from the calendar button.
    lExpenseDate.setBorder(
        new CompoundBorder(
        		new EmptyBorder(0, 0, 0, 10),
                new LineBorder(Color.GRAY)));

    
    int calButtonBottomSpace = 0;

    bSetExpenseDate = ttData.makeIconOnlyButton("date.gif",
    	"Set the date for this expense");

    bSetExpenseDate.addActionListener(setDateListener);
    // Removing the button's border and its painting leaves only the icon visible next to the date.
    bSetExpenseDate.setBorder(new EmptyBorder(0, 0, 0, 0));
    bSetExpenseDate.setBorderPainted(false);
    
    JPanel datePanel = new JPanel();
    datePanel.setLayout(new BoxLayout(datePanel, BoxLayout.X_AXIS));
    datePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    datePanel.add(Box.createRigidArea(new Dimension(10, 0)));
    datePanel.add(lExpenseDate);
    datePanel.add(bSetExpenseDate);
    
    // Finally, assemble everything into the main panel -----------------------------------------

    mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

    // Rows run description, amount, date, so the description field that gets focus is at the top.
    mainPanel.add(lName);
    mainPanel.add(Box.createRigidArea(smallVertSpace));
    mainPanel.add(nameFieldPanel);
    mainPanel.add(Box.createRigidArea(bigVertSpace));
    mainPanel.add(lAmount);
    mainPanel.add(Box.createRigidArea(smallVertSpace));
    mainPanel.add(amountPanel);
    mainPanel.add(Box.createRigidArea(bigVertSpace));
    mainPanel.add(lExpenseDateLabel);
    mainPanel.add(Box.createRigidArea(smallVertSpace));
    mainPanel.add(datePanel);
    mainPanel.add(Box.createRigidArea(bigVertSpace));
    
  }

  // Methods _________________________________________________________________________________________

  String showMe()
  {
    JOptionPane optionPane = new JOptionPane(
      mainPanel,
      JOptionPane.PLAIN_MESSAGE,
      JOptionPane.OK_CANCEL_OPTION);

    JDialog dialog = optionPane.createDialog(parentFrame, "New Expense Item");

    dialog.addComponentListener(new ComponentAdapter() {
        // This gets invoked each time the dialog is made visible.
        public void componentShown(ComponentEvent ce) {
          // Focus goes to the description field each time the dialog is shown.
          tfName.requestFocusInWindow();
        }
      });

    dialog.show();
    
    Object retval = optionPane.getValue();
    // Only the OK button yields the Integer OK_OPTION; any other outcome returns null and the
    // entered values are not used by this method.
    if (retval instanceof Integer && ((Integer)retval).intValue() == JOptionPane.OK_OPTION) {
      return tfName.getText();
    }
    else {
      return null;
    }
  }

  Date getDate() {
	  // Returns the stored Date object itself, so a caller that changes it changes this dialog's
	  // date as well.
	  return expenseDate;
  }
  
  int getAmount()
  {
    String rateStr = tfAmount.getText().trim();

    // Example: with symbol "$", " $12.99 " becomes "12.99" before parsing, while "12.99" without a
    // symbol passes through unchanged.
    if (rateStr.startsWith(ttProps.currencySymbol)) {
      // The user included a currency symbol; clean that up first.
      rateStr = rateStr.substring(ttProps.currencySymbol.length());
    }

    return TimeMgmt.moneyStrToNum(rateStr);
  }
}
