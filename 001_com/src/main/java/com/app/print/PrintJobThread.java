package com.app.print;

import java.awt.print.Pageable;

import javax.jnlp.PrintService;

/**
 * A thread that sends the pageable to the printer
 */
class PrintJobThread extends Thread {

    private final PrintableCanvas owner;
    PrintableCanvas printer;

    PrintJobThread(PrintableCanvas owner, PrintableCanvas printer) {
        super();
        this.owner = owner;
        this.printer = printer;
    }

    public void run() {

        PrintService ps = printer.getPrintService();

        Pageable printJob = owner.getPageable();

        CountingPageable countingPageable = new CountingPageable(printer,
            printJob);
        // Nothing to print with no pages; the owner is freed either way
        if (countingPageable.getNumberOfPages() != 0) {
            synchronized(PageLayout.lock) {
                ps.print(countingPageable);
            }
        }

        owner.setBusy(false);
        owner.setCurrentPage(0);
        owner.printThread = null;
    }
}
