/*
 * Collects package-level constants: a debug switch that is off, small integer codes named for
 * modes, orientations, alignments, states and values, the 72 points-per-inch factor, and several
 * long values.
 */
package com.app.print;

/**
 * Flags and configuration constants.
 */
class PrintFlags {

    static final boolean DEBUG_ENABLED = false;

    static final int MODE_ONE       = 1;
    static final int MODE_ZERO      = 0;

    static final int ORIENT_ZERO    = 0;
    static final int ORIENT_ONE     = 1;
    static final int ORIENT_TWO     = 2;

    static final int ALIGN_ZERO     = 0;
    static final int ALIGN_ONE      = 1;
    static final int ALIGN_TWO      = 2;

    static final int VALUE_ZERO     = 0;

    static final int NONE_NEG       = -1;
    static final int STATE_ONE      = 1;
    static final int STATE_NEG      = -1;
    static final int VALUE_ONE      = 1;
    static final int VALUE_NEG      = -1;

    /**
     * This is the same factor NUpPrintable applies to margin values.
     */
    static final int POINTS_PER_INCH = 72;

    static final long KEY_ONE   = 2943723732452240L;
    static final long KEY_TWO   = 4394407462734848467L;
    static final long KEY_THREE = 4042693157989741L;
    static final long KEY_FOUR  = 3182047402414807L;
    static final long KEY_FIVE  = 2275715930986457L;
    /**
     * This is the same number TreePrintView.getSeed returns.
     */
    static final long SEED      = 1302818696334079L;

}
