/*
 * Typed bit flags for view options, with one shared instance per single bit from one to eight and
 * a test method for each bit.
 */
package com.jalrilia.ttdesk;

/** View option bitflag type */
final class ViewOption  extends BitFlags {
    /**
     * These initializers can use the BIT constants declared below because constant ints are fixed
     * at compile time, not in declaration order.
     */
    static ViewOption ONE = createOne();
    static ViewOption TWO = createTwo();
    static ViewOption FOUR = createFour();
    static ViewOption EIGHT = createEight();

    private static final int BIT_ONE = 1;
    private static final int BIT_TWO = 2;
    private final static int BIT_FOUR = 4;
    private static final int BIT_EIGHT = 8;

    ViewOption(int bitFlags) {
        super(bitFlags);
    }

    static ViewOption createOne() {
        return new ViewOption(BIT_ONE);
    }

    static ViewOption createTwo() {
        return new ViewOption(BIT_TWO);
    }

    static ViewOption createFour() {
        return new ViewOption(BIT_FOUR);
    }

    static ViewOption createEight() {
        return new ViewOption(BIT_EIGHT);
    }

    /**
     * Each test method asks the inherited hasFlag about one bit.
     */
    boolean isBitOne() {
        return hasFlag(BIT_ONE);
    }
    
    boolean isBitTwo() {
        return hasFlag(BIT_TWO);
    }

    boolean isBitFour() {
        return hasFlag(BIT_FOUR);
    }

    boolean isBitEight() {
        return hasFlag(BIT_EIGHT);
    }
}
