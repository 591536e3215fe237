/*
 * Wraps Java printing for a Swing component: it keeps a list of Pageable objects, merges them into
 * one Book (optionally wrapped N-up), and sends the result to a PrinterJob, a modal preview
 * dialog, or an exported set of text files with one JPEG per page. Page size, margins, header and
 * footer text, fonts and line styles live in the shared static PageLayout, and most setters here
 * write through to it and then fire a property change. Printing either runs on the calling thread,
 * with an optional print dialog held under PageLayout.lock, or starts a SimplePrintThread with its
 * own PrinterJob; both wrap the merged pageable in a CountingPageable tied to this component. The
 * component itself stays 32 by 32 pixels and paints only at design time.
 */
package com.app.print;

import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

// Referenced classes of package com.app.print:
//            CountingPageable, ExitOnCloseAdapter, NUpPageable, PageLayout,
//            PageableComponent, PrintPreviewDialog, PrintPreviewException,
//            SimplePrintThread, SinglePagePageable

public class PrintPreview extends JComponent
{

    public PrintPreview()
    {
        // A null job makes setPrinterJob obtain the platform default PrinterJob with one copy.
        this("", (PrinterJob)null);
    }

    public PrintPreview(Pageable pageable1)
    {
        this("", (PrinterJob)null);
        // Runs after the delegated constructor, so it replaces the empty Book that init installed
        // with a one-element list holding this pageable.
        setPageable(pageable1);
    }

    public PrintPreview(PrinterJob printerjob)
    {
        this("", printerjob);
    }

    public PrintPreview(PrinterJob printerjob, Pageable pageable1)
    {
        this("", printerjob);
        setPageable(pageable1);
    }

    public PrintPreview(String s)
    {
        this(s, (PrinterJob)null);
    }

    public PrintPreview(String s, Pageable pageable1)
    {
        this(s, (PrinterJob)null);
        setPageable(pageable1);
    }

    /**
     * The job is set first because its default PageFormat seeds PageLayout's page size and
     * orientation before init applies the remaining defaults.
     */
    public PrintPreview(String s, PrinterJob printerjob)
    {
        setPrinterJob(printerjob);
        PrinterJob printerjob1 = getPrinterJob();
        // PageFormat sizes are in points (1/72 inch), and PageLayout.setPageSize receives them
        // unchanged.
        PageFormat pageformat = printerjob1.defaultPage();
        PageLayout.setPageSize(pageformat.getWidth(), pageformat.getHeight());
        PageLayout.setKeyMode(pageformat.getOrientation());
        // The orientation goes both to PageLayout.setKeyMode and to the layout instance; init
        // later calls setPrintQuality(1), which calls setKeyMode again with 1 and replaces the
        // value set here.
        setOrientation(pageformat.getOrientation());
        // Runs after the size and orientation are set, so PageLayout reads the job once the page
        // values above are in place.
        PageLayout.initFromJob(printerjob1);
        init(s, ((Pageable) (new Book())));
    }

    public PrintPreview(String s, PrinterJob printerjob, Pageable pageable1)
    {
        this("", printerjob);
        setPageable(pageable1);
    }

    /**
     * Skips setPrinterJob, so printerJob stays null and getPrinterJob returns null until a job is
     * set; the empty Book installed by init is then replaced by another empty Book.
     */
    PrintPreview(String s, boolean flag)
    {
        init(s, ((Pageable) (new Book())));
        setPageable(new Book());
    }

    /**
     * Every setter called here fires a property change, but no listener can be registered before
     * construction ends, so these notifications reach nobody.
     */
    private void init(String s, Pageable pageable1)
    {
        setDocumentName(s);
        setPageable(pageable1);
        // Matches the fixed 32 by 32 preferred, minimum and maximum sizes.
        setSize(32, 32);
        designImage = null;
        // A value of 1 keeps buildPageable from wrapping the merged pages in an NUpPageable.
        setPagesPerSheet(1);
        setPrintQuality(1);
        setScale(0.5D);
        setOwnerDialog(null);
        setSpacing(1);
        setShowProgress(false);
        setDialogEnabled(true);
        setShowPrintDialog(true);
        setPrintInBackground(true);
        setLocale(null);
    }

    public void setDocumentName(String s)
    {
        // The name is not stored in this class; PageLayout.applyCheckCode receives it, and
        // getPageable later consults PageLayout.isCheckCodeValid to decide whether to append an
        // extra page.
        PageLayout.applyCheckCode(s);
    }

    public void setPrinterJob(PrinterJob printerjob)
    {
        // With a null argument, a fresh default job is taken and copies reset to 1; a supplied job
        // instead provides its own copy count and job name, which are copied into this component's
        // fields.
        if(printerjob == null)
        {
            printerJob = PrinterJob.getPrinterJob();
            setCopies(1);
            setJobName(decodeString(""));
            if(modeFlag != 0)
            {
                printerJob = printerjob;
                setCopies(printerjob.getCopies());
                setJobName(printerjob.getJobName());
            }
        } else
        {
            printerJob = printerjob;
            setCopies(printerjob.getCopies());
            setJobName(printerjob.getJobName());
        }
        notifyChange(decodeString(""));
    }

    public synchronized PrinterJob getPrinterJob()
    {
        return printerJob;
    }

    public void clearPageables()
    {
        // After this, mergePageables sees an empty vector and returns an empty Book, so
        // getPageable yields no pages unless the check appends its extra page.
        pageables = new Vector();
    }

    public void addPageable(Pageable pageable1)
    {
        // Duplicates are allowed: adding the same pageable twice puts its pages twice into the
        // merged Book.
        pageables.addElement(pageable1);
    }

    /**
     * Each page is appended as its own Printable and PageFormat pair, so the Book shares those
     * objects with the source pageables. Example: pageables of 3 and 2 pages give a Book of 5,
     * pages 0 to 2 from the first and 3 to 4 from the second.
     */
    public Pageable mergePageables(Vector vector)
    {
        int i = modeFlag;
        if(vector.size() == 0)
            return new Book();
        Book book = new Book();
        int j = 0;
        // With modeFlag at zero the flag means "test the bound next": true checks j against the
        // size, false processes element j, and after each pageable j advances and the flag goes
        // back to true.
        boolean flag = i == 0;
        // Appends every page of each pageable to one book
        while(true)
        {
            Pageable pageable1;
            if(flag)
            {
                if(j < vector.size())
                {
                    flag = false;
                    continue;
                }
                pageable1 = book;
                if(i == 0)
                    return pageable1;
            } else
            {
                pageable1 = (Pageable)vector.elementAt(j);
            }
            // A pageable reporting Pageable.UNKNOWN_NUMBER_OF_PAGES (-1) contributes no pages,
            // because the inner bound test k < -1 fails at once.
            int pageCount = pageable1.getNumberOfPages();
            int k = 0;
            boolean flag1 = i == 0;
            while(true)
            {
                if(flag1)
                {
                    if(k < pageCount)
                    {
                        flag1 = false;
                        continue;
                    }
                    if(i == 0)
                    {
                        j++;
                        flag = true;
                        break;
                    }
                } else
                {
                    // The PageFormat is taken per page, so a merged Book can mix orientations and
                    // paper sizes.
                    book.append(pageable1.getPrintable(k), pageable1.getPageFormat(k));
                }
                k++;
                flag1 = true;
            }
        }
    }

    private Pageable appendPageable(Pageable pageable1, Pageable pageable2)
    {
        return concatPageables(pageable1, pageable2);
    }

    /**
     * When either side has no pages the other argument itself is returned rather than a new Book;
     * if both are empty, pageable2 is returned. Example: 3 pages plus 1 gives a Book of 4, with
     * the second pageable's page 0 at index 3.
     */
    public Pageable concatPageables(Pageable pageable1, Pageable pageable2)
    {
        int i = modeFlag;
        if(pageable1.getNumberOfPages() == 0)
            return pageable2;
        if(pageable2.getNumberOfPages() == 0)
            return pageable1;
        Book book = new Book();
        // With modeFlag at zero, j runs 0 to pageCount-1 appending the first pageable, then k runs
        // over the second until the Book is returned.
        int pageCount = pageable1.getNumberOfPages();
        int j = 0;
        boolean flag = i == 0;
        while(true)
        {
            if(flag)
            {
                if(j < pageCount)
                {
                    flag = false;
                    continue;
                }
                // All pages of the first pageable are in; now append the second
                int pageCount1 = pageable2.getNumberOfPages();
                int k = 0;
                if(i == 0)
                {
                    boolean flag1 = true;
                    while(true)
                    {
                        if(flag1)
                        {
                            if(k < pageCount1)
                            {
                                flag1 = false;
                                continue;
                            }
                            return book;
                        }
                        book.append(pageable2.getPrintable(k), pageable2.getPageFormat(k));
                        k++;
                        flag1 = true;
                    }
                }
            } else
            {
                book.append(pageable1.getPrintable(j), pageable1.getPageFormat(j));
            }
            j++;
            flag = true;
        }
    }

    public PageFormat showPageSetup()
    {
        // Without a component, the starting format comes from PageLayout and the result is written
        // back to PageLayout.
        return showPageSetupDialog(null);
    }

    public PageFormat showPageSetupDialog(PageableComponent pageablecomponent)
    {
        // The wait cursor is set on the parent component around the modal dialog, and restored
        // once runPageSetupDialog returns.
        setBusyCursor(getParentComponent(), true);
        PageFormat pageformat = runPageSetupDialog(pageablecomponent);
        setBusyCursor(getParentComponent(), false);
        return pageformat;
    }

    PageFormat runPageSetupDialog(PageableComponent pageablecomponent)
    {
        // PageLayout is refreshed from the job before the start format is built, and again after
        // the result is applied.
        PageLayout.initFromJob(getPrinterJob());
        PageFormat pageformat = null;
        if(pageablecomponent == null)
            pageformat = PageLayout.instance.createPageFormat();
        else
            pageformat = pageablecomponent.getCurrentPageFormat();
        // The job's page dialog returns the original PageFormat unchanged when the user cancels,
        // so a cancel reapplies the starting format.
        PageFormat pageformat1 = getPrinterJob().pageDialog(pageformat);
        if(pageablecomponent == null)
        {
            PageLayout.instance.applyPageFormat(pageformat1);
            if(modeFlag != 0)
                pageablecomponent.applyPageFormat(pageformat1);
        } else
        {
            // With a component supplied, only the component receives the chosen format; PageLayout
            // is refreshed from the job below but not given the format.
            pageablecomponent.applyPageFormat(pageformat1);
        }
        PageLayout.initFromJob(getPrinterJob());
        return pageformat1;
    }

    public void printPageable(Pageable pageable1)
    {
        // Replaces the whole pageable list before printing.
        setPageable(pageable1);
        print2();
    }

    public void print2()
    {
        setBusyCursor(getParentComponent(), true);
        setBusy(true);
        // Clears cached data in PageLayout before each print so that a new run takes fresh values.
        PageLayout.clearCachedDate();
        if(isPrintInBackground())
        {
            // The background path returns as soon as the thread is started; unlike printDirect, it
            // does not clear the busy flag or reset the current page here.
            printInBackground();
            if(modeFlag != 0)
                printDirect();
        } else
        {
            printDirect();
        }
        setBusyCursor(getParentComponent(), false);
    }

    public void cancelPrint()
    {
        // Both jobs are cancelled because the direct path prints through printerJob and the
        // background path through previewJob.
        if(printerJob != null)
            printerJob.cancel();
        if(previewJob != null)
            previewJob.cancel();
    }

    void printDirect()
    {
        Point point = getLocation();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Keep the component off screen while the job runs
        setLocation(dimension.width - 1, dimension.height - 1);
        PrinterJob printerjob = getPrinterJob();
        Pageable pageable1 = getPageable();
        // The job prints a CountingPageable built around a freshly merged pageable, so pages added
        // after this call do not reach this job.
        Pageable pageable2 = new CountingPageable(this, pageable1);
        printerjob.setPageable(pageable2);
        printerjob.setJobName(getJobName());
        printerjob.setCopies(getCopies());
        boolean flag = true;
        // Zero copies or an empty document skip both dialog and print, but the restore and reset
        // steps below still run.
        if(getCopies() > 0 && pageable2.getNumberOfPages() > 0)
            try
            {
                // flag stays true when no dialog is shown, so printing proceeds directly;
                // setDialogAccepted is only updated when the dialog appears.
                if(isShowPrintDialog())
                {
                    // Dialog and print each run while holding PageLayout.lock, with initFromJob
                    // repeated before each because the print dialog can change the job's settings.
                    synchronized(PageLayout.lock)
                    {
                        PageLayout.initFromJob(printerjob);
                        flag = printerjob.printDialog();
                    }
                    setDialogAccepted(flag);
                    // Gives other threads a chance to react to the notification before printing
                    // starts.
                    Thread.currentThread();
                    Thread.yield();
                }
                if(flag)
                {
                    synchronized(PageLayout.lock)
                    {
                        PageLayout.initFromJob(printerjob);
                        printerjob.print();
                    }
                }
            }
            catch(PrinterException printerexception)
            {
                // The exception is only recorded and announced; callers must check
                // getLastException to learn that printing failed.
                setLastException(printerexception);
            }
        // The original location is restored whether printing succeeded, failed or was skipped.
        setLocation(point);
        repaint();
        setBusy(false);
        // Resets the page counter to 0 after the job, so listeners see the end of printing.
        setCurrentPage(0);
    }

    void printInBackground()
    {
        Point point = getLocation();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(dimension.width - 1, dimension.height - 1);
        // A new job is created for each background print; it receives the job name and copy count
        // but none of printerJob's other settings, and no print dialog is shown.
        previewJob = PrinterJob.getPrinterJob();
        Pageable pageable1 = getPageable();
        CountingPageable countingpageable = new CountingPageable(this, pageable1);
        previewJob.setPageable(countingpageable);
        previewJob.setJobName(getJobName());
        previewJob.setCopies(getCopies());
        // Only a failure while creating or starting the thread is caught here; errors inside the
        // running thread are not seen by this method.
        try
        {
            (new SimplePrintThread(this, previewJob, countingpageable)).start();
        }
        catch(Exception exception)
        {
            // The failure goes to standard error only; lastException is not set on this path.
            System.err.println((new StringBuffer()).append(decodeString("")).append(exception).toString());
        }
        setLocation(point);
        repaint();
    }

    public void showPreviewIn(Container container, Pageable pageable1)
    {
        setPageable(pageable1);
        // Replaces the pageable list and previews it in the given container; a container that is
        // neither a Frame nor inside one gets a new owner frame.
        previewIn((Component)container);
    }

    public void previewIn(Component component)
    {
        // The busy cursor is shown on the component passed in, not on parentComponent.
        setBusyCursor(component, true);
        runPreviewDialog(component, getPageable());
        setBusyCursor(component, false);
    }

    public void previewCurrent()
    {
        // With no parent component set, the preview dialog gets a newly created JFrame as owner.
        previewIn(getParentComponent());
    }

    public void previewPageable(Pageable pageable1)
    {
        setPageable(pageable1);
        previewCurrent();
    }

    private void runPreviewDialog(Component component, Pageable pageable1)
    {
        setDialogShowing(false);
        // The owner is the component itself when it is a Frame, otherwise an ancestor found by a
        // class looked up by name; that Class is loaded once and kept in frameClassCache.
        Object obj = component instanceof Frame ? (Frame)component : (Frame)SwingUtilities.getAncestorOfClass(frameClassCache == null ? (frameClassCache = loadClass(decodeString(""))) : frameClassCache, component);
        if(obj == null)
            obj = new JFrame();
        // The dialog is modal, so setVisible blocks until the user closes it.
        PrintPreviewDialog printpreviewdialog = new PrintPreviewDialog(((Frame) (obj)), true, this, pageable1);
        printpreviewdialog.setVisible(true);
        // Images are released before dispose so the dialog's rendered pages are freed once it
        // closes.
        printpreviewdialog.releaseImages();
        printpreviewdialog.dispose();
        printpreviewdialog = null;
        // The showing flag is set to false before the dialog opens and true after it closes, and
        // each change fires a notification.
        setDialogShowing(true);
    }

    public void setDialogEnabled(boolean flag)
    {
        dialogEnabled = flag;
    }

    boolean isDialogEnabled()
    {
        return dialogEnabled;
    }

    public void exportDocument(String s, String s1)
    {
        PrintPreviewDialog.applyLabelOverride(this, s, s1);
    }

    /**
     * Acts only on RootPaneContainer windows; null or a plain panel leaves the cursor untouched.
     * Type 3 is WAIT_CURSOR and 0 is DEFAULT_CURSOR, and the glass pane is shown while busy so the
     * cursor covers the whole window.
     */
    public static void setBusyCursor(Component component, boolean flag)
    {
        if(component != null && (component instanceof RootPaneContainer))
        {
            RootPaneContainer rootpanecontainer = (RootPaneContainer)component;
            Component component1 = rootpanecontainer.getGlassPane();
            Cursor cursor = flag ? Cursor.getPredefinedCursor(3) : Cursor.getPredefinedCursor(0);
            component.setCursor(cursor);
            component1.setCursor(cursor);
            component1.setVisible(flag);
        }
    }

    public void setParentComponent(Component component)
    {
        parentComponent = component;
    }

    public Component getParentComponent()
    {
        return parentComponent;
    }

    public BufferedImage getPageImage(int i)
    {
        // Renders one page of the current merged pageable at scale 1.0.
        return renderPage(i, 1.0D, true, false);
    }

    public BufferedImage renderPage(int i, double d, boolean flag, boolean flag1)
    {
        // Calls getPageable each time, so every render works on a freshly merged Book.
        return renderPageable(getPageable(), i, d, flag, flag1);
    }

    public BufferedImage renderPageable(Pageable pageable1, int i, double d, boolean flag, boolean flag1)
    {
        // Rendering is done by a static method of PrintPreviewDialog, which receives this
        // component so it can read the current settings.
        return PrintPreviewDialog.renderPage(this, pageable1, i, d, flag, flag1);
    }

    public void setDisplayZoom(int i)
    {
        // Only passes the value to PrintPreviewDialog's static setCacheSize; nothing is stored on
        // this component.
        PrintPreviewDialog.setCacheSize(i);
    }

    public void setSmoothing(boolean flag)
    {
        // Only passes the flag to PrintPreviewDialog's static setGrayscale.
        PrintPreviewDialog.setGrayscale(flag);
    }

    public void saveAsJpeg(BufferedImage bufferedimage, String s)
    {
        try
        {
            FileOutputStream fileoutputstream = new FileOutputStream(s);
            // Uses the JPEG encoder from the com.sun.image.codec.jpeg package, so this only works
            // on runtimes that still ship that package.
            JPEGCodec.createJPEGEncoder(fileoutputstream).encode(bufferedimage);
            fileoutputstream.close();
        }
        catch(IOException ioexception)
        {
            // Write errors are printed and swallowed; callers are not told that the file is
            // missing.
            ioexception.printStackTrace();
        }
    }

    public void exportPageImages(String s, String s1, double d)
    {
        int l = modeFlag;
        setBusyCursor(parentComponent, true);
        Pageable pageable1;
        int k;
        String s2;
        BufferedWriter bufferedwriter;
        int i1;
        boolean flag;
        IOException ioexception;
        try
        {
            // An empty or null directory means the current working directory.
            if(s == null || s.equals(""))
                s = ".";
label0:
            {
                // An empty or null file name is replaced by a default, and a name without the
                // expected suffix gets it appended.
                if(s1 == null || s1.equals(""))
                {
                    s1 = decodeString("");
                    if(l == 0)
                        break label0;
                }
                if(!s1.toLowerCase().endsWith(decodeString("")))
                    s1 = (new StringBuffer()).append(s1).append(decodeString("")).toString();
            }
            pageable1 = getPageable();
            k = pageable1.getNumberOfPages();
            // With no pages nothing is written; the cursor is restored before returning.
            if(k == 0)
            {
                setBusyCursor(parentComponent, false);
                return;
            }
            // The base name drops the last five characters of the file name; an 11-character name
            // keeps its first 6, and s2 then names the index file and every per-page file and
            // image.
            String s3 = s1.substring(0, s1.length() - 5);
            s2 = s3;
            // A trailing separator is added once, so "out" and "out/" give the same paths.
            if(!s.endsWith(File.separator))
                s = (new StringBuffer()).append(s).append(File.separator).toString();
            // The main file is overwritten, not appended to, because FileWriter is opened with
            // append set to false.
            BufferedWriter bufferedwriter1 = new BufferedWriter(new FileWriter((new StringBuffer()).append(s).append(s1).toString(), false));
            writeLine(bufferedwriter1, decodeString(""));
            writeLine(bufferedwriter1, decodeString(""));
            writeLine(bufferedwriter1, (new StringBuffer()).append(decodeString("")).append(s2).append(decodeString("")).toString());
            writeLine(bufferedwriter1, (new StringBuffer()).append(decodeString("")).append(s2).append(decodeString("")).toString());
            writeLine(bufferedwriter1, decodeString(""));
            bufferedwriter1.flush();
            bufferedwriter1.close();
            // The index file is named from the base name and, like the main file, is overwritten
            // on each export.
            bufferedwriter = new BufferedWriter(new FileWriter((new StringBuffer()).append(s).append(s2).append(decodeString("")).toString(), false));
            writeLine(bufferedwriter, decodeString(""));
            writeLine(bufferedwriter, decodeString(""));
            // One index entry per page
            int j = 1;
            boolean flag1 = l == 0;
            while(true)
            {
                if(flag1)
                {
                    if(j <= k)
                    {
                        flag1 = false;
                        continue;
                    }
                    writeLine(bufferedwriter, decodeString(""));
                    bufferedwriter.flush();
                    bufferedwriter.close();
                    // Page numbering for files and images starts at 1, not 0, and runs to k
                    // inclusive.
                    i1 = 1;
                    if(l == 0)
                    {
                        flag = true;
                        break;
                    }
                } else
                {
                    writeLine(bufferedwriter, decodeString(""));
                    // Each index entry embeds the base name and the page number j, linking to that
                    // page's own file.
                    writeLine(bufferedwriter, (new StringBuffer()).append(decodeString("")).append(s2).append(decodeString("")).append(j).append(decodeString("")).toString());
                    writeLine(bufferedwriter, (new StringBuffer()).append(decodeString("")).append(j).append(decodeString("")).toString());
                    writeLine(bufferedwriter, decodeString(""));
                }
                j++;
                flag1 = true;
            }
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
            setBusyCursor(parentComponent, false);
            return;
        }
        // One file and one image per page
        while(true)
        {
label1:
            {
                try
                {
                    while(true)
                    {
                        // When flag is false, the file for page i1 is opened and its header
                        // written; when true, i1 is checked against k and the loop either ends or
                        // clears the flag.
                        if(!flag)
                        {
                            bufferedwriter = new BufferedWriter(new FileWriter((new StringBuffer()).append(s).append(s2).append(decodeString("")).append(i1).append(decodeString("")).toString(), false));
                            writeLine(bufferedwriter, (new StringBuffer()).append(decodeString("")).append(i1).toString());
                            writeLine(bufferedwriter, decodeString(""));
                            break label1;
                        }
                        if(i1 > k)
                            break;
                        flag = false;
                    }
                }
                catch(IOException ioexception1)
                {
                    ioexception = ioexception1;
                    break;
                }
                // Reached only after the last page, when i1 exceeds k; the cursor is restored and
                // the method returns.
                if(l == 0)
                {
                    setBusyCursor(parentComponent, false);
                    return;
                }
            }
            try
            {
                int j1 = i1 + 1;
                // The next-page link wraps around: with k = 3, page 3 links to page 1.
                if(j1 > k)
                    j1 = 1;
                writeLine(bufferedwriter, (new StringBuffer()).append(decodeString("")).append(s2).append(decodeString("")).append(j1).append(decodeString("")).toString());
                writeLine(bufferedwriter, (new StringBuffer()).append(decodeString("")).append(s2).append(decodeString("")).append(i1).append(decodeString("")).toString());
                writeLine(bufferedwriter, decodeString(""));
                bufferedwriter.flush();
                bufferedwriter.close();
                // The page image is rendered at the caller's scale d, and each page gets one image
                // file whose name carries the same number i1.
                saveAsJpeg(renderPageable(pageable1, i1, d, true, true), (new StringBuffer()).append(s).append(s2).append(decodeString("")).append(i1).append(decodeString("")).toString());
                i1++;
                flag = true;
            }
            catch(IOException ioexception1)
            {
                ioexception = ioexception1;
                break;
            }
        }
        // Any write failure in either phase ends the export early, leaving the files already
        // written in place.
        ioexception.printStackTrace();
        setBusyCursor(parentComponent, false);
    }

    private void writeLine(BufferedWriter bufferedwriter, String s)
        throws IOException
    {
        bufferedwriter.write(s);
        bufferedwriter.newLine();
    }

    private Image loadImage(String s)
    {
        Image image = null;
        try
        {
            // Any failure, including a missing resource, yields null rather than an exception.
            image = createImage((ImageProducer)getClass().getResource(s).getContent());
        }
        catch(Exception exception) { }
        return image;
    }

    public synchronized void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        // If loading fails the image stays null, so the load is retried on every paint.
        if(designImage == null)
            designImage = loadImage(decodeString(""));
        // Outside design time nothing is drawn, so at run time the component is invisible.
        if(designImage != null && Beans.isDesignTime())
            g2.drawImage(designImage, 0, 0, this);
    }

    public Dimension getPreferredSize()
    {
        // All three size methods return 32 by 32, so layout managers cannot resize this component.
        return new Dimension(32, 32);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    private static void pauseForInput()
    {
        // Prints a message, then blocks until one byte can be read from standard input; read
        // errors are ignored.
        System.out.println(decodeString(""));
        try
        {
            System.in.read();
        }
        catch(Exception exception) { }
    }

    /**
     * Copies by serializing to a byte array and reading it back, so obj and everything reachable
     * from it must be Serializable; a null argument comes back as null.
     */
    public static Object deepCopy(Object obj)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            ObjectOutputStream objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
            objectoutputstream.writeObject(obj);
            objectoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            objectoutputstream.close();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            ObjectInputStream objectinputstream = new ObjectInputStream(bytearrayinputstream);
            Object obj1 = objectinputstream.readObject();
            objectinputstream.close();
            return obj1;
        }
        catch(Exception exception)
        {
            // Serialization or class-loading failures are rethrown as PrintPreviewException with
            // the object's text included.
            throw new PrintPreviewException((new StringBuffer()).append(exception.toString()).append(decodeString("")).append(obj.toString()).append(decodeString("")).append(decodeString("")).toString());
        }
    }

    public void setPageFormat(PageFormat pageformat)
    {
        // Writes to the shared PageLayout, so every PrintPreview sees the new format.
        PageLayout.instance.applyPageFormat(pageformat);
    }

    public PageFormat getPageFormat()
    {
        return PageLayout.instance.createPageFormat();
    }

    public JPanel createPreviewPanel(int i)
    {
        JPanel jpanel = new JPanel();
        // The width is the printable width and the height the row space for index i, both read
        // from PageLayout and truncated to whole pixels.
        int j = (int)PageLayout.instance.getPrintableWidth();
        int k = (int)PageLayout.instance.getRowSpace(i);
        Dimension dimension = new Dimension(j, k);
        jpanel.setSize(dimension);
        jpanel.setPreferredSize(dimension);
        return jpanel;
    }

    public double getPageWidth()
    {
        return PageLayout.instance.getPrintableWidth();
    }

    public double getPageHeight(int i)
    {
        return PageLayout.instance.getRowSpace(i);
    }

    public void setPageable(Pageable pageable1)
    {
        // Replaces the whole list with a one-element list; earlier pageables, including ones added
        // with addPageable, are dropped.
        pageables = new Vector();
        pageables.addElement(pageable1);
        notifyChange(decodeString(""));
    }

    public synchronized Pageable getPageable()
    {
        // When PageLayout reports its check invalid, one page from a SinglePagePageable is
        // appended after the document's pages.
        Pageable pageable1 = buildPageable();
        if(!PageLayout.isCheckCodeValid())
        {
            SinglePagePageable singlepagepageable = new SinglePagePageable();
            pageable1 = appendPageable(pageable1, singlepagepageable);
        }
        return pageable1;
    }

    synchronized Pageable buildPageable()
    {
        Pageable pageable1 = mergePageables(pageables);
        // Values of 0 or 1 leave the merged Book unwrapped; only values above 1 wrap it in an
        // NUpPageable.
        if(pagesPerSheet > 1)
            pageable1 = new NUpPageable(pageable1, pagesPerSheet);
        return pageable1;
    }

    public void setJobName(String s)
    {
        jobName = s;
        notifyChange(decodeString(""));
    }

    public synchronized String getJobName()
    {
        return jobName;
    }

    public void setCopies(int i)
    {
        copies = i;
        notifyChange(decodeString(""));
    }

    public synchronized int getCopies()
    {
        return copies;
    }

    public void setShowPrintDialog(boolean flag)
    {
        showPrintDialog = flag;
        notifyChange(decodeString(""));
    }

    public synchronized boolean isShowPrintDialog()
    {
        return showPrintDialog;
    }

    public void setPrintInBackground(boolean flag)
    {
        printInBackground = flag;
        notifyChange(decodeString(""));
    }

    public synchronized boolean isPrintInBackground()
    {
        return printInBackground;
    }

    /**
     * The thread yields after notifying so listeners on other threads can react before work
     * continues.
     */
    void setBusy(boolean flag)
    {
        busy = flag;
        notifyChange(decodeString(""));
        Thread.currentThread();
        Thread.yield();
    }

    public synchronized boolean isBusy()
    {
        return busy;
    }

    void setCurrentPage(int i)
    {
        currentPage = i;
        notifyChange(decodeString(""));
        Thread.currentThread();
        Thread.yield();
    }

    public synchronized int getCurrentPage()
    {
        return currentPage;
    }

    void setDialogAccepted(boolean flag)
    {
        dialogAccepted = flag;
        notifyChange(decodeString(""));
        Thread.currentThread();
        Thread.yield();
    }

    public synchronized boolean isDialogAccepted()
    {
        return dialogAccepted;
    }

    void setDialogShowing(boolean flag)
    {
        dialogShowing = flag;
        notifyChange(decodeString(""));
        Thread.currentThread();
        Thread.yield();
    }

    public synchronized boolean isDialogShowing()
    {
        return dialogShowing;
    }

    void setLastException(Exception exception)
    {
        lastException = exception;
        notifyChange(decodeString(""));
        Thread.currentThread();
        Thread.yield();
    }

    public synchronized Exception getLastException()
    {
        return lastException;
    }

    public void setScale(double d)
    {
        scale = d;
        notifyChange(decodeString(""));
    }

    public synchronized double getScale()
    {
        return scale;
    }

    public synchronized double getMinScale()
    {
        // Returns PrintPreviewDialog's static zoom factor rather than a value stored in this
        // component.
        return PrintPreviewDialog.getZoomFactor();
    }

    public void setSpacing(int i)
    {
        spacing = i;
        notifyChange(decodeString(""));
    }

    public synchronized int getSpacing()
    {
        return spacing;
    }

    public synchronized int getMaxScale()
    {
        // Returns PrintPreviewDialog's static getCurrentPage value, not the scale field.
        return PrintPreviewDialog.getCurrentPage();
    }

    public void setShowProgress(boolean flag)
    {
        showProgress = flag;
        notifyChange(decodeString(""));
    }

    public synchronized boolean isShowProgress()
    {
        return showProgress;
    }

    public synchronized boolean isPreviewReady()
    {
        // Reads PrintPreviewDialog's static state; no per-component readiness is kept.
        return PrintPreviewDialog.isTwoPageMode();
    }

    public void setOwnerDialog(Dialog dialog)
    {
        ownerDialog = dialog;
        notifyChange(decodeString(""));
    }

    public synchronized Dialog getOwnerDialog()
    {
        return ownerDialog;
    }

    public void setPrintQuality(int i)
    {
        // Stored through PageLayout.setKeyMode, while the getter reads PageLayout.getPageIndex.
        PageLayout.setKeyMode(i);
        notifyChange(decodeString(""));
    }

    public synchronized int getPrintQuality()
    {
        return PageLayout.getPageIndex();
    }

    public void setPagesPerSheet(int i)
    {
        pagesPerSheet = i;
        notifyChange(decodeString(""));
    }

    public synchronized int getPagesPerSheet()
    {
        return pagesPerSheet;
    }

    public void setAllFonts(Font font)
    {
        // Sets header slots 1 and 0 and footer slots 1 and 0 to the same font, firing one
        // notification per slot plus a final one.
        setFontAt(1, font);
        setFontAt(0, font);
        setFontSlot(1, font);
        setFontSlot(0, font);
        notifyChange(decodeString(""));
    }

    public synchronized Font getTitleFont()
    {
        // Both this getter and getBodyFont read header font slot 1.
        return getFontAt(1);
    }

    public void setHeaderFonts(Font font)
    {
        setFontAt(1, font);
        setFontAt(0, font);
    }

    public synchronized Font getBodyFont()
    {
        return getFontAt(1);
    }

    public void setFontAt(int i, Font font)
    {
        PageLayout.instance.setHeaderFont(i, font);
        notifyChange(decodeString(""));
    }

    public synchronized Font getFontAt(int i)
    {
        return PageLayout.instance.getHeaderFont(i);
    }

    public void setDefaultFont(Font font)
    {
        setFontSlot(1, font);
        setFontSlot(0, font);
    }

    public synchronized Font getAltFont()
    {
        return getFontSlot(1);
    }

    public void setFontSlot(int i, Font font)
    {
        PageLayout.instance.setFooterFont(i, font);
        notifyChange(decodeString(""));
    }

    public synchronized Font getFontSlot(int i)
    {
        return PageLayout.instance.getFooterFont(i);
    }

    public void setBothObjects(Object obj)
    {
        setObjectAt(1, obj);
        setObjectAt(0, obj);
    }

    public synchronized Object getPrimaryObject()
    {
        return getObjectAt(1);
    }

    /**
     * A null value is replaced by the result of decodeString before storing, so PageLayout never
     * receives null from this setter.
     */
    public void setObjectAt(int i, Object obj)
    {
        if(obj == null)
            obj = decodeString("");
        PageLayout.instance.setFooterLeft(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getObjectAt(int i)
    {
        return PageLayout.instance.getFooterLeft(i);
    }

    public void setPairObjects(Object obj)
    {
        setObjectSlot(1, obj);
        setObjectSlot(0, obj);
    }

    public synchronized Object getPairObject()
    {
        return getObjectSlot(1);
    }

    public void setObjectSlot(int i, Object obj)
    {
        if(obj == null)
            obj = decodeString("");
        PageLayout.instance.setFooterCenter(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getObjectSlot(int i)
    {
        return PageLayout.instance.getFooterCenter(i);
    }

    public void setOtherObjects(Object obj)
    {
        setOtherObjectAt(1, obj);
        setOtherObjectAt(0, obj);
    }

    public synchronized Object getOtherObject()
    {
        return getOtherObjectAt(1);
    }

    public void setOtherObjectAt(int i, Object obj)
    {
        if(obj == null)
            obj = decodeString("");
        PageLayout.instance.setFooterRight(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getOtherObjectAt(int i)
    {
        return PageLayout.instance.getFooterRight(i);
    }

    public void setTriObjects(Object obj)
    {
        setTriObjectAt(1, obj);
        setTriObjectAt(0, obj);
    }

    public synchronized Object getTriObject()
    {
        return getTriObjectAt(1);
    }

    public void setTriObjectAt(int i, Object obj)
    {
        if(obj == null)
            obj = decodeString("");
        PageLayout.instance.setHeaderLeft(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getTriObjectAt(int i)
    {
        return PageLayout.instance.getHeaderLeft(i);
    }

    public void setQuadObjects(Object obj)
    {
        setQuadObjectAt(1, obj);
        setQuadObjectAt(0, obj);
    }

    public synchronized Object getQuadObject()
    {
        return getQuadObjectAt(1);
    }

    public void setQuadObjectAt(int i, Object obj)
    {
        // A null value is replaced by a literal empty string here, unlike the other text setters,
        // which go through decodeString.
        if(obj == null)
            obj = "";
        PageLayout.instance.setHeaderCenter(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getQuadObjectAt(int i)
    {
        return PageLayout.instance.getHeaderCenter(i);
    }

    public void setQuintObjects(Object obj)
    {
        setQuintObjectAt(1, obj);
        setQuintObjectAt(0, obj);
    }

    public synchronized Object getQuintObject()
    {
        return getQuintObjectAt(1);
    }

    public void setQuintObjectAt(int i, Object obj)
    {
        if(obj == null)
            obj = decodeString("");
        PageLayout.instance.setHeaderRight(i, obj);
        notifyChange(decodeString(""));
    }

    public synchronized Object getQuintObjectAt(int i)
    {
        return PageLayout.instance.getHeaderRight(i);
    }

    public void setIntPair(int i)
    {
        setIntAt(1, i);
        setIntAt(0, i);
    }

    public synchronized int getIntPair()
    {
        return getIntAt(1);
    }

    /**
     * The value -1 is mapped to 2 before storing; setIntAt(0, -1) stores style 2 in header slot 0.
     */
    public void setIntAt(int i, int j)
    {
        if(j == -1)
            j = 2;
        PageLayout.instance.setHeaderLineStyle(i, j);
        notifyChange(decodeString(""));
    }

    public synchronized int getIntAt(int i)
    {
        return PageLayout.instance.getHeaderLineStyle(i);
    }

    public void setIntPairOther(int i)
    {
        setIntSlot(1, i);
        setIntSlot(0, i);
    }

    public synchronized int getIntPairOther()
    {
        return getIntSlot(1);
    }

    public void setIntSlot(int i, int j)
    {
        // The same -1 to 2 mapping applies to footer line styles.
        if(j == -1)
            j = 2;
        PageLayout.instance.setFooterLineStyle(i, j);
        notifyChange(decodeString(""));
    }

    public synchronized int getIntSlot(int i)
    {
        return PageLayout.instance.getFooterLineStyle(i);
    }

    public void resetTextPair()
    {
        resetTextAt(1);
        resetTextAt(0);
    }

    public void resetTextAt(int i)
    {
        // Clears header left, center and right text for slot i; each call fires its own
        // notification.
        setTriObjectAt(i, "");
        setQuadObjectAt(i, "");
        setQuintObjectAt(i, "");
    }

    public void clearTextPair()
    {
        clearTextAt(1);
        clearTextAt(0);
    }

    public void clearTextAt(int i)
    {
        // Clears footer left, center and right text for slot i; empty strings are not null, so
        // they are stored as given.
        setObjectAt(i, "");
        setObjectSlot(i, "");
        setOtherObjectAt(i, "");
    }

    public void setDoubleA(double d)
    {
        // Sets PageLayout's left margin; B through G set the right, top and bottom margins, footer
        // spacing, header spacing and line width in turn.
        PageLayout.instance.setLeftMargin(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleA()
    {
        return PageLayout.instance.getLeftMargin();
    }

    public void setDoubleB(double d)
    {
        PageLayout.instance.setRightMargin(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleB()
    {
        return PageLayout.instance.getRightMargin();
    }

    public void setDoubleC(double d)
    {
        PageLayout.instance.setTopMargin(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleC()
    {
        return PageLayout.instance.getTopMargin();
    }

    public void setDoubleD(double d)
    {
        PageLayout.instance.setBottomMargin(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleD()
    {
        return PageLayout.instance.getBottomMargin();
    }

    public void setDoubleE(double d)
    {
        PageLayout.instance.setFooterSpacing(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleE()
    {
        return PageLayout.instance.getFooterSpacing();
    }

    public void setDoubleF(double d)
    {
        PageLayout.instance.setHeaderSpacing(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleF()
    {
        return PageLayout.instance.getHeaderSpacing();
    }

    public void setDoubleG(double d)
    {
        PageLayout.instance.setLineWidth(d);
        notifyChange(decodeString(""));
    }

    public synchronized double getDoubleG()
    {
        return PageLayout.instance.getLineWidth();
    }

    public void setOrientation(int i)
    {
        // Only the layout instance's orientation changes; PageLayout.setKeyMode is not touched
        // here, unlike in the constructor.
        PageLayout.instance.setOrientation(i);
        notifyChange(decodeString(""));
    }

    public synchronized int getOrientation()
    {
        return PageLayout.instance.getOrientation();
    }

    public synchronized void setPaperSize(double d, double d1)
    {
        // Sets the static page size shared by every PrintPreview.
        PageLayout.setPageSize(d, d1);
        notifyChange(decodeString(""));
    }

    public double getDefaultWidth()
    {
        return PageLayout.getPageWidth();
    }

    public double getDefaultHeight()
    {
        return PageLayout.getPageHeight();
    }

    public void addPropertyChangeListener(PropertyChangeListener propertychangelistener)
    {
        changeSupport.addPropertyChangeListener(propertychangelistener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertychangelistener)
    {
        changeSupport.removePropertyChangeListener(propertychangelistener);
    }

    protected void notifyChange(String s)
    {
        // Old and new values are both null, so PropertyChangeSupport fires on every call;
        // listeners must re-read state through the getters.
        changeSupport.firePropertyChange(s, ((Object) (null)), ((Object) (null)));
    }

    public static String getProductName()
    {
        return productName;
    }

    public static void showAboutDialog(String args[])
    {
        JFrame jframe = new JFrame(decodeString(""));
        JLabel jlabel = new JLabel();
        jlabel.setFont(new Font(decodeString(""), 0, 11));
        jlabel.setForeground(Color.black);
        jlabel.setText((new StringBuffer()).append(decodeString("")).append(productName).append(decodeString("")).append(decodeString("")).append(versionText).append(decodeString("")).append(copyrightText).append(decodeString("")).append(copyrightText).append(decodeString("")).append(decodeString("")).toString());
        jlabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        jframe.getContentPane().add(jlabel);
        jframe.pack();
        jframe.setSize(225, 210);
        Dimension dimension = jframe.getSize();
        Dimension dimension1 = jframe.getToolkit().getScreenSize();
        // Centers the window on screen: on a 1280 by 1024 screen, the 225 by 210 frame is placed
        // at (527, 407).
        jframe.setLocation((dimension1.width - dimension.width) / 2, (dimension1.height - dimension.height) / 2);
        jframe.getContentPane().setBackground(Color.white);
        jframe.setResizable(false);
        jframe.setVisible(true);
        // The window listener is added after the frame is shown.
        jframe.addWindowListener(new ExitOnCloseAdapter());
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers get an Error instead of a
     * checked exception.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int j = ac.length;
        for(int i = 0; i < j; i++)
        {
            int key;
            // The key depends on the position modulo 5; position 7 gives 7 % 5 = 2 and key 48.
            switch(i % 5)
            {
            case 0:
                key = 90;
                break;

            case 1:
                key = 62;
                break;

            case 2:
                key = 48;
                break;

            case 3:
                key = 20;
                break;

            default:
                key = 109;
                break;
            }
            // XOR is its own inverse, so applying this method twice returns the input; the keys
            // are below 128, so only low bits change.
            ac[i] = (char)(ac[i] ^ key);
        }

        return new String(ac);
    }

    /**
     * The paired setters below address slots 1 and 0; the line-style setters treat -1 as a request
     * for 2.
     */
    public static final int PRIMARY_SLOT = 1;
    public static final int ORIGIN_SLOT = 0;
    public static final int BASE_SLOT = 0;
    public static final int TITLE_SLOT = 1;
    public static final int DOUBLE_SLOT = 2;
    public static final int ZERO_INDEX = 0;
    public static final int ONE_INDEX = 1;
    public static final int TWO_INDEX = 2;
    public static final int START_INDEX = 0;
    public static final int NONE_INDEX = -1;
    public static final int UNIT_STEP = 1;
    public static final int NEG_UNIT_STEP = -1;
    public static final int ENABLED_FLAG = 1;
    public static final int DEFAULT_SIZE = 72;
    public static final int UNSET_INDEX = -1;
    private transient Image designImage;
    /**
     * Starts empty; setPageable replaces it and addPageable appends to it, and mergePageables
     * reads it on every getPageable call.
     */
    private Vector pageables = new Vector();
    private Vector pageableHistory = new Vector();
    private String jobName;
    private int copies;
    private boolean showPrintDialog;
    private boolean printInBackground;
    private boolean busy = false;
    private boolean dialogAccepted = true;
    private boolean dialogShowing = true;
    private Exception lastException = null;
    private int currentPage = 0;
    /**
     * Stays 0 until init sets it to 1; both values leave the pages unwrapped.
     */
    private int pagesPerSheet = 0;
    private double scale;
    private Dialog ownerDialog;
    private int spacing;
    private boolean showProgress;
    private boolean dialogEnabled;
    /**
     * Job for direct printing; stays null only when the package-private constructor is used.
     */
    protected PrinterJob printerJob = null;
    /**
     * Job created anew for each background print and kept so cancelPrint can reach it.
     */
    protected PrinterJob previewJob = null;
    private Component parentComponent = null;
    /**
     * Created at field initialization, before any constructor body runs, so setters called during
     * construction can fire safely.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private static String productName = decodeString("");
    private static String versionText = decodeString("");
    private static String copyrightText = decodeString("");
    /**
     * Filled on the first preview dialog and reused afterwards.
     */
    static Class frameClassCache;
    /**
     * Starts at zero; the loops in this class are written to run normally when it is zero.
     */
    public static int modeFlag;
}
