/*
 * Provides JavaBeans metadata for a bean class named at runtime through decode and cached in
 * beanClass. The Introspector calls getAdditionalBeanInfo to pull in the superclass's info,
 * getPropertyDescriptors for ten bound descriptors with editor classes attached to chosen names,
 * and getIcon for a 16- or 32-pixel image. Every class, property and resource name passes through
 * decode, and the static Class fields are shared lazy caches filled by loadClass.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** Describes the bound properties, property editors and icons of its bean class. **/
public class PanelBeanInfo extends SimpleBeanInfo {
    /**
     * Loaded on first use by whichever method needs it first, then reused.
     */
    static Class beanClass;
    static Class primaryEditorClass;
    static Class secondaryEditorClass;

    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            // The superclass's BeanInfo is returned as additional info so inherited properties are
            // merged with these.
            BeanInfo superBeanInfo = Introspector
                    .getBeanInfo((beanClass == null ? (beanClass = loadClass(decode("")))
                            : beanClass).getSuperclass());
            return new BeanInfo[] { superBeanInfo };
        } catch (IntrospectionException ex) {
            // An IntrospectionException is turned into an Error rather than returning partial
            // metadata.
            throw new Error(ex.toString());
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Ten names; their order is the order of descriptors in the result.
            String[] properties = { decode(""), decode(""), decode(""),
                    decode(""), decode(""), decode(""), decode(""),
                    decode(""), decode(""), decode("") };
            PropertyDescriptor[] rv = new PropertyDescriptor[properties.length];
            int i = 0;
            while (i < properties.length) {
                String name = properties[i];
                // Throws IntrospectionException if the bean class lacks matching accessors, which
                // makes the whole method return null.
                PropertyDescriptor descriptor = new PropertyDescriptor(name,
                        beanClass == null ? (beanClass = loadClass(decode(""))) : beanClass);
                // Only the first letter changes case, e.g. "width" is shown as "Width".
                descriptor.setDisplayName(name.substring(0, 1).toUpperCase()
                        + name.substring(1));
                // Need to mark this property is bound
                descriptor.setBound(true);
                // Leaving this block early skips the second editor test for a property that
                // already matched the first.
                editors: {
                    if (name.equals(decode(""))) {
                        descriptor
                                .setPropertyEditorClass(primaryEditorClass == null ? (primaryEditorClass = loadClass(decode("")))
                                        : primaryEditorClass);
                        // The second editor is only checked after a match when the mode flag is set
                        if (PrintPreview.modeFlag == 0) {
                            // When modeFlag is nonzero both tests run, so a name matching both
                            // ends up with the secondary editor.
                            break editors;
                        }
                    }
                    if (name.equals(decode(""))) {
                        descriptor
                                .setPropertyEditorClass(secondaryEditorClass == null ? (secondaryEditorClass = loadClass(decode("")))
                                        : secondaryEditorClass);
                    }
                }
                rv[i] = descriptor;
                ++i;
            }
            // A null return from the catch lets the Introspector analyse properties by reflection
            // instead.
            return rv;
        } catch (Exception ex) {
            // If we fail return null.
            return null;
        }
    }

    /**
     * 16x16 colour and mono share one image and 32x32 another; other types get null.
     */
    public Image getIcon(int iconType) {
        if (iconType == BeanInfo.ICON_COLOR_16x16
                || iconType == BeanInfo.ICON_MONO_16x16)
            return loadImage(decode(""));
        if (iconType == BeanInfo.ICON_COLOR_32x32
                || iconType == BeanInfo.ICON_MONO_32x32)
            return loadImage(decode(""));
        return null;
    }

    /**
     * A missing class surfaces as NoClassDefFoundError, which the catch (Exception) in
     * getPropertyDescriptors does not catch.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Each character is XORed with a key picked by its index mod 5 from five fixed keys, e.g.
     * index 0 and index 5 both use '5'; the transform is its own inverse.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char c = chars[i];
            // Never used as is, because the switch covers every value of i % 5.
            char key = '\u0014';
            switch (i % 5) {
                case 0: {
                    key = '5';
                    break;
                }
                case 1: {
                    key = 'U';
                    break;
                }
                case 2: {
                    key = 'W';
                    break;
                }
                case 3: {
                    key = '0';
                    break;
                }
                case 4: {
                    key = '\u0014';
                    break;
                }
            }
            chars[i] = (char) (c ^ key);
            ++i;
        }
        return new String(chars);
    }
}
