// Stand-in for the Windows JNI tray-icon library (no registry serves it): its exception.
package com.jeans.trayicon;

public class TrayIconException extends Exception {
    public TrayIconException(String message) {
        super(message);
    }
}
