/*
 * Edits an int bean property by offering three decoded text tags and turning the chosen tag into a
 * number. The getValue, getAsText and initialization string methods all read the one value field.
 */
package com.app.print;

import java.beans.PropertyEditorSupport;

public class GadgetModeEditor extends PropertyEditorSupport {
	private final GadgetBeanInfo owner;
	protected int value;
	String[] tags;
	
  public GadgetModeEditor(GadgetBeanInfo owner) {
	    this.owner = owner;
	    value = 0;
	    tags = new String[]{deco(""),deco(""),deco("")};
  }
  
  
	public void setValue(Object obj) {
 	 value=((Integer)obj).intValue();
  }


	public Object getValue() {
  	return new Integer(value);
  }

	public String getAsText() {
  	return (new Integer(value)).toString();
  }


	public void setAsText(String s) {
		for(int mm=0; mm<tags.length; mm++){
			// The value is the tag's index minus one, so tags 0, 1 and 2 give -1, 0 and 1. A later
			// equal tag overrides an earlier one, and text that matches no tag keeps the old
			// value.
			if(s.equals(tags[mm]))
				value=mm-1;
		}
		firePropertyChange();
  }


	public String[] getTags() {
  	return tags;
  }


	public String getJavaInitializationString() {
  	return "" + getAsText() + "";
  }
  
  // XOR-decodes a string stored in this class
  private static String deco(String s){
      	char[]chs=s.toCharArray();
      	int len=chs.length;
      	// Each char is XORed with one of five key chars, chosen by its index mod 5.
      	for(int i=0;i<len;i++)
	    chs[i]^=i % 5==0?'H':i % 5==1?'o': i % 5==2?'H':i % 5==3?'K':'F';
	    return new String(chs);
  }
}
