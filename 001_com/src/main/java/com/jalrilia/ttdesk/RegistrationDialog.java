/*
 * Shows a fixed-size registration window that takes a user name, unless one is already stored, and
 * a registration code, and passes both to the properties for checking. The constructor stores its
 * collaborators, attaches the close listener, builds the layout and shows the window at once. The
 * OK button and the title-bar close both run onOk. That method may thank the user, report a bad
 * code and keep the window open for up to three failed tries, or end the application when the
 * evaluation has expired. Cancel runs onCancel instead. When the window hides without exiting, the
 * main screen is shown unless exitOnClose is set.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
  * Frame which captures product registration information.
  */
final class RegistrationDialog extends JFrame {
    /**
     * Vertical gap placed above and below the header content.
     */
    private final Dimension spacerSize = new Dimension(0, 10);
    
    private JButton okButton = null;
    private JButton cancelButton;

    private JLabel userNameLabel;
    /**
     * Left null when the properties already hold a user name, so onOk reads the stored name
     * instead of this field.
     */
    private JTextField userNameField; // user name, if not completed previously
    private JTextField registrationField;
    private boolean exitOnClose = false;
    /**
     * Counts rejected non-empty codes; once it reaches three, onOk stops returning early and
     * either exits or hides the window.
     */
    private int failedAttempts = 0; // number of failed registration attempts

    private TimeTrackerData tracker = null;
    private TimeTrackerProperties properties = null;
    private EvaluationWindow utils;
    /**
     * May be null, in which case buildLayout places the window at a fixed screen position instead
     * of centering it.
     */
    private Dimension parentSize = null;

    /** 
      * Construct a registration dialog.
      * @param utils evaluation window
      * @param tracker reference to time tracking engine
      * @param parent screen size used to center the window
      * @param exitOnClose true if the main window is not shown when this window closes
      */
    RegistrationDialog(EvaluationWindow utils, TimeTrackerData tracker,
                Dimension parent, boolean exitOnClose) 
    {
        // Field initializers such as the three listeners run before this body, so windowListener
        // is already set when it is attached below.
        this.utils = utils;
        this.tracker = tracker;
        // The tracker must be non-null because its properties are read here and are used again by
        // createForm and onOk.
        this.properties = tracker.getProperties();
        this.parentSize = parent;
        this.exitOnClose = exitOnClose;

        // Add a listener for window closing
        addWindowListener(windowListener);
        setResizable(false);
        setMenuBar(null);
        
        // The layout is built before setVisible so the window first appears fully populated and
        // positioned.
        buildLayout();
        setVisible(true);
    }

    /** Build user interface */
    private void buildLayout() {
        // The size is set first because the centering below reads getWidth and getHeight.
        setSize(new Dimension(460, 500));

        if (parentSize == null) {
            setLocation(new Point(60, 40));
        }
        else {
            int xCenter = parentSize.width / 2;
            int yCenter = parentSize.height / 2;
            // Centers on the given size, then raises the window 100 pixels; for 1280 by 1024 the
            // location is 640 - 230 = 410 and 512 - 250 - 100 = 162.
            setLocation(new Point(xCenter - getWidth() / 2, yCenter - getHeight() / 2 - 100));
        }

        okButton = new JButton(" OK ");
        okButton.addActionListener(okListener);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(cancelListener);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setBackground(Color.white);
        buttons.setBorder(new EmptyBorder(0,0,5,0));

        buttons.add(okButton);
        buttons.add(cancelButton);

        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBorder(new LineBorder(Color.black));

        outer.add(createHeader(), BorderLayout.NORTH);
        outer.add(createForm(), BorderLayout.CENTER);
        outer.add(buttons, BorderLayout.SOUTH);
        c.add(outer, BorderLayout.CENTER);
    }

    /** Create header panel with product name and corporate globe */
    private JPanel createHeader() {
        JPanel header = new JPanel();
        header.setBackground(Color.white);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        header.add(Box.createRigidArea(spacerSize));
        // The title shows the application name followed by a fixed version string, at size 36 in
        // the link color.
        header.add(
            EvaluationWindow.createStyledLabel(InerTrak.APPLICATION_NAME +
                " " + "3.5.1", 36, 
                LinkLabel.linkColor));
        header.add(EvaluationWindow.createIconLabel("InerTrak_icon_globe.gif"));
        header.add(Box.createRigidArea(spacerSize));

        return header;
    }

    /** Create form with user name and registration fields */
    private JPanel createForm() {
        JLabel nameLabel = EvaluationWindow.createLabel("User Name:", 14, 4);
        JLabel keyLabel = EvaluationWindow.createLabel("Registration number:", 14, 4);

        JPanel namePanel = new JPanel(new BorderLayout());
        namePanel.setBackground(Color.white);
 
        // If the user name has been declared, put it up
        if (properties.getUserName() == null || properties.getUserName().length() == 0) {
            // With no stored name, an editable field lets the user type one.
            userNameField = new JTextField(50);
            userNameField.setEditable(true);
            namePanel.add(userNameField, BorderLayout.WEST);
        }
        else {
            // A stored name is shown read-only in quotes, and the field is nulled so onOk takes
            // the name from the properties.
            userNameField = null;
            userNameLabel = new JLabel(
                new StringBuffer().append("\"")
                    .append(properties.getUserName()).append("\"").toString(), JLabel.LEFT);
            userNameLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
            namePanel.add(userNameLabel, BorderLayout.WEST);
        }

        registrationField = new JTextField(50);

        // Zero rows with two columns lets the grid grow by rows, pairing each label with its
        // input.
        JPanel textFields = new JPanel(new GridLayout(0,2,5,5));
        textFields.setBackground(Color.white);
        textFields.setBorder(new EmptyBorder(50,0,0,30));
        textFields.add(nameLabel);
        textFields.add(namePanel);
        textFields.add(keyLabel);
        textFields.add(registrationField);

        JPanel form = new JPanel(new BorderLayout());
        form.setBackground(Color.white);
        form.add(textFields, BorderLayout.NORTH);

        return form;
    }
    
    /** Listener for cancel button */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                // Any throwable from the handler is logged with this window as context rather than
                // escaping to the event thread.
                onCancel();
            }
            catch (Throwable t) {
                InerTrak.logMajorError(t, "SS.cL", RegistrationDialog.this);
            }
        }
    };

    /** Listener for window title controls */
    private WindowListener windowListener = new RegistrationDialogWindowListener(this);

    /** Listener for OK button */
    private ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                onOk();
            }
            catch (Throwable t) {
                InerTrak.logMajorError(t, "SS.oL", RegistrationDialog.this);
            }
        }
    };
 
    /** Handle cancel button  */
    private void onCancel() {
        // An expired evaluation leaves no way to continue, so cancelling ends the application
        // instead of hiding the window.
        if (EvaluationWindow.expired == true) {
            InerTrak.myExit();
        }
        else {
            setVisible(false);

            if (exitOnClose == false) {
                InerTrak.showMainScreen();
            }
        }
    }

    /** Check registration information and set complete status */
    final void onOk() {
        // When already registered, validation is skipped and the method only hides the window and
        // may return to the main screen.
        if (properties.isRegistered() == false) {
            String userName;
            if (userNameField != null) {
                userName = userNameField.getText();
            }
            else {
                userName = properties.getUserName();
            }

            // Only the code is trimmed; the user name is passed as typed or as stored.
            String code = registrationField.getText().trim();
            if (properties.setUserNameAndCode(userName, code)) {
                // Give thanks
                MainFrame.showMessage(this, "Thank you for registering!", "Thank You");
            }
            else {
                // An empty code is not counted as a failed attempt and goes straight to the expiry
                // check.
                if (code != null && code.length() > 0) {
                    // Copy the quoted user name to the clipboard for a support e-mail
                    if (InerTrak.putOnClipboard(
                        new StringBuffer().append("\"")
                            .append(properties.getUserName()).append("\"").toString()))
                    {
                        // The longer explanation appears only when the clipboard copy reported
                        // success; otherwise the short message below is shown.
                        MainFrame.showMessage(this,
                            "The registration code you entered does not match your user name.\n" +
                            "If you are sure you entered the number correctly, please send\n" +
                            "an email to support@vendor.example telling us of your difficulty.\n\n" +
                            "For your convenience, your user name has been put onto the\n" +
                            "clipboard. After you start the email message, please use the\n" +
                            "Paste command to paste the user name into the body of the message.          \n" +
                            "This will enable us to generate the correct registration code.",
                            "Incorrect code");
                    }
                    else {
                        MainFrame.showMessage(this,
                            "The registration code you entered is not correct.",
                            "Incorrect code");
                    }

                    // For example, the first bad code makes the count 1 and the user stays in the
                    // dialog; the third makes it 3 and falls through.
                    failedAttempts += 1;

                    if (failedAttempts < 3)
                        return;
                }   
                
                // If the user is in evaluation mode, exit
                if (EvaluationWindow.expired == true) {
                    // After an empty code or a third failure, an expired evaluation ends the
                    // application.
                    InerTrak.myExit();
                }
            }

            // Hide registration window -- do not exit
            setVisible(false);
        }

        // Don't exit if the registration dialog was launched from a running
        // application

        setVisible(false); 

        // Returns to the main screen only when this dialog was opened from a running application.
        if (exitOnClose == false) {
            InerTrak.showMainScreen();
        }
    }
}
