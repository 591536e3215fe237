package com.jalrilia.ttdesk;

import java.util.TimeZone;

/**
 * provides general functions for handling java timezone functions
 *
 */
final class TimeZoneMgmt {

	/**
	 * returns the ids of all available time zones
	 * 
	 * @return String[]
	 */
	static String[] getTzNames() {
		return TimeZone.getAvailableIDs();
	}

	/**
	 * returns index of tz with this id
	 * @param tzId
	 * @return int
	 */
	static int getIndexFromId(String tzId) {
		// Indices are positions in getAvailableIDs, the same array getTimeZoneId reads.
		String[] zids = getTzNames();
		for (int idx = 0; idx < zids.length; idx++) {
			if (tzId.equals(zids[idx])) {
				return idx;
			}
		}
		// An unknown id falls back to the first zone; a null id throws.
		return 0;
	}

	/**
	 * @param idx int
	 * @return String
	 */
	static String getTimeZoneId(int idx) {
		String[] zids = getTzNames();
		return zids[idx];
	}

	/**
	 * returns the id of the supplied tz
	 * @param tz
	 * @return String
	 */
	static String findIdForTimeZone(TimeZone tz) {
		return tz.getID();
	}
}
