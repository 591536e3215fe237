/*
 * Holds one day's tracked time for a project: a date, a duration in seconds that the setters keep
 * between 0 and 86,400, and billable, billed and notes state from BillableItem. Constructors cover
 * a packed form (a date value plus a flag word), a loaded form with existing change flags, and new
 * entries that start with fresh ChangeFlags. start and stop open and close timing segments, whose
 * elapsed time setSecondsAndMark records. mergeWith reconciles each field with another instance,
 * and writeTo emits a comma-separated row.
 */
package com.jalrilia.ttdesk;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

final class TimerInstance extends BillableItem {
  private Date date;
  private int seconds;
  private Date segmentStart;
  private Segment currentSegment;
  private boolean running;

  private Vector segments = new Vector();

  static final int SECONDS_CHANGED = 2;

  static final int SEGMENT_LIMIT = 16;

  private static final int DELETED_BIT    = 0x80000000;
  private static final int SECONDS_MASK   = 0x00FFFFFF;

  private boolean localized;

  /**
   * A segment keeps the duration at its start as offset, so setElapsed(100) on a segment started
   * at 40 seconds stores 60.
   */
  static class Segment {
    private Date start;
    private int offset;
    private int elapsed;

    Segment(Date start, int startSeconds) {
      this.start = start;
      this.offset = startSeconds;
    }

    void setElapsed(int elapsedSeconds) {
      this.elapsed = elapsedSeconds - offset;
    }

    Date getStart() { return this.start; }
    int getElapsed() { return this.elapsed; }
  }

  TimerInstance(long macDate, int secFlags, String note) {
    // localized marks instances built from this packed form; getLocalDate converts their date
    // through toUtcDate.
    this.date = DateTimeUtil.fromMacDate(macDate);

    // The low 24 bits hold the seconds; isDeleted reads the top bit separately.
    this.seconds = maskSeconds(secFlags);

    this.billed = isDeleted(secFlags);

    this.notes = note;

    localized = true;
  }

  TimerInstance(Date instDate, int instSeconds,
                boolean isBillable, boolean isBilled, String instNotes,
                ChangeFlags flag) {
    this.date = instDate;
    this.seconds = instSeconds;

    // Caps the duration at one day, 86,400 seconds, but unlike setSeconds does not raise negatives
    // to zero.
    if (this.seconds > 24 * 60 * 60) {
      this.seconds = 24 * 60 * 60;
    }

    this.billable = isBillable;
    this.billed = isBilled;
    this.notes = instNotes;

    this.changeLog = flag;

    localized = false;
  }

  TimerInstance(Project proj, Date instDate) {
    owner = proj;

    this.date = instDate;

    this.seconds = 0;
    this.billable = true;
    this.billed = false;
    this.notes = null;

    localized = false;

    changesLogged = true;
    changeLog = new ChangeFlags(65536);
  }

  TimerInstance(Project proj,
                Date instDate, int instSeconds, boolean isBillable,
                boolean isBilled, String instNotes) {
    owner = proj;

    this.date = instDate;

    this.seconds = instSeconds;
    this.billable = isBillable;
    this.billed = isBilled;
    this.notes = instNotes;

    // instNotes must be non-null; empty notes are stored as null, so writeTo omits the notes
    // field.
    if (this.notes.length() == 0) this.notes = null;

    localized = false;

    changesLogged = true;
    changeLog = new ChangeFlags(65536);
  }

  boolean isOnDay() {
    return DateTimeUtil.isToday(getLocalDate());
  }

  boolean isRunning() {
    return this.running;
  }

  void start() {
    // Each start appends a new segment whose offset is the current duration; the list keeps its
    // segments after stop.
    segmentStart = new Date();

    currentSegment = new Segment(segmentStart, seconds);

    segments.addElement(currentSegment);

    running = true;
  }

  void stop() {
    // With currentSegment cleared, setSecondsAndMark must not be called until the next start.
    currentSegment = null;

    running = false;
  }

  void setSecondsAndMark(int level) {
    // For example, a timer started at 300 seconds given setSecondsAndMark(360) stores 360 and
    // records 60 elapsed on the current segment.
    setSeconds(level, false);

    currentSegment.setElapsed(seconds);
  }

  void setSeconds(int level) {
    setSeconds(level, false);
  }

  void setSecondsQuiet(int level) {
    setSeconds(level, false);
  }

  void setSecondsForced(int level) {
    setSeconds(level, true);
  }

  private void setSeconds(int level, boolean force) {
    // Clamps to 0..86,400, so -5 becomes 0 and 90,000 becomes 86,400, then marks SECONDS_CHANGED
    // so that merges can see the change.
    if (level < 0) level = 0;

    seconds = level;
    if (seconds > 24 * 60 * 60) {
      seconds = 24 * 60 * 60;
    }

    markChanged(SECONDS_CHANGED);
  }

  int getDuration() {
    return seconds;
  }

  String getFormattedDuration() {
    return DateTimeUtil.formatDurationFull(seconds, true, false, true);
  }

  String getName() {
    return DateTimeUtil.formatDuration(seconds, true, false);
  }

  void mergeWith(TimerInstance item, MergeComparator mrg,
                       TimeTrackerProperties props) {
    // Each field goes through compareField with both sides' change flags for the merge mode; only
    // a result of 1 copies the other instance's value into this one.
    int instanceAction = mrg.compareField(new Integer(seconds),
                    new Integer(item.getDuration()),
                    mrg.DURATION_FIELD,
                    hasChange(SECONDS_CHANGED, mrg.mode),
                    item.hasChange(SECONDS_CHANGED, mrg.mode));

    if (instanceAction == 1) {
      setSeconds(item.getDuration());
    }

    int billableAction = mrg.compareField( new Boolean(isBillable()), new Boolean(item.isBillable()),
                   mrg.BILLABLE_FIELD,
                   hasChange(4, mrg.mode),
                   item.hasChange(4, mrg.mode) );

    if (billableAction == 1) {
      setBillable(item.isBillable());
    }

    int billedAction = mrg.compareField( new Boolean(isBilled()), new Boolean(item.isBilled()),
                 mrg.BILLED_FIELD,
                 hasChange(8, mrg.mode),
                 item.hasChange(8, mrg.mode) );

    if (billedAction == 1) {
      setBilled(item.isBilled());
    }

    int notesAction = mrg.compareField(getNotes(), item.getNotes(),
                       mrg.NOTE_FIELD,
                       hasChange(32, mrg.mode),
                       item.hasChange(32, mrg.mode));

    if (notesAction == 1) {
      setNotes(item.getNotes());
    }
  }

  int getTotalSeconds() {
    return owner.getProgress();
  }

  int getSecondsFor(boolean billablesOnly) {
    if (billablesOnly && !billable) return 0;

    return owner.getProgress();
  }

  String getDurationString() {
    if (owner.isFlatRate()) return owner.getNoneLabel();

    return DateTimeUtil.formatMoney(getSecondsFor(true), true);
  }

  int getType() {
    // Nonbillable entries and flat-rate owners yield 0; otherwise the amount is computed from the
    // rounded duration and the owner's progress.
    if (!billable || owner.isFlatRate()) return 0;

    return DateTimeUtil.computeAmount(getRoundedDuration(),
                      owner.getProgress(),
                      true);
  }

  String format(boolean forceDollars) {
    if (owner.isFlatRate()) return owner.getNoneLabel();

    return DateTimeUtil.formatMoney(getType(), forceDollars);
  }

  Date getDate() {
    return getLocalDate();
  }

  Date getLocalDate() {
    if (localized) {
      return DateTimeUtil.toUtcDate(date);
    } else {
      return date;
    }
  }

  String getDateString() {
    return DateTimeUtil.formatCurrentDate(getLocalDate());
  }

  String getTimeString() {
    return DateTimeUtil.formatDateWithDay(getLocalDate());
  }

  String getDateTimeString() {
    return DateTimeUtil.formatDateAndTime(getLocalDate());
  }

  int getRoundedDuration() {
    return getSecondsOrZero(false);
  }

  /**
   * getRoundedDuration passes false, so nonbillable entries still sort by their rounded duration.
   */
  int getSecondsOrZero(boolean billablesOnly) {
    if (billablesOnly && !billable) return 0;

    return DateTimeUtil.roundDuration(seconds);
  }

  private int maskSeconds(int secs) {
    // Keeps the low 24 bits, so the largest stored value is 16,777,215.
    return secs & SECONDS_MASK;
  }

  private boolean isDeleted(int counter) {
    return (counter & DELETED_BIT) != 0;
  }

  void write(PrintWriter dst) {
    writeTo(dst, false, false);
  }

  void writeTo(PrintWriter dst, boolean resetFlags, boolean era) {
    // Locked instances are written with type InstanceDel. The row has nine fields, plus the
    // escaped notes only when notes is non-null.
    String type = locked ? "InstanceDel" : "Instance";

    String row = type + "," +
                 DateTimeUtil.formatIsoDate(getLocalDate()) + "," +
                 seconds + "," +
                 owner.getProgress() + "," +
                 billable + "," +
                 billed + "," +
                 changeLog.isSet(ChangeFlags.NOTES_CHANGED) + "," +
                 changeLog.isSet(ChangeFlags.BILLABLE_CHANGED) + "," +
                 changeLog.isSet(ChangeFlags.BILLED_CHANGED);

    dst.print(row);

    if (notes == null) {
      dst.println();
    } else {
      dst.println("," + getEscapedNotes());
    }

    if (resetFlags) {
      changesLogged = false;
    }

    // BILLABLE_CHANGED is cleared only after printing, so the row just written still records it.
    if (era) {
      changeLog.clear(ChangeFlags.BILLABLE_CHANGED);
    }
  }

  public String toString() {
    String s = "[" + getDateTimeString() + ", " + seconds + ", note:" + notes + "]";

    return s;
  }

}
