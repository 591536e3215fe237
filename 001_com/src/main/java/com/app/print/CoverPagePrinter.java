/*
 * Draws a fixed cover page. It clears the page to white, centers an image loaded through
 * SinglePagePageable above the vertical midline, then centers four decoded text lines below it,
 * two in the title font and two in the body font. When PageableComponent.debugEnabled is set, it
 * also increments the shared PrintPreview.modeFlag.
 */
package com.app.print;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

class CoverPagePrinter implements Printable {
    /**
     * Holder passed to SinglePagePageable.loadImageFrom when the cover image is fetched.
     */
    private final SinglePagePageable resources;

    CoverPagePrinter(SinglePagePageable resources, int pageIndex) {
        this.resources = resources;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        int modeFlag = PrintPreview.modeFlag;
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.white);
        // The page is filled white before black is set, so the text and image sit on an opaque
        // background.
        g2.fillRect( 0, 0, (int)format.getWidth(), (int)format.getHeight());
        g2.setColor(Color.black);
        int pageWidth = (int)format.getWidth();
        int pageHeight = (int)format.getHeight();
        String text = decryptString("");
        Image image = SinglePagePageable.loadImageFrom(this.resources, text);

        if (image != null) {
            // The image's bottom edge sits 10 above the midline. For example, a 100-high image on
            // a 792-high page is drawn at y = 396 - 100 + 10 = 306. A null image is skipped and
            // the text is still drawn.
            g2.drawImage(image, (pageWidth - image.getWidth(null)) / 2, pageHeight / 2 - image.getHeight(null) + 10, null);
        }

        g2.setFont(SinglePagePageable.titleFont);
        FontMetrics metrics = g2.getFontMetrics(SinglePagePageable.titleFont);
        text = decryptString("");
        // Each line is centered by subtracting its measured width from the page width and halving
        // it, so a 200-wide string on a 612-wide page starts at x = 206. Baselines step down from
        // the midline at +25, +42, +66 and +81.
        g2.drawString(text, (pageWidth - metrics.stringWidth(text)) / 2, pageHeight / 2 + 25);
        text = decryptString("");
        g2.drawString(text, (pageWidth - metrics.stringWidth(text)) / 2, pageHeight / 2 + 42);

        g2.setFont(SinglePagePageable.bodyFont);
        metrics = g2.getFontMetrics(SinglePagePageable.bodyFont);
        text = decryptString("");
        g2.drawString(text, (pageWidth - metrics.stringWidth(text)) / 2, pageHeight / 2 + 66);
        text = decryptString("");
        g2.drawString(text, (pageWidth - metrics.stringWidth(text)) / 2, pageHeight / 2 + 81);

        if (PageableComponent.debugEnabled) {
            modeFlag++;
            PrintPreview.modeFlag = modeFlag;
        }

        // 0 is Printable.PAGE_EXISTS, returned for every pageIndex.
        return 0;
    }

    // decodes an obfuscated string literal with a rotating XOR key
    private static String decryptString(String encoded) {
        // Each char is XORed with a key picked by its index modulo 5, so index 7 uses the key for
        // case 2 (110). The output has the same length as the input, and since XOR is its own
        // inverse, applying the method twice restores the input.
        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char c = chars[i];
            char key;
            switch(i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 1;
                break;
            case 2:
                key = 110;
                break;
            case 3:
                key = 87;
                break;
            default:
                key = 87;
            }

            char decoded = (char)(c ^ key);
            chars[i] = decoded;
        }

        return new String(chars);
    }
}
