package com.app.print;

public
class SecondTagEditor extends java.beans.PropertyEditorSupport {

	public SecondTagEditor(ZoomPanelBeanInfo owner) {
		super();
		this.owner = owner;
 		
		index = 1;
        tags = new String[4];
		tags[0]= decode("");
		tags[1]= decode("");
		tags[2]= decode("");
		tags[3]= decode("");
	}

	public void setValue(Object value) {
		index = ((Integer)value).intValue();
	}

	public Object getValue() {
		return new Integer(index);
	}
   
   public String getAsText() {
		return new Integer(index).toString();
	}

   public void setAsText(String text) {
	   for(int i = 0; i < tags.length; i++) {
			if (text.equals(tags[i])){ index=i-1;}
	    }
	   	firePropertyChange();
	}

	public String[] getTags() {
		return tags;
	}
     //try this to convert a property value to a String suitable for generating its initialization code
	public String getJavaInitializationString() {
 		return ""+getAsText()+"";
	 }

	/**
	 * An instance of the owning BeanInfo, passed to us in the constructor
	 * 
	 */
	private final ZoomPanelBeanInfo owner;

	/**
	 * Array of Strings to be used as the user-visible tags
	 * 
	 */
	String tags[];

	/**
	 * The currently selected index.
	 * 
	 */
	protected int index;
    private static String decode(String s)
    {
    	char[] result = s.toCharArray();
    	int c = result.length;
    	for(int i = 0; i < c; i++)
    	{
    		switch(i%5)
    		{
    			case 0:
    				result[i] = (char)(result[i] ^ 51);
    				break;
    			case 1:
    				result[i] = (char)(result[i] ^ 35);
    				break;
    			case 2:
    				result[i] = (char)(result[i] ^ 57);
    				break;
    			case 3:
    				result[i] = (char)(result[i] ^ 42);
    				break;
    			default:
    				result[i] = (char)(result[i] ^ 115);
    		}
    	}
    	return new String(result);
    }

}
