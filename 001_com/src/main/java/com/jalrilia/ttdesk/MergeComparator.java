package com.jalrilia.ttdesk;

/**
 * Compares local and remote field values during a merge and decides
 * which value to take.
 */
final class MergeComparator {

    static int CLIENT_FIELD = 1;
    static int PROJECT_FIELD = 2;
    static int DURATION_FIELD = 3;
    static int BILLABLE_FIELD = 4;
    static int BILLED_FIELD = 5;
    static int NOTE_FIELD = 6;
    static int EXTRA_FIELD = 7;
    static int LAST_FIELD = 8;
    // Values used for compareValues() return values
    static final int TAKE_LOCAL = -1;
    static final int NEITHER = 0;
    static final int TAKE_REMOTE = 1;
    static final int CONFLICT = 2;
    ViewOption mode;
    // Used to determine if the value for a field came from the local pdb,
    // local file or an upload.
    private TimeTrackerProperties properties;

    MergeComparator(ViewOption mode, TimeTrackerProperties props) {
        this.mode = mode;
        properties = props;
    }

    // Used by compareField() to determine if this field's value is local.
    private boolean isFieldMerged(int field) {
        if (mode.isBitEight()) {
            return false;
        } else if (mode.isBitTwo()) {
            if (field == CLIENT_FIELD) {
                return properties.mergeUploadLocalClntName;
            } else if (field == PROJECT_FIELD) {
                return properties.mergeUploadLocalProjName;
            } else if (field == DURATION_FIELD) {
                return properties.mergeUploadLocalDuration;
            } else if (field == BILLABLE_FIELD) {
                return properties.mergeUploadLocalIsBillable;
            } else if (field == BILLED_FIELD) {
                return properties.mergeUploadLocalIsBilled;
            } else if (field == NOTE_FIELD) {
                return properties.mergeUploadLocalNote;
            } else if (field == EXTRA_FIELD) {
                return false;
            }
        } else if (mode.isBitOne()) {
            if (field == CLIENT_FIELD) {
                return properties.mergePdbLocalClntName;
            } else if (field == PROJECT_FIELD) {
                return properties.mergePdbLocalProjName;
            } else if (field == DURATION_FIELD) {
                return properties.mergePdbLocalDuration;
            } else if (field == BILLABLE_FIELD) {
                return properties.mergePdbLocalIsBillable;
            } else if (field == BILLED_FIELD) {
                return properties.mergePdbLocalIsBilled;
            } else if (field == NOTE_FIELD) {
                return properties.mergePdbLocalNote;
            }
        } else if (mode.isBitFour()) {
            if (field == CLIENT_FIELD) {
                return properties.mergeFileLocalClntName;
            } else if (field == PROJECT_FIELD) {
                return properties.mergeFileLocalProjName;
            } else if (field == DURATION_FIELD) {
                return properties.mergeFileLocalDuration;
            } else if (field == BILLABLE_FIELD) {
                return properties.mergeFileLocalIsBillable;
            } else if (field == BILLED_FIELD) {
                return properties.mergeFileLocalIsBilled;
            } else if (field == NOTE_FIELD) {
                return properties.mergeFileLocalNote;
            }
        }
        // Unknown fields are assumed to be local.
        return true;
    }

    // Compares two values without regard to where a field's value came from.
    static int compareValues(Object o1, Object o2, boolean primary, boolean ascending) {
        // Checks for a null values to ensure that nulls compare properly and don't
        // throw null pointers.
        if (o1 == null && o2 == null) {
            return NEITHER;
        } else if (o1 != null && o1.equals(o2)) {
            return NEITHER;
        }
        if (primary) {
            if (ascending) {
                return CONFLICT;
            } else {
                return TAKE_LOCAL;
            }
        }
        // Non-primary key comparisons afterwards.
        if (ascending) {
            return TAKE_REMOTE;
        } else {
            return CONFLICT;
        }
    }

    // Compares two values of the given field, taking the view mode and
    // where the field's value came from into account.
    int compareField(Object O1, Object o2, int field, boolean primary, boolean ascending) {
        // Checks for a null values and short-circuits those.
        if (O1 == null && o2 == null) {
            return NEITHER;
        } else if (O1 != null && O1.equals(o2)) {
            return NEITHER;
        }
        boolean isLocal = isFieldMerged(field);
        if (primary) {
            if (mode.isBitEight()) {
                if (ascending) {
                    return CONFLICT;
                } else {
                    return TAKE_LOCAL;
                }
            } else if (mode.isBitTwo()) {
                if (ascending) {
                    if (isLocal) {
                        return TAKE_LOCAL;
                    } else {
                        return TAKE_REMOTE;
                    }
                } else {
                    return TAKE_LOCAL;
                }
            } else {
                if (isLocal) {
                    return TAKE_LOCAL;
                } else {
                    return TAKE_REMOTE;
                }
            }
        }
        // Non-primary key comparisons afterwards.
        if (mode.isBitEight()) {
            if (ascending) {
                return CONFLICT;
            } else {
                return TAKE_REMOTE;
            }
        } else if (mode.isBitTwo()) {
            if (ascending) {
                return TAKE_REMOTE;
            } else {
                return NEITHER;
            }
        } else {
            if (isLocal) {
                return TAKE_LOCAL;
            } else {
                return TAKE_REMOTE;
            }
        }
    }
}
