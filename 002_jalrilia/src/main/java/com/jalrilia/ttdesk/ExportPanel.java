/*
 * Provides the export tab of a time-tracking Swing window. The west side holds options for date
 * range, layout, separator, sort order, quoting and included fields, and the centre holds a
 * read-only preview of the export text. Each option change calls doPreview, which copies widget
 * state into the shared TimeTrackerProperties, sorts the ProjectData clone and has the Exporter
 * render text into the preview. A new data clone and Exporter are built only when this tab is
 * selected, or when data changes while the tab is active. The result can be written to a file
 * (with the HTML flag set for .html/.htm names), copied to the clipboard or printed.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;
import com.app.print.PrintablePane;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements ChangeListener so that one stateChanged method handles events from the data model,
 * font changes, the tabbed pane and the date buttons; PrintablePanel supplies page setup and
 * printing.
 */
final class ExportPanel extends JPanel implements ChangeListener, PrintablePanel
{
  /**
   * Indices into the sort combo box, in SORT_BY_LABELS order; the selected index is stored as-is
   * in ttProps.exportSortBy. Index 2 (Date) is taken out of the combo in linear layout.
   */
  final static int SORT_BY_PROJ = 0;
  final static int SORT_BY_CLNT = 1;
  final static int SORT_BY_DATE = 2;
  /**
   * Built per instance because the first two labels come from the project and client monikers in
   * the properties.
   */
  private final String[] SORT_BY_LABELS;

  private TimeTrackerData ttData;
  private TimeTrackerProperties ttProps;

  private JFrame parentFrame;

  private JLabel lNumCols;
  private JLabel lNumRows;
  private JComboBox cmSortBy;
  private JRadioButton rbSpreadsheet, rbLinear;
  private JRadioButton rbComma, rbTab;
  private JRadioButton rbExportAll, rbExportDateRange;
  private DateButton bLoDate,bHiDate;
  private JCheckBox cbQuotes, cbHeader, cbCompleted, cbBilled, cbNonbillable, cbNotes;
  private JCheckBox cbOwner, cbTotals, cbBilling, cbCurrencySymbol;
  private JTextArea taPreview;
  private JButton bSaveAs, bCopy;

  /**
   * Refreshed from ttData.getProjectDataClone() on tab selection or data change;
   * saveDialogSettings sorts it in place and does nothing while it is null.
   */
  private ProjectData projData = null;
  /**
   * Rebuilt together with projData. While it is null, showPreview and writeThefile do nothing.
   */
  private Exporter theExporter = null;

  /**
   * Matters for the sort combo box, whose programmatic changes in setDialogFromProperties fire
   * item events that would otherwise start a preview for each change.
   */
  private boolean ignoreActionPreview = false;  // flag for when we're doing mass gui changes.
  /**
   * Set only by handleTabChange. While it is false, data changes are skipped and the next tab
   * selection reloads the data instead.
   */
  private boolean isActivePane = false;

  /**
   * Created lazily and shared by doPageSetup and printMe, so settings chosen in page setup apply
   * to later prints.
   */
  private PrintPreview printer = null;
  private PageSetupDialog pageSetupDialog = null;

  //
  // Panel construction
  //
  ExportPanel(JFrame theFrame, TimeTrackerData theData)
  {
    super();
    ttData = theData;
    ttData.addChangeListener(this);  // so we can pick up change events
    ttProps = ttData.getProperties();
    ttProps.addFontChangeListener(this);   // so we can pick up changes to the font
    // Order must match SORT_BY_PROJ, SORT_BY_CLNT and SORT_BY_DATE, and this must run before
    // initComponents because the combo box is built from this array.
    SORT_BY_LABELS = new String[]{ttProps.projMoniker, ttProps.clntMoniker, "Date" };
    parentFrame = theFrame;
    initComponents();
  }

  /**
   * Builds every widget and nested panel; no values are read from the properties here, since
   * setDialogFromProperties fills them in when the tab is shown.
   */
  private void initComponents()
  {
    ButtonGroup bgLayout, bgSeparator;

    ButtonGroup bgExport = new ButtonGroup();
    rbExportAll = new JRadioButton("All Dates");
    rbExportAll.addActionListener(exportAllListener);
    rbExportDateRange = new JRadioButton("Date Range:");
    rbExportDateRange.addActionListener(exportRangeListener);

    bgExport.add(rbExportAll);
    bgExport.add(rbExportDateRange);

    bLoDate = new DateButton(this, parentFrame, "Select Start Date");
    bHiDate = new DateButton(this, parentFrame, "Select End Date");

    // date range panel
    JPanel innerDatesPanel = new JPanel(new FlowLayout());
    innerDatesPanel.add(bLoDate);
    innerDatesPanel.add(new JLabel(" to "));
    innerDatesPanel.add(bHiDate);

    JPanel outerDatesPanel = new JPanel(new BorderLayout());
    outerDatesPanel.add(innerDatesPanel,BorderLayout.WEST);

    JPanel dateRangePanel = new JPanel(new BorderLayout());
    dateRangePanel.add(rbExportDateRange,BorderLayout.WEST);
    dateRangePanel.add(outerDatesPanel,BorderLayout.CENTER);

    JPanel datePanel = new JPanel(new BorderLayout());
    datePanel.setBorder(Utils.newTitledBorder("Include",0,10,2,0));
    datePanel.add(rbExportAll,BorderLayout.NORTH);
    datePanel.add(dateRangePanel,BorderLayout.CENTER);

    cmSortBy = new JComboBox(SORT_BY_LABELS);
    cmSortBy.setEditable(false);
    cmSortBy.addItemListener(comboBoxChangeListener);
    JPanel sortPanel = new JPanel(new BorderLayout());
    sortPanel.setBorder(Utils.newTitledBorder("Sort By",0,10,2,10));
    sortPanel.add(cmSortBy,BorderLayout.WEST);

    // layout panel
    bgLayout = new ButtonGroup();
    rbSpreadsheet = new JRadioButton("Spreadsheet");
    rbSpreadsheet.addActionListener(previewListener);
    rbLinear = new JRadioButton("Linear");
    rbLinear.addActionListener(previewListener);
    bgLayout.add(rbSpreadsheet);
    bgLayout.add(rbLinear);
    JPanel ltPanel = new JPanel(new GridLayout(0,1));
    ltPanel.setBorder(Utils.newTitledBorder("Layout",0,10,0,10));
    ltPanel.add(rbSpreadsheet);
    ltPanel.add(rbLinear);

    // separator panel
    bgSeparator = new ButtonGroup();
    rbComma = new JRadioButton("Comma");
    rbComma.addActionListener(previewListener);
    rbTab = new JRadioButton("Tab");
    rbTab.addActionListener(previewListener);
    bgSeparator.add(rbComma);
    bgSeparator.add(rbTab);
    JPanel sepPanel = new JPanel(new GridLayout(0,1));
    sepPanel.setBorder(Utils.newTitledBorder("Separator",0,10,0,10));
    sepPanel.add(rbComma);
    sepPanel.add(rbTab);

    // layout and separator on same line.
    JPanel ltSepPanel = new JPanel(new GridLayout(0,2,10,0));
    ltSepPanel.add(ltPanel);
    ltSepPanel.add(sepPanel);

    // text options panel
    cbQuotes = new JCheckBox("Put quotes around data fields");
    cbQuotes.addActionListener(previewListener);
    JPanel quotesPanel = new JPanel(new BorderLayout());
    quotesPanel.setBorder(Utils.newTitledBorder("Quoted Data",0,10,0,10));
    quotesPanel.add(cbQuotes,BorderLayout.WEST);

    // Include Panel
    cbHeader = new JCheckBox("Header Line");
    cbHeader.addActionListener(previewListener);
    cbCompleted = new JCheckBox("Completed " + Utils.makePlural(ttProps.projMoniker));
    cbCompleted.addActionListener(previewListener);
    cbBilled = new JCheckBox("Billed Dates");
    cbBilled.addActionListener(previewListener);
    cbNonbillable = new JCheckBox("Nonbillable Dates");
    cbNonbillable.addActionListener(previewListener);
    cbNotes = new JCheckBox("Notes");
    cbNotes.addActionListener(previewListener);
    cbTotals = new JCheckBox("Totals");
    cbTotals.addActionListener(previewListener);
    cbBilling = new JCheckBox("Hourly Rates and Totals");
    cbBilling.addActionListener(previewListener);
    // cbBilling has two listeners: one reruns the preview and one enables Currency Symbol only
    // while billing is checked.
    cbBilling.addActionListener(billingListener);
    cbCurrencySymbol = new JCheckBox("Currency Symbol");
    cbCurrencySymbol.addActionListener(previewListener);

    JPanel incPanel = new JPanel(new GridLayout(0,2));
    incPanel.setBorder(Utils.newTitledBorder("Include",0,10,0,10));
    incPanel.add(cbHeader);
    incPanel.add(cbNotes);
    incPanel.add(cbCompleted);
    incPanel.add(cbTotals);
    incPanel.add(cbBilled);
    incPanel.add(cbBilling);
    incPanel.add(cbNonbillable);
    incPanel.add(cbCurrencySymbol);

    // preview panel
    taPreview = new JTextArea("",48,100);
    taPreview.setBackground(Color.white);
    taPreview.setEditable(false);
    taPreview.setMargin(new Insets(0,2,0,0));
    taPreview.setFont(ttProps.getUserTableFont());
    JPanel prevPanel = new JPanel(new BorderLayout());
    prevPanel.setBorder(Utils.newTitledBorder("Preview"));
    JScrollPane spPreview = new JScrollPane(taPreview);
    prevPanel.add(spPreview,BorderLayout.CENTER);

    bSaveAs = ttData.makeButton("Export to File...","save.gif","Save the export data into a file",false);
    bSaveAs.addActionListener(saveListener);
    bSaveAs.setEnabled(false);  // until we have something to save...
    bCopy = ttData.makeButton("Copy to Clipboard","copy.gif","Copy the export data to the clipboard",false);
    bCopy.addActionListener(copyListener);
    bCopy.setEnabled(false);  // until we have something to save...


    // Placeholder text until showPreview writes the exporter's column and row counts.
    lNumCols = new JLabel("000000",SwingConstants.LEFT);
    lNumRows = new JLabel("000000",SwingConstants.LEFT);
    JPanel infoPanel = new JPanel(new GridLayout(2,0,5,5));
    infoPanel.setBorder(new EmptyBorder(5,40,5,0));
    infoPanel.add(new JLabel("Data Columns:",SwingConstants.RIGHT));
    infoPanel.add(lNumCols);
    infoPanel.add(new JLabel("Data Rows:",SwingConstants.RIGHT));
    infoPanel.add(lNumRows);

    JPanel buttonFlowPanel = new JPanel(new FlowLayout());
    buttonFlowPanel.add(bSaveAs);
    buttonFlowPanel.add(bCopy);
    buttonFlowPanel.add(infoPanel);

    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setBorder(new EmptyBorder(5,0,5,0));
    buttonPanel.add(buttonFlowPanel,BorderLayout.WEST);

    //
    // Major component positioner
    //

    JPanel sidePanel = new JPanel();
    sidePanel.setLayout(new BoxLayout(sidePanel,BoxLayout.Y_AXIS));
    sidePanel.add(buttonPanel);
    sidePanel.add(datePanel);
    sidePanel.add(ltSepPanel);
    sidePanel.add(sortPanel);
    sidePanel.add(quotesPanel);
    sidePanel.add(incPanel);

    JPanel outerSidePanel = new JPanel(new BorderLayout());
    outerSidePanel.add(sidePanel,BorderLayout.NORTH);

    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(5,5,5,5));
    add(outerSidePanel,BorderLayout.WEST);
    add(prevPanel,BorderLayout.CENTER);
  }




  //
  // interface with the rest of the app
  //

  void reInit()
  {
    // Loads the stored options into the widgets, then renders explicitly, because listener-driven
    // previews are suppressed while loading.
    setDialogFromProperties();
    doPreview();  // always do an output display update.
  }

  /**
   * Pushes ttProps values into the widgets under the ignore flag; it stores nothing back except
   * clearing includeHeader for linear layout.
   */
  void setDialogFromProperties()
  {
    if (ttProps == null) return;

    ignoreActionPreview = true;  // ignore the repeat calls from each component

    if (ttProps.exportDateRange) {
      rbExportDateRange.setSelected(true);
      bLoDate.setEnabled(true);
      bHiDate.setEnabled(true);
    } else {
      rbExportAll.setSelected(true);
      bLoDate.setEnabled(false);
      bHiDate.setEnabled(false);
    }

    bLoDate.setDate(TimeMgmt.ymdStringToDate(ttProps.exportFromDate),false);
    bHiDate.setDate(TimeMgmt.ymdStringToDate(ttProps.exportToDate),false);

    if (ttProps.exportLinear) {
      rbLinear.setSelected(true);
      // Linear layout has no header line, so the stored preference is cleared and the checkbox
      // disabled before cbHeader is set from it below.
      ttProps.includeHeader = false;
      cbHeader.setEnabled(false);
      // Drops the Date entry at index 2; the count check stops a second call from removing an item
      // when only two remain.
      if (cmSortBy.getItemCount() > 2) cmSortBy.removeItemAt(SORT_BY_DATE);
    } else {
      rbSpreadsheet.setSelected(true);
      cbHeader.setEnabled(true);
    }

    // Any delimiter other than a comma is shown as Tab.
    if (ttProps.delimiter.equals(",")) {
      rbComma.setSelected(true);
    } else {
      rbTab.setSelected(true);
    }

    // When non-billable dates are not allowed, the box is forced off and locked whatever
    // includeNonbillable holds.
    if (ttProps.allowNonbillable) {
      cbNonbillable.setEnabled(true);
      cbNonbillable.setSelected(ttProps.includeNonbillable);
    } else {
      // make disabled and non-selected.
      cbNonbillable.setSelected(false);
      cbNonbillable.setEnabled(false);
    }

    cbQuotes.setSelected(ttProps.exportUseQuotes);
    cbHeader.setSelected(ttProps.includeHeader);
    cbCompleted.setSelected(ttProps.includeDones);

    cbBilled.setSelected(ttProps.includeBilled);
    cbNotes.setSelected(ttProps.includeNotes);

    cbTotals.setSelected(ttProps.includeTotals);
    cbBilling.setSelected(ttProps.includeBilling);
    cbCurrencySymbol.setSelected(ttProps.includeCurrencySymbol);
    // Currency Symbol is enabled only while billing is checked, the same rule billingListener
    // applies on clicks.
    cbCurrencySymbol.setEnabled(cbBilling.isSelected());

    cmSortBy.setSelectedIndex(ttProps.exportSortBy);

    ignoreActionPreview = false;  // removing ignore message flag

  }

  /**
   * Copies widget state back into ttProps and sorts projData to match, also adjusting widgets that
   * depend on the new state. It returns without effect until a data clone exists.
   */
  private void saveDialogSettings()
  {
    if (ttProps == null || projData == null) return;

    ttProps.exportDateRange = rbExportDateRange.isSelected();
    // Dates are stored only in range mode, so a previously saved range survives a switch to All
    // Dates.
    if (ttProps.exportDateRange) {
      ttProps.exportFromDate = TimeMgmt.dateToYmdString(bLoDate.getDate());
      ttProps.exportToDate = TimeMgmt.dateToYmdString(bHiDate.getDate());
    }

    // wasLinear makes the combo change only on a transition. Spreadsheet to linear removes Date (3
    // items to 2), and linear to spreadsheet appends it back at index 2.
    boolean wasLinear = ttProps.exportLinear;
    ttProps.exportLinear = rbLinear.isSelected();

    if (ttProps.exportLinear) {
      cbHeader.setEnabled(false);
      if (!wasLinear && cmSortBy.getItemCount() > 2) cmSortBy.removeItemAt(SORT_BY_DATE);  // remove the Date slot
    } else {
      cbHeader.setEnabled(true);  // maybe it was disabled before...
      if (wasLinear && cmSortBy.getItemCount() == 2) cmSortBy.addItem(SORT_BY_LABELS[SORT_BY_DATE]);  // restore the Date slot
    }
    if (rbComma.isSelected()) {
      ttProps.delimiter = ",";
    } else {
      ttProps.delimiter = "\t";
    }

    // When non-billable entries are not allowed, the stored preference is left as it was, since
    // the checkbox is forced off.
    if (ttProps.allowNonbillable)
      ttProps.includeNonbillable = cbNonbillable.isSelected();
    ttProps.exportUseQuotes = cbQuotes.isSelected();
    ttProps.includeHeader = cbHeader.isSelected();
    ttProps.includeDones = cbCompleted.isSelected();

    ttProps.includeBilled = cbBilled.isSelected();
    ttProps.includeNotes = cbNotes.isSelected();

    ttProps.includeBilling = cbBilling.isSelected();
    ttProps.includeCurrencySymbol = cbCurrencySymbol.isSelected();

    // includeTotals is written only while its checkbox is enabled.
    if (cbTotals.isEnabled())
      ttProps.includeTotals = cbTotals.isSelected();

    ttProps.exportSortBy = cmSortBy.getSelectedIndex();
    // Project order and Date order both sort column 1 ascending; Client order sorts column 2.
    if (ttProps.exportSortBy == SORT_BY_PROJ) {
      projData.sortByColumn(1,true);
      rbLinear.setEnabled(true);  // sorting toggles linear option
    } else if (ttProps.exportSortBy == SORT_BY_CLNT) {
      projData.sortByColumn(2,true);
      rbLinear.setEnabled(true);  // sorting toggles linear option
    } else if (ttProps.exportSortBy == SORT_BY_DATE) {
      // Date order forces spreadsheet layout: linear is deselected and disabled, and exportLinear
      // is reset so the next setDialogFromProperties also shows spreadsheet.
      projData.sortByColumn(1,true);
      rbSpreadsheet.setSelected(true);
      rbLinear.setSelected(false);
      rbLinear.setEnabled(false);   // forcing a spreadsheet option
      ttProps.exportLinear = false;  // we'll save over the preference
    }
  }

  /**
   * Renders with "\n" line ends for the text area, while files get the platform separator. Save
   * and Copy are enabled only when the text is non-empty.
   */
  private void showPreview()
  {
    if (theExporter != null) {
      taPreview.setText(theExporter.makeExport("\n",false));  // don't write html
      taPreview.setCaretPosition(0);
      lNumCols.setText(""+theExporter.getNumberOfColumns());
      lNumRows.setText(""+theExporter.getNumberOfRows());
      if (taPreview.getText().length() == 0) {
        bSaveAs.setEnabled(false);
        bCopy.setEnabled(false);
      } else {
        bSaveAs.setEnabled(true);
        bCopy.setEnabled(true);
      }
    }

  }

  /**
   * Every preview path ends here. Settings are transferred first so the exporter, built with this
   * ttProps, sees the current options, and then the text is rendered. The finally block restores
   * the cursor even if either step throws.
   */
  void doPreview()
  {
    if (ttProps != null) {
      MainFrame.setWaitCursor();  // in case it takes more than a smidge
      try {
        saveDialogSettings();      // the transfer
        showPreview();
      } finally {
        MainFrame.setDefaultCursor();
      }
    }
  }

  //
  // Exporting methods
  //

  private boolean isHtmlFile(File theFile)
  {
    // Case-insensitive extension test: "Report.HTM" gives true, while "html" (no dot) and ".html"
    // (dot at index 0) give false.
    String fileName = theFile.getName();
    int dotPos = fileName.lastIndexOf('.');
    if (dotPos <= 0) return false;

    String extStr = fileName.substring(dotPos + 1);
    extStr = extStr.toLowerCase();
    if (!(extStr.equals("html") || extStr.equals("htm"))) return false;
    return true;
  }

  private void writeThefile() {

    if (ttProps == null || theExporter == null) return;  // no data to export

    try {
      JFileChooser jfc = new JFileChooser(InerTrak.getHomeDir(),InerTrak.FSV);
      jfc.setApproveButtonText(" Save ");
      jfc.setDialogTitle("Save export file as");
      int retVal = jfc.showSaveDialog(this);
      // 0 is JFileChooser.APPROVE_OPTION, so both cancel and error return here.
      if (0 != retVal) return;  // Cancel or Error
      File theFile = jfc.getSelectedFile();
      if (!okToWriteFile(theFile,this)) return;
      boolean genHtml = isHtmlFile(theFile);
      // The export is generated again rather than taken from the preview, so files get platform
      // line separators and, for .html/.htm names, the HTML form.
      String result = theExporter.makeExport(InerTrak.LINE_SEPARATOR,genHtml);
      FileWriter fw = new FileWriter(theFile);
      try {
        fw.write(result);
        fw.flush();
      } finally {
        // Closed in finally so the file is released even if writing fails; IOExceptions are logged
        // rather than rethrown.
        fw.close();
      }
    } catch (IOException exp) {
      InerTrak.logMajorError(exp,"EP.wTF",this);
    }
  }

  /**
   * Returns false for a null selection. For an existing file it asks first, and only choice index
   * 1 (Replace) allows writing, so Cancel (0) and closing the dialog (-1) both refuse.
   */
  static boolean okToWriteFile(File theFile, Component parent)
  {
    if (theFile == null) return false;
    if (theFile.exists()) {
      // file exists, so make sure they want to overwrite it.
      String[] options = new String[]{"Cancel","Replace"};
      int confResult = JOptionPane.showOptionDialog(parent,"The file \""+theFile.getName()+"\" already exists. Are you sure you want to replace it?","File Exists",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
      if (confResult != 1) return false;  // no ded fishies.
    }
    return true;  // it's okay to write!
  }

  //
  // Print and printing functions
  //
  public void doPageSetup()
  {
    // Printer and dialog are each created once and reused, so the dialog keeps its state across
    // calls.
    if (printer == null) {
      printer = Utils.getPrinter();
    }
    if (pageSetupDialog == null) {
      pageSetupDialog = new PageSetupDialog(parentFrame,printer,ttProps);
    }
    pageSetupDialog.setVisible(true);
  }


  public void printMe() {
    // An empty preview is refused with a warning; otherwise the preview text area itself is
    // wrapped for printing, using its current text and font.
    if (taPreview.getText().length() == 0) {
      MainFrame.showUserWarning("The Preview area is empty,\nthere's noting to print.","Nothing to print");
      return;
    }

    if (printer == null) {
      printer = Utils.getPrinter();
    }
    PrintablePane textPrinter = new PrintablePane(taPreview);
    // If it is a linear export, leave the number of pages unlimited. Otherwise, limit it to one page.
    if (rbLinear.isSelected()) {
      textPrinter.fitToPages(0,0);  // leave unlimited
    } else {
      textPrinter.fitToPages(1,0);  // set to one-page here.
    }
    printer.setPageable(textPrinter);
    printer.print2();
  }






  //
  // LISTENER BLOCK
  //

  // various checkboxes with simple causal relations can use ths preview Listener
  private ActionListener previewListener = new ActionListener(){
    // Throwable is caught so an export error is logged with its tag and does not propagate out of
    // the event handler.
    public void actionPerformed(ActionEvent ae) {
      try{
        if (!ignoreActionPreview) doPreview();
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.pL",ExportPanel.this);
      }
    }
  };

  // So we don't have to do it twice, here's for the combo boxes.
  private ItemListener comboBoxChangeListener = new ItemListener(){
    public void itemStateChanged(ItemEvent ie) {
      try{
        // Only SELECTED events count, because a selection change also fires DESELECTED for the old
        // item and would otherwise preview twice.
        if (!ignoreActionPreview && (ie.getStateChange() == ItemEvent.SELECTED)) doPreview();
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.cBCL",ExportPanel.this);
      }
    }
  };

  // after billing checkbox select, enable/disable the currency symbol option.
  private ActionListener billingListener = new ActionListener(){
    public void actionPerformed(ActionEvent ae) {
      cbCurrencySymbol.setEnabled(cbBilling.isSelected());
    }
  };




  // handle the export All Dates
  private ActionListener exportAllListener = new ActionListener(){
    public void actionPerformed(ActionEvent ae) {
      try{
        // The date buttons are disabled here; doPreview then records exportDateRange as false
        // without touching the stored dates.
        bLoDate.setEnabled(false);
        bHiDate.setEnabled(false);
        doPreview();
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.eAL",ExportPanel.this);
      }
    }
  };

  private ActionListener exportRangeListener = new ActionListener(){
    public void actionPerformed(ActionEvent ae) {
      try{
        // The date buttons are enabled, and doPreview stores their current dates as the export
        // range.
        bLoDate.setEnabled(true);
        bHiDate.setEnabled(true);
        doPreview();
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.eRL",ExportPanel.this);
      }
    }
  };

  // save to a file
  private ActionListener saveListener = new ActionListener(){
    public void actionPerformed(ActionEvent ae) {
      try{
        writeThefile();
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.sL",ExportPanel.this);
      }
    }
  };

  // Save to the clipboard
  private ActionListener copyListener = new ActionListener(){
    public void actionPerformed(ActionEvent ae) {
      // Copies the preview text, so clipboard data always has "\n" line ends and is never the HTML
      // form.
      try{
        if (InerTrak.putOnClipboard(taPreview.getText())) {
          // no confirmation message is shown
        }
      } catch (Throwable t) {
        InerTrak.logMajorError(t,"EP.cL",ExportPanel.this);
      }
    }
  };




  //
  // state change handling
  //


  private void handleTabChange(JTabbedPane jtp)
  {
    // Runs on every tab switch. Each selection of this tab takes a new clone and builds a new
    // Exporter; if no clone is available, nothing is re-rendered.
    if (jtp.getSelectedComponent().equals(this)) {
      isActivePane = true;
      projData = ttData.getProjectDataClone();
      if (projData != null) {
        theExporter = new Exporter(projData,ttProps);
        reInit();
      }
    } else {
      isActivePane = false;
    }
  }

  private void handleDataChange()
  {
    // Only the visible pane rebuilds; otherwise the change is picked up the next time the tab is
    // selected.
    if (isActivePane) {
      projData = ttData.getProjectDataClone();
      if (projData != null) {
        theExporter = new Exporter(projData,ttProps);
        reInit();
      }
    }
  }

  public void stateChanged(ChangeEvent evt)
  {
    // One listener serves four sources, told apart by source type: data model, font-change event,
    // tabbed pane and date buttons.
    Object obj = evt.getSource();
    if (obj instanceof TimeTrackerData) {
      handleDataChange();
    } else if ((obj instanceof TimeTrackerProperties.FontChangeEvent)){
      // A font change only restyles the preview and does not re-render it.
      taPreview.setFont(ttProps.getUserTableFont());
    } else if (obj instanceof javax.swing.JTabbedPane) {
      handleTabChange((JTabbedPane)obj);
    } else if (obj instanceof DateButton) {
      // Date buttons were given this panel at construction; picking a date reruns the preview,
      // which stores the new range when range mode is on.
      doPreview();
    }
  }


}
