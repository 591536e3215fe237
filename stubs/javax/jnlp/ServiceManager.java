// Stand-in for the Java Web Start JNLP service manager (no registry serves javax.jnlp).
// Serves "javax.jnlp.PrintService" by handing on to java.awt.print.PrinterJob.
package javax.jnlp;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Only javax.jnlp.PrintService is served here, backed by PrinterJob; Java Web Start's
 * ServiceManager also serves others, such as BasicService.
 */
public final class ServiceManager {
    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        if (!PrintService.class.getName().equals(name)) {
            throw new UnavailableServiceException("no service " + name);
        }
        return new PrintService() {
            public PageFormat getDefaultPage() {
                return PrinterJob.getPrinterJob().defaultPage();
            }

            public PageFormat showPageFormatDialog(PageFormat page) {
                return PrinterJob.getPrinterJob().pageDialog(page);
            }

            public boolean print(Pageable document) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPageable(document);
                try {
                    job.print();
                    return true;
                } catch (PrinterException e) {
                    return false;
                }
            }
        };
    }
}
