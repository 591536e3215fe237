/*
 * Edits an int property by mapping between four tag strings and the stored number; the tags come
 * from decode at construction and the value starts at 1.
 */
package com.app.print;

import java.beans.PropertyEditorSupport;

public class ModeEditor2 extends PropertyEditorSupport {

    protected int value;
    String tags[];
    private final ComponentBeanInfo4 owner;

    public ModeEditor2(ComponentBeanInfo4 componentbeaninfo1) {
        this.owner = componentbeaninfo1;
        this.value = 0x1;
        this.tags = (new String[] {
            decode(""), decode(""), decode(""), decode("")
        });
    }

    public void setValue(Object obj) {
        this.value = ((Integer)obj).intValue();
    }

    public Object getValue() {
        return new Integer(this.value);
    }

    public String getAsText() {
        return (new Integer(this.value)).toString();
    }

    public void setAsText(String s) {
        {
            int i = 0;
            for (; i < this.tags.length; i++) {
                if (s.equals(this.tags[i])) {
                    // A match at index i stores i - 1, so the second tag gives 0; if several tags
                    // match, the last one wins.
                    this.value = i - 1;
                }
            }
        	
            // Fires even when no tag matched and the value kept its old number.
            this.firePropertyChange();
        }
    }

    public String[] getTags() {
        return this.tags;
    }

    public String getJavaInitializationString() {
        return new StringBuffer().append("").append(this.getAsText()).append("").toString();
    }

	// XOR-decodes an obfuscated string literal.
	private static String decode(String str) {
		// Each character is XORed with a key that repeats every five positions.
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int i2 = i;
			chars[i2] = (char) (chars[i2] ^ ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 44 : 45) : 39) : 67) : 23));
		}
		return new String(chars);
	}
}
