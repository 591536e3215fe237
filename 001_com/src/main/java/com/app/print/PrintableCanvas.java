/*
 * Extends the print preview to print through the JNLP print service, looked up once and kept in a
 * static field shared by all instances. The constructor copies the service's default page size and
 * orientation into the canvas and PageLayout. runPageSetupDialog edits either one document's page
 * format or the global one. printDirect prints on the calling thread under PageLayout.lock, while
 * printInBackground hands the work to a PrintJobThread that cancelPrint can stop. The printer job,
 * job name, copies and dialog settings are fixed here.
 */
package com.app.print;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;

import javax.jnlp.PrintService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class PrintableCanvas extends PrintPreview {
  PrintJobThread printThread = null;

  /**
   * Static, so the first successful lookup serves every canvas.
   */
  private static PrintService printService = null;

  public PrintableCanvas() {
    this("");
  }

  public PrintableCanvas(String title) {
    super(title, true);
    // A failed lookup throws out of the constructor as a RuntimeException.
    printService = getPrintService();
    if (printService != null) {
      PageFormat pageFormat = printService.getDefaultPage();
      setPaperSize(pageFormat.getWidth(), pageFormat.getHeight());
      // Orientation goes both to PageLayout's key mode and to this canvas, so the two agree.
      PageLayout.setKeyMode(pageFormat.getOrientation());
      setOrientation(pageFormat.getOrientation());

      PrinterJob job = null;
      // initFromJob is given a null job.
      PageLayout.initFromJob(job);
    }
  }

  PrintService getPrintService() {
    if (printService != null) {
      return printService;
    }
    try {
      printService = (PrintService) ServiceManager.lookup(decryptString(""));
    } catch (UnavailableServiceException ae) {
      printService = null;
      throw new RuntimeException(decryptString("")
          + ae.getMessage() + decryptString(""));
    }
    return printService;
  }

  PageFormat runPageSetupDialog(PageableComponent document) {
    // With no document, the global PageLayout format is shown and written back; otherwise only the
    // document's format changes.
    PageFormat pageFormat = getPrintService().showPageFormatDialog(
        document == null ? PageLayout.instance.createPageFormat() : document
            .getCurrentPageFormat());
    if (document == null) {
      PageLayout.instance.applyPageFormat(pageFormat);
      return pageFormat;
    }
    document.applyPageFormat(pageFormat);
    return pageFormat;
  }

  void printDirect() {
    Point p = getLocation();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Puts the window at the bottom-right screen corner while printing; its place is restored
    // afterward.
    setLocation(screenSize.width - 1, screenSize.height - 1);
    PrintService printService = getPrintService();
    Pageable pageable = getPageable();
    pageable = new CountingPageable(this, pageable);
    // With no pages nothing is printed, and the canvas is restored and freed all the same
    if (pageable.getNumberOfPages() != 0) {
      // Holding PageLayout.lock keeps other holders of that lock waiting while the service prints.
      synchronized (PageLayout.lock) {
        printService.print(pageable);
      }
    }
    setLocation(p);
    repaint();
    // After printing, clears the busy state and returns to the first page.
    setBusy(false);
    setCurrentPage(0);
  }

  public void cancelPrint() {
    if (printThread != null) {
      // Thread.stop ends the job abruptly; the reference is cleared so a new job can start.
      printThread.stop();
      printThread = null;
    }
  }

  void printInBackground() {
    Point p = getLocation();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation(screenSize.width - 1, screenSize.height - 1);
    try {
      this.printThread = new PrintJobThread(this, this);
      this.printThread.start();
    } catch (Exception e) {
      // A failure to start is only logged to stderr; no exception reaches the caller.
      System.err.println(decryptString("") + e);
    }
    // The location is restored right after the thread starts, not when printing finishes.
    setLocation(p);
    repaint();
  }

  /**
   * The job is ignored; getPrinterJob returns null regardless.
   */
  public void setPrinterJob(PrinterJob job) {
  }

  public synchronized PrinterJob getPrinterJob() {
    return null;
  }

  public void setJobName(String name) {
  }

  public synchronized String getJobName() {
    return null;
  }

  /**
   * The count is ignored; getCopies reports 1 and isShowPrintDialog reports true whatever is set.
   */
  public void setCopies(int copies) {
  }

  public synchronized int getCopies() {
    return 1;
  }

  public void setShowPrintDialog(boolean show) {
  }

  public synchronized boolean isShowPrintDialog() {
    return true;
  }

  private static String decryptString(String s) {
    char[] ac = s.toCharArray();
    int i = ac.length;
    for (int j = 0; j < i; j++) {
      char c = ac[j];
      int k;
      switch (j % 5) {
        case 0:
          k = 54;
          break;

        case 1:
          k = 113;
          break;

        case 2:
          k = 119;
          break;

        case 3:
          k = 24;
          break;

        default:
          k = 94;
          break;
      }
      ac[j] = (char) (c ^ k);
    }
    return new String(ac);
  }
}
