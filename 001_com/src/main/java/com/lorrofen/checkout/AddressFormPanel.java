/*
 * Shows a street, city, state and ZIP form inside a modal option dialog and keeps re-showing it
 * until the user either continues with the form complete or cancels. The constructor builds the
 * widgets and the fixed English texts. updateLabels swaps in translated texts through the messages
 * controller, and askConfirmation reads those values on its next call. The check that blocks
 * Continue and the warning that lists missing fields apply the same rules, including that either
 * street line alone is enough. The getters and setters read and write the text fields directly, so
 * values persist between dialog showings.
 */
package com.lorrofen.checkout;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

final class AddressFormPanel extends JPanel
{

    // Actual contents displayed
    private JLabel  headerLabel;
    private JLabel  street1Label;
    private JLabel  street2Label;
    private JLabel  cityLabel;
    private JLabel  stateLabel;
    private JLabel  zipLabel;
    private JTextField street1Field;
    private JTextField street2Field;
    private JTextField cityField;
    private JTextField stateField;
    private JTextField zipField;
    private String[] buttons;
    private int defaultButton;
    private String title;
    /**
     * Parent of every dialog this panel opens, and the source of the fields panel border.
     */
    private final PurchaseFrame owner;
    /**
     * Supplies translated text for labels, buttons, the title and warnings, taking a key and a
     * fallback.
     */
    private final KrmClientController messages;

    /**
     * The panel uses the base frame as the parent of its dialogs.
     */
    AddressFormPanel (PurchaseFrame owner, KrmClientController messages)
    {
        // Panel size
        this.setSize(WIDTH, HEIGHT);

        // Save references
        this.owner = owner;
        // Both references must be stored before buildLayout runs, because it calls
        // owner.createPanelBorder and messages.translate.
        this.messages = messages;

        // Build layout
        buildLayout();
    }


    /**
     * This method displays the panel as a dialog and
     * returns true if the user clicked the default button,
     * presumably for "Continue".
     */
    boolean askConfirmation()
    {
        // The panel itself is the dialog's message. The returned index points into buttons, or is
        // JOptionPane.CLOSED_OPTION (-1) when the window is closed, which counts as cancel here.
        int selection = JOptionPane.showOptionDialog(owner,
            this, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0]);
        // defaultButton is 0, the position of the translated "Continue" label in buttons.
        if (selection == defaultButton)
        {
            if (allFieldsFilled())
            {
                return true;
            }
            else {
                // After the user dismisses the warning, the same panel is shown again with the
                // entered text kept, because the fields are reused. Each retry adds one recursive
                // call, and the loop ends only on a complete Continue or on cancel or close.
                showEmptyFieldWarning();
                return askConfirmation();
            }
        }
        else return false;
    }


    // Build layout
    private void buildLayout()
    {
        // Fields panel layout
        WrappingGridLayout formLayout = new WrappingGridLayout();


        // Prepare labels
        JPanel labelsPanel = new JPanel(new BorderLayout());
        labelsPanel.setBorder(new EmptyBorder(5, 0, 10, 0));
        headerLabel =
            new JLabel("Please Provide Information", JLabel.LEFT);
        // The header sits at the bottom of the labels panel, directly above the form grid.
        labelsPanel.add("South", headerLabel);

        // Prepare form fields
        street1Label = new JLabel("Street1:", JLabel.RIGHT);
        street1Field = new JTextField(COLUMNS);
        street2Label = new JLabel("Street2:", JLabel.RIGHT);
        street2Field = new JTextField(COLUMNS);
        cityLabel = new JLabel("City:", JLabel.RIGHT);
        cityField = new JTextField(COLUMNS);
        stateLabel = new JLabel("State:", JLabel.RIGHT);
        stateField = new JTextField(COLUMNS);
        zipLabel = new JLabel("ZIP:", JLabel.RIGHT);
        zipField = new JTextField(COLUMNS);

        // Populate fields panel
        JPanel fieldsPanel = new JPanel(formLayout);
        fieldsPanel.setBorder(owner.createPanelBorder());
        formLayout.startGrid(fieldsPanel, 2);
        formLayout.setInsets(3, 2, 3, 2);
        formLayout.addComponent(street1Label);
        formLayout.addComponentAtEnd(street1Field);
        formLayout.addComponent(street2Label);
        formLayout.addComponentAtEnd(street2Field);
        formLayout.addComponent(cityLabel);
        formLayout.addComponentAtEnd(cityField);
        formLayout.addComponent(stateLabel);
        formLayout.addComponentAtEnd(stateField);
        formLayout.addComponent(zipLabel);
        formLayout.addComponentAtEnd(zipField);

        // Confirm/Cancel buttons
        buttons = new String[2];
        // These labels are fixed only for the life of this build; updateLabels overwrites both
        // entries in place.
        buttons[0] = messages.translate("continue", "Continue");
        buttons[1] = messages.translate("cancel", "Cancel");
        defaultButton = 0; // Confirm

        // Add labels and fields panel
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.add("North", labelsPanel);
        infoPanel.add("Center", fieldsPanel);
        add(infoPanel);



        // Localized Strings
        title = "Receipt Information";
        // Component names double as translation keys for updateLabels. Both street labels share
        // the key "street", so they always show the same text, and the keys match those used in
        // collectEmptyFields.
        headerLabel.setName("pleaseProvideInformation");
        street1Label.setName("street");
        street2Label.setName("street");
        cityLabel.setName("city");
        stateLabel.setName("state");
        zipLabel.setName("zipcode");

    }


    String getStreet1()
    {
        return street1Field.getText();
    }

    void setStreet1(String address)
    {
        street1Field.setText(address);
    }

    String getStreet2()
    {
        return street2Field.getText();
    }

    void setStreet2(String address)
    {
        street2Field.setText(address);
    }

    String getCity()
    {
        return cityField.getText();
    }

    void setCity(String city)
    {
        cityField.setText(city);
    }

    String getState()
    {
        return stateField.getText();
    }

    void setState(String state)
    {
        stateField.setText(state);
    }

    String getZip()
    {
        return zipField.getText();
    }

    void setZip(String zip)
    {
        zipField.setText(zip);
    }


    /**
     * Must be called for translations to show. The new title and button labels take effect the
     * next time askConfirmation opens the dialog.
     */
    void updateLabels()
    {
        String defaultLabel;
        title = messages.translate("receiptSheetTitle", "Receipt Information");

        defaultLabel = "Please Provide Information";
        headerLabel.setText(messages.translate(headerLabel.getName(), defaultLabel));

        String defaultPostfix = ":";

        defaultLabel = "Street";
        // The colon is appended after translation, so translations must not include it. For
        // example, "Street" becomes "Street:".
        street1Label.setText(messages.translate(street1Label.getName(), defaultLabel) + defaultPostfix);
        street2Label.setText(messages.translate(street2Label.getName(), defaultLabel) + defaultPostfix);

        defaultLabel = "City";
        cityLabel.setText(messages.translate(cityLabel.getName(), defaultLabel) + defaultPostfix);

        defaultLabel = "State";
        stateLabel.setText(messages.translate(stateLabel.getName(), defaultLabel) + defaultPostfix);

        defaultLabel = "ZIP";
        zipLabel.setText(messages.translate(zipLabel.getName(), defaultLabel) + defaultPostfix);

        buttons[0] = messages.translate("continue", "Continue");
        buttons[1] = messages.translate("cancel", "Cancel");
    }




    // Returns an array of names of fields which are left empty
    private String[] collectEmptyFields()
    {
        Vector emptyFields = new Vector();
        // Street counts as missing only when both lines are blank. For example, an empty Street1
        // with "Apt 4" in Street2 adds nothing to the list.
        if (isEmpty(street1Field) && isEmpty(street2Field))
        {
            // Either street field is sufficient
            emptyFields.addElement("street");
        }
        if (isEmpty(cityField))
        {
            emptyFields.addElement("city");
        }
        if (isEmpty(stateField))
        {
            emptyFields.addElement("state");
        }
        if (isEmpty(zipField))
        {
            emptyFields.addElement("zipcode");
        }

        // Convert to string array
        int size = emptyFields.size();
        String[] oArray = new String[size];
        for (int i = 0; i < size; i++)
        {
            oArray[i] = (String)emptyFields.elementAt(i);
        }
        return oArray;
    }




    // Checks if all fields are non-blank
    // which is a prerequisite to continue.
    private boolean allFieldsFilled()
    {
        // Uses the same rules as collectEmptyFields, so the warning always lists at least one
        // field whenever this returns false. Keep the two methods in step.
        if (isEmpty(street1Field) && isEmpty(street2Field))
        {
            // Either street field is sufficient
            return false;
        }
        if (isEmpty(cityField))
        {
            return false;
        }
        if (isEmpty(stateField))
        {
            return false;
        }
        if (isEmpty(zipField))
        {
            return false;
        }

        // All filled properly
        return true;
    }


    // Checks if the field is left blank
    private boolean isEmpty(JTextField field)
    {
        // Blankness is whatever PurchaseFrame.isBlank decides for the field.
        return PurchaseFrame.isBlank(field);
    }



    // Uses modal dialog to display results
    private void showEmptyFieldWarning()
    {
        // The key doubles as the fallback, so an untranslated message shows the key text itself.
        String s = messages.translate("emptyFieldWarning", "emptyFieldWarning");
        StringBuffer msg = new StringBuffer(s);

        msg.append("\n");

        // List blank fields
        String[] fields = collectEmptyFields();
        int size = fields.length;
        for (int i = 0; i < size; i++)
        {
            msg.append("\n  - ");
            // Each missing field becomes an indented bullet line, translated by its key with the
            // key as fallback, for example "  - zipcode".
            msg.append(messages.translate(fields[i], fields[i]));
        }

        // Allow user to fill in manually
        String dialogTitle = messages.translate("emptyFieldWarningTitle", "emptyFieldWarningTitle");
        // Modal: this returns only after the user closes the message, and then askConfirmation
        // shows the form again.
        JOptionPane.showMessageDialog(owner, msg.toString(),
            dialogTitle, JOptionPane.ERROR_MESSAGE);
    }

    // Private constants
    private static final int WIDTH = 480;
    private static final int HEIGHT= 360;
    /**
     * Width of each text field in character columns, passed to the JTextField constructor.
     */
    private static final int COLUMNS = 30;
}
