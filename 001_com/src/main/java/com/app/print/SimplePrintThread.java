/*
 * Prints a PrintPreview's pageable on a background thread using only the system print dialog and
 * no print attributes. The dialog and the print each hold PageLayout.lock, nothing happens unless
 * there is at least one copy and one page, and the owner's busy flag and current page are reset
 * when the run ends.
 */
package com.app.print;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

class SimplePrintThread extends Thread {

  private final PrintPreview owner;

  PrinterJob job;
  Pageable pageable;

  SimplePrintThread(PrintPreview owner,
                    PrinterJob job, Pageable pageable) {
    this.owner = owner;
    this.job = job;
    this.pageable = pageable;
  }

  public void run() {
    boolean print = true;

    if (owner.getCopies() > 0 &&
        pageable.getNumberOfPages() > 0) {
      try {
        if (owner.isShowPrintDialog()) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            print = job.printDialog();
          }
          owner.setDialogAccepted(print);
          Thread.currentThread().yield();
        }
        if (print) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            job.print();
          }
        }
      }
      catch (PrinterException pe) {
        owner.setLastException(pe);
      }
    }
    owner.setBusy(false);
    owner.setCurrentPage(0);
  }
}
