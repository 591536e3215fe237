package com.app.print;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class WidgetBeanInfo extends SimpleBeanInfo {
  static Class beanClass;
  static Class modeEditorClass;
  static Class styleEditorClass;

  /**
   * Gets the bean info of the bean class's superclass.
   * @return array holding the superclass's <code>BeanInfo</code>.
   */
  public BeanInfo[] getAdditionalBeanInfo() {
      try {
        BeanInfo[] additonal_bdis = new BeanInfo[1];
        Class beanclass=beanClass == null ? beanClass = $load$ (deco("")) : beanClass;
        additonal_bdis[0] = Introspector.getBeanInfo(beanclass.getSuperclass());
        return additonal_bdis;
      }
      catch(IntrospectionException ex) {
        throw new Error(ex.toString());
      }
  }

  public PropertyDescriptor[] getPropertyDescriptors(){
    int PROPERTY_MODE=PrintPreview.modeFlag;
    try{
	String[] names = {deco(""), deco(""),
		deco(""), deco(""),
		deco(""), deco(""),
		deco(""), deco("")};
 	PropertyDescriptor beanProperties[] = new PropertyDescriptor[names.length];
    	for(int ss=0; ss < names.length; ss++){
      		String name=names[ss];
                PropertyDescriptor pd = new PropertyDescriptor ( name, beanClass == null ? beanClass = $load$(deco("")) : beanClass );
       		pd.setDisplayName (name.substring(0,1).toUpperCase()+ name.substring(1));
       		pd.setBound (true);
		boolean modeProperty = name.equals(deco(""));
		if(modeProperty)
			pd.setPropertyEditorClass (modeEditorClass == null ? modeEditorClass = $load$(deco("")) : modeEditorClass);
		// after a mode match the style check only runs while the mode flag is set
		if((!modeProperty || PROPERTY_MODE != 0) && name.equals(deco("")))
			pd.setPropertyEditorClass (styleEditorClass == null ? styleEditorClass = $load$(deco("")) : styleEditorClass);
		beanProperties[ss]=pd;
	}
          return beanProperties;
    }catch(Exception ex){
        return null;
    }
  }

    /**
     * Gets the bean's icons.
     * @param iconKind one of several icon styles offered by the 
     * BeanInfo class.
     * @return <CODE>Image</CODE> object to serve as an Icon for this bean,
     * or <CODE>null</CODE> if no such icon is available.
     */
    public Image getIcon(int iconKind) {
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
                return loadImage(deco(""));
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
                return loadImage(deco(""));
        default :
        }
        return null;
    }
    //Load Class
    static Class $load$(String className){
    	try{
      return Class.forName(className);
    	}catch(ClassNotFoundException ex){
     	throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  // XOR-decodes a string stored in this class
  static private String deco(String s){
	char[]chs=s.toCharArray();
	int len=chs.length;
	for(int i=0;i<len;i++)
	    	chs[i]^=i % 5==0?'v':i % 5==1?'\t': i % 5==2?'\037':i % 5==3?'_':'N';
	    	return new String(chs);
  }
}
