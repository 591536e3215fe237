/*
 * Contract for paintable items: reset, paint onto a Graphics with four ints, and report
 * visibility, enabled state and size.
 */
package com.app.print;

import java.awt.Graphics;

public interface Drawable {

    public abstract void reset();

    public abstract void paint2(Graphics g, int i, int j, int k, int l);

    public abstract boolean isVisible();

    public abstract boolean isEnabled();

    public abstract int getWidth2();

    public abstract int getHeight2();
}
