// Stand-in for the Windows JNI tray-icon library: a tray pop-up menu, shown as an AWT PopupMenu.
package com.jeans.trayicon;

import java.awt.PopupMenu;

public class TrayIconPopup extends PopupMenu {
}
