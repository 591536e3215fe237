// Stand-in for the Windows JNI tray-icon library: a Swing pop-up menu shown by a click on the
// tray icon.
package com.jeans.trayicon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class SwingTrayPopup extends JPopupMenu {
    public void setTrayIcon(WindowsTrayIcon icon) {
        if (icon.awtIcon == null) {
            return;
        }
        icon.awtIcon.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    setLocation(e.getX(), e.getY());
                    setInvoker(SwingTrayPopup.this);
                    setVisible(true);
                }
            }
        });
    }
}
