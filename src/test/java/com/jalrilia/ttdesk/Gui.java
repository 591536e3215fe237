package com.jalrilia.ttdesk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the program's components in its open windows, as a user would see them. */
final class Gui {
    private Gui() {
    }

    /** Removes what an earlier start left in the working folder: data, settings, registration. */
    static void clearWorkingFolder() {
        for (java.io.File f : new java.io.File(".").listFiles()) {
            if (f.getName().startsWith("inertrak") || f.getName().equals("rs.ser")) {
                f.delete();
            }
        }
    }

    /** Starts a stand-in beside the program's jar, in a folder of its own, once it says it is serving. */
    static Process startStandIn(java.io.File dir, String mainClass) throws Exception {
        java.io.File log = new java.io.File(dir, "out.log");
        log.delete();
        Process process = new ProcessBuilder("java", "-cp", "../InerTrak.jar:../lib/*", mainClass)
            .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300 && !(log.exists()
                && new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("serving")); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    static ProjectInfo project(String name) {
        TimeTrackerData ttData = TimeTrackerData.getInstance();
        for (int row = 0; row < ttData.getNumProjects(); row++) {
            if (ttData.getProjectInfo(row).getProjectName().equals(name)) {
                return ttData.getProjectInfo(row);
            }
        }
        return null;
    }

    static <T extends Component> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            for (T c : within(w, type)) {
                if (c.isShowing()) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    /** The components of a type inside a component, shown or not. */
    static <T extends Component> List<T> within(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    static AbstractButton button(String text) {
        for (AbstractButton b : all(AbstractButton.class)) {
            if (text.equals(b.getText().trim())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks a button that opens a modal dialog, then waits until a button of the dialog shows. */
    static void clickInto(String text, String dialogButton) throws Exception {
        AbstractButton b = button(text);
        SwingUtilities.invokeLater(b::doClick);
        for (int i = 0; i < 100 && all(AbstractButton.class).stream()
                .noneMatch(x -> dialogButton.equals(x.getText())); i++) {
            Thread.sleep(100);
        }
    }

    static void click(String text) throws Exception {
        AbstractButton b = button(text);
        SwingUtilities.invokeAndWait(b::doClick);
    }
}
