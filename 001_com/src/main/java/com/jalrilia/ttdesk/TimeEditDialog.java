/*
 * Shows the old duration and lets the user choose a new one with an hour box and one or two finer
 * boxes, plus +1/-1 buttons. Which finer boxes appear, and how many seconds each step is worth,
 * depends on the timeFormat read from the properties at construction. currentSeconds turns the
 * selected indices back into seconds using those same weights, adjust clamps the result to
 * 0..86400 and re-selects the boxes, and getClampedSeconds gives the final value after confirm()
 * returns true.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Allow user to change a time entry using hours and the finer units
 *  of the configured time format.
 *  Clients call confirm() to see if the user confirmed the change.
 */
final class TimeEditDialog {
  private final JFrame frame;
  private final JPanel panel;
  private JComboBox hourBox;
  private JComboBox minuteBox = null;
  private JComboBox secondBox = null;
  
  /**
   * True while adjust is re-selecting the boxes, so a button event arriving meanwhile is ignored
   * rather than adjusting from a half-updated state.
   */
  private boolean updating = false;

  private final String title;
  private final int timeFormat;
  private final int oldSeconds;

  private static final String[] HOUR_OPTIONS = {"0", "1", "2", "3",
                "4", "5", "6", "7",
                "8", "9", "10", "11",
                "12", "13", "14", "15",
                "16", "17", "18", "19",
                "20", "21", "22", "23",
                "24",
              };
  private static final String[] MINUTE_TENS = {"0", "1", "2", "3", "4", "5"};
  private static final String[] DIGIT_OPTIONS = {"0", "1", "2", "3",
                "4", "5", "6", "7", "8", "9"};
  private static final String[] QUARTER_OPTIONS = {"00", "25", "50", "75"};

  /** @param oldInstance Time to start with
   * @param root Root frame to place dialog on top of
   */
  TimeEditDialog(JFrame root, InstElement oldInstance) {
    frame = root;
    timeFormat = TimeTrackerProperties.getInstance().timeFormat;
    if (oldInstance == null) {
      oldSeconds = 0;
      title = "Edit time";
    } else {
      // The rounded duration of the instance is its length in seconds.
      oldSeconds = oldInstance.getRoundedDuration();
      title = "Edit time for " + oldInstance.getStartDateWithDay();
    }
    panel = new JPanel(new BorderLayout());
    panel.setBorder(new EmptyBorder(10, 10, 10, 10));
    panel.add("Center", buildPanel());
  }

  private class AdjustListener implements ActionListener {
    private final int step;
    AdjustListener(int n) {
      step = n;
    }
    public void actionPerformed(ActionEvent e) {
      try {
        if (!updating) {
          adjust(step);
        }
      } catch(Throwable t) {
        InerTrak.logMajorError(t, "ETD.aHL", TimeEditDialog.this);
      }
    }
  }

  private JPanel buildPanel() {
    hourBox = new JComboBox(HOUR_OPTIONS);
    hourBox.setMaximumRowCount(14);

    boolean isSixBoxes = false;
    int minorStep = 0;
    int secondStep = 0;

    JLabel label1 = new JLabel("Hours");

    label1.setHorizontalAlignment(JLabel.CENTER);
    JLabel label2 = new JLabel();
    label2.setHorizontalAlignment(JLabel.CENTER);
    // In minutes format, minuteBox holds tens of minutes (600 s each) and secondBox single minutes
    // (60 s each); for example 1:25 is 3600 + 2*600 + 5*60 = 5100 seconds.
    if (timeFormat == 1) {  // minutes
      label2.setText("Minutes");
      isSixBoxes = true;
      minorStep = 60 * 10;
      secondStep = 60;
      minuteBox = new JComboBox(MINUTE_TENS);
      minuteBox.setMaximumRowCount(6);
      secondBox = new JComboBox(DIGIT_OPTIONS);
      secondBox.setMaximumRowCount(10);
    } else if (timeFormat == 5) {  // sixths
      minorStep = 60 * 10;
      label2.setText("Sixths of an Hour");
      minuteBox = new JComboBox(MINUTE_TENS);
      minuteBox.setMaximumRowCount(6);
    } else if (timeFormat == 2) {  // tenths
      minorStep = 60 * 6;
      label2.setText("Tenths of an Hour");
      minuteBox = new JComboBox(DIGIT_OPTIONS);
      minuteBox.setMaximumRowCount(10);
    } else if (timeFormat == 6) {  // hundredths
      label2.setText("Hundredths of an Hour");
      isSixBoxes = true;
      minorStep = 60 * 6;
      secondStep = 36;
      minuteBox = new JComboBox(DIGIT_OPTIONS);
      minuteBox.setMaximumRowCount(10);
      secondBox = new JComboBox(DIGIT_OPTIONS);
      secondBox.setMaximumRowCount(10);
    } else if (timeFormat == 3) {  // quarters
      minorStep = 60 * 15;
      label2.setText("Quarters of an Hour");
      minuteBox = new JComboBox(QUARTER_OPTIONS);
      minuteBox.setMaximumRowCount(4);
    }

    JLabel colon1 = new JLabel(" " + DateTimeUtil.getTimeSeparator() + " ");
    colon1.setHorizontalAlignment(JLabel.CENTER);
    JLabel colon2 = new JLabel(" " + DateTimeUtil.getTimeSeparator() + " ");
    colon2.setHorizontalAlignment(JLabel.CENTER);

    // Each button's step matches the weight currentSeconds gives its box, so a press moves that
    // box by one unit unless clamping intervenes.
    JButton hourIncrementButton = createAdjustButton("+1", isSixBoxes);
    hourIncrementButton.addActionListener(new AdjustListener(3600));
    JButton hourDecrementButton = createAdjustButton("-1", isSixBoxes);
    hourDecrementButton.addActionListener(new AdjustListener(-3600));

    JButton minorIncrementButton = createAdjustButton("+1", isSixBoxes);
    minorIncrementButton.addActionListener(new AdjustListener(minorStep));
    JButton minorDecrementButton = createAdjustButton("-1", isSixBoxes);
    minorDecrementButton.addActionListener(new AdjustListener(-minorStep));

    GridBagHelper g = new GridBagHelper();
    if (InerTrak.IS_WINDOWS) {
      g.setInsets(2, 2, 2, 2);
    }
    JPanel grid = new JPanel(g);
    // Five columns: a label, hours, a separator and the two finer boxes; empty panels fill the
    // last column when there is no second box, keeping the rows aligned.
    g.startGrid(grid, 5);

    JLabel oldTime = new JLabel(DateTimeUtil.formatDurationFull(
                              oldSeconds, true, false, false)
                              + (timeFormat == 1
                                ? ""
                                : (" ("
                                   + DateTimeUtil.formatDurationFull(
                                   oldSeconds, false, false, true)
                                   + ")")));
    g.addNorthWest(new JLabel("Old time: "));
    g.addEast(oldTime);
    g.addSpanning(new JLabel(" "), 3);

    g.addSpanning(new JLabel(" "), 5);

    g.addFullRow(new JLabel());
    g.addFullRow(label1);
    g.addFullRow(colon1);
    g.addSpanning(label2, 2);

    g.addNorthWest(new JLabel("New time: "));
    g.addFullRow(hourBox);
    g.addFullRow(colon2);
    g.addFullRow(minuteBox);
    if (isSixBoxes) {
      g.addWest(secondBox);
    } else {
      g.addFullRow(new JPanel());
    }

    g.addFullRow(new JLabel());
    g.addFullRow(hourIncrementButton);
    g.addFullRow(new JLabel(" "));

    g.addFullRow(minorIncrementButton);
    if (isSixBoxes) {
      JButton secondIncrementButton = createAdjustButton("+1", isSixBoxes);
      secondIncrementButton.addActionListener(new AdjustListener(secondStep));
      g.addFullRow(secondIncrementButton);
    } else {
      g.addFullRow(new JPanel());
    }

    g.addFullRow(new JLabel());
    g.addFullRow(hourDecrementButton);
    g.addFullRow(new JLabel(" "));

    g.addFullRow(minorDecrementButton);
    if (isSixBoxes) {
      JButton secondDecrementButton = createAdjustButton("-1", isSixBoxes);
      secondDecrementButton.addActionListener(new AdjustListener(-secondStep));
      g.addFullRow(secondDecrementButton);
    } else {
      g.addFullRow(new JPanel());
    }

    JPanel outerPanel = new JPanel(new BorderLayout());
    outerPanel.setBorder(new EmptyBorder(10, 40, 20, 40));
    outerPanel.add("Center", grid);

    // The three elements of the split are used directly as selected indices for the hour, minor
    // and second boxes, so each must lie within its box's range.
    int[] set = DateTimeUtil.splitDuration(oldSeconds);
    hourBox.setSelectedIndex(set[0]);
    minuteBox.setSelectedIndex(set[1]);
    if (secondBox != null) {
      secondBox.setSelectedIndex(set[2]);
    }

    return outerPanel;
  }

  /**
   * Removes 60 pixels of width from the minimum, or 30 when there are six boxes, and uses that
   * size as the preferred size too.
   */
  private JButton createAdjustButton(String name, boolean isSixBoxes) {
    int shrinkWidth = 60;
    if (isSixBoxes) {
      shrinkWidth = 30;
    }
    JButton button = new JButton(name);
    button.setMargin(new Insets(0, 0, 0, 0));
    Dimension buttonSize = button.getMinimumSize();
    buttonSize.setSize(buttonSize.width - shrinkWidth, buttonSize.height);
    button.setMinimumSize(buttonSize);
    button.setPreferredSize(buttonSize);
    return button;
  }

  /**
   * Modal; returns true only for OK, and false for Cancel or for closing the window.
   */
  boolean confirm() {
    int result = JOptionPane.showOptionDialog(frame, panel, title,
                      JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                      null, null, null);
    if (result == JOptionPane.OK_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: 23:50 plus one hour gives 89400, which is clamped to 86400, so the boxes show 24:00.
   */
  private void adjust(int amount) {
    updating = true;
    int newSeconds = currentSeconds() + amount;
    if (newSeconds > 86400) {
      newSeconds = 86400;
    } else if (newSeconds < 0) {
      newSeconds = 0;
    }

    int[] set = DateTimeUtil.splitDuration(newSeconds);
    hourBox.setSelectedIndex(set[0]);
    minuteBox.setSelectedIndex(set[1]);
    if (secondBox != null) {
      secondBox.setSelectedIndex(set[2]);
    }

    updating = false;
  }

  /** @return (potentially unbound) seconds currently specified */
  private int currentSeconds() {
    int tens = hourBox.getSelectedIndex();
    int minutes = minuteBox.getSelectedIndex();
    int seconds = 0;
    if (secondBox != null) {
      seconds = secondBox.getSelectedIndex();
    }
    int total = 0;
    if (timeFormat == 1) {
      total = ((60 * 60) * tens) + (60 * 10)
              * minutes + 60 * seconds;
    } else if (timeFormat == 5) {
      total = ((60 * 60) * tens) + (10 * 60) * minutes;
    } else if (timeFormat == 2) {
      total = ((60 * 60) * tens) + (6 * 60) * minutes;
    } else if (timeFormat == 6) {
      total = ((60 * 60) * tens) + (6 * 60) * minutes + 36 * seconds;
    } else if (timeFormat == 3) {
      total = ((60 * 60) * tens) + (15 * 60) * minutes;
    }
    return total;
  }

  /** Must only be called after confirm()
   *  @return Seconds, with accuracy of time specified by timeFormat
   */
  int getClampedSeconds() {
    int total = currentSeconds();
    if (total > 86400) {
      total = 86400;
    } else if (total < 0) {
      total = 0;
    }
    return total;
  }

  /**
   * Opens the dialog with no parent and no instance, so it starts at zero; TimeTrackerProperties
   * must still provide a timeFormat.
   */
  public static void main(String[] args) {
    new TimeEditDialog(null, null).confirm();
  }
}
