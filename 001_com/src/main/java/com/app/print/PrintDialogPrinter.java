/*
 * Keeps a javax.print attribute set in step with the inherited page setup, so the attribute-based
 * dialogs and the PageFormat-based preview see the same orientation, paper and margins. The setter
 * overrides and applyPageFormat push page values from points into the set as inches, while
 * createPageFormat rebuilds a PageFormat from the set and falls back to current values for
 * anything missing. getAvailableServiceNames and selectService share a lazily filled service
 * cache. Printing runs on the caller's thread (printDirect), on a PrintJobThread2
 * (printInBackground) or into a stream file, and both job paths hold PageLayout.lock around their
 * dialog and print calls.
 */
package com.app.print;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Adds print attributes and PrintService selection methods to
 * PrintPreview.
 */
public class PrintDialogPrinter extends PrintPreview {
  /**
   * Attributes handed to the print and page dialogs and to job.print; replaced by a copy in
   * setPrintAttributes and when the page dialog is accepted.
   */
  private PrintRequestAttributeSet printAttributes;
  /**
   * When true, dialogs and printing use the attribute-set overloads; when false, only the
   * PageFormat and system dialogs are used.
   */
  private boolean dialogEnabled2;
  /**
   * Filled on first use by getAvailableServiceNames or selectService and reused afterwards, so
   * services installed later are not seen.
   */
  private PrintService[] serviceCache = null;

  /**
   * Attribute categories, loaded on first use through loadClass2 and shared by all instances; used
   * as keys to read or remove attributes.
   */
  static Class printableAreaClass,
      orientationClass,
      mediaClass;

  public PrintDialogPrinter() {
    this("", (PrinterJob) null);
  }

  public PrintDialogPrinter(Pageable pageable) {
    this("", (PrinterJob) null);
    setPageable(pageable);
  }

  public PrintDialogPrinter(PrinterJob printerJob) {
    this("", printerJob);
  }

  public PrintDialogPrinter(PrinterJob printerJob, Pageable pageable) {
    this("", printerJob);
    setPageable(pageable);
  }

  public PrintDialogPrinter(String jobName) {
    this(jobName, (PrinterJob) null);
  }

  public PrintDialogPrinter(String jobName, Pageable pageable) {
    this(jobName, (PrinterJob) null);
    setPageable(pageable);
  }

  public PrintDialogPrinter(String jobName, PrinterJob printerJob) {
    super(jobName, printerJob);
    setDialogEnabled2(true);

    // Seeds the attribute set from the page format the superclass constructor set up.
    PageFormat pf = super.getPageFormat();
    applyPageFormat(printAttributes, pf);
  }

  public PrintDialogPrinter(String jobName, PrinterJob printerJob,
      Pageable pageable) {
    this(jobName, printerJob);
    setPageable(pageable);

    // A PageableComponent carries its own page format, which then overrides the one applied by the
    // chained constructor.
    if (pageable instanceof PageableComponent) {
      PageFormat format = ( (PageableComponent) pageable).getCurrentPageFormat();
      applyPageFormat(printAttributes, format);
    }
  }

  /**
   * Stores a copy, never the caller's set. With null the set is emptied and the page format is
   * left alone; otherwise the page format is rebuilt from the new attributes and, through the
   * setPageFormat override, written back into the copy before listeners are notified.
   */
  public void setPrintAttributes(PrintRequestAttributeSet printAttributes) {
    if (printAttributes == null) {
      this.printAttributes = new HashPrintRequestAttributeSet();
    } else {
      this.printAttributes = new HashPrintRequestAttributeSet(printAttributes);
      setPageFormat(createPageFormat(this.printAttributes));
      notifyChange(decryptString(""));
    }
  }

  public PrintRequestAttributeSet getPrintAttributes() {
    return printAttributes;
  }

  /**
   * Works on a copy with the printable area removed, so service lookup is not narrowed by margin
   * values and the stored set is untouched.
   */
  private PrintRequestAttributeSet getAttributesWithoutArea() {
    PrintRequestAttributeSet set = new HashPrintRequestAttributeSet(
        printAttributes);
    set.remove(printableAreaClass == null ? printableAreaClass =
        loadClass2(decryptString("")) :
        printableAreaClass);
    return set;
  }

  public String[] getPrintServiceNames() {
    DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
    PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor,
        getAttributesWithoutArea());
    String[] serviceNames = new String[services.length];

    for (int i=0; i<services.length; i++) {
      // When modeFlag is nonzero the loop stops at once, leaving the remaining array entries null.
      if (PrintPreview.modeFlag != 0) {
        break;
      }
      serviceNames[i] = services[i].getName();
    }
    return serviceNames;
  }

  public String[] getAvailableServiceNames() {
    // Unlike getPrintServiceNames, this lists services from the cache without filtering by flavor
    // or attributes.
    if (serviceCache == null) {
      serviceCache = PrinterJob.lookupPrintServices();
    }
    String[] serviceNames = new String[serviceCache.length];

    for (int i=0; i<serviceCache.length; i++) {
      if (PrintPreview.modeFlag != 0) {
        break;
      }
      serviceNames[i] = serviceCache[i].getName();
    }
    return serviceNames;
  }

  public String getDefaultServiceName() {
    PrintService service = PrintServiceLookup.lookupDefaultPrintService();
    return service == null ? null : service.getName();
  }

  /**
   * Looks for the cached service whose name equals serviceName exactly; serviceName must be
   * non-null because equals is called on it. On a match the job gets that service and PageLayout
   * is refreshed from the job; with no match the default service is assigned, listeners are
   * notified and false is returned. With a nonzero modeFlag the comparison result for the first
   * cached service is returned without assigning anything.
   */
  public boolean selectService(String serviceName) {
    boolean found;
    PrinterJob job = getPrinterJob();

    if (serviceCache == null) {
      serviceCache = PrinterJob.lookupPrintServices();
    }

    for (int i=0; i<serviceCache.length; i++) {
      found = serviceName.equals(serviceCache[i].getName());
      if (PrintPreview.modeFlag != 0) {
        return found;
      }
      if (found) {
        assignService(job, serviceCache[i]);
        PageLayout.initFromJob(job);
        return true;
      }
    }

    assignService(job, PrintServiceLookup.lookupDefaultPrintService());
    PageLayout.initFromJob(job);
    notifyChange(decryptString(""));
    return false;
  }

  /**
   * A refused service is recorded as the last exception instead of being thrown, so callers carry
   * on.
   */
  private void assignService(PrinterJob job, PrintService service) {
    try {
      job.setPrintService(service);
    } catch (PrinterException e) {
      setLastException(e);
    }
  }

  /**
   * Shows a page setup dialog starting from the component's format, or from PageLayout's when no
   * component is given, and returns the chosen format. The result is written back to the component
   * or to PageLayout.instance, and PageLayout is refreshed from the job last.
   */
  PageFormat runPageSetupDialog(PageableComponent parentComponent) {
    PageFormat format;
    PrinterJob job = getPrinterJob();
    PageLayout.initFromJob(job);

    if (parentComponent == null) {
      format = PageLayout.instance.createPageFormat();
    } else {
      format = parentComponent.getCurrentPageFormat();
    }

    PageFormat returnFormat;

    if (isDialogEnabled2()) {
      // The dialog edits a copy, so a cancelled dialog leaves printAttributes unchanged.
      PrintRequestAttributeSet set = new HashPrintRequestAttributeSet(
          printAttributes);
      applyPageFormat(set, format);
      returnFormat = job.pageDialog(set);

      // pageDialog returns null on cancel; then the starting format is returned and neither the
      // component nor PageLayout is updated.
      if (returnFormat != null) {
        printAttributes = set;
        if (PrintPreview.modeFlag != 0) {
          returnFormat = job.pageDialog(format);
          assignService(job, job.getPrintService());
          applyPageFormat(printAttributes, returnFormat);
        }
      } else {
        returnFormat = format;
        return returnFormat;
      }
    } else { // system dialog only
      // The PageFormat dialog returns the format it was given when cancelled, so the attributes
      // are re-applied from either outcome.
      returnFormat = job.pageDialog(format);
      assignService(job, job.getPrintService());
      applyPageFormat(printAttributes, returnFormat);
    }

    if (parentComponent == null) {
      PageLayout.instance.applyPageFormat(returnFormat);
      if (PrintPreview.modeFlag != 0) {
        parentComponent.applyPageFormat(returnFormat);
      }
    } else {
      parentComponent.applyPageFormat(returnFormat);
    }
    PageLayout.initFromJob(job);

    return returnFormat;
  }

  /**
   * Prints on the calling thread: the window is parked at the bottom-right screen corner while
   * printing and put back afterwards, the pageable is wrapped in a CountingPageable, and nothing
   * is printed unless there is at least one copy and one page. A PrinterException is stored as the
   * last exception, and the busy flag and current page are reset afterwards.
   */
  void printDirect() {
    Point p = getLocation();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension d = toolkit.getScreenSize();
    // Example: on a 1920x1080 screen the window's origin moves to (1919, 1079).
    setLocation((int) (d.width - 1), (int) (d.height - 1));

    PrinterJob job = getPrinterJob();
    Pageable pageable = getPageable();
    Pageable target = new CountingPageable(this, pageable);
    job.setPageable(target);

    job.setJobName(getJobName());
    job.setCopies(getCopies());
    boolean print = true;

    if (getCopies() > 0 && target.getNumberOfPages() > 0) {
      try {
        if (isShowPrintDialog()) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            if (isDialogEnabled2()) {
              // The attribute dialog edits printAttributes in place.
              print = job.printDialog(printAttributes);
              if (print) {
                // Rebuilds the page format from the user's choices; the job is then given a fresh
                // CountingPageable over the current pageable so it prints with that layout.
                setPrintAttributes(printAttributes);
                PageLayout.initFromJob(job);
                target = new CountingPageable(this, getPageable());
                job.setPageable(target);
                if (PrintPreview.modeFlag != 0) {
                  print = job.printDialog();
                }
              }
            } else { // system dialog only
              print = job.printDialog();
            }
          }
          setDialogAccepted(print);
          Thread.currentThread().yield();
        }
        if (print) {
          synchronized (PageLayout.lock) {
            PageLayout.initFromJob(job);
            if (isDialogEnabled2()) {
              // Prints with the same set the dialog edited, so the copies, media and area chosen
              // there apply.
              job.print(printAttributes);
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
        setLastException(pe);
      }
    }

    setLocation(p);
    repaint();
    setBusy(false);
    setCurrentPage(0);
  }

  /**
   * Sets up a new job with the same name, copies and counted pageable, then hands the dialogs and
   * printing to a PrintJobThread2, which clears the busy flag when it ends. The window is moved
   * and restored only around starting the thread, not around the printing itself. The thread
   * receives the printAttributes object itself, not a copy.
   */
  void printInBackground() {
    Point p = getLocation();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension d = toolkit.getScreenSize();
    setLocation((int) (d.width - 1), (int) (d.height - 1));

    // The fresh job is kept in previewJob; the thread later gives it the service of
    // getPrinterJob()'s job.
    previewJob = PrinterJob.getPrinterJob();
    Pageable pageable = getPageable();
    Pageable target = new CountingPageable(this, pageable);
    previewJob.setPageable(target);

    previewJob.setJobName(getJobName());
    previewJob.setCopies(getCopies());
    try {
      Thread t = new PrintJobThread2(this, this, previewJob,
          target, printAttributes);
      t.start();
    }
    catch (Exception e) {
      System.err.println(decryptString("") + e);
    }

    setLocation(p);
    repaint();
  }

  public void printToPostscript(String fileName) {
    printToFile(fileName, false);
  }

  /**
   * Writes the pageable to fileName through a stream print service picked by MIME type (PDF or
   * PostScript), with a busy cursor shown meanwhile. A null or empty name gets a default file name
   * starting at File.separator, and a name whose lower-cased form lacks the extension has it
   * appended. If no factory handles the format the cursor is reset and a RuntimeException is
   * thrown; print and I/O errors are stored as the last exception.
   */
  private void printToFile(String fileName, boolean isPDF) {
    setBusyCursor(getParentComponent(), true);

    String postfix = isPDF? decryptString("") : decryptString("");

    if (fileName == null || fileName.equals("")) {
      fileName = new StringBuffer("" + File.separator)
          .append(decryptString(""))
          .append(postfix).toString();
    }
    else if (!(fileName.toLowerCase().endsWith(postfix))) {
      fileName = fileName + postfix;
    }

    DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
    String mimeType;

    if (isPDF) {
      mimeType = DocFlavor.BYTE_ARRAY.PDF.getMimeType();
    } else {
      mimeType = DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();
    }

    StreamPrintServiceFactory[] factories =
        StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor,
        mimeType);

    if (factories.length == 0) {
      setBusyCursor(getParentComponent(), false);
      throw new RuntimeException(decryptString("")
          + (isPDF? decryptString("") : decryptString("")) + decryptString(""));
    }

    try {
      FileOutputStream out = new FileOutputStream(fileName);
      // The first matching factory is used; its service writes straight into out.
      PrintService service = factories[0].getPrintService(out);
      DocPrintJob job = service.createPrintJob();
      Doc doc = new SimpleDoc(getPageable(), flavor, null);

      job.print(doc, printAttributes);
      out.close();
    } catch (PrintException e) {
      setLastException(e);
    }
    catch (IOException e2) {
      setLastException(e2);
    }
    setBusyCursor(getParentComponent(), false);
  }

  /**
   * Builds a PageFormat from the attribute set, taking each part from attr when present and from
   * the current state otherwise. If any printable-area value is missing, the current margins are
   * carried over to the new paper; e.g. left 72, top 36, right 72, bottom 72 on 595x842 portrait
   * give an area of 72,36,451,734, and in landscape the margins rotate to 36,72,487,698.
   */
  private PageFormat createPageFormat(PrintRequestAttributeSet attr) {
    int orientation = getOrientation(attr);
    if (orientation < 0) {
      orientation = getOrientation();
    }

    double paperWidth = getPaperWidth(attr);
    double paperHeight = getPaperHeight(attr);
    if (paperWidth < 0 || paperHeight < 0) {
      paperWidth = getDefaultWidth();
      paperHeight = getDefaultHeight();
    }

    double imx = getImageableX(attr);
    double imy = getImageableY(attr);
    double imw = getImageableWidth(attr);
    double imh = getImageableHeight(attr);
    if (imx < 0 || imy < 0 || imw<0 || imh<0) {
      PageFormat pf = getPageFormat();
      double imageableX = pf.getImageableX();
      double imageableY = pf.getImageableY();
      // Right and bottom margins are what remains of the width and height after origin and extent;
      // e.g. 612 - 468 - 72 = 72.
      double imageableRight = pf.getWidth() - pf.getImageableWidth() -
          imageableX;
      double imageableBottom = pf.getHeight() - pf.getImageableHeight() -
          imageableY;

      imx = imageableX;
      imy = imageableY;
      imw = paperWidth - imx - imageableRight;
      imh = paperHeight - imy - imageableBottom;

      if (orientation == PrintConstants.LANDSCAPE) {
        // rotate the margins for landscape
        imx = imageableY;
        imy = imageableRight;
        imw = paperWidth - imx - imageableBottom;
        imh = paperHeight - imy - imageableX;
      }
      else if (orientation == PageFormat.REVERSE_LANDSCAPE) {
        // rotate the margins for reverse landscape
        imx = imageableBottom;
        imy = imageableX;
        imw = paperWidth - imx - imageableY;
        imh = paperHeight - imy - imageableRight;
      }
    }
    PageFormat jobPF = new PageFormat();
    Paper paper = new Paper();
    paper.setImageableArea(imx, imy, imw, imh);
    paper.setSize(paperWidth, paperHeight);
    jobPF.setPaper(paper);
    jobPF.setOrientation(orientation);
    return jobPF;
  }

  /**
   * Maps the requested orientation to the PageFormat constant. A missing attribute leaves req
   * null, and the resulting exception yields UNSET, which callers treat as a cue to use the
   * inherited orientation; an unrecognised value maps to PORTRAIT.
   */
  private int getOrientation(PrintRequestAttributeSet attr) {
    int defaultOrientation = OrientationRequested.PORTRAIT.getValue();
    int orientation;

    try {
      OrientationRequested req =
          (OrientationRequested) attr.get(orientationClass == null ?
          orientationClass = loadClass2(decryptString("")) :
          orientationClass);
      orientation = req.getValue();
    }
    catch (Exception e) {
      return PrintConstants.UNSET;
    }
    if (orientation == OrientationRequested.PORTRAIT.getValue()) {
      return PageFormat.PORTRAIT;
    } else if (orientation == OrientationRequested.LANDSCAPE.getValue()) {
      return PageFormat.LANDSCAPE;
    } else if (orientation ==
        OrientationRequested.REVERSE_LANDSCAPE.getValue()) {
      return PageFormat.REVERSE_LANDSCAPE;
    }
    return PageFormat.PORTRAIT;
  }

  /**
   * Width of the named media in points (inches times 72), e.g. 8.5 in gives 612; UNSET when the
   * set holds no named size.
   */
  private double getPaperWidth(PrintRequestAttributeSet attr) {
    MediaSize ms = getMediaSize(attr);
    if (ms != null) {
      try {
        return 72.0F * ms.getX(MediaSize.INCH);
      }
      catch (Exception e) {
      }
    }
    return PrintConstants.UNSET;
  }

  /**
   * Same conversion for the height, e.g. 11 in gives 792.
   */
  private double getPaperHeight(PrintRequestAttributeSet attr) {
    MediaSize ms = getMediaSize(attr);
    if (ms != null) {
      try {
        return 72.0F * ms.getY(MediaSize.INCH);
      }
      catch (Exception e) {
      }
    }
    return PrintConstants.UNSET;
  }

  /**
   * Resolves the Media attribute to a MediaSize. Media that is not a MediaSizeName fails the cast
   * and is caught, leaving null just as an unknown name does.
   */
  private MediaSize getMediaSize(PrintRequestAttributeSet attr) {
    MediaSize size = null;

    try {
      Media media = (Media) attr.get(mediaClass == null ?
          mediaClass = loadClass2(decryptString("")) : mediaClass);
      if (media != null) {
        size = MediaSize.getMediaSizeForName( (MediaSizeName) media);
      }
    }
    catch (Exception e) {
    }
    return size;
  }

  /**
   * Each printable-area getter converts inches to points; with no MediaPrintableArea in the set
   * the null value throws, which is caught and reported as UNSET.
   */
  private double getImageableX(PrintRequestAttributeSet attr) {
    try {
      MediaPrintableArea printableArea = (MediaPrintableArea)
          attr.get(printableAreaClass == null ?
          printableAreaClass = loadClass2(decryptString("")) :
          printableAreaClass);
      return printableArea.getX(MediaSize.INCH) * 72.0F;
    }
    catch (Exception e) {
    }
    return PrintConstants.UNSET;
  }

  private double getImageableY(PrintRequestAttributeSet attr) {
    try {
      MediaPrintableArea printableArea = (MediaPrintableArea)
          attr.get(printableAreaClass == null ?
          printableAreaClass = loadClass2(decryptString("")) :
          printableAreaClass);
      return printableArea.getY(MediaSize.INCH) * 72.0F;
    }
    catch (Exception e) {
    }
    return PrintConstants.UNSET;
  }

  private double getImageableWidth(PrintRequestAttributeSet attr) {
    try {
      MediaPrintableArea printableArea = (MediaPrintableArea)
          attr.get(printableAreaClass == null ?
          printableAreaClass = loadClass2(decryptString("")) :
          printableAreaClass);
      return printableArea.getWidth(MediaSize.INCH) * 72.0F;
    }
    catch (Exception e) {
    }
    return PrintConstants.UNSET;
  }

  private double getImageableHeight(PrintRequestAttributeSet attr) {
    try {
      MediaPrintableArea printableArea = (MediaPrintableArea)
          attr.get(printableAreaClass == null ?
          printableAreaClass = loadClass2(decryptString("")) :
          printableAreaClass);
      return printableArea.getHeight(MediaSize.INCH) * 72.0F;
    }
    catch (Exception e) {
    }
    return PrintConstants.UNSET;
  }

  /**
   * Creates the set if it is still null, since this may be the first attribute write.
   */
  public void setOrientation(int o) {
    super.setOrientation(o);
    if (printAttributes == null) {
      printAttributes = new HashPrintRequestAttributeSet();
    }
    applyOrientation(printAttributes, o);
  }

  /**
   * Mirrors the new paper size, given in points, into the attributes.
   */
  public void setPaperSize(double w, double h) {
    super.setPaperSize(w, h);
    applyPaperSize(printAttributes, w, h);
  }

  /**
   * Each margin setter passes all four margins in left, right, top, bottom order, re-reading the
   * other three from the superclass, so the printable area is recomputed as a whole.
   */
  public void setDoubleA(double left) {
    super.setDoubleA(left);
    applyImageableArea(printAttributes, left, getDoubleB(), getDoubleC(),
        getDoubleD());
  }

  public void setDoubleB(double right) {
    super.setDoubleB(right);
    applyImageableArea(printAttributes, getDoubleA(), right, getDoubleC(),
        getDoubleD());
  }

  public void setDoubleC(double top) {
    super.setDoubleC(top);
    applyImageableArea(printAttributes, getDoubleA(), getDoubleB(), top,
        getDoubleD());
  }

  public void setDoubleD(double bottom) {
    super.setDoubleD(bottom);
    applyImageableArea(printAttributes, getDoubleA(), getDoubleB(),
        getDoubleC(), bottom);
  }

  /**
   * Every format set this way, including the one built in setPrintAttributes, is also written into
   * the attribute set.
   */
  public void setPageFormat(PageFormat pageFormat) {
    super.setPageFormat(pageFormat);
    applyPageFormat(printAttributes, pageFormat);
  }

  /**
   * Order matters: orientation goes in first and paper size second, because applyImageableArea
   * reads both back from attr to place the area. Margins are measured in the format's oriented
   * space and passed in inches; e.g. width 612, imageable x 72 and width 468 give a right margin
   * of 72 points, passed as 1.0.
   */
  private void applyPageFormat(PrintRequestAttributeSet attr,
                               PageFormat format) {
    applyOrientation(attr, format.getOrientation());
    Paper paper = format.getPaper();
    applyPaperSize(attr, paper.getWidth(), paper.getHeight());
    double imageableX = format.getImageableX();
    double imageableY = format.getImageableY();
    double imageableRight = format.getWidth() - format.getImageableWidth() -
        imageableX;
    double imageableBottom = format.getHeight() - format.getImageableHeight() -
        imageableY;
    applyImageableArea(attr, imageableX / 72, imageableRight / 72,
        imageableY / 72, imageableBottom / 72);
  }

  /**
   * Adding a value replaces any earlier one of the same category. With modeFlag 0 exactly one
   * value is added; otherwise a matching branch falls through and the later PORTRAIT add is the
   * one that remains.
   */
  private void applyOrientation(PrintRequestAttributeSet attr, int o) {
    if (o == PrintConstants.LANDSCAPE) {
      attr.add(OrientationRequested.LANDSCAPE);
      if (PrintPreview.modeFlag == 0) {
        return;
      }
    }
    if (o == PageFormat.REVERSE_LANDSCAPE) {
      attr.add(OrientationRequested.REVERSE_LANDSCAPE);
      if (PrintPreview.modeFlag == 0) {
        return;
      }
    }
    attr.add(OrientationRequested.PORTRAIT);
  }

  /**
   * Sets the closest standard media for a size in points and, if a full printable area is already
   * present, resizes that area for the new paper. The old paper size is read before the media is
   * replaced; if any area value is missing, only the media changes.
   */
  private void applyPaperSize(PrintRequestAttributeSet attr,
                              double w, double h) {
    double rx, ry, rw, rh;
    double paperWidth = getPaperWidth(attr);
    double paperHeight = getPaperHeight(attr);
    MediaSizeName ms = MediaSize.findMedia( (float) (w / 72),
        (float) (h / 72), MediaSize.INCH);
    attr.add(ms);
    rx = getImageableX(attr);
    if (rx < 0) {
      return;
    }

    ry = getImageableY(attr);
    if (ry < 0) {
      return;
    }
    rw = getImageableWidth(attr);
    if (rw < 0) {
      return;
    }
    rh = getImageableHeight(attr);
    if (rh < 0) {
      return;
    }

    // With no old size the area is only clamped to the new paper; e.g. width 500 at x 72 on
    // 500-point paper becomes min(500, 428) = 428.
    if (paperWidth < 0 || paperHeight < 0) {
      rw = Math.min(rw, w-rx);
      rh = Math.min(rh, h-ry);
    } else {
      // keep the old right and bottom margins on the new paper size
      double imageableRight = paperWidth - rw - rx;
      double imageableBottom = paperHeight - rh - ry;
      rw = w - rx - imageableRight;
      rh = h - ry - imageableBottom;
    }
    MediaPrintableArea printableArea = new MediaPrintableArea(
        (float) (rx / 72), (float) (ry / 72), (float) (rw / 72),
        (float) (rh / 72), MediaPrintableArea.INCH);

    attr.add(printableArea);
  }

  /**
   * Takes margins in inches, converts them to points and turns them into a printable area on the
   * paper named in attr, or on the default paper when there is none (only the width is checked).
   * For landscape and reverse landscape the margins are rotated onto the unrotated paper; e.g.
   * left 1, right 0.5, top 0.25, bottom 0.75 on 612x792 give 72,18,504,720 in portrait and
   * 18,36,540,684 in landscape.
   */
  private void applyImageableArea(PrintRequestAttributeSet attr,
                                  double imageableX, double imageableRight,
                                  double imageableY, double imageableBottom) {
    double paperWidth = getPaperWidth(attr);
    double paperHeight = getPaperHeight(attr);
    if (paperWidth < 0) {
      paperWidth = getDefaultWidth();
      paperHeight = getDefaultHeight();
    }
    double left72 = imageableX * 72;
    double top72 = imageableY * 72;
    double right72 = imageableRight * 72;
    double bottom72 = imageableBottom * 72;
    double rx = left72;
    double ry = top72;
    double rw = paperWidth - rx - right72;
    double rh = paperHeight - ry - bottom72;
    int orientation = getOrientation(attr);
    if (orientation < 0) {
      orientation = getOrientation();
    }
    if (orientation == PrintConstants.LANDSCAPE) {
      // rotate the margins for landscape
      rx = top72;
      ry = right72;
      rw = paperWidth - rx - bottom72;
      rh = paperHeight - ry - left72;
    }
    else if (orientation == PageFormat.REVERSE_LANDSCAPE) {
      // rotate the margins for reverse landscape
      rx = bottom72;
      ry = left72;
      rw = paperWidth - rx - top72;
      rh = paperHeight - ry - right72;
    }
    MediaPrintableArea printableArea = new MediaPrintableArea(
        (float) (rx / 72), (float) (ry / 72), (float) (rw / 72),
        (float) (rh / 72), MediaPrintableArea.INCH);
    attr.add(printableArea);
  }

  /**
   * Listeners are notified on every call, even when the value does not change.
   */
  public void setDialogEnabled2(boolean flag) {
    dialogEnabled2 = flag;
    notifyChange(decryptString(""));
  }

  public synchronized boolean isDialogEnabled2() {
    return dialogEnabled2;
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, so the lazy category lookups
   * need no checked handling.
   */
  static Class loadClass2(String source) {
    try {
      Class target = Class.forName(source);
      return target;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // lets the print thread set the service of its job
  static void assignServiceTo(PrintDialogPrinter printer,
                              PrinterJob job, PrintService service) {
    // A refused service ends up in the printer's last exception, not in the thread.
    printer.assignService(job, service);
  }

  /**
   * Character i is XORed with one of five keys chosen by i mod 5, e.g. index 7 uses key3. Because
   * XOR is its own inverse, passing the result through again restores the input.
   */
  private static String decryptString(String org) {
    int key1 = 27;
    int key2 = 22;
    int key3 = 19;
    int key4 = 126;
    int key5 = 28;

    char[] retCh = org.toCharArray();
    for (int i = 0, max = retCh.length; i < max; i++) {
      // xor with the key for this position
      switch (i % 5) {
        case 0:
          retCh[i] = (char) (retCh[i] ^ key1);
          break;
        case 1:
          retCh[i] = (char) (retCh[i] ^ key2);
          break;
        case 2:
          retCh[i] = (char) (retCh[i] ^ key3);
          break;
        case 3:
          retCh[i] = (char) (retCh[i] ^ key4);
          break;
        default:
          retCh[i] = (char) (retCh[i] ^ key5);
          break;
      }
    }
    return new String(retCh);
  }
}
