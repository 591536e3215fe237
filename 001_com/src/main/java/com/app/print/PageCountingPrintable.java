/*
 * Printable decorator made by CountingPageable. Before delegating a page, it tells the owner's
 * print session which page is being printed.
 */
package com.app.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * A printable that updates the current page number before printing
 */
class PageCountingPrintable implements Printable {

    private final CountingPageable owner;
    Printable delegate;
    int pageIndex;

    PageCountingPrintable(CountingPageable owner, Printable delegate,
        int pageIndex) {
        this.owner = owner;
        this.delegate = delegate;
        this.pageIndex = pageIndex;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws
        PrinterException {
        if (pageIndex != pageIndex) {
            return Printable.NO_SUCH_PAGE;
        }
        else {
            // Session pages are one-based, so index 0 is reported as page 1. The number is set
            // before the delegate draws, so it is current while drawing happens.
            owner.printSession.setCurrentPage(pageIndex + 1);
            delegate.print(graphics, pageFormat, pageIndex);
            return Printable.PAGE_EXISTS;
        }
    }
}
