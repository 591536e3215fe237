package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ZoomPanelBeanInfo extends SimpleBeanInfo {
    // Bean descriptor information will be obtained from introspection.
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo superBeanInfo =
                Introspector.getBeanInfo((panelClass == null
                        ? (panelClass = classForName(decode(""))) : panelClass)
                        .getSuperclass());
            BeanInfo[] beanInfoArray = new BeanInfo[1];
            beanInfoArray[0] = superBeanInfo;
            return beanInfoArray;
        }
        catch(IntrospectionException ex) {
            throw new Error(ex.toString());
        }
    }
    //  Property Descriptor information obtained from introspection
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            //  Only the following properties are defined in this BeanInfo.
			String[] propertyNames = { 
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""),
			    decode(""),
			    decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode(""), decode(""),
			    decode(""), decode(""), decode(""),
			    decode("") };
            PropertyDescriptor[] result =
                new PropertyDescriptor[propertyNames.length];
            //  Now loop through the property names, creating a property
            //  descriptor for each one using the standard introspector
            //  constructor.
            //  Once we have created the property descriptor, we set its display
            //  name to be the property name with the first letter
            //  in upper case.  We also set the property to be "bound".
            
            for(int i = 0; i < propertyNames.length; i++) {
                
                String name = propertyNames[i];
                result[i] = new PropertyDescriptor(name,
                        					 panelClass == null
                        					 ? (panelClass = classForName(decode("")))
                        					 : panelClass);
                result[i].setDisplayName(name.substring(0, 1).toUpperCase()
									     + name.substring(1));
                result[i].setBound(true);
                

				//  Now search the property names for "specialized" properties 
				//  where we want to replace the default PropertyEditor with a
				//  custom editor
				 
				  if(name.equals(decode("")))
				  {
				    result[i].setPropertyEditorClass(firstEditorClass == null
				            ? (firstEditorClass = classForName(decode("")))
				            : firstEditorClass);
                  }
  				else if(name.equals(decode("")))
				{
				  result[i].setPropertyEditorClass(secondEditorClass == null
				          ? (secondEditorClass = classForName(decode("")))
				          : secondEditorClass);
				}
  				else if(name.equals(decode("")))
				{
				  result[i].setPropertyEditorClass(secondEditorClass == null
				          ? (secondEditorClass = classForName(decode("")))
				          : secondEditorClass);
                }

            }
            return result;
        }
        catch(Exception ex) {
            //  Just catch any exception and return null
            return null;
        }
    }
    /**
     * This method is called to get an associated image or icon for the
     * Bean.
     * 
     */
    @Override
    public Image getIcon(int kind) {
        if (kind == 3 || kind == 1) {
	        return loadImage( decode(""));
        }
        if(kind == 4 || kind == 2) {
            return loadImage( decode(""));
        }
        return null;
    }
	static Class panelClass = null;
    static Class firstEditorClass = null;
    static Class secondEditorClass = null;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);  
		}
		catch(java.lang.ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

    private static String decode(String s)
    {
    	char[] result = s.toCharArray();
    	int c = result.length;
    	for(int i = 0; i < c; i++)
    	{
    		switch(i%5)
    		{
    			case 0:
    				result[i] = (char)(result[i] ^ 118);
    				break;
    			case 1:
    				result[i] = (char)(result[i] ^ 78);
    				break;
    			case 2:
    				result[i] = (char)(result[i] ^ 20);
    				break;
    			case 3:
    				result[i] = (char)(result[i] ^ 5);
    				break;
    			default:
    				result[i] = (char)(result[i] ^ 45);
    		}
    	}
    	return new String(result);
    }

}
