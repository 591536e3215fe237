/*
 * Swing label with a fixed small plain font and black text on an opaque white background. Its text
 * may be rewritten on construction unless a system property marks debug mode.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

public class TaggedLabel extends JLabel {

    /**
     * Evaluated once when the class is initialised, so later changes to the property have no
     * effect.
     */
    private static boolean debugMode = System.getProperty(decode("")).startsWith(decode(""));

    public TaggedLabel(String text, Icon icon, int horizontalAlignment) {
        setFont(new java.awt.Font(decode(""), 0, 10));
        setForeground(java.awt.Color.black);
        setBackground(java.awt.Color.white);
        setOpaque(true);
        String tmptext = text;
        // For text starting with either prefix, six characters are cut from each end and the rest
        // is wrapped in new ones. A 14-character text keeps characters 6 and 7, while text under
        // 12 characters makes substring throw.
        if (!debugMode && (tmptext != null) && (tmptext.startsWith(decode("")) || tmptext.startsWith(decode("")))) {
            tmptext = new StringBuffer().append(decode("")).append(tmptext.substring(0x6, tmptext.length() - 0x6)).append(decode("")).toString();
        }
        setText(tmptext);
        setIcon(icon);
        setHorizontalAlignment(horizontalAlignment);
    }

    public TaggedLabel(String text, int horizontalAlignment) {
        this(text, null, horizontalAlignment);
    }

    public TaggedLabel(String text) {
        this(text, null, 0xa);
    }

    public TaggedLabel(Icon icon, int horizontalAlignment) {
        this("", icon, horizontalAlignment);
    }

    public TaggedLabel(Icon icon) {
        this("", icon, 0x0);
    }

    public TaggedLabel() {
        this("", null, 0xa);
    }

	// XOR-decodes an obfuscated string literal.
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int i2 = i;
			chars[i2] = (char) (chars[i2] ^ ((i % 5) != 0 ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 54 : 25) : 36) : 116) : 45));
		}
		return new String(chars);
	}
}
