/*
 * Reads a PicoTrak database file whole into memory and exposes its records as byte ranges. load
 * fills data, then takes the record count and version from fixed header offsets and rejects files
 * newer than the caller's permitted version. records() and the read helpers use data and
 * numRecords, so load has to run first. records() walks a table of four-byte data offsets that
 * follows the header, bounding each record by the next record's offset. The static helpers check
 * and parse tokens when importing text data files.
 */
package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;

// common functionality for the classes that import data
// from PicoTrak databases

class PicoTrakDatabase {

    // PicoTrak data structure information

    protected static final int TYPE_HEADER_SIZE = 2;

    protected static final int FIELD_OFFSET_SIZE = 4;
    protected static final int OFFSET_VERSION = 34;
    protected static final int FIELD_SIZE_SMALL = 2;
    // common header, offsets are relative to start of file
    protected static final int OFFSET_INDEX_START = 72;
    /**
     * The record count sits right after the index-start field, at 72 + 4 = 76, and is read as two
     * bytes.
     */
    protected static final int OFFSET_COUNT = OFFSET_INDEX_START+FIELD_OFFSET_SIZE;

    protected static final int FIELD_SIZE_SHORT = 2;
    /**
     * The offset table begins after the two-byte count, at 76 + 2 = 78.
     */
    protected static final int OFFSET_DATA_START = OFFSET_COUNT+FIELD_SIZE_SHORT;
    // each record has an offset to its data and the next offset needs to
    // be skipped in order to find the end of the data for a final field
    protected static final int RECORD_SIZE = 2*FIELD_OFFSET_SIZE;

    /**
     * Half-open byte span into data: start is a record's first byte, end the first byte past it.
     */
    static class Range {
        int start;
        int end;
        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Yields one Range per record in table order; the first range is computed when the iterator is
     * built, so hasMoreElements only has to check next.
     */
    private class RecordIterator implements Enumeration {

        int index = 0;
        Range current = null;
        /**
         * Field initializers run in order, so index is already 0 when this first lookahead runs.
         */
        Range next = computeNext();

        public boolean hasMoreElements() {
            return next != null;
        }
        public Object nextElement() {
            current = next;
            next = computeNext();
            return current;
        }
        private Range computeNext() {
            if (index >= numRecords) return null;
            // The entry for record index 2 is at 78 + 2 * 8 = 94, and its end is read from the
            // following entry at 102.
            int offset = OFFSET_DATA_START + (index * RECORD_SIZE);
            index++;
            int end = 0;
            if (index < numRecords) {
                // the data offset of the next record marks the end
                // of this record's data
                end = readUnsigned(offset + RECORD_SIZE, FIELD_OFFSET_SIZE);

            } else {
                // The last record runs to the end of the file.
                end = data.length; // final field
            }
            int start = readUnsigned(offset, FIELD_OFFSET_SIZE);
            // A record whose start equals its end stops the enumeration, even if later table
            // entries remain.
            if (start == end) return null; // no more
            return new Range(start, end);
        }
    }

    protected byte[] data; // data of database
    protected int numRecords;
    protected int dbVersion;

    // opens, reads, and stores the database file
    void load(File f, int permittedVersion) throws IOException, AppException {

        if (f == null) {
            throw new FileNotFoundException("Null file");
        }
        MainFrame.debugOut("reading file: " + f.getName());
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(f);
            // The buffer is sized from the file length at the time of opening.
            int size = (int) f.length();
            data = new byte[size];
            fs.read(data, 0, size);


        } catch (FileNotFoundException fnfe) {
            // Both failures are rethrown with user-facing messages naming the file; the stream is
            // closed in finally either way.
            throw new FileNotFoundException
                ("One of the required PicoTrak database files was not found: \n"
                      + f.getName());
        } catch (IOException ioe) {
            throw new IOException("Could not open PicoTrak database file: \n"
                                      + f.getName());
        } finally {
            if (fs != null) fs.close();
        }

        // Header fields are read big-endian from fixed offsets; a file shorter than the header
        // yields 0 here because byteAt returns 0 past the end.
        numRecords = readUnsigned(OFFSET_COUNT, FIELD_SIZE_SMALL);
        dbVersion = readUnsigned(OFFSET_VERSION, FIELD_SIZE_SMALL);

        MainFrame.debugOut("numRecords=" + numRecords + ", dbVersion=" + dbVersion);

        // A version equal to permittedVersion is accepted; only newer ones fail.
        if (dbVersion > permittedVersion) {
            throw new AppException("The selected database was created with a version of PicoTrak" +
                                   "\nthat is newer than this version of " + InerTrak.APPLICATION_NAME + ".\n\n" +
                                   "Please visit www.software-vendor.example to obtain the newest version.");
        }
    }

    Enumeration records() {
        return new RecordIterator();
    }

    // convenience methods for reading data from byte array read from database

    byte byteAt(int offset) {
        // Out-of-range offsets read as 0, so reads near the end of a short file do not throw.
        if (offset < 0 || offset >= data.length) return (byte)0;
        return data[offset];
    }

    /**
     * Big-endian: bytes 0x01 0x02 with len 2 give 1 * 256 + 2 = 258.
     */
    int readUnsigned(int start, int len) {
        int result = byteAt(start) & 0xFF;
        for (int i = 1; i < len; i++) {
            result = (result << 8) + (byteAt(start+i) & 0xFF);
        }
        return result;
    }

    /**
     * The same four-byte big-endian read kept in a long, so 0xFF 0xFF 0xFF 0xFF gives 4294967295
     * instead of a negative value.
     */
    long readLong(int start) {
        long result = byteAt(start) & 0xFF;
        for (int i = 1; i < 4; i++) {
           result = (result << 8) + (byteAt(start+i) & 0xFF);
        }
        return result;
    }

    /**
     * Zero-terminated string; each byte becomes the char with the same 0 to 255 value, and reading
     * also stops at the end of data since byteAt returns 0 there.
     */
    String readString(int offset) {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        byte c = byteAt(offset);
        while (c != 0) {
            buf.append((char)(c & 0xFF));
            i++;
            c = byteAt(offset+i);
        }
        return buf.toString();
    }

    // text file parsing methods

    // input data processing

    static void checkLineLength(StreamTokenizer in) throws IOException, TimeTrackerData.InvalidDataFileException {
        // Consumes the next token; reaching end of line here means a required field is missing,
        // reported with the tokenizer's current line number.
        if (in.nextToken() == StreamTokenizer.TT_EOL) { // no more data on this line
            throw new TimeTrackerData.InvalidDataFileException("Data file line (" + in.lineno() + ") is too short.");
        }
    }

    /**
     * Wraps NumberFormatException so callers see one exception type that carries the line number.
     */
    static int parseNumber(String what, StreamTokenizer in) throws TimeTrackerData.InvalidDataFileException {
        try {
             return Integer.parseInt(what);

        } catch (NumberFormatException nfe) {
             throw new TimeTrackerData.InvalidDataFileException
                 ("Data file item (at line " + in.lineno() + ") is not a valid number: " + nfe.getMessage());
        }
    }
}
