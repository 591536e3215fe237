package com.jalrilia.ttdesk;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for the files the program opens: PicoTrak/TimeTracker Palm databases
 * (.pdb, any letter case) and InerTrak data files (.nrt). Folders are always shown so the user can
 * move through them.
 */
final class PicoTrakFileFilter extends FileFilter {

    private final boolean forPdbFiles;
    private final boolean forDataFiles;

    PicoTrakFileFilter(boolean forPdbFiles, boolean forDataFiles) {
        this.forPdbFiles = forPdbFiles;
        this.forDataFiles = forDataFiles;
    }

    public boolean accept(File file) {
        if (file.isDirectory()) return true;
        String name = file.getName().toLowerCase();
        return (forPdbFiles && name.endsWith(".pdb"))
            || (forDataFiles && name.endsWith("." + TimeTrackerData.DATA_FILE_EXTENSION));
    }

    public String getDescription() {
        if (forPdbFiles && forDataFiles) return "InerTrak and PicoTrak files (*.nrt, *.pdb)";
        if (forPdbFiles) return "PicoTrak database files (*.pdb)";
        return "InerTrak data files (*.nrt)";
    }
}
