/*
 * Builds a dialog that asks the user to resolve a field changed both locally and remotely. Each
 * value appears on its own button, with an "Apply to all" checkbox and a "Stop the Sync" option.
 * The constructor lays out the panel, showMe wraps it in a JOptionPane dialog and returns
 * USE_LOCAL, USE_REMOTE or STOP_SYNC, and isApplyToAll reads the checkbox afterwards. Only the two
 * value buttons change buttonPressed, so the option button or closing the window leaves the
 * default STOP_SYNC.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class SyncAlert
{
   /**
    * Values longer than this many characters are cut short on the buttons.
    */
   private final static int   MAX_LABEL_LEN     = 30;

   /**
    * These are the result codes returned by showMe.
    */
   final static int           USE_LOCAL         = -1;
   final static int           STOP_SYNC         = 0;
   final static int           USE_REMOTE        = 1;

   private final JFrame       parentFrame;
   private final JPanel       mainPanel;
   private final String       windowTitle;

   JOptionPane optionPane;
   private JDialog            dialog;

   private JButton            bUseLocal;
   private JButton            bUseRemote;
   private JCheckBox          cbApplyToAll;

   private int                buttonPressed;

   /**
    * One border is shared by all instances: a raised bevel with padding around each value button.
    */
   private static Border      buttonBorder      =
      new CompoundBorder(
         new BevelBorder(BevelBorder.RAISED),
         new EmptyBorder(10,20,10,20));

   SyncAlert(TimeTrackerProperties ttProps,
             JFrame   frame,
             String   aTitle,
             String   fieldName,
             String   itemName,
             String   localValue,
             String   remoteValue)
   {
      this.parentFrame  = frame;
      this.windowTitle  = aTitle;
      this.buttonPressed= STOP_SYNC; // if they X out, just stop the sync like the "Stop the Sync" button.

      JLabel topLabel1 = new JLabel("The " + fieldName + " for " + itemName);
      JLabel topLabel2 = new JLabel("has been changed both locally and on the iPhone.");
      JLabel topLabel3 = new JLabel("Please select the correct value.");

      GridBagLayout2 gridbag1       = new GridBagLayout2();
      JPanel topPanel               = new JPanel(gridbag1);
      topPanel.setBorder(new EmptyBorder(10,10,10,10));

      gridbag1.startTable(topPanel,1);
      gridbag1.centeredNext(topLabel1);
      gridbag1.centeredNext(topLabel2);
      gridbag1.centeredNext(topLabel3);

      // The button text is the value itself, truncated, so pressing a value picks it.
      bUseLocal = new JButton(truncateIfNeeded(localValue));
      bUseLocal.setFont(InerTrak.HEADER_FONT12);
      bUseLocal.setBorder(buttonBorder);
      bUseLocal.addActionListener(useLocalListener);
      JPanel localPanel = new JPanel();
      localPanel.setBorder(Utils.newTitledBorder("Local Value",10,10,10,10,ttProps.getUserHeaderFont()));
      localPanel.add(bUseLocal);

      bUseRemote = new JButton(truncateIfNeeded(remoteValue));
      bUseRemote.setFont(InerTrak.HEADER_FONT12);
      bUseRemote.setBorder(buttonBorder);
      bUseRemote.addActionListener(useRemoteListener);
      JPanel remotePanel = new JPanel();
      remotePanel.setBorder(Utils.newTitledBorder("Remote Value",10,10,10,10,ttProps.getUserHeaderFont()));
      remotePanel.add(bUseRemote);

      cbApplyToAll = new JCheckBox("Apply to all");
      JPanel applyPanel = new JPanel(new BorderLayout());
      applyPanel.setBorder(new EmptyBorder(0,10,0,10));
      applyPanel.add(cbApplyToAll,BorderLayout.WEST);

      JPanel middlePanel = new JPanel(new GridLayout(0,2,1,1));
      middlePanel.setBorder(new EmptyBorder(10,10,10,10));
      middlePanel.add(localPanel);
      middlePanel.add(remotePanel);

      mainPanel = new JPanel(new BorderLayout());
      mainPanel.setBorder(Utils.newUntitledBorder(10,10,10,10));
      mainPanel.add(topPanel,BorderLayout.NORTH);
      mainPanel.add(middlePanel,BorderLayout.CENTER);
      mainPanel.add(applyPanel,BorderLayout.SOUTH);
   } // the constructor

   /**
    * Null or empty input becomes a placeholder so a button is never blank. Anything longer than 30
    * characters keeps the first 30 plus an ellipsis, so a 35-character value shows as 33
    * characters.
    */
   String truncateIfNeeded(String str)
   {
      if (str == null || str.length() == 0)
         return "-empty-";
      else if (str.length() <= MAX_LABEL_LEN)
         return str;
      else
         return str.substring(0,MAX_LABEL_LEN) + "...";
   }

   /**
    * Read this after showMe returns; it reports the checkbox as the user left it.
    */
   boolean isApplyToAll()
   {
      return cbApplyToAll.isSelected();
   }

   /**
    * createDialog makes a modal dialog, so show blocks until a value button hides it or the user
    * closes it. The dialog is then disposed, and a new one is built on every call.
    */
   int showMe()
   {
      String[] buttonLabels = { "Stop the Sync" };

      optionPane = new JOptionPane(mainPanel,
                                   JOptionPane.QUESTION_MESSAGE,
                                   JOptionPane.DEFAULT_OPTION,
                                   null,
                                   buttonLabels);

      dialog = optionPane.createDialog(parentFrame,windowTitle);

      dialog.show();
      dialog.dispose();

      return buttonPressed;
   }

   //------------------------------------------------------------------
   // ACTION LISTENERS
   //------------------------------------------------------------------

   private ActionListener useLocalListener = new ActionListener()
   {
      // Instance field initializers run before the constructor body, so this listener is non-null
      // when the constructor wires it. dialog is set in showMe before the buttons can be pressed.
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            dialog.hide();
            buttonPressed = USE_LOCAL;
         }
         catch (Throwable th)
         {
            // Any failure is logged under a short tag rather than thrown out of the event handler.
            InerTrak.logMajorError(th,"SA.uLL");
         }
      }
   };

   private ActionListener useRemoteListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            dialog.hide();
            buttonPressed = USE_REMOTE;
         }
         catch (Throwable th)
         {
            InerTrak.logMajorError(th,"SA.uRL");
         }
      }
   };

} // SyncAlert
