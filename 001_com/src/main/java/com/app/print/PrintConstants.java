/*
 * Shared int codes: -1 marks a value absent from an attribute set, and 0 means landscape.
 */
package com.app.print;

class PrintConstants {
  static final int UNSET = -1;
  static final int LANDSCAPE = 0;
  static final int INVALID = -1;
}
