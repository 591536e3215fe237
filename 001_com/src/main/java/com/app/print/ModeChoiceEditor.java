package com.app.print;

import java.beans.PropertyEditorSupport;

/**
 * This {@link java.beans.PropertyEditor} is used to edit one of three
 * available tags.
 **/
public class ModeChoiceEditor extends PropertyEditorSupport {
    protected int index;
    String[] tags;
    private final PanelBeanInfo owner;

    public ModeChoiceEditor(PanelBeanInfo owner) {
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
            char key = '*';
            switch (i % 5) {
                case 0: {
                    key = 'w';
                    break;
                }
                case 1: {
                    key = '\u0006';
                    break;
                }
                case 2: {
                    key = 'Q';
                    break;
                }
                case 3: {
                    key = '3';
                    break;
                }
                case 4: {
                    key = '*';
                    break;
                }
            }
            chars[i] = (char) (c ^ key);
            ++i;
        }
        return new String(chars);
    }
}
