/*
 * Decides, for one field during a sync, whether the local or the remote value is kept. The static
 * resolveSimpleChanges looks only at the values and the two changed flags. resolvePossibleChanges
 * also weighs the sync type given to the constructor and the per-field preference that
 * isLocalPreferred reads from TimeTrackerProperties. Both return NO_CHANGE first whenever the
 * values are equal or both null, before any flag is examined.
 */
package com.jalrilia.ttdesk;

/**
 * Utilities we need for resolving changes made both locally and
 * on the remote side.
 */
final class
SyncChangeResolver {
	
    /**
     * Field identifiers passed as changeType. They select which preference isLocalPreferred reads.
     */
    static int CLIENT_NAME = 1;
    static int PROJ_NAME = 2;
    static int DURATION = 3;
    static int IS_BILLABLE = 4;
    static int IS_BILLED = 5;
    static int NOTE = 6;
	static int OWNER_NAME = 7;
	static int HOURLY_RATE = 8;
    
	/**
	 * Result codes shared by both resolve methods.
	 */
	static final int LOCAL_WINS = -1;
	static final int NO_CHANGE = 0;
	static final int REMOTE_WINS = 1;
	static final int BOTH_CHANGED = 2;
	
    SyncType syncType;
    private TimeTrackerProperties ttProps;
    
    SyncChangeResolver(
            final SyncType syncType, 
            final TimeTrackerProperties ttProps) {
        this.syncType = syncType;
        this.ttProps = ttProps;
    }
    
    /**
     * Defaults to true, so any changeType not matched below prefers local. For example,
     * HOURLY_RATE in every branch but iPhone, and OWNER_NAME for PDB or file syncs. An iPhone sync
     * never prefers local. In an upload sync, OWNER_NAME always prefers remote.
     */
    private boolean
    isLocalPreferred(final int changeType) {
        boolean retn = true;
        if (syncType.isIphoneType()) {
            return false;
        }
        else if (syncType.isUploadType()) {
            if (changeType == CLIENT_NAME) {
                retn = ttProps.mergeUploadLocalClntName;
            }
            else if (changeType == PROJ_NAME) {
                retn = ttProps.mergeUploadLocalProjName;
            }
            else if (changeType == DURATION) {
                retn = ttProps.mergeUploadLocalDuration;
            }
            else if (changeType == IS_BILLABLE) {
                retn = ttProps.mergeUploadLocalIsBillable;
            }
            else if (changeType == IS_BILLED) {
                retn = ttProps.mergeUploadLocalIsBilled;
            }
            else if (changeType == NOTE) {
                retn = ttProps.mergeUploadLocalNote;
            }
            else if (changeType == OWNER_NAME) {
            	//for now, we just always give preference to the remote
            	return false;
            }
        }
        else if (syncType.isPdbType()) {
            if (changeType == CLIENT_NAME) {
                retn = ttProps.mergePdbLocalClntName;
            }
            else if (changeType == PROJ_NAME) {
                retn = ttProps.mergePdbLocalProjName;
            }
            else if (changeType == DURATION) {
                retn = ttProps.mergePdbLocalDuration;
            }
            else if (changeType == IS_BILLABLE) {
                retn = ttProps.mergePdbLocalIsBillable;
            }
            else if (changeType == IS_BILLED) {
                retn = ttProps.mergePdbLocalIsBilled;
            }
            else if (changeType == NOTE) {
                retn = ttProps.mergePdbLocalNote;
            }
        }
        else if (syncType.isFileType()) {
            if (changeType == CLIENT_NAME) {
                retn = ttProps.mergeFileLocalClntName;
            }
            else if (changeType == PROJ_NAME) {
                retn = ttProps.mergeFileLocalProjName;
            }
            else if (changeType == DURATION) {
                retn = ttProps.mergeFileLocalDuration;
            }
            else if (changeType == IS_BILLABLE) {
                retn = ttProps.mergeFileLocalIsBillable;
            }
            else if (changeType == IS_BILLED) {
                retn = ttProps.mergeFileLocalIsBilled;
            }
            else if (changeType == NOTE) {
                retn = ttProps.mergeFileLocalNote;
            }
        }
        return retn;
    }
    
    /**
     * Return LOCAL_WINS, NO_CHANGE, REMOTE_WINS or BOTH_CHANGED
     */
    static int
    resolveSimpleChanges(
            final Object local, 
            final Object remote, 
            final boolean localChanged, 
            final boolean remoteChanged) {
        // Passing a null thread turns off all debug messages in the overload.
        return resolveSimpleChanges(local, remote, localChanged, remoteChanged, null);
    }
        
    /**
     * Return LOCAL_WINS, NO_CHANGE, REMOTE_WINS or BOTH_CHANGED
     */
    static int
    resolveSimpleChanges(
            final Object local, 
            final Object remote, 
            final boolean localChanged, 
            final boolean remoteChanged,
            final MobileCommThread mct) {
        if (mct != null) {
            mct.showCommDebugMsg("resolving: " + local + ", " + remote + ", " + localChanged + ", " + remoteChanged);
        }
        // A null local with a non-null remote passes both checks and is settled by the flags. For
        // example, local null, remote "x", remoteChanged true gives REMOTE_WINS.
        if (local == null && remote == null) {
            if (mct != null) {mct.showCommDebugMsg("returning no-both null"); }
            return SyncChangeResolver.NO_CHANGE;
        }
        if (local != null && local.equals(remote)) {
            if (mct != null) {mct.showCommDebugMsg("returning no-equal"); }
            return SyncChangeResolver.NO_CHANGE;
        }
        
        //if the local value has changed since the last sync, but the remote hasn't
        //just use the local value
        if (localChanged) {
            if (remoteChanged) {
                if (mct != null) {mct.showCommDebugMsg("returning both1"); }
                return SyncChangeResolver.BOTH_CHANGED;
            }
            else {
                if (mct != null) {mct.showCommDebugMsg("returning local"); }
                return SyncChangeResolver.LOCAL_WINS;
            }
        }
        else if (remoteChanged) {
            if (mct != null) {mct.showCommDebugMsg("returning remote"); }
            return SyncChangeResolver.REMOTE_WINS;
        }
        else {
            // Values differ even though neither side is flagged as changed. The method cannot pick
            // a side, so it reports BOTH_CHANGED and leaves the choice to the caller.
            if (mct != null) {mct.showCommDebugMsg("returning both2"); }
            return SyncChangeResolver.BOTH_CHANGED;
        }
    }
    
    /**
     * Tells which side to preserve, based on the sync type, which sides
     * have changed and the user's configured preference for the field.
     * Returns LOCAL_WINS, NO_CHANGE, REMOTE_WINS or BOTH_CHANGED.
     */
    int
    resolvePossibleChanges(
            final Object local, 
            final Object remote, 
            final int changeType, 
            final boolean localChanged, 
            final boolean remoteChanged) {
        if (local == null && remote == null) {
            return SyncChangeResolver.NO_CHANGE;
        }
        if (local != null && local.equals(remote)) {
            return SyncChangeResolver.NO_CHANGE;
        }
        
        // Computed for every sync type. The iPhone branches below ignore it.
        final boolean localPreferred = isLocalPreferred(changeType);
        //if the local value has changed since the last sync, but the remote hasn't
        //just use the local value
        if (localChanged) {
            // For an iPhone sync, the flags alone decide. There is no configured preference.
            if (syncType.isIphoneType()) {
                if (remoteChanged) {
                    return SyncChangeResolver.BOTH_CHANGED;
                }
                else {
                    return SyncChangeResolver.LOCAL_WINS;
                }
            }
            else if (syncType.isUploadType()) {
                // For an upload sync where both sides changed, the preference breaks the tie
                // instead of returning BOTH_CHANGED.
                if (remoteChanged) {
                    if (localPreferred) {
                        return SyncChangeResolver.LOCAL_WINS;
                    }
                    else {
                    	//TODO: should we ask the user?
                        return SyncChangeResolver.REMOTE_WINS;
                    }
                }
                else {
                    return SyncChangeResolver.LOCAL_WINS;
                }
            }
            else if (localPreferred) {
                // For a PDB or file sync, the preference decides whether or not the remote side
                // changed.
                return SyncChangeResolver.LOCAL_WINS;
            }
            else {
                return SyncChangeResolver.REMOTE_WINS;
            }
        }
        else {
            
            
            // Unlike resolveSimpleChanges, an iPhone sync with neither side flagged gives
            // REMOTE_WINS, not BOTH_CHANGED.
            if (syncType.isIphoneType()) {
                if (remoteChanged) {
                    return SyncChangeResolver.BOTH_CHANGED;
                }
                else {
                    return SyncChangeResolver.REMOTE_WINS;
                }
            }
            else if (syncType.isUploadType()) {
                // For an upload sync with no local change, the remote value wins only if it was
                // flagged. Otherwise the values are left as they are.
                if (remoteChanged) {
                    return SyncChangeResolver.REMOTE_WINS;
                }
                else {
                    return SyncChangeResolver.NO_CHANGE;
                }
            }
            else if (localPreferred) {
                // Even with no local change, the preference decides for PDB and file syncs. For
                // example, PDB with CLIENT_NAME, mergePdbLocalClntName true, local "A", remote "B"
                // and neither side flagged gives LOCAL_WINS.
                return SyncChangeResolver.LOCAL_WINS;
            }
            else {
                return SyncChangeResolver.REMOTE_WINS;
            }
        }
    }
    
}
