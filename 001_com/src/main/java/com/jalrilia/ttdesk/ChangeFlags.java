/*
 * Keeps three independent BitFlags sets, and every accessor picks one of them by testing the given
 * ViewOption with isBitOne, isBitTwo and isBitEight in that order. The constructor seeds all three
 * sets with the same value. Callers then replace a set wholesale (setBits, setBitFlags), add bits
 * to all three at once (addFlagsAll), or clear or query a single set.
 */
package com.jalrilia.ttdesk;

class ChangeFlags {
  public static final ViewOption FIELD_PRIMARY = ViewOption.createOne();
  public static final ViewOption FIELD_SECONDARY = ViewOption.createTwo();
  public static final ViewOption FIELD_TERTIARY = ViewOption.createEight();

  private BitFlags primaryBits;
  private BitFlags secondaryBits;
  private BitFlags tertiaryBits;

  /** The initial flags passed to all three sets as a convienience. */
  ChangeFlags(int initialFlags) {
    primaryBits = new BitFlags();
    secondaryBits = new BitFlags();
    tertiaryBits = new BitFlags();
    setBits(FIELD_PRIMARY, initialFlags);
    setBits(FIELD_SECONDARY, initialFlags);
    setBits(FIELD_TERTIARY, initialFlags);
  }

  /**
   * Replaces the chosen set with a new BitFlags built from bits, discarding its earlier bits; an
   * option that matches none of the three tests changes nothing.
   */
  void setBits(ViewOption id, int bits) {
    if (id.isBitOne()) {
      primaryBits = new BitFlags(bits);
    } else if (id.isBitTwo()) {
      secondaryBits = new BitFlags(bits);
    } else if (id.isBitEight()) {
      tertiaryBits = new BitFlags(bits);
    }
  }

  /**
   * Stores the given object itself rather than a copy, so later changes made through the caller's
   * reference also show up here.
   */
  void setBitFlags(ViewOption id, BitFlags flags) {
    if (id.isBitOne()) {
      primaryBits = flags;
    } else if (id.isBitTwo()) {
      secondaryBits = flags;
    } else if (id.isBitEight()) {
      tertiaryBits = flags;
    }
  }

  /** Convienence for flagging all field sets with the given value. */
  void addFlagsAll(int bits) {
    primaryBits.addFlags(bits);
    secondaryBits.addFlags(bits);
    tertiaryBits.addFlags(bits);
  }

  /**
   * Unlike the other selectors these tests are independent ifs, so an option for which several
   * tests hold clears every matching set.
   */
  void clearBits(ViewOption id) {
    if (id.isBitOne()) {
      primaryBits.clear();
    }
    if (id.isBitTwo()) {
      secondaryBits.clear();
    }
    if (id.isBitEight()) {
      tertiaryBits.clear();
    }
  }

  boolean hasFlag(ViewOption id, int bit) {
    if (id.isBitOne()) {
      return primaryBits.hasFlag(bit);
    } else if (id.isBitTwo()) {
      return secondaryBits.hasFlag(bit);
    } else if (id.isBitEight()) {
      return tertiaryBits.hasFlag(bit);
    } else {
      return false;
    }
  }

  boolean anySet(ViewOption id) {
    if (id.isBitOne()) {
      return primaryBits.isAnySet();
    } else if (id.isBitTwo()) {
      return secondaryBits.isAnySet();
    } else if (id.isBitEight()) {
      return tertiaryBits.isAnySet();
    } else {
      return false;
    }
  }

  /**
   * Returns 0 for an option that matches none of the sets, which is the same value an empty set
   * reports.
   */
  int getBits(ViewOption id) {
    if (id.isBitOne()) {
      return primaryBits.getBits();
    } else if (id.isBitTwo()) {
      return secondaryBits.getBits();
    } else if (id.isBitEight()) {
      return tertiaryBits.getBits(); 
    } else {
      return 0;
    }
  }
}
