/*
 * Percent-encodes text in the form-encoding style: letters, digits, "-", "_", "." and "*" pass
 * through, a space becomes "+", and every other character is converted to bytes in the requested
 * charset and written as %XX in uppercase hex. For example "a b&" becomes "a+b%26", and "é" in
 * UTF-8 becomes "%C3%A9".
 */
package com.jalrilia.ttdesk;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

class UrlEncoder {

    static BitSet safeChars;
    final static int SPACE_CHAR = ' ';

    static {
	    safeChars = new BitSet(256);

	    for (int tChar = 'a';  tChar <= 'z';  ++tChar)
	        safeChars.set(tChar);
	    for (int tChar = 'A';  tChar <= 'Z';  ++tChar)
	        safeChars.set(tChar);
	    for (int tChar = '0';  tChar <= '9';  ++tChar)
	        safeChars.set(tChar);
        // Space is marked safe only so the loop's first branch can turn it into "+".
        safeChars.set(SPACE_CHAR);
	    safeChars.set('-');
	    safeChars.set('_');
	    safeChars.set('.');
	    safeChars.set('*');
    }

    private UrlEncoder() {
    }

    /**
     * Null s throws NullPointerException. An unknown charset name throws
     * UnsupportedEncodingException from the OutputStreamWriter constructor before any character is
     * read.
     */
    static String encode(String s, String enc) throws UnsupportedEncodingException {

        boolean needToChange = false;
        StringBuffer out = new StringBuffer(s.length());

        int i = 0;

        int outLength = 10;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(outLength);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf, enc));

        boolean resetWriter = false;

        while (i < s.length()) {
            int c1 = s.charAt(i);


            if (safeChars.get(c1)) {

                if (c1 == SPACE_CHAR)	{
                    c1 = '+';
                    needToChange = true;
                }

                out.append((char)c1);
                resetWriter = true;
            }
            else {
                // convert to external encoding before hex conversion
                try {

	                // A new writer is made at the start of each run of unsafe characters, so
	                // encoder state from an earlier run does not carry into it.
	                if (resetWriter) {
	                    writer = new BufferedWriter(new OutputStreamWriter(buf, enc));
	                    resetWriter = false;
	                }
	                
	                writer.write(c1);
	
	                /*
	                 * If this character starts a Unicode surrogate pair,
	                 * pass in both characters. A lone surrogate is
	                 * treated like any other character.
	                 */
	                if (c1 >= 0xD800 && c1 <= 0xDBFF) {

	                    // A high surrogate followed by a low one is written as a pair and the
	                    // index skips the low half, so the charset sees one code point and, in
	                    // UTF-8, emits a single four-byte sequence.
	                    if( i+1 < s.length()) {
	                        int c2 = s.charAt(i+1);

	                        if (c2 >= 0xDC00 && c2 <= 0xDFFF) {

	                            writer.write(c2);
	                            i++;
	                        }
	                    }
	                }

	                writer.flush();
                }

                catch(IOException e) {

                    // If writing fails, the partial bytes are discarded and the character is
                    // dropped from the output.
                    buf.reset();
                    i++;
                    continue;
                }

                byte[] ba = buf.toByteArray();

                for(int j = 0; j < ba.length; j++) {

                    out.append('%');
                    // The shift and mask take the high nibble even for negative bytes: 0xC3 is -61
                    // as a byte, -61 >> 4 is -4, and -4 & 0xF is 12, giving "c", which the next
                    // step uppercases to "C".
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);

                    // use uppercase letters in the hex value
                    if (Character.isLetter(ch))
                        ch -= ('a' - 'A');
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);

                    if (Character.isLetter(ch))
                        ch -= ('a' - 'A');
                    out.append(ch);
                }

                // Clearing the buffer keeps these bytes from being emitted again with the next
                // unsafe character.
                buf.reset();
                needToChange = true;
            }

            i++;
        }

	    // needToChange is set by any space or escape; otherwise the original string object is
	    // returned.
	    return (needToChange ? out.toString() : s);
    }

}
