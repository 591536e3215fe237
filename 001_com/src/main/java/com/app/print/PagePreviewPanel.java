/*
 * Paints a zoomed preview of one page, or two side by side, using images prepared by the owning
 * PrintPreviewDialog. Page sizes come from PrintPreviewDialog.pageSize with the dialog's shared
 * static current page, zoom factor and two-page flag, so paint and getPreferredSize depend on the
 * same values. Minimum and maximum sizes both equal the preferred size, which fixes the panel's
 * size in layouts.
 */
package com.app.print;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A JPanel that paints the preview image(s) on it.
 */
class PagePreviewPanel extends JPanel {

    private final PrintPreviewDialog owner;
    int margin;
    JDialog dialog;

    PagePreviewPanel(PrintPreviewDialog owner, JDialog parent) {

        this.owner = owner;

        margin = 5; // margin in pixels around the pages

        dialog = parent;
    }

    public void paint(Graphics g) {

        // The wait cursor is shown on the parent dialog while the pages are painted and reset at
        // the end of this method.
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Graphics2D g2 = (Graphics2D) g;

        // Paint the background
        g2.setColor(this.getBackground());
        Dimension size = this.getSize();
        g2.fillRect(0, 0, size.width, size.height);

        // Paint the page outline
        g2.setColor(this.getForeground());
        Dimension preferredSize = this.getPreferredSize();
        Dimension scaledSize = PrintPreviewDialog.pageSize(
            PrintPreviewDialog.controller, owner.pageable,
            PrintPreviewDialog.currentPage, PrintPreviewDialog.zoomFactor);
        // Centers horizontally using the preferred width, which in two-page mode spans both pages,
        // so the first page sits at the left of the centered pair. For example, width 600,
        // preferred width 410 and margin 5 give x = 5 + (600 - 410) / 2 = 100.
        int origin1x = margin + (size.width - preferredSize.width) / 2;
        int origin1y = (size.height - scaledSize.height) / 2;

        // Paint the first page outline
        g2.drawRect(origin1x - 1, origin1y - 1, scaledSize.width + 2,
            scaledSize.height + 2);
        // Draw the image of the first page
        g2.drawImage(owner.currentImage, origin1x, origin1y, this);

        if (PrintPreviewDialog.twoPageMode) {

            // The second page is skipped once currentPage reaches pageCount.
            if (PrintPreviewDialog.currentPage < owner.pageCount) {

                Dimension page2Size = PrintPreviewDialog.pageSize(
                    PrintPreviewDialog.controller, owner.pageable,
                    PrintPreviewDialog.currentPage + 1,
                    PrintPreviewDialog.zoomFactor);

                // Paint the second page outline
                int origin2x = origin1x + scaledSize.width + margin;
                int origin2y = (size.height - page2Size.height) / 2;

                g2.drawRect(origin2x - 1, origin2y - 1, page2Size.width + 2,
                    page2Size.height + 2);
                // Draw the image of the second page
                g2.drawImage(owner.nextImage, origin2x, origin2y, this);
            }
        }
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public Dimension getPreferredSize() {

        Dimension preferredSize = PrintPreviewDialog.pageSize(
            PrintPreviewDialog.controller, owner.pageable,
            PrintPreviewDialog.currentPage, PrintPreviewDialog.zoomFactor);

        // Adds the margin on both sides in each direction. For example, a 200x300 scaled page
        // gives 210x310.
        int w = preferredSize.width + 2 * margin;
        int h = preferredSize.height + 2 * margin;
        // In two page mode the second page is placed beside the first
        if (PrintPreviewDialog.twoPageMode) {

            Dimension preferredSize2 = PrintPreviewDialog.pageSize(
                PrintPreviewDialog.controller,
                owner.pageable,
                Math.min(PrintPreviewDialog.currentPage + 1, owner.pageCount),
                PrintPreviewDialog.zoomFactor);

            w += preferredSize2.width + margin;
            h = Math.max(h, preferredSize2.height + 2 * margin);
        }

        return new Dimension(w, h);
    }

    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }
}
