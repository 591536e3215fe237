package com.jalrilia.ttdesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class TimeFormatDropDown extends JComboBox {


  /**
   * Kept parallel with FORMAT_INDEX_TO_CONSTANT, and formatConstantToIndex must remain its
   * inverse. Reordering one without the others stores the wrong format.
   */
  private final static String[] TIME_FORMAT_LABELS = {
      "hours : minutes (14:15)    ",
      "hours . sixths (14.2)      ",
      "hours . tenths (14.3)      ",
      "hours . hundredths (14.20) ",
      "hours . quarters (14.25)   " };

  /** Time format constants, in the order of TIME_FORMAT_LABELS. */
  private final static int[] FORMAT_INDEX_TO_CONSTANT = {
      1,
      5,
      2,
      6,
      3 };

  /** The associated TimeTrackerProperties. */
  private TimeTrackerProperties ttProps = null;

  /** Builds this object. */
  TimeFormatDropDown(TimeTrackerProperties ttProps_p) {
    super(TIME_FORMAT_LABELS);

    this.ttProps = ttProps_p;

    this.setEditable(false);
    // Field initializers run before this body, so the listener already exists here. Adding it
    // after super() means the initial selection is not stored.
    this.addActionListener(this.timeFormatListener);
  }

  /** Sets the selected index based on the constant passed. */
  void setSelectedIndexFromFormat(int timeFormat) {
    // Selecting fires the action listener, so the mapped constant is written back to the
    // properties.
    this.setSelectedIndex(this.formatConstantToIndex(timeFormat));
  }

  /** Returns the value appropriate to the time format. */
  int getFormatValue() {
    // A combo box built from a non-empty array starts with entry 0 selected, so the index is in
    // range.
    return FORMAT_INDEX_TO_CONSTANT[this.getSelectedIndex()];
  }

  /** Translates between the selected format value and the constants. */
  private int formatConstantToIndex(int constant) {
    // An unknown constant selects the first entry.
    switch (constant) {
      case 5: return 1;
      case 2: return 2;
      case 3: return 4;
      case 6: return 3;
      case 1: return 0;
      default: return 0;
    }
  }

  private ActionListener timeFormatListener  = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (ttProps != null)
        ttProps.setTimeFormat(TimeFormatDropDown.this.getFormatValue());
    }
  };

}
