/*
 * Keeps one table of strings keyed by integers in static fields, so every instance and static call
 * shares it. The file constructor clears the table, then loads each record as a two-byte unsigned
 * key followed by a string, raising the counters to the largest key seen; a missing file leaves
 * the table empty. New keys come from currentId, which only grows, and putString hands out
 * negative keys when the requested key is already taken.
 */
package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	Used to store strings by integer key.
 */

final class StringStore extends PicoTrakDatabase {
  private final static int zero = 0;

  private static Hashtable table;
  private static int maxId = 0;
  private static int currentId = 32768;  // new external string keys are in the upper range

  /**
   * Decremented before use, so the first key handed out is -2.
   */
  private static int negativeId = -1;


  StringStore(File picoFile)
      throws IOException, AppException {
    reset();
    try {
      super.load(picoFile, zero);
    } catch (FileNotFoundException ex) {
      return;
    }
    Enumeration enumeration = records();
    while (enumeration.hasMoreElements()) {
      Range recRange = (Range) enumeration.nextElement();
      if (recRange == null) {
        break;
      }
      int p = recRange.start;
      int key = readUnsigned(p, 2);
      if (key > maxId) {
        maxId = key;
      }
      if (key > currentId) {
        currentId = key;
      }
      String value = readString(p + 2);
      table.put(new Integer(key), value);
    }
  }

  StringStore() {
    reset();
  }

  static void reset() {
    table = new Hashtable();
    maxId = 0;
    currentId = 32768;
    negativeId = -1;
  }


  static int putString(int key, String value) {
    if (value != null) {
      value = AppUtils.encodeFormValue(value);
    }
    Integer k = new Integer(key);
    // A present key is never overwritten. The value goes under a fresh negative key instead, and
    // the caller must keep the returned key.
    if (table.get(k) == null) {
      if (value != null) {
        table.put(k, value);
      }
      if (key > currentId) {
        currentId = key;
      }
      return key;
    } else {
      key = nextNegativeId();
      if (value != null) {
        table.put(new Integer(key), value);
      }
      return key;
    }
  }

  private static int nextNegativeId()
  {
    --negativeId;
    return negativeId;
  }

  static int addString(String s) {
    // Null and empty strings are not stored and get -1.
    if (s == null || s.length() == 0) {
      return -1;
    }
    int key = nextId();
    table.put(new Integer(key), s);
    return key;
  }

  static void setString(int key, String s) {
    table.put(new Integer(key), s);
  }

  static int nextId() {
    ++currentId;
    return currentId;
  }

  static void removeString(int key) {
    table.remove(new Integer(key));
  }

  /**
   * Stores the string under a new key from nextId and returns that key; the old key no longer
   * finds anything.
   */
  static int moveString(int key) {
    String s = getString(key);
    removeString(key);
    return addString(s);
  }

  static String getString(int key) {
    return (String) table.get(new Integer(key));
  }

  static String getDecodedString(int key) {
    String s = getString(key);
    if (s != null) {
      s = AppUtils.encodeUrl(s);
    }
    return s;
  }


}
