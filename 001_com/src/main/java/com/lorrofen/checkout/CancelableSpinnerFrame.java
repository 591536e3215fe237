/*
 * Shows a fixed 510 by 300 window, centered on the given screen size, holding an icon, a message,
 * an indeterminate progress bar, a status line and a cancel button. The frame becomes visible as
 * soon as the constructor finishes, so the setters below change text on a window already on
 * screen. Pressing the button calls the controller's cancelStartup, and anything that call throws
 * is swallowed inside the listener.
 */
package com.lorrofen.checkout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

final class CancelableSpinnerFrame extends JFrame implements KrmConstants {
   private static final int WIDTH = 510;
   private static final int HEIGHT = 300;

   private JLabel messageLabel;
   private JLabel statusLabel;
   private JButton cancelButton;

   /**
    * Receives cancelStartup when the button is pressed; the frame uses it for nothing else.
    */
   private final KrmClientController worker;  // Used for handling cancel operation


   CancelableSpinnerFrame (KrmClientController worker, Dimension screenSize, ImageIcon icon, String message) {
      this.worker = worker;
      setSize (WIDTH, HEIGHT);

      int centerX = screenSize.width / 2;
      int centerY = screenSize.height / 2;

      // Clamping at zero keeps the top-left corner on screen when the screen is smaller than the
      // window; with a 400-pixel-wide screen, 200 - 255 = -55 becomes 0.
      int startX = Math.max (0, centerX - (WIDTH / 2));
      int startY = Math.max (0, centerY - (HEIGHT / 2));
      setLocation (new java.awt.Point (startX, startY));

      messageLabel = new JLabel (message, JLabel.CENTER);
      statusLabel = new JLabel ("", JLabel.CENTER);

      JPanel progress = new JPanel (new BorderLayout ());
      progress.setBorder (new EmptyBorder (30, 100, 20, 100));

      JProgressBar active = new JProgressBar ();
      // Indeterminate mode animates without a value, so no caller has to report progress.
      active.setIndeterminate (true);
      progress.add (BorderLayout.NORTH, active);

      JPanel messagePanel = new JPanel (new BorderLayout ());
      messagePanel.setBorder (new EmptyBorder (10, 0, 0, 0));

      messagePanel.add (BorderLayout.NORTH, messageLabel);
      messagePanel.add (BorderLayout.CENTER, progress);
      messagePanel.add (BorderLayout.SOUTH, statusLabel);

      JPanel allPanels = new JPanel (new BorderLayout ());
      allPanels.add (BorderLayout.NORTH, messagePanel);

      JPanel buttonPanel = new JPanel (new FlowLayout ());
      cancelButton = new JButton ("Cancel");
      // The cancelListener field initializer has already run before this constructor body, so the
      // listener added here is not null.
      cancelButton.addActionListener (cancelListener);
      buttonPanel.add (cancelButton);

      JPanel mainPanel = new JPanel (new BorderLayout ());
      mainPanel.setBorder (new EmptyBorder (10, 0, 10, 0));

      mainPanel.add (BorderLayout.NORTH, new JLabel (icon));
      mainPanel.add (BorderLayout.CENTER, allPanels);
      mainPanel.add (BorderLayout.SOUTH, buttonPanel);

      getContentPane ().add (mainPanel);
      setVisible (true);
   }  // end CancelableSpinnerFrame (KrmClientController, Dimension, ImageIcon, String)


   private ActionListener cancelListener = new ActionListener () {
      public void actionPerformed (ActionEvent e) {
         // Catching Throwable means a failure in cancelStartup leaves the window open with no
         // error shown.
         try {
            onCancel ();
         }
         catch ( Throwable ex ) {}
      }  // end actionPerformed (ActionEvent)
      };  // end inline instance of ActionListener


   private void onCancel () {
      worker.cancelStartup ();
   }  // end onCancel ( void )


   void setMessage (String msg) {
      // A null message clears the label instead of being passed on.
      if ( msg == null ) {
         msg = "";
      }  // end if

      messageLabel.setText (msg);
   }  // end setMessage (String)


   void setCancelText (String msg) {
      // Unlike the other setters, null leaves the button's current text unchanged.
      if ( msg == null ) {
         return;
      }  // end if

      cancelButton.setText (msg);
   }  // end setCancelText (String)


   void setStatusText (String msg) {
      if ( msg == null ) {
         msg = "";
      }  // end if

      statusLabel.setText (msg);
   }  // end setStatusText (String)


   /**
    * Shows the number in decimal in the status line, so 42 appears as "42".
    */
   void setStatusValue (int status) {
      setStatusText (String.valueOf (status));
   }  // end setStatusValue (int)
}  // end class CancelableSpinnerFrame
