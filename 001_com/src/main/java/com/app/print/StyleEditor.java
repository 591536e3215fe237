/*
 * Edits an int property for JavaBeans builders. The value is held in i, shown as its number, and
 * set from text by matching one of three tags. The ComponentBeanInfo3 passed in is only stored.
 */
package com.app.print;

import java.beans.PropertyEditorSupport;

public class StyleEditor extends PropertyEditorSupport {

  protected int i;
  String as[];
  private final ComponentBeanInfo3 ComponentBeanInfo3;

  public StyleEditor(ComponentBeanInfo3 _pComponentBeanInfo3) {
    ComponentBeanInfo3 = _pComponentBeanInfo3;
    i = 0;
    as = (new String[] { decryptString(""), decryptString(""),
        decryptString("") });
  }

  public void setValue(Object obj) {
    // Accepts only an Integer; another type throws ClassCastException, and null throws
    // NullPointerException.
    i = ((Integer) obj).intValue();
  }

  public Object getValue() {
    return new Integer(i);
  }

  public String getAsText() {
    return (new Integer(i)).toString();
  }

  /**
   * A tag at index j stores j - 1, so the second tag gives 0. Unmatched text keeps i, but
   * listeners are still notified.
   */
  public void setAsText(String s) {
    for (int j = 0; j < as.length; j++) {
      if (s.equals(as[j]))
        i = j - 1;
    }
    firePropertyChange();
  }

  public String[] getTags() {
    return as;
  }

  /**
   * Returns the number as text, which reads directly as a Java int literal.
   */
  public String getJavaInitializationString() {
    return "" + getAsText() + "";
  }

  private static String decryptString(String s) {
    char[] ac = s.toCharArray();
    // The key cycle length: each position uses one of five XOR keys, picked by position mod 5.
    byte byte0 = 5;
    int i = ac.length;
    for (int j = 0; j < i; j++) {
      char c = ac[j];
      int k;
      switch (j % byte0) {
        case 0:
          k = 22;
          break;

        case 1:
          k = 17;
          break;

        case 2:
          k = 89;
          break;

        case 3:
          k = 19;
          break;

        default:
          k = 111;
          break;
      }
      ac[j] = (char) (c ^ k);
    }
    return new String(ac);
  }
}
