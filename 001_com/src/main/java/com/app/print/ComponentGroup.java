/*
 * Paints a list of Drawable items one after another into a shared area, resuming across calls.
 * paint2 draws the item at index, copies its size and two status flags into its own fields, and
 * advances index when that item reports both flags set. getWidth2, getHeight2, isVisible and
 * isEnabled then report that result, so a caller can drive the whole group as one Drawable
 * spanning several calls. reset rewinds to the first item, and every list change goes through
 * setItems, which notifies listeners. The attribute methods read per-page values from engine, with
 * PageLayout.instance as fallback.
 */
package com.app.print;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Vector;

public class ComponentGroup extends PageableComponent {
  /**
   * Replaced, not copied, by setItems, so the group paints from the caller's Vector.
   */
  private Vector items = new Vector();
  /**
   * Position of the next item to paint; paint2 advances it and reset sets it back to 0.
   */
  private int index = 0;
  /**
   * While true, paint2 first calls reset on every item.
   */
  private boolean firstPass = true;
  private int width = 0;
  private int height = 0;
  /**
   * valid and done mirror the last painted item's isVisible and isEnabled; with index past the
   * end, both are set to mark the group finished.
   */
  private boolean valid = false;
  private boolean done = false;

  public void setItems(Vector components) {
    items = components;
    // Passing null for both old and new values still reaches listeners, since
    // PropertyChangeSupport suppresses only events whose values are equal and non-null.
    fireChange2(decryptString(""));
  }

  public synchronized Vector getItems() {
    return items;
  }

  public void clear() {
    setItems(new Vector());
  }

  public synchronized Vector addItem(Drawable component) {
    // A duplicate is reported on stderr and the list is returned unchanged, without firing a
    // change.
    if (items.contains(component)) {
      System.err.println(decryptString(""));
      return items;
    }
    items.addElement(component);
    // Setting the same Vector again is what fires the change event for the addition.
    setItems(items);
    return items;
  }

  public synchronized Vector setItem(Drawable component) {
    Vector newItems = new Vector();
    newItems.addElement(component);
    setItems(newItems);
    return newItems;
  }

  public ComponentGroup(Vector components) {
    this();
    setItems(components);
  }

  public ComponentGroup(Drawable component) {
    this();
    setItem(component);
  }

  public ComponentGroup() {
    clear();
  }

  /**
   * Leaves the list null, so setItems or clear must run before the group is painted or added to
   * again.
   */
  public void clearCache() {
    super.clearCache();
    items = null;
  }

  public void paint2(Graphics graphics, int x, int y, int areaWidth, int areaHeight) {
    int instance = PrintPreview.modeFlag;
    if (firstPass) {
      for (Enumeration elements =
          items.elements(); elements.hasMoreElements();
          ((Drawable) elements.nextElement()).reset()) {}
      // With modeFlag 0, the items are reset only on the first call after reset; otherwise every
      // call resets them again.
      if (instance == 0) {
        firstPass = false;
      }
    }
    while (true) {
      // Past the last item the group reports a zero size with both flags set.
      if (index >= items.size()) {
        height = 0;
        width = 0;
        done = true;
        valid = true;
        return;
      }
      Drawable item = (Drawable) items.elementAt(index);
      // -1 means no paper scale; only a PageableComponent item can supply one above 0.
      double paperScale = -1;
      if (item instanceof PageableComponent) {
        paperScale = ((PageableComponent) item).getPaperScale();
      }
      if (paperScale > 0) {
        // Paint in paper units; the following items get the area in device units again
        Graphics2D g2d = (Graphics2D) graphics;
        AffineTransform oldTx = getTransform(g2d);
        Shape shape = getClip(g2d);
        scaleGraphics2(g2d, paperScale, paperScale);
        // Coordinates are divided by the scale to keep the same device position; for example, x
        // 100 at scale 0.5 becomes 200.
        item.paint2(g2d, (int) (x / paperScale), (int) (y / paperScale),
            (int) (areaWidth / paperScale), (int) (areaHeight / paperScale));
        width = item.getWidth2();
        height = item.getHeight2();
        valid = item.isVisible();
        done = item.isEnabled();
        // Sizes come back in paper units and are scaled up with rounding up; for example, width
        // 301 at 0.5 gives ceil(150.5) = 151.
        width = (int) Math.ceil(width * paperScale);
        height = (int) Math.ceil(height * paperScale);
        // Restoring transform and clip keeps the scaling from carrying into later items or the
        // caller.
        restoreTransform2(g2d, oldTx);
        setClip(g2d, shape);
        if (instance != 0) {
          // With a nonzero modeFlag the item is painted again unscaled, and those results replace
          // the scaled ones.
          item.paint2(graphics, x, y, areaWidth, areaHeight);
          width = item.getWidth2();
          height = item.getHeight2();
          valid = item.isVisible();
          done = item.isEnabled();
        }
      } else {
        item.paint2(graphics, x, y, areaWidth, areaHeight);
        width = item.getWidth2();
        height = item.getHeight2();
        valid = item.isVisible();
        done = item.isEnabled();
      }
      // An item that took no space and reports both flags is passed over within the same call when
      // modeFlag is 0; with any other modeFlag the call ends here.
      if (width == 0 && height == 0 && valid && done) {
        ++index;
        if (instance != 0)
          break;
      } else
        break;
    }
    // If the last painted item reported both flags, index advances here as well.
    if (valid && done) {
      ++index;
    }
    // While items remain, done is cleared so callers see the group as unfinished even though one
    // item ended.
    if (index < items.size()) {
      done = false;
    }
  }

  /**
   * These helpers do nothing when given a null Graphics2D.
   */
  private void scaleGraphics2(Graphics2D g2d, double width, double height) {
    if (g2d != null) {
      g2d.scale(width, height);
    }
  }

  private void restoreTransform2(Graphics2D g2d, AffineTransform oldTx) {
    if (g2d != null) {
      g2d.setTransform(oldTx);
    }
  }

  private AffineTransform getTransform(Graphics2D g2d) {
    if (g2d != null) {
      return g2d.getTransform();
    }
    return null;
  }

  private void setClip(Graphics2D g2d, Shape clip) {
    if (g2d != null) {
      g2d.setClip(clip);
    }
  }

  private Shape getClip(Graphics2D g2d) {
    if (g2d != null) {
      return g2d.getClip();
    } else {
      return null;
    }
  }

  public int getWidth2() {
    return width;
  }

  public int getHeight2() {
    return height;
  }

  public boolean isVisible() {
    return valid;
  }

  public boolean isEnabled() {
    return done;
  }

  /**
   * Clears the results and rewinds to the first item; the items themselves are reset by the next
   * paint2 through firstPass.
   */
  public void reset() {
    done = false;
    valid = false;
    height = 0;
    width = 0;
    index = 0;
    firstPass = true;
  }

  private java.beans.PropertyChangeSupport changeSupport4 =
      new PropertyChangeSupport(this);

  /**
   * Add a PropertyChangeListener to the listener list. The listener is
   * registered for all properties.
   * 
   * @param listener The PropertyChangeListener to be added
   */
  public void addPropertyChangeListener(
      java.beans.PropertyChangeListener listener) {
    changeSupport4.addPropertyChangeListener(listener);
  }

  /**
   * Remove a PropertyChangeListener from the listener list. This removes a
   * PropertyChangeListener that was registered for all properties.
   * 
   * @param listener The PropertyChangeListener to be removed
   */
  public void removePropertyChangeListener(
      java.beans.PropertyChangeListener listener) {
    changeSupport4.removePropertyChangeListener(listener);
  }

  /**
   * Report a change to registered listeners.
   * 
   * @param name The property that changed
   */
  private void fireChange2(String name) {
    changeSupport4.firePropertyChange(name, null, null);
  }

  final long getLayoutId() {
    return -2943723732452240L;
  }

  final Object getTopAttribute(int pageIndex) {
    Object result;
    // When PageLayout.isCheckPassed is false, each attribute method returns a fixed value.
    // Otherwise engine's per-page value is used, and PageLayout.instance supplies it when engine
    // returns null.
    if (!PageLayout.isCheckPassed()) {
      return decryptString("");
    } else if (engine.getHeaderLeft(pageIndex) != null) {
      result = engine.getHeaderLeft(pageIndex);
    } else {
      result = PageLayout.instance.getHeaderLeft(pageIndex);
    }
    return result;
  }

  /**
   * Reads the header center value with the same fallback order as getTopAttribute.
   */
  final Object getLeftAttribute(int pageIndex) {
    Object result;
    if (!PageLayout.isCheckPassed()) {
      return decryptString("");
    } else if (engine.getHeaderCenter(pageIndex) != null) {
      result = engine.getHeaderCenter(pageIndex);
    } else {
      result = PageLayout.instance.getHeaderCenter(pageIndex);
    }
    return result;
  }

  final Object getBottomAttribute(int pageIndex) {
    Object result;
    if (!PageLayout.isCheckPassed()) {
      return decryptString("");
    } else if (engine.getHeaderRight(pageIndex) != null) {
      result = engine.getHeaderRight(pageIndex);
    } else {
      result = PageLayout.instance.getHeaderRight(pageIndex);
    }
    return result;
  }

  final Font getPageFont(int pageIndex) {
    Font result;
    if (!PageLayout.isCheckPassed()) {
      // The fallback font is plain at 10 points; its family name goes through decryptString.
      return new Font(decryptString(""), Font.PLAIN, 10);
    } else if (engine.getHeaderFont(pageIndex) != null) {
      result = engine.getHeaderFont(pageIndex);
    } else {
      result = PageLayout.instance.getHeaderFont(pageIndex);
    }
    return result;
  }

  /**
   * Same XOR scheme as the other classes but with its own five keys.
   */
  private static String decryptString(String s) {
    char[] ac = s.toCharArray();
    int i = ac.length;
    for (int j = 0; j < i; j++) {
      char c = ac[j];
      int k;
      switch (j % 5) {
        case 0:
          k = 14;
          break;

        case 1:
          k = 43;
          break;

        case 2:
          k = 17;
          break;

        case 3:
          k = 80;
          break;

        default:
          k = 46;
          break;
      }
      ac[j] = (char) (c ^ k);
    }
    return new String(ac);
  }
}
