/*
 * Describes a bean class to the JavaBeans introspector: the class is loaded by name once and
 * cached in a static field, and its superclass's BeanInfo is chained in. 23 names become bound
 * property descriptors with capitalised display names. Editor classes are attached to selected
 * names, and PrintPreview.modeFlag shapes how that matching runs.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ComponentBeanInfo4 extends SimpleBeanInfo {

    static Class beanClass;
    static Class stateEditorClass;
    static Class modeEditorClass;

    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo[] abeaninfo = new BeanInfo[1];
            // Chaining the superclass's BeanInfo lets introspection report inherited properties.
            // An IntrospectionException becomes an Error that carries only its text.
            abeaninfo[0] = Introspector.getBeanInfo((beanClass == null ? (beanClass = loadClass(decode(""))) : beanClass).getSuperclass());
            return abeaninfo;
        }
        catch (IntrospectionException introspectionexception) {
            throw new Error(introspectionexception.toString());
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // When this is 0, the labelled block exits after the first editor assignment. Otherwise
        // each later name test still runs and may replace the editor.
        int i2 = PrintPreview.modeFlag;
        try {
            String as[] = {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), 
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), 
                decode(""), decode(""), decode("")
            };
            PropertyDescriptor apropertydescriptor[] = new PropertyDescriptor[as.length];
            for (int i = 0; i < as.length; i++) {
                String s = as[i];
                PropertyDescriptor propertydescriptor = new PropertyDescriptor(s, beanClass == null ? (beanClass = loadClass(decode(""))) : beanClass);
                // Only the first character is upper-cased, so "abc" becomes "Abc". An empty name
                // throws here, and the method then returns null.
                propertydescriptor.setDisplayName(new StringBuffer().append(s.substring(0, 1).toUpperCase()).append(s.substring(1)).toString());
                propertydescriptor.setBound(true);
                editor: {
                    if (s.equals(decode(""))) {
                        propertydescriptor.setPropertyEditorClass((stateEditorClass == null ? (stateEditorClass = loadClass(decode(""))) : stateEditorClass));
                        if (i2 == 0)
                            break editor;
                    }
                    if (s.equals(decode(""))) {
                        propertydescriptor.setPropertyEditorClass((modeEditorClass == null ? (modeEditorClass = loadClass(decode(""))) : modeEditorClass));
                        if (i2 == 0)
                            break editor;
                    }
                    if (s.equals(decode("")))
                        propertydescriptor.setPropertyEditorClass((modeEditorClass == null ? (modeEditorClass = loadClass(decode(""))) : modeEditorClass));
                }
                apropertydescriptor[i] = propertydescriptor;
            }

            return apropertydescriptor;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public Image getIcon(int i) {
        // Kinds 1 and 3 (BeanInfo's 16x16 constants) share one image, and 2 and 4 (the 32x32
        // constants) share another. Any other value gets null.
        return i == 3 || i == 1 ? loadImage(decode("")) : i == 4 || i == 2 ? loadImage(decode("")) : null;
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

	// XOR-decodes an obfuscated string literal.
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int i2 = i;
			// The constant depends only on i % 5, so characters 0, 5 and 10 share a key.
			chars[i2] = (char) (chars[i2] ^ ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 44 : 12) : 2) : 98) : 84));
		}
		return new String(chars);
	}
    
}
