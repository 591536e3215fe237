/*
 * Swing tab that configures a delimited text export of project data, previews it, and writes it to
 * a file, the clipboard or a printer. Every option is mirrored in the shared
 * TimeTrackerProperties. loadSettings copies the settings into the controls, and control changes
 * run refreshPreview, which writes the controls back through saveSettings (also sorting the data)
 * before regenerating the preview from CsvExporter. stateChanged is the single entry for outside
 * events: tab selection and project changes fetch data and rebuild the exporter, font changes
 * restyle the preview, and date-button changes refresh it. Nothing is generated until the tab has
 * been selected with data available.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.app.print.PrintPreview;
import com.app.print.PrintablePane;

final class ExportPanel extends JPanel implements ChangeListener, PreferenceSection
{
	/**
	 * These values are indices into sortOptions and sortCombo, and they are what
	 * settings.exportSortBy stores.
	 */
	static final int			SORT_BY_PROJECT		= 0;
	static final int			SORT_BY_CLIENT		= 1;
	static final int			SORT_BY_DATE		= 2;
	
	// UI components.
	private final String[]		sortOptions;

	private ProjectCollection	mainWindow;
	private TimeTrackerProperties		settings;
	private JFrame				frame;
	
	private JLabel				columnCountLabel;
	private JLabel				rowCountLabel;

	private JComboBox		sortCombo;
	private JRadioButton		spreadsheetRadio;
	private JRadioButton		linearRadio;
	private JRadioButton		commaRadio;
	private JRadioButton		tabRadio;
	private JRadioButton		allDatesRadio;
	private JRadioButton		dateRangeRadio;
	
	private DateButton fromDatePicker;
	private DateButton toDatePicker;
	
	private JCheckBox			quotesCheck;
	private JCheckBox			headerCheck;
	private JCheckBox			completedCheck;
	private JCheckBox			billedCheck;
	private JCheckBox			nonbillableCheck;
	private JCheckBox			notesCheck;
	private JCheckBox			totalsCheck;
	private JCheckBox			hourlyRatesCheck;
	private JCheckBox			currencyCheck;
	private JTextArea			previewArea;

	private JButton				exportButton;
	private JButton				copyButton;
	
	// Internal variables
	private ProjectList			trackerData			= null;
	/**
	 * Built from trackerData and settings; while it is null, updatePreview and exportToFile do
	 * nothing.
	 */
	private CsvExporter			exportBuilder		= null;
	/**
	 * True only while loadSettings pushes stored values into the controls, so the refresh and sort
	 * listeners skip the events those programmatic changes raise.
	 */
	private boolean				updatingControls	= false;
	/**
	 * Tracks whether this panel is the selected tab, so reloadData rebuilds only while it is
	 * visible.
	 */
	private boolean				tabActive			= false;
	/**
	 * Both are created on first use by save or reset and then reused.
	 */
	private PrintPreview		printer				= null;
	private PageSetupDialog optionsDialog = null;

	private ActionListener		refreshListener		= new ActionListener()
													{
														public void actionPerformed( ActionEvent evt )
														{
															try
															{
																// Shared by the layout, separator, quote and include
																// controls; every change refreshes the preview
																// unless loadSettings is running.
																if ( !updatingControls )
																	refreshPreview();
															}
															catch ( Throwable x )
															{
																InerTrak.reportErrorWithState( x,
																		"EP.pL", //$NON-NLS-1$
																		ExportPanel.this );
															}
														}
													};

	private ItemListener		sortChangeListener	= new ItemListener()
													{
														public void itemStateChanged( ItemEvent evt )
														{
															try
															{
																// A selection change fires a DESELECTED event for
																// the old item and a SELECTED event for the new one;
																// acting only on SELECTED refreshes once per change.
																if ( !updatingControls && evt.getStateChange() == ItemEvent.SELECTED )
																	refreshPreview();
															}
															catch ( Throwable x )
															{
																InerTrak.reportErrorWithState( x,
																		"EP.cBCL", //$NON-NLS-1$
																		ExportPanel.this );
															}
														}
													};

	private ActionListener		hourlyRatesListener	= new ActionListener()
													{
														public void actionPerformed( ActionEvent evt )
														{
															// Currency Symbol stays available only while hourly
															// rates are included.
															currencyCheck.setEnabled( hourlyRatesCheck.isSelected() );
														}
													};

	private ActionListener		allDatesListener	= new ActionListener()
													{
														public void actionPerformed( ActionEvent evt )
														{
															try
															{
																// Choosing All Dates greys out both pickers and
																// refreshes, so the stored range survives but is not
																// applied.
																fromDatePicker.setEnabled( false );
																toDatePicker.setEnabled( false );
																refreshPreview();
															}
															catch ( Throwable x )
															{
																InerTrak.reportErrorWithState( x,
																		"EP.eAL", //$NON-NLS-1$
																		ExportPanel.this );
															}
														}
													};

	private ActionListener		dateRangeListener	= new ActionListener()
													{
														public void actionPerformed( ActionEvent evt )
														{
															try
															{
																fromDatePicker.setEnabled( true );
																toDatePicker.setEnabled( true );
																refreshPreview();
															}
															catch ( Throwable x )
															{
																InerTrak.reportErrorWithState( x,
																		"EP.eRL", //$NON-NLS-1$
																		ExportPanel.this );
															}
														}
													};

	private ActionListener		exportFileListener	= new ActionListener()
													{
														public void actionPerformed( ActionEvent evt )
														{
															try
															{
																exportToFile();
															}
															catch ( Throwable x )
															{
																InerTrak.reportErrorWithState( x,
																		"EP.sL", //$NON-NLS-1$
																		ExportPanel.this );
															}
														}
													};

	private ActionListener		copyClipboardListener	= new ActionListener()
														{
															public void actionPerformed( ActionEvent evt )
															{
																try
																{
																	// Copies the whole preview text, which is the same
																	// text updatePreview produced.
																	if ( InerTrak
																			.copyToClipboard( previewArea
																					.getText() ) )
																	{
																	}
																}
																catch ( Throwable x )
																{
																	InerTrak.reportErrorWithState( x,
																			"EP.cL", //$NON-NLS-1$
																			ExportPanel.this );
																}
															}
														};
														
	ExportPanel( JFrame frame,ProjectCollection mainWindow)
	{
		this.mainWindow = mainWindow;
		// Registers as a listener on both the project collection and the font source; both events
		// arrive in stateChanged and are told apart there by source type.
		this.mainWindow.addChangeListener( this );
		
		this.settings = this.mainWindow.getProperties();
		this.settings.addFontListener( this );
		
		// The order here must match SORT_BY_PROJECT, SORT_BY_CLIENT and SORT_BY_DATE, because the
		// combo's selected index is stored as exportSortBy.
		this.sortOptions = new String[] { this.settings.projMoniker, this.settings.clntMoniker, "Date" }; //$NON-NLS-1$
		this.frame = frame;
		
		// Build the UI components and lay out the frame.
		buildUi();
	}
	
	private void buildUi()
	{
		ButtonGroup bg;
		
		// Each ButtonGroup makes its radio buttons mutually exclusive; bg is reused for the date,
		// layout and separator pairs.
		bg = new ButtonGroup();
		this.allDatesRadio = new JRadioButton( "All Dates" ); //$NON-NLS-1$
		this.allDatesRadio.addActionListener( this.allDatesListener );
		this.dateRangeRadio = new JRadioButton( "Date Range:" ); //$NON-NLS-1$
		this.dateRangeRadio.addActionListener( this.dateRangeListener );
		bg.add( this.allDatesRadio );
		bg.add( this.dateRangeRadio );

		// The pickers receive this panel, and stateChanged refreshes the preview when a DateButton
		// is the event source.
		fromDatePicker = new DateButton(this, frame, "Select Start Date");
		toDatePicker = new DateButton(this, frame, "Select End Date");
		
		
		JPanel presumablyBetween = new JPanel( new FlowLayout() );
		presumablyBetween.add( fromDatePicker);
		presumablyBetween.add( new JLabel( " to " ) ); //$NON-NLS-1$
		presumablyBetween.add( toDatePicker);
		JPanel elSomething = new JPanel( new BorderLayout() );
		elSomething.add( presumablyBetween, BorderLayout.WEST );
		
		JPanel dateRangePanel = new JPanel( new BorderLayout() );
		dateRangePanel.add( this.dateRangeRadio, BorderLayout.WEST );
		dateRangePanel.add( elSomething, BorderLayout.CENTER );
		
		JPanel rangePanel = new JPanel( new BorderLayout() );
		rangePanel.setBorder( AppUtils.createTitledPaddedBorder( "Include", //$NON-NLS-1$
				0, 10, 2, 0 ) );
		rangePanel.add( this.allDatesRadio, BorderLayout.NORTH );
		rangePanel.add( dateRangePanel, BorderLayout.CENTER );
		
		this.sortCombo = new JComboBox( this.sortOptions );
		this.sortCombo.setEditable( false );
		this.sortCombo.addItemListener( this.sortChangeListener );
		JPanel sortPanel = new JPanel( new BorderLayout() );
		sortPanel.setBorder( AppUtils.createTitledPaddedBorder( "Sort By", //$NON-NLS-1$
				0, 10, 2, 10 ) );
		sortPanel.add( this.sortCombo, BorderLayout.WEST );
		
		bg = new ButtonGroup();
		this.spreadsheetRadio = new JRadioButton( "Spreadsheet" ); //$NON-NLS-1$
		this.spreadsheetRadio.addActionListener( this.refreshListener );
		this.linearRadio = new JRadioButton( "Linear" ); //$NON-NLS-1$
		this.linearRadio.addActionListener( this.refreshListener );
		bg.add( this.spreadsheetRadio );
		bg.add( this.linearRadio );
		
		// GridLayout(0, 1) stacks the two radio buttons in a single column.
		JPanel layoutPanel = new JPanel( new GridLayout( 0, 1 ) );
		layoutPanel.setBorder( AppUtils.createTitledPaddedBorder( "Layout", //$NON-NLS-1$
				0, 10, 0, 10 ) );
		layoutPanel.add( this.spreadsheetRadio );
		layoutPanel.add( this.linearRadio );
		
		bg = new ButtonGroup();
		this.commaRadio = new JRadioButton( "Comma" ); //$NON-NLS-1$
		this.commaRadio.addActionListener( this.refreshListener );
		this.tabRadio = new JRadioButton( "Tab" ); //$NON-NLS-1$
		this.tabRadio.addActionListener( this.refreshListener );
		bg.add( this.commaRadio );
		bg.add( this.tabRadio );
		
		JPanel delimPanel = new JPanel( new GridLayout( 0, 1 ) );
		delimPanel.setBorder( AppUtils.createTitledPaddedBorder( "Separator", //$NON-NLS-1$
				0, 10, 0, 10 ) );
		delimPanel.add( this.commaRadio );
		delimPanel.add( this.tabRadio );
		
		JPanel choicePanel = new JPanel( new GridLayout( 0, 2, 10, 0 ) );
		choicePanel.add( layoutPanel );
		choicePanel.add( delimPanel );

		this.quotesCheck = new JCheckBox( "Put quotes around data fields" ); //$NON-NLS-1$
		this.quotesCheck.addActionListener( this.refreshListener );
		JPanel quotesPanel = new JPanel( new BorderLayout() );
		quotesPanel.setBorder( AppUtils.createTitledPaddedBorder( "Quoted Data", //$NON-NLS-1$
				0, 10, 0, 10 ) );
		quotesPanel.add( this.quotesCheck, BorderLayout.WEST );

		this.headerCheck = new JCheckBox( "Header Line" ); //$NON-NLS-1$
		this.headerCheck.addActionListener( this.refreshListener );
		
		this.completedCheck = new JCheckBox( "Completed " //$NON-NLS-1$
				+ AppUtils.pluralize( this.settings.projMoniker ) );
		this.completedCheck.addActionListener( this.refreshListener );

		this.billedCheck = new JCheckBox( "Billed Dates" ); //$NON-NLS-1$
		this.billedCheck.addActionListener( this.refreshListener );

		this.nonbillableCheck = new JCheckBox( "Nonbillable Dates" ); //$NON-NLS-1$
		this.nonbillableCheck.addActionListener( this.refreshListener );
		
		this.notesCheck = new JCheckBox( "Notes" ); //$NON-NLS-1$
		this.notesCheck.addActionListener( this.refreshListener );

		this.totalsCheck = new JCheckBox( "Totals" ); //$NON-NLS-1$
		this.totalsCheck.addActionListener( this.refreshListener );

		this.hourlyRatesCheck = new JCheckBox( "Hourly Rates and Totals" ); //$NON-NLS-1$
		this.hourlyRatesCheck.addActionListener( this.refreshListener );
		this.hourlyRatesCheck.addActionListener( this.hourlyRatesListener );

		this.currencyCheck = new JCheckBox( "Currency Symbol" ); //$NON-NLS-1$
		this.currencyCheck.addActionListener( this.refreshListener );
		
		// With two columns the checkboxes fill row by row, so header and notes share the first
		// row.
		JPanel includePanel = new JPanel( new GridLayout( 0, 2 ) );
		includePanel.setBorder( AppUtils.createTitledPaddedBorder( "Include", //$NON-NLS-1$
				0, 10, 0, 10 ) );
		includePanel.add( this.headerCheck );
		includePanel.add( this.notesCheck );
		includePanel.add( this.completedCheck );
		includePanel.add( this.totalsCheck );
		includePanel.add( this.billedCheck );
		includePanel.add( this.hourlyRatesCheck );
		includePanel.add( this.nonbillableCheck );
		includePanel.add( this.currencyCheck );
		
		this.previewArea = new JTextArea( "", 48, 100 ); //$NON-NLS-1$
		this.previewArea.setBackground( Color.white );
		this.previewArea.setEditable( false );
		this.previewArea.setMargin( new Insets( 0, 2, 0, 0 ) );
		this.previewArea.setFont( this.settings.getTableFont() );
		JPanel previewPanel = new JPanel( new BorderLayout() );
		previewPanel.setBorder( AppUtils.createTitledBorder( "Preview" ) ); //$NON-NLS-1$
		previewPanel.add( new JScrollPane( this.previewArea ),
				BorderLayout.CENTER );
		
		this.exportButton = this.mainWindow
				.createToolbarButtonFull(
						"Export to File...", //$NON-NLS-1$
						"save.gif", //$NON-NLS-1$
						"Save the export data into a file", false ); //$NON-NLS-1$
		this.exportButton.addActionListener( this.exportFileListener );
		// Export and Copy stay disabled until updatePreview finds non-empty preview text.
		this.exportButton.setEnabled( false );
		
		this.copyButton = this.mainWindow
				.createToolbarButtonFull(
						"Copy to Clipboard", //$NON-NLS-1$
						"copy.gif", //$NON-NLS-1$
						"Copy the export data to the clipboard", false ); //$NON-NLS-1$
		this.copyButton.addActionListener( this.copyClipboardListener );
		this.copyButton.setEnabled( false );
		
		// The six-digit placeholder text gives the count labels an initial width until
		// updatePreview writes the real counts.
		this.columnCountLabel = new JLabel( "000000", JLabel.LEFT ); //$NON-NLS-1$
		this.rowCountLabel = new JLabel( "000000", JLabel.LEFT ); //$NON-NLS-1$
		JPanel quickLabels = new JPanel( new GridLayout( 2, 0, 5, 5 ) );
		quickLabels.setBorder( new EmptyBorder( 5, 40, 5, 0 ) );
		quickLabels.add( new JLabel( "Data Columns:", JLabel.RIGHT ) ); //$NON-NLS-1$
		quickLabels.add( this.columnCountLabel );
		quickLabels.add( new JLabel( "Data Rows:", JLabel.RIGHT ) ); //$NON-NLS-1$
		quickLabels.add( this.rowCountLabel );
		
		JPanel buttonsLeft = new JPanel( new FlowLayout() );
		buttonsLeft.add( this.exportButton );
		buttonsLeft.add( this.copyButton );
		buttonsLeft.add( quickLabels );
		JPanel buttonsWrapper = new JPanel( new BorderLayout() );
		buttonsWrapper.setBorder( new EmptyBorder( 5, 0, 5, 0 ) );
		buttonsWrapper.add( buttonsLeft, BorderLayout.WEST );
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ) );
		mainPanel.add( buttonsWrapper );
		mainPanel.add( rangePanel );
		mainPanel.add( choicePanel );
		mainPanel.add( sortPanel );
		mainPanel.add( quotesPanel );
		mainPanel.add( includePanel );
		
		JPanel outsideWrapper = new JPanel( new BorderLayout() );
		// In NORTH the options keep their preferred height at the top, and the preview in CENTER
		// takes the remaining space.
		outsideWrapper.add( mainPanel, BorderLayout.NORTH );
		
		this.setLayout( new BorderLayout() );
		this.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		this.add( outsideWrapper, BorderLayout.WEST );
		this.add( previewPanel, BorderLayout.CENTER );
	}
	
	void reloadAndRefresh()
	{
		loadSettings();
		refreshPreview();
	}

	void loadSettings()
	{
		// No settings means nothing to load, and refreshPreview checks the same condition.
		if ( this.settings == null )
			return;
		
		// Set before any control is touched and cleared only at the end, so combo item changes
		// below do not trigger refreshes.
		this.updatingControls = true;
		
		if ( this.settings.exportDateRange )
		{
			this.dateRangeRadio.setSelected( true );
			this.fromDatePicker.setEnabled( true );
			this.toDatePicker.setEnabled( true );
		}
		else
		{
			this.allDatesRadio.setSelected( true );
			fromDatePicker.setEnabled( false );
			toDatePicker.setEnabled( false );
		}
		
		// Both stored dates are loaded even when All Dates is chosen, so a later switch to Date
		// Range shows them.
		this.fromDatePicker.setDate( DateTimeUtil.parseIsoDate( settings.exportFromDate ), false );
		this.toDatePicker.setDate( DateTimeUtil.parseIsoDate( settings.exportToDate ), false  );
		
		if ( this.settings.exportLinear )
		{
			// The linear layout turns the header off in the settings, disables its box and drops
			// the Date sort option at index 2 if it is present.
			this.linearRadio.setSelected( true );
			this.settings.includeHeader = false;
			this.headerCheck.setEnabled( false );
			if ( this.sortCombo.getItemCount() > 2 )
				this.sortCombo.removeItemAt( 2 );
		}
		else
		{
			this.spreadsheetRadio.setSelected( true );
			this.headerCheck.setEnabled( true );
		}
		
		if ( this.settings.delimiter.equals( "," ) ) //$NON-NLS-1$
			this.commaRadio.setSelected( true );
		else
			this.tabRadio.setSelected( true );
			
		// When nonbillable entries are not allowed, the box is cleared and disabled, and
		// saveSettings then leaves includeNonbillable untouched.
		if ( this.settings.allowNonbillable )
		{
			this.nonbillableCheck.setEnabled( true );
			this.nonbillableCheck.setSelected( this.settings.includeNonbillable );
		}
		else
		{
			this.nonbillableCheck.setSelected( false );
			this.nonbillableCheck.setEnabled( false );
		}
		
		this.quotesCheck.setSelected( this.settings.exportUseQuotes );
		this.headerCheck.setSelected( this.settings.includeHeader );
		this.completedCheck.setSelected( this.settings.includeDones );
		this.billedCheck.setSelected( this.settings.includeBilled );
		this.notesCheck.setSelected( this.settings.includeNotes );
		
		this.totalsCheck.setSelected( this.settings.includeTotals );
		this.hourlyRatesCheck.setSelected( this.settings.includeBilling );
		this.currencyCheck.setSelected( this.settings.includeCurrencySymbol );
		// Recomputed from the rates box just set, matching what hourlyRatesListener does on a
		// click.
		this.currencyCheck.setEnabled( this.hourlyRatesCheck.isSelected() );
		
		this.sortCombo.setSelectedIndex( this.settings.exportSortBy );
		
		this.updatingControls = false;
	}
	
	/**
	 * Returns early without trackerData because it ends by sorting that list.
	 */
	private void saveSettings()
	{
		if ( this.settings == null || this.trackerData == null )
			return;
		
		this.settings.exportDateRange = this.dateRangeRadio.isSelected();
		// The stored dates are replaced only while Date Range is selected; with All Dates the
		// earlier strings are kept.
		if ( this.settings.exportDateRange )
		{
			this.settings.exportFromDate = DateTimeUtil.formatIsoDate(fromDatePicker.getDate());
			this.settings.exportToDate = DateTimeUtil.formatIsoDate(toDatePicker.getDate());
		}
		
		// Comparing the old and new layout means the Date item is removed only on a switch into
		// linear and re-added only on a switch out of it. The count checks prevent a second
		// removal or a duplicate.
		boolean old = this.settings.exportLinear;
		this.settings.exportLinear = this.linearRadio.isSelected();
		if ( this.settings.exportLinear )
		{
			this.headerCheck.setEnabled( false );
			if ( !old && this.sortCombo.getItemCount() > 2 )
				this.sortCombo.removeItemAt( 2 );
		}
		else
		{
			this.headerCheck.setEnabled( true );
			if ( old && this.sortCombo.getItemCount() == 2 )
			{
				this.sortCombo.addItem( this.sortOptions[2] );
			}
		}
		
		if ( this.commaRadio.isSelected() )
			this.settings.delimiter = ","; //$NON-NLS-1$
		else
			this.settings.delimiter = "\t"; //$NON-NLS-1$
		
		// Written back only when nonbillable entries are allowed, mirroring loadSettings.
		if ( this.settings.allowNonbillable )
			this.settings.includeNonbillable = this.nonbillableCheck
					.isSelected();
		
		this.settings.exportUseQuotes = this.quotesCheck.isSelected();
		this.settings.includeHeader = this.headerCheck.isSelected();
		this.settings.includeDones = this.completedCheck.isSelected();
		this.settings.includeBilled = this.billedCheck.isSelected();
		this.settings.includeNotes = this.notesCheck.isSelected();
		this.settings.includeBilling = this.hourlyRatesCheck.isSelected();
		this.settings.includeCurrencySymbol = this.currencyCheck.isSelected();
		
		// Totals are stored only while their box is enabled.
		if ( this.totalsCheck.isEnabled() )
			this.settings.includeTotals = this.totalsCheck.isSelected();
		
		this.settings.exportSortBy = this.sortCombo.getSelectedIndex();
		// Project and client sort with different keys, and Date reuses the project call. Choosing
		// Date also forces the spreadsheet layout and disables Linear, and choosing Project or
		// Client re-enables it. For example, picking Date while on Spreadsheet stores exportSortBy
		// 2 and greys out Linear.
		if(this.settings.exportSortBy == SORT_BY_PROJECT) {
			this.trackerData.sortBy(1, true);
			this.linearRadio.setEnabled(true);
		} else if(this.settings.exportSortBy == SORT_BY_CLIENT) {
			this.trackerData.sortBy(2, true);
			this.linearRadio.setEnabled(true);
		} else if(this.settings.exportSortBy == SORT_BY_DATE) {
			// Sorting by date is only available in the spreadsheet layout.
			this.trackerData.sortBy(1, true);
			this.spreadsheetRadio.setSelected(true);
			this.linearRadio.setSelected(false);
			this.linearRadio.setEnabled(false);
			this.settings.exportLinear = false;
		}
		
	}
	
	private void updatePreview()
	{
		if ( this.exportBuilder == null )
			return;
		
		// The preview always uses "\n" line ends and non-HTML output, whereas exportToFile uses
		// the platform separator and chooses HTML from the file name.
		this.previewArea.setText( this.exportBuilder.generate( "\n", false ) ); //$NON-NLS-1$
		// Moving the caret to 0 scrolls the preview back to the top after each regeneration.
		this.previewArea.setCaretPosition( 0 );
		
		this.columnCountLabel.setText( "" //$NON-NLS-1$
				+ this.exportBuilder.getMaxColumns() );
		this.rowCountLabel.setText( "" //$NON-NLS-1$
				+ this.exportBuilder.getRowCount() );
				
		// Empty output disables both Export and Copy, so neither can write an empty result.
		if ( this.previewArea.getText().length() == 0 )
		{
			this.exportButton.setEnabled( false );
			this.copyButton.setEnabled( false );
		}
		else
		{
			this.exportButton.setEnabled( true );
			this.copyButton.setEnabled( true );
		}
	}
	
	void refreshPreview()
	{
		if ( this.settings == null )
			return;
		
		// endBusy sits in finally, so the busy state ends even if saving or generating throws.
		MainFrame.beginBusy();
		try
		{
			// Settings are saved and the data sorted before generation; the exporter was built
			// with this same settings object and list.
			saveSettings();
			updatePreview();
		}
		finally
		{
			MainFrame.endBusy();
		}
	}

	private boolean isHtmlFile( File file )
	{
		String s = file.getName();
		// Example: "report.HTM" has its last dot at 6, giving "htm" and true. A name without a
		// dot, or whose only dot is first as in ".html", gives dotIdx of -1 or 0 and is not HTML.
		int dotIdx = s.lastIndexOf( '.' );
		if ( dotIdx <= 0 )
			return false;
		
		s = s.substring( dotIdx + 1 ).toLowerCase();
		if ( !s.equals( "html" ) && !s.equals( "htm" ) ) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		
		return true;
	}
	
	private void exportToFile()
	{
		if ( this.settings == null || this.exportBuilder == null )
			return;
		
		try
		{
			JFileChooser fsd = new JFileChooser( InerTrak.getUserDirectory(),
					InerTrak.fileSystemView);
			fsd.setApproveButtonText( " Save " ); //$NON-NLS-1$
			fsd.setDialogTitle( "Save export file as" ); //$NON-NLS-1$
			// Cancelling the chooser, or refusing to replace an existing file, returns without
			// writing anything.
			if ( fsd.showSaveDialog( this ) != JFileChooser.APPROVE_OPTION )
				return;
			
			File file = fsd.getSelectedFile();
			if ( ExportPanel.confirmOverwrite( file, this ) == false )
				return;
			
			boolean isHtml = isHtmlFile( file );
			String text = this.exportBuilder.generate( InerTrak.lineSeparator,
					isHtml );
			// FileWriter uses the platform default encoding; the writer is closed in finally even
			// if writing fails.
			FileWriter writer = new FileWriter( file );
			try
			{
				writer.write( text );
				writer.flush();
			}
			finally
			{
				writer.close();
			}
		}
		catch ( IOException x )
		{
			InerTrak.reportErrorWithState( x, "EP.wTF", this ); //$NON-NLS-1$
		}
	}

	static boolean confirmOverwrite( File file, Component dlgParent )
	{
		// A null file counts as a refusal, so callers can pass the chooser result directly.
		if ( file == null )
			return false;
		
		if ( file.exists() )
		{
			String[] options = new String[] { "Cancel", "Replace" }; //$NON-NLS-1$ //$NON-NLS-2$
			
			int option = JOptionPane
					.showOptionDialog( dlgParent, "The file \"" //$NON-NLS-1$
							+ file.getName()
							+ "\" already exists. Are you sure you want to replace it?", //$NON-NLS-1$
							"File Exists", JOptionPane.DEFAULT_OPTION, //$NON-NLS-1$
							JOptionPane.WARNING_MESSAGE, null, options,
							options[0] );
							
			// The options are Cancel at index 0 (the default) and Replace at index 1. Closing the
			// dialog returns -1, so only an explicit Replace allows overwriting.
			if ( option != 1 )
				return false;
		}
		
		return true;
	}

	/**
	 * Creates the print formatter and the page setup dialog once, then shows the same dialog on
	 * every call.
	 */
	public void save() {
		
		if(printer==null){
			
			printer = AppUtils.createFormatter();
		}
		if(optionsDialog==null){
			optionsDialog = new PageSetupDialog(frame, printer, settings);
		}
		
		optionsDialog.setVisible(true);
	}
	
	/**
	 * Prints the current preview text; with an empty preview it shows an error and prints nothing.
	 */
	public void reset() {
		if (this.previewArea.getText().length() == 0)
		{
			MainFrame.showErrorDialog("The Preview area is empty,\nthere's noting to print.", "Nothing to print");
			return;
		}
		
		if (printer == null)
		{
			printer = AppUtils.createFormatter();
		}
		
		PrintablePane printableText = new PrintablePane(previewArea);
		// The layout mode passed to the printable pane follows the chosen export layout, with one
		// value for linear and another for spreadsheet.
		if (linearRadio.isSelected())
			printableText.setLayoutMode(0, 0);
		else
			printableText.setLayoutMode(1, 0);
		
		printer.setPageable(printableText);
		printer.print2();
	}
	
	private void onTabSelected( JTabbedPane tabbedPane )
	{
		// Runs on every tab change; data is fetched and the exporter rebuilt only when this panel
		// becomes the selected tab. If cloneProjectData returns null, the previous exporter and
		// preview are kept.
		if ( tabbedPane.getSelectedComponent().equals( this ) )
		{
			// We've been selected, load our data and refresh.
			this.tabActive = true;
			this.trackerData = this.mainWindow.cloneProjectData();
			if ( this.trackerData != null )
			{
				this.exportBuilder = new CsvExporter( this.trackerData,
						this.settings );
				reloadAndRefresh();
			}
		}
		else
			this.tabActive = false;
	}
	
	/**
	 * Project changes while another tab is showing are ignored; the next selection of this tab
	 * fetches the data instead.
	 */
	private void reloadData()
	{
		if ( !this.tabActive )
			return;
		
		this.trackerData = this.mainWindow.cloneProjectData();
		if ( this.trackerData != null )
		{
			this.exportBuilder = new CsvExporter( this.trackerData,
					this.settings );
			reloadAndRefresh();
		}
	}
	
	public void stateChanged( ChangeEvent evt )
	{
		Object srcObj = evt.getSource();
		
		// Sources are told apart by type: project data reloads, a font change only restyles the
		// preview, a tab change goes through onTabSelected, and a date picker refreshes the
		// preview.
		if ( srcObj instanceof ProjectCollection )
			reloadData();
		else if ( srcObj instanceof TimeTrackerProperties.FontChangeSource )
			this.previewArea.setFont( this.settings.getTableFont() );
		else if ( srcObj instanceof JTabbedPane )
			onTabSelected( (JTabbedPane) srcObj );
		else if (srcObj instanceof DateButton){
			refreshPreview();
		}
	}
}
