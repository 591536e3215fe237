/*
 * Background counterpart of printDirect, started by printInBackground with its own job and a
 * counted pageable. The run first gives the job the service of the owner's main job, then shows
 * the dialogs and prints under PageLayout.lock as printDirect does, records a PrinterException on
 * the owner, and finally clears the owner's busy flag and current page.
 */
package com.app.print;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

class PrintJobThread2 extends Thread {

  private final PrintDialogPrinter owner;

  /**
   * Used only as the source for the CountingPageable built after the dialog; printInBackground
   * passes the owner here as well.
   */
  PrintDialogPrinter printer;
  PrinterJob job;

  /**
   * The owner's own set, so changes the dialog makes are visible to the owner directly.
   */
  PrintRequestAttributeSet attributes;

  Pageable pageable;

  PrintJobThread2(PrintDialogPrinter owner,
  PrintDialogPrinter printer,
  PrinterJob job, Pageable pageable,
  PrintRequestAttributeSet attributes) {
    this.owner = owner;
    this.printer = printer;
    this.job = job;
    this.pageable = pageable;
    this.attributes = attributes;
  }

  public void run() {
    PrintDialogPrinter.assignServiceTo(this.owner, this.job,
        this.owner.getPrinterJob().getPrintService());
    boolean print = true;

    if (owner.getCopies() > 0 &&
        pageable.getNumberOfPages() > 0) {
      try {
        if (owner.isShowPrintDialog()) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            if (owner.isDialogEnabled2()) {
              print = job.printDialog(attributes);
              if (print) {
                // Rebuilds the owner's page format from the dialog result, after which the
                // pageable is wrapped again for the new layout.
                owner.setPrintAttributes(attributes);
                PageLayout.initFromJob(job);
                Pageable target = new CountingPageable(printer,
                    owner.getPageable());
                job.setPageable(target);
                if (PrintPreview.modeFlag != 0) {
                  print = job.printDialog();
                }
              }
            } else { // system dialog only
              print = job.printDialog();
            }
          }
          owner.setDialogAccepted(print);
          Thread.currentThread().yield();
        }
        if (print) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            if (owner.isDialogEnabled2()) {
              job.print(attributes);
              if (PrintPreview.modeFlag != 0) {
                job.print();
              }
            } else {
              job.print();
            }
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
