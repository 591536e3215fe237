/*
 * Keeps notes as ID-to-text pairs in static state shared by every instance, filled from a pdb file
 * record by record, from data-file entries, or from the desktop. IDs come from three ranges: those
 * read from the pdb file, desktop IDs counting up from just above 32768, and negative IDs handed
 * out when a data-file ID is already taken. Constructing any instance resets the whole store.
 */
package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

final class NoteData extends PdbData {
    private static final int CURRENT_DB_VERSION = 0;
    private static Hashtable notes;
    private static int curMaxPdbID = 0;
    private static int curMaxDeskID = 32768;
    private static int curUnassignedID = -1;

    NoteData(File file) throws IOException, DbVersionTooHighException{
        clear();
        try {
            super.readPdbFile(file, CURRENT_DB_VERSION);
        }
        catch (FileNotFoundException exp) {
            // A missing file leaves the store empty instead of failing construction.
            return;
        }

        Enumeration e = getRecordOffsets();

        while (e.hasMoreElements()) {
            PdbData.RecordStartEnd rse = (PdbData.RecordStartEnd)e.nextElement();
            if (rse == null)
                break;

            int recOff = rse.recStart;
            // Each record holds a 2-byte ID, followed by the note string starting at offset 2.
            int noteID = getIntegerAt(recOff, 2);
            if (noteID > curMaxPdbID)
                curMaxPdbID = noteID;
            String noteStr = getStringAt(recOff+2);
            notes.put(Integer.valueOf(noteID), noteStr);
        }
    }

    NoteData () {
        clear();
    }

    static void clear() {
        notes = new Hashtable();
        curMaxPdbID = 0;
        curMaxDeskID = 32768;
        curUnassignedID = -1;
    }

    /**
     * Returns the ID the note ends up under, or -1 for null text; the text is decoded before it is
     * stored.
     */
    static int addDataFileNote(int noteID, String noteText) {
        if (noteText == null)
            return -1;
        noteText = Utils.decodeFromFile(noteText);

        Integer noteIDInteger = Integer.valueOf(noteID);
        if (notes.get(noteIDInteger) == null) {
            // good we don't have this id yet
            notes.put(noteIDInteger, noteText);
            // Raising the desk maximum keeps later addDeskNote IDs clear of this one.
            if (noteID > curMaxDeskID)
                curMaxDeskID = noteID;
            return noteID;
        }
        else {
            // whoops - we have this id already
            noteID = getNextUnassignedID();
            notes.put(Integer.valueOf(noteID), noteText);
            return noteID;
        }
    }

    private static int getNextUnassignedID() {
        return --curUnassignedID;
    }

    static int addDeskNote(String noteText) {
        if ((noteText == null) || (noteText.length() == 0))
            return -1;

        int noteID = getNextDeskID();
        notes.put(Integer.valueOf(noteID), noteText);
        return noteID;
    }

    static void changeDeskNote(int noteID, String noteText) {
        notes.put(Integer.valueOf(noteID), noteText);
    }

    static int getNextDeskID() {
        // Pre-increment means the first call after clear returns 32769.
        return ++curMaxDeskID;
    }

    static void remove(int noteID) {
        notes.remove(Integer.valueOf(noteID));
    }

    /**
     * Moves a note to a fresh desktop ID; if its text is missing or empty, the note is removed and
     * -1 is returned.
     */
    static int getNewIDFor(int noteID) {
        String noteText = getNoteForID(noteID);
        remove(noteID);
        noteID = addDeskNote(noteText);
        return noteID;
    }

    static String getNoteForID(int noteID) {
        return (String) notes.get(Integer.valueOf(noteID));
    }

    static String getEncodedNoteForID(int noteID) {
        String noteText = getNoteForID(noteID);
        if (noteText != null)
            noteText = Utils.encodeForFile(noteText);
        return noteText;
    }
}
