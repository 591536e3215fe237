package com.app.print;

import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * A scroll pane that always knows its size.
 */
class PreviewScrollPane extends JScrollPane {

    private final PrintPreviewDialog owner;
    Dimension cachedPreferredSize;

    PreviewScrollPane(PrintPreviewDialog owner) {
        this.owner = owner;
        this.cachedPreferredSize = null;
    }

    public Dimension getPreferredSize() {
        boolean firstCall = cachedPreferredSize == null;
        if (firstCall) {
            cachedPreferredSize = owner.pagePanel.getPreferredSize();
        }
        if (!firstCall || PrintPreview.modeFlag != 0) {
            Dimension pagePanelPreferredSize =
                owner.pagePanel.getPreferredSize();

            if (cachedPreferredSize.equals(pagePanelPreferredSize)) {
                return getSize();
            }

            /*
             * Preferred size of the scrollpane is ignored once it has been
             * resized. Therefore cache it.
             */
            cachedPreferredSize = pagePanelPreferredSize;
        }

        /*
         * The preferred size of the scroll pane is based on the
         * preferred size of the page panel plus the margins around the
         * pagePanel that have not been added to the preferred size of the
         * pagePanel.
         */
        int m = owner.pagePanel.margin;
        return new Dimension(cachedPreferredSize.width + 2 * m,
            cachedPreferredSize.height + 2 * m);
    }
}
