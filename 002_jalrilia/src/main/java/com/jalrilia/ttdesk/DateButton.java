package com.jalrilia.ttdesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
    Given an intial date, this button brings up a DateChooserDialog to allow the user
    to edit the date.
*/
class DateButton extends com.jalrilia.ttdesk.ChangeableButton implements DateHolder
{
    private Date myDate;
    private ChangeListener changeListener;
    private JFrame parentFrame;
    private String chooserTitle;
    
    // No icon is set, so the icon branch in the constructor is not used.
    private final ImageIcon myIcon = null;
    
    /**
     * Throwables are logged rather than thrown into the Swing event thread.
     */
    private ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                showChooseDate();
            } catch (Throwable th) {
                InerTrak.logMajorError(th, "DB.bL", DateButton.this);
            }
        }
    };
    
    
    DateButton(ChangeListener changeListener_p, JFrame parentFrame_p, String chooserTitle_p) {
        super("", null, null, true);
        changeListener = changeListener_p;
        parentFrame = parentFrame_p;
        // Starts at midnight of today, so getDate returns midnight until the date is changed.
        myDate = TimeMgmt.dateToMidnight(new Date());
        chooserTitle = chooserTitle_p;
        setText(TimeMgmt.dateToDayDateString(myDate));
        if (myIcon != null) {
            setIcon(myIcon);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
        }
        setToolTipText(chooserTitle_p);
        addMouseListener(new TimeTrackerData.SquareButtonMouseListener(this));
        addActionListener(buttonListener);
    }

    /**
    Gets Midnight of the date that this button is currently set to.
    */
    public Date getDate() { return myDate; }
    
    /**
    Sets this button to the given new date, and calls for the change listener to act on that.
    */
    public void setDate(Date newDate) { setDate(newDate, true); }
    
    /**
     * With doCallBack false the label and date update but changeListener is not called, so the
     * listener can set the date itself without triggering itself again. A true value needs a
     * non-null changeListener.
     */
    void setDate(Date newDate, boolean doCallBack) {
        myDate = TimeMgmt.dateToMidnight(newDate);
        setText(TimeMgmt.dateToDayDateString(myDate));
        if (doCallBack) {
            ChangeEvent cevt = new ChangeEvent(this);
            changeListener.stateChanged(cevt);
        }
    }
    
    /**
     * Redraws the label from the stored date without calling the listener.
     */
    void reShowLabel() { setText(TimeMgmt.dateToDayDateString(myDate)); }
    
    private void showChooseDate() {
        // The chooser's panel calls setDate(Date) on this button, which calls changeListener.
        new DateChooserDialog(parentFrame, this, chooserTitle);
    }
} // end of DateButton
