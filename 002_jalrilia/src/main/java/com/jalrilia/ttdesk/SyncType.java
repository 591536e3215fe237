package com.jalrilia.ttdesk;

/**
 * This is the basic class which defines different
 * types of synchronization in our program. These types,
 * in various combinations, control where a particular
 * change of field is coming from or where it should go.
 */
final class
SyncType extends BitField {
    
    static SyncType PDB_TYPE = makePdbType();
    static SyncType UPLOAD_TYPE = makeUploadType();
    static SyncType FILE_TYPE = makeFileType();
    static SyncType IPHONE_TYPE = makeIphoneType();
    
    //these are the bits that can be turned on
    private static final int SYNC_TYPE_PDB = 1;
    private static final int SYNC_TYPE_UPLOAD = 2;
    private static final int SYNC_TYPE_FILE = 4;
    private static final int SYNC_TYPE_IPHONE = 8;
    
    SyncType(final int bitField) {
        super(bitField);
    }
    
    static SyncType makePdbType() {
        return new SyncType(SYNC_TYPE_PDB);
    }
    
    static SyncType makeUploadType() {
        return new SyncType(SYNC_TYPE_UPLOAD);
    }
    
    static SyncType makeFileType() {
        return new SyncType(SYNC_TYPE_FILE);
    }
    
    static SyncType makeIphoneType() {
        return new SyncType(SYNC_TYPE_IPHONE);
    }
    
    boolean isPdbType() {
        return isBitSet(SYNC_TYPE_PDB);
    }
    
    boolean isUploadType() {
        return isBitSet(SYNC_TYPE_UPLOAD);
    }
    
    boolean isFileType() {
        return isBitSet(SYNC_TYPE_FILE);
    }
    
    boolean isIphoneType() {
        return isBitSet(SYNC_TYPE_IPHONE); 
    }
}
