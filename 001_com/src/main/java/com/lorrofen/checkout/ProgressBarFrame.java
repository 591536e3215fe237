package com.lorrofen.checkout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

 /**
  * Window with a determinate progress bar running from 0 to maxProgress.
  */
 final class ProgressBarFrame extends JFrame implements KrmConstants {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 250;
    private static final int CLOSE_OPERATION = javax.swing.JFrame.DO_NOTHING_ON_CLOSE;
    private static final int INITIAL_PROGRESS = 1;

    private int maxProgress;

    private JProgressBar progressBar;
    private JLabel messageLabel;
    private JButton cancelButton;


    ProgressBarFrame ( Dimension screenSize, ImageIcon icon, String cancelButtonText, int
       maxProgress ) {
       // Assigned before buildLayout, which sizes the progress bar from it.
       this.maxProgress = maxProgress;

       setSize ( WIDTH, HEIGHT );

       // Center the window on the screen
       int centerX = screenSize.width / 2;
       int centerY = screenSize.height / 2;
       // On a 1280x800 screen the window starts at (440, 275).
       int startX = centerX - ( WIDTH / 2 );
       int startY = centerY - ( HEIGHT / 2 );
       setLocation ( new Point ( startX, startY ) );

       // The close button does nothing, so the window has to be hidden or disposed by code.
       setDefaultCloseOperation ( CLOSE_OPERATION );

       buildLayout ( icon, cancelButtonText );
    }  // end ctor ( Dimension, ImageIcon, String, int )


    private void buildLayout ( ImageIcon icon, String cancelButtonText ) {
       messageLabel = new JLabel ( "", JLabel.CENTER );

       JPanel controlPanel = new JPanel ( new BorderLayout () );
       controlPanel.setBorder ( new EmptyBorder ( 20, 20, 30, 25 ) );

       progressBar = new JProgressBar ( 0, maxProgress );
       controlPanel.add ( BorderLayout.NORTH, progressBar );

       // The button panel is built but not added to the window
       JPanel buttonPanel = new JPanel ( new FlowLayout () );
       cancelButton = new JButton ( cancelButtonText );
       buttonPanel.add ( cancelButton );

       JPanel messagePanel = new JPanel ( new BorderLayout () );
       messagePanel.add ( BorderLayout.NORTH, messageLabel );
       messagePanel.add ( BorderLayout.CENTER, controlPanel );

       JPanel allPanels = new JPanel ( new BorderLayout () );
       allPanels.setBorder ( new EmptyBorder ( 10, 10, 10, 20 ) );
       allPanels.add ( BorderLayout.NORTH, new JLabel ( icon ) );
       allPanels.add ( BorderLayout.CENTER, messagePanel );

       getContentPane ().add ( allPanels );
    }  // end buildLayout ( ImageIcon, String )


    // Reflect new status message
    void setMessage ( String msg ) {
       messageLabel.setText ( msg );
    }  // end setMessage ( String )


    // Increment the progress bar, reflect new status message
    void step ( String msg ) {
       increment ();

       setMessage ( msg );
    }  // end step ( String )


    // Reset the progress bar to zero
    void reset () {
       progressBar.setValue ( 0 );
    }  // end reset ( void )


    void increment () {
       // A JProgressBar keeps its value within its range, so steps past maxProgress leave the bar
       // at full.
       progressBar.setValue ( progressBar.getValue () + 1 );
    }  // end increment ( void )
}  // end class ProgressBarFrame
