/*
 * Wraps another Pageable and passes its page count and formats straight through. Each printable it
 * hands out is wrapped so that printing it records the page number on the print session.
 */
package com.app.print;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * A pageable whose printables update the current page number
 */
class CountingPageable implements Pageable {

    PrintPreview printSession;
    Pageable delegate;

    CountingPageable(PrintPreview printSession, Pageable delegate) {
        this.printSession = printSession;
        this.delegate = delegate;
    }

    public int getNumberOfPages() {
        return delegate.getNumberOfPages();
    }

    public PageFormat getPageFormat(int pageIndex) {
        return delegate.getPageFormat(pageIndex);
    }

    public Printable getPrintable(int pageIndex) {
        Printable printable = delegate.getPrintable(pageIndex);
        // A new wrapper is made on each call, and it keeps this index so it can report index + 1
        // as the current page.
        return new PageCountingPrintable(this, printable, pageIndex);
    }

}
