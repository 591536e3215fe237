package com.jalrilia.ttdesk;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

/**
 * Represents a time entry instance.
 */
final class InstElement extends BillableItem {
	final static int DURATION_CHANGED_BIT = 0x0002;
	final static int HOURLY_RATE_CHANGED_BIT = 0x0010;
	
	// lower 24 bits hold the duration, the top bit marks the instance as billed
	private final static int kDurationMask = 0x00FFFFFF;
	/**
	 * The billed flag is the int sign bit, so a billed combined value is negative. That is why the
	 * test below is != 0 and not > 0.
	 */
	private final static int kBilledMask = 0x80000000;
	
	private Date startTime;
	private Date latestStartTime;
	private int duration;
	private boolean isFromPdb;
	private boolean isBeingTimed;
	private InstSegment segmentBeingTimed;
	
	// timing segments recorded for this instance
	private Vector segmentList = new Vector();

	static class InstSegment {
		private Date startTime;
		private int startingDuration;
		private int duration;
		
		InstSegment(Date startTime_p, int startingDuration_p) {
			this.startTime = startTime_p;
			this.startingDuration = startingDuration_p;
		}
		
		void updateDuration(int instTotalDuration) {
			this.duration = instTotalDuration - startingDuration;
		}
		
		Date getStartTime() { return startTime; }
		int getDuration() { return duration; }
	}
	
	/**
	 * Creates InstElement objects from instance records in a Palm data file.
	 */
	InstElement(long startTime_p, int duration_p, String noteText_p) {
		this.startTime = TimeMgmt.palmDateToJavaDate(startTime_p);
		this.duration = getDurationFromCombined(duration_p);
		this.isBilled = getIsBilledFromCombined(duration_p);
		this.noteText = noteText_p;
		this.isFromPdb = true;
	}

	/**
	 * Creates InstElement objects with the given sync change flags.
	 */
	InstElement(Date startTime_p, int duration_p, boolean isBillable_p, boolean isBilled_p, String noteText_p, 
			SyncChangeFlags syncChangeFlags_p) {
		this.startTime = startTime_p;
		this.duration = duration_p;
		// a single entry can't exceed one day
		if (this.duration > 86400)
			this.duration = 86400;
		this.isBillable = isBillable_p;
		this.isBilled = isBilled_p;
		this.noteText = noteText_p;
		this.syncChangeFlags = syncChangeFlags_p;
		this.isFromPdb = false;
	}
	
	/**
	 * Creates an empty InstElement for the given project and start time.
	 */
	InstElement(ProjectInfo projInfo, Date startTime_p) {
		this.myProjInfo = projInfo;
		this.startTime = startTime_p;
		this.duration = 0;
		this.isBillable = true;
		this.isBilled = false;
		this.noteText = null;
		this.isFromPdb = false;
		this.isChangedSinceSave = true;
		this.syncChangeFlags = new SyncChangeFlags(65536);
	}
	
	InstElement(ProjectInfo aProjInfo, Date aStartTime, int aDuration, boolean aIsBillable, boolean aIsBilled, String aNoteText) {
		this.myProjInfo = aProjInfo;
		this.startTime = aStartTime;
		this.duration = aDuration;
		this.isBillable = aIsBillable;
		this.isBilled = aIsBilled;
		this.noteText = aNoteText;
		// aNoteText must be non-null here. An empty note is stored as null, so writeToDataStream
		// ends the line without a note field.
		if (noteText.length() == 0)
			noteText = null;
		this.isFromPdb = false;
		this.isChangedSinceSave = true;
		this.syncChangeFlags = new SyncChangeFlags(65536);		
	}

	/**
	 * Tell whether this instance occured today.
	 */
	boolean isToday() {
		return TimeMgmt.isToday(getStartTime());
	}

	/**
	 * Tell whether this instance is currently being timed.
	 */
	boolean isBeingTimed() {
		return isBeingTimed;
	}

	/**
	 * Called when this instance has been selected for timing.
	 */
	void startBeingTimed() {
		latestStartTime = new Date();
		// The segment records the total at the moment timing starts, so it measures only this
		// run's added seconds.
		segmentBeingTimed = new InstSegment(latestStartTime, this.duration);
		segmentList.addElement(segmentBeingTimed);
		isBeingTimed = true;
	}

	/**
	 * Called when this instance has been deselected for timing.
	 */
	void stopBeingTimed() {
		// The finished segment stays in segmentList; only the live reference is dropped.
		segmentBeingTimed = null;
		isBeingTimed = false;
	}

	/**
	 * Permit a timing run to arbitrarily increment the duration of this instance.
	 */
	void setDurationFromTimer(int newDuration) {
		setDuration(newDuration, false); 
		// also keep the InstSegment up to date if we're being timed
		segmentBeingTimed.updateDuration(duration);
	}

	/**
	 * Permit an instance merge operation to set the duration.
	 */
	void setDurationFromMerge(int newDuration) {
		setDuration(newDuration, false); 
	}

	/**
	 * Permit an iPhone sync operation to set the duration.
	 */
	void setDurationFromIphone(int newDuration) {
		setDuration(newDuration, false); 
	}

	/**
	 * Allow user to arbitrarily mess with the duration via some GUI.
	 */
	void setDurationManually(int newDuration) {
		setDuration(newDuration, true);
	}

	/**
	 * Set the duration of this instance.
	 * Permit only "sane" values.
	 */
	private void setDuration(int newDuration, boolean isManual) {
		// don't allow negative numbers for duration!
		if(newDuration < 0)
			newDuration = 0;
		duration = newDuration;
		if (duration > 86400)
			duration = 86400;
		
		setIsChanged(DURATION_CHANGED_BIT);
	}

	/**
	 * Returns the duration of this instance (in seconds).
	 */
	@Override
	int getDuration() {
		return this.duration;
	}

	/**
	 * Returns the duration of this instance as a string.
	 */
	String getDurString() {
		return TimeMgmt.secondsToTimeStr(duration, true, false, true);
	}

	/**
	 * Returns the duration of this instance as a string (to present to the user as the title).
	 */
	@Override
	String getTitleString() {
		return TimeMgmt.secondsToTimeStr(duration, true, false);
	}

	/**
	 * Merges the changes of a remote copy of this instance into this one.
	 */
	void mergeInstElement(InstElement remoteInst, SyncChangeResolver syncResolver, TimeTrackerProperties ttProps) {
		int changeResult;
		// duration
		changeResult = syncResolver.resolvePossibleChanges(
				new Integer(this.duration), new Integer(remoteInst.getDuration()), SyncChangeResolver.DURATION,
				this.hasChangedSinceSync(DURATION_CHANGED_BIT, syncResolver.syncType),
				remoteInst.hasChangedSinceSync(DURATION_CHANGED_BIT, syncResolver.syncType));
		// Only a result of 1 takes the remote value; any other result keeps the local one. Taking
		// it also marks the duration as changed.
		if (changeResult == 1) {
			this.setDurationFromMerge(remoteInst.getDuration());
		}
			
		// isBillable
		changeResult = syncResolver.resolvePossibleChanges(
				new Boolean(this.isBillable()), new Boolean(remoteInst.isBillable()), SyncChangeResolver.IS_BILLABLE,
				this.hasChangedSinceSync(4, syncResolver.syncType),
				remoteInst.hasChangedSinceSync(4, syncResolver.syncType));
		if (changeResult == 1)
			this.setBillable(remoteInst.isBillable());
		
		// isBilled
		changeResult = syncResolver.resolvePossibleChanges(
				new Boolean(this.isBilled()), new Boolean(remoteInst.isBilled()),
				SyncChangeResolver.IS_BILLED,
				this.hasChangedSinceSync(8, syncResolver.syncType),
				remoteInst.hasChangedSinceSync(8, syncResolver.syncType));
		if (changeResult == 1)
			this.setBilled(remoteInst.isBilled());
		
		// note text
		changeResult = syncResolver.resolvePossibleChanges(
				this.getNoteText(), remoteInst.getNoteText(), SyncChangeResolver.NOTE,
				this.hasChangedSinceSync(32, syncResolver.syncType),
				remoteInst.hasChangedSinceSync(32, syncResolver.syncType));
		if (changeResult == 1)
			this.setNoteText(remoteInst.getNoteText());
	}
	
	/**
	 * Gives the hourly rate for this instance, taken from its project.
	 * @return hourly rate for this instance.
	 */
	int getHourlyRate() {
		return myProjInfo.getHourlyRate();
	}

	/**
	 * Gives the hourly rate for this instance, taken from its project.
	 * @return hourly rate for this instance, or 0 if requested for a non-billable instance.
	 */
	int getHourlyRate(boolean returnZeroIfNonbillable) {
		if (returnZeroIfNonbillable && !isBillable) {
			return 0;
		} else {
			return myProjInfo.getHourlyRate();
		}
	}

	/**
	 * Gives the hourly rate as a string.
	 * @return hourly rate as a string.
	 */
	String getHourlyRateStr() {
		if (myProjInfo.isFlatRate()) {
			return myProjInfo.getNaString();
		}
		
		// Non-billable instances show a rate of zero rather than the project rate.
		return TimeMgmt.moneyNumToStr(getHourlyRate(true), true);
	}

	/**
	 * Gets the amount earned for this instance.
	 */
	@Override
	int getMoney() {
		// Money is computed from the rounded duration, not the raw seconds.
		if (!isBillable || myProjInfo.isFlatRate()) {
			return 0;
		} else {
			return TimeMgmt.secondsAndRateToMoney(getRoundedDuration(), myProjInfo.getHourlyRate(), true);
		}
	}

	/**
	 * Let outsiders call this method to get a string representation of the money-value of this object.
	 */
	@Override
	String getMoneyString(boolean addMoneySign) {
		if (myProjInfo.isFlatRate()) {
			return myProjInfo.getNaString();
		}

		return TimeMgmt.moneyNumToStr(getMoney(), addMoneySign);
	}

	/**
	 * Returns the date of this instance.
	 */
	@Override
	Date getDate() {
		return getStartTime();
	}

	/**
	 * Returns the start time of this timer instance.
	 */
	Date getStartTime() {
		// PDB start times are stored as read and adjusted for the time zone on every access. All
		// date strings and the archive line go through here.
		if (isFromPdb) {
			return TimeMgmt.adjustDateForTz(startTime);
		} else {
			return startTime;
		}
	}

	String getStartDateMedium() {
		return TimeMgmt.dateToMediumString(getStartTime());
	}

	String getStartDateWithDay() {
		return TimeMgmt.dateToDayDateString(getStartTime());
	}

	String getStartDateDebug() {
		return TimeMgmt.dateToDateTimeString(getStartTime());
	}

	/**
	 * Round-trips through the iPhone SQL date string, showing the start time as it survives that
	 * conversion.
	 */
	String getStartDateDebugIphone() {
		return TimeMgmt.iphoneSqlDateStringToDate(
				TimeMgmt.dateToIphoneSqlDateString(getStartTime())).toString();
	}
	
	@Override
	int getRoundedDuration() {
		// Rounds even when the instance is not billable.
		return getRoundedDuration(false);
	}
	
	int getRoundedDuration(boolean returnZeroIfNonbillable) {
		if (returnZeroIfNonbillable && !isBillable) {
			return 0;
		} else {
			return TimeMgmt.roundDuration(duration);
		}
		
	}

	private int getDurationFromCombined(int dur) {
		return (dur & kDurationMask);
	}

	/**
	 * Example: combined 0x80000E10 splits into a duration of 0xE10 = 3600 seconds and billed =
	 * true; the 24-bit mask caps a Palm duration at 16777215.
	 */
	private boolean getIsBilledFromCombined(int dur) {
		return ((dur & kBilledMask) != 0);
	}
	
	void writeToArchiveFile(PrintWriter writer) {
		writeToDataStream(writer, false, false);
	}
	
	void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync) {
		// Field order: type, date, duration, rate, billable, billed, then the PDB, upload and
		// iPhone flags, then an optional encoded note.
		String typeName = isDeleted ? "InstanceDel" : "Instance";
		writer.print(typeName + "," + TimeMgmt.dateToYmdString(getStartTime()) + "," + duration 
				+ "," + myProjInfo.getHourlyRate() + "," + this.isBillable + "," + this.isBilled + "," + syncChangeFlags.getValue(SyncChangeFlags.PDB_TYPE) 
				+ "," + syncChangeFlags.getValue(SyncChangeFlags.UPLOAD_TYPE) + "," + syncChangeFlags.getValue(SyncChangeFlags.IPHONE_TYPE));
		if (noteText == null) {
			writer.println();
		} else {
			writer.println("," + this.getEncodedNoteText());
		}
		if (resetChangedSinceSave)
			isChangedSinceSave = false;
		// Only the upload flags are cleared; PDB and iPhone flags persist.
		if (resetChangedSinceSync)
			syncChangeFlags.reset(SyncChangeFlags.UPLOAD_TYPE);
	}

	@Override
	public String toString() {
		return "[" + getStartDateDebug() + ", " + duration + ", note:" + noteText + "]";
	}
}
