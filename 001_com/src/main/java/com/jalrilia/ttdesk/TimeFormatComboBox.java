package com.jalrilia.ttdesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/** 
  * Select the format of fractions-based time formats.
  */
final class TimeFormatComboBox extends JComboBox {
    private TimeTrackerProperties properties;

    /**
     * Labels, FORMAT_CODES and formatIndexFor must stay in step: label i stands for code
     * FORMAT_CODES[i].
     */
    private static final String[] FORMAT_LABELS = new String[] {
        "hours : minutes (14:15)    ",
        "hours . sixths (14.2)      ",
        "hours . tenths (14.3)      ",
        "hours . hundredths (14.20) ",
        "hours . quarters (14.25)   "
    };

    // Format codes in the order of FORMAT_LABELS
    private static final int[] FORMAT_CODES = new int[] {
        1,
        5,
        2,
        6,
        3
    };

    /** 
      * Create the format combo box.
      * @param properties a pointer to program information used to get and set data
      */
    TimeFormatComboBox(TimeTrackerProperties properties) {
        super(FORMAT_LABELS);
        this.properties = properties;

        setEditable(false);
        // The listener is added after super, so filling the list does not save a format.
        addActionListener(changeListener);
    }

    /**
      * Set the format to display.
      * @param id format code to display
      */
    void setFormat(int id) {
        // Programmatic selection fires the change listener too, so the code is written back to
        // properties.
        setSelectedIndex(formatIndexFor(id));
    }

    /**
      * Return the format code selected by user interaction.
      */
    int getFormat() {
        return FORMAT_CODES[getSelectedIndex()];
    }
    
    /** Return the index representation of the provided format ID */
    private int formatIndexFor(int id) {
        // Inverse of FORMAT_CODES: 1→0, 5→1, 2→2, 6→3, 3→4. Unknown codes fall back to index 0.
        switch (id) {
            case 2:
                return 2;
            case 6:
                return 3;
            case 3:
                return 4;
            case 5:
                return 1;
            case 1:
            default:
                return 0;
        }
    }

    /** The user has newly selected the format.  Save it. */
    private ActionListener changeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Without properties the choice is not saved.
            if (properties != null) {
                properties.setTimeFormat(getFormat());
            }
        }
    };
}
