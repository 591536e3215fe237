package com.jalrilia.ttdesk;

import java.util.TimeZone;

/** Traversal and access to time zone information */
final class TimeZones {
    /** Return a list of all available time zones */
    static String[] getTimeZoneIds() {
        // Ask the system to tell us the names of every possible zone.
        return TimeZone.getAvailableIDs();
    }

    /** Return the index into the available time zones of the zone */
    static int findZoneIndex(String id) {
        // Indexes depend on getAvailableIDs returning the same order on every call.
        String[] zoneIds = getTimeZoneIds();
        for (int j = 0; j < zoneIds.length; ++j) {
            // id must not be null.
            if (id.equals(zoneIds[j]))
                return j;
        }

        // An unknown id returns 0, the same as the first zone.
        return 0;
    }

    /** Return the id of the zone at index j */
    static String zoneIdAt(int j) {
        // Find the ID of the time zone at position j
        return getTimeZoneIds()[j];
    }

    /** Return the zone ID of the zone provided */
    static String zoneIdOf(TimeZone zone) {
        return zone.getID();
    }
}
