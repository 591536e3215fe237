/*
 * Builds an invoice tab with a client section and a project section, each holding show, browser
 * and save buttons and a template file field, above a shared preview pane. The button listeners
 * call generateClientInvoice or generateInvoice, which check the selection, copy the template path
 * into the shared properties object, build a new InvoiceWriter, and then render into the preview
 * or a browser, or save. The last writer is kept, so Mark Dates as Billed acts on the most recent
 * invoice. stateChanged handles font changes, data changes and tab switches: showing the tab
 * reloads the combos if needed, and hiding it writes the fields and selections back into
 * properties.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;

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

import com.app.print.PrintablePane;
import com.app.print.PrintPreview;

/*
 * This Tab has a panel on which a user can view a preview of an invoice
 * to a client.  They can also save an invoice to a text file.
 */
final class InvoicePanel extends JPanel implements ChangeListener, PreferenceSection, ClientProjectSelector.SelectorCallback {

	// Invoice Tab controls

	private TimeTrackerProperties properties;
	/**
	 * Supplies the client store, project data and button factory, and sends data-change events to
	 * stateChanged.
	 */
	private ProjectCollection settings;
	private MainFrame mainFrame;

	private JButton projectShowButton;
	private JButton projectBrowserButton;
	private JButton clientShowButton;
	private JButton clientBrowserButton;
	private JButton projectSaveButton;
	private JButton clientSaveButton;

	private JTextField projectTemplateField;
	private JTextField clientTemplateField;

	private JComboBox clientCombo;
	private ClientProjectSelector projectSelector;

	private JEditorPane previewPane;

	private JButton markBilledButton;
	
	/**
	 * Starts true so the first time the tab is shown the client combo gets filled. While the tab
	 * is hidden, markNeedsRefresh sets it again.
	 */
	private boolean needsRefresh=true;
	/**
	 * True while this panel is the selected tab. It gates the save on hide and saveIfShown.
	 */
	private boolean tabShown=false;

    /**
     * Replaced by each show or save request. markBilled uses it, so billing applies to the most
     * recently previewed or saved invoice.
     */
    private InvoiceWriter invoiceGenerator;
    
    /**
     * Created lazily by either save or reset and shared by both, so page settings chosen in the
     * dialog carry over to printing.
     */
    private PrintPreview printer;
    private PageSetupDialog invoiceDialog;

	InvoicePanel(MainFrame frame, ProjectCollection settings) {
		this.mainFrame = frame;
		this.settings = settings;
		// Both registrations deliver to stateChanged, which tells font, data and tab events apart
		// by their source.
		this.settings.addChangeListener(this);
		this.properties = settings.getProperties();

		this.properties.addFontListener(this);
		
		buildLayout();
	}

	private void buildLayout() {
        
        // The shift behaviour named in this tooltip is implemented in clientShowListener by
        // testing SHIFT_MASK on the click.
        clientShowButton = settings.createMouseOverButton(
            "Show Invoice",
            "Show invoice for the selected " + properties.clntMoniker + "; hold down the shift key to show an HTML invoice in a browser window.");
        clientShowButton.addActionListener(clientShowListener);
        
        clientBrowserButton = settings.createMouseOverButton(
            "Show Invoice in browser",
            "Show invoice for the selected " + properties.clntMoniker + " in a browser window.");
        clientBrowserButton.addActionListener(clientBrowserListener);
        
        projectShowButton = settings.createMouseOverButton(
            "Show Invoice",
            "Show invoice for the selected " + properties.projMoniker + "; hold down the shift key to show an HTML invoice in a browser window.");
        projectShowButton.addActionListener(projectShowListener);
        
        projectBrowserButton = settings.createMouseOverButton(
            "Show Invoice in Browser",
            "Show invoice for the selected " + properties.projMoniker + " in a browser window.");
        projectBrowserButton.addActionListener(projectBrowserListener);

        clientSaveButton = settings.createMouseOverButton(
            "Save Invoice",
            "Save invoice file for the selected " + properties.clntMoniker);
        clientSaveButton.addActionListener(clientSaveListener);
        
        projectSaveButton = settings.createMouseOverButton(
            "Save Invoice",
            "Save invoice file for the selected " + properties.projMoniker);
        projectSaveButton.addActionListener(projectSaveListener);
				

		/*
		 * Top of panel
		 */
		
		GridBagHelper gbh = new GridBagHelper();
		gbh.setInsets(3, 3, 3, 3);
		
		JPanel clientContent = new JPanel(gbh);
		gbh.addNoFill(clientContent, clientShowButton, 0, 0);		
		gbh.addNoFill(clientContent, clientSaveButton, 1, 0);
		// The browser button spans both grid columns under the show and save buttons.
		gbh.addHorizontalSpan(clientContent, clientBrowserButton, 0, 1, 2);

		// Left empty here and filled by refreshClientCombo, whose index 0 is the prompt entry.
		clientCombo = new JComboBox();
		clientCombo.setFont(properties.getTableFont());
		JPanel cmbPnl = new JPanel(new BorderLayout());
		cmbPnl.setBorder(new EmptyBorder(4, 0, 0, 0));
		cmbPnl.add(clientCombo, BorderLayout.NORTH);
		
		// Create a field in which to enter the Client template file name

		clientTemplateField = new JTextField(50);
		clientTemplateField.setFont(InerTrak.monoFont);
		JButton ctb = settings.createMouseOverButton("Browse...", null);
		ctb.addActionListener(clientBrowseListener);
		JPanel tmpPnl = new JPanel(new BorderLayout());
		tmpPnl.setBorder(new EmptyBorder(0, 0, 5, 5));
		tmpPnl.add(clientTemplateField, BorderLayout.SOUTH);
		JPanel btnPnl = new JPanel();
		btnPnl.add(ctb);
		JPanel crp = new JPanel(new BorderLayout());
		crp.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
				"Template File"));
		crp.add(tmpPnl, BorderLayout.CENTER);
		crp.add(btnPnl, BorderLayout.EAST);
		JPanel tfpClient = new JPanel(new BorderLayout());
		tfpClient.setBorder(new EmptyBorder(5, 0, 0, 0));
		tfpClient.add(crp, BorderLayout.CENTER);
		JPanel clientPanel = new JPanel(new BorderLayout());
		clientPanel.setBorder(GuiUtil.make(properties.clntMoniker+" Invoice", 2, 5, 2, 5));
		clientPanel.add(clientContent, BorderLayout.WEST);
		clientPanel.add(cmbPnl, BorderLayout.CENTER);
		clientPanel.add(tfpClient, BorderLayout.SOUTH);

		gbh=new GridBagHelper();
		gbh.setInsets(3,3,3,3);
		
		JPanel projectContent = new JPanel(gbh);
		gbh.addNoFill(projectContent, projectShowButton, 0, 0);		
		gbh.addNoFill(projectContent, projectSaveButton, 1, 0);
		gbh.addHorizontalSpan(projectContent, projectBrowserButton, 0, 1, 2);
		
        // The selector receives this panel as its callback and supplies its own client and project
        // combos, laid out just below.
        projectSelector = new ClientProjectSelector(settings, this, true); // selectClient

		JPanel selectorPanel = new JPanel(new BorderLayout());
		selectorPanel.setBorder(new EmptyBorder(0, 5, 4, 0));
		selectorPanel.add(projectSelector.getClientCombo(), BorderLayout.NORTH);
		selectorPanel.add(projectSelector.getProjectCombo(), BorderLayout.SOUTH);
		
		// Create a field in which to enter the template file name
		projectTemplateField = new JTextField(50);
		projectTemplateField.setFont(InerTrak.monoFont);
		JButton btn = settings.createMouseOverButton("Browse...", null);
		btn.addActionListener(projectBrowseListener);
		tmpPnl = new JPanel(new BorderLayout());
		tmpPnl.setBorder(new EmptyBorder(0, 0, 5, 5));
		tmpPnl.add(projectTemplateField, BorderLayout.SOUTH);
		btnPnl = new JPanel();
		btnPnl.add(btn);
		crp = new JPanel(new BorderLayout());
		crp.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
				"Template File"));
		crp.add(tmpPnl, BorderLayout.CENTER);
		crp.add(btnPnl, BorderLayout.EAST);
		JPanel tfpProject = new JPanel(new BorderLayout());
		tfpProject.setBorder(new EmptyBorder(5, 0, 0, 0));
		tfpProject.add(crp, BorderLayout.CENTER);
		JPanel projectPanel = new JPanel(new BorderLayout());
		projectPanel.setBorder(GuiUtil.make(properties.projMoniker+" Invoice", 2, 5, 2, 5));
		projectPanel.add(projectContent, BorderLayout.WEST);
		projectPanel.add(selectorPanel, BorderLayout.CENTER);
		projectPanel.add(tfpProject, BorderLayout.SOUTH);

		// Zero rows and two columns place the client and project sections side by side, however
		// many rows result.
		JPanel panel = new JPanel(new GridLayout(0, 2, 10, 10));
		panel.setBorder(new EmptyBorder(5,0,0,0));
		panel.add(clientPanel);
		panel.add(projectPanel);
		
		this.markBilledButton = settings.createMouseOverButton(
				" Mark Dates as Billed... ",
				"Mark all dates on this invoice as billed");
		markBilledButton.addActionListener(this.markBilledListener);
		// Stays disabled until a preview or save has created an invoice writer to bill against.
		markBilledButton.setEnabled(false);

		JPanel markBilledPanel = new JPanel(new BorderLayout());
		markBilledPanel.add(this.markBilledButton, BorderLayout.NORTH);
		JPanel h = new JPanel(new BorderLayout());
		h.setBorder(new EmptyBorder(3,5,3,5));
		h.add(markBilledPanel, BorderLayout.WEST);
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(panel, BorderLayout.NORTH);
		topPanel.add(h, BorderLayout.SOUTH);
		

		/*
		 * Invoice preview in middle of this panel
		 */
		previewPane = new JEditorPane();
		previewPane.setFont(properties.getTableFont());

		JPanel middlePanel = new JPanel(new BorderLayout());
		middlePanel.setBorder(GuiUtil.make("Invoice Preview",
				1,
				0, 0, 0));

		JScrollPane sp = new JScrollPane(previewPane);

		middlePanel.add(sp, BorderLayout.CENTER);

		/*
		 * Invoice controls above the preview
		 */		
		this.setLayout(new BorderLayout());
		this.setBorder(new EmptyBorder(5, 10, 0, 10));
		this.add(topPanel, BorderLayout.NORTH);
		this.add(middlePanel, BorderLayout.CENTER);

		/*
		 * Preload all fields
		 */
		loadTemplateFields();
	}

	/**
	 * Initializes the template file text field in the dialog box.
	 */
	private void loadTemplateFields() {
		// A null path leaves the field as it is rather than writing an empty value.
		String tf = this.properties.templateFile;
		if (tf != null) {
			this.projectTemplateField.setText(this.properties.templateFile);
		}
		tf = this.properties.clntTemplateFile;
		if (tf != null) {
			this.clientTemplateField.setText(this.properties.clntTemplateFile);
		}
	}

	/**
	 * Saves the template field location in the properties object.
	 */
	private void saveTemplateFields() {
		// Also stores the three combo selections so a later refreshClientCombo can restore them.
		this.properties.templateFile = this.projectTemplateField.getText();
		this.properties.clntTemplateFile = this.clientTemplateField.getText();
		this.properties.invoiceCmClientName = (String)this.clientCombo.getSelectedItem();
		this.properties.invoiceCmProjectClientName = this.projectSelector.getSelectedClientName();
		this.properties.invoiceCmProjectName = this.projectSelector.getSelectedProjectName();
	}

	/**
	 * Browse for template file.
	 */
	private void browseTemplate(JTextField templateField) {
		String path = templateField.getText();
		// An empty or null field starts the chooser in the templates directory. Cancelling the
		// chooser leaves the field unchanged.
		if ((path == null) || (path.length() == 0)) {
			path = InerTrak.getTemplatesDir();
		}
		JFileChooser chooser = new JFileChooser(path,
                InerTrak.fileSystemView);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileHidingEnabled(true);
		int ret = chooser.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			File newTarget = chooser.getSelectedFile();
			templateField.setText(newTarget.getAbsolutePath());
			return;
		}
	}

	/**
	 * Reloads the contents of the combo box. Selects the item that is now
	 * showing.
	 */
	private void refreshClientCombo() {
		if ((this.settings == null) || (this.settings.getClientStore()==null) 
			|| (this.settings.getProjectData()==null)) return;
		// The limit scales with panel width: a 600-pixel-wide panel gives 600/30 = 20, which is
		// passed to both fitPrompt and fitText.
		int sizeLimit = getWidth()/30;  
		// The prompt sits at index 0, so client i from getClientNames lands at combo index i+1.
		// generateClientInvoice relies on this offset.
		this.clientCombo.removeAllItems();
		this.clientCombo.addItem(GuiUtil.fitPrompt("Select " +
				this.properties.clntMoniker + "...",sizeLimit));
		String[] clients = this.settings.getClientStore().getClientNames();
		for (int i = 0; i < clients.length; i++) {
			this.clientCombo.addItem(GuiUtil.fitText(clients[i],sizeLimit));
		}
		this.clientCombo.setMaximumRowCount(30);
		// Restores the selections saved by saveTemplateFields. With no saved client name, the
		// combo keeps its first entry, the prompt.
		if (this.properties.invoiceCmClientName != null) {
			this.clientCombo.setSelectedItem(
					this.properties.invoiceCmClientName);
		}
		this.projectSelector.selectClient(this.properties.invoiceCmProjectClientName);
		this.projectSelector.selectProject(this.properties.invoiceCmProjectName);
	}
	
	private boolean isHtmlFile(String fileName) {
		String lower = fileName.toLowerCase();
		// The suffix is matched case-insensitively: "Invoice.HTML" and "bill.htm" both count as
		// HTML.
		return lower.endsWith("html") || lower.endsWith("htm");
	}
	
	private String contentTypeFor(String fileName) {
		// Sets the preview pane's content type, so HTML templates are rendered as markup and
		// others are shown as plain text.
		return isHtmlFile(fileName) ? "text/html" : "text/plain";
	}
	
	/**
	 * Normalizes line endings to \n before the text is shown in the
	 * preview pane.
	 */
	private String normalizeNewlines(String text) {
		// CRLF pairs are replaced before lone CRs; in the other order "a\r\nb" would become
		// "a\n\nb" instead of "a\nb".
		return text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
	}

	public void refresh() {
	}

	private void generateInvoice(boolean previewAllowed, boolean preferBrowser) {

		// Index 0 of the project selector is taken to mean no project is chosen, so the request
		// stops with an error dialog.
		if (projectSelector.getSelectedProjectIndex() == 0) {
			MainFrame.showErrorDialog(
				"You must first select a " + properties.projMoniker + " for which to make the invoice.",
				"Select " + properties.projMoniker);
			return;
		}
		// beginBusy is paired with endBusy in the finally block, so the early return on a null
		// render still ends the busy state.
		MainFrame.beginBusy();
		try {
			// Save the template file info
			this.properties.templateFile = this.projectTemplateField.getText();

			// A new writer is built for every request and is handed the properties whose template
			// path was just updated.
			invoiceGenerator = new InvoiceWriter(settings, properties, this);
			
			if (previewAllowed) {
				ProjectList selectedProject = this.projectSelector.getSelectedProjectItem();
				String sb = invoiceGenerator.renderProjects(selectedProject);
				// A null render means there is nothing to show. Returning here also leaves the
				// billing button in its current state.
				if (sb == null) {
					return;
				}
				// HTML output goes unchanged to the browser or the pane. Other output is wrapped
				// in a pre block for the browser, or has its line endings normalized for the pane.
				if (isHtmlFile(properties.templateFile)) {
					if (preferBrowser) {
						BrowserLauncher.openHtml(sb);
					} else {
						previewPane.setContentType(contentTypeFor(properties.templateFile));
						previewPane.setText(sb);
					}
				} else {
					if (preferBrowser) {
						BrowserLauncher.openHtml("<html><body><pre>" + sb + "</pre></body></html>");
					} else {
						previewPane.setContentType(contentTypeFor(properties.templateFile));
						previewPane.setText(normalizeNewlines(sb));
					}
				}
			} else {
				ProjectList selectedProject = this.projectSelector.getSelectedProjectItem();
				invoiceGenerator.saveProjectsInvoice(selectedProject);
            }
            
			// Reached only after a successful render or save, so markBilled then has a writer to
			// use.
			this.markBilledButton.setEnabled(true);
			
		} finally {
			MainFrame.endBusy();
		}
	}

	private void generateClientInvoice(boolean previewAllowed, boolean preferBrowser) {

		// Index 0 is the prompt entry, so nothing has been chosen.
		if (clientCombo.getSelectedIndex() == 0) {
			MainFrame.showErrorDialog(
				"You must first select a " + properties.clntMoniker + " for which to make the invoice.",
				"Select " + properties.clntMoniker);
			return;
		}
		MainFrame.beginBusy();
		try {
			// Save the template file info
			this.properties.clntTemplateFile = this.clientTemplateField.getText();

			// The first combo entry is the "Select ..." prompt
			Client selectedClient = this.settings.getClientStore()
					.getClient(this.clientCombo.getSelectedIndex()-1);
			// Built after the client is resolved. Like the project path, it replaces any earlier
			// writer.
			invoiceGenerator = new InvoiceWriter(settings, properties, this);
			
			if (previewAllowed) {
				String sb = invoiceGenerator.renderClient(selectedClient);
				if (sb == null) {
					return;
				}
				if (isHtmlFile(properties.clntTemplateFile)) {
					if (preferBrowser) {
						BrowserLauncher.openHtml(sb);
					} else {
						previewPane.setContentType(contentTypeFor(properties.clntTemplateFile));
						previewPane.setText(sb);
					}
				} else {
					if (preferBrowser) {
						BrowserLauncher.openHtml("<html><body><pre>" + sb + "</pre></body></html>");
					} else {
						previewPane.setContentType(contentTypeFor(properties.clntTemplateFile));
						previewPane.setText(normalizeNewlines(sb));
					}
				}
			} else {
				// Save mode writes the invoice through the writer without touching the preview
				// pane.
				invoiceGenerator.saveClientInvoice(selectedClient);
			}
			this.markBilledButton.setEnabled(true);
		} finally {
			MainFrame.endBusy();
		}
	}

	
	 private void refreshOnShow()
	    {  
	      // Clears the flag before reloading, so a data change during the reload is not lost to a
	      // later reset.
	      needsRefresh=false;
	      refreshClientCombo(); 
	    }

	private void markBilled() {
		// Requires an earlier preview or save and a confirmed dialog. clearUpdates is then called
		// on that last writer.
		if ((this.invoiceGenerator != null) && this.confirmMarkBilled()) {
            invoiceGenerator.clearUpdates();
		}
	}

	/**
	 * Saves the template fields if this tab is currently shown.
	 */
	void saveIfShown() {
		if (tabShown) saveTemplateFields();
	}

	/**
	 * Shows the page setup dialog for printing.
	 */
	public void save() {
		// Shows the page setup dialog. The printer and dialog are created on first use and reused
		// afterwards.
		if (this.printer == null)
            this.printer = GuiUtil.createFormatter();
		if (this.invoiceDialog == null) {
			this.invoiceDialog = new PageSetupDialog(
					this.mainFrame, this.printer, this.properties);
		}
		this.invoiceDialog.setVisible(true);
	}

	/*
	 * Prints the invoice.
	 */
	public void reset() {
		// Prints the preview pane's contents. An empty document shows an error dialog and prints
		// nothing.
		if (this.previewPane.getDocument().getLength() == 0) {
			MainFrame.showErrorDialog(
					"The Preview area is empty,\n" +
					"there's noting to print.", "Nothing to print");
			return;
		}
		if (this.printer == null)
            this.printer = GuiUtil.createFormatter();
		// The preview pane is wrapped in a PrintablePane and handed to the shared printer before
		// printing.
		PrintablePane pp = new PrintablePane(this.previewPane);
		pp.fitToPages(1, 0);
		this.printer.setPageable(pp);
		this.printer.print2();
	}
	
	private void refreshFonts() {
		// After changing fonts the combo is rebuilt through refreshClientCombo.
		this.clientCombo.setFont(this.properties.getSmallFont());
		this.projectSelector.updateFonts();
		this.previewPane.setFont(this.properties.getTableFont());
		this.refreshClientCombo();
	}

	//
	// Action handlers
	//

	private void markNeedsRefresh()
	{
		// Data changes that arrive while the tab is visible do not set the flag. Only changes made
		// while it is hidden trigger a reload on the next show.
		if (tabShown==false) needsRefresh=true;
	}

	/*
	 * Called whenever the user selects a different tabbed pane. When this
	 * tab is shown the client combo is reloaded if needed; when it is
	 * hidden the template fields are saved.
	 */

	private void onTabChanged(JTabbedPane pane) {
		// The tab counts as shown only when the pane's selected component is this panel itself.
		if (pane.getSelectedComponent().equals(this)) {
			tabShown = true;
			if (needsRefresh) refreshOnShow();
		} else {
			// Saving happens only on the shown-to-hidden transition, so switching between other
			// tabs writes nothing.
			if (tabShown) {
				tabShown = false;
				saveOnHide();
			}
		}
		
	}

	//	
	//	Utility Methods
	//
	
	// User requests to mark all the dates on the selected invoice
	// as billed.  Confirm that they really want to do this. 
	private boolean confirmMarkBilled() {
		// Returns the user's answer. markBilled proceeds only on true.
		return MainFrame.confirm(
				"This command will mark all the dates and all\n" +
				"the flat rate projects on the most recently\n" + 
				"saved or previewed invoice as billed.\n" +
				"You will not be able to recreate the invoice.\n" +
				"This command is not undoable.\n\n" +
				"Are you sure you want to proceed?",
				"Confirm Mark as Billed");
	}	
	
	private void saveOnHide() {
		try {
			// Throwable is caught so a failure while saving or refreshing cannot escape the
			// tab-change event. It is reported together with this panel's state.
			this.saveTemplateFields();
			this.settings.refreshTable();
		} catch (Throwable ex) {
			InerTrak.reportErrorWithState(ex, "IP.ok",this);
		}	
	}

	/*
	 * Handles font changes, changes to the project data and tab
	 * selection changes.
	 */

	public void stateChanged(ChangeEvent ev) {
		// Events are told apart by source type: font changes, collection data changes, then tab
		// selection changes.
		Object src = ev.getSource();
		if (src instanceof TimeTrackerProperties.FontChangeSource)
			refreshFonts();
		else if (src instanceof ProjectCollection)
			markNeedsRefresh();
		else if (src instanceof JTabbedPane)
			onTabChanged((JTabbedPane)src);
	}

	/**
	 * Like every listener below, it catches Throwable and reports it with its own tag and this
	 * panel.
	 */
	private ActionListener markBilledListener = new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			try {
				markBilled();
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.mABL",InvoicePanel.this);
			}	
		}

	};

	private ActionListener projectShowListener = new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			try {
				// The SHIFT key was down while clicking
				int mod = ev.getModifiers();
				// The shift bit of the click's modifiers chooses browser output over the preview
				// pane.
				boolean shiftDown = (mod & InputEvent.SHIFT_MASK)!=0;  
				generateInvoice(true,shiftDown);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.pPL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Always sends the project invoice to a browser, whatever modifiers the click had.
	 */
	private ActionListener projectBrowserListener = new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			try {
				generateInvoice(true,true);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.pPBL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Same shift handling as projectShowListener, but for the client selected in clientCombo.
	 */
	private ActionListener clientShowListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				// The SHIFT key was down while clicking
				int mod = ev.getModifiers();
				boolean shiftDown = (mod & InputEvent.SHIFT_MASK)!=0;  
				generateClientInvoice(true,shiftDown);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.cPL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Always sends the client invoice to a browser.
	 */
	private ActionListener clientBrowserListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				generateClientInvoice(true,true);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.cPBL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Passing false for preview makes generateInvoice save the file instead of rendering.
	 */
	private ActionListener projectSaveListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				generateInvoice(false, false);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.pIL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Saves the client invoice through generateClientInvoice in save mode.
	 */
	private ActionListener clientSaveListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				generateClientInvoice(false, false);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.cIL",InvoicePanel.this);
			}	
		}

	};

	/**
	 * Opens the chooser on the project template field and writes the chosen path back into it.
	 */
	private ActionListener projectBrowseListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				browseTemplate(projectTemplateField);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.pBL",InvoicePanel.this);
			}	
		}
		
	};

	/**
	 * Opens the chooser on the client template field.
	 */
	private ActionListener clientBrowseListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			try {
				browseTemplate(clientTemplateField);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex, "IP.cBL",InvoicePanel.this);
			}	
		}
		
	};

}
