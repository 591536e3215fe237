/*
 * Supplies JavaBeans introspection data for a bean class that is loaded by name on first use and
 * cached in a static field. getAdditionalBeanInfo passes on the superclass's introspected info.
 * getPropertyDescriptors builds one bound descriptor per listed property and attaches editor
 * classes to up to three of them. getIcon picks an image by icon size. Every class, property and
 * image name passes through decryptString before use.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ComponentBeanInfo3 extends SimpleBeanInfo {
  /**
   * Filled by the first method that needs the bean class, then reused by later calls.
   */
  static Class beanClass;
  /**
   * Each editor class is loaded only when a matching property comes up, then cached the same way.
   */
  static Class intEditorClass;
  static Class colorEditorClass;
  static Class fontEditorClass;

  public BeanInfo[] getAdditionalBeanInfo() {
    try {
      BeanInfo superBeanInfo[] = new BeanInfo[1];
      // Introspecting the superclass exposes inherited properties too; an IntrospectionException
      // surfaces as an Error rather than a checked exception.
      superBeanInfo[0] = Introspector.getBeanInfo(
          (beanClass == null ? (beanClass = loadClass(decryptString("")))
              : beanClass).getSuperclass());
      return superBeanInfo;
    } catch (IntrospectionException e) {
      throw new Error(e.toString());
    }
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    // Read once, so the whole loop sees one mode value.
    int instance = PrintPreview.modeFlag;
    try {
      String[] properties = { decryptString(""), decryptString(""),
          decryptString(""), decryptString(""), decryptString(""),
          decryptString(""), decryptString(""), decryptString(""),
          decryptString(""), decryptString("") };
      PropertyDescriptor result[] = new PropertyDescriptor[properties.length];
      int i = 0;
      while (i < properties.length) {
        String key = properties[i];
        PropertyDescriptor descriptor =
            new PropertyDescriptor(key, beanClass == null ? (beanClass =
                loadClass(decryptString(""))) : beanClass);
        // Only the first letter is capitalized, so a name such as "width" is shown as "Width".
        descriptor.setDisplayName(key.substring(0, 1).toUpperCase()
            + key.substring(1));
        descriptor.setBound(true);
        // When modeFlag is 0, a matching key leaves the block at once; otherwise the later
        // comparisons still run, and a key equal to several names ends with the last matching
        // editor.
        editor: {
          if (key.equals(decryptString(""))) {
            descriptor.setPropertyEditorClass(intEditorClass == null ? (intEditorClass =
                loadClass(decryptString(""))) : intEditorClass);
            if (instance == 0)
              break editor;
          }
          if (key.equals(decryptString(""))) {
            descriptor.setPropertyEditorClass(colorEditorClass == null ? (colorEditorClass =
                loadClass(decryptString(""))) : colorEditorClass);
            if (instance == 0)
              break editor;
          }
          if (key.equals(decryptString(""))) {
            descriptor.setPropertyEditorClass(fontEditorClass == null ? (fontEditorClass =
                loadClass(decryptString(""))) : fontEditorClass);
          }
        }
        result[i] = descriptor;
        ++i;
      }
      return result;
    } catch (Exception e) {

    }
    // Reached only when building a descriptor threw; callers get null rather than a partial array.
    return null;
  }

  /**
   * The color and mono variants of a size share one image; any other kind gets null.
   */
  public Image getIcon(int iconKind) {
    if (iconKind == BeanInfo.ICON_COLOR_16x16
        || iconKind == BeanInfo.ICON_MONO_16x16) {
      return (loadImage(decryptString("")));
    } else if (iconKind == BeanInfo.ICON_COLOR_32x32
        || iconKind == BeanInfo.ICON_MONO_32x32) {
      return (loadImage(decryptString("")));
    }
    return null;
  }

  /**
   * A missing class becomes NoClassDefFoundError, which is unchecked, so the ternary expressions
   * that call this need no try block.
   */
  static Class loadClass(String paramString) {
    try {
      return Class.forName(paramString);
    } catch (ClassNotFoundException err) {
      throw new NoClassDefFoundError(err.getMessage());
    }
  }

  /**
   * XORs each char with one of five keys chosen by position mod 5; for example, position 0 uses 60
   * and position 6 uses 38. The output has the input's length, and applying it twice gives back
   * the input.
   */
  private static String decryptString(String s) {
    char[] ac = s.toCharArray();
    int i = ac.length;
    for (int j = 0; j < i; j++) {
      char c = ac[j];
      int k;
      switch (j % 5) {
        case 0:
          k = 60;
          break;

        case 1:
          k = 38;
          break;

        case 2:
          k = 6;
          break;

        case 3:
          k = 106;
          break;

        default:
          k = 34;
          break;
      }
      ac[j] = (char) (c ^ k);
    }
    return new String(ac);
  }
}
