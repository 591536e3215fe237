/*
 * Shows the startup window with a progress bar, reuses the same window as the About box, and
 * enforces a trial period for an unregistered copy. setTTData, and optionally setScreenSize, must
 * fill the static data before getInstance builds the single instance. The constructor reads the
 * registration state and shows either the registered or the unregistered card. The caller advances
 * the bar with incrementProgress and then calls enableOk; after that, OK, closing the window or a
 * purchase choice either exits or opens the main screen. The trial age comes from an install date
 * stored in the Windows registry, or from a file's modification time on other systems, and the
 * shared isExpired flag gates isOkToProceed.
 */
package com.jalrilia.ttdesk;

import Native.System.Win32.Registry.Simple;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJFileUtils;
import com.lorrofen.checkout.KrmException;
import com.lorrofen.checkout.KrmInitStringMaker;
import com.lorrofen.checkout.KrmListener;
import com.lorrofen.checkout.KrmLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * As an MRJAboutHandler, this window is also shown by handleAbout, the callback that interface
 * defines for the About menu.
 */
final
class SplashScreen extends JWindow
	implements MRJAboutHandler
	{
	static final int INITIAL_WIDTH = 460;
	static final int INITIAL_HEIGHT = 500;
	static final String VERSION = "3.5.7";
	static final int VERSION_INT = 30507;
    /**
     * Shared expiry flag. makeUnregisteredPanel, which is built for every copy, writes it, and the
     * constructor writes it again for an unregistered copy. isOkToProceed ignores it once the copy
     * is registered.
     */
    static boolean isExpired = false;
    static final int TRIAL_PERIOD_DAYS = 30;
    private static final int PRICE = 45;
    /**
     * This one name serves two uses: the marker file name in the Mac preferences folder, and the
     * registry value name that holds the install date on Windows.
     */
    private static final String MAC_COPY_PROT_FILE = "XIPJ20";
    /**
     * Registry key under which the first-run date is stored. Its existence decides whether a date
     * is read or written.
     */
    private static final String WIN_REGISTRY_KEY_NAME =
        "Software\\Inertron\\" + InerTrak.APPLICATION_NAME;
    /**
     * Card keys must be identical when a card is added to cardPanel and when myCardLayout shows
     * it; a mismatch just leaves the current card showing.
     */
    private static final String UNREGISTERED_CARD_NAME = "def";
    private static final String REGISTERED_CARD_NAME = "ghi";
    private static final String LITE_ABOUT_CARD_NAME = "jkl";
    private final Dimension bigVertSpace = new Dimension(0, 16);
    private final Dimension smallVertSpace = new Dimension(0, 10);
    private JFrame parentFrame = null;
	private JPanel cardPanel;
	private CardLayout myCardLayout = new CardLayout();
    private JProgressBar progressBar;
    /**
     * Starts at the bar minimum of 1. Each incrementProgress adds one before applying it, so the
     * first call sets 2. After 19 calls the bar is full, and later values are clamped to 20 by the
     * bar's model.
     */
    private int progressValue = 1;
    private static final int PROGRESS_BAR_MAX_VALUE = 20;
    private JButton bOk = null;
    private JButton bPurchase = null;
    private JButton bGotoRegScreen = null;
    private JTextField tfUserName;
    /**
     * Set by handleAbout and never cleared here. When it is true, doOk only hides the window, and
     * the flag is also passed on to RegistrationScreen.
     */
    private boolean calledFromAbout = false;
    private int numWrongCodes = 0;
    /**
     * Static state shared by the instance and the static helpers; setTTData must run first,
     * because the constructor and makeIconLabel read it.
     */
    private static TimeTrackerData ttData = null;
    private static TimeTrackerProperties ttProps = null;
    private static Dimension screenSize = null;
    private static SplashScreen myInstance = null;
    /**
     * Closing the window takes the same doOk path as the OK button, so an expired unregistered
     * copy exits either way.
     */
    private WindowListener closeListener = new WindowAdapter() {
        public void windowClosing(WindowEvent e)
            {
            try
                {
                doOk();
                }
            catch (Throwable th)
                {
                // Errors from each listener are logged under its own short tag instead of being
                // thrown out of the event thread.
                InerTrak.logMajorError(th, "SS.cL", SplashScreen.this);
                }
            }
        };
    private ActionListener okListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            try
                {
                doOk();
                }
            catch (Throwable th)
                {
                InerTrak.logMajorError(th, "SS.oL", SplashScreen.this);
                }
            }
        };
    private ActionListener purchaseListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            try
                {
                showPurchaseChoiceDialog();
                }
            catch (Throwable th)
                {
                InerTrak.logMajorError(th, "SS.pL", SplashScreen.this);
                }
            }
        };
    private ActionListener gotoRegScreenListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            try
                {
                // The splash window is hidden and handed over, with the data, the screen size and
                // the About flag, to the registration screen, which gets the singleton so it can
                // return to it.
                myInstance.setVisible(false);
                new RegistrationScreen(myInstance, ttData, screenSize, calledFromAbout);
                }
            catch (Throwable th)
                {
                InerTrak.logMajorError(th, "SS.eRCL", SplashScreen.this);
                }
            }
        };

    /**
     * The wait cursor stays until enableOk restores the default one. A registered copy has its OK
     * button hidden, since the startup flow moves on without it; handleAbout shows it again.
     */
    private SplashScreen()
        {
        addWindowListener(closeListener);
        initComponents();
        setCursor(InerTrak.WAIT_CURSOR);
        if (ttProps.isRegistered())
            {
            bOk.setVisible(false);
            myCardLayout.show(cardPanel, REGISTERED_CARD_NAME);
            }
        else
            {
            myCardLayout.show(cardPanel, UNREGISTERED_CARD_NAME);
            // Elapsed days are fetched again here. For example, 31 days sets the flag, while
            // exactly 30 days still counts as inside the trial.
            isExpired = getElapsedDays() > TRIAL_PERIOD_DAYS;
            if (!isExpired)
                {
                // An expired copy keeps the " OK " label, and clicking it exits in doOk.
                bOk.setText("Continue Evaluation");
                }
            }
        }

        /**
         * Throws NullPointerException on a null argument, because getProperties is called at once.
         */
        static void setTTData(TimeTrackerData data)
            {
            ttData = data;
            ttProps = ttData.getProperties();
            }

        /**
         * Optional. If it is left null, initComponents places the window at a fixed position
         * instead of centering it.
         */
        static void setScreenSize(Dimension size)
            {
            screenSize = size;
            }

        /**
         * Lazy singleton: the frame argument is applied only when the instance is first created,
         * and later calls ignore it.
         */
        static SplashScreen getInstance(JFrame frame)
            {
            if (myInstance == null)
                {
                myInstance = new SplashScreen();
                myInstance.setParentFrame(frame);
                }
            return myInstance;
            }

        /**
         * These only switch the visible card; button visibility and the expiry flag are left as
         * they are.
         */
        void showRegistered()
            {
            myCardLayout.show(cardPanel, REGISTERED_CARD_NAME);
            }

        void showUnregistered()
            {
            myCardLayout.show(cardPanel, UNREGISTERED_CARD_NAME);
            }

    private void initComponents()
        {
        setSize(new Dimension(INITIAL_WIDTH, INITIAL_HEIGHT));
        // With a screen size given, the window is centered and then raised 100 pixels. For
        // example, a 1280x1024 screen and a 460x500 window give x = 640 - 230 = 410 and y = 512 -
        // 250 - 100 = 162.
        if (screenSize == null)
            {
            setLocation(new Point(60, 40));
            }
        else
            {
            int parentXCenter = screenSize.width / 2;
            int parentYCenter = screenSize.height / 2;
            setLocation(new Point(parentXCenter - getWidth() / 2,
                parentYCenter - getHeight() / 2 - 100));
            }
        bOk = new JButton(" OK ");
        // Stays disabled until enableOk, so the user cannot leave before loading has finished.
        bOk.setEnabled(false);
        bOk.addActionListener(okListener);
        JPanel buttonPanel = new JPanel(new java.awt.FlowLayout());
        buttonPanel.setBackground(Color.white);
        buttonPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
        buttonPanel.add(bOk);
        cardPanel = new JPanel(myCardLayout);
        // Both cards are always built, so makeUnregisteredPanel's expiry check runs even for a
        // registered copy.
        cardPanel.add(makeUnregisteredPanel(), UNREGISTERED_CARD_NAME);
        cardPanel.add(makeRegisteredPanel(), REGISTERED_CARD_NAME);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new LineBorder(Color.black));
        mainPanel.add(makeTopPanel(), BorderLayout.NORTH);
        mainPanel.add(cardPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        }

    private JPanel makeTopPanel()
        {
        JPanel mainPanel = new JPanel();

        mainPanel.setBackground(Color.white);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(Box.createRigidArea(smallVertSpace));

        mainPanel.add(makeBoldLabel(
            InerTrak.APPLICATION_NAME + " " + VERSION, 36, LabelLink.DARK_BLUE));
        mainPanel.add(makeIconLabel("InerTrak_icon_globe.png"));

        progressBar =
            new JProgressBar(1, PROGRESS_BAR_MAX_VALUE);
        // Zero is below the minimum of 1, so the model clamps it and the bar starts at 1.
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setOpaque(false);
        progressPanel.setBackground(Color.white);
        // The 100-pixel side insets leave the bar about 260 pixels wide in the 460-pixel window.
        progressPanel.setBorder(new EmptyBorder(0, 100, 0, 100));
        progressPanel.add(progressBar, BorderLayout.CENTER);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(progressPanel);
        return mainPanel;
        }

    private JPanel makeUnregisteredPanel()
        {
        JPanel middlePanel = new JPanel(new GridLayout(0, 1, 0, 0));
        middlePanel.setBackground(Color.white);

        middlePanel.add(makeLabel(
            "The purchase price of this software is US$" + PRICE, 12));
        middlePanel.add(makeLabel(
            "You may use it for up to " + TRIAL_PERIOD_DAYS +
                " days for evaluation purposes.", 12));
        // The remaining days are derived from this count: 12 elapsed days show "18 days left", and
        // 30 show "0 days left" without expiring.
        int elapsedDays = getElapsedDays();
        if (elapsedDays > TRIAL_PERIOD_DAYS)
            {
            isExpired = true;
            middlePanel.add(makeBoldLabel(
                "Your evaluation period has expired.", 12, Color.red));
            middlePanel.add(makeLabel(
                "You must purchase to continue to use this software.", 12, Color.red));
            }
        else
            {
            middlePanel.add(makeLabel(
                "You have " + (TRIAL_PERIOD_DAYS - elapsedDays) +
                " days left in your evaluation period.", 12, Color.red));
            // The top gap is added only in the not-expired case, where the text is one line
            // shorter.
            middlePanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            }
        JLabel lName = makeLabel("User Name:", 12, SwingConstants.RIGHT);

        JPanel userNamePanel = new JPanel(new FlowLayout());
        userNamePanel.setBackground(Color.white);
        userNamePanel.add(lName);

        // An empty or null stored name gives an editable field. Otherwise the name is shown in
        // quotes and tfUserName stays null, so any reader of that field must check for null.
        if (ttProps.getUserName() == null || ttProps.getUserName().length() == 0)
            {
            tfUserName = new JTextField(50);
            tfUserName.setEditable(true);
            userNamePanel.add(tfUserName);
            }
        else
            {
            tfUserName = null;
            JLabel lUserName = new JLabel("\"" + ttProps.getUserName() + "\"",
                SwingConstants.LEFT);
            lUserName.setFont(new Font("SansSerif", Font.PLAIN, 12));
            userNamePanel.add(lUserName);
            }

        middlePanel.add(userNamePanel);
        bPurchase = new JButton("Purchase Now...");
        bPurchase.addActionListener(purchaseListener);
        // Both purchase buttons stay disabled until enableOk, just like OK.
        bPurchase.setEnabled(false);
        bGotoRegScreen = new JButton("Enter Registration Code...");
        bGotoRegScreen.addActionListener(gotoRegScreenListener);
        bGotoRegScreen.setEnabled(false);
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(bPurchase);
        buttonPanel.add(bGotoRegScreen);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.white);
        mainPanel.add(middlePanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        return mainPanel;
        }

    /**
     * Builds the card shown once registered: a heading and a clickable link, held at the top of
     * the card.
     */
    private JPanel makeRegisteredPanel()
        {
        JPanel midPanel = new JPanel();
        midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
        midPanel.setOpaque(false);
        midPanel.setBackground(Color.white);
        midPanel.setBorder(new EmptyBorder(20, 0, 20, 0));
        midPanel.add(Box.createRigidArea(bigVertSpace));
        midPanel.add(makeLabel("Registered", 14, LabelLink.DARK_BLUE));
        midPanel.add(Box.createRigidArea(bigVertSpace));
        JLabel lInerTrakLink = new LabelLink("www.vendor.example/tracker");
        JPanel linkPanel = new JPanel();
        linkPanel.setOpaque(false);
        linkPanel.add(lInerTrakLink);
        midPanel.add(linkPanel);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.white);
        mainPanel.add(midPanel, BorderLayout.NORTH);
        return mainPanel;
        }

    private JPanel makeLiteAboutPanel()
        {
        JPanel midPanel = new JPanel();
        midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
        midPanel.setOpaque(false);
        midPanel.setBackground(Color.white);
        midPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        midPanel.add(Box.createRigidArea(bigVertSpace));
        JTextArea msgArea = new JTextArea(1, 40);
        msgArea.setText(
            "InerTrakConnect is provided free of charge as a companion to " +
                "the InerTrak app for the iPhone/iPad, or the PicoTrak " +
                "app for PalmOS. You can use it to backup your data, " +
                "view it, print it, or make invoices. You cannot add to or " +
                "change the data. For the full-featured InerTrak desktop " +
                "app, please visit:");
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        msgArea.setEditable(false);
        msgArea.setFont(InerTrak.HEADER_FONT12);
        JPanel msgPanel = new JPanel(new BorderLayout());
        msgPanel.add(msgArea, BorderLayout.CENTER);
        midPanel.add(msgPanel);
        JLabel lInerTrakLink = new LabelLink("www.vendor.example/tracker");
        JPanel linkPanel = new JPanel();
        linkPanel.setOpaque(false);
        linkPanel.add(lInerTrakLink);
        midPanel.add(linkPanel);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.white);
        mainPanel.add(midPanel, BorderLayout.NORTH);
        return mainPanel;
        }

    void setParentFrame(JFrame frame)
        {
        parentFrame = frame;
        }

    /**
     * Advances the bar by one step; the message argument does not affect the display.
     */
    void incrementProgress(String msg)
        {
        progressValue++;
        progressBar.setValue(progressValue);
        }

    /**
     * Centers on the parent's bounds. For example, a parent at (100,50) of size 800x600 has its
     * center at (500,350), so a 460x500 window goes to (270,100).
     */
    private void centerOnParent(Container parent)
        {
        Point parentLoc = parent.getLocation();
        Dimension parentSize = parent.getSize();
        int parentXCenter = parentLoc.x + parentSize.width / 2;
        int parentYCenter = parentLoc.y + parentSize.height / 2;
        setLocation(new Point(parentXCenter - getWidth() / 2,
            parentYCenter - getHeight() / 2));
        }

        /**
         * Marks the About path, so that OK later only hides the window. It hides the bar, enables
         * the buttons, and shows OK, which the constructor hides for registered copies.
         */
        public void handleAbout()
            {
            calledFromAbout = true;
            if (parentFrame != null)
                {
                centerOnParent(parentFrame);
                }
            if (progressBar != null)
                {
                progressBar.setVisible(false);
                progressBar.setValue(0);
                }
            enableOk();
            setVisible(true);
            bOk.setVisible(true);
            repaint();
            }

        /**
         * Hiding also empties and hides the bar. Showing does not bring the bar back, so after the
         * first hide it stays hidden on later showings.
         */
        public void setVisible(boolean v)
            {
            super.setVisible(v);
            if (progressBar != null && !v)
                {
                progressBar.setValue(0);
                progressBar.setVisible(false);
                }
            }

        /**
         * A registered copy may always proceed; an unregistered one may proceed only while
         * isExpired is false.
         */
        static boolean isOkToProceed()
            {
            return ttProps.isRegistered() || !isExpired;
            }

        /**
         * Reapplies the current look and feel to the singleton, if it has been built; any failure
         * is only logged.
         */
        static void updateLaf()
            {
            try
                {
                if (myInstance != null)
                    {
                    SwingUtilities.updateComponentTreeUI(myInstance);
                    }
                }
            catch (Exception e)
                {
                MainFrame.debugOut(
                    "exception caught in SplashScreen.updateLaf:" + e);
                }
            }

    /**
     * The splash window is hidden first, so every outcome below ends in either exit or the main
     * screen.
     */
    private void showPurchaseChoiceDialog()
        throws Exception
        {
        setVisible(false);

        final int PURCHASE_DIRECT = 0;
        final int GOTO_WEB = 1;

        String [] options = new String [3];
        options[PURCHASE_DIRECT] = "Purchase Directly";
        options[GOTO_WEB] = "Go to Web Site";
        options[2] = "Cancel";

        String msg =
            "If you are connected to the Internet, you can purchase " + InerTrak.APPLICATION_NAME + "   \n" +
            "directly from the Kagi store with your credit card. All you need\n" +
            "to do is fill out one simple form and this copy of " + InerTrak.APPLICATION_NAME + "   \n" +
            "will be instantly registered.\n" +
            "Alternatively, you can purchase from the Kagi store Web site at\n" +
            "http://order.lorrofen.com/cgi-bin/store.cgi?storeID=VENDOR_ID&&\n" +
            "and your registration number will be emailed to you within\n" +
            "24 hours.\n\n";

        // The dialog is owned by the main frame, not by the hidden splash window. The return value
        // is the index of the chosen option.
        int retVal = JOptionPane.showOptionDialog(MainFrame.getFrame(), msg,
            "Purchase Options",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, options, options[0]);

        // Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which falls through to the
        // final branch and exits just like Cancel.
        if (retVal == PURCHASE_DIRECT)
            {
            doKrmPurchase();
            }
        else if (retVal == GOTO_WEB)
            {
            bringUserToPurchasePage();
            // Going to the web site exits only when the trial has expired; otherwise the
            // application keeps running in its main window.
            if (isExpired)
                {
                InerTrak.myExit();
                }
            else
                {
                InerTrak.showMainScreen();
                }
            }
        else
            {
            // Cancel
            InerTrak.myExit();
            }
        }

    /**
     * Callback given to the purchase loader; onStart does nothing and only completion matters.
     */
    private class krmListener implements KrmListener
        {
        public void onStart(){}

        /**
         * Either of two status codes counts as a completed purchase. Any other status exits an
         * expired copy and returns an unexpired one to the main screen.
         */
        public void onComplete(int krmStatus, KrmException exp)
            {
            // Purchase completed
            if (krmStatus == 5000
                  || krmStatus == 3000)
                {
                // Registers the copy and returns the number that the thank-you message shows.
                String regCode = ttProps.doAutoRegister();

                myCardLayout.show(cardPanel, REGISTERED_CARD_NAME);

                MainFrame.showMessage(null,
                    "Your purchase was successful, " + InerTrak.APPLICATION_NAME +
                        " is now registered.\n" +
                        "For your records, your registration number is " + regCode,
                    "Thank You");
                InerTrak.showMainScreen();
                }
            else if (isExpired)
                {
                InerTrak.myExit();
                }
            else
                {
                InerTrak.showMainScreen();
                }
            }
        }

    /**
     * Hides the window and starts the purchase flow, passing ids and the price to the loader; the
     * next step happens only through krmListener.onComplete.
     */
    private void doKrmPurchase()
        {
        setVisible(false);

        KrmInitStringMaker initMaker = new KrmInitStringMaker();
        initMaker.setProductDbName("PRODUCT_DB_NAME");
        initMaker.setVendorId("VENDOR_ID");
        initMaker.addDisplayName("en", InerTrak.APPLICATION_NAME);
        // The price string is built from PRICE, so 45 becomes "45.00".
        initMaker.addPrice("USD", PRICE + ".00");
        try
            {
            KrmLoader kml = new KrmLoader(initMaker.build(), new krmListener());

            // Set true if a dialog is desired...false if not
            kml.setLogging(true);

            // The registration number is shown by this class's own message in onComplete
            // instead.
            kml.setSecure(false);

            kml.start2();
            }
        catch (KrmException e)
            {
            // If the loader fails to start, the exception is only printed and the splash window
            // stays hidden.
            System.out.println("Exception in doKrmPurchase");
            e.printStackTrace(System.out);
            }
        }

    /**
     * The user name goes to the clipboard if possible, and the message text depends on whether
     * that worked. The message is shown first, then the store page is opened in a browser.
     */
    private void bringUserToPurchasePage()
        throws Exception
        {
        String clipboardMsg = null;
        if (InerTrak.putOnClipboard(ttProps.getUserName()))
             {
             clipboardMsg =
                 "For your convenience, it has been put onto your clipboard.\n" +
                 "You can use the \"Paste\" command to put it into the\n" +
                 InerTrak.APPLICATION_NAME + " \"User Name\" box on the purchase form.\n";
             }
        else
             {
             clipboardMsg =
                 "Please be careful to type it exactly as you see it here\n" +
                 "(without the quotes), including spaces and upper/lower case letters.\n";
             }
        MainFrame.showMessage(this,
            "In a moment, a browser window will open to the\n" +
            "Kagi purchase page for all Example Software.\n" +
            "You may need to scroll down to find " + InerTrak.APPLICATION_NAME + ".\n\n" +
            "Here is the user name that you need to use when\n" +
            "purchasing: \"" + ttProps.getUserName() + "\".\n" +
            clipboardMsg,
            "Purchasing Information");
        BrowserControl.openURL("http://order.lorrofen.com/cgi-bin/store.cgi?storeID=VENDOR_ID&&");
        }

    /**
     * On first run there is no key, so today's date is stored and 0 is returned, which starts the
     * trial. Later runs subtract the stored date from now. Any failure in reading, parsing or
     * writing also returns 0.
     */
    private int getElapsedDaysOnWindows()
        {
        try
            {
            Simple winReg = new Simple();
            // The leading 3 selects the registry root, and the same value is used for both the
            // read and the write.
            if (winReg.isKeyExist(3, WIN_REGISTRY_KEY_NAME))
                {
                MainFrame.debugOut("getElapsedDaysOnWindows: key exists");
                String installDateStr = (String) winReg.getRegistryValue(
                    3, WIN_REGISTRY_KEY_NAME,
                    MAC_COPY_PROT_FILE);
                Date installDate = TimeMgmt.ymdStringToDate(installDateStr);
                long elapsedTime = System.currentTimeMillis() - installDate.getTime();
                // The division truncates toward zero: 1000*60*60*24 = 86,400,000 ms per day, so 45
                // days and 23 hours counts as 45.
                return (int) (elapsedTime / (1000 * 60 * 60 * 24));
                }
            // Save the current date as part of the installation
            String curDate = TimeMgmt.dateToYmdString(new Date());
            winReg.setRegistryValue(3, WIN_REGISTRY_KEY_NAME,
                MAC_COPY_PROT_FILE, curDate);
            return 0;
            }
        catch (Throwable e)
            {
            MainFrame.debugOut("getElapsedDaysOnWindows: caught exception: " + e);
            return 0;
            }
        }

    /**
     * Get the number of days since the application was installed on
     * the user's machine.
     */
    private int getElapsedDays()
        {
        // On Windows, only the registry date is used and no file is checked.
        if (InerTrak.IS_WINDOWS)
            {
            return getElapsedDaysOnWindows();
            }

        // Mac and Linux
        String filePath =
            InerTrak.getProgFileDir() + File.separator + "InerTrak";

        // On Mac, the age of a marker file in the Preferences folder is used
        if (InerTrak.IS_MAC)
            {
            try
                {
                File prefsFolder =
                    MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType);
                filePath = prefsFolder.getAbsolutePath();
                if (!filePath.endsWith(File.separator))
                    {
                    filePath += File.separator;
                    }
                filePath += MAC_COPY_PROT_FILE;
                File testFile = new File(filePath);
                // The one-byte marker is written only when it is missing, so its modification time
                // keeps the first-run moment. A file error returns 0.
                if (!testFile.exists())
                    {
                    FileOutputStream fos = new FileOutputStream(testFile);
                    fos.write(1);
                    fos.close();
                    }
                }
                catch (FileNotFoundException fnf)
                    {
                    return 0;
                    }
                catch (IOException fnf)
                    {
                    return 0;
                    }
            }
        else
            {
            // Any non-Windows, non-Mac system measures the age of the program's jar file.
            filePath += ".jar";
            }

        File myFile = new File(filePath);
        // File.lastModified returns 0 for a missing file, so the count becomes days since the
        // epoch, far past the trial.
        long elapsedTime = System.currentTimeMillis() - myFile.lastModified();
        return (int) (elapsedTime / (1000 * 60 * 60 * 24));
        }

    /**
     * Needs setTTData first, since the icon is loaded through ttData.
     */
    static JLabel makeIconLabel(String iconFile)
        {
        JLabel label = new JLabel(ttData.loadIcon(iconFile));
        label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        return label;
        }

    static JLabel makeLabel(String text, int fontSize)
        {
        return makeLabel(text, fontSize, null, SwingConstants.CENTER, false);
        }

    static JLabel makeLabel(String text, int fontSize, int horizontalAlignment)
        {
        return makeLabel(text, fontSize, null, horizontalAlignment, false);
        }

    private static JLabel makeLabel(String text, int fontSize, Color color)
        {
        return makeLabel(text, fontSize, color, SwingConstants.CENTER, false);
        }

    /**
     * Only LEFT alignment gives a left X alignment; every other value, RIGHT included, is centered
     * inside a BoxLayout. A null color falls back to black, and a font size of 0 or less keeps the
     * default font.
     */
    private static JLabel makeLabel(String text, int fontSize, Color color,
        int horizontalAlignment, boolean makeBold)
        {
        JLabel label = new JLabel(text, horizontalAlignment);

        if (horizontalAlignment == SwingConstants.LEFT)
            {
            label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            }
        else
            {
            label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
            }
        if (color == null)
            {
            label.setForeground(Color.black);
            }
        else
            {
            label.setForeground(color);
            }
        if (makeBold)
            {
            if (fontSize > 0) label.setFont(new Font("SansSerif", Font.BOLD, fontSize));
            }
        else
            {
            if (fontSize > 0) label.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
            }
        return label;
        }

    static JLabel makeBoldLabel(String text, int fontSize, Color color)
        {
        return makeLabel(text, fontSize, color, SwingConstants.CENTER, true);
        }

    /**
     * Restores the cursor, fills the bar to its maximum, and enables whichever of the three
     * buttons exist.
     */
    void enableOk()
        {
        setCursor(InerTrak.DEFAULT_CURSOR);
        progressBar.setValue(PROGRESS_BAR_MAX_VALUE);
        if (bOk != null) bOk.setEnabled(true);
        if (bGotoRegScreen != null) bGotoRegScreen.setEnabled(true);
        if (bPurchase != null) bPurchase.setEnabled(true);
        }

    /**
     * An unregistered, expired copy exits at this point. Otherwise the window is hidden, and the
     * main screen opens only when the window was not reached through About.
     */
    private void doOk()
        {
        if (!ttProps.isRegistered() && isExpired)
            {
            InerTrak.myExit();
            }

        setVisible(false);
        if (!calledFromAbout)
            {
            InerTrak.showMainScreen();
            }
        }
	}
