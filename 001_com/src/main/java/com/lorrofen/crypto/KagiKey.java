package com.lorrofen.crypto;

import java.math.BigInteger;

/**
 *  Class representing an RSA key (exponent and modulus) used
 *  by a KagiEncryption object.
 *  <p>
 *  Exponent and modulus are held as BigIntegers;
 *  string representations supplied to the constructors MUST be
 *  in the specified radix (radix 16 by default).
 *
 *  @see KagiEncryption
 *  @see BigInteger
 */

public class KagiKey {
    
    private BigInteger exponent;
    private BigInteger modulus;

    /** 
     *  Default radix used to convert Strings to BigIntegers
     */

    private static final int DEFAULT_RADIX = 16;

    
    /**
     *  Constructs a new KagiKey object using two strings of 
     *  hexadecimal digits.  The first string is interpreted as an 
     *  exponent, the second, a value for the modulus.
     *  Both are converted from strings to BigIntegers
     *  in radix 16, and are used as the exponent and modulus of 
     *  a new KagiKey.
     *
     */

    public KagiKey(String key, String mod) {
        this(key,DEFAULT_RADIX,mod,DEFAULT_RADIX);
    }

    
    /**
     *  Constructs a new KagiKey object using two strings of digits.
     *  The aKey and aMod arguments are 
     *  String representations of an integer expressed in 
     *  the given radix.
     *  The aKey and aMod strings are converted to instances 
     *  of BigInteger by parsing them in their radix.
     *  The BigIntegers are used as the exponent and 
     *  modulus for a new KagiKey.
     *
     *  @throws IllegalArgumentException if a string cannot be parsed
     */

    public KagiKey(String aKey, int keyRadix,
            String aMod, int modRadix) {
        try {
            exponent = new BigInteger(aKey,keyRadix);
            modulus = new BigInteger(aMod,modRadix);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                    "Illegal value supplied to KAGIKey constructor:" +
                    "\nKey String: " + aKey+
                    "\nKey String Radix: " + keyRadix+
                    "\nModulus String: " + aMod+
                    "\nModulus String Radix: " + modRadix);
        }
    }

    /**
     *  Returns the exponent. 
     */
    public BigInteger getExponent() {
        return exponent;
    }

    /**
     *  Returns the modulus.
     */
    public BigInteger getModulus() {
        return modulus;
    }
    
    /**
     *  Returns the length of a string representation
     *  of the key exponent in the specified radix.
     */
    public int exponentLength(int radix) {
        return getExponent().toString(radix).length();
    }

    /**
     *  Returns the length of a hex string representation of the key.
     */
    public int exponentHexLength() {
        return exponentLength(16);
    }
     
    /**
     *  Returns the length of the modulus in the specified radix.
     */
    public int modulusLength(int radix) {
       return getModulus().toString(radix).length();
    }

    /**
     *  Returns the length of the modulus, in radix 16 chars.
     */
    public int modulusHexLength() {
       return modulusLength(16);
    }

}
