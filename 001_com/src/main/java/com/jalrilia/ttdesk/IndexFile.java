package com.jalrilia.ttdesk;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class IndexFile reads lists of timer entries stored under integer keys.
 *
 * @see TimerInstance
 */
final class IndexFile extends PicoTrakDatabase
{
	/**
	 * Largest 2-byte unsigned value; marks a slot with no string reference.
	 */
	static final int NO_ENTRY = 65535; // Marks a missing string reference.
	static final int END_MARKER = NO_ENTRY - 1;
	private static final int FIRST_SLOT = 0;
	/**
	 * Each slot holds three fields at byte offsets 0, 4 and 8 of the slot.
	 */
	private static final int SLOT_SIZE = 10; // Size in bytes of an index file entry.
	
	
	private Hashtable entriesByKey = new Hashtable();
	
	/**
	 * Constructor IndexFile ...
	 *
	 * @param file the file
	 * @param stringStore the string store
	 * @exception IOException if IO exception
	 * @exception AppException if application exception
	 */
	IndexFile(File file, StringStore stringStore) throws IOException, AppException
	{
		int slots, offset, slotOffset, key, dateAddr, i;
		long tempDate, tempOffset;
		super.load(file, FIRST_SLOT);
		Enumeration e = records();
		while(e.hasMoreElements())
		{
			Range r = (Range) e.nextElement();
			// A null record ends reading; any records after it are ignored.
			if(r == null)
				break;
			offset = r.start;
			// Integer division drops any trailing partial slot. For example, a 40-byte record
			// gives 4 slots, and 3 entries after the key slot.
			slots = (r.end - offset)/SLOT_SIZE;
			--slots; // First slot holds the key.
			key = readUnsigned(offset, 4); // Key is at the beginning of the record.
			Vector entries = new Vector();
			for(i=1; i<=slots; i++) // Note: All reads are fixed length here.
			{
				slotOffset = offset + i*SLOT_SIZE;
				tempOffset = readLong(slotOffset);
				tempDate = readLong(slotOffset+4);
				dateAddr = readUnsigned(slotOffset+8, 2);
				// Mapped to -1 before the string lookup.
				if(dateAddr == NO_ENTRY)
					dateAddr = -1;
				entries.addElement(new InstElement(tempOffset,
						(int)tempDate, StringStore.getString(dateAddr)));
			}
			// A repeated key replaces the entries stored under it earlier.
			entriesByKey.put(new Integer(key), entries);
		}
	}
	
	/**
	 * Return the entries stored under the specified key.
	 */
	Vector getEntries(int key)
	{
		// Returns null when no record had this key.
		return (Vector)entriesByKey.get(new Integer(key));
	}
}
