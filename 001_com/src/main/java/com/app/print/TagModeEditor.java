package com.app.print;

import java.beans.PropertyEditorSupport;

/**
 * This {@link java.beans.PropertyEditor} is used to edit one of three
 * available tags.
 **/
public class TagModeEditor extends PropertyEditorSupport {
    protected int index;
    String[] tags;
    private final ComponentBeanInfo2 owner;

    public TagModeEditor(ComponentBeanInfo2 owner) {
        this.owner = owner;
        index = 0;
        tags = new String[] { decode(""), decode(""), decode("") };
    }

    public void setValue(Object value) {
        index = ((Integer) value).intValue();
    }

    public Object getValue() {
        return new Integer(index);
    }

    public String getAsText() {
        return new Integer(index).toString();
    }

    public void setAsText(String text) {
        int i = 0;
        while (i < tags.length) {
            if (text.equals(tags[i]))
                index = i - 1;
            i++;
        }
        firePropertyChange();
    }

    public String[] getTags() {
        return tags;
    }

    public String getJavaInitializationString() {
        return "" + getAsText() + "";
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            char c = chars[i];
            char key = 'a';
            switch (i % 5) {
                case 0: {
                    key = 't';
                    break;
                }
                case 1: {
                    key = 'B';
                    break;
                }
                case 2: {
                    key = '\u000e';
                    break;
                }
                case 3: {
                    key = 's';
                    break;
                }
                case 4: {
                    key = 'a';
                    break;
                }
            }
            chars[i] = (char) (c ^ key);
            ++i;
        }
        return new String(chars);
    }
}
