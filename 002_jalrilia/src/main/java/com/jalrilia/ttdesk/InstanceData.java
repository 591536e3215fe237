package com.jalrilia.ttdesk;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The InstanceData class reads a Palm PDB file with instance data
 * and extracts that data into a collection of InstElement objects.
 * @see InstElement
 */
final class InstanceData extends PdbData {
	final static int kNoRecord = 65535;
	final static int kNeedUpdate = 65534;

	private final static int CURRENT_DB_VERSION = 0;
	private final static int SIZEOF_INSTANCE = 10;
	
	private Hashtable instances = new Hashtable();

	InstanceData(File file, NoteData noteData) throws IOException, DbVersionTooHighException {
		super.readPdbFile(file, CURRENT_DB_VERSION);
		// now loop through the records
		Enumeration e = super.getRecordOffsets();
		while (e.hasMoreElements()) {
			RecordStartEnd recStartEnd = (RecordStartEnd) e.nextElement();
			if (recStartEnd == null) break;
			int recOff = recStartEnd.recStart;
			int recLen = recStartEnd.recEnd - recOff;
			// The first 10 bytes of each record are a header holding the project ID. Example: a
			// 32-byte record gives 32/10 - 1 = 2 instances; trailing bytes are ignored.
			int numInstances = recLen / SIZEOF_INSTANCE - 1;
			// okay - now grab the projectID
			int projID = getIntegerAt(recOff, 4);
			Vector instanceSet = new Vector();
			// now grab up the set of instances
			for (int index = 1; index <= numInstances; index++) {
				int curInstOff = recOff + index * SIZEOF_INSTANCE;
				long startTime = getLongIntAt(curInstOff);
				// All 32 bits are kept so InstElement can split the billed flag from the duration.
				int duration = (int) getLongIntAt(curInstOff + 4);
				int noteID = getIntegerAt(curInstOff + 8, 2);
				// A note ID of kNoRecord is looked up as -1.
				if (noteID == kNoRecord) noteID = -1;
				instanceSet.addElement(new InstElement(startTime, duration, NoteData.getNoteForID(noteID)));
			}
			// A repeated project ID replaces the earlier instance set.
			instances.put(new Integer(projID), instanceSet);
		}
	}

	Vector getInstanceForID(int projID) {
		// Returns null for a project with no record.
		return (Vector) instances.get(new Integer(projID));
	}
}
