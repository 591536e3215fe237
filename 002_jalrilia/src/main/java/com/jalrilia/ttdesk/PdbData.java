package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;

/**
   Base class for reading and decoding a PicoTrak database file ("pdb" file).<p>
   This class knows nothing about what the data in the file represent, it just knows how to get integers,
   bytes, strings, etc. from the file. is the base class for classes in which more specific information
   is known abount the file.
 */

class PdbData
{
	protected static final int PALM_DB_VERSION_2 =  2;
	protected static final int PALM_DB_VERSION_4 =  4;

    protected static final int VERSION_OFF      = 34;
    protected static final int VERSION_LEN      =  2;

	protected static final int	RECORD_LIST_OFF	   = 72;	// offset from beginning of file to record list
	protected static final int	NUM_RECORDS_OFF	   = 76;	// offset from beginning of file to number of records in file
	protected static final int  NUM_RECORDS_LEN    =  2;	// length of num records
	protected static final int	FIRST_RECORD_ENTRY_OFF	 = 78;	// offset from beginning of file to first record in record list
	protected static final int	RECORD_ENTRY_LEN   =  8;	// length of record list entry

	protected byte[] data;		// file data for the DB file
	protected int numRecords;	// number of records in the DB
	protected int dbVersion;	// version of the database
	
	static class RecordStartEnd
	{
		int recStart;	// offset of record start
	    int recEnd;		// offset of record end
	
	    RecordStartEnd(int theRecStart, int theRecEnd)
	    {
	    	this.recStart = theRecStart;
	    	this.recEnd   = theRecEnd;
	    }
	}

	// This class gives us Enumeration access to the record offsets
	private class RecordOffsets implements Enumeration
	{
		int curRecord = 0;
		RecordStartEnd curRse = null;			// current record offsets
		/**
		 * Field initializers run in declaration order, so curRecord is already 0 when this first
		 * lookup runs. readPdbFile must have loaded data and numRecords before the enumeration is
		 * created.
		 */
		RecordStartEnd nextRse = getNextRse();	// next record offsets
	
		public boolean hasMoreElements()		// return true if there's another record
		{
			return nextRse != null;
		}
	
		public Object nextElement()	// returns start and end offsets of record
		{
			curRse = nextRse;
			nextRse = getNextRse();
			return curRse;
		}
	
		private RecordStartEnd getNextRse()
		{
			RecordStartEnd returnRse;
	
			if (curRecord >= numRecords)
			   return null;
			// Entries are 8 bytes each, starting at offset 78, and the first 4 bytes of an entry
			// hold the record start. For example, record 2's entry sits at 78 + 8*2 = 94.
			int recordEntryOff = FIRST_RECORD_ENTRY_OFF + RECORD_ENTRY_LEN * curRecord;
			curRecord++;
			int nextRecOff;
			// Each record ends where the next one starts, and the last record runs to the end of
			// the file.
			if (curRecord < numRecords)
				nextRecOff = getIntegerAt(recordEntryOff + RECORD_ENTRY_LEN, 4);
			else
				nextRecOff = data.length;
			int recStart = getIntegerAt(recordEntryOff, 4);
			// A record whose start equals the next record's start is empty. It is skipped here,
			// so the enumeration moves on to the later records.
			if (recStart == nextRecOff)
				returnRse =  getNextRse();
			else
				returnRse =  new RecordStartEnd(recStart, nextRecOff);
	
			return returnRse;
		}
	}

	void readPdbFile(File file, int currentDbVersion) throws IOException, DbVersionTooHighException
	{
		if (file == null)
		   throw new FileNotFoundException("Null file");
	
		MainFrame.debugOut("reading file: " + file.getName());
	
		FileInputStream stream = null;
		try
		{
		   stream = new FileInputStream(file);
		   int fileSize = (int)file.length();	// read entire file
		   data = new byte[fileSize];
		   stream.read(data, 0, fileSize);
		}
		catch (FileNotFoundException exp)
		{
			throw new FileNotFoundException("One of the required PicoTrak database files was not found: \n"  + file.getName());
		}
		catch (IOException  iexp)
		{
			// NOTE: FileNotFound is an IOException so it's important to catch that one first.
			throw new IOException("Could not open PicoTrak database file: \n"  + file.getName());
		}
		finally
		{
			if (stream != null)
				stream.close();		// close the stream even after IOException or FileNotFoundException
		}
	
		numRecords = getIntegerAt(NUM_RECORDS_OFF, NUM_RECORDS_LEN);
		dbVersion = getIntegerAt(VERSION_OFF, VERSION_LEN);
	
		MainFrame.debugOut("numRecords=" + numRecords + ", dbVersion=" + dbVersion);

		// The check runs after data, numRecords and dbVersion are set, so they stay filled even
		// when the exception is thrown.
		if (dbVersion > currentDbVersion)
			throw new DbVersionTooHighException(
					"The selected database was created with a version of PicoTrak\n"
					+ "that is newer than this version of " + InerTrak.APPLICATION_NAME + ".\n\n"
					+ "Please visit www.vendor.example to obtain the newest version.");
	}
	
    Enumeration getRecordOffsets()
    {
    	return new RecordOffsets();
    }
  
    byte getByteAt(int offset)
    {
        // Offsets outside the file read as 0, so no read past the end ever throws.
        if (offset >= 0 && offset < data.length)
            return data[offset];
        else
            return 0;
    }
  
    /**
     * Reads size bytes big-endian, so bytes 0x01 0x02 with size 2 give 258. A 4-byte value with
     * its top bit set comes out negative.
     */
    int getIntegerAt(int offset, int size)
    {
        int value = getByteAt(offset) & 0xFF;
  
        for (int i = 1; i < size; i++)
            value = value << 8 | getByteAt(offset + i) & 0xFF;
  
        return value;
    }
  
    /**
     * Same big-endian read of 4 bytes, but kept in a long, so 0xFF 0xFF 0xFF 0xFF gives 4294967295
     * rather than -1.
     */
    long getLongIntAt(int offset)
    {
        long value = getByteAt(offset) & 0xFF;
  
        for (int i = 1; i < 4; i++)
            value = value << 8 | getByteAt(offset + i) & 0xFFL;
  
        return value;
    }
  
    String getStringAt(int offset)
    {
        StringBuffer buf = new StringBuffer();
        byte b = getByteAt(offset);
        int len = 0;
        // Reads up to a 0 byte. Because out-of-range bytes read as 0, a string with no terminator
        // stops at the end of the file.
        while (b != 0)
        {
            buf.append((char) (b & 0xFF));
            b = getByteAt(offset + ++len);
        }
        return buf.toString();
    }

    static void readNextToken(StreamTokenizer st) throws IOException, TimeTrackerData.InvalidDataFileException
    {
    	// TT_EOL only comes back if the caller's tokenizer reports line ends as tokens; otherwise
    	// this check never fires.
    	int tokenType = st.nextToken();
    	if (tokenType == StreamTokenizer.TT_EOL)
    		throw new TimeTrackerData.InvalidDataFileException("Data file line (" + st.lineno() + ") is too short.");
    }
    
    static int myParseInt(String intStr, StreamTokenizer st) throws TimeTrackerData.InvalidDataFileException
    {
    	try
    	{
    		// A parse failure is rethrown with the tokenizer's current line number.
    		return Integer.parseInt(intStr);
    	}
    	catch (NumberFormatException nfexp)
    	{
    		throw new TimeTrackerData.InvalidDataFileException("Data file item (at line " + st.lineno()
    				+ ") is not a valid number: " + nfexp.getMessage());
    	}
    }
}
