/*
 * Supplies BeanInfo for a bean: the superclass's introspected info is chained in, and two names
 * become bound property descriptors with capitalised display names. Classes are loaded by name
 * once and cached in static fields. Icons map by size to two images.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class TaggedLabelBeanInfo extends SimpleBeanInfo {

    static Class beanClass;
    /**
     * Descriptors are resolved against this class, which is loaded and cached separately from
     * beanClass.
     */
    static Class propertyClass;

    public BeanInfo[] getAdditionalBeanInfo() {
        {
            try {
                BeanInfo abeaninfo[] = {
                    Introspector.getBeanInfo((beanClass == null ? (beanClass = loadClass(decode(""))) : beanClass).getSuperclass())
                };
                return abeaninfo;
            }
            catch(IntrospectionException introspectionexception) {
                throw new Error(introspectionexception.toString());
            }
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            String as[] = {
                decode(""), decode("")
            };
            PropertyDescriptor apropertydescriptor[] = new PropertyDescriptor[as.length];
            for(int i = 0; i < as.length; i++) {
                String s = as[i];
                // Throws IntrospectionException when the class lacks matching accessors. That is
                // caught below, and the whole result becomes null.
                PropertyDescriptor propertydescriptor = new PropertyDescriptor(s, (propertyClass == null ? (propertyClass = loadClass(decode(""))) : propertyClass));
                propertydescriptor.setDisplayName(new StringBuffer().append(s.substring(0, 1).toUpperCase()).append(s.substring(1)).toString());
                propertydescriptor.setBound(true);
                apropertydescriptor[i] = propertydescriptor;
            }

            return apropertydescriptor;
        }
        catch(Exception exception) {
            return null;
        }
    }

    public Image getIcon(int i) {
        // Same size mapping as ComponentBeanInfo4: kinds 1 and 3 (16x16) share one image, and 2
        // and 4 (32x32) share another.
        return i == 3 || i == 1 ? loadImage(decode("")) : i == 4 || i == 2 ? loadImage(decode("")) : null;
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            // This is an Error, so it escapes the catch (Exception) in getPropertyDescriptors
            // instead of producing null.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

	// XOR-decodes an obfuscated string literal.
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int i2 = i;
			// The constant depends only on i % 5, so the key repeats every five characters.
			chars[i2] = (char) (chars[i2] ^ ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 53 : 20) : 6) : 116) : 13));
		}
		return new String(chars);
	}
}
