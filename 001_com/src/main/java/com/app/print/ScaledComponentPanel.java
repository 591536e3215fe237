package com.app.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/*
 * Pages an AWT or Swing component onto printed pages, either scaled down to fit
 * or cut into page-sized tiles.
 */
public class ScaledComponentPanel extends PageableComponent {

    // =====================================
    // =========  DISPLAY STYLES  ==========
    // =====================================

    /** The component is scaled down to fit both dimensions of the page. */
    public static final int FIT_BOTH = 0;

    /** The component keeps its natural size and is cut into page-sized tiles. */
    public static final int CROP_HORIZONTAL = 1;

    /** Like CROP_HORIZONTAL, but tile edges are moved so that they do not cut
     *     through a child component. */
    public static final int CROP_VERTICAL = 2;

    /** The component is scaled down to the page width; its height is split
     *     across pages. */
    public static final int FIT_WIDTH = 3;

    // =====================================
    // ==========  CLASS DATA  =============
    // =====================================

    /** The Component to be paged. */
    private Component component = null;

    /** Layout mode, one of the constants above. */
    private int fitMode;

    /** If true, set the background to white during rendering. */
    private boolean whiteBackground = true;

    /** If true, render a one-pixel border around the paged component. */
    private boolean border;

    /** Border Color. */
    private Color borderColor;

    /** Horizontal alignment of the component in leftover space: 0 centered, 1 right, -1 left. */
    private int horizontalAlign;

    /** Vertical alignment of the component in leftover space: 0 centered, 1 bottom, -1 top. */
    private int verticalAlign;

    /** Fraction of the full space that the remaining space must offer before the
     *    component is started in it; kept below 1. */
    private double maxScale;


    // ====================================
    // ============= LAYOUT STATE =========
    // ====================================
    /** Hidden frame used to lay out a component that has no frame of its own. */
    private JFrame window = null;
    private boolean windowNeedsSetup = true;

    /** The width and height used by the last layout. */
    private int scaledWidth = 0;
    private int scaledHeight = 0;

    /** Top-left corner of the part of the component to be painted next. */
    private Point viewOffset;

    private boolean atRightEdge = false;
    private boolean atBottomEdge = false;


    /* ==========================
    *
    *    CONSTRUCTORS
    *
    * ========================== */


    /** Pages an empty panel. */
    public ScaledComponentPanel() {
        setComponent( new JPanel() );
        initDefaults();
    }


    public ScaledComponentPanel( Component c ) {
        setComponent(c);
        initDefaults();
    }


    public ScaledComponentPanel( Image i ) {
        setComponent( new ScaledImagePanel(i) );
        initDefaults();
    }


    private void initDefaults() {
        setWhiteBackground( true );
        setHorizontalAlign( 0 );
        setVerticalAlign( -1 );
        setBorder( false );
        setBorderColor( Color.black );
        setMaxScale( 0.2 );
        setMode( 0 );

    }


    /** Clears the layout cache.*/
    public void clearCache() {
        super.clearCache();
        component = null;
        borderColor = null;
        if (window!=null) {
            window.setVisible(false);
            window.dispose();
            window = null;
        }
        windowNeedsSetup = true;
        viewOffset = null;
    }


    /* =================================
     *
     *        SIZING HELPERS
     *
     * ================================= */


    /** Lays out the component at the given width and returns that width with the
     *    lowest bottom edge of its children as height (-1 if it has none). */
    public static Dimension preferredHeightForWidth(int paintedWidth, JComponent anyComponent ) {
        JFrame window = new JFrame();
        Dimension pref = anyComponent.getPreferredSize();
        Dimension size = anyComponent.getSize();
        // A component shown elsewhere goes back to its place when measured
        Container parent = anyComponent.getParent();
        int index = parent == null ? -1 : java.util.Arrays.asList(parent.getComponents()).indexOf(anyComponent);

        anyComponent.setPreferredSize( new Dimension( paintedWidth, Integer.MAX_VALUE ) );
        window.getContentPane().add( anyComponent );
        window.pack();

        Component[] cmps = anyComponent.getComponents();

        int yLoc = -1;
        int cmpY;

        for( Component cmp : cmps ) { // for each component, pick the largest Y coordinate as yloc
            Rectangle b = cmp.getBounds();
            cmpY = b.y + b.height;
            if ( cmpY > yLoc ) {
                yLoc = cmpY;
            }
        }

        anyComponent.setPreferredSize( pref );
        anyComponent.setSize( size );
        window.dispose();
        if (parent != null) {
            parent.add( anyComponent, index );
        }
        return new Dimension( paintedWidth, yLoc );
    }



    /** Sets the size of the given container (and the preferred size of a JComponent) to the union of its
     *    children's bounds, starting from its own bounds if pairWithEnclosing is true, else from an empty rectangle. */
    public void fitToChildren( Container c, boolean pairWithEnclosing) {

        Rectangle fit;

        if (pairWithEnclosing) {
            fit = c.getBounds();
        } else {
            fit = new Rectangle(0,0,0,0);
        }

        for( int i=0; i < c.getComponentCount(); i++ ) {
            fit = fit.union( c.getComponent(i).getBounds() );
        }

        Dimension fitDim = new Dimension( fit.width, fit.height );
        c.setSize( fitDim );
        if (c instanceof JComponent) {
            ((JComponent)c).setPreferredSize( fitDim );
        }
    }


    /** Creates an empty panel sized from the zoom and the scaled row height. */
    public JPanel createSizedPanel( int pxRowHeight ) {
        JPanel p = new JPanel();
        int pxWid = (int) getZoom();
        int pxHi = (int) getScaledSize( pxRowHeight );
        Dimension size = new Dimension( pxWid, pxHi );
        p.setSize( size );
        p.setPreferredSize( size );
        return p;
    }



    /* ========================
     *
     *     LAYOUT AND PAINT
     *
     ======================== */


    /** Lays out, and when g is not null paints, the next page-sized part of the component,
     *  then records the size used and whether the component's edges were reached.
     * */
    public void paint2( Graphics g, int imgWidgt, int imgHeight, int vPixelsLeft, int vPixelsBelow ) {

        /* A component outside any frame is put into a hidden frame so that it gets laid out. */
        if( windowNeedsSetup && !isInsideFrame(component) && !(component instanceof Frame) ) {
            if (window == null) {
                window = new JFrame(decode(""));
                Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
                window.setLocation(sd.width - 1, sd.height - 1);
            }
            window.getContentPane().removeAll();
            window.getContentPane().add( new JScrollPane(component) );
            window.pack();
            component.setSize( component.getPreferredSize() );
            windowNeedsSetup = false;
        }

        final Color bkg0 = Color.white;
        Color bkg = bkg0;

        int cIdx,cmpHi,cmpWi,forHi,forWi;
        Rectangle rect;
        AffineTransform saveXfm;
        Graphics2D gc;

        /* SCALED MODES. */
        if( fitMode==FIT_BOTH || fitMode==FIT_WIDTH ) {

            cmpWi = component.getSize().width;
            cmpHi = component.getSize().height;
            /* Nothing to page. */
            if ( cmpWi==0 || cmpHi==0 ) {
                scaledHeight = scaledWidth = 0;
                atBottomEdge = atRightEdge = true;
                return;
            }
            if ( border ) {
                cmpWi += 2;
                cmpHi += 2;
            }

            double naturalScale = 1.0;
            /* Part of the component painted this time, in unscaled pixels. */
            int drawWi = cmpWi;
            int drawHi = cmpHi;

            if( fitMode==FIT_BOTH ) {
                naturalScale = Math.min( scaleRatio( cmpWi,imgWidgt ), scaleRatio( cmpHi,imgHeight ) );

                double minS = Math.min( scaleRatio( cmpWi,vPixelsLeft ), scaleRatio( cmpHi,vPixelsBelow ) );
                boolean fillsNext = naturalScale < minS;

                /* This space would shrink the component more than the other one, so leave it out here. */
                if ( fillsNext ) {
                    scaledWidth = scaledHeight = 0;
                    atBottomEdge = atRightEdge = false;
                    return;
                }

                imgWidgt = (int)(imgWidgt / naturalScale);
                imgHeight = (int)(imgHeight / naturalScale);
            } else if( fitMode==FIT_WIDTH ) {
                naturalScale = scaleRatio( cmpWi,imgWidgt );
                if( cmpHi > (int)(imgHeight / naturalScale)  &&  imgHeight < (int)( getMaxScale() * vPixelsBelow ) ) {
                    atBottomEdge = atRightEdge = false;
                    scaledHeight = scaledWidth = 0;
                    return;
                }
                imgWidgt = (int)(imgWidgt / naturalScale);
                imgHeight = (int)(imgHeight / naturalScale);
                drawHi = Math.min(drawHi, imgHeight);
            }

            /* Offset for the chosen alignment. */
            double imgX1 = (horizontalAlign == 0) ? (imgWidgt - drawWi)/2.0 : horizontalAlign==1 ? imgWidgt - drawWi : 0;
            double imgY1 = (verticalAlign == 0) ? (imgHeight - drawHi)/2.0 : verticalAlign==1 ? imgHeight - drawHi : 0;

            if ( g != null ) {
                gc = (Graphics2D) g;
                saveXfm = gc.getTransform();

                gc.scale( naturalScale, naturalScale );
                gc.translate( imgX1, imgY1 );
                if( border ) {
                    gc.translate( 1,1 );
                }
                gc.translate( -viewOffset.x, -viewOffset.y );
                gc.setClip( viewOffset.x, viewOffset.y, drawWi, drawHi );
                if ( whiteBackground ) {
                    bkg = component.getBackground();
                    component.setBackground( Color.white );
                }

                try {
                    component.print( gc );
                }
                catch( Exception ne ) {
                    System.err.println( decode("") );
                    ne.printStackTrace();
                }
                if ( whiteBackground ) {
                    component.setBackground( bkg );
                }

                /* Border around the entire component */
                if ( border ) {
                    gc.setColor( borderColor );
                    gc.translate( -1,-1 );
                    gc.setClip( viewOffset.x - 1, viewOffset.y - 1, drawWi + 1, drawHi + 1 );
                    gc.drawRect( 0, 0, cmpWi - 1, cmpHi - 1 );
                }
                gc.setTransform( saveXfm );
            }

            /* Record what was used and move down to the next slice. */
            atRightEdge = viewOffset.x+drawWi >= cmpWi;
            atBottomEdge = viewOffset.y+drawHi >= cmpHi;
            scaledWidth = horizontalAlign==-1 ? drawWi : imgWidgt;
            scaledHeight = verticalAlign==-1 ? drawHi : imgHeight;
            viewOffset.y += drawHi;

            /* Results in scaled pixels. */
            scaledWidth = (int)(scaledWidth * naturalScale);
            scaledHeight = (int)(scaledHeight * naturalScale);
        }

        /* UNSCALED MODES, CUT INTO PAGE-SIZED TILES. */
        if ( fitMode==CROP_HORIZONTAL || fitMode==CROP_VERTICAL) {

            cmpWi = component.getSize().width;
            cmpHi = component.getSize().height;
            /* Nothing to page. */
            if ( cmpWi==0 || cmpHi==0 ) {
                scaledHeight = scaledWidth = 0;
                atBottomEdge = atRightEdge = true;
                return;
            }

            if ( border ) {
                cmpWi += 2;
                cmpHi += 2;
            }

            int yLeft = cmpHi - viewOffset.y;
            int xLeft = cmpWi - viewOffset.x;
            if( fitMode==CROP_HORIZONTAL ) {
                if( yLeft > imgHeight ) {
                    if( imgHeight < (int)( getMaxScale() * vPixelsBelow ) ) {
                        atBottomEdge = atRightEdge = false;
                        scaledHeight = scaledWidth = 0;
                        return;
                    }
                    yLeft = imgHeight;
                }
                if( xLeft > imgWidgt ) {
                    if( imgWidgt < (int)( getMaxScale() * vPixelsLeft ) ) {
                        atBottomEdge = atRightEdge = false;
                        scaledHeight = scaledWidth = 0;
                        return;
                    }
                    xLeft = imgWidgt;
                }
            }
            /* Move the page breaks so that they do not cut through a child component. */
            else if( fitMode==CROP_VERTICAL ) {
                if( yLeft > imgHeight ) {
                    if( imgHeight < (int)( getMaxScale() * vPixelsBelow ) ) {
                        atBottomEdge = atRightEdge = false;
                        scaledHeight = scaledWidth = 0;
                        return;
                    }
                    yLeft = imgHeight;
                    if( component instanceof Container ) {
                        Component[] kids = ((Container)component).getComponents();
                        cIdx = 0;
                        while( cIdx < kids.length ) {
                            rect = kids[cIdx].getBounds();
                            forHi = rect.y - viewOffset.y;
                            boolean endsHere = (yLeft>=forHi && yLeft<forHi+rect.height);
                            if( endsHere ) {
                                /* Break above this child and check all children again. */
                                yLeft = forHi - 1;
                                cIdx = 0;
                            }
                            else cIdx++;
                        }
                    }
                    if( yLeft < 0 )
                        yLeft = imgHeight;
                }
                if( xLeft > imgWidgt ) {
                    if( imgWidgt < (int)( getMaxScale() * vPixelsLeft ) ) {
                        atBottomEdge = atRightEdge = false;
                        scaledHeight = scaledWidth = 0;
                        return;
                    }
                    xLeft = imgWidgt;
                    if( component instanceof Container ) {
                        Component[] kids = ((Container)component).getComponents();
                        cIdx = 0;
                        while( cIdx < kids.length ) {
                            rect = kids[cIdx].getBounds();
                            forWi = rect.x - viewOffset.x;
                            boolean endsHere = (xLeft>=forWi && xLeft<forWi+rect.width);
                            if( endsHere ) {
                                /* Break left of this child and check all children again. */
                                xLeft = forWi - 1;
                                cIdx = 0;
                            }
                            else cIdx++;
                        }
                    }
                    if( xLeft < 0 )
                        xLeft = imgWidgt;
                }
            }

            /* Offset for the chosen alignment. */
            double imgX2 = horizontalAlign == 0 ? (imgWidgt - xLeft)/2. : horizontalAlign==1 ? imgWidgt - xLeft : 0;
            double imgY2 = verticalAlign == 0 ? (imgHeight - yLeft)/2. : verticalAlign==1 ? imgHeight - yLeft : 0;

            if (g!=null) {
                gc = (Graphics2D) g;
                saveXfm = gc.getTransform();
                gc.translate( imgX2, imgY2 );
                if( border ) {
                    gc.translate( 1,1 );
                }
                gc.translate( -viewOffset.x, -viewOffset.y );
                gc.setClip( viewOffset.x, viewOffset.y, xLeft, yLeft );
                if ( whiteBackground ) {
                    bkg = component.getBackground();
                    component.setBackground( Color.white );
                }
                try {
                    component.print( gc );
                }
                catch( Exception ne ) {
                    System.err.println( decode("") );
                    ne.printStackTrace();
                }
                if ( whiteBackground ) {
                    component.setBackground( bkg );
                }
                if ( border ) {
                    gc.setColor( borderColor );
                    gc.translate( -1,-1 );
                    gc.setClip( viewOffset.x - 1, viewOffset.y - 1, xLeft + 1, yLeft + 1 );
                    gc.drawRect( 0, 0, cmpWi - 1, cmpHi - 1 );
                }
                gc.setTransform( saveXfm );
            }

            if( xLeft<=0 || yLeft<=0 ) {
                atBottomEdge = atRightEdge = false;
                scaledHeight = scaledWidth = 0;
                return;
            }

            /* Tiles run left to right, then top to bottom. */
            atRightEdge = viewOffset.x+xLeft >= cmpWi;
            atBottomEdge = viewOffset.y+yLeft >= cmpHi;
            scaledWidth = horizontalAlign==-1 ? xLeft : imgWidgt;
            scaledHeight = verticalAlign==-1 ? yLeft : imgHeight;
            viewOffset.x += xLeft;
            if( viewOffset.x < cmpWi )
                return;
            viewOffset.x = 0;
            viewOffset.y += yLeft;
        }
    }

    private double scaleRatio( int inSize, int pageSize ) {
        /* do not scale up too large */
        if( inSize < pageSize )
            return 1.;
        return (double)pageSize/(double)inSize;
    }



    /* ========================
     *
     * RESULTS OF THE LAST LAYOUT
     *
     ======================== */

    /** Gets the width used by the last layout.*/
    public int getWidth2() {
        return scaledWidth;
    }


    /** Gets the height used by the last layout. */
    public int getHeight2() {
        return scaledHeight;
    }


    /** True if the last layout reached the right edge of the component. */
    public boolean isVisible() {
        return atRightEdge;
    }


    /** True if the last layout reached the bottom edge of the component. */
    public boolean isEnabled() {
        return atBottomEdge;
    }


    /** Reset. */
    public void reset() {
        viewOffset = new Point( 0,0 );
        atBottomEdge = atRightEdge = false;
        scaledHeight = scaledWidth = 0;
    }

    final long getLayoutId() {
        return -2943723732452240L;
    }

    final Object getTopAttribute( int key ) {
        return !PageLayout.isCheckCodeValid() ? decode("") : engine.getHeaderLeft(key) !=null ? engine.getHeaderLeft(key) : PageLayout.instance.getHeaderLeft(key);
    }

    final Object getLeftAttribute( int key ) {
        return !PageLayout.isCheckCodeValid() ? decode("") : engine.getHeaderCenter(key) !=null ? engine.getHeaderCenter(key) : PageLayout.instance.getHeaderCenter(key);
    }

    final Object getBottomAttribute( int key ) {
        return !PageLayout.isCheckCodeValid() ? decode("") :  engine.getHeaderRight(key)!=null ? engine.getHeaderRight(key) : PageLayout.instance.getHeaderRight(key);
    }

    final Font getPageFont( int key ) {
        return !PageLayout.isCheckCodeValid() ? new Font(decode(""),0,10) :  engine.getHeaderFont(key)!=null ? engine.getHeaderFont(key) : PageLayout.instance.getHeaderFont(key);
    }


    /* ============================
     *
     *    FIELD ACCESS METHODS
     *
     * ============================ */

    /** Sets the Component to be paged; null pages an empty panel.*/
    public void setComponent( Component comp) {
        if (comp==null) {
            this.component = new JPanel();
            if (PrintPreview.modeFlag != 0) {
                component = comp;
            }
        } else {
            this.component = comp;
        }
        windowNeedsSetup = true;
        notifyChange( decode("") );
    }


    /** Gets the Component to be paged. */
    public synchronized Component getComponent() {
        return component;
    }

    /** Sets the panel to be paged. */
    public void setPanel( JPanel Panel ) {
        setComponent( Panel );
    }


    /** Sets a raster image to be paged.  */
    public void setImage( Image img ) {
        setComponent( new ScaledImagePanel( img ) );
    }


    /** Center the component horizontally, or align it left. */
    public void setCenteredHorizontally( boolean centered ) {
        if ( centered ) {
            setHorizontalAlign( 0 );
            if (PrintPreview.modeFlag != 0) setHorizontalAlign( -1 );
        }
        else
            setHorizontalAlign( -1 );
        notifyChange( decode("") );
    }


    /** Gets if the component is horizontally centered.*/
    public synchronized boolean isCenteredHorizontally() {
        return horizontalAlign == 0;
    }


    /** Center the component vertically, or align it to the top. */
    public void setCenteredVertically( boolean centered ) {
        if ( centered ) {
            setVerticalAlign( 0 );
            if (PrintPreview.modeFlag != 0) setVerticalAlign( -1 );
        }
        else
            setVerticalAlign( -1 );
        notifyChange( decode("") );
    }


    /** Gets if the component is centered vertically.*/
    public synchronized boolean isCenteredVertically() {
        return verticalAlign == 0;
    }


    /** Sets the horizontal alignment parameter.*/
    public void setHorizontalAlign( int hAlign ) {
        horizontalAlign = hAlign;
        notifyChange( decode("") );
    }


    /** Current horizontal alignment parameter.*/
    public synchronized int getHorizontalAlign() {
        return horizontalAlign;
    }


    /** Sets the vertical alignment parameter. */
    public void setVerticalAlign( int vAlign ) {
        verticalAlign = vAlign;
        notifyChange( decode("") );
    }


    /** Current vertical alignment parameter for leftover Y space. */
    public synchronized int getVerticalAlign() {
        return verticalAlign;
    }


    /** Sets the layout mode.
     * 0 = fit to both dimensions
     * 1 = tiles
     * 2 = tiles that avoid cutting child components
     * 3 = fit to width        */
    public void setMode( int mode0123 ) {
        fitMode = mode0123;
        notifyChange( decode("") );
    }


    /** Gets the layout mode. */
    public synchronized int getMode() {
        return fitMode;
    }


    /** If true, use white background during rendering  -- defaults to true; */
    public void setWhiteBackground( boolean yes0no1 ) {
        whiteBackground = yes0no1;
        notifyChange( decode("") );
    }


    /** If true, use white background during rendering  -- defaults to true; */
    public synchronized boolean isWhiteBackground() {
        return whiteBackground;
    }


    /** If true, use border during rendering -- defaults to false; */
    public void setBorder( boolean yes0no1 ) {
        border = yes0no1;
        notifyChange( decode("") );
    }


    /** If true, use border during rendering -- defaults to false; */
    public synchronized boolean hasBorder() {
        return border;
    }


    /** Border Color. */
    public void setBorderColor( Color c) {
        borderColor = c;
        notifyChange( decode("") );
    }


    /** Border Color. */
    public synchronized Color getBorderColor() {
        return borderColor;
    }


    /** Values of 1.0 or more are stored as 0.99. */
    public synchronized void setMaxScale( double doubl01 ) {
        maxScale = doubl01;
        if ( maxScale >= 1.0 ) {
            maxScale = 0.99;
        }
        notifyChange( decode("") );
    }


    public synchronized double getMaxScale() {
        return maxScale;
    }



    /* ========================
     *
     *    BEAN PROPERTIES
     *
     ========================= */

    private PropertyChangeSupport changeSupport5 = new PropertyChangeSupport(this);


    /** PropertyNotify Registration.  You'll get "propertyChange( evt )" */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport5.addPropertyChangeListener(listener);
    }


    /** PropertyNotify Registration.  You'll get "propertyChange( evt )" */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport5.removePropertyChangeListener(listener);
    }


    /** Tells the listeners that a property has changed. */
    private void notifyChange( String name ) {
        changeSupport5.firePropertyChange(name, null, null);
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
                case 0: key=121; break;
                case 1: key=18; break;
                case 2: key=52; break;
                case 3: key=106; break;
                default: key=21; break;
            }
            all[pos] = (char) (c ^ key);
        }
        return new String(all);
    }
}
