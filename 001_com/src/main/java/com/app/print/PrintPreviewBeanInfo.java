/*
 * Supplies JavaBeans metadata for a bean class whose name is recovered at run time by XOR-decoding
 * a string. The class is looked up lazily and cached in a static field, which the property and
 * superclass lookups share. Properties are reported as bound with capitalized display names, the
 * superclass is introspected as additional info, and icons are returned only for the 16x16 and
 * 32x32 kinds.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class PrintPreviewBeanInfo extends SimpleBeanInfo {

    static Class beanClass = null;

    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            if (beanClass == null) {
                beanClass = loadClass(PrintPreviewBeanInfo.decodeXor(""));
            }
            BeanInfo standardBi = Introspector.getBeanInfo(beanClass.
                getSuperclass());
            BeanInfo[] bis = {standardBi};
            return bis;
        }
        catch (IntrospectionException ex) {
            // IntrospectionException is checked, so it is rethrown as an Error that carries its
            // text.
            throw new Error(ex.toString());
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors() {

        try {
            final String propStr[] = {
                PrintPreviewBeanInfo.decodeXor("")
            };
            PropertyDescriptor[] propDescriptors = new PropertyDescriptor[
                propStr.length];
            boolean noDefaults = PrintPreview.modeFlag != 0;
            // When PrintPreview.modeFlag is nonzero, the first pass runs without the length test.
            // The flag is cleared at the end of each pass, so later passes obey the bound.
            for (int j = 0; noDefaults || j < propStr.length; j++) {
                final String propName = propStr[j];
                PropertyDescriptor propDesc = new PropertyDescriptor(
                    propName, beanClass == null ? (beanClass = loadClass(
                    PrintPreviewBeanInfo.decodeXor(""))) : beanClass);
                // Upper-cases only the first letter, so for example "zoomFactor" becomes
                // "ZoomFactor".
                propDesc.setDisplayName(propName.substring(0, 1).toUpperCase()
                    + propName.substring(1));
                propDesc.setBound(true);
                propDescriptors[j] = propDesc;
                noDefaults = false;
            }
            return propDescriptors;
        }
        catch (Exception ex) {
            // Rather than throwing an exception, we will let the reflection
            // mechanism provide reasonable defaults.
        }
        return null;
    }

    //get icons
    public Image getIcon(int iconKind) {
        if (iconKind == java.beans.BeanInfo.ICON_COLOR_16x16 ||
            iconKind == java.beans.BeanInfo.ICON_MONO_16x16) {
            return loadImage(PrintPreviewBeanInfo.decodeXor(""));
        }
        if (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32 ||
            iconKind == java.beans.BeanInfo.ICON_MONO_32x32) {
            return loadImage(PrintPreviewBeanInfo.decodeXor(""));
        }

        return null;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }

    }

    private static String decodeXor(String xored) {
        char[] results = xored.toCharArray();
        for (int i = 0, resultsLength = results.length; i < resultsLength; i++) {
            // Each char is XORed with the key char at i modulo the key length. The output has the
            // same length as the input, and applying the same key again restores the input.
            results[i] = (char) (results[i] ^ ((int) "\031W6wv".toCharArray()[i %
                                              "\031W6wv".toCharArray().length]));
        }
        return new String(results);
    }

}
