package com.app.print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/*
 * Paints a horizontal bar of any color across the page, scaled down when
 * the available space is too small. The size used by the last paint is kept.
 */
public class MarginPainter implements Drawable
{
// ===========================
// =========  INNARDS ========
// ===========================

    /** The non-layout field properties. */
    private int    size = 0;              // space above and below the bar
    private int    padding = 0;           // thickness of the bar
    private int    margin = 0;            // bar width; 0 is the full width, negative insets both sides
    private Color  color = Color.lightGray;

    /** The size used by the last layout. */
    private int    paintedWidth = 0;
    private int    paintedHeight = 0;
    private boolean painted = false;
    private boolean ready = false;

    /** Side inset of the default bar. */
    private final static int DEFAULT_SIZE = 72;


    /* ==========================
    *
    *      CONSTRUCTORS
    *
    * ========================== */



    /** Bar with default spacing, thickness and insets. */
    public MarginPainter() {
        this( 16, 4, -DEFAULT_SIZE, Color.lightGray );
    }


    /** Light gray bar. */
    public MarginPainter( int widthPixels, int heightPixels, int baseLine ) {
        this(widthPixels, heightPixels, baseLine, Color.lightGray );
    }


    /** Bar with the given spacing, thickness, width setting and color. */
    public MarginPainter( int widthPixels, int heightPixels, int baseLine, Color color0 ) {
        setSize( widthPixels );
        setPadding( heightPixels );
        setMargin( baseLine );
        setColor( color0 );
    }


    /* ==========================
    *
    *        PAINT METHOD
    *
    * ========================== */


    public void paint2( Graphics g, int imgWidgt, int imgHeight, int vPixelsLeft, int vPixelsBelow ) {
        int off = getSize();
        int len = getPaintedWidth();
        int bsl = getPaintedHeight();
        Color lc = getColor();
        int xBase = bsl==0 ? imgWidgt : bsl>0 ? bsl : imgWidgt - (-bsl) - (-bsl);
        if( xBase<0 ) {
            xBase = 0;
        }
        int wasWid = off + off + len;
        int boxHi = off + len;
        
        double naturalScale = Math.min( ratio(xBase,imgWidgt), ratio(boxHi,imgHeight) );
        double minS = Math.min( ratio(xBase,vPixelsLeft), ratio(boxHi,vPixelsBelow) );
        boolean fillsNext = naturalScale < minS;
        if ( fillsNext ) {
            this.paintedWidth = this.paintedHeight = 0;
            this.painted = ready = false;
            return;
        }

        if ( g != null ) {
            Graphics2D gc = (Graphics2D) g;
            Color old = gc.getColor();
            Shape oldClip = gc.getClip();
            gc.setColor( lc );
            gc.setClip( 0,0, imgWidgt,imgHeight );

            gc.scale( naturalScale, naturalScale );

            gc.fillRect( (imgWidgt-xBase)/2, off, xBase, len);

            gc.scale( 1.0/naturalScale, 1.0/naturalScale );
            gc.setColor( old );
            gc.setClip( oldClip );
        }
        this.paintedWidth = (int)(naturalScale * imgWidgt);
        this.paintedHeight = (int)(naturalScale * Math.min(wasWid, imgHeight));
        this.painted = ready = true;
    }



// ===========================
// ======== AFTER PAINT ======
// ===========================

    /** Gets the width used by the last layout.*/
    public int getWidth2() {
        return paintedWidth;
    }


    /** Gets the height used by the last layout. */
    public int getHeight2() {
        return paintedHeight;
    }


    /** True if the last layout placed the bar. */
    public boolean isVisible() {
        return painted;
    }


    /** True if the last layout placed the bar. */
    public boolean isEnabled() {
        return ready;
    }


    /** Reset. */
    public void reset() {
        painted = ready = false;
        paintedHeight = paintedWidth = 0;
    }



    /* =========================
     *
     *    LAYOUT UTILITY METHODS
     *
     * ========================= */


    /** Scale needed to fit the given size into the available size, never above 1. */
    private double ratio( int longer, int wantHeight ) {
        /* do not scale up too large */
        return longer < wantHeight ? 1. : wantHeight/(double)longer;
    }



    /* ========================
     *
     *    FIELD ACCESS METHODS
     *
     * ========================= */


    /** Sets the space above and below the bar.*/
    public void setSize( int onOff ) {
        this.size = onOff;
        notifyChange( decode("") );        
    }

    /** Gets the space above and below the bar.*/
    public synchronized int getSize() {
        return this.size;
    }

    /** Sets the thickness of the bar; negative values become 0. */
    public void setPadding( int padding0 ) {
        this.padding = Math.max( 0, padding0 );
        notifyChange( decode("") );        
    }


    /** Gets the thickness of the bar.*/
    public synchronized int getPaintedWidth() {
        return this.padding;
    }



    /* =====================================================
     *
     *    WIDTH ACCESSOR METHODS
     *
     * ===================================================== */

    /** Sets the bar width: a positive value is the width in pixels, 0 is the full width,
     *     a negative value insets the bar by that amount on both sides. */
    public void setMargin( int topLeftX ) {
        this.margin = topLeftX;
        notifyChange( decode("") );        
    }


    /** Gets the bar width setting. */
    public synchronized int getPaintedHeight() {
        return this.margin;
    }


    /** Color of the bar. */
    public void setColor( Color color0 ) {
        this.color = color0;
        notifyChange( decode("") );        
    }

    /** Color of the bar. */
    public synchronized Color getColor() {
        return this.color;
    }



    /* ========================
     *
     *    BEAN PROPERTIES
     *
     ========================= */

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


    /** PropertyNotify Registration.  You'll get "propertyChange( evt )" */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }


    /** PropertyNotify Registration.  You'll get "propertyChange( evt )" */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }


    /** Tells the listeners that a property has changed. */
    private void notifyChange( String name ) {
        changeSupport.firePropertyChange(name, null, null);
    }

	/** XOR-decodes a string constant. */
	private static String decode(String orgString) {
		char[] all = orgString.toCharArray();
		int n = all.length;
		for(int i=0; i<n; i++) {
			int pos = i;
			char c = all[pos];
			int key;
			switch(i%5) {
				case 0: key=27; break;
				case 1: key=112; break;
				case 2: key=30; break;
				case 3: key=105; break;
				default: key=126; break;
			}
			all[pos] = (char) (c ^ key);
		}
		return new String(all);
	}
}
