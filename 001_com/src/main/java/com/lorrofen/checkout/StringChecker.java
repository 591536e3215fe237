package com.lorrofen.checkout;

/**
 * Description: An interface for checking a string for acceptability against some criteria
 */
public interface StringChecker {
	/**
	 * Returns true when s meets this checker's criteria.
	 */
	boolean accepts(String s);
}
