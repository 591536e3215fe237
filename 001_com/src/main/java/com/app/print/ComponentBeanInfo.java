/*
 * Supplies JavaBeans introspection data for a class whose name comes from decodeBeanString and is
 * loaded on first use. It adds the BeanInfo of that class's superclass and builds bound,
 * capitalised property descriptors from a list of names. It also returns icon images by requested
 * kind, and caches the loaded classes in static fields shared by all instances.
 */
package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ComponentBeanInfo extends SimpleBeanInfo
{
    /**
     * Each character is XORed with a key that repeats every five positions (93, 60, 70, 36, 90);
     * index 7 has remainder 2, so it uses key 70. Running the method twice gives back the input.
     */
    private static String decodeBeanString(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 90;
                    break;
            }
            ac[i] ^= key;
        }

        return new String(ac);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so the method can sit inside the lazy-cache expressions below.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Filled on first use by the methods below and reused by every later call and every instance.
     */
    static Class beanClass;
    static Class sourceClass;

    public ComponentBeanInfo()
    {
    }

    public BeanInfo[] getAdditionalBeanInfo()
    {
        try
        {
            return new BeanInfo[] {
                Introspector.getBeanInfo(
                    (beanClass != null ? beanClass : (beanClass =  loadClass(decodeBeanString(""))))
                        .getSuperclass())
            };
        }
        catch(IntrospectionException introspectionexception)
        {
            throw new Error(introspectionexception.toString());
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            String as[] = {
            };
            PropertyDescriptor apropertydescriptor[] = new PropertyDescriptor[as.length];
            label0:
                for(int i = 0; ; i++)
                {
                    // while the mode flag is set, the bounds check is skipped for the first entry
                    if((i > 0 || PrintPreview.modeFlag == 0) && i >= as.length) {
                        break label0;
                    }
                    String s = as[i];
                    PropertyDescriptor propertydescriptor = new PropertyDescriptor(s, (

                        sourceClass != null ? sourceClass : (sourceClass =  loadClass(decodeBeanString("")))));
                    // Only the first letter is upper-cased, e.g. "border" becomes "Border"; every
                    // descriptor is marked bound.
                    propertydescriptor.setDisplayName((new StringBuffer()).append(s.substring(0, 1).toUpperCase()).append(s.substring(1)).toString());
                    propertydescriptor.setBound(true);
                    apropertydescriptor[i] = propertydescriptor;
                }

            return apropertydescriptor;
        }
        catch(Exception exception)
        {
            // A null result lets the Introspector fall back to automatic analysis of the class's
            // properties.
            return null;
        }
    }

    public Image getIcon(int i)
    {
        // Kinds 1 and 3 are the 16x16 colour and mono BeanInfo icon kinds, and 2 and 4 the 32x32
        // ones; any other kind gets null.
        switch(i)
        {
            case 2: // '\002'
            case 4: // '\004'
                return loadImage(decodeBeanString(""));

            case 1: // '\001'
            case 3: // '\003'
                return loadImage(decodeBeanString(""));
        }
        return null;
    }

}
