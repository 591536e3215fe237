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
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Trial/registration splash window, one instance per run. initialize() must run before
 * getInstance(), because the constructor reads the static properties.
 */
final class EvaluationWindow extends JWindow implements MRJAboutHandler {

	static final int WINDOW_WIDTH = 460;

	static final int WINDOW_HEIGHT = 500;

	static final String VERSION = "3.5.1";

	static final int VERSION_CODE = 30501;

	static final int EVAL_DAYS = 30;

	/**
	 * Static so canRun() can read it without the instance. Set by both createEvaluationPanel() and
	 * the constructor, so reading it is only meaningful after getInstance().
	 */
	static boolean expired = false;

	private static final int PRICE = 80;

	private static final String DATA_KEY = "XIPJ21";

	private static final String REGISTRY_KEY = "Software\\Inertron\\"
			+ InerTrak.APPLICATION_NAME;

	private static final String CARD_EVALUATION = "def";

	private static final String CARD_REGISTERED = "ghi";

	private final Dimension largeSpacer = new Dimension(0, 16);

	private final Dimension smallSpacer = new Dimension(0, 10);

	// The owning frame -- typically the main frame
	private JFrame owner = null;

	// Contains everything except for the header description and progress
	// bar.
	private JPanel cards;

	// This controls which of the desired main panels to display.
	private CardLayout cardLayout = new CardLayout();

	// To display what we're checking for
	private JProgressBar progressBar;

	private int progress = 1;

	private final static int PROGRESS_MAX = 20;

	// "OK" button
	private JButton okButton = null;

	// "Purchase Now..." button
	private JButton purchaseButton = null;

	// "Enter Registration Code..." button
	private JButton registerButton = null;

	// If there is no available user name, then we need a place
	// to put one if the user is going to do some evaluating.
	private JTextField userNameField;

	// Set when the evaluation window was forced explicitly by the user.
	private boolean aboutRequested = false;

	private int pendingCount = 0;

	// Need these two static variables when everything is queried via the
	// singleton instance.
	private static TimeTrackerData product = null;

	private static TimeTrackerProperties properties = null;

	// Size of the primary application window, so we can center over it.
	private static Dimension parentSize = null;

	/**
	 * Created lazily by getInstance(). registerListener reaches the window through this field, not
	 * through this.
	 */
	private static EvaluationWindow instance = null;

	// Called when the user requests to close the window directly
	// by using the window control menu (automatically created window
	// decorations). Allow the app to exit if the evaluation period has
	// expired.
	private WindowListener closeListener = new CloseListener(this);

	private ActionListener okListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			try {
				dismiss();
			} catch (Throwable tr) {
				InerTrak.logMajorError(tr, "SS.oL",
						EvaluationWindow.this);
			}
		}
	};

	private ActionListener purchaseListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			try {
				showPurchaseOptions();
			} catch (Throwable tr) {
				InerTrak.logMajorError(tr, "SS.pL", EvaluationWindow.this);
			}
		}
	};

	private ActionListener registerListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			try {
				instance.setVisible(false);

				new RegistrationDialog(instance,
						product, parentSize, aboutRequested);
			} catch (Throwable tr) {
				InerTrak.logMajorError(tr, "SS.eRCL", EvaluationWindow.this);
			}
		}
	};

	private class RegistrationListener implements KrmListener {

		public void onStart() {
		}

		/**
		 * Either of the two listed status codes counts as a completed purchase. Every other code
		 * falls to default, which exits if the evaluation has expired and otherwise returns to the
		 * main window.
		 */
		public void onComplete(int statusCode, KrmException krmException) {
			switch (statusCode) {

			case 5000:
			case 3000:

				String code = properties.doAutoRegister();

				EvaluationWindow.this.cardLayout
						.show(EvaluationWindow.this.cards, CARD_REGISTERED);

				MainFrame
						.showMessage(null,
								"Your purchase was successful, "
										+ InerTrak.APPLICATION_NAME
										+ " is now registered.\n"
										+ "For your records, your registration number is "
										+ code, "Thank You");

				InerTrak.showMainScreen();
				break;

			default:
				if (expired) {

					// Just quit.
					InerTrak.myExit();
				} else {

					// Give the user another chance to evaluate or quit.
					InerTrak.showMainScreen();
				}
			}
		}
	}

	/**
	 * buildUi() runs createEvaluationPanel(), which already sets expired. The assignment below
	 * recomputes it from a second call to getElapsedDays().
	 */
	private EvaluationWindow() {
		addWindowListener(closeListener);
		buildUi();

		setCursor(InerTrak.WAIT_CURSOR);

		if (properties.isRegistered()) {
			okButton.setVisible(false);
			cardLayout.show(cards, CARD_REGISTERED);
		} else {
			cardLayout.show(cards, CARD_EVALUATION);
			// Strictly greater: 30 elapsed days still runs with 0 days left, and 31 expires.
			expired = (getElapsedDays() > EVAL_DAYS);
			if (!expired) {
				okButton.setText("Continue Evaluation");
			}
		}
	}

	static void initialize(TimeTrackerData aProduct) {
		product = aProduct;
		properties = product.getProperties();
	}

	static void setParentSize(Dimension parentSize) {
		EvaluationWindow.parentSize = parentSize;
	}

	/**
	 * The owner is stored only on the first call. Later owner arguments are ignored.
	 */
	static EvaluationWindow getInstance(JFrame owner) {
		if (instance == null) {
			instance = new EvaluationWindow();
			instance.setOwner(owner);
		}
		return instance;
	}

	void showRegisteredCard() {
		cardLayout.show(cards, CARD_REGISTERED);
	}

	void showEvaluationCard() {
		cardLayout.show(cards, CARD_EVALUATION);
	}

	private void buildUi() {

		setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));

		// Centers on the parent's size, not its position, then lifts the window 100px. For
		// example, 1024x768 gives x = 512 - 230 = 282 and y = 384 - 250 - 100 = 34.
		if (parentSize == null) {
			setLocation(new Point(60, 40));
		} else {
			int midx = parentSize.width / 2;
			int midy = parentSize.height / 2;
			setLocation(new Point(midx - getWidth() / 2, midy - getHeight()
					/ 2 - 100));
		}

		// Disabled until enableButtons() runs, so the window cannot be dismissed while loading.
		okButton = new JButton(" OK ");
		okButton.setEnabled(false);
		okButton.addActionListener(okListener);

		JPanel okPanel = new JPanel(new FlowLayout());
		okPanel.setBackground(Color.white);
		okPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
		okPanel.add(okButton);

		// The "cards" contain different states depending on
		// whether the product has been registered or not
		// and whether it's in an evaluation period or not.
		cards = new JPanel(cardLayout);

		cards.add(createEvaluationPanel(), CARD_EVALUATION);

		cards.add(createRegisteredPanel(), CARD_REGISTERED);

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());

		// The border goes on a background panel.
		JPanel backPanel = new JPanel(new BorderLayout());
		backPanel.setBorder(new LineBorder(Color.black));
		backPanel.add(createHeaderPanel(), BorderLayout.NORTH); // has progress
		backPanel.add(cards, BorderLayout.CENTER);
		backPanel.add(okPanel, BorderLayout.SOUTH); // contains OK button

		cp.add(backPanel, BorderLayout.CENTER);
	}

	// Contains the app name and progress bar
	private JPanel createHeaderPanel() {

		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(Box.createRigidArea(smallSpacer));

		panel.add(createStyledLabel(InerTrak.APPLICATION_NAME + " " + VERSION, 36,
				LinkLabel.linkColor));

		panel.add(createIconLabel("InerTrak_icon_globe.png"));

		progressBar = new JProgressBar(1, PROGRESS_MAX);
		progressBar.setValue(0);
		progressBar.setStringPainted(false);

		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(false);
		wrapper.setBackground(Color.white);
		wrapper.setBorder(new EmptyBorder(0, 100, 0, 100));
		wrapper.add(progressBar, BorderLayout.CENTER);

		panel.add(Box.createRigidArea(smallSpacer));
		panel.add(wrapper);

		return panel;
	}

	// Info about this product needed by a potential buyer
	private JPanel createEvaluationPanel() {

		JPanel evaluationPanel = new JPanel(new GridLayout(0, 1, 0, 0));
		evaluationPanel.setBackground(Color.white);

		evaluationPanel.add(createLabel(
				"The purchase price of this software is US$" + PRICE, 12));

		evaluationPanel.add(createLabel(
				"You may use it for up to 30 days for evaluation purposes.", 12));

		int elapsedDays = getElapsedDays();

		if (elapsedDays > EVAL_DAYS) {
			expired = true;
			evaluationPanel.add(createStyledLabel(
					"Your evaluation period has expired.", 12, Color.red));

			evaluationPanel
					.add(createLabel(
							"You must purchase to continue to use this software.",
							12, Color.red));

		} else {

			// For example, 12 elapsed days shows "18 days left".
			evaluationPanel.add(createLabel("You have "
					+ (EVAL_DAYS - elapsedDays)
					+ " days left in your evaluation period.", 12, Color.red));

			evaluationPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		}

		// Build a label panel (flow layout) for the user name
		JLabel nameLabel = createLabel("User Name:", 12, SwingConstants.RIGHT);

		JPanel labelPanel = new JPanel(new FlowLayout());
		labelPanel.setBackground(Color.white);
		labelPanel.add(nameLabel);

		// A text field is offered only when no user name is stored. Otherwise the field is left
		// null and the name is shown read-only.
		if ((properties.getUserName() == null)
				|| (properties.getUserName().length() == 0)) {

			userNameField = new JTextField(50);
			userNameField.setEditable(true);
			labelPanel.add(userNameField);

		} else {

			userNameField = null;
			// Fill in the tag with the user name ...
			JLabel nameTag = new JLabel("\""
					+ properties.getUserName() + "\"", SwingConstants.LEFT);
			nameTag.setFont(new Font("SansSerif", Font.PLAIN, 12));
			labelPanel.add(nameTag);
		}

		evaluationPanel.add(labelPanel);

		// Purchase button.
		purchaseButton = new JButton("Purchase Now...");
		purchaseButton.addActionListener(purchaseListener);
		purchaseButton.setEnabled(false);

		// Registration Button
		registerButton = new JButton("Enter Registration Code...");
		registerButton.addActionListener(registerListener);
		registerButton.setEnabled(false);

		// Build a panel to contain the two side-by-side buttons
		JPanel registerPanel = new JPanel(new FlowLayout());
		registerPanel.setBackground(Color.white);
		registerPanel.add(purchaseButton);
		registerPanel.add(registerButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		panel.add(evaluationPanel, BorderLayout.CENTER);
		panel.add(registerPanel, BorderLayout.SOUTH);

		return panel;
	}

	private JPanel createRegisteredPanel() {
		JPanel registered = new JPanel();
		registered.setLayout(new BoxLayout(registered, BoxLayout.Y_AXIS));
		registered.setOpaque(false);
		registered.setBackground(Color.white);
		registered.setBorder(new EmptyBorder(20, 0, 20, 0));

		registered.add(Box.createRigidArea(largeSpacer));
		registered.add(createStyledLabel("Registered", 14, LinkLabel.linkColor));
		registered.add(Box.createRigidArea(largeSpacer));

		LinkLabel myLink = new LinkLabel("www.sample-vendor.example/product");

		// Put the link in a flow panel so that it's dead center.
		JPanel linkPanel = new JPanel();
		linkPanel.setOpaque(false);
		linkPanel.add(myLink);

		registered.add(linkPanel);

		JPanel cpanel = new JPanel(new BorderLayout());
		cpanel.setBackground(Color.white);
		cpanel.add(registered, BorderLayout.NORTH);

		return cpanel;
	}

	// The owner is the main window.
	void setOwner(JFrame owner) {
		this.owner = owner;
	}

	void incrementProgress(String text) {
		progress++;
		progressBar.setValue(progress);
	}

	/**
	 * Unlike buildUi(), this uses the container's screen position, so the window lands exactly
	 * over it.
	 */
	private void centerOn(Container container) {
		Point owner = container.getLocation();
		Dimension size = container.getSize();
		int midx = owner.x + size.width / 2;
		int midy = owner.y + size.height / 2;
		setLocation(new Point(midx - getWidth() / 2, midy - getHeight() / 2));
	}

	// Callback from the About menu item
	public void handleAbout() {

		// Marks the window as opened from About, so dismiss() won't show the main window again.
		aboutRequested = true;

		if (owner != null) {
			centerOn(owner);
		}
		// No loading takes place from About, so the progress bar is hidden.
		if (progressBar != null) {
			progressBar.setVisible(false);
			progressBar.setValue(0);
		}

		enableButtons();

		setVisible(true);
		okButton.setVisible(true);
		repaint();
	}

	/**
	 * Any hide also resets and hides the progress bar, so it never reappears half full.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if ((progressBar != null) && !b) {
			progressBar.setValue(0);
			progressBar.setVisible(false);
		}
	}

	// The app may run if it is registered or still in its evaluation period.
	static boolean canRun() {
		return (properties.isRegistered() || !expired);
	}

	static void updateLookAndFeel() {
		if (instance != null) {
			SwingUtilities.updateComponentTreeUI(instance);
		}
	}

	private void showPurchaseOptions() throws Exception {
		setVisible(false);

		final int DIRECT_CHOICE_INDEX = 0;
		final int WEB_CHOICE_INDEX = 1;

		final String[] choices = { "Purchase Directly", "Go to Web Site",
				"Cancel" };

		final String message = "If you are connected to the Internet, you can purchase "
				+ InerTrak.APPLICATION_NAME
				+ "   \n"
				+ "directly from the Kagi store with your credit card. All you need\n"
				+ "to do is fill out one simple form and this copy of "
				+ InerTrak.APPLICATION_NAME
				+ "   \n"
				+ "will be instantly registered.\n"
				+ "Alternatively, you can purchase from the Kagi store Web site at\n"
				+ "http://order.lorrofen.com/cgi-bin/store.cgi?storeID=STORE_ID&&\n"
				+ "and your registration number will be emailed to you within\n"
				+ "24 hours.\n\n";

		// The result is the index of the chosen option, or JOptionPane.CLOSED_OPTION (-1) if the
		// dialog is closed.
		int result = JOptionPane.showOptionDialog(MainFrame.getFrame(),
				message, "Purchase Options",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, choices,
				choices[DIRECT_CHOICE_INDEX]);

		if (result == DIRECT_CHOICE_INDEX) {

			startRegistrationPurchase();

		} else if (result == WEB_CHOICE_INDEX) {

			goToWebStore();

			// Exit if the evaluation period has expired.
			if (expired) {
				InerTrak.myExit();
			}

		} else {

			InerTrak.myExit();
		}
	}

	// Called when the user is choosing to purchase directly
	// with their credit card.
	private void startRegistrationPurchase() {

		setVisible(false);

		KrmInitStringMaker initStringMaker = new KrmInitStringMaker();

		initStringMaker.setProductDbName("PRODUCT_DB_NAME");
		initStringMaker.setVendorId("STORE_ID");

		initStringMaker.addDisplayName("en", InerTrak.APPLICATION_NAME);

		initStringMaker.addPrice("USD", PRICE + ".00");

		// A failure here is only logged to stdout. No listener callback follows, so the window
		// stays hidden.
		try {

			KrmLoader adapter = new KrmLoader(initStringMaker.build(),
					new RegistrationListener());
			adapter.setLogging(true);
			adapter.setSecure(false);
			adapter.start2();

		} catch (KrmException exc) {

			System.out.println("Exception in doKrmPurchase");
			exc.printStackTrace(System.out);
		}
	}

	// Shows a dialog indicating what data they need to provide
	// when purchasing. Then goes off to the Kagi store URL.
	private void goToWebStore() throws Exception {

		String extra = null;
		// Both message variants assume a user name is stored; it is quoted verbatim in the dialog
		// below.
		if (InerTrak.putOnClipboard(properties.getUserName())) {
			extra = "For your convenience, it has been put onto your clipboard.\n"
					+ "You can use the \"Paste\" command to put it into the\n"
					+ InerTrak.APPLICATION_NAME
					+ " \"User Name\" box on the purchase form.\n";
		} else {
			extra = "Please be careful to type it exactly as you see it here\n"
					+ "(without the quotes), including spaces and upper/lower case letters.\n";
		}

		MainFrame
				.showMessage(
						this,
						"In a moment, a browser window will open to the\n"
								+ "Kagi purchase page for all Sample Vendor.\n"
								+ "You may need to scroll down to find "
								+ InerTrak.APPLICATION_NAME
								+ ".\n\n"
								+ "Here is the user name that you need to use when\n"
								+ "purchasing: \"" + properties.getUserName()
								+ "\".\n" + extra, "Purchasing Information");

		String url = "http://order.lorrofen.com/cgi-bin/store.cgi?storeID=STORE_ID&&";
		BrowserLauncher.openUrl(url);
	}

	private int getElapsedDaysWindows() {
		try {
			Simple regEdit = new Simple();
			// Day zero is the first-run date stored under DATA_KEY. On the first run the date is
			// written and 0 is returned.
			if (regEdit.isKeyExist(3, REGISTRY_KEY)) {
				MainFrame.debugOut("getElapsedDaysOnWindows: key exists");
				String key = (String) regEdit.getRegistryValue(3,
						REGISTRY_KEY, DATA_KEY);
				Date firstDate = DateTimeUtil.parseIsoDate(key);
				// Whole days, truncated. 86400000 ms is one day, so 47 hours counts as 1 day.
				return (int) ((System.currentTimeMillis() - firstDate.getTime()) / 86400000L);
			} else {
				String date = DateTimeUtil.formatIsoDate(new Date());
				regEdit.setRegistryValue(3, REGISTRY_KEY, DATA_KEY, date);
				return 0; // first day
			}
		} catch (Throwable tr) {
			MainFrame
					.debugOut("getElapsedDaysOnWindows: caught exception: "
							+ tr);
		}

		return 0;
	}

	private int getElapsedDays() {
		if (InerTrak.IS_WINDOWS) {
			return getElapsedDaysWindows();
		}

		String name = InerTrak.getProgFileDir() + File.separator + "InerTrak";

		// On Mac OS the age of a marker file in the preferences folder
		// is used; elsewhere the age of the jar file.
		if (InerTrak.IS_MAC) {
			try {
				String prefs = MRJFileUtils.findFolder(
						MRJFileUtils.kPreferencesFolderType)
						.getAbsolutePath();
				if( !prefs.endsWith( File.separator)) {
					prefs += File.separator;
				}
				name = prefs + DATA_KEY;
				File file = new File(name);
				// An existing marker is never rewritten, so its modification time stays at the
				// first run.
				if (file.exists()) {
					// OK. Let it go.
				} else {
					FileOutputStream output = new FileOutputStream(file);
					output.write(1);
					output.close();
				}
			} catch (FileNotFoundException e) {
				return 0; // can't find the file, so say zero days
			} catch (IOException ioe) {
				return 0; // say zero days
			}
		} else {
		    name += ".jar";
		}
		File file = new File(name);
		// Same truncating day count as on Windows, measured from the file's modification time.
		return (int) ((System.currentTimeMillis() - file.lastModified()) / 86400000L);
	}

	///////////////////////////////////////////////
	// UI utils

	static JLabel createIconLabel(String iconName) {
		JLabel label = new JLabel(product.loadIcon(iconName));
		// Center the icon inside the label.
		label.setAlignmentX(0.5f);
		return label;
	}

	static JLabel createLabel(String text, int fontSize) {
		return createLabel(text, fontSize, null, SwingConstants.CENTER, false);
	}

	static JLabel createLabel(String text, int fontSize, int alignmentX) {
		return createLabel(text, fontSize, null, alignmentX, false);
	}

	private static JLabel createLabel(String text, int fontSize, Color color) {
		return createLabel(text, fontSize, color, SwingConstants.CENTER, false);
	}

	private static JLabel createLabel(String text, int size, Color color, int alignX,
			boolean bold) {
		JLabel label = new JLabel(text, alignX);
		// Only LEFT aligns to the left edge in a BoxLayout. Every other value centers.
		if (alignX == SwingConstants.LEFT) {
			label.setAlignmentX(0.0f);
		} else {
			// Center everything on the window by default.
			label.setAlignmentX(0.5f);
		}
		if (color == null) {
			label.setForeground(Color.black);
		} else {
			label.setForeground(color);
		}
		if (bold) {
			// A size of 0 or less keeps the label's default font.
			if (size > 0) {
				label.setFont(new Font("SansSerif", Font.BOLD, size));
			}
		} else {
			if (size > 0) {
				label.setFont(new Font("SansSerif", Font.PLAIN, size));
			}
		}
		return label;
	}

	static JLabel createStyledLabel(String text, int size, Color color) {
		return createLabel(text, size, color, SwingConstants.CENTER, true);
	}

	// Controls for performing the required actions
	void enableButtons() {
		// Marks loading as done: the cursor returns to normal, the bar fills and the actions
		// become available.
		setCursor(InerTrak.DEFAULT_CURSOR);
		progressBar.setValue(PROGRESS_MAX);
		if (okButton != null) {
			okButton.setEnabled(true);
		}
		if (registerButton != null) {
			registerButton.setEnabled(true);
		}

		if (purchaseButton != null) {
			purchaseButton.setEnabled(true);
		}
	}

	// If the product has expired and and the user has not registered,
	// then we need to exit. Otherwise, just remove the window
	// from view. This is used by the OK button and the window close.
	final void dismiss() {
		// An unregistered, expired copy exits here instead of hiding.
		if (!properties.isRegistered()) {
			if (expired) {
				InerTrak.myExit();
			}
		}

		// Just hide the window; show the main window unless
		// the window was opened from About.
		setVisible(false);
		if (!aboutRequested) {
			InerTrak.showMainScreen();
		}
	}
}
