/*
 * Keeps the set of owners, each with a display colour, keyed by lowercased and trimmed name so
 * that names differing only in case or outer spaces count as one owner. Owners come from the
 * properties' owner name, from "Owner" lines in a data file, or from merging another OwnerData.
 * writeToDataStream emits the same comma-separated line that readDataFile parses. Colours are
 * reported only when the properties enable colour.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.Collator;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

final class OwnerData {
	private TimeTrackerProperties ttProps;
	private Hashtable ownerList = new Hashtable();

	private static class OwnerInfo {
		String ownerName;
		Color curColor;

		OwnerInfo(String name, Color color) {
			ownerName = name;
			curColor = color;
		}

		void writeToDataStream(PrintWriter writer) {
			// A null colour is written as -1.
			int colorRGB = (curColor == null) ?
				-1:curColor.getRGB();

			String line1 = "Owner,";
			String line2 = Utils.encodeForFile(ownerName) + ",";
			String line3 = colorRGB+"";
			writer.println(line1+line2+line3);
		}
	}

	private static Collator caseInsensitiveCollator =
		Collator.getInstance();
	static {
		// PRIMARY strength makes the name sort ignore differences of case and accent.
		caseInsensitiveCollator.setStrength(Collator.PRIMARY);
	}

	OwnerData(TimeTrackerProperties props) {
		ttProps = props;

		add(ttProps.ownerName);
	}

	OwnerData(StreamTokenizer st, TimeTrackerProperties props, int fileVersion) 
		throws IOException, TimeTrackerData.InvalidDataFileException

	{
		ttProps = props;
		readDataFile(st, fileVersion);
	}

	void readDataFile(StreamTokenizer st, int fileVersion) 
		throws IOException, TimeTrackerData.InvalidDataFileException {

		String ownerName;
		Color color;
		int colorRGB;

		// Stops at the first line not starting with "Owner" and pushes that token back, so the
		// caller can parse the next section from it.
		while (st.nextToken() != StreamTokenizer.TT_EOF) {
			if (!st.sval.equals("Owner")) {
				st.pushBack();
				break;
			}
			PdbData.readNextToken(st);
			ownerName = Utils.decodeFromFile(st.sval);

			PdbData.readNextToken(st);
			colorRGB = PdbData.myParseInt(st.sval, st);
			color = new Color(colorRGB);

			add(ownerName, color);

			// Each owner line must end after the colour, and any extra field throws with the line
			// number.
			if (st.nextToken() != StreamTokenizer.TT_EOL) {
				throw new TimeTrackerData.InvalidDataFileException(
					"Data file line ("+st.lineno()+") is too long.");
			}
		}
	}

    void mergeMoreOwnerData(OwnerData newOwnerData) {
        String newNames [] = newOwnerData.getOwnerNameList();

		for (int idx=0; idx<newNames.length; idx++) {
            // Names already present keep their own colour; only new names take the other set's
            // colour.
            add(newNames[idx], ((OwnerInfo) newOwnerData.ownerList.get(newNames[idx])).curColor);
		}
    }

	void add(String name) {
		add(name, Color.black);
	}

	void add(String name, Color color) {
		if ((name == null) || (name.length() == 0))
			return;

		// The stored name is this lowercased key, so the original capitalisation is lost, and a
		// duplicate name keeps its first colour.
		name = name.toLowerCase().trim();
		if (!ownerList.containsKey(name)) {
			OwnerInfo ownerInfo = new OwnerInfo(name, color);
			ownerList.put(name, ownerInfo);
		}
	}

	void changeOwnerName(String oldOwnerName, String newOwnerName) {
		OwnerInfo ownerInfo;

		String oldKey = oldOwnerName.toLowerCase().trim();
		String newKey = newOwnerName.toLowerCase().trim();
		// If the new key already exists, the renamed entry is dropped and the existing owner keeps
		// its colour, so renaming "Alpha" to "beta" when "Beta" exists leaves one "beta".
		ownerInfo = (OwnerInfo) ownerList.remove(oldKey);
		if (ownerInfo != null) {
			ownerInfo.ownerName = newKey;
			if (!ownerList.containsKey(newKey)) {
				ownerList.put(newKey, ownerInfo);
			}
		}
	}

	Color getColorFor(String name) {
		// Returns black when colour is off, when the name is null, or when the owner is unknown.
		if (!ttProps.useColor || (name == null))
			return Color.black;

		name = name.toLowerCase().trim();
		OwnerInfo ownerInfo = (OwnerInfo) ownerList.get(name);
		if (ownerInfo == null)
			return Color.black;

		return ownerInfo.curColor;
	}

	void setColorFor(String name, Color color) {
		if (name == null)
			return;

		name = name.toLowerCase().trim();
		OwnerInfo ownerInfo = (OwnerInfo) ownerList.get(name);
		if (ownerInfo != null) {
			ownerInfo.curColor = color;
		}
	}

	String[] getOwnerNameList() {
		String names[] = new String[ownerList.size()];
		int idx=0;
		for (Enumeration e = ownerList.elements(); e.hasMoreElements();) {
			names[idx++] = ((OwnerInfo) e.nextElement()).ownerName;
		}

		Arrays.sort(names, caseInsensitiveCollator);
		return names;
	}

	void writeToDataStream(PrintWriter writer) {
		OwnerInfo ownerInfo;

		// Hashtable enumeration order is unspecified, so owner lines may be written in any order.
		for (Enumeration e = ownerList.elements(); e.hasMoreElements();) {
			ownerInfo = (OwnerInfo) e.nextElement();
			ownerInfo.writeToDataStream(writer);
		}
	}
}
