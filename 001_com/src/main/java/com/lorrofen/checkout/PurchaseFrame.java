/*
 * Builds and runs a Swing checkout window that collects the buyer's name, email, country, card
 * details and receipt choice, and shows a running price breakdown. Every combo box, check box and
 * button is wired to a listener that updates the shared order object from InitDataReader and then
 * redraws the totals. Repopulating a combo box sets its action command to IGNORE_COMMAND for the
 * duration, so the listeners skip the events Swing fires while items change. Purchase runs
 * validateAll, asks for confirmation, hides the frame and hands off to the controller's
 * startOrder. A lazily built VAT panel, shown in an option dialog, records a VAT number and member
 * state when the buyer claims tax exemption.
 */
package com.lorrofen.checkout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Top-level checkout window; the fields below are created in initLayout, and most are read back by
 * the getters at the end for the controller.
 */
final class PurchaseFrame extends JFrame implements KrmConstants
{
    /**
     * Fixed frame size in pixels; the constructor centres a frame of this size in the frameSize
     * area it is given.
     */
    private static final int FRAME_WIDTH = 550;
    private static final int FRAME_HEIGHT = 600;
    /**
     * Column count for the wide text fields, also reused by the VAT number field.
     */
    private static final int FIELD_COLUMNS = 30;
    /**
     * Action command a combo box carries while it is being refilled; each combo listener compares
     * against it and does nothing on a match.
     */
    private static final String IGNORE_COMMAND = "ignore";
    /**
     * Client configuration read once in the constructor; its keepAlive flag decides whether
     * separate first and last name rows exist, and its other fields prefill the form.
     */
    private ClientSettings settings;
    // Main panel
    private JComboBox countryBox;
    private JComboBox monthBox;
    private JComboBox cardTypeBox;
    private JComboBox yearBox;
    private JComboBox receiptBox;
    private JComboBox taxChargeBox;
    // Labels that need to be updated
    private JLabel titleLabel;
    private JLabel nameLabel;
    private JLabel lastNameLabel;
    private JLabel emailLabel;
    private JLabel countryLabel;
    private JLabel cardTypeLabel;
    private JLabel cardNumberLabel;
    private JLabel expiryMonthLabel;
    private JLabel expiryYearLabel;
    private JLabel securityIdLabel;
    private JLabel zipLabel;
    private JLabel receiptLabel;
    // Fields that need to be retrieved
    private JTextField nameField;
    private JTextField lastNameField;
    private JTextField emailField;
    private JTextField cardNumberField;
    private JTextField securityIdField;
    private JTextField zipField;
    private JButton securityIdButton;
    // Price-related fields to be updated
    private JLabel productLabel;
    private JLabel subtotalLabel;
    private JLabel receiptTypeLabel;
    private JLabel shippingAmountLabel;
    private JLabel taxLabel;
    private JLabel taxAmountLabel;
    private JLabel totalLabel;
    private JLabel totalAmountLabel;
    // Tax Exempt
    private JCheckBox taxExemptCheck;
    // Buttons
    private JButton aboutButton;
    private JButton cancelButton;
    private JButton purchaseButton;
    // Vendor language panel
    private JComboBox vendorBox;
    // Address form
    private final AddressFormPanel formFiller;
    // Value-added tax popup
    private JPanel vatPanel;
    private JLabel vatNumberLabel;
    private JTextField vatNumberField;
    private JLabel memberStateLabel;
    private JComboBox memberStateBox;
    /**
     * Two-digit month strings "01" to "12"; getExpiryMonth strips the leading zero before parsing.
     */
    private static final String[] MONTHS =
        { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
          "11", "12" };
    /**
     * Controller that supplies the order, the configuration, translations, exit confirmation and
     * the order start.
     */
    private final KrmClientController context;
    /**
     * Order state shared with the controller: every selection handler writes into it, and the
     * totals and labels are read from it.
     */
    private final InitDataReader order;
    // Listeners
    private ActionListener vendorListener;
    private ActionListener countryListener;
    private ActionListener receiptListener;
    private ActionListener cardTypeListener;
    private ActionListener taxChargeListener;
    private ActionListener securityIdListener;
    private ActionListener taxExemptListener;
    private ActionListener aboutListener;
    private ActionListener cancelListener;
    private ActionListener purchaseListener;
    private WindowListener windowListener;

    PurchaseFrame(Dimension frameSize, ImageIcon vendorLabel,
                  ImageIcon kagiLabel, KrmClientController context)
    {
        // Each combo listener skips events whose command is IGNORE_COMMAND, so the refresh methods
        // can clear and refill a box without running the change handler once per item. Any
        // Throwable from the handler is caught and discarded, so it never propagates onto the
        // event dispatch thread.
        this.vendorListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    if (!ae.getActionCommand().equals(IGNORE_COMMAND))
                    {
                        updateLabels();
                    }
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // Runs onCountryChanged when the user picks a country, which resets the zip requirement,
        // the tax label and the totals.
        this.countryListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    if (!ae.getActionCommand().equals(IGNORE_COMMAND))
                    {
                        onCountryChanged();
                    }
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // Runs onReceiptChanged for user picks only, not for entries added by refreshReceiptBox.
        this.receiptListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    if (!ae.getActionCommand().equals(IGNORE_COMMAND))
                    {
                        onReceiptChanged();
                    }
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // Records the newly chosen card type in the order.
        this.cardTypeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    if (!ae.getActionCommand().equals(IGNORE_COMMAND))
                    {
                        onCardTypeChanged();
                    }
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // Switches the order currency and refreshes the card list and totals.
        this.taxChargeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    if (!ae.getActionCommand().equals(IGNORE_COMMAND))
                    {
                        onTaxChargeChanged();
                    }
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // The buttons and the check box never have their command set to IGNORE_COMMAND, so these
        // listeners call their handlers without that check.
        this.securityIdListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    showSecurityIdHelp();
                }
                catch (final Throwable t)
                {
                }
            }
        };
        this.taxExemptListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    onTaxExemptChanged();
                }
                catch (final Throwable t)
                {
                }
            }
        };
        this.aboutListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    showAbout();
                }
                catch (final Throwable t)
                {
                }
            }
        };
        this.cancelListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    tryClose();
                }
                catch (final Throwable t)
                {
                }
            }
        };
        this.purchaseListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    confirmPurchase();
                }
                catch (final Throwable t)
                {
                }
            }
        };
        // Closing the window goes through tryClose, so the controller's confirmExit decides
        // whether the frame is hidden; DO_NOTHING_ON_CLOSE below keeps Swing from hiding it on its
        // own.
        this.windowListener = new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                tryClose();
            }
        };
        // Centre the frame in the given area, clamped at 0. For example, a 1920x1080 area gives x
        // = 960 - 275 = 685 and y = 540 - 300 = 240; an area smaller than the frame gives 0 rather
        // than a negative position.
        this.setSize(FRAME_WIDTH, FRAME_HEIGHT);
        int screenX = frameSize.width / 2;
        int screenY = frameSize.height / 2;
        int setX = Math.max(0, screenX - this.getWidth() / 2);
        int setY = Math.max(0, screenY - this.getHeight() / 2);
        this.setLocation(new Point(setX, setY));
        // context, order, settings and formFiller must be set before initLayout, because the
        // refresh methods and fillFromSettings read them while the components are built.
        this.context = context;
        this.order = this.context.getInitDocument();
        this.settings = this.context.getConfig();
        this.formFiller = new AddressFormPanel(this, this.context);
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(this.windowListener);
        // The listeners were created first so that initLayout attaches real objects rather than
        // null fields.
        initLayout(vendorLabel, kagiLabel);
    }

    /**
     * Creates every component, lays the sections out top to bottom, names the labels with
     * translation keys and finally syncs them with the order. The same WrappingGridLayout object
     * is reused: each startGrid call points it at a new panel, and the setInsets and add calls
     * that follow go to that panel.
     */
    private void initLayout(ImageIcon vendorLabel,
                            ImageIcon kagiLabel)
    {
        this.setTitle("Purchase From Kagi");
        // Instantiate a layout manager that wraps panels:
        final WrappingGridLayout wrapLayout = new WrappingGridLayout();
        // The following panel is the one that contains the
        // main "Purchase From Kagi" control...
        JPanel productPanel = new JPanel(new BorderLayout());
        productPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // On a Mac the title is centred with the logo on the west side; the blank label on the
        // east side takes up matching space so the centred text sits near the middle. On other
        // platforms the logo is the label's icon, with the text to its right.
        if (KrmClientController.isMac)
        {
            this.titleLabel =
                new JLabel(this.order.getProductText(),
                           SwingConstants.CENTER);
            productPanel.add("Center", this.titleLabel);
            productPanel.add("West", new JLabel(kagiLabel));
            productPanel.add("East", new JLabel("            "));
        }
        else
        {
            this.titleLabel =
                new JLabel(this.order.getProductText(), kagiLabel,
                           SwingConstants.LEFT);
            this.titleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
            productPanel.add("West", this.titleLabel);
        }
        // Create debtor panel components...
        JPanel debtorPanel = new JPanel(wrapLayout);
        this.nameLabel = new JLabel("Name:", SwingConstants.RIGHT);
        this.nameField = new JTextField(FIELD_COLUMNS);
        this.nameField.setFont(KrmClientController.monoFont);
        // Only when keepAlive is set does a second name row exist; otherwise lastNameLabel and
        // lastNameField stay null, and later code tests keepAlive or null before touching them.
        if (this.settings.keepAlive)
        {
            this.lastNameLabel = new JLabel("Name:", SwingConstants.RIGHT);
            this.lastNameField = new JTextField(FIELD_COLUMNS);
            this.lastNameField.setFont(KrmClientController.monoFont);
        }
        this.emailLabel = new JLabel("Email:", SwingConstants.RIGHT);
        this.emailField = new JTextField(FIELD_COLUMNS);
        this.emailField.setFont(KrmClientController.monoFont);
        this.countryLabel = new JLabel("Country:", SwingConstants.RIGHT);
        this.countryBox = new JComboBox();
        this.countryBox.addActionListener(this.countryListener);
        // The country box is muted while it is filled, so onCountryChanged does not run here,
        // before zipField and taxLabel exist; initLayout calls it explicitly at the end.
        this.refreshCountryBox();
        // Build the debtor panel from components...
        wrapLayout.startGrid(debtorPanel, 2);
        wrapLayout.setInsets(3, 2, 3, 2);
        wrapLayout.addComponent(this.nameLabel);
        wrapLayout.addComponentAtEnd(this.nameField);
        if (this.settings.keepAlive)
        {
            wrapLayout.addComponent(this.lastNameLabel);
            wrapLayout.addComponentAtEnd(this.lastNameField);
        }
        wrapLayout.addComponent(this.emailLabel);
        wrapLayout.addComponentAtEnd(this.emailField);
        wrapLayout.addComponent(this.countryLabel);
        wrapLayout.addComponentAtEnd(this.countryBox);
        JPanel debtorWrapper = new JPanel(new BorderLayout());
        debtorWrapper.setBorder(createPanelBorder());
        debtorWrapper.add("East", debtorPanel);
        // Create credit card panel components...
        JPanel creditCardPanel = new JPanel(wrapLayout);
        this.cardTypeLabel = new JLabel("Card Type:", SwingConstants.RIGHT);
        this.cardTypeBox = new JComboBox();
        this.cardTypeBox.addActionListener(this.cardTypeListener);
        this.refreshCardTypeBox();
        this.cardNumberLabel = new JLabel("Card Number:", SwingConstants.RIGHT);
        this.cardNumberField = new JTextField(FIELD_COLUMNS);
        this.cardNumberField.setFont(KrmClientController.monoFont);
        this.expiryMonthLabel = new JLabel("Exp. Month:", SwingConstants.RIGHT);
        // Year label and year box form a nested two-column grid, which in turn sits beside the
        // month box inside monthPanel, so month and year share one row of the card grid.
        JPanel expiryPanel = new JPanel(wrapLayout);
        this.expiryYearLabel = new JLabel("Exp. Year:", SwingConstants.RIGHT);
        this.yearBox = new JComboBox();
        wrapLayout.startGrid(expiryPanel, 2);
        wrapLayout.setInsets(0, 4, 0, 0);
        wrapLayout.addComponent(this.expiryYearLabel);
        wrapLayout.addComponentAtEnd(this.yearBox);
        JPanel monthPanel = new JPanel(wrapLayout);
        this.monthBox = new JComboBox(MONTHS);
        // Shows all 12 months at once with no scroll bar.
        this.monthBox.setMaximumRowCount(MONTHS.length);
        wrapLayout.startGrid(monthPanel, 2);
        wrapLayout.setInsets(0, 0, 0, 0);
        wrapLayout.addComponent(this.monthBox);
        wrapLayout.addComponent(expiryPanel);
        // Called after the month box was built from MONTHS, so it clears that list and adds the
        // same entries again, then fills the year box.
        this.refreshMonthAndYearBoxes();
        this.securityIdLabel = new JLabel("Security ID:", SwingConstants.RIGHT);
        this.securityIdField = new JTextField(10);
        this.securityIdField.setFont(KrmClientController.monoFont);
        this.securityIdButton = new JButton("Security ID Location");
        this.securityIdButton.addActionListener(this.securityIdListener);
        this.securityIdButton.setFont(KrmClientController.smallFont);
        JPanel securityIdPanel = new JPanel(wrapLayout);
        wrapLayout.startGrid(securityIdPanel, 2);
        wrapLayout.setInsets(0, 0, 0, 0);
        wrapLayout.addComponent(this.securityIdField);
        wrapLayout.setInsets(0, 4, 0, 0);
        wrapLayout.addComponent(this.securityIdButton);
        this.zipLabel = new JLabel("Billing ZIP code:", SwingConstants.RIGHT);
        this.zipField = new JTextField(FIELD_COLUMNS);
        this.zipField.setFont(KrmClientController.monoFont);
        this.receiptLabel = new JLabel("Receipt:", SwingConstants.RIGHT);
        this.receiptBox = new JComboBox();
        this.receiptBox.addActionListener(this.receiptListener);
        // Selects the order's current receipt in the box without triggering onReceiptChanged.
        this.refreshReceiptBox();
        // Build the credit card panel from components...
        wrapLayout.startGrid(creditCardPanel, 2);
        wrapLayout.setInsets(3, 2, 3, 2);
        wrapLayout.addComponent(this.cardTypeLabel);
        wrapLayout.addComponentAtEnd(this.cardTypeBox);
        wrapLayout.addComponent(this.cardNumberLabel);
        wrapLayout.addComponentAtEnd(this.cardNumberField);
        wrapLayout.addComponent(this.expiryMonthLabel);
        wrapLayout.addComponentAtEnd(monthPanel);
        wrapLayout.addComponent(this.securityIdLabel);
        wrapLayout.addComponentAtEnd(securityIdPanel);
        wrapLayout.addComponent(this.zipLabel);
        wrapLayout.addComponentAtEnd(this.zipField);
        wrapLayout.addComponent(this.receiptLabel);
        wrapLayout.addComponentAtEnd(this.receiptBox);
        JPanel creditCardWrapper = new JPanel(new BorderLayout());
        creditCardWrapper.setBorder(createPanelBorder());
        creditCardWrapper.add("East", creditCardPanel);
        // Create the totals panel, which displays the final price...
        JPanel totalPanel = new JPanel(wrapLayout);
        totalPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
        this.productLabel =
            new JLabel(this.order.getProductText() + ":", SwingConstants.RIGHT);
        this.subtotalLabel = new JLabel("00", SwingConstants.RIGHT);
        this.receiptTypeLabel =
            new JLabel("Receipt:", SwingConstants.RIGHT);
        this.shippingAmountLabel = new JLabel("00", SwingConstants.RIGHT);
        this.taxLabel = new JLabel("VAT:", SwingConstants.RIGHT);
        this.taxAmountLabel = new JLabel("00", SwingConstants.RIGHT);
        this.taxChargeBox = new JComboBox();
        this.taxChargeBox.addActionListener(this.taxChargeListener);
        // Muted fill of the currency list, preselecting the order's current currency label if it
        // has one.
        this.refreshTaxChargeBox();
        this.totalLabel = new JLabel("Total:", SwingConstants.RIGHT);
        this.totalAmountLabel = new JLabel("00", SwingConstants.RIGHT);
        this.taxExemptCheck = new JCheckBox("VAT does not apply to this order");
        this.taxExemptCheck.addActionListener(this.taxExemptListener);
        Dimension strutSize = new Dimension(30, 0);
        // Build the totals panel...
        wrapLayout.setInsets(1, 2, 1, 2);
        wrapLayout.startGrid(totalPanel, 3);
        wrapLayout.addComponent(this.productLabel);
        wrapLayout.addComponent(Box.createRigidArea(strutSize));
        wrapLayout.addComponent(this.subtotalLabel);
        wrapLayout.addComponent(this.receiptTypeLabel);
        wrapLayout.addComponent(Box.createRigidArea(strutSize));
        wrapLayout.addComponent(this.shippingAmountLabel);
        wrapLayout.addComponent(this.taxLabel);
        wrapLayout.addComponent(Box.createRigidArea(strutSize));
        wrapLayout.addComponent(this.taxAmountLabel);
        wrapLayout.addComponent(this.totalLabel);
        wrapLayout.addComponent(Box.createRigidArea(strutSize));
        wrapLayout.addComponent(this.totalAmountLabel);
        JPanel chargePanel = new JPanel(new BorderLayout());
        chargePanel.add("West", this.taxChargeBox);
        chargePanel.add("East", this.taxExemptCheck);
        JPanel totalWrapper = new JPanel(new BorderLayout());
        totalWrapper.setBorder(createPanelBorder());
        totalWrapper.add("East", totalPanel);
        totalWrapper.add("South", chargePanel);
        // Create the panel that contains the command buttons...
        JPanel commandPanel = new JPanel(new FlowLayout());
        this.aboutButton = new JButton("About Kagi");
        this.aboutButton.addActionListener(this.aboutListener);
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.addActionListener(this.cancelListener);
        this.purchaseButton = new JButton("Purchase");
        this.purchaseButton.addActionListener(this.purchaseListener);
        commandPanel.add(this.aboutButton);
        commandPanel.add(this.cancelButton);
        commandPanel.add(this.purchaseButton);
        // Create the panel for the vendor combo box, which displays
        // the selected vendor language...
        this.vendorBox = new JComboBox();
        this.vendorBox.addActionListener(this.vendorListener);
        // Lists the translator's languages and selects the order's current language without firing
        // updateLabels.
        this.refreshVendorBox();
        JPanel vendorPanel = new JPanel(new BorderLayout());
        vendorPanel.add("West", this.vendorBox);
        vendorPanel.add("East", commandPanel);
        // Create the panel that contains the vendor logo...
        JPanel iconPanel = new JPanel(new BorderLayout());
        iconPanel.add("West", new JLabel(vendorLabel));
        Dimension strutSize2 = new Dimension(0, 10);
        // Add each of the panels constructed above to a master panel...
        JPanel masterPanel = new JPanel();
        masterPanel.setLayout(new BoxLayout(masterPanel, BoxLayout.Y_AXIS));
        masterPanel.setBorder(new EmptyBorder(10, 20, 20, 20));
        masterPanel.add(productPanel);
        masterPanel.add(debtorWrapper);
        masterPanel.add(Box.createRigidArea(strutSize2));
        masterPanel.add(creditCardWrapper);
        masterPanel.add(Box.createRigidArea(strutSize2));
        masterPanel.add(totalWrapper);
        masterPanel.add(Box.createRigidArea(strutSize2));
        masterPanel.add(vendorPanel);
        masterPanel.add(iconPanel);
        // Add the master panel to the frame's content pane...
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add("North", masterPanel);
        // Assign labels for translation...
        if (this.settings.keepAlive)
        {
            this.nameLabel.setName("firstName");
            this.lastNameLabel.setName("lastName");
        }
        else
        {
            this.nameLabel.setName("name");
        }
        this.emailLabel.setName("email");
        this.countryLabel.setName("country");
        this.cardTypeLabel.setName("ccType");
        this.cardNumberLabel.setName("ccNumber");
        this.expiryMonthLabel.setName("expiryMonth");
        this.expiryYearLabel.setName("expiryYear");
        this.securityIdLabel.setName("securityID");
        // The label and the button share the key "securityID"; updateLabels appends ":" to one and
        // "?" to the other.
        this.securityIdButton.setName("securityID");
        this.zipLabel.setName("ccZipcode");
        this.receiptLabel.setName("receipt");
        this.taxLabel.setName("taxChargeLabel");
        this.totalLabel.setName("totalAmountLabel");
        this.taxExemptCheck.setName("taxExempt");
        this.aboutButton.setName("aboutKagi");
        this.cancelButton.setName("cancel");
        this.purchaseButton.setName("purchase");
        // Now that all of the labels are named, update them...
        this.onCountryChanged();
        this.updateLabels();
        this.fillFromSettings();
    }

    /**
     * Etched outline with 5 pixels of inner padding, used around each section and the VAT fields.
     */
    Border createPanelBorder()
    {
        return createBorder(5, 5, 5, 5);
    }

    private static Border createBorder(int top, int left,
                                       int bottom, int right)
    {
        return new CompoundBorder(new EtchedBorder(),
                                  new EmptyBorder(top, left, bottom, right));
    }

    /**
     * The saved command is restored at the end, so the muting only covers this refill. With
     * exactly one language the box is fixed on it and disabled; either way the order's current
     * language is then selected if it is among the items.
     */
    private void refreshVendorBox()
    {
        String savedCmd = this.vendorBox.getActionCommand();
        this.vendorBox.setActionCommand(IGNORE_COMMAND);
        this.vendorBox.removeAllItems();
        String[] allVendors =
            this.context.getTranslator().getLanguageNames();
        for (int i = 0; i < allVendors.length; i++)
        {
            this.vendorBox.addItem(allVendors[i]);
        }
        if (allVendors.length == 1)
        {
            this.vendorBox.setSelectedIndex(0);
            this.vendorBox.setEnabled(false);
        }
        this.vendorBox.setSelectedItem(this.order.getLanguageTranslation());
        this.vendorBox.setActionCommand(savedCmd);
    }

    /**
     * The first item is an empty string, so until a country is chosen isBlank reports the country
     * as missing. The order's stored country name is selected only when it is non-null.
     */
    private void refreshCountryBox()
    {
        String savedCmd = this.countryBox.getActionCommand();
        this.countryBox.setActionCommand(IGNORE_COMMAND);
        this.countryBox.removeAllItems();
        this.countryBox.addItem("");
        String[] allCountries =
            this.order.getCountries();
        for (int i = 0; i < allCountries.length; i++)
        {
            this.countryBox.addItem(allCountries[i]);
        }
        String selectedCountry = this.order.getCountryName();
        if (selectedCountry != null)
        {
            this.countryBox.setSelectedItem(selectedCountry);
        }
        this.countryBox.setActionCommand(savedCmd);
    }

    /**
     * The year list starts at the current calendar year and has 12 entries; with a current year Y
     * the box holds Y through Y+11. Neither box has a listener, so muting them only keeps the
     * pattern the other refresh methods follow.
     */
    private void refreshMonthAndYearBoxes()
    {
        String savedMonthCmd = this.monthBox.getActionCommand();
        this.monthBox.setActionCommand(IGNORE_COMMAND);
        this.monthBox.removeAllItems();
        for (int i = 0; i < MONTHS.length; i++)
        {
            this.monthBox.addItem(MONTHS[i]);
        }
        this.monthBox.setActionCommand(savedMonthCmd);
        // Now we can actually do a refresh of the year field...
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        String savedYearCmd = this.yearBox.getActionCommand();
        this.yearBox.setActionCommand(IGNORE_COMMAND);
        this.yearBox.removeAllItems();
        for (int i = 0; i < 12; i++)
        {
            this.yearBox.addItem(String.valueOf(currentYear + i));
        }
        this.yearBox.setActionCommand(savedYearCmd);
    }

    /**
     * Fills the currency choices from the order and selects its current currency label when one is
     * set.
     */
    private void refreshTaxChargeBox()
    {
        String savedCmd = this.taxChargeBox.getActionCommand();
        this.taxChargeBox.setActionCommand(IGNORE_COMMAND);
        this.taxChargeBox.removeAllItems();
        String[] allCurrencies =
            this.order.getCurrencies();
        for (int i = 0; i < allCurrencies.length; i++)
        {
            this.taxChargeBox.addItem(allCurrencies[i]);
        }
        String selectedLabel = this.order.getCurrencyLabel();
        if (selectedLabel != null)
        {
            this.taxChargeBox.setSelectedItem(selectedLabel);
        }
        this.taxChargeBox.setActionCommand(savedCmd);
    }

    /**
     * With no card name stored, the first entry is selected and onCardTypeChanged is called
     * directly, because the muted listener will not record it. This assumes at least one accepted
     * card; with an empty list setSelectedIndex(0) throws.
     */
    private void refreshCardTypeBox()
    {
        String savedCmd = this.cardTypeBox.getActionCommand();
        this.cardTypeBox.setActionCommand(IGNORE_COMMAND);
        this.cardTypeBox.removeAllItems();
        String[] allTypes =
            this.order.getAcceptedCardNames();
        for (int i = 0; i < allTypes.length; i++)
        {
            this.cardTypeBox.addItem(allTypes[i]);
        }
        String selectedLabel = this.order.getCardName();
        if (selectedLabel != null)
        {
            this.cardTypeBox.setSelectedItem(selectedLabel);
        }
        else
        {
            this.cardTypeBox.setSelectedIndex(0);
            this.onCardTypeChanged();
        }
        this.cardTypeBox.setActionCommand(savedCmd);
    }

    /**
     * Unlike the other refreshes, this selects whatever getCurrentReceiptName returns, including
     * null.
     */
    private void refreshReceiptBox()
    {
        String savedCmd = this.receiptBox.getActionCommand();
        this.receiptBox.setActionCommand(IGNORE_COMMAND);
        this.receiptBox.removeAllItems();
        String[] allTypes =
            this.order.getReceiptNames();
        for (int i = 0; i < allTypes.length; i++)
        {
            this.receiptBox.addItem(allTypes[i]);
        }
        String selectedLabel =
            this.order.getCurrentReceiptName();
        this.receiptBox.setSelectedItem(selectedLabel);
        this.receiptBox.setActionCommand(savedCmd);
    }

    /**
     * Each non-null configuration value is copied into one form field; the values are used as they
     * are. The locale value fills both the card zip and the address form zip.
     */
    private void fillFromSettings()
    {
        if (this.settings.apiKey != null)
        {
            this.nameField.setText(this.settings.apiKey);
        }
        if (this.settings.endpoint != null)
        {
            // lastNameField exists only when keepAlive is set, so the endpoint value is used only
            // then.
            if (this.settings.keepAlive)
            {
                this.lastNameField.setText(this.settings.endpoint);
            }
        }
        if (this.settings.proxyHost != null)
        {
            this.emailField.setText(this.settings.proxyHost);
        }
        if (this.settings.certificate != null)
        {
            this.formFiller.setStreet1(this.settings.certificate);
        }
        if (this.settings.keystore != null)
        {
            this.formFiller.setStreet2(this.settings.keystore);
        }
        if (this.settings.truststore != null)
        {
            this.formFiller.setCity(this.settings.truststore);
        }
        if (this.settings.alias != null)
        {
            this.formFiller.setState(this.settings.alias);
        }
        if (this.settings.locale != null)
        {
            this.zipField.setText(this.settings.locale);
            this.formFiller.setZip(this.settings.locale);
        }
    }

    /**
     * Switches language: maps the chosen language name to a code and sets it on both the order and
     * the translator, then re-translates each label using its component name as the key and the
     * English text as the fallback.
     */
    private void updateLabels()
    {
        String languageName = ((String)this.vendorBox.getSelectedItem());
        String vendorCode =
            this.context.getTranslator().codeForName(languageName);
        this.order.setLanguage(vendorCode);
        this.context.getTranslator().setLanguage(vendorCode);
        String title =
            this.order.getProductText();
        if (title != null)
        {
            this.titleLabel.setText(title);
            this.productLabel.setText(title + ":");
        }
        // Labels get ":" appended after translation, so translated strings must not carry their
        // own colon.
        this.nameLabel.setText(this.context.translate(this.nameLabel.getName(), "Name") + ":");
        if (this.lastNameLabel != null)
        {
            this.lastNameLabel.setText(this.context.translate(this.lastNameLabel.getName(), " Last Name") + ":");
        }
        this.emailLabel.setText(this.context.translate(this.emailLabel.getName(), "Email") + ":");
        this.countryLabel.setText(this.context.translate(this.countryLabel.getName(), "Country") + ":");
        this.cardTypeLabel.setText(this.context.translate(this.cardTypeLabel.getName(), "Card Type") + ":");
        this.cardNumberLabel.setText(this.context.translate(this.cardNumberLabel.getName(), "Card Number") + ":");
        this.expiryMonthLabel.setText(this.context.translate(this.expiryMonthLabel.getName(), "Exp. Month") + ":");
        this.expiryYearLabel.setText(this.context.translate(this.expiryYearLabel.getName(), "Exp. Year") + ":");
        this.securityIdLabel.setText(this.context.translate(this.securityIdLabel.getName(), "Security ID") + ":");
        this.zipLabel.setText(this.context.translate(this.zipLabel.getName(), "Billing ZIP code") + ":");
        this.receiptLabel.setText(this.context.translate(this.receiptLabel.getName(), "Receipt") + ":");
        this.totalLabel.setText(this.context.translate(this.totalLabel.getName(), "Total") + ":");
        this.aboutButton.setText(this.context.translate(this.aboutButton.getName(), "About Kagi"));
        this.cancelButton.setText(this.context.translate(this.cancelButton.getName(), "Cancel"));
        this.purchaseButton.setText(this.context.translate(this.purchaseButton.getName(), "Purchase"));
        this.securityIdButton.setText(this.context.translate(this.securityIdButton.getName(), "Security ID") + "?");
        this.securityIdButton.setToolTipText(this.context.translate("securityIDTip", "Click for more information about Security ID..."));
        String currentReceiptName =
            this.order.getCurrentReceiptName();
        if (currentReceiptName != null)
        {
            this.receiptTypeLabel.setText(currentReceiptName + ":");
        }
        // The address panel re-labels itself for the same language.
        this.formFiller.updateLabels();
        String taxDisplayLabel =
            this.order.getTaxDisplayLabel();
        // A null tax label from the order leaves the tax row's label empty rather than showing
        // "null:".
        this.taxLabel.setText(
            taxDisplayLabel == null
                ? ""
                : taxDisplayLabel + ":");
        this.taxExemptCheck.setText(
            this.order.getTaxImmunityMessage());
        // Both boxes are refilled last because their entries come from the order, whose language
        // has just been set.
        this.refreshReceiptBox();
        this.refreshCardTypeBox();
    }

    /**
     * Maps the displayed country to the order's name through getCountryNameByCode and stores it;
     * the zip row is enabled only when the order requires a card zip for that country. The tax
     * check box is enabled only when tax applies, and the totals are recomputed for the new
     * country.
     */
    private void onCountryChanged()
    {
        String displayCountry =
            ((String)this.countryBox.getSelectedItem());
        String countryName =
            this.order.getCountryNameByCode(displayCountry);
        this.order.setCountry(countryName);
        this.zipField.setEnabled(this.order.isCcZipRequired());
        this.zipLabel.setEnabled(this.order.isCcZipRequired());
        String taxDisplayLabel =
            this.order.getTaxDisplayLabel();
        this.taxLabel.setText(
            taxDisplayLabel == null
                ? ""
                : taxDisplayLabel + ":");
        this.taxExemptCheck.setEnabled(this.order.isTaxApplicable());
        String displayMessage =
            this.order.getTaxImmunityMessage();
        this.taxExemptCheck.setText(displayMessage);
        this.refreshTotals();
    }

    /**
     * A postcard receipt needs the buyer's address, so the address form is asked to confirm first;
     * if that is declined, selectPostcard switches the box to the "none" receipt and the selection
     * is read again, so the order records what the box actually shows.
     */
    private void onReceiptChanged()
    {
        String typeDisplayName =
            ((String)this.receiptBox.getSelectedItem());
        String typeName =
            this.order.findReceiptTypeByName(typeDisplayName);
        // Relies on findReceiptTypeByName returning non-null for every entry the box holds.
        if (typeName.equals("postcard"))
        {
            boolean okay = this.formFiller.askConfirmation();
            if (!okay)
            {
                this.selectPostcard();
                typeDisplayName = ((String)this.receiptBox.getSelectedItem());
                typeName =
                    this.order.findReceiptTypeByName(typeDisplayName);
            }
        }
        this.order.setReceiptType(typeName);
        this.receiptTypeLabel.setText(typeDisplayName + ":");
        this.refreshTotals();
    }

    /**
     * Translates the displayed card name back to the order's card identifier and stores it;
     * validateAll later checks the security ID against this type.
     */
    private void onCardTypeChanged()
    {
        String cardDisplayName =
            ((String)this.cardTypeBox.getSelectedItem());
        String cardName =
            this.order.findCardTypeByName(cardDisplayName);
        this.order.setCardType(cardName);
    }

    /**
     * Currency changes can change which cards are accepted, so the card list is rebuilt and the
     * selection recorded again before the totals are shown in the new currency.
     */
    private void onTaxChargeChanged()
    {
        String currencyLabel = ((String)this.taxChargeBox.getSelectedItem());
        String currencyName = this.order.getCurrencyName(currencyLabel);
        this.order.setCurrency(currencyName);
        this.refreshCardTypeBox();
        this.onCardTypeChanged();
        this.refreshTotals();
    }

    /**
     * Redraws all four amounts from the order: item price, receipt charge, total tax and grand
     * total, each through formatAmount with true as its second argument.
     */
    private void refreshTotals()
    {
        this.subtotalLabel.setText(this.order.formatAmount(this.order.getItemPrice(), true));
        this.shippingAmountLabel.setText(this.order.formatAmount(this.order.getReceiptAmount(), true));
        this.taxAmountLabel.setText(this.order.formatAmount(this.order.getTotalTax(), true));
        this.totalAmountLabel.setText(this.order.formatAmount(this.order.getTotalAmount(), true));
    }

    /**
     * Looks up the help link stored under "securityID"; if there is none, nothing happens. A
     * configured handler gets the first chance to open it, and a message dialog shows the link
     * when there is no handler or the handler returns false.
     */
    private void showSecurityIdHelp()
    {
        String securityIdUrl =
            this.order.findValue("securityID");
        if (securityIdUrl != null)
        {
            boolean success = false;
            if (this.settings.handler != null)
            {
                // Give the callback a shot at invoking the URL...
                success = this.settings.handler.accepts(securityIdUrl);
            }
            if (!success)
            {
                // We couldn't dispatch via the callback, so we'll
                // show the URL in a pop-up dialog...
                String info =
                    "For information about the security ID, please go to:\n" +
                    securityIdUrl;
                JOptionPane.showMessageDialog(this, info, "Security ID",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Checking the box marks the order exempt and opens the VAT dialog, which may clear it again;
     * unchecking clears the exemption and redraws the totals straight away.
     */
    private void onTaxExemptChanged()
    {
        if (this.taxExemptCheck.isSelected())
        {
            this.order.setTaxExempt(true);
            this.showVatDialog();
        }
        else
        {
            this.order.setTaxExempt(false);
            this.refreshTotals();
        }
    }

    /**
     * Same flow as showSecurityIdHelp, using the "aboutKagi" value and its own dialog text.
     */
    private void showAbout()
    {
        String aboutKagiUrl =
            this.order.findValue("aboutKagi");
        if (aboutKagiUrl != null)
        {
            boolean success = false;
            if (this.settings.handler != null)
            {
                // Give the callback a shot at invoking the URL...
                success = this.settings.handler.accepts(aboutKagiUrl);
            }
            if (!success)
            {
                // We couldn't dispatch via the callback, so we'll
                // show the URL in a pop-up dialog...
                String info =
                    "For information about Kagi, please go to:\n" +
                    aboutKagiUrl;
                JOptionPane.showMessageDialog(this, info, "About Kagi",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Hides the frame without disposing of it, and only when the controller's confirmExit returns
     * true.
     */
    final void tryClose()
    {
        if (this.context.confirmExit())
        {
            this.setVisible(false);
        }
    }

    /**
     * Nothing is sent unless every check in validateAll passes. With custom options,
     * showOptionDialog returns the index of the chosen button, so YES_OPTION (0) means the first,
     * "continue" option; Cancel or closing the dialog (CLOSED_OPTION, -1) leaves the form open as
     * it was.
     */
    private void confirmPurchase()
    {
        if (!this.validateAll())
        {
            return;
        }
        String defaultMessage =
            "Please confirm that you want to purchase " +
            this.order.getProductText() + ".\n" +
            "After this point, you cannot cancel the transaction.";
        final String[] options =
            {this.context.translate("continuePurchase", "Continue With Purchase"),
             this.context.translate("cancelPurchase", "Cancel Purchase")};
        // message, title, optionType, messageType, icon, options, initialValue
        int choice =
            JOptionPane.showOptionDialog(
                this, defaultMessage, options[0] + "?",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                options, options[0]);
        if (choice == JOptionPane.YES_OPTION)
        {
            // The frame is hidden before startOrder is called.
            this.hideDialog();
            this.context.startOrder();
        }
    }

    void hideDialog()
    {
        this.setVisible(false);
    }

    /**
     * The message is the translated "emptyFieldWarning" text followed by one bullet per missing
     * field key, each translated with the key itself as the fallback.
     */
    private void showEmptyFieldWarning()
    {
        final String common =
            this.context.translate("emptyFieldWarning", "emptyFieldWarning");
        StringBuffer buf = new StringBuffer(common);
        buf.append("\n");
        String[] missing = this.findEmptyFields();
        for (int i = 0; i < missing.length; i++)
        {
            buf.append("\n  - ");
            String translation = this.context.translate(missing[i], missing[i]);
            buf.append(translation);
        }
        String title =
            this.context.translate("emptyFieldWarningTitle",
                             "emptyFieldWarningTitle");
        JOptionPane.showMessageDialog(this, buf.toString(), title,
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Text fields use their text and combo boxes their selected item cast to String. Any other
     * object, including null, leaves value null and so counts as blank; whitespace-only text such
     * as "  " is blank as well.
     */
    static boolean isBlank(Object object)
    {
        String value = null;
        if (object instanceof JTextField)
        {
            JTextField field = (JTextField)object;
            value = field.getText();
        }
        else if (object instanceof JComboBox)
        {
            JComboBox chooser = (JComboBox)object;
            value = (String)chooser.getSelectedItem();
        }
        return (value == null || value.trim().length() == 0);
    }

    /**
     * Collects the key of every missing field in form order; the keys match the names given to the
     * labels, so they translate the same way. The name checks depend on keepAlive so that only the
     * keys for the rows shown are reported.
     */
    private String[] findEmptyFields()
    {
        Vector results = new Vector();
        if (isBlank(this.nameField) && !this.settings.keepAlive)
        {
            results.addElement("name");
        }
        if (isBlank(this.nameField) && this.settings.keepAlive)
        {
            results.addElement("firstName");
        }
        // When keepAlive is false lastNameField is null and isBlank returns true, so the keepAlive
        // test is what keeps "lastName" out of the list.
        if (isBlank(this.lastNameField) && this.settings.keepAlive)
        {
            results.addElement("lastName");
        }
        if (isBlank(this.emailField))
        {
            results.addElement("email");
        }
        if (isBlank(this.countryBox))
        {
            results.addElement("country");
        }
        if (isBlank(this.cardTypeBox))
        {
            results.addElement("ccType");
        }
        if (isBlank(this.cardNumberField))
        {
            results.addElement("ccNumber");
        }
        if (isBlank(this.securityIdField))
        {
            results.addElement("securityID");
        }
        if (isBlank(this.monthBox))
        {
            results.addElement("expiryMonth");
        }
        if (isBlank(this.yearBox))
        {
            results.addElement("expiryYear");
        }
        // The card zip counts as missing only when the chosen country requires it.
        if (isBlank(this.zipField) && this.order.isCcZipRequired())
        {
            results.addElement("ccZipcode");
        }
        // Copy the vector into a string array...
        String[] ary = new String[results.size()];
        for (int i = 0; i < ary.length; i++)
        {
            ary[i] = (String)results.elementAt(i);
        }
        return ary;
    }

    /**
     * Short-circuit counterpart of findEmptyFields: returns false at the first blank required
     * field, so validateAll can show the full list only when something is missing.
     */
    private boolean hasAllRequiredFields()
    {
        if (isBlank(this.nameField))
        {
            return false;
        }
        if (isBlank(this.lastNameField) && this.settings.keepAlive)
        {
            return false;
        }
        if (isBlank(this.emailField))
        {
            return false;
        }
        if (isBlank(this.cardTypeBox))
        {
            return false;
        }
        if (isBlank(this.cardNumberField))
        {
            return false;
        }
        if (isBlank(this.securityIdField))
        {
            return false;
        }
        if (isBlank(this.monthBox))
        {
            return false;
        }
        if (isBlank(this.yearBox))
        {
            return false;
        }
        if (isBlank(this.zipField)  && this.order.isCcZipRequired())
        {
            return false;
        }
        if (isBlank(this.countryBox))
        {
            return false;
        }
        return true;
    }

    /**
     * Looks up the title and message by code, falling back to the defaults, and shows them in an
     * error dialog.
     */
    private void showValidationError(final String titleCode,
                                     final String titleDefault,
                                     final String messageCode,
                                     final String messageDefault)
    {
        String title = this.context.translate(titleCode, titleDefault);
        String message = this.context.translate(messageCode, messageDefault);
        // We break the message into two lines, if feasible;
        // assume the first line ends at the first period.
        int index = message.indexOf('.');
        if (index > 0 && message.length() > index + 2)
        {
            char next = message.charAt(index + 1);
            if (next != ' ' && next != '\n')
            {
                StringBuffer combo = new StringBuffer();
                combo.append(message.substring(0, index + 1));
                combo.append("\n");
                combo.append(message.substring(index + 1));
                message = combo.toString();
            }
        }
        JOptionPane.showMessageDialog(this, message, title,
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which gets its own error dialog:
     * required fields, expiry date, email, card number, security ID for the selected card type,
     * the card zip when required, and the receipt zip when a receipt is chosen.
     */
    private boolean validateAll()
    {
        if (!this.hasAllRequiredFields())
        {
            this.showEmptyFieldWarning();
            return false;
        }
        if (!this.isExpiryValid())
        {
            this.showValidationError("invalidCCExpiry",
                                     "Invalid Credit Card Expiry Date",
                                     "invalidCCExpiryText",
                                     "Please correct your credit card expiration date.\n" +
                                     "It is invalid.");
            return false;
        }
        if (!KartUtils.isValidEmailList(this.getEmail(), true))
        {
            this.showValidationError("invalidEmail",
                                     "Invalid Email Address",
                                     "invalidEmailText",
                                     "Please check your email address entry.\n" +
                                     "It appears to be invalid.");
            return false;
        }
        if (!KartUtils.isAcceptedCard(this.getCardNumber()))
        {
            this.showValidationError("invalidCCNumber",
                                     "Invalid Credit Card Number",
                                     "invalidCCNumberText",
                                     "Please check your credit card number entry.\n" +
                                     "It appears to be invalid.");
            return false;
        }
        // The security ID is checked against the card type stored by onCardTypeChanged, not
        // against the card number.
        if (!KartUtils.isValidPair(this.getSecurityId(), this.order.getCardType()))
        {
            this.showValidationError("invalidCCSecurityID",
                                     "Invalid Credit Card Security ID",
                                     "invalidCCSecurityIDText",
                                     "Please check your credit card security ID entry.\n" +
                                     "It appears to be invalid.");
            return false;
        }
        if (this.order.isCcZipRequired())
        {
            if (!KartUtils.isValidZip(this.getZip(), this.order.getCountry()))
            {
                this.showValidationError("invalidCCZipcode",
                                         "Invalid Credit Card Zipcode",
                                         "invalidCCZipcodeText",
                                         "Please check your credit card zipcode entry.\n" +
                                         "It appears to be invalid.");
                return false;
            }
        }
        // Any receipt other than "none" needs the address form's zip, checked against the same
        // country.
        if (this.hasReceiptZip())
        {
            if (!KartUtils.isValidZip(this.formFiller.getZip(), this.order.getCountry()))
            {
                this.showValidationError("invalidReceiptZipcode",
                                         "invalidReceiptZipcode",
                                         "invalidReceiptZipcodeText",
                                         "invalidReceiptZipcodeText");
                return false;
            }
        }
        return true;
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. A card expiring in the current month is
     * accepted: in month 5 of year Y, 05/Y passes, 04/Y fails and any month of Y+1 passes. A month
     * or year that fails to parse comes back as -1; a year of -1 is always rejected.
     */
    private boolean isExpiryValid()
    {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int expiryMonth = this.getExpiryMonth();
        int expiryYear = this.getExpiryYear();
        if (expiryYear < currentYear)
        {
            return false;
        }
        else if (expiryYear > currentYear)
        {
            return true;
        }
        else if (expiryMonth < currentMonth)
        {
            return false;
        }
        return true;
    }

    /**
     * Fills the member-state box from the order's getProductNames list; saveVatInput maps the
     * chosen entry back through findValue.
     */
    private void refreshMemberStateBox()
    {
        String savedCmd = this.memberStateBox.getActionCommand();
        this.memberStateBox.setActionCommand(IGNORE_COMMAND);
        this.memberStateBox.removeAllItems();
        String[] allProducts = this.order.getProductNames();
        for (int i = 0; i < allProducts.length; i++)
        {
            this.memberStateBox.addItem(allProducts[i]);
        }
        this.memberStateBox.setActionCommand(savedCmd);
    }

    /**
     * Builds the VAT dialog body: a prompt line from the order, then a two-column grid with the
     * VAT number field and the member-state box. It runs once and its components are kept for
     * later dialogs.
     */
    private void buildVatPanel()
    {
        // Instantiate a layout manager that wraps panels:
        final WrappingGridLayout wrapLayout =
            new WrappingGridLayout();
        // Build the prompt portion of the panel...
        JPanel promptPanel = new JPanel(new BorderLayout());
        promptPanel.setBorder(new EmptyBorder(5, 0, 10, 0));
        promptPanel.add("South", new JLabel(this.order.getTaxInfoPrompt() + ":",
                                            SwingConstants.LEFT));
        // Create the panel components...
        this.vatNumberLabel = new JLabel(this.order.getVatNumberLabel() + ":");
        this.vatNumberField = new JTextField(FIELD_COLUMNS);
        this.memberStateLabel =
            new JLabel(
                this.context.translate("vatMemberState", "Member State") + ":");
        this.memberStateBox = new JComboBox();
        this.refreshMemberStateBox();
        // Build the inner panel...
        JPanel innerPanel = new JPanel(wrapLayout);
        innerPanel.setBorder(this.createPanelBorder());
        wrapLayout.startGrid(innerPanel, 2);
        wrapLayout.setInsets(3, 2, 3, 2);
        wrapLayout.addComponent(this.vatNumberLabel);
        wrapLayout.addComponentAtEnd(this.vatNumberField);
        wrapLayout.addComponent(this.memberStateLabel);
        wrapLayout.addComponentAtEnd(this.memberStateBox);
        this.vatPanel = new JPanel(new BorderLayout());
        this.vatPanel.add("North", promptPanel);
        this.vatPanel.add("Center", innerPanel);
    }

    /**
     * The member state is preselected from findProductName only while the order has no tax sheet
     * title. Confirming saves the input, but the exemption is kept only if the order then has both
     * an alternate country and a tax sheet title; otherwise, and on Cancel, the box is unchecked
     * and the exemption cleared. The totals are redrawn in every case.
     */
    private void showVatDialog()
    {
        if (this.vatPanel == null)
        {
            this.buildVatPanel();
        }
        if (this.order.getTaxSheetTitle() == null)
        {
            String selectProduct = this.order.findProductName();
            if (selectProduct != null)
            {
                this.memberStateBox.setSelectedItem(selectProduct);
            }
        }
        // Popup the VAT dialog...
        final String[] options =
            {this.context.translate("continue", "Continue"),
             this.context.translate("cancel", "Cancel")};
        // message, title, optionType, messageType, icon, options, initialValue
        int choice =
            JOptionPane.showOptionDialog(
                this, this.vatPanel, this.order.getTaxInfoPrompt(),
                JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                options, options[0]);
        if (choice == JOptionPane.YES_OPTION)
        {
            this.saveVatInput();
            // Check to see if something went wrong...
            if (this.order.getAlternateCountry() == null ||
                this.order.getTaxSheetTitle() == null)
            {
                this.taxExemptCheck.setSelected(false);
                this.order.setTaxExempt(false); // Make sure!
            }
        }
        else
        {
            this.taxExemptCheck.setSelected(false);
            this.order.setTaxExempt(false); // Make sure!
        }
        this.refreshTotals();
    }

    /**
     * The displayed member state goes through findValue before being stored as the alternate
     * country. A blank or whitespace-only VAT number is stored as null, not as empty text.
     */
    private void saveVatInput()
    {
        // Country selection
        String countryName = ((String)this.memberStateBox.getSelectedItem());
        countryName = this.order.findValue(countryName);
        this.order.setAlternateCountry(countryName);
        // Tax label/number
        String taxIn = this.vatNumberField.getText();
        if (taxIn == null || taxIn.trim().length() == 0)
        {
            this.order.setLabel(null);
        }
        else
        {
            this.order.setLabel(taxIn);
        }
    }

    /**
     * Reports the order's tax-exempt flag, which the check box and the VAT dialog set.
     */
    boolean isVatEnabled()
    {
        return this.order.isTaxExempt();
    }

    /**
     * Returns the single name field's text, which is the full name when keepAlive is off.
     */
    String getFirstName()
    {
        return this.nameField.getText();
    }

    /**
     * Null when keepAlive is off, because no last name field exists then.
     */
    String getLastName()
    {
        return this.settings.keepAlive
            ? this.lastNameField.getText() : null;
    }

    String getEmail()
    {
        return this.emailField.getText();
    }

    /**
     * vatNumberField is null until buildVatPanel has run on the first VAT dialog.
     */
    String getVatNumber()
    {
        return this.vatNumberField.getText();
    }

    /**
     * True for any non-null receipt type other than "none", which is when the address form's zip
     * must be valid.
     */
    boolean hasReceiptZip()
    {
        String type = this.order.getReceiptType();
        if (type != null && !type.equals("none"))
        {
            return true;
        }
        return false;
    }

    AddressFormPanel getFormFiller()
    {
        return this.formFiller;
    }

    String getCardNumber()
    {
        return this.cardNumberField.getText();
    }

    String getSecurityId()
    {
        return this.securityIdField.getText();
    }

    /**
     * "07" loses its leading zero and parses as 7; "10" is unchanged. A null selection, or a
     * string made only of zeros, throws inside the try and gives -1.
     */
    int getExpiryMonth()
    {
        try
        {
            String monthString = ((String)this.monthBox.getSelectedItem());
            while (monthString.charAt(0) == '0')
            {
                monthString = monthString.substring(1, monthString.length());
            }
            return Integer.parseInt(monthString);
        }
        catch (final Exception e)
        {
            return -1;
        }
    }

    /**
     * Returns -1 when nothing is selected or the item is not a number.
     */
    int getExpiryYear()
    {
        try
        {
            return Integer.parseInt((String)this.yearBox.getSelectedItem());
        }
        catch (final Exception e)
        {
            return -1;
        }
    }

    /**
     * Null when the order does not require a card zip, even if the disabled field still holds
     * text.
     */
    String getZip()
    {
        if (this.order.isCcZipRequired())
        {
            return this.zipField.getText();
        }
        else
        {
            return null;
        }
    }

    /**
     * Selects the receipt shown for the "none" type; if the order has no display name for it, the
     * box is left as it is.
     */
    void selectPostcard()
    {
        String displayName = this.order.lookupReceiptName("none");
        if (displayName != null)
        {
            this.receiptBox.setSelectedItem(displayName);
        }
    }
}
