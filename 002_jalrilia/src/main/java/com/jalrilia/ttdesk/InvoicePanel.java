/*
 * Builds the invoice tab, with two sections side by side, one for a whole client and one for a
 * single project; each has a template path field, a browse button, preview buttons and a save
 * button. A request builds a new TemplateParser and either shows the result in the preview pane or
 * a browser, or writes the invoice file. That parser is kept so Mark as Billed acts on the most
 * recent request. stateChanged receives data, font and tab events: combos are rebuilt lazily when
 * the tab is entered after data changed, and leaving the tab writes the selections and template
 * paths back to the properties.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;
import com.app.print.PrintablePane;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// =================================================
// C L A S S   I N V O I C E   P A N E L
// =================================================

/**
 * The JPanel for invoice processing.
 */

final class InvoicePanel extends JPanel

    implements ChangeListener, PrintablePanel, ClientProjectCombo.ComboBoxListener

{
    private JButton bProjPreview;
    private JButton bProjPreviewBrowser;
    private JButton bClntPreview;
    private JButton bClntPreviewBrowser;
    private JButton bProjInvoice;
    private JButton bClntInvoice;
    private JTextField tfProjTemplateFile;
    private JTextField tfClntTemplateFile;
    /**
     * Item 0 is a placeholder prompt, and items 1..n follow the order of getClientNameList, so the
     * selected index minus one is the client index passed to getClientAt.
     */
    private JComboBox cmClientList;
    /**
     * Supplies the client and project combo boxes of the project section; a selected project index
     * of 0 is treated as no project chosen.
     */
    private ClientProjectCombo clientProjectCombo;
    private JEditorPane editorPane;
    private JButton bMarkBilled;

    /**
     * Starts true so that the first time the tab is selected, refresh builds the combo boxes;
     * afterwards it is set again only while this panel is not the active tab.
     */
    private boolean dataHasChanged = true;
    /**
     * True while this panel is the selected tab; it gates lazy refresh, saving on tab exit and
     * saveIfShowing.
     */
    private boolean isActivePane = false;

    private MainFrame parentFrame;
    private TimeTrackerData ttData;
    private TimeTrackerProperties ttProps;
    /**
     * Replaced on every preview or save request, even one whose preview comes back null, and read
     * by markAsBilled, so billing always applies to the latest request.
     */
    private TemplateParser templateParser;
    /**
     * Created on first use by doPageSetup or printMe and then shared by both, so page setup
     * applies to later prints.
     */
    private PrintPreview printer;
    private PageSetupDialog pageSetupDialog;

    /**
     * Each listener catches Throwable and logs it with a short tag and this panel, so a failure
     * while building an invoice is reported rather than thrown out of the Swing event handler.
     */
    private ActionListener markAsBilledListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                markAsBilled();
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.mABL", InvoicePanel.this);
            }
        }
    };

    private ActionListener projPreviewListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // A nonzero SHIFT_MASK bit sends the preview to a browser window instead of the
                // preview pane.
                int shiftPressed = e.getModifiers() & ActionEvent.SHIFT_MASK;
                makeProjectInvoice(true, shiftPressed != 0);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.pPL", InvoicePanel.this);
            }
        }
    };

    private ActionListener projPreviewBrowserListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The browser buttons always pass useBrowser true, whatever keys are held.
                makeProjectInvoice(true, true);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.pPBL", InvoicePanel.this);
            }
        }
    };

    private ActionListener clntPreviewListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                int shiftPressed = e.getModifiers() & ActionEvent.SHIFT_MASK;
                makeClientInvoice(true, shiftPressed != 0);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.cPL", InvoicePanel.this);
            }
        }
    };

    private ActionListener clntPreviewBrowserListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                makeClientInvoice(true, true);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.cPBL", InvoicePanel.this);
            }
        }
    };

    private ActionListener projInvoiceListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // With doPreview false the invoice file is written, and useBrowser plays no part
                // in that branch.
                makeProjectInvoice(false, false);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.pIL", InvoicePanel.this);
            }
        }
    };

    private ActionListener clntInvoiceListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                makeClientInvoice(false, false);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.cIL", InvoicePanel.this);
            }
        }
    };
    
    private ActionListener projBrowseListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Both browse buttons share doBrowse; the field passed in gives the starting path
                // and receives the chosen file.
                doBrowse(tfProjTemplateFile);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.pBL", InvoicePanel.this);
            }
        }
    };

    private ActionListener clntBrowseListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                doBrowse(tfClntTemplateFile);
            }
            catch (Throwable th)
            {
                InerTrak.logMajorError(th, "IP.cBL", InvoicePanel.this);
            }
        }
    };


    /*
     *  C o n s t r u c t o r
     */

    InvoicePanel(MainFrame parentFrame, TimeTrackerData ttData)
    {
        this.parentFrame = parentFrame;
        this.ttData = ttData;
        // Data events come back through stateChanged with a TimeTrackerData source and go to
        // handleDataChange.
        ttData.addChangeListener(this);

        ttProps = ttData.getProperties();
        // Font events use the same stateChanged and are told apart by a FontChangeEvent source.
        ttProps.addFontChangeListener(this);

        // Component setup reads ttProps for the moniker labels and fonts, so ttProps must be
        // assigned first.
        initComponents();
    }


    /*
     *  i n i t   C o m p o n e n t s
     */

    private void initComponents()
    {
        // Client invoice preview buttons

        bClntPreview = ttData.makeButton("Show Invoice", "Show invoice for the selected " + ttProps.clntMoniker +
                "; hold down the shift key to show an HTML invoice in a browser window.");
        bClntPreview.addActionListener(clntPreviewListener);

        bClntPreviewBrowser = ttData.makeButton("Show Invoice in browser", "Show invoice for the selected " +
            ttProps.clntMoniker + " in a browser window.");
        bClntPreviewBrowser.addActionListener(clntPreviewBrowserListener);
        
        // Project invoice preview buttons

        bProjPreview = ttData.makeButton("Show Invoice", "Show invoice for the selected " +
            ttProps.projMoniker + "; hold down the shift key to show an HTML invoice in a browser window.");
        bProjPreview.addActionListener(projPreviewListener);

        bProjPreviewBrowser = ttData.makeButton("Show Invoice in Browser", "Show invoice for the selected " +
            ttProps.projMoniker + " in a browser window.");
        bProjPreviewBrowser.addActionListener(projPreviewBrowserListener);

        // Invoice buttons

        bClntInvoice = ttData.makeButton("Save Invoice", "Save invoice file for the selected " +
            ttProps.clntMoniker);
        bClntInvoice.addActionListener(clntInvoiceListener);

        bProjInvoice = ttData.makeButton("Save Invoice", "Save invoice file for the selected " +
            ttProps.projMoniker);
        bProjInvoice.addActionListener(projInvoiceListener);


        // Client invoice panel

        GridBagLayout2 gridbag = new GridBagLayout2();
        gridbag.setMargins(3, 3, 3, 3);
        JPanel clientButtonPanel = new JPanel(gridbag);
        gridbag.centered(clientButtonPanel, bClntPreview, 0, 0);
        gridbag.centered(clientButtonPanel, bClntInvoice, 1, 0);
        gridbag.centered_gr_h(clientButtonPanel, bClntPreviewBrowser, 0, 1, 2);

        // Left empty here; makeComboBoxes fills it on refresh or after a font change.
        cmClientList = new JComboBox();
        cmClientList.setFont(ttProps.getUserTableFont());
        JPanel cmClientPanel = new JPanel(new BorderLayout());
        cmClientPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        cmClientPanel.add(cmClientList, BorderLayout.NORTH);

        tfClntTemplateFile = new JTextField(50);
        tfClntTemplateFile.setFont(InerTrak.FIELD_FONT);
        JButton bClntBrowse = ttData.makeButton("Browse...", null);
        bClntBrowse.addActionListener(clntBrowseListener);
        JPanel clntTemplateTfPanel = new JPanel(new BorderLayout());
        clntTemplateTfPanel.setBorder(new EmptyBorder(0, 0, 5, 5));
        clntTemplateTfPanel.add(tfClntTemplateFile, BorderLayout.SOUTH);
        JPanel clntBrowsePanel = new JPanel();
        clntBrowsePanel.add(bClntBrowse);
        JPanel clntTemplatePanel = new JPanel(new BorderLayout());
        clntTemplatePanel.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0), "Template File"));
        clntTemplatePanel.add(clntTemplateTfPanel, BorderLayout.CENTER);
        clntTemplatePanel.add(clntBrowsePanel, BorderLayout.EAST);

        JPanel clntTemplatePanel2 = new JPanel(new BorderLayout());
        clntTemplatePanel2.setBorder(new EmptyBorder(5, 0, 0, 0));
        clntTemplatePanel2.add(clntTemplatePanel, BorderLayout.CENTER);
        
        JPanel clientPanel = new JPanel(new BorderLayout());
        clientPanel.setBorder(Utils.newTitledBorder(ttProps.clntMoniker + " Invoice", 2, 5, 2, 5));
        clientPanel.add(clientButtonPanel, BorderLayout.WEST);
        clientPanel.add(cmClientPanel, BorderLayout.CENTER);
        clientPanel.add(clntTemplatePanel2, BorderLayout.SOUTH);

        // Project invoice panel

        GridBagLayout2 gridbag2 = new GridBagLayout2();
        gridbag2.setMargins(3, 3, 3, 3);
        JPanel projButtonPanel = new JPanel(gridbag2);
        gridbag2.centered(projButtonPanel, bProjPreview, 0, 0);
        gridbag2.centered(projButtonPanel, bProjInvoice, 1, 0);
        gridbag2.centered_gr_h(projButtonPanel, bProjPreviewBrowser, 0, 1, 2);

        // Passing this registers the panel as the combo's ComboBoxListener.
        clientProjectCombo = new ClientProjectCombo(ttData, this, true);

        JPanel cmProjectPanel = new JPanel(new BorderLayout());
        cmProjectPanel.setBorder(new EmptyBorder(0, 5, 4, 0));
        cmProjectPanel.add(clientProjectCombo.getClientComboBox(), BorderLayout.NORTH);
        cmProjectPanel.add(clientProjectCombo.getProjectComboBox(),
            BorderLayout.SOUTH);

        tfProjTemplateFile = new JTextField(50);
        tfProjTemplateFile.setFont(InerTrak.FIELD_FONT);
        JButton bProjBrowse = ttData.makeButton("Browse...", null);
        bProjBrowse.addActionListener(projBrowseListener);
        JPanel projTemplateTfPanel = new JPanel(new BorderLayout());
        projTemplateTfPanel.setBorder(new EmptyBorder(0, 0, 5, 5));
        projTemplateTfPanel.add(tfProjTemplateFile, BorderLayout.SOUTH);
        JPanel projBrowsePanel = new JPanel();
        projBrowsePanel.add(bProjBrowse);
        JPanel projTemplatePanel = new JPanel(new BorderLayout());
        projTemplatePanel.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0), "Template File"));
        projTemplatePanel.add(projTemplateTfPanel, BorderLayout.CENTER);

        projTemplatePanel.add(projBrowsePanel, BorderLayout.EAST);

        JPanel projTemplatePanel2 = new JPanel(new BorderLayout());
        projTemplatePanel2.setBorder(new EmptyBorder(5, 0, 0, 0));
        projTemplatePanel2.add(projTemplatePanel, BorderLayout.CENTER);

        JPanel projectPanel = new JPanel(new BorderLayout());
        projectPanel.setBorder(Utils.newTitledBorder(ttProps.projMoniker + " Invoice", 2, 5, 2, 5));
        projectPanel.add(projButtonPanel, BorderLayout.WEST);
        projectPanel.add(cmProjectPanel, BorderLayout.CENTER);
        projectPanel.add(projTemplatePanel2, BorderLayout.SOUTH);

        // First Panel, with both pairs

        JPanel panelOne = new JPanel(new GridLayout(0,2,10,10));

        panelOne.setBorder(new EmptyBorder(5, 0, 0, 0));
        panelOne.add(clientPanel);
        panelOne.add(projectPanel);
        
            // Bill related dates button

        bMarkBilled = ttData.makeButton(" Mark Dates as Billed... ",
            "Mark all dates on this invoice as billed");
        bMarkBilled.addActionListener(markAsBilledListener);
        // Disabled until a preview or save request completes.
        bMarkBilled.setEnabled(false);
        JPanel leftBillPanel = new JPanel(new BorderLayout());
        leftBillPanel.add(bMarkBilled, BorderLayout.NORTH);
        JPanel billPanel = new JPanel(new BorderLayout());
        billPanel.setBorder(new EmptyBorder(3, 5, 3, 5));
        billPanel.add(leftBillPanel, BorderLayout.WEST);
        
        // Main panel, with all three panels

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(panelOne, BorderLayout.NORTH);
        mainPanel.add(billPanel, BorderLayout.SOUTH);

        // Preview panel

        editorPane = new JEditorPane();
        editorPane.setFont(ttProps.getUserTableFont());
        JPanel prevPanel = new JPanel(new BorderLayout());
        prevPanel.setBorder(Utils.newTitledBorder("Invoice Preview", 1, 0, 0, 0));
        JScrollPane spPreview = new JScrollPane(editorPane);
        prevPanel.add(spPreview, BorderLayout.CENTER);

        // Top-level

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(5, 10, 0, 10));
        add(mainPanel, BorderLayout.NORTH);
        add(prevPanel, BorderLayout.CENTER);
        
        // Runs after both template fields exist, so the saved paths can be loaded into them.
        setDialogFromProperties();

    }

    /*
     *  s e t   D i a l o g   F r o m   P r o p e r t i e s
     */

    private void setDialogFromProperties()
    {
        // With no saved path, the field keeps its empty text and doBrowse will start in the
        // templates directory.
        if (ttProps.templateFile != null)
            tfProjTemplateFile.setText(ttProps.templateFile);

        if (ttProps.clntTemplateFile != null)
            tfClntTemplateFile.setText(ttProps.clntTemplateFile);
    }


    /*
     *  S a v e   D i a l o g   S e t t i n g s
     */

    private void saveDialogSettings()
    {
        ttProps.templateFile = tfProjTemplateFile.getText();
        ttProps.clntTemplateFile = tfClntTemplateFile.getText();
        // The stored name is the combo item text, which may be the truncated form or the
        // placeholder prompt; makeComboBoxes reselects by that same text.
        ttProps.invoiceCmClientName = (String) cmClientList.getSelectedItem();
        ttProps.invoiceCmProjectClientName = clientProjectCombo.getSelectedClientName();
        ttProps.invoiceCmProjectName = clientProjectCombo.getSelectedProjectName();
    }


    /*
     *  d o   B r o w s e
     */

    private void doBrowse(JTextField tfTemplateFile)
    {
        int retVal;
        String startingFilePath = tfTemplateFile.getText();

        // An empty field starts the chooser in the templates directory rather than the default
        // directory.
        if (startingFilePath == null || startingFilePath.length() == 0)
        {
            startingFilePath = InerTrak.getTemplatesDir();
        }

        /*
         * Set up file open dialog
         */

        JFileChooser chooser = new JFileChooser(startingFilePath, InerTrak.FSV);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileHidingEnabled(true);

        /*
         * Display the file open dialog
         */

        retVal = chooser.showOpenDialog(this);
        // Any result other than approval, such as cancel, leaves the field unchanged; approval
        // stores the absolute path.
        if (retVal == JFileChooser.APPROVE_OPTION)
            tfTemplateFile.setText(chooser.getSelectedFile().getAbsolutePath());
    }


    /*
     *  m a k e   C o m b o   B o x e s
     */

    private void makeComboBoxes()
    {
    	// Any missing data source returns before removeAllItems, so the combos keep their current
    	// items.
    	if (ttData == null) return;
    	if (ttData.getClientData() == null) return;
    	if (ttData.getProjectData() == null) return;
	
		// make client combo box
		
	    int maxNameWidth = getWidth() / 30;
	
	    cmClientList.removeAllItems();
	    // The placeholder takes index 0, which makeClientInvoice rejects; every real client is
	    // therefore one index above its position in the client list.
	    cmClientList.addItem(Utils.blankPad("Select " + ttProps.clntMoniker + "...", maxNameWidth));
	    String[] clientNames = ttData.getClientData().getClientNameList();
	    for (int idx = 0; idx < clientNames.length; idx++)
	        cmClientList.addItem(Utils.maybeTruncate(clientNames[idx], maxNameWidth));
	    cmClientList.setMaximumRowCount(30);
	    // Reselects by item text; on a non-editable JComboBox a text that is not in the list
	    // leaves the selection unchanged.
	    if (ttProps.invoiceCmClientName != null)
	        cmClientList.setSelectedItem(ttProps.invoiceCmClientName);
	
		// make project combo box
		
	    clientProjectCombo.makeClientComboBox(ttProps.invoiceCmProjectClientName);
	    clientProjectCombo.makeProjectComboBox(ttProps.invoiceCmProjectName);
    }


    /*
     * determine if template file is HTML or not
     */

    private boolean isHtml(String fileName)
    {
        // Case-insensitive suffix test: "Inv.HTML" and "inv.htm" count as HTML, while "inv.txt"
        // does not.
        String fileNameLc = fileName.toLowerCase();
        return (fileNameLc.endsWith("html") || fileNameLc.endsWith("htm"));
    }


    /*
     * get content type from the template file name
     */

    private String getContentType(String fileName)
    {
        if (isHtml(fileName))
            return "text/html";
        else
            return "text/plain";
    }

    /*
     * convert CR and CRLF line endings to LF
     */

    private String removeCrs(String str)
    {
        // CRLF must be replaced first; replacing lone CR first would turn each "\r\n" into "\n\n".
        // Example: "a\r\nb\rc" becomes "a\nb\nc".
        str = str.replaceAll("\r\n", "\n");
        str = str.replaceAll("\r", "\n");
        return str;
    }

    public void handleComboBoxChange()
    {
    }


    /*
     *  make Project Invoice
     */

    private void makeProjectInvoice(boolean doPreview, boolean useBrowser)
    {
        // Index 0 means no project is chosen, so only a warning is shown and no parser is built.
        if (clientProjectCombo.getSelectedProjectIndex() == 0)
        {
            MainFrame.showUserWarning("You must first select a " + ttProps.projMoniker +
                " for which to make the invoice.", "Select " + ttProps.projMoniker);
        }
        else
        {
            // The finally block restores the cursor on every path, including the early return on a
            // null preview and any exception, which then reaches the calling listener's catch.
            MainFrame.setWaitCursor();
            try
            {
                // The field text is stored in ttProps before the parser is constructed with
                // ttProps, and it also decides the output format below.
                ttProps.templateFile = tfProjTemplateFile.getText();
                templateParser = new TemplateParser(ttData, ttProps, this);

                if (doPreview)
                {
                    String invoiceStr = null;
                    ProjectInfo projInfo = clientProjectCombo.getSelectedProject();
                    invoiceStr = templateParser.
                        makeProjectPreview(projInfo, projInfo.getClientInfo());
                    // A null preview ends the request without touching the preview pane or
                    // enabling Mark as Billed, although templateParser has already been replaced.
                    if (invoiceStr == null)
                        return;

                    // The format is chosen from the template file name, not from the generated
                    // text.
                    if (isHtml(ttProps.templateFile))
                    {
                        if (useBrowser)
                            BrowserControl.showString(invoiceStr);
                        else
                        {
                            editorPane.setContentType(getContentType(ttProps.templateFile));
                            editorPane.setText(invoiceStr);
                        }
                    }
                    else
                    {
                        // Plain text is wrapped in pre tags so the browser keeps its line breaks
                        // and spacing.
                        if (useBrowser)
                            BrowserControl.showString(
                                "<html><body><pre>" + invoiceStr + "</pre></body></html>");
                        else
                        {
                            // In the preview pane, plain text is shown as text/plain with line
                            // endings normalized to LF.
                            editorPane.setContentType(getContentType(ttProps.templateFile));
                            editorPane.setText(removeCrs(invoiceStr));
                        }
                    }
                }
                else
                {
                    ProjectInfo projInfo = clientProjectCombo.getSelectedProject();
                    templateParser.makeProjectOutFile(projInfo, projInfo.getClientInfo());
                }

                // Reached after either a successful preview or a saved file, making the latest
                // parser available to Mark as Billed.
                bMarkBilled.setEnabled(true);
            }
            finally
            {
                MainFrame.setDefaultCursor();
            }
        }
    }


    /*
     *  make Client Invoice
     */

    private void makeClientInvoice(boolean doPreview, boolean useBrowser)
    {
        // Index 0 is the placeholder prompt, so a warning is shown instead of an invoice.
        if (cmClientList.getSelectedIndex() == 0)
        {
            MainFrame.showUserWarning("You must first select a " + ttProps.clntMoniker +
                " for which to make the invoice.", "Select " + ttProps.clntMoniker);
        }
        else
        {
            MainFrame.setWaitCursor();
            try
            {
                ttProps.clntTemplateFile = tfClntTemplateFile.getText();
                // The index is shifted by the placeholder: selecting the third item (index 2)
                // reads client 1.
                ClientInfo clntInfo =
                    ttData.getClientData().getClientAt(cmClientList.getSelectedIndex() - 1);
                templateParser = new TemplateParser(ttData, ttProps, this);

                if (doPreview)
                {
                    String invoiceStr = templateParser.makeClientPreview(clntInfo);
                    if (invoiceStr == null)
                        return;

                    if (isHtml(ttProps.clntTemplateFile))
                    {
                        if (useBrowser)
                            BrowserControl.showString(invoiceStr);
                        else
                        {
                            editorPane.setContentType(getContentType(ttProps.clntTemplateFile));
                            editorPane.setText(invoiceStr);
                        }
                    }
                    else
                    {
                        if (useBrowser)
                            BrowserControl.showString(
                                "<html><body><pre>" + invoiceStr + "</pre></body></html>");
                        else
                        {
                            editorPane.setContentType(getContentType(ttProps.clntTemplateFile));
                            editorPane.setText(removeCrs(invoiceStr));
                        }
                    }
                }
                else
                    templateParser.makeClientOutFile(clntInfo);

                bMarkBilled.setEnabled(true);
            }
            finally
            {
                MainFrame.setDefaultCursor();
            }
        }
    }


    /*
     *  r e f r e s h
     */

    private void refresh()
    {
        // The flag is cleared before the rebuild, so the next tab entry skips refresh unless data
        // changes again while the tab is inactive.
        dataHasChanged = false;

        makeComboBoxes();
    }


    /*
     *  d o   A p p l y
     */

    private void doApply()
    {
        // Failures while saving or notifying are logged rather than thrown, so the tab switch that
        // triggered doApply still completes.
        try
        {
            saveDialogSettings();
            ttData.displayChanged();
        }
        catch (Throwable th)
        {
            InerTrak.logMajorError(th, "IP.ok", this);
        }
    }


    /*
     *  Display confirmation dialog and return true if user confirms
     */

    private boolean confirmMarkAsBilled()
    {
        String msg = "This command will mark all the dates and all\n" +
            "the flat rate projects on the most recently\n" +
            "saved or previewed invoice as billed.\n" +
            "You will not be able to recreate the invoice.\n" +
            "This command is not undoable.\n\n" +
            "Are you sure you want to proceed?";
        return MainFrame.showConfirmDialog(msg, "Confirm Mark as Billed");
    }


    /*
     *  Mark all items on the latest or current invoice as billed
     */

    private void markAsBilled()
    {
        // Does nothing before the first invoice request, while templateParser is still null.
        if (templateParser != null)
        {
            if (confirmMarkAsBilled())
                templateParser.markItemsAsBilled();
        }
    }


    /*
     *  S a v e   I f   S h o w i n g
     */

    void saveIfShowing()
    {
        // When the tab is not showing, its settings were already written by doApply as the tab was
        // left.
        if (isActivePane)
            saveDialogSettings();
    }

    public void doPageSetup()
    {
        if (printer == null)
        {
            printer = Utils.getPrinter();
        }

        if (pageSetupDialog == null)
        {
            pageSetupDialog = new PageSetupDialog(parentFrame, printer, ttProps);
        }

        pageSetupDialog.setVisible(true);
    }


    public void printMe()
    {
        // An empty preview only shows a warning and nothing is sent to the printer.
        if (editorPane.getDocument().getLength() == 0)
        {
            MainFrame.showUserWarning("The Preview area is empty,\n" +
                "there's noting to print.", "Nothing to print");
        }
        else
        {
            if (printer == null)
            {
                printer = Utils.getPrinter();
            }

	        PrintablePane textPrinter = new PrintablePane(editorPane);
	        textPrinter.fitToPages(1, 0);
	        printer.setPageable(textPrinter);
	        printer.print2();
        }
    }

    /*
     *  H a n d l e   F o n t   C h a n g e
     */

    private void handleFontChange()
    {
        cmClientList.setFont(ttProps.getUserTableFont());
        clientProjectCombo.resetFont();
        editorPane.setFont(ttProps.getUserTableFont());

        // Combos are rebuilt after the fonts are reset so their items are recreated with the new
        // font.
        makeComboBoxes();
    }


    /*
     *  H a n d l e   D a t a   C h a n g e
     */

    private void handleDataChange()
    {
        // Changes made while this tab is active do not mark it dirty; only changes made elsewhere
        // trigger a refresh on the next tab entry.
        if (!isActivePane)
            dataHasChanged = true;
    }


    /*
     *  H a n d l e   T a b   C h a n g e
     */

    private void handleTabChange(JTabbedPane tabbedPane)
    {
        // Fires on every tab switch; the branch depends on whether this panel became the selected
        // component.
        if (tabbedPane.getSelectedComponent().equals(this))
        {
            isActivePane = true;

            if (dataHasChanged)
                refresh();
        }
        else
        {
            // Settings are applied only on the transition from active to inactive, so switches
            // among other tabs do nothing here.
            if (isActivePane)
            {
                isActivePane = false;
                doApply();
            }
        }
    }


    /*
     *  s t a t e   C h a n g e d
     */

    public void stateChanged(ChangeEvent evt)
    {
        Object obj = evt.getSource();

        // Dispatches by event source type; any other source is ignored.
        if (obj instanceof TimeTrackerProperties.FontChangeEvent)
            handleFontChange();
        else if (obj instanceof TimeTrackerData)
            handleDataChange();
        else if (obj instanceof JTabbedPane)
            handleTabChange((JTabbedPane) obj);
    }

}
