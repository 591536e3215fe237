/*
 * A one-page Pageable whose single printable is a CoverPagePrinter built around this object, with
 * its page format taken from PageLayout.instance. It also holds shared title and body fonts, whose
 * family names are XOR-decoded, and it loads images from class resources.
 */
package com.app.print;

import java.awt.Font;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

class SinglePagePageable implements Pageable {

    static Font titleFont = new Font(decodeXor(""), Font.ITALIC, 16);

    static Font bodyFont = new Font(decodeXor(""), Font.PLAIN, 14);

    public SinglePagePageable() {
        super();
    }

    public int getNumberOfPages() {
        // Fixed at one regardless of content, and getPageFormat and getPrintable ignore pageIndex.
        return 1;
    }

    public PageFormat getPageFormat(int pageIndex) {
        return PageLayout.instance.createPageFormat();
    }

    public Printable getPrintable(int pageIndex) {
        return new CoverPagePrinter(this, pageIndex);
    }

    private Image loadResourceImage(String path) {
        try {
            java.net.URL url = this.getClass().getResource(path);
            Image image = new javax.swing.ImageIcon(url).getImage();
            return image;
        }
        catch (Exception ex) {
            // A missing resource, or any failure while building the image, yields null, so callers
            // must handle a null image.
            return null;
        }
    }

    static Image loadImageFrom(SinglePagePageable pageable, String path) {
        return pageable.loadResourceImage(path);
    }

    private static String decodeXor(String xored) {
        char resultsxor[] = xored.toCharArray();
        for (int i = 0, resultsxorLength = resultsxor.length; i < resultsxorLength; i++) {
            resultsxor[i] = (char) (resultsxor[i] ^ ((int) ".\027H<3".toCharArray()[i % ".\027H<3".toCharArray().length]));
        }
        return new String(resultsxor);
    }

}
