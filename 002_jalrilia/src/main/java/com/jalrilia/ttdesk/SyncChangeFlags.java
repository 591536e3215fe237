/*
 * Tracks which fields changed since the last sync, with a separate bit set for each sync
 * destination: PDB, upload and iPhone. One edit can then mark all three through setBit, while each
 * sync clears only its own set through reset. Every method picks the set by asking the SyncType
 * which of its bits is set. A type matching none of the three, such as a file type, is ignored by
 * the setters. For such a type the getters return false or 0.
 */
package com.jalrilia.ttdesk;

class
SyncChangeFlags {
    
    //these are for BitFields which we use for any value that can be changed on the iPhone
    public static final SyncType PDB_TYPE = SyncType.makePdbType();
    public static final SyncType UPLOAD_TYPE = SyncType.makeUploadType();
    public static final SyncType IPHONE_TYPE = SyncType.makeIphoneType();
    /**
     * Flags -- these flag the specific fields that have changed
     * since the last sync. Many of them are just booleans but by
     * making it a flag set we don't have to do as much re-writing
     * when adding more fields or re-arranging purpose
     */
    private BitField changedSincePdbSync = new BitField();
    /**
     * Each set is replaced wholesale by setValueFor and setValue, so these references are not
     * fixed for the object's life.
     */
    private BitField changedSinceUpload = new BitField();
    private BitField changedSinceIphoneSync = new BitField();
    
    /**
     * All three sets start from the same raw value, for example 0 for nothing changed.
     */
    SyncChangeFlags(final int initialValue) {
        setValueFor(PDB_TYPE, initialValue);
        setValueFor(UPLOAD_TYPE, initialValue);
        setValueFor(IPHONE_TYPE, initialValue);
    }
    
    /**
     * The else-if chain means a SyncType with several bits set updates only the first matching
     * set, in the order PDB, upload, iPhone.
     */
    void
    setValueFor(
            final SyncType which, 
            final int newValue) {
        if (which.isPdbType()) {
            changedSincePdbSync = new BitField(newValue);
        }
        else if (which.isUploadType()) {
            changedSinceUpload = new BitField(newValue);
        }
        else if (which.isIphoneType()) {
            changedSinceIphoneSync = new BitField(newValue);
        }
    }
    
    /**
     * Stores the caller's BitField reference itself. Later setBit or reset calls act on that same
     * object.
     */
    void
    setValue(
            final SyncType which, 
            final BitField newBitField) {
        if (which.isPdbType()) {
            changedSincePdbSync = newBitField;
        }
        else if (which.isUploadType()) {
            changedSinceUpload = newBitField;
        }
        else if (which.isIphoneType()) {
            changedSinceIphoneSync = newBitField;
        }
    }
    
    /**
     * A field change must be synced to every destination, so the bit is set in all three sets.
     */
    void setBit(final int bit) {
        changedSincePdbSync.setBit(bit);
        changedSinceUpload.setBit(bit);
        changedSinceIphoneSync.setBit(bit);
    }

    /**
     * Unlike the setters, these are independent ifs. A SyncType with several bits set clears every
     * matching set.
     */
    void reset(final SyncType which) {
        if (which.isPdbType()) {
            changedSincePdbSync.reset();
        }
        if (which.isUploadType()) {
            changedSinceUpload.reset();
        }
        if (which.isIphoneType()) {
            changedSinceIphoneSync.reset();
        }
    }
    
    /**
     * Checks the set chosen by the SyncType in PDB, upload, iPhone order. Returns false when none
     * matches.
     */
    boolean
    isBitSet(
            final SyncType which, 
            final int bit) {
        if (which.isPdbType()) {
            return changedSincePdbSync.isBitSet(bit);
        }
        else if (which.isUploadType()) {
            return changedSinceUpload.isBitSet(bit);
        }
        else if (which.isIphoneType()) {
            return changedSinceIphoneSync.isBitSet(bit);
        }
        else {
            return false;
        }
    }
    
    boolean
    isAnyBitSet(
            final SyncType which) {
        if (which.isPdbType()) {
            return changedSincePdbSync.isAnyBitSet();
        }
        else if (which.isUploadType()) {
            return changedSinceUpload.isAnyBitSet();
        }
        else if (which.isIphoneType()) {
            return changedSinceIphoneSync.isAnyBitSet();
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns the raw int of the chosen set, which can be fed back into setValueFor. Returns 0 for
     * an unmatched type.
     */
    int
    getValue(
            final SyncType which) {
        if (which.isPdbType()) {
            return changedSincePdbSync.getValue();
        }
        else if (which.isUploadType()) {
            return changedSinceUpload.getValue();
        }
        else if (which.isIphoneType()) {
            return changedSinceIphoneSync.getValue();
        }
        else {
            return 0;
        }
    }
}
