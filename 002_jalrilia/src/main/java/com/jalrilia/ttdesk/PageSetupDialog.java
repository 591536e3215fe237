/*
 * Builds a modal page-setup dialog that edits the header, footer, style, orientation and margin
 * settings held by a PrintPreview. The constructor picks the header choice list, builds the
 * widgets, then copies the printer's current values into them through setDialogFromPrinter. OK
 * copies the widget values back through setPrinterFromDialog and hides the dialog. Cancel only
 * puts back the orientation read at start, then hides. Each header or footer slot is either a
 * combo box or a plain text field, chosen by usePopups. Every accessor therefore null-checks the
 * widget it reads.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

// ************************************************
class PageSetupDialog extends SubDialog  {
	/**
	 * Slot selectors passed as whichHeader to getHeaderSetting, getCustomHeader and getHeader.
	 * They are separate from the combo-box choice indexes below.
	 */
	static final int LEFT_HEADER = 1;
	static final int CENTER_HEADER = 2;
	static final int RIGHT_HEADER = 3;
	static final int LEFT_FOOTER = 4;
	static final int CENTER_FOOTER = 5;
	static final int RIGHT_FOOTER = 6;

	/**
	 * Indexes into HEADER_CHOICES, set per instance by the constructor because the list has 7 or 4
	 * entries. Any choice absent from the short list gets 99, which no index of a 4-entry list can
	 * match.
	 */
	final int BLANK;
	final int PAGE_NUMBER;
	final int CUR_DATE;
	final int DATE_RANGE;
	final int CLIENT;
	final int PROJECT;
	final int CUSTOM;
	/**
	 * Built per instance because the long form holds the client and project monikers from ttProps.
	 */
	private final String[] HEADER_CHOICES;
	/**
	 * Index order must match the ints exchanged with getIntPair/setIntPair and
	 * getIntPairOther/setIntPairOther.
	 */
	private static final String[] STYLE_CHOICES =
			{"None ", "Underline", "Boxed"};

	/**
	 * Stays null until initComponents has run. The accessors return early when it is null.
	 */
	private PrintPreview j2printer = null;
	/**
	 * Orientation read from the printer when the dialog was filled (1 means portrait).
	 * handleCancel restores it.
	 */
	private int rememberOrientationAtStart;

	/**
	 * Used only when usePopups is true, otherwise left null.
	 */
	private JComboBox cmLeftHeader = null;
	private JComboBox cmCenterHeader = null;
	private JComboBox cmRightHeader = null;
	private JComboBox cmLeftFooter = null;
	private JComboBox cmCenterFooter = null;
	private JComboBox cmRightFooter = null;
	/**
	 * Used only when usePopups is false, otherwise left null.
	 */
	private JTextField tfLeftHeader = null;
	private JTextField tfCenterHeader = null;
	private JTextField tfRightHeader = null;
	private JTextField tfLeftFooter = null;
	private JTextField tfCenterFooter = null;
	private JTextField tfRightFooter = null;
	private JComboBox cmHeaderStyle;
	private JComboBox cmFooterStyle;
	/**
	 * Margin fields hold inches as decimal text, written with Double.toString and read back with
	 * Double.valueOf.
	 */
	private JTextField tfLeftMargin = new JTextField();
	private JTextField tfRightMargin = new JTextField();
	private JTextField tfTopMargin = new JTextField();
	private JTextField tfBottomMargin = new JTextField();
	private JRadioButton rbPortrait;
	private JRadioButton rbLandscape;

	JButton bOk;
	JButton bCancel;

	/**
	 * Guards addNotify so the insets are added to the size only once.
	 */
	private boolean frameSizeAdjusted = false;

	/**
	 * Any Throwable is passed to InerTrak.logMajorError with a short tag instead of escaping into
	 * the event thread. The cancel and combo listeners below do the same.
	 */
	private ActionListener okListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				handleOk();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "PSD.oL", PageSetupDialog.this);
			}
		}
	};

	private ActionListener cancelListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				handleCancel();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "PSD.cL", PageSetupDialog.this);
			}
		}
	};

	/**
	 * Each combo gets its own instance bound to that box. Choosing the CUSTOM entry makes the box
	 * editable so the user can type free text, and any other choice locks it again.
	 */
	private class ComboBoxChangeListener implements ItemListener {
		JComboBox theBox;

		ComboBoxChangeListener(JComboBox box) {
			theBox = box;
		}

		@Override
		public void itemStateChanged(ItemEvent ie) {
			try {
				theBox.setEditable(theBox.getSelectedIndex() == CUSTOM);
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "PSD.cBCL", PageSetupDialog.this);
			}
		}
	}

	// *****************************
	PageSetupDialog(Frame parent, PrintPreview j2printer_p
			, TimeTrackerProperties ttProps) {
		// Delegates with usePopups true and the short choice list.
		this(parent, j2printer_p, ttProps, true, false);
	}

	/**
	 * Delegates with usePopups true. The caller picks the long or short list.
	 */
	PageSetupDialog(Frame parent, PrintPreview j2printer_p
			, TimeTrackerProperties ttProps, boolean useBigPopups) {
		this(parent, j2printer_p, ttProps, true, useBigPopups);
	}

	/**
	 * The final index fields must be assigned before initComponents, because initComponents and
	 * the listeners compare selections against them.
	 */
	PageSetupDialog(Frame parent, PrintPreview j2printer_p
			, TimeTrackerProperties ttProps
			, boolean usePopups, boolean useBigPopups) {
		super(parent, "Page Setup", true);

		// Long list order: blank, page, today, date range, client, project, custom. For example,
		// picking the project moniker gives index 5, which equals PROJECT.
		if (useBigPopups) {
			HEADER_CHOICES = new String[]
					{"--blank--", "Page #", "Today's Date", "Date Range"
							, ttProps.clntMoniker, ttProps.projMoniker
							, "Custom"};
			BLANK = 0;
			PAGE_NUMBER = 1;
			CUR_DATE = 2;
			DATE_RANGE = 3;
			CLIENT = 4;
			PROJECT = 5;
			CUSTOM = 6;
		} else {
			HEADER_CHOICES = new String[]
					{"--blank--", "Page #", "Today's Date"
							, "Custom"};
			BLANK = 0;
			PAGE_NUMBER = 1;
			CUR_DATE = 2;
			CUSTOM = 3;
			// With the short list, getHeader never sees these values. A slot from the short list
			// therefore yields only blank, page, date or custom text.
			DATE_RANGE = 99;
			CLIENT = 99;
			PROJECT = 99;
		}

		// Widgets must exist before setDialogFromPrinter writes into them. j2printer is therefore
		// assigned only after this call.
		initComponents(parent, usePopups, useBigPopups);
		j2printer = j2printer_p;
		// Fills only the text-field slots. Combo slots keep the defaults chosen in initComponents.
		setDialogFromPrinter();
	}

	private void initComponents(Frame parent, boolean usePopups
			, boolean useBigPopups) {
		setResizable(false);
		centerOnParent(parent, 620, 360);
		setVisible(false);

		// *************** header widgets ****************
		JPanel leftHeaderPanel = new JPanel(new BorderLayout());
		leftHeaderPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		leftHeaderPanel.add(new JLabel("Left", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		JPanel centerHeaderPanel = new JPanel(new BorderLayout());
		centerHeaderPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		centerHeaderPanel.add(new JLabel("Center", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		JPanel rightHeaderPanel = new JPanel(new BorderLayout());
		rightHeaderPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		rightHeaderPanel.add(new JLabel("Right", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		// Each box's initial index is set before its listener is added, so no change event fires
		// for it. setVisible fixes the editability later.
		if (usePopups) {
			cmLeftHeader = new JComboBox(HEADER_CHOICES);
			cmLeftHeader.setEditable(false);
			if (useBigPopups)
				cmLeftHeader.setSelectedIndex(CLIENT);
			else
				cmLeftHeader.setSelectedIndex(BLANK);
			cmLeftHeader.addItemListener(new ComboBoxChangeListener(cmLeftHeader));
			leftHeaderPanel.add(cmLeftHeader, BorderLayout.SOUTH);

			cmCenterHeader = new JComboBox(HEADER_CHOICES);
			cmCenterHeader.setEditable(false);
			if (useBigPopups)
				cmCenterHeader.setSelectedIndex(PROJECT);
			else
				cmCenterHeader.setSelectedIndex(BLANK);
			cmCenterHeader.addItemListener(new ComboBoxChangeListener(cmCenterHeader));
			centerHeaderPanel.add(cmCenterHeader, BorderLayout.SOUTH);

			cmRightHeader = new JComboBox(HEADER_CHOICES);
			cmRightHeader.setEditable(false);
			if (useBigPopups)
				cmRightHeader.setSelectedIndex(DATE_RANGE);
			else
				cmRightHeader.setSelectedIndex(BLANK);
			cmRightHeader.addItemListener(new ComboBoxChangeListener(cmRightHeader));
			rightHeaderPanel.add(cmRightHeader, BorderLayout.SOUTH);
		} else {
			// Text-field mode: slots hold whatever text the printer or the user supplies, with no
			// choice list.
			tfLeftHeader = new JTextField();
			leftHeaderPanel.add(tfLeftHeader, BorderLayout.SOUTH);

			tfCenterHeader = new JTextField();
			centerHeaderPanel.add(tfCenterHeader, BorderLayout.SOUTH);

			tfRightHeader = new JTextField();
			rightHeaderPanel.add(tfRightHeader, BorderLayout.SOUTH);
		}

		// The style index selected here is stored unchanged by setIntPair.
		cmHeaderStyle = new JComboBox(STYLE_CHOICES);
		JPanel headerStylePanel = new JPanel(new BorderLayout());
		headerStylePanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		headerStylePanel.add(new JLabel("Style", SwingConstants.CENTER)
				, BorderLayout.NORTH);
		headerStylePanel.add(cmHeaderStyle, BorderLayout.SOUTH);

		JPanel headersPanel = new JPanel(new GridLayout(1, 0));
		headersPanel.setBorder(Utils.newTitledBorder(
				"Headers", 5, 0, 5, 0));
		headersPanel.add(leftHeaderPanel);
		headersPanel.add(centerHeaderPanel);
		headersPanel.add(rightHeaderPanel);
		headersPanel.add(headerStylePanel);

		// *************** footer widgets ****************
		JPanel leftFooterPanel = new JPanel(new BorderLayout());
		leftFooterPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		leftFooterPanel.add(new JLabel("Left", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		JPanel centerFooterPanel = new JPanel(new BorderLayout());
		centerFooterPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		centerFooterPanel.add(new JLabel("Center", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		JPanel rightFooterPanel = new JPanel(new BorderLayout());
		rightFooterPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		rightFooterPanel.add(new JLabel("Right", SwingConstants.CENTER)
				, BorderLayout.NORTH);

		if (usePopups) {
			// Left and right footer boxes keep JComboBox's default first entry, BLANK. Only the
			// center footer is preset, to the page number.
			cmLeftFooter = new JComboBox(HEADER_CHOICES);
			cmLeftFooter.setEditable(false);
			cmLeftFooter.addItemListener(new ComboBoxChangeListener(cmLeftFooter));
			leftFooterPanel.add(cmLeftFooter, BorderLayout.SOUTH);

			cmCenterFooter = new JComboBox(HEADER_CHOICES);
			cmCenterFooter.setEditable(false);
			cmCenterFooter.setSelectedIndex(PAGE_NUMBER);
			cmCenterFooter.addItemListener(new ComboBoxChangeListener(cmCenterFooter));
			centerFooterPanel.add(cmCenterFooter, BorderLayout.SOUTH);

			cmRightFooter = new JComboBox(HEADER_CHOICES);
			cmRightFooter.setEditable(false);
			cmRightFooter.addItemListener(new ComboBoxChangeListener(cmRightFooter));
			rightFooterPanel.add(cmRightFooter, BorderLayout.SOUTH);
		} else {
			tfLeftFooter = new JTextField();
			leftFooterPanel.add(tfLeftFooter, BorderLayout.SOUTH);

			tfCenterFooter = new JTextField();
			centerFooterPanel.add(tfCenterFooter, BorderLayout.SOUTH);

			tfRightFooter = new JTextField();
			rightFooterPanel.add(tfRightFooter, BorderLayout.SOUTH);
		}

		cmFooterStyle = new JComboBox(STYLE_CHOICES);
		JPanel footerStylePanel = new JPanel(new BorderLayout());
		footerStylePanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		footerStylePanel.add(new JLabel("Style", SwingConstants.CENTER)
				, BorderLayout.NORTH);
		footerStylePanel.add(cmFooterStyle, BorderLayout.CENTER);

		JPanel footersPanel = new JPanel(new GridLayout(1, 3));
		footersPanel.setBorder(Utils.newTitledBorder(
				"Footers", 5, 0, 5, 0));
		footersPanel.add(leftFooterPanel);
		footersPanel.add(centerFooterPanel);
		footersPanel.add(rightFooterPanel);
		footersPanel.add(footerStylePanel);

		// *************** orientation panel ****
		ButtonGroup bgOrientation = new ButtonGroup();
		// The ButtonGroup keeps exactly one orientation selected once setDialogFromPrinter picks
		// one.
		rbPortrait = new JRadioButton("Portrait");
		rbLandscape = new JRadioButton("Landscape          ");// trailing spaces widen the label
		bgOrientation.add(rbPortrait);
		bgOrientation.add(rbLandscape);

		JPanel orientationPanel = new JPanel(new BorderLayout());
		orientationPanel.setBorder(Utils.newTitledBorder(
				"Orientation", 5, 0, 5, 0));
		orientationPanel.add(rbPortrait, BorderLayout.NORTH);
		orientationPanel.add(rbLandscape, BorderLayout.SOUTH);

		// *************** margins panel ********
		JPanel marginsPanel = new JPanel(new GridLayout(2, 4));
		marginsPanel.setBorder(Utils.newTitledBorder(
				"Margins (inches)", 5, 0, 5, 10));
		marginsPanel.add(new JLabel("Left: ", SwingConstants.RIGHT));
		marginsPanel.add(tfLeftMargin);
		marginsPanel.add(new JLabel("Right: ", SwingConstants.RIGHT));
		marginsPanel.add(tfRightMargin);
		marginsPanel.add(new JLabel("Top: ", SwingConstants.RIGHT));
		marginsPanel.add(tfTopMargin);
		marginsPanel.add(new JLabel("Bottom: ", SwingConstants.RIGHT));
		marginsPanel.add(tfBottomMargin);

		// ***************** column 1 of bottom panels *********
		JPanel orCopPanel = new JPanel(new BorderLayout());
		orCopPanel.add(orientationPanel, BorderLayout.NORTH);

		// ***************** column 2 of bottom panels *********
		JPanel marginsScalePanel = new JPanel(new BorderLayout());
		marginsScalePanel.add(marginsPanel, BorderLayout.NORTH);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(orCopPanel, BorderLayout.WEST);
		bottomPanel.add(marginsScalePanel, BorderLayout.CENTER);

		// *************** action buttons ******
		bOk = new JButton("OK");
		bOk.addActionListener(okListener);

		bCancel = new JButton("Cancel");
		bCancel.addActionListener(cancelListener);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		buttonPanel.add(bOk);
		buttonPanel.add(bCancel);

		// *************** finish up ***********
		JPanel ht = new JPanel(new BorderLayout());
		ht.add(headersPanel, BorderLayout.NORTH);
		ht.add(footersPanel, BorderLayout.CENTER);
		ht.add(bottomPanel, BorderLayout.SOUTH);

		JPanel hb = new JPanel(new BorderLayout());
		hb.add(new JPanel(), BorderLayout.CENTER);      // empty space
		hb.add(buttonPanel, BorderLayout.SOUTH);

		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(new EmptyBorder(20, 20, 20, 10));
		main.add(ht, BorderLayout.NORTH);
		main.add(hb, BorderLayout.SOUTH);

		// *************** main ****
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(main, BorderLayout.CENTER);
	}

	// *****************************
	int getHeaderSetting(int whichHeader) {
		// Returns the selected choice index of the slot's combo box. It can be -1 when the user
		// typed text not in the list. It returns 0 (BLANK) for an unknown selector or a slot
		// without a combo box.
		switch (whichHeader) {
			case LEFT_HEADER:
				if (cmLeftHeader != null)
					return cmLeftHeader.getSelectedIndex();
				break;
			case CENTER_HEADER:
				if (cmCenterHeader != null)
					return cmCenterHeader.getSelectedIndex();
				break;
			case RIGHT_HEADER:
				if (cmRightHeader != null)
					return cmRightHeader.getSelectedIndex();
				break;
			case LEFT_FOOTER:
				if (cmLeftFooter != null)
					return cmLeftFooter.getSelectedIndex();
				break;
			case CENTER_FOOTER:
				if (cmCenterFooter != null)
					return cmCenterFooter.getSelectedIndex();
				break;
			case RIGHT_FOOTER:
				if (cmRightFooter != null)
					return cmRightFooter.getSelectedIndex();
				break;
		}
		return 0;
	}

	// *****************************
	String getCustomHeader(int whichHeader) {
		// A single space is the fallback for an unknown selector, a missing combo box or a null
		// selection.
		String returnStr = " ";
		switch (whichHeader) {
			case LEFT_HEADER:
				if (cmLeftHeader != null)
					returnStr = (String) cmLeftHeader.getSelectedItem();
				break;
			case CENTER_HEADER:
				if (cmCenterHeader != null)
					returnStr = (String) cmCenterHeader.getSelectedItem();
				break;
			case RIGHT_HEADER:
				if (cmRightHeader != null)
					returnStr = (String) cmRightHeader.getSelectedItem();
				break;
			case LEFT_FOOTER:
				if (cmLeftFooter != null)
					returnStr = (String) cmLeftFooter.getSelectedItem();
				break;
			case CENTER_FOOTER:
				if (cmCenterFooter != null)
					returnStr = (String) cmCenterFooter.getSelectedItem();
				break;
			case RIGHT_FOOTER:
				if (cmRightFooter != null)
					returnStr = (String) cmRightFooter.getSelectedItem();
				break;
		}
		if (returnStr == null)
			returnStr = " ";
		return returnStr;
	}

	// *****************************
	private void setDialogFromPrinter() {
		// The printer getters pair up with slots as: Tri for left header, Quad for center, Quint
		// for right, Primary for left footer, Pair for center, Other for right.
		if (j2printer == null)
			return;

		if (tfLeftHeader != null) {
			tfLeftHeader.setText(getObjectString(j2printer.getTriObject()));
		}
		if (tfCenterHeader != null) {
			tfCenterHeader.setText(
					getObjectString(j2printer.getQuadObject()));
		}
		if (tfRightHeader != null) {
			tfRightHeader.setText(getObjectString(j2printer.getQuintObject()));
		}
		if (tfLeftFooter != null) {
			tfLeftFooter.setText(getObjectString(j2printer.getPrimaryObject()));
		}
		if (tfCenterFooter != null) {
			tfCenterFooter.setText(
					getObjectString(j2printer.getPairObject()));
		}
		if (tfRightFooter != null) {
			tfRightFooter.setText(getObjectString(j2printer.getOtherObject()));
		}
		// Margins are shown via Double.toString, so a value of 0.5 appears as "0.5" and 1 appears
		// as "1.0".
		tfLeftMargin.setText(Double.toString(j2printer.getDoubleA()));
		tfRightMargin.setText(Double.toString(j2printer.getDoubleB()));
		tfTopMargin.setText(Double.toString(j2printer.getDoubleC()));
		tfBottomMargin.setText(Double.toString(j2printer.getDoubleD()));
		rememberOrientationAtStart = j2printer.getOrientation();
		if (rememberOrientationAtStart == 1)    // 1 = portrait
			rbPortrait.setSelected(true);
		else
			rbLandscape.setSelected(true);
		// The stored style must be 0 to 2. setSelectedIndex throws IllegalArgumentException for
		// any other value, and this call runs from the constructor without a catch.
		cmHeaderStyle.setSelectedIndex(j2printer.getIntPair());
		cmFooterStyle.setSelectedIndex(j2printer.getIntPairOther());
		repaint();
	}

	// *****************************
	private String getObjectString(Object obj) {
		// A JLabel gives its text, a String is used as is, and anything else gives its toString.
		if (obj instanceof JLabel)
			return ((JLabel) obj).getText();
		if (obj instanceof String)
			return (String) obj;
		return obj.toString();
	}

	// *****************************
	private void setEditability(JComboBox box) {
		// Called for every slot even in text-field mode, so null boxes are skipped.
		if (box != null) {
			if (box.getSelectedIndex() == -1) {
			}
			// Stays editable when the box holds typed text (index -1), so reopening the dialog
			// keeps that text editable.
			box.setEditable(box.getSelectedIndex() == -1
					|| box.getSelectedIndex() == CUSTOM);
		}

	}

	// *****************************
	public void setVisible(boolean b) {
		// Editability is recomputed on each show, because the listeners react only to later
		// changes. The initial selections made in initComponents never reached them.
		if (b) {
			setEditability(cmLeftHeader);
			setEditability(cmCenterHeader);
			setEditability(cmRightHeader);
			setEditability(cmLeftFooter);
			setEditability(cmCenterFooter);
			setEditability(cmRightFooter);
		}
		super.setVisible(b);
	}

	// ***********************
	public void addNotify() {
		// The size is captured before the native peer exists. After super.addNotify the insets are
		// known and are added on top, so the given size becomes the inner content size. Example:
		// 620x360 with insets 30 top and 4 on the other sides becomes 628x394.
		Dimension size = getSize();
		super.addNotify();
		if (frameSizeAdjusted)
			return;
		frameSizeAdjusted = true;
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width
				, insets.top + insets.bottom + size.height);
	}

	// *****************************
	private void handleCancel() {
		try {
			// Only orientation is restored on cancel. It is written back to the printer too, so
			// the printer ends with the value read at start.
			if (rememberOrientationAtStart == 1)    // 1 = portrait
				rbPortrait.setSelected(true);
			else
				rbLandscape.setSelected(true);
			if (j2printer != null)
				j2printer.setOrientation(rememberOrientationAtStart);
		} catch (Exception exp) {
		}
		setVisible(false);
	}

	// *****************************
	private void handleOk() {
		// An exception thrown partway through is swallowed. Any fields already copied stay
		// applied, and the dialog still closes.
		try {
			setPrinterFromDialog();
		} catch (Exception exp) {
		}
		setVisible(false);
	}

	// *****************************
	private String getHeader(int whichHeader) {
		// Turns a slot's choice into the text stored on the printer. Page gives "Page ###". Today
		// gives the date format string between "|||" markers. Custom or typed text gives
		// getCustomHeader's text. Every other choice gives an empty string.
		int setting = getHeaderSetting(whichHeader);

		if (setting == PAGE_NUMBER)
			return "Page ###";
		if (setting == CUR_DATE)
			return "|||" + TimeMgmt.getDateFormatString() + "|||";
		else if (setting == -1 || setting == CUSTOM)
			return getCustomHeader(whichHeader);
		else
			return "";    // blank result
	}

	// ***************************************
	private void setPrinterFromDialog() {
		if (j2printer == null)
			return;
		// A text field, when present, takes priority. Only one of the two widgets exists per slot,
		// so exactly one branch runs.
		if (tfLeftHeader != null)
			j2printer.setTriObjects(tfLeftHeader.getText());
		else if (cmLeftHeader != null)
			j2printer.setTriObjects(getHeader(LEFT_HEADER));

		if (tfCenterHeader != null)
			j2printer.setQuadObjects(tfCenterHeader.getText());
		else if (cmCenterHeader != null)
			j2printer.setQuadObjects(getHeader(CENTER_HEADER));

		if (tfRightHeader != null)
			j2printer.setQuintObjects(tfRightHeader.getText());
		else if (cmRightHeader != null)
			j2printer.setQuintObjects(getHeader(RIGHT_HEADER));

		// The left footer is written with setBothObjects but read in setDialogFromPrinter with
		// getPrimaryObject.
		if (tfLeftFooter != null)
			j2printer.setBothObjects(tfLeftFooter.getText());
		else if (cmLeftFooter != null)
			j2printer.setBothObjects(getHeader(LEFT_FOOTER));

		if (tfCenterFooter != null)
			j2printer.setPairObjects(tfCenterFooter.getText());
		else if (cmCenterFooter != null)
			j2printer.setPairObjects(getHeader(CENTER_FOOTER));

		if (tfRightFooter != null)
			j2printer.setOtherObjects(tfRightFooter.getText());
		else if (cmRightFooter != null)
			j2printer.setOtherObjects(getHeader(RIGHT_FOOTER));

		// Style indexes are stored as plain ints 0 to 2, in STYLE_CHOICES order.
		j2printer.setIntPair(cmHeaderStyle.getSelectedIndex());
		j2printer.setIntPairOther(cmFooterStyle.getSelectedIndex());

		// 1 = portrait, 0 = landscape
		if (rbPortrait.isSelected())
			j2printer.setOrientation(1);
		else
			j2printer.setOrientation(0);

		// Each margin is parsed on its own. Text such as "abc" leaves only that margin unchanged
		// on the printer, while valid neighbours such as "0.5" are still applied.
		try {
			j2printer.setDoubleA(Double.valueOf(tfLeftMargin.getText()));
		} catch (Exception exp) {
		}
		try {
			j2printer.setDoubleB(Double.valueOf(tfRightMargin.getText()));
		} catch (Exception exp) {
		}
		try {
			j2printer.setDoubleC(Double.valueOf(tfTopMargin.getText()));
		} catch (Exception exp) {
		}
		try {
			j2printer.setDoubleD(Double.valueOf(tfBottomMargin.getText()));
		} catch (Exception exp) {
		}
	}
} // end class PageSetupDialog
