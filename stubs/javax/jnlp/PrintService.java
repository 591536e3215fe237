// Stand-in for the Java Web Start JNLP print service (no registry serves javax.jnlp):
// only the members com.app.print calls.
package javax.jnlp;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;

public interface PrintService {
    PageFormat getDefaultPage();

    PageFormat showPageFormatDialog(PageFormat page);

    boolean print(Pageable document);
}
