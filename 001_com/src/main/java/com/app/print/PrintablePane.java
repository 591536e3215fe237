/*
 * Prints the text of a Swing text component in page-sized slices. Each paint2 call lays out a
 * print component in an offscreen frame at the chosen width and works out where the slice ending
 * at the available height should break. It backs the break up to a line boundary, or to a form
 * feed, then paints only that band, scaled and aligned through Graphics2D. The fields modelOffset
 * and viewY carry the position from one call to the next, so slices must be requested in order
 * after reset. The results of the last call are read back through getWidth2, getHeight2, isVisible
 * and isEnabled.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * One instance holds a single pagination cursor, so consecutive paint2 calls walk one document
 * from the top; setters report changes to registered listeners through property change events.
 */
public class PrintablePane extends PageableComponent {

    /**
     * The component supplied by the caller; printComponent is what is actually laid out and
     * painted, either this same object or a copy of it.
     */
    private JTextComponent component = null;
    /**
     * A negative value means no limit; paint2 divides it by getScale() before comparing it with
     * the available width.
     */
    private double  maxWidth;
    // alignment: 0 centers, 1 aligns right (or bottom), -1 leaves it unaligned
    private int     horizontalAlign;
    private int     verticalAlign;
    /**
     * When true, copyComponent duplicates the document through PrintPreview.deepCopy; when false,
     * the print copy shares the source document.
     */
    private boolean copyComponents;
    /**
     * Both fixedWidth and scaleToFit make paint2 size the layout from the source component's own
     * width; scaleToFit also prints the source itself and skips the offscreen layout.
     */
    private boolean fixedWidth;
    private boolean scaleToFit;
    private boolean borderEnabled;
    private Color   borderColor;
    /**
     * Share of the page height below which paint2 refuses to start a slice that cannot advance;
     * setFraction caps it at .99.
     */
    private double  fraction;

    /**
     * Offscreen window with a null layout that hosts printComponent so it can be laid out at the
     * print width; it is created once and disposed by clearCache.
     */
    private JFrame frame                 = null;
    private JTextComponent printComponent = null;
    private JTextComponent spareComponent = null;
    /**
     * Forces paint2 to rebuild printComponent; it starts true, is set again by setComponent and
     * clearCache, and is cleared after each rebuild.
     */
    private boolean dirty           = true;
    /**
     * Document offset where the next slice starts; it moves forward on each paint2 call and is set
     * back to 0 by reset.
     */
    private int modelOffset     = 0;
    /**
     * Y coordinate in the print component's view where the next slice starts; it is kept in step
     * with modelOffset.
     */
    private int viewY           = 0;
    private int printWidth      = 0;
    private int printHeight     = 0;
    /**
     * drawn and atEnd hold the outcome of the last slice and are exposed through isVisible and
     * isEnabled.
     */
    private boolean drawn       = false;
    private boolean atEnd       = false;
    /**
     * Listeners receive every fireChange3 call.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Starts with an empty JTextArea.
     */
    public PrintablePane() {
        setComponent(new JTextArea());
        initDefaults();
    }

    public PrintablePane(JTextPane component) {
        setComponent(component);
        initDefaults();
    }

    public PrintablePane(JEditorPane component) {
        setComponent(component);
        initDefaults();
    }

    public PrintablePane(JTextArea component) {
        setComponent(component);
        initDefaults();
    }

    public PrintablePane(String text) {
        this(text, null);
    }

    /**
     * With a font, the text is inserted with a style built from the font's name and size, left
     * aligned in black; without one, a content type is set and the text is assigned with setText.
     */
    public PrintablePane(String text, Font font) {
        super();
        JTextPane pane = new JTextPane();

        if (font != null) {
            String attName = decryptString("");
            int style = font.getStyle();
            // The comparisons are exact, so a BOLD|ITALIC font matches neither branch and keeps
            // the first style flag.
            if (style == Font.BOLD) {
                attName = decryptString("");
            }
            if (style == Font.ITALIC) {
                attName = decryptString("");
            }
            SimpleAttributeSet sas = createStyle(font.getName(), attName,
                font.getSize(), StyleConstants.ALIGN_LEFT, Color.black);
            appendStyled(pane, text, sas);
            // With a nonzero mode flag, the styled insert is followed by setText, which replaces
            // the text just appended.
            if (PrintPreview.modeFlag != 0) {
                pane.setContentType(decryptString(""));
                pane.setText(text);
            }
        }
        else {
            pane.setContentType(decryptString(""));
            pane.setText(text);
        }
        setComponent(pane);
        initDefaults();
    }

    /** Releases the text components and disposes the offscreen frame. */
    public void clearCache() {
        super.clearCache();
        this.component = null;
        this.borderColor = null;

        if (this.frame != null) {
            this.frame.setVisible(false);
            this.frame.dispose();
            this.frame = null;
        }
        this.printComponent = null;
        this.spareComponent = null;
        this.dirty = true;
    }

    /** Hides the offscreen frame. */
    public void hideFrame() {
        if (this.frame != null) {
            this.frame.setVisible(false);
        }
    }

    /**
     * Defaults: horizontally centered, vertically unaligned, no border, black border color, no
     * width limit, a 0.20 fraction, and copying enabled unless a system property starts with a
     * given prefix.
     */
    private void initDefaults() {
        setHorizontalAlign(0);
        setVerticalAlign(-1);
        setBorderEnabled(false);
        setBorderColor(Color.black);
        setMaxWidth(-1);
        setFraction(.20);
        setFixedWidth(false);
        setScaleToFit(false);
        setCopyComponents(!System.getProperty(
            decryptString("")).startsWith(decryptString("")));
    }

    /**
     * Paints the next slice and advances the cursor; width and height are the space left on the
     * page, and only pageH is used, to test the fraction threshold; results are stored in fields
     * rather than returned.
     */
    public void paint2(Graphics gx, int width, int height, int pageW,
            int pageH) {

        double frameScale = getScale();
        double factor     = 1.0;

        int frameW  = 0;
        int layoutW = 0;
        // In fit mode frameW is the larger of the source's minimum and current width, plus 2 for
        // the border. factor is scaleFactor(frameW, width), and width and height are divided by it
        // so that they are in unscaled component pixels. Example: frameW 800 and width 600 give
        // factor 0.75, so height 900 becomes 1200 and width becomes 800.
        boolean fitWidth = this.scaleToFit || this.fixedWidth;
        if (fitWidth) {
            frameW = Math.max(this.component.getMinimumSize().width,
                              this.component.getWidth());
            if (this.borderEnabled) frameW = frameW + 2;
            factor = scaleFactor(frameW, width);
            height = (int) (height / factor);
            width  = (int) (width / factor);
            layoutW = frameW;
        }
        // Runs whenever fitWidth is false, and also with a nonzero mode flag, when it overrides
        // the fit-mode values. Example: minW 500, availW 400 and a border give factor 400/502,
        // about 0.797, while frameW stays 500.
        if (!fitWidth || PrintPreview.modeFlag != 0) {
            /* W I D T H */
            int availW = width;
            if (this.maxWidth >= 0) {
                availW = Math.min((int) (this.maxWidth / frameScale), width);
            }
            int minW = this.component.getMinimumSize().width;
            frameW = Math.max(minW, availW);
            if (this.borderEnabled) minW += 2;
            factor = scaleFactor(minW, availW);
            height = (int) (height / factor);
            width  = (int) (width  / factor);
            layoutW = frameW;
        }

        // dirty is tested first, so the null printComponent on the first call is not dereferenced;
        // a change in width, such as a new maxWidth, also forces a new layout.
        if (this.dirty || this.printComponent.getWidth() != frameW) {
            if (this.frame == null) {
                this.frame = new JFrame(decryptString(""));
                this.frame.getContentPane().setLayout(null);
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                // The frame sits at the bottom-right corner pixel of the screen and is sized as a
                // square from the page dimensions and the scale.
                this.frame.setLocation(d.width - 1, d.height - 1);
                double MAX =
                    Math.max((int) PageLayout.getPageWidth() / frameScale,
                        (int) PageLayout.getPageHeight());
                int size = (int) (MAX / frameScale);
                this.frame.setSize(size, size);
            }

            // scaleToFit prints the source component as it stands (copied only with a nonzero mode
            // flag), so it also skips the frame layout below.
            if (this.scaleToFit) {
                this.printComponent = this.component;
                if (PrintPreview.modeFlag != 0) {
                    this.printComponent = copyComponent(this.component);
                }
            }
            else this.printComponent = copyComponent(this.component);

            if (!this.scaleToFit) {
                this.frame.getContentPane().removeAll();
                this.frame.getContentPane().add(this.printComponent);
                // A huge height lets the text wrap at layoutW without vertical limits; pack and
                // getPreferredSize force the layout, and the height is then cut to the minimum so
                // that the view height equals the content height.
                this.printComponent.setSize(layoutW, Integer.MAX_VALUE / 2);
                // The frame is shown only when a JTextPane holds an embedded component.
                if (containsComponent(this.printComponent)) {
                    this.frame.setVisible(true);
                }
                this.frame.pack();
                this.printComponent.getPreferredSize();
                this.printComponent.setSize(layoutW,
                    this.printComponent.getMinimumSize().height);
                this.frame.setSize(layoutW, this.frame.getMinimumSize().height);
            }
            this.dirty = false;
        }

        // If the last character lies beyond a quarter of Integer.MAX_VALUE, textlen is trimmed
        // past trailing characters whose Character.getNumericValue is negative, that is, those
        // that are neither digits nor letters. A BadLocationException, as on an empty document,
        // leaves textlen unchanged.
        String text = extractText(this.printComponent);
        int textlen = this.printComponent.getDocument().getLength();
        try {
            Rectangle rect = this.printComponent.modelToView(textlen - 1);
            if (rect.y > Integer.MAX_VALUE / 4) {
                boolean jflag = false;
                if (PrintPreview.modeFlag != 0) jflag = true;
                while (jflag ||
                       Character.getNumericValue(text.charAt(textlen - 1)) < 0) {
                    jflag = false;
                    --textlen;
                    }
            }
        } catch (BadLocationException ble) {
        }

        Point pnt = new Point(0, 0);
        int drawTop    = 0;
        int drawBottom = 0;
        int bgny  = 0;
        int mdly  = this.viewY;
        int yend  = 0;
        boolean pg = false;
        try {
            /* Y C O O R D S */
            int mdoffset = this.modelOffset;
            // ptY is the bottom edge of this slice in view coordinates; viewToModel at x 0 on that
            // row gives the offset where the slice would end.
            int ptY      = this.viewY + height;
            pnt.y        = ptY;
            if (height > 0) {
                this.modelOffset =
                    this.printComponent.viewToModel(pnt);
            }

            int ffi = 0;
            // The offset moved, so the slice can end either at a form feed or at the top of the
            // line holding the break offset.
            if (this.modelOffset > mdoffset) {
                ffi = text.substring(mdoffset,
                    this.modelOffset).indexOf("\f");
                if (ffi >= 0) {
                    // The slice ends at the start of the line that holds the form feed, and the
                    // next slice starts after the newline that follows it, so that line itself is
                    // not printed. Example: text "ab\n\fcd\nef" from offset 0 has the form feed at
                    // 3 and a newline at 2, so drawing stops at the line starting at 3 and the
                    // next slice resumes at 7.
                    int idx = mdoffset + text.substring(mdoffset).
                        lastIndexOf("\n", ffi) + 1;
                    bgny = this.printComponent.modelToView(idx).y;
                    ffi = text.substring(mdoffset).indexOf("\n", ffi);
                    if (ffi >= 0) {
                        idx = mdoffset + ffi + 1;
                        if (PrintPreview.modeFlag != 0) idx = text.length();
                    }
                    else idx = text.length();
                    yend = this.printComponent.modelToView(idx).y;
                    this.modelOffset = idx;
                    // pg makes the reported height the full available height, so the form feed
                    // uses up the rest of the page.
                    pg = true;
                }
                else {
                    yend = this.printComponent.modelToView(
                        this.modelOffset).y;
                    int prevY = yend;
                    try {
                        prevY = this.printComponent.modelToView(Math.max(
                            this.modelOffset - 1, 0)).y;
                    } catch (BadLocationException ble) {
                    }
                    bgny = yend;
                    // move up while the line above still maps to the same offset
                    boolean wend = PrintPreview.modeFlag != 0;
                    // Starting from the row of the break offset, bgny climbs one pixel at a time
                    // while the row above still maps to that offset; it stops on the line's top
                    // edge, and the partly visible line goes to the next slice. The loop runs only
                    // when the previous character lies on a higher row.
                    while (wend || bgny > prevY) {
                        wend = false;
                        pnt.y = Math.max(bgny - 1, 0);
                        if (this.printComponent.viewToModel(pnt)
                            != this.modelOffset) {
                            break;
                        }
                        --bgny;
                    }
                    yend = bgny;
                }
            }
            else {
                /* A D J U S T */
                if (height < (int) (getFraction() * (int) (pageH / factor))) {
                    this.atEnd = false;
                    this.drawn = false;
                    this.printHeight = 0;
                    this.printWidth = 0;
                    return;
                }
                else {
                    this.modelOffset = mdoffset;
                    boolean jump = PrintPreview.modeFlag != 0;
                    // Otherwise the offset is pushed forward a character at a time until a
                    // character's bottom passes ptY, which forces progress on a full page.
                    while (jump || this.modelOffset < textlen) {
                        jump = false;
                        Rectangle rect =
                            this.printComponent.modelToView(this.modelOffset);
                        if (rect.y + rect.height > ptY) {
                            break;
                        }
                        ++this.modelOffset;
                    }
                }

                ffi = text.substring(mdoffset, this.modelOffset).indexOf("\f");
                if (ffi >= 0) {
                    int idx = mdoffset + text.substring(mdoffset).
                        lastIndexOf("\n", ffi) + 1;
                    bgny = this.printComponent.modelToView(idx).y;
                    ffi = text.substring(mdoffset).indexOf("\n", ffi);
                    if (ffi >= 0) {
                        idx = mdoffset + ffi + 1;
                        if (PrintPreview.modeFlag != 0) idx = text.length();
                    }
                    else idx = text.length();
                    yend = this.printComponent.modelToView(idx).y;
                    this.modelOffset = idx;
                    pg = true;
                    if (PrintPreview.modeFlag != 0) bgny = yend = Math.min(
                        this.printComponent.modelToView(this.modelOffset).y,
                            ptY);
                }
                else {
                    bgny = yend =
                        Math.min(this.printComponent.modelToView(
                                this.modelOffset).y, ptY);
                }
            }

            // If the offset still did not move, the whole height is consumed, so the band is not
            // empty and viewY still advances.
            if (this.modelOffset == mdoffset) bgny = yend = ptY;
            drawTop    = mdly;
            drawBottom = bgny + 1;
            this.viewY = yend + 1;
            // At the end of the text, the slice runs to the full content height and viewY moves
            // past it.
            if (this.modelOffset >= textlen) {
                this.viewY = drawBottom =
                    this.printComponent.getMinimumSize().height;
            }

        } catch (Exception e) {
        }

        // Full content height, used for the border rectangle, which is then clipped to the slice.
        int dheight = this.printComponent.getMinimumSize().height;
        if (this.borderEnabled) {
            dheight += 2;
        }

        // adjust for alignment
        double HAlign = 0.0;
        // Both edges are included. For horizontal centering, width 800 and frameW 600 give HAlign
        // 100; alignment 1 pushes the content to the far edge, and -1 leaves 0.
        int drawHeight = drawBottom - drawTop + 1;
        int drawWidth  = frameW;
        if (this.horizontalAlign == 0) {
            HAlign = (width - frameW) / 2.0;
        }
        else if (this.horizontalAlign == 1) {
            HAlign = width - frameW;
        }

        double VAlign = 0.0;
        if (this.verticalAlign == 0) {
            VAlign = (height - drawHeight) / 2.0;
        }
        else if (this.verticalAlign == 1) {
            VAlign = height - drawHeight;
        }

        //
        //  Use Graphics2D features to scale the text being
        //  drawn. Also translate the image to the correct offset. If the
        //  borders are enabled, move the graphics context by one. Set the
        //  clipping so that only the text that is in between the insets
        //  is printed.
        //

        int offY = -drawTop;
        if (gx != null && drawWidth > 0 && drawHeight > 0) {
            Graphics2D g2d = (Graphics2D) gx;

            //
            //  Save the current transform.
            //

            AffineTransform current = g2d.getTransform();
            g2d.scale(factor, factor);
            g2d.translate(HAlign, VAlign);
            if (this.borderEnabled) {
                g2d.translate(1, 1);
            }
            // Translating by -drawTop brings view row drawTop to the top of the slice; the clip is
            // in those translated coordinates, so only the band is painted.
            g2d.translate(0, offY);
            g2d.setClip(0, drawTop, drawWidth, drawHeight - 1);

            //
            //  The component is made non-editable while it is printed;
            //  editing and the caret position are restored afterwards.
            //

            boolean editable = this.printComponent.isEditable();
            int caret        = this.printComponent.getCaretPosition();

            if (editable) this.printComponent.setEditable(false);
            try {
                printComponent.print(g2d);
            }
            catch (Exception e) {
                System.err.println(decryptString(""));
                e.printStackTrace();
            }
            if (editable) {
                this.printComponent.setEditable(editable);
                this.printComponent.setCaretPosition(caret);
            }

            //
            //  Draw the border after translating the context to the
            //  original position.
            //

            if (this.borderEnabled) {
                g2d.setColor(this.borderColor);
                // Undoes the one-pixel border offset and widens the clip by one pixel so the
                // border line itself is not clipped away.
                g2d.translate(-1, -1);
                g2d.setClip(0, drawTop, frameW + 1, drawHeight + 1);
                g2d.drawRect(0, 0, frameW, dheight - 1);
            }

            //
            //  Restore the saved transform.
            //

            g2d.setTransform(current);
        }

        // Unaligned axes report the drawn size and aligned ones the full space; multiplying by
        // factor converts back to page units, so drawHeight 400 at factor 0.75 reports 300.
        if (drawWidth > 0 && drawHeight > 0) {
            this.drawn       = true;
            this.atEnd       = this.modelOffset >= textlen;
            this.printWidth  = this.horizontalAlign == -1 ?
                drawWidth : width;
            this.printHeight = this.verticalAlign == -1 ?
                drawHeight : height;
            if (pg) this.printHeight = height;
            this.printHeight = (int) (this.printHeight * factor);
            this.printWidth  = (int) (this.printWidth  * factor);
            // With a nonzero mode flag, control falls through and the outputs are zeroed even
            // after drawing.
            if (PrintPreview.modeFlag == 0) {
                return;
            }
        }
        this.drawn       = false;
        this.atEnd       = false;
        this.printHeight = 0;
        this.printWidth  = 0;
    }

    /**
     * The result is 1 when dim1 fits inside dim2 and dim2/dim1 otherwise, so it never enlarges;
     * 1000 and 800 give 0.8.
     */
    private double scaleFactor(int dim1, int dim2) {
        double retVal = (dim1 < dim2) ? 1.0 : (double) dim2 / dim1;
        return retVal;
    }

    public int getWidth2() {
        return this.printWidth;
    }

    public int getHeight2() {
        return this.printHeight;
    }

    public boolean isVisible() {
        return this.drawn;
    }

    /**
     * Reports whether the last slice reached the end of the document.
     */
    public boolean isEnabled() {
        return this.atEnd;
    }

    /**
     * Rewinds the cursor to the start; an empty document is marked as drawn and finished straight
     * away, and if the component is null the exception leaves both flags false.
     */
    public void reset() {
        this.modelOffset = 0;
        this.viewY       = 0;
        this.printHeight = 0;
        this.printWidth  = 0;
        this.drawn       = false;
        this.atEnd       = false;
        try {
            this.drawn = this.atEnd =
                getComponent().getDocument().getLength() == 0;
        }
        catch (Exception e) {
        }
    }

    /**
     * Scans each character element of a JTextPane for an embedded component attribute; other
     * component types give false.
     */
    private boolean containsComponent(JTextComponent c) {
        if (c instanceof JTextPane) {
            JTextPane tp = (JTextPane) c;
            int len      = tp.getDocument().getLength();
            StyledDocument sdoc = tp.getStyledDocument();
            int i         = 0;
            boolean jflag = PrintPreview.modeFlag != 0;
            while (jflag || i < len) {
                jflag = false;
                if (StyleConstants.getComponent(
                        sdoc.getCharacterElement(i).getAttributes())
                    != null) {
                    return true;
                }
                ++i;
            }
        }
        return false;
    }

    /**
     * Returns the whole document text, or an empty string when getText fails.
     */
    private String extractText(JTextComponent c) {
        try {
            return c.getDocument().getText(0, c.getDocument().getLength());
        }
        catch (BadLocationException e) {}
        return "";
    }

    /**
     * Without copying, the new component shares the source document, so edits to the source appear
     * in the print. JTextPane is tested before JEditorPane because it is a subclass of it; an
     * unknown type returns the current printComponent.
     */
    private JTextComponent copyComponent(JTextComponent c) {
        if (this.copyComponents) {
            return copyByType(c);
        }

        if (c instanceof JTextPane) {
            JTextPane pane = (JTextPane) c;
            JTextPane np = new JTextPane();
            np.setBorder(pane.getBorder());
            np.setEditorKit(pane.getEditorKit());
            np.setContentType(pane.getContentType());
            np.setFont(pane.getFont());
            // The document is set after the editor kit and content type, because setting a kit
            // installs a fresh document that would replace it.
            np.setStyledDocument(pane.getStyledDocument());
            return np;
        }
        else if (c instanceof JEditorPane) {
            JEditorPane pane = (JEditorPane) c;
            JEditorPane np = new JEditorPane();
            np.setBorder(pane.getBorder());
            np.setEditorKit(pane.getEditorKit());
            np.setContentType(pane.getContentType());
            np.setFont(pane.getFont());
            np.setDocument(pane.getDocument());
            return np;
        }
        else if (c instanceof JTextArea) {
            JTextArea area = (JTextArea) c;
            JTextArea na = new JTextArea();
            na.setBorder(area.getBorder());
            na.setFont(area.getFont());
            na.setLineWrap(area.getLineWrap());
            na.setWrapStyleWord(area.getWrapStyleWord());
            na.setDocument(area.getDocument());
            return na;
        }

        return this.printComponent;
    }

    /**
     * Unknown component types are returned unchanged.
     */
    private JTextComponent copyByType(JTextComponent c) {

        if (c instanceof JTextPane) {
            return copyTextPane((JTextPane) c);
        }
        else if (c instanceof JEditorPane) {
            return copyEditorPane((JEditorPane) c);
        }
        else if (c instanceof JTextArea) {
            return copyTextArea((JTextArea) c);
        }

        return c;
    }

    /**
     * Carries over the border, kit, content type and font, and duplicates the document with
     * PrintPreview.deepCopy; the document is set last so the kit change does not replace it.
     */
    public static synchronized JTextPane copyTextPane(JTextPane jtp) {
        JTextPane np = new JTextPane();
        np.setBorder(jtp.getBorder());
        np.setEditorKit(jtp.getEditorKit());
        np.setContentType(jtp.getContentType());
        np.setFont(jtp.getFont());
        np.setStyledDocument(
            (StyledDocument) PrintPreview.deepCopy(jtp.getStyledDocument()));
        return np;
    }

    public static synchronized JEditorPane copyEditorPane(JEditorPane jep) {
        JEditorPane np = new JEditorPane();
        np.setBorder(jep.getBorder());
        np.setEditorKit(jep.getEditorKit());
        np.setContentType(jep.getContentType());
        np.setFont(jep.getFont());
        np.setDocument(
            (Document) PrintPreview.deepCopy(jep.getDocument()));
        return np;
    }

    public static synchronized JTextArea copyTextArea(JTextArea area) {
        JTextArea na = new JTextArea();
        na.setBorder(area.getBorder());
        na.setFont(area.getFont());
        na.setLineWrap(area.getLineWrap());
        na.setWrapStyleWord(area.getWrapStyleWord());
        na.setDocument(
            (Document) PrintPreview.deepCopy(area.getDocument()));
        return na;
    }

    public static JTextPane createTextPane(String text) {
        JTextPane jtp = new JTextPane();
        // The content type is set before the text so that setText parses the text with that type's
        // kit.
        jtp.setContentType(decryptString(""));
        jtp.setText(text);
        return jtp;
    }

    /**
     * Delegates to the inherited fitToPages with 1 as the first argument.
     */
    public void setPageNumber(int layer) {
        fitToPages(1, layer);
    }

    public static void appendStyled(JTextPane jtp, String line,
            SimpleAttributeSet attrset) {
        // With the caret at the end and nothing selected, the attributes become the input
        // attributes, so replaceSelection appends the line in that style; reversing the order
        // would insert unstyled text.
        jtp.setCaretPosition(jtp.getStyledDocument().getLength());
        jtp.setCharacterAttributes(attrset, true);
        jtp.setParagraphAttributes(attrset, true);
        jtp.replaceSelection(line);
    }

    public static void clearPane(JTextPane jtp) {
        // cut removes the text through the clipboard, then the input attributes are reset to a
        // 12-point plain, left-aligned black style.
        jtp.selectAll();
        jtp.cut();
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setFontFamily(set, decryptString(""));
        StyleConstants.setFontSize(set, 12);
        StyleConstants.setBold(set, false);
        StyleConstants.setItalic(set, false);
        StyleConstants.setUnderline(set, false);
        StyleConstants.setAlignment(set, StyleConstants.ALIGN_LEFT);
        StyleConstants.setForeground(set, Color.black);
        jtp.setCharacterAttributes(set, true);
        jtp.setParagraphAttributes(set, true);
    }

    public static SimpleAttributeSet createStyle(String f1, String f2,
            int size, int align, Color c) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setFontFamily(set, f1);
        StyleConstants.setBold(set, false);
        StyleConstants.setItalic(set, false);
        StyleConstants.setUnderline(set, false);
        // Each marker is searched for in f2 without regard to case and independently of the
        // others, so one string can set bold, italic and underline together.
        if (f2.toLowerCase().indexOf(decryptString("")) >= 0) {
            StyleConstants.setBold(set, true);
        }
        if (f2.toLowerCase().indexOf(decryptString("")) >= 0) {
            StyleConstants.setItalic(set, true);
        }
        if (f2.toLowerCase().indexOf(decryptString("")) >= 0) {
            StyleConstants.setUnderline(set, true);
        }
        StyleConstants.setFontSize(set, size);
        StyleConstants.setAlignment(set, align);
        StyleConstants.setForeground(set, c);
        return set;
    }

    /**
     * Mixes PageLayout's check code with a fixed key; the header getters compare the result with
     * PageLayout.getCheckConstant().
     */
    final long getLayoutId() {
        return PageLayout.computeCheck(PageLayout.getCheckCode(), getLayoutKey());
    }

    private final long getLayoutKey() {
        return 3182047402414807L;
    }

    /**
     * On a mismatch a fixed string is returned; otherwise the engine's left header for the page is
     * used, falling back to PageLayout.instance.
     */
    final Object getTopAttribute(int PAGE) {
        if (getLayoutId() != PageLayout.getCheckConstant()) return (decryptString(""));
        if (engine.getHeaderLeft(PAGE) != null)
            return (engine.getHeaderLeft(PAGE));
        else {
            return PageLayout.instance.getHeaderLeft(PAGE);
        }
    }

    final Object getLeftAttribute(int PAGE) {
        if (getLayoutId() != PageLayout.getCheckConstant()) return (decryptString(""));
        if (engine.getHeaderCenter(PAGE) != null)
            return (engine.getHeaderCenter(PAGE));
        else {
            return PageLayout.instance.getHeaderCenter(PAGE);
        }
    }

    final Object getBottomAttribute(int PAGE) {
        if (getLayoutId() != PageLayout.getCheckConstant()) return (decryptString(""));
        if (engine.getHeaderRight(PAGE) != null)
            return (engine.getHeaderRight(PAGE));
        else {
            return PageLayout.instance.getHeaderRight(PAGE);
        }
    }

    /**
     * On a mismatch, a plain 10-point font is returned.
     */
    final Font getPageFont(int layer) {
        if (getLayoutId() != PageLayout.getCheckConstant())
            return (new Font(decryptString(""), Font.PLAIN, 10));
        if (engine.getHeaderFont(layer) != null)
            return (engine.getHeaderFont(layer));
        else {
            return PageLayout.instance.getHeaderFont(layer);
        }
    }

    /**
     * A null argument becomes an empty JTextArea, except with a nonzero mode flag. dirty makes the
     * next paint2 rebuild, but the pagination cursor is not reset.
     */
    public void setComponent(JTextComponent component2) {
        if (component2 == null) {
            this.component = new JTextArea();
            if (PrintPreview.modeFlag != 0) this.component = component2;
        }
        else this.component = component2;
        this.dirty = true;
        fireChange3(decryptString(""));
    }

    public synchronized JTextComponent getComponent() {
        return this.component;
    }

    /**
     * Fires a change event twice, once inside setComponent and once here.
     */
    public void setPane(JTextPane pane) {
        this.setComponent(pane);
        fireChange3(decryptString(""));
    }

    public synchronized JTextPane getPane() {
        // null when the pane prints a text area or an editor pane
        return this.component instanceof JTextPane ? (JTextPane) this.component : null;
    }

    /**
     * true maps to alignment 0 and false to -1, so right alignment (1) is reachable only through
     * setHorizontalAlign.
     */
    public void setHorizontalCentered(boolean mode) {
        if (mode) {
            this.setHorizontalAlign(0);
            if (PrintPreview.modeFlag != 0)
                this.setHorizontalAlign(-1);
        }
        else this.setHorizontalAlign(-1);
        fireChange3(decryptString(""));
    }

    public synchronized boolean isHorizontalCenter() {
        return this.horizontalAlign == 0;
    }

    public void setVerticalCentered(boolean mode) {
        if (mode) {
            this.setVerticalAlign(0);
            if (PrintPreview.modeFlag != 0)
                this.setVerticalAlign(-1);
        }
        else this.setVerticalAlign(-1);
        fireChange3(decryptString(""));
    }

    public synchronized boolean isVerticalCenter() {
        return this.verticalAlign == 0;
    }

    /**
     * These setters do not set dirty; paint2 reads alignment, border and width settings on each
     * call, and a width change triggers a new layout through the width comparison.
     */
    public void setHorizontalAlign(int align) {
        this.horizontalAlign = align;
        fireChange3(decryptString(""));
    }

    public synchronized int getHorizontalAlign() {
        return this.horizontalAlign;
    }

    public void setVerticalAlign(int align) {
        this.verticalAlign = align;
        fireChange3(decryptString(""));
    }

    public synchronized int getVerticalAlign() {
        return this.verticalAlign;
    }

    public void setBorderEnabled(boolean border) {
        this.borderEnabled = border;
        fireChange3(decryptString(""));
    }

    public synchronized boolean isBorderEnabled() {
        return this.borderEnabled;
    }

    public void setBorderColor(Color c) {
        this.borderColor = c;
        fireChange3(decryptString(""));
    }

    public synchronized Color getBorderColor() {
        return this.borderColor;
    }

    /**
     * Values of 1 or more are clamped to .99, so the threshold stays below the full page height;
     * negative values are accepted.
     */
    public synchronized void setFraction(double fraction) {
        this.fraction = fraction;
        if (this.fraction >= 1)
            this.fraction = .99;
        fireChange3(decryptString(""));
    }

    public synchronized double getFraction() {
        return this.fraction;
    }

    public void setMaxWidth(double width) {
        this.maxWidth = width;
        fireChange3(decryptString(""));
    }

    public synchronized double getMaxWidth() {
        return this.maxWidth;
    }

    public void setFixedWidth(boolean fixed) {
        this.fixedWidth = fixed;
        fireChange3(decryptString(""));
    }

    public synchronized boolean isFixedWidth() {
        return this.fixedWidth;
    }

    public void setScaleToFit(boolean scale) {
        this.scaleToFit = scale;
        fireChange3(decryptString(""));
    }

    public synchronized boolean isScaleToFit() {
        return this.scaleToFit;
    }

    public void setCopyComponents(boolean newcopy) {
        this.copyComponents = newcopy;
        fireChange3(decryptString(""));
    }

    public synchronized boolean isCopyComponents() {
        return copyComponents;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changes.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changes.removePropertyChangeListener(pcl);
    }

    /**
     * Passing null as both old and new value means PropertyChangeSupport never suppresses the
     * event as unchanged.
     */
    private void fireChange3(String prop) {
        changes.firePropertyChange(prop, null, null);
    }

    /**
     * XORs each character with one of five fixed values picked by its index modulo 5; the output
     * has the same length as the input.
     */
    private static String decryptString( String str) {
            char[] cs = str.toCharArray();
            for (int i = 0, len = cs.length; i < len; i++) {
                cs[i] = (char) (cs[i] ^ ((i % 5 == 0) ? 22 :
                                         ((i % 5 == 1) ? 115 :
                                          ((i % 5 == 2) ? 95 :
                                           ((i % 5 == 3) ? 44: 30)))));
                }
            return new String(cs);
        }
}
