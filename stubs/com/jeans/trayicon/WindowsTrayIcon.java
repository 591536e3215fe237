// Stand-in for the Windows JNI tray-icon library (no registry serves it). The icon hands on to
// java.awt.SystemTray where the desktop has one; the messages between copies of a program go over
// a loopback socket whose port is kept in a file in the temporary folder.
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * initTrayIcon must run first for another copy's sendWindowsMessage to reach this one: its daemon
 * thread answers each connection with one int, the registered callback's result or 0 when none is
 * set, and stops once cleanUp closes the socket and deletes the port file. Clicks on the icon
 * reach each added listener as an ActionEvent whose command is "left" for button 1 and "right" for
 * any other button.
 */
public class WindowsTrayIcon {
    private static ServerSocket messageSocket;
    private static File portFile;
    private static TrayIconCallback messageCallback;

    final TrayIcon awtIcon;
    private final List<ActionListener> listeners = new ArrayList<>();
    private boolean visible;

    public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException {
        if (!SystemTray.isSupported()) {
            throw new TrayIconException("no system tray on this desktop");
        }
        awtIcon = new TrayIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
        awtIcon.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                String command = e.getButton() == MouseEvent.BUTTON1 ? "left" : "right";
                for (ActionListener l : listeners) {
                    l.actionPerformed(new ActionEvent(WindowsTrayIcon.this,
                        ActionEvent.ACTION_PERFORMED, command));
                }
            }
        });
    }

    /** Listens, under the program's name, for the messages of other copies. */
    public static void initTrayIcon(String appName) {
        try {
            messageSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            portFile = new File(System.getProperty("java.io.tmpdir"), appName + ".trayicon");
            Files.write(portFile.toPath(), String.valueOf(messageSocket.getLocalPort()).getBytes());
            Thread t = new Thread(WindowsTrayIcon::serveMessages, "tray messages");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            messageSocket = null;
        }
    }

    private static void serveMessages() {
        while (true) {
            try (Socket s = messageSocket.accept()) {
                int param = new DataInputStream(s.getInputStream()).readInt();
                TrayIconCallback cb = messageCallback;
                new DataOutputStream(s.getOutputStream()).writeInt(cb == null ? 0 : cb.callback(param));
            } catch (IOException e) {
                if (messageSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Sends param to the copy running under appName; returns its callback's answer, or -1. */
    public static long sendWindowsMessage(String appName, int param) {
        File f = new File(System.getProperty("java.io.tmpdir"), appName + ".trayicon");
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(),
                Integer.parseInt(new String(Files.readAllBytes(f.toPath())).trim()))) {
            new DataOutputStream(s.getOutputStream()).writeInt(param);
            return new DataInputStream(s.getInputStream()).readInt();
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public static void setWindowsMessageCallback(TrayIconCallback callback) {
        messageCallback = callback;
    }

    public static void cleanUp() {
        try {
            if (messageSocket != null) {
                messageSocket.close();
                portFile.delete();
            }
        } catch (IOException e) {
            // nothing left to release
        }
    }

    public void setToolTipText(String text) {
        awtIcon.setToolTip(text);
    }

    public void setImage(Image image, int width, int height) {
        awtIcon.setImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public void setVisible(boolean show) {
        try {
            if (show && !visible) {
                SystemTray.getSystemTray().add(awtIcon);
            } else if (!show && visible) {
                SystemTray.getSystemTray().remove(awtIcon);
            }
            visible = show;
        } catch (AWTException e) {
            visible = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void setPopup(TrayIconPopup menu) {
        awtIcon.setPopupMenu(menu);
    }
}
