package com.lorrofen.crypto;

import java.math.BigInteger;

/**
 *  Class responsible for performing 
 *  RSA (modPow) encryption / decryption 
 *  on Strings, processed as blocks of hexadecimal digits.  <p>
 *
 *  It also offers static helpers for hex encoding / decoding
 *  and for escaping / unescaping Strings.
 *  <p>
 *
 *
 *  @see KagiKey 
 */
public class KagiEncryption {

    /**
     *  Key used to encrypt and decrypt passed data items.
     *  A <code>KagiEncryption</code> object never changes its key.
     */
    private KagiKey key;
  
    /**
     *  Number of hex digits of plain data put into one block
     *  before encryption:  the hex length of the modulus minus 2.
     *  <p>
     *  A leading '1' digit is prepended to every block before
     *  encryption, so that leading zeros of the data are kept.
     */
    private int blockSize;

    /**
     *  Length of an encrypted hex string block:
     *  the hex length of the modulus plus 1.
     *  Encrypted blocks are left-padded with '0' to this length.
     */
    private       int   hexBlockSize;

    /**
     *  Minimum character value for single byte conversion;
     */
    private static int minChar = 0;
  
    /**
     *  Maximum character value for single byte conversion;
     */
    private static int maxChar = 128;

    /**
     *  Char value to use in place of chars outside of the
     *  range of minChar and maxChar.
     */
    private static int replacementChar = 42;
  
    /**
     *  String zero-character escape char.  
     */

    private static char zeroEscapeChar = '-';

    /**
     *  Special characters that are passed through unescaped
     *  by <code>escapeString</code>.
     *  @see <code>KagiEncryption.escapeString</code>
     */

    private static final String specialChars = "()+-_\"'><,.=/\\&;:% ";

    /**
     *  Used to test for alphanumeric characters in String escape encoding
     */

    private static final String alphabet = 
            "abcdefghijklmnopqrstuvwxyz" +
            "0123456789" +
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     *  Charcter sequence used as escape prefix while encoding strings
     */

    private static final String escapePrefix = "#";

    /**
     *  Charcter sequence used as wide escape prefix while encoding strings
     */
 
    private static final String unicodeEscapePrefix = "@";

    /*****************************************************************
     *
     *  KagiEncryption constructor and interface methods:
     */  

    /**
     *  Constructor:  Initialize an encryption object with a key.
     */
    public KagiEncryption(KagiKey aKey) {
        if (aKey == null)
            throw new IllegalArgumentException("null KAGIKey argument "+
                    "supplied to KAGIEncryption constructor.");
        key = aKey;
        blockSize = key.modulusLength(16) - 2;
        hexBlockSize = key.modulusLength(16) + 1;
    }



    /**
     *  Encrypt method.  Encrypts a String
     *  of arbitrary length passed to it.
     *  <p>
     *  If the argument is true, each 
     *  character is converted to a 4 digit
     *  hex string representation;  otherwise, each 
     *  character is converted to a 2 digit 
     *  hexadecimal number (characters outside the range
     *  minChar..maxChar are replaced).
     *  <p>
     *  The hex String is then split into blocks which are
     *  encrypted one by one;  each encrypted block is a String of 
     *  hexBlockSize hex digits, padded with leading 0's.
     *
     * @param      toEncode
     *          String to encrypt.
     * @param      useMultiByteHex
     *          whether to use 4 hex digits per character instead of 2.
     */
    public String encrypt(String toEncode, boolean useMultiByteHex) {
        return encryptBlocks(hexEncode(toEncode,useMultiByteHex));
    }

    
    /**
     *  Decrypt method.  Decrypt a String whose
     *  chars represent a sequence of hexadecimal
     *  encrypted blocks.    <p>
     *  Assumes block length is equal to hexBlockSize, derived from
     *  the modulus of the <code>KagiKey</code> used to parameterize
     *  the receiver. <p>
     *  After decryption, the hex digits are converted back into
     *  characters, using the argument to this method to 
     *  determine whether characters were encoded with
     *  4 hex digits instead of 2.
     */

    public String decrypt(String toDecode, boolean useMultiByteHex) {
        return hexDecode(decryptBlocks(toDecode),useMultiByteHex);
    }

    /**
     *  Encrypts a String, using 4 hex digits per character,
     *  and condenses the result with <code>stripZeros</code>.
     */
    public String encryptString(String toEncode) {
        return stripZeros(encrypt(toEncode,true));
    }

    /**
     *  Decrypt a String produced by <code>encryptString</code>:
     *  the condensed form is expanded with <code>replaceZeros</code>,
     *  decrypted, and decoded using 4 hex digits per character.
     */
    public String decryptString(String toDecrypt) {
        return decrypt(replaceZeros(toDecrypt),true);
    }

    /*****************************************************************
     *
     *  Private KagiEncryption methods:
     */  

    /**
     *  Private method used by <code>encryptBlocks</code> to
     *  encrypt one block of data.
     */
    private String encryptBlock(String rawBlockData) {

        StringBuffer payload = new StringBuffer("1");
        payload.append(rawBlockData);
        String rawEncrypt = modPow(payload.toString());
        StringBuffer trailingZeros = new StringBuffer();
        for (int n = 0; n < (hexBlockSize-rawEncrypt.length());n++)
            trailingZeros.append("0");
        trailingZeros.append(rawEncrypt);
         
        return trailingZeros.toString();
    }

    
    /**
     *  Private method for decrypting a block -- <code>modPow</code>
     *  without the leading 0's, then dropping the leading '1' digit.
     */
    private String decryptBlock(String encrypted) {
        int i = 0;
        for (; encrypted.charAt(i) == '0' && i < encrypted.length() -1; i++);  
        int modPowFrom = i;
        String rawDecrypt = modPow(encrypted.substring(modPowFrom,
                                                         encrypted.length()));
        String rawPayload = new String();
        if (rawDecrypt != null && rawDecrypt.length() > 0) 
           rawPayload = rawDecrypt.substring(1,rawDecrypt.length()); 
        return rawPayload;
    }

    /**
     *  Private method for splitting data into blocks of
     *  blockSize hex digits and encrypting each block.
     */
    private String encryptBlocks(String toEncrypt) {
        // break into encryptable chunks 
        StringBuffer result = new StringBuffer();
        String chunk;
        String rest = toEncrypt;
        while (rest.length() > 0) {
            if (rest.length() > blockSize) {
                chunk = rest.substring(0,blockSize);
                rest = rest.substring(blockSize,rest.length());
                } else {
                    chunk = rest;
                    rest = "";
            }
            result.append(encryptBlock(chunk));
        }
        return result.toString();  
    }

    
    /**
     *  Private method for breaking encrypted data
     *  into blocks of hexBlockSize hex digits and
     *  decrypting each block.
     */
    private String decryptBlocks(String toDecrypt) {
        // break into decryptable chunks 
        StringBuffer result = new StringBuffer();
        String chunk;
        String rest = toDecrypt;
        while (rest.length() > 0) {
            if (rest.length() > hexBlockSize) {
                chunk = rest.substring(0,hexBlockSize);
                rest = rest.substring(hexBlockSize,rest.length());
                } else {
                    chunk = rest;
                    rest = "";
            }
        result.append(decryptBlock(chunk));
        }
        return result.toString();
    }

    /**
     *  Does a modular power function using the
     *  exponent and modulus of the <code>KagiKey</code>:
     *  <p>
     *  <code>data.modPow(key.getExponent(),key.getModulus())</code>
     *  <p>
     *  converting Strings to <code>BigIntegers</code>
     *  and back in radix 16.  Returns null if the
     *  argument is not a hex number.
     */
    private String modPow(String data) {
        BigInteger dataToModPow;
        try {
            dataToModPow = new BigInteger(data,16);
        } catch (NumberFormatException nfe) {
            return null;
        }
        BigInteger raw = dataToModPow.modPow(key.getExponent(),
                                             key.getModulus());
        return raw.toString(16);
    }
    
    /*****************************************************************
     *
     *  Static hex encoding / decoding methods:
     */  

    /**
     *  Returns true if the String passed in is non-empty and contains 
     *  only decimal digits or the letters 'A' through 'F' 
     *  (uppercase or lowercase), 
     *  indicating that all characters are valid hexadecimal digits.
     *
     *  @return  false for null or empty Strings, or if any
     *           character is not a hexadecimal digit.
     */
    public static boolean isHexString(String in) {
        if (in == null)
            return false;
    
        int length = in.length(); 
        if (length == 0)
            return false;
        String hexChars = "abcfdefABCDEF0123456789";
        for (int n = 0; n<length; n++) { 
            if (hexChars.indexOf(in.charAt(n)) < 0) 
                return false; 
        }
        return true;
    }

    
    /**
     *  Converts a String of hexadecimal digits into a
     *  String of characters.  Each pair of hex digits
     *  is decoded to one character.  If the bool arg is
     *  true, then the string is expected to have
     *  multi-byte hex representations, and is decoded
     *  in blocks of 4 digits at a time instead of 2.
     *  Returns an empty String if the length does not fit.
     */
    public static String hexDecode(String toDecode, boolean useMultiByteHex) {
        int inc = 2;
        if (useMultiByteHex)
            inc = 4;
        StringBuffer decoded = new StringBuffer();
        if (toDecode.length() % inc != 0) {
            System.out.println("bad string length for argument "+
                               "of KAGIEncryption.hexDecode()");
            System.out.println("    --will return an empty String.");
            return "";
        }
        int code;
        for (int n = 0; n < toDecode.length(); n+=inc) {
            code = parseHexChar(toDecode.substring(n,n+inc),
                                                            useMultiByteHex);
            if (code != -1)
                decoded.append((char)code);
        }
        return decoded.toString();
    }

    
    /**
     *  Converts a String into a hex-encoded
     *  String.<p>
     *  If bool argument is
     *  true, each character is encoded
     *  as 4 hex digits instead of 2.
     */
    public static String hexEncode(String toEncode,
                                                       boolean useDoubleWide) { 
        StringBuffer encoded = new StringBuffer(); 
        for (int k = 0; k<toEncode.length(); k++) { 
            encoded.append(toPaddedHex(toEncode.charAt(k),useDoubleWide)); 
        }
        return encoded.toString();
    }

    
       /**
     *  This is a convenience method, executing
     *  a hexEncode operation of a string, and a 
     *  stripZeros operation on the encoded output.
     *  This method and decodeHex are complementary
     *  operations;  for a String <code>s</code>,
     *  one can obtain <code>s'</code> through the following
     *  invocation:
     *  <code>
     *        s'  = decodeHex(encodeHex(s));
     *  </code>
     */
    public static String encodeHex(String in) {
        return stripZeros(hexEncode(in,true));
    }

   /**
     *  This is a convenience method, executing
     *  a replaceZeros operation of a hex-compressed
     *  string, then simply doing a hexDecode on the
     *  result.
     *  This method and encodeHex are complementary
     *  operations;  for a String <code>s</code>,
     *  one can obtain <code>s'</code> through the following
     *  invocation:
     *  <code>
     *        s'  = decodeHex(encodeHex(s));
     *  </code>
     *  @param   in  String produced by <code>stripZeros</code> from
     *                   4-digit hex encoded chars.
     *  @return         String whose characters are the 2-byte
     *                   characters encoded by the supplied argument.
     */
    public static String decodeHex(String in) {
        return hexDecode(replaceZeros(in),true);
    }

    /*****************************************************************
     *
     *  (Private) hex encoding / decoding helper methods:
     */  

    /**
     *  Private method for parsing a 1 or 2 byte hex character.
     *  Returns -1 if the argument cannot be parsed.
     */
    private static int parseHexChar(String pair, boolean useDoubleWide) {
        int result = -1;
        try {
            String toParse = pair;
            while ((toParse.charAt(0) == '0') && (toParse.length() > 1))
                toParse = toParse.substring(1,toParse.length());
            result = Integer.parseInt(toParse,16);
            // clamp to useful ascii or unicode range, repl. char ("*")
            result = clampChar(result,useDoubleWide);
        } catch (Exception e) {
           // unparsable input yields -1
        }
        return result;
    }
  
    
    /**
     *  Private method that returns the hexadecimal
     *  representation of a number, with leading 0's added
     *  so that there is a total of 2 or 4 digits
     *  in the return value.
     */
    private static String toPaddedHex(int in,boolean useDoubleWide) {  
        int minHexSize = 2;
        if (useDoubleWide)
            minHexSize = 4;
        String padded = new String( 
                Integer.toHexString(clampChar(in,useDoubleWide)).toUpperCase()); 
        while (padded.length() < minHexSize) {
            padded = "0" + padded;
        }
        return padded; 
    }  

    
    /**
     *  Returns the integer argument as long as it falls within
     *  a prespecified numeric range specified by private
     *  <code>KagiEncryption</code> constants <code>minChar</code> 
     *  and <code>maxChar</code>, or if the double wide flag is set.
     *  If the argument is outside of this range, this method
     *  returns the numeric value of the
     *  constant <code>replacementChar</code>.
     *  <P>
     *  This method is used by <code>toPaddedHex</code> 
     *  and <code>parseHexChar</code> to determine 
     *  if the character being converted is in an integer range 
     *  of interest, and should actually be converted 
     *  into a single hex pair.  If it is not, then a special 
     *  replacement character is used instead 
     *  <code>("*")</code>.<p>
     */
    private static int clampChar(int in, boolean useDoubleWide) { 
        if (!useDoubleWide)  
            if ((in < minChar || in > maxChar))  
                return replacementChar;
        return in;
    }  

    
    /**
     *  Returns a String formed from a 4-digit hex encoded String <code>
     *  s</code> in "condensed" form.  
     *  Every group of 4 hex digits starting with "00" is replaced
     *  by its last 2 digits;  every other group is kept whole
     *  and prefixed with the '-' escape char.
     *  <p>
     *  This method is complemented by <code>
     *  KagiEncryption.replaceZeros</code>, which begins
     *  with a condensed String
     *  and returns the full 4-digit hex format.
     *  <p>
     */

    private static String stripZeros(String s) {
        //
        // examples:
        // "2650" --> "-2650"
        // "A0FF" --> "-A0FF"
        // "0050" --> "50"
        //  

        if (s == null)
            throw new IllegalArgumentException("Null value supplied to "+
                                 "KAGIEncryption.stripZeros.");
        int length = s.length();
        if (length == 0 || length%4 != 0)
            throw new IllegalArgumentException("Illegal value supplied "+
                                 "to KAGIEncryption.stripZeros: "+s);
        StringBuffer packedPackedResult = new StringBuffer();  
        String threeChar;
        int k = 0;
        while (k<length) {
            threeChar = s.substring(k,k+4);
            if (threeChar.substring(0,2).equals("00"))
                packedPackedResult.append(threeChar.substring(2,4));
            else
                packedPackedResult.append(zeroEscapeChar+threeChar);
          k+=4;
     }
     return packedPackedResult.toString();
  }

  
    /**
     *  Returns a String formed from String <code>
     *  s</code>, where all hex encoded chars have been expanded 
     *  to their original 4 hex digit size.
     *  <p>
     *  This method is the inverse of <code>KagiEncryption.stripZeros
     *  </code>; i.e., given a String
     *  <code>s</code> of 4-digit hex encoded chars:
     * <code>             s.equals(replaceZeros(stripZeros(s))) == true;
     * </code>
     *  It is used by <code>KagiEncryption.decryptString</code>
     *  and <code>KagiEncryption.decodeHex</code>.
     */

    private static String replaceZeros(String s) {
        //
        // algorithm:
        //  if next char is the zero-escape char
        //     place the following 4 hex digits into result
        //  else
        //     place "00" + the next 2 hex digits into result
        //

        if (s == null)
            throw new IllegalArgumentException("Null value supplied to "+
                                 "KAGIEncryption.replaceZeros.");
        int length = s.length();
        if (length == 0 )
            throw new IllegalArgumentException("Illegal value supplied "+
                                 "to KAGIEncryption.replaceZeros: "+s);
        StringBuffer packedPackedResult = new StringBuffer();  
        int k = 0;
        while (k<length) {
            if (s.charAt(k) == zeroEscapeChar) {
                packedPackedResult.append(s.substring(k+1,k+5));
                k+=5;
            } else {
                packedPackedResult.append("00"+s.substring(k,k+2));
                k+=2;
            }
        }
        return packedPackedResult.toString();
    }

  
    /*****************************************************************
     *
     *  (Static) String escape / unescape methods:
     */  

    /**
     *  Returns a String that is equal to this String, 
     *  with all characters that are neither alphanumeric nor
     *  special characters replaced with escape sequences
     *  (the character "#" followed by 2 hex digits of the
     *  character's value).
     *  <p>
     *  This method is complemented by
     *  <code>KagiEncryption.unescapeString</code>
     *  <p>
     *  Characters with values over 255 are converted to escape
     *  sequences identified with a different prefix: "@",
     *  followed by 4 hex digits.
     *
     *  @param      s
     *               String to encode. 
     */
    public static String escapeString(String s) {
      if (s == null)
          return null;
      int length = s.length();
      StringBuffer result = new StringBuffer();
      char current;
      for (int k=0; k<length; k++) {
          current = s.charAt(k);
          if (specialChars.indexOf(current) > -1) 
              result.append(current);
          else if (alphabet.indexOf(current) > -1)
              result.append(current);
          else
              result.append(escapeChar(current));
      }
  return result.toString();
    }
    
    /**
     *  Returns a String that is equal to this String, 
     *  with all sequences of "#" followed by 2 hex digits
     *  converted to characters with values
     *  given by those 2 hex digits.  All sequences of "@" followed
     *  by 4 hex digits are converted to chars with 
     *  values given by those 4 hex digits.
     *  <p>
     *
     *
     *  @param      s
     *               String to decode. 
     */
    public static String unescapeString(String s) {
      try {
          if (s == null)
              return null;
          int length = s.length();
          StringBuffer result = new StringBuffer();
          char current;
          for (int k=0; k<length; k++) {
              current = s.charAt(k);
              if (escapePrefix.indexOf(current) > -1) {
                  result.append(unescapeChar(s.substring(k,k+3)));
                  k+=2;
              } else if (unicodeEscapePrefix.indexOf(current) > -1) {
                  result.append(unescapeChar(s.substring(k,k+5)));
                  k+=4;
              } else
                  result.append(current);
          }
      return result.toString();
      } catch (Exception e) {
          throw new IllegalArgumentException(
                              "KAGIEncryption.decode:  "+
                              "Illegal String arugment supplied: "+s+
                              "\nNested Exception: "+e.toString());
      }
    }
  
    /*****************************************************************
     *
     *  (Private) String escape / unescape helper methods:
     */  

    /**
     *  Private method for converting a char to an escape sequence:
     *  "#" plus 2 hex digits, or "@" plus 4 hex digits for
     *  values over 255.
     */
    private static String escapeChar(char c) {
        if (c > 65791)  
            throw new IllegalArgumentException(
                               "KAGIEncryption.escapeCharF:  "+
                               "Illegal char arugment supplied: "+c+", "+(int)c);
        String inHex = Integer.toHexString((int)c);
        int length = inHex.length();
        if (c > 255) {
            if (length > 4)
                inHex = inHex.substring(length-4,length);
            while (inHex.length() < 4)
                inHex = "0" + inHex;
            inHex = unicodeEscapePrefix+inHex;
            return inHex;
        } else { 
            if (length > 2)
                inHex = inHex.substring(length-2,length);
            while (inHex.length() < 2)
                inHex = "0" + inHex;
            return (escapePrefix+inHex);
        }
    }
  
    /**
     *  Return a char whose value is specified by an escape
     *  sequence: a prefix char followed by hex digits.
     */
    private static char unescapeChar(String s) {
        try {
           s = s.substring(1,s.length());
           return (char)(Integer.parseInt(s,16));
        } catch (Exception e) {
            throw new IllegalArgumentException(
                              "KAGIEncryption.unescapeStringF:  "+
                              "Illegal String arugment supplied: "+s+
                              "\nNested Exception: "+e.toString());
        }
    } 

}
