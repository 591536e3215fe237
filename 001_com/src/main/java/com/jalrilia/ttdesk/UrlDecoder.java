package com.jalrilia.ttdesk;

import java.io.UnsupportedEncodingException;

/**
 * Decodes percent escapes and '+' without allocating a result when neither occurs.
 */
class UrlDecoder {
	
/**
  *  Decodes an <code>x-www-form-urlencoded</code> string using the
  *  given encoding. '+' becomes a space and "%xy" sequences are
  *  turned into bytes decoded with <code>enc</code>.
  *
  * @param s <code>String</code> to be decoded.
  * @param enc name of the character encoding.
  * @return the decoded <code>String</code>, or <code>s</code> itself
  *         if nothing needed decoding.
  */
     static String decode(String s, String enc)
       throws UnsupportedEncodingException {

       boolean needToChange = false;
       StringBuffer out = new StringBuffer();
       int numChars = s.length();
       int i = 0;

       if (enc.length() == 0) {
         throw new UnsupportedEncodingException ("URLDecoder: empty string enc parameter");       }

       char c;
       byte[] bytes = null;
       while (i < numChars) {
         c = s.charAt(i);
		   switch (c) {
           case '+':
		       out.append(' ');
               i++;
               needToChange = true;
               break;
         case '%':
	       try {
               // (numChars-i)/3 is an upper bound for the number
               // of remaining bytes
               bytes = new byte[(numChars-i)/3];
               int pos = 0;

               // Consecutive "%xy" triples are gathered into one byte array and decoded together,
               // so a character spread over several bytes decodes as one.
               while (((i+2) < numChars) && 
                      (c=='%')) {		
                 bytes[pos++] =
                   (byte) Integer.parseInt(s.substring(i+1,i+3),16);
                 i+= 3;
                 if (i < numChars)
                    c = s.charAt(i);
               } 

               // A trailing, incomplete byte encoding such as
               // "%x" will cause an exception to be thrown

               if ((i < numChars) && (c=='%'))
				   throw new java.lang.IllegalArgumentException(
                   "URLDecoder: Incomplete trailing escape (%) pattern");
		   
               // Only the first pos bytes were filled.
               out.append(new String(bytes, 0, pos, enc));
             } catch (NumberFormatException e) {
               throw new java.lang.IllegalArgumentException(
               "URLDecoder: Illegal hex characters in escape (%) pattern - " 
               + e.getMessage());
               }
            needToChange = true;
            break;
		  default:
		    out.append(c);
            i++;
            break;
          }
       }
       // When no '+' or '%' was seen, the caller gets the same instance back.
       return (needToChange? out.toString() : s);
     }
}
