/*
 * Shows a fixed-size registration window that builds itself and becomes visible in the
 * constructor, offering the product title, a user name and a registration code field. The OK
 * button and the window's close box both run doOk, which hands the name and trimmed code to
 * ttProps.setUserNameAndCode. A rejected non-empty code shows an error and keeps the window open
 * for the first two failures; the third failure, or an empty code, falls through to hiding it.
 * Cancel calls InerTrak.myExit when SplashScreen.isExpired is set, otherwise it hides the window.
 * Both OK and Cancel return to the main screen unless the window was opened from About.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

final class RegistrationScreen extends JFrame
{
	/**
	 * Rigid gap placed above and below the title and icon in the top panel.
	 */
	private final Dimension smallVertSpace = new Dimension(0, 10);
	
	private JButton bOk = null;
	private JButton bCancel;
	
	private JLabel lUserName;
	private JTextField tfUserName;
	private JTextField tfRegCode;
	
	/**
	 * When true, closing this window does not call InerTrak.showMainScreen.
	 */
	private boolean calledFromAbout = false;
	/**
	 * Counts rejected non-empty codes for the life of this window and is never reset, so the third
	 * rejection stops keeping the window open.
	 */
	private int numWrongCodes = 0;
	private TimeTrackerData ttData = null;
	private TimeTrackerProperties ttProps = null;
	private SplashScreen splashScreen;
	private Dimension screenSize = null;

	RegistrationScreen(SplashScreen splashScreen, TimeTrackerData ttData, Dimension screenSize, boolean calledFromAbout)
	{
		super();

		this.splashScreen = splashScreen;
		this.ttData = ttData;
		this.ttProps = ttData.getProperties();
		this.screenSize = screenSize;
		this.calledFromAbout = calledFromAbout;
		
		// Closing the window runs the same path as OK, not Cancel, so a typed code is still
		// checked.
		addWindowListener(closeListener);
		
		setResizable(false);

		setMenuBar(null);
		initComponents();
		// Made visible only after initComponents, so the frame first appears fully laid out;
		// callers need not show it themselves.
		setVisible(true);
	}

	private WindowListener closeListener = new WindowAdapter()
	{
		public void windowClosing(WindowEvent e)
		{
			try
			{
				doOk();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "SS.cL", RegistrationScreen.this);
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
				InerTrak.logMajorError(th, "SS.oL", RegistrationScreen.this);
			}
		}
	};
	private ActionListener cancelListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				doCancel();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "SS.cL", RegistrationScreen.this);
			}
		}
	};
	
	private void initComponents()
	{
		setSize(new Dimension(460, 500));
		
		// With no screen size the window sits at (60,40); otherwise it is centred and lifted 100
		// px, e.g. on 1024x768 it goes to x=512-230=282, y=384-250-100=34.
		if (screenSize == null)
			setLocation(new Point(60, 40));
		else
		{
			int parentXCenter = screenSize.width / 2;
			int parentYCenter = screenSize.height / 2;
			setLocation(new Point(parentXCenter - (getWidth() / 2), parentYCenter - (getHeight() / 2) - 100));
		}
		
		bOk = new JButton(" OK ");
		bOk.addActionListener(okListener);
		
		bCancel = new JButton("Cancel");
		bCancel.addActionListener(cancelListener);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBackground(Color.white);
		buttonPanel.setBorder(new EmptyBorder(0,0,5,0));
		buttonPanel.add(bOk);
		buttonPanel.add(bCancel);
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new LineBorder(Color.black));
		mainPanel.add(makeTopPanel(), "North");
		mainPanel.add(makeRegistrationPanel(), "Center");
		mainPanel.add(buttonPanel, "South");

		contentPane.add(mainPanel, "Center");
	}

	private JPanel makeTopPanel()
	{
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.white);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(Box.createRigidArea(smallVertSpace));
		mainPanel.add(SplashScreen.makeBoldLabel(InerTrak.APPLICATION_NAME + " " + "3.5.7", 
				36, LabelLink.DARK_BLUE));
		mainPanel.add(SplashScreen.makeIconLabel("InerTrak_icon_globe.gif"));
		mainPanel.add(Box.createRigidArea(smallVertSpace));
		return mainPanel;
	}
	
	private JPanel makeRegistrationPanel()
	{
		JLabel lName   = SplashScreen.makeLabel("User Name:", 14, SwingConstants.RIGHT);
		JLabel lCode   = SplashScreen.makeLabel("Registration number:", 14, SwingConstants.RIGHT);
		
		JPanel userNamePanel = new JPanel(new BorderLayout());
		userNamePanel.setBackground(Color.white);
		// A stored non-empty name is shown as a read-only quoted label and tfUserName is left
		// null, which is what doOk tests to decide where the name comes from.
		if (ttProps.getUserName() != null && ttProps.getUserName().length() != 0)
		{
			tfUserName = null;
			lUserName = new JLabel("\"" + ttProps.getUserName()+ "\"", SwingConstants.LEFT);
			lUserName.setFont(new Font("SansSerif", Font.PLAIN, 14));
			userNamePanel.add(lUserName, "West");
		}
		else
		{
			tfUserName = new JTextField(50);
			tfUserName.setEditable(true);
			userNamePanel.add(tfUserName, "West");
		}
		
		tfRegCode = new JTextField(50);

		JPanel regPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		regPanel.setBackground(Color.white);
		regPanel.setBorder(new EmptyBorder(50, 0, 0, 30));
		regPanel.add(lName);
		regPanel.add(userNamePanel);
		regPanel.add(lCode);
		regPanel.add(tfRegCode);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.white);
		mainPanel.add(regPanel, "North");
		
		return mainPanel;
	}

	private void doCancel()
	{
		// Once expired, Cancel ends the program instead of returning to the main screen.
		if (SplashScreen.isExpired)
		{
			InerTrak.myExit();
			return;
		}

		setVisible(false);
		if (!calledFromAbout)
			InerTrak.showMainScreen();
	}
	
	private void doOk()
	{
		// An already registered copy skips the check and just closes this window.
		if (!ttProps.isRegistered())
		{
			String userName = null;
			if (tfUserName != null)
				userName = tfUserName.getText();
			else
				userName = ttProps.getUserName();
			// Only the code is trimmed; a typed user name is passed as entered.
			String regCode = tfRegCode.getText().trim();
			if (ttProps.setUserNameAndCode(userName, regCode))
				MainFrame.showMessage(this, "Thank you for registering!", "Thank You");
			else
			{
				// An empty code gives no message and is not counted; it drops to the expiry check
				// and the window closes.
				if (regCode != null && regCode.length() > 0)
				{
					// The longer message that asks the user to paste the name is shown only when
					// putting the name on the clipboard reports success.
					if (InerTrak.putOnClipboard("\"" + ttProps.getUserName() + "\""))
					{
						MainFrame.showUserError(this, 
								"The registration code you entered does not match your user name.\n"
								+ "If you are sure you entered the number correctly, please send\n"
								+ "an email to support@vendor.example telling us of your difficulty.\n\n"
								+ "For your convenience, your user name has been put onto the\n"
								+ "clipboard. After you start the email message, please use the\n"
								+ "Paste command to paste the user name into the body of the message.          \n"
								+ "This will enable us to generate the correct registration code.", 
								"Incorrect code");
					}
					else
					{
						MainFrame.showUserError(this, "The registration code you entered is not correct.",
								"Incorrect code");
					}
					
					numWrongCodes++;
					// Failures one and two return here with the window still open; the third goes
					// on to the expiry check and closes the window.
					if (numWrongCodes < 3)
					{
						// Keep this screen open so the user can try again
						return;
					}
				}
				
				if (SplashScreen.isExpired)
					InerTrak.myExit();
			}
			setVisible(false);
		}
		
		// Reached after success, after an empty code, after a third failure on an unexpired copy,
		// or when already registered.
		setVisible(false);
		if (!calledFromAbout)
			InerTrak.showMainScreen();
	}
}
