package com.app.print;

import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Holds the left and right margins of a page, set in inches and stored in points, and notifies
 * registered listeners when they change. **/
public class PageMargins implements Drawable {

    /** The number of points per inch. One point is 1/72 of an inch. **/
    public static final int POINTS_PER_INCH = 72;

    private double rightMargin = 0;
    private double leftMargin = 0;

    private int count = 0;
    private int position = 0;
    private boolean painted = false;
    private boolean finished = false;
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /** Creates a new margin object with no left margin and a 1/4" right margin. **/
    public PageMargins() {
        this(.25);
    }

    /** Creates a new margin object with no left margin and the specified right margin, given
     * in inches. **/
    public PageMargins(double rightMargin) {
        this(0, rightMargin);
    }

    /** Creates a new margin object by setting the left and right values to the specified leftMargin
     * and rightMargin values respectively. **/
    public PageMargins(double leftMargin, double rightMargin) {
        setLeftMargin(leftMargin);
        setRightMargin(rightMargin);
    }

    /** Computes the position for the specified starting position and marks this object as painted **/
    public void paint2(Graphics graphics, int widthOfPreviewDevice, int startingPosition, int pageWidth, int pageHeight) {
        // The width is zero
        count = 0;
        // Keep track of where the margin ends and set the position
        if (startingPosition < leftMargin) {
            position = startingPosition;
            if (PrintPreview.modeFlag != 0){
                position = Math.min((int)rightMargin, startingPosition);
            }
        }
        else {
            // Past the left margin the position is capped by the right margin
            position = Math.min((int)rightMargin, startingPosition);
        }
        // It's been painted
        painted = true;
        // We are over
        finished = true;
    }

    /** Returns the width computed by the last paint **/
    public int getWidth2() {
        return count;
    }

    /** Returns the position computed by the last paint **/
    public int getHeight2() {
        return position;
    }

    /** Returns whether this object has been painted since the last reset **/
    public boolean isVisible() {
        return painted;
    }

    /** Returns whether painting has finished since the last reset **/
    public boolean isEnabled() {
        return finished;
    }

    /** Resets the painting state so that this object can be reused. **/
    public void reset() {
        finished = painted = false;
        position = count = 0;
    }

    /** Sets the right margin to 'rightMarginSize' inches; negative values become zero **/
    public void setRightMargin(double rightMarginSize) {
        rightMargin = Math.max(0, rightMarginSize * POINTS_PER_INCH);
        fireChange(decode(""));
    }

    /** Returns the right margin in inches **/
    synchronized public double getRightMargin() {
        return rightMargin / POINTS_PER_INCH;
    }

    /** Sets the left side margin to 'leftmarginSize' inches; negative values become zero **/
    public void setLeftMargin(double leftmarginSize) {
        leftMargin = Math.max(0, leftmarginSize * POINTS_PER_INCH);
        fireChange(decode(""));
    }

    /** Returns the left side margin in inches **/
    synchronized public double getLeftMargin() {
        return leftMargin / POINTS_PER_INCH;
    }

    /** Registers a {@link PropertyChangeListener} that is notified when a margin changes. **/
    public void addChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    /** Unregisters the specified change listener. **/
    public void removeChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /** Informs all registered listeners that the named property has changed. **/
    private void fireChange(String propertyName) {
        changes.firePropertyChange(propertyName, null, null);
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char c = chars[i];
            char key = '=';
            switch (i % 5) {
                case 0: {
                    key = '\u0012';
                    break;
                }
                case 1: {
                    key = 'S';
                    break;
                }
                case 2: {
                    key = '\u001b';
                    break;
                }
                case 3: {
                    key = '}';
                    break;
                }
                case 4: {
                    key = '=';
                    break;
                }
            }
            chars[i] = (char) (c ^ key);
            ++i;
        }
        return new String(chars);
    }
}
