// Stand-in for the Windows JNI tray-icon library: receives the messages that another copy of the
// program sends through WindowsTrayIcon.sendWindowsMessage.
package com.jeans.trayicon;

public interface TrayIconCallback {
    int callback(int param);
}
