/*
 * Property editor that holds an int. Its text form is the decimal number, while setAsText maps one
 * of four tag strings to a value.
 */
package com.app.print;

import java.beans.PropertyEditorSupport;

public class StateEditor extends PropertyEditorSupport {

    protected int value;
    String tags[];
    private final ComponentBeanInfo4 owner;

    public StateEditor(ComponentBeanInfo4 componentbeaninfo1) {
        owner = componentbeaninfo1;
        value = 0x0;
        tags = (new String[]{
            decode(""), decode(""), decode(""), decode("")
        });
    }

    public void setValue(Object obj) {
        // Only an Integer is accepted, and other types throw ClassCastException. No change event
        // is fired here.
        value = ((Integer)obj).intValue();
    }

    public Object getValue() {
        return new Integer(value);
    }

    public String getAsText() {
        return (new Integer(value)).toString();
    }

    public void setAsText(String s) {
        {
            int i = 0;
            for (; i < tags.length; i++) {
                // The value is the tag index minus one: the first tag gives -1 and the fourth
                // gives 2. Without a break the last matching tag wins, and unmatched text leaves
                // value unchanged but still fires a change.
                if (s.equals(tags[i]))
                    value = i - 1;
            }

            firePropertyChange();
        }
    }

    public String[] getTags() {
        return tags;
    }

    public String getJavaInitializationString() {
        return new StringBuffer().append("").append(getAsText()).append("").toString();
    }

	// XOR-decodes an obfuscated string literal.
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int i2 = i;
			chars[i2] = (char) (chars[i2] ^ ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 104 : 81) : 59) : 13) : 62));
		}
		return new String(chars);
	}
}
