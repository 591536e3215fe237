/*
 * Settings panel for the two entity terms and for the user table font. Apply writes non-empty
 * terms, cut to 15 characters, into the properties and offers to quit so they take effect. The
 * font combo is filled lazily, the first time a JTabbedPane reports this panel as selected; this
 * needs the panel registered as that pane's change listener. After that, any change in the font or
 * size combo writes the chosen font and size into the properties and shows it on a sample label.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TerminologyPanel extends JPanel
    implements ChangeListener
{
    /**
     * Properties are cached before buildUi because building the UI reads the current font and
     * terms.
     */
    TerminologyPanel( MainFrame frame, TimeTrackerData itemCollection )
    {
        settings = itemCollection;
        properties = settings.getProperties();
        buildUi();
    }
    
    private void buildUi()
    {
        String s1 = "Here you can change the terms that are used throughout the program to designate " +
                 "the two types of entities. ";
        
        s1 += "The default terms are \"Client\" for the top level and \"Project\" for the second level. ";
        
        s1 += "\n\nYou must quit the program and relaunch it before the name changes will take effect.";
    
        final JTextArea announceText = new JTextArea(s1);
        announceText.setMargin(new Insets(2, 5, 2, 5));
        announceText.setLineWrap(true);
        announceText.setWrapStyleWord(true);
        announceText.setEditable(false);
        // Takes the default label font so the read-only text area reads like a label.
        announceText.setFont((new JLabel()).getFont());

        final JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(new EmptyBorder(1, 50, 20, 50));
        topPanel.add(announceText, BorderLayout.NORTH);
        // Copied after the panel is built so the text area blends into it.
        announceText.setBackground(topPanel.getBackground());
        
        // The 15 only sets the field's display width; the 15-character limit is enforced in
        // applyTerms.
        clientField = new JTextField(15);
        clientField.setFont(InerTrak.FIELD_FONT);

        JLabel charLimitLabel = new JLabel(" (15 character limit)");
        charLimitLabel.setFont(InerTrak.TABLE_FONT);
        charLimitLabel.setForeground(Color.black);
        
        
        JPanel subPanel2 = new JPanel(new BorderLayout());
        subPanel2.add(clientField, BorderLayout.WEST);
        subPanel2.add(charLimitLabel, BorderLayout.CENTER);
        
        // Two equal rows, an empty label under the field, giving the field blank space in the
        // column.
        final JPanel subPanel3 = new JPanel(new GridLayout(0, 1));
        subPanel3.add(subPanel2);
        subPanel3.add(new JLabel());
        // Now panel three looks like a field with space above and below
        
        final JPanel topitemPanel = new JPanel(new BorderLayout());
        topitemPanel.setBorder(AppUtils.createTitledPaddedBorder("Top Level Designation (Default is \"Client\")", 5, 10, 5, 10));
        topitemPanel.add(subPanel3, BorderLayout.WEST);
         
         
        projectField = new JTextField(15);
        projectField.setFont(InerTrak.FIELD_FONT);

        charLimitLabel = new JLabel(" (15 character limit)");
        charLimitLabel.setFont(InerTrak.TABLE_FONT);
        charLimitLabel.setForeground(Color.black);
        
        
        JPanel subPanel5 = new JPanel(new BorderLayout());
        subPanel5.add(projectField, BorderLayout.WEST);
        subPanel5.add(charLimitLabel, BorderLayout.CENTER);
        
        final JPanel subPanel6 = new JPanel(new GridLayout(0, 1));
        subPanel6.add(subPanel5);
        subPanel6.add(new JLabel());
        // Now panel six looks like a field with space above and below
        
        final JPanel subitemPanel = new JPanel(new BorderLayout());
        subitemPanel.setBorder(AppUtils.createTitledPaddedBorder("Second Level Designation (Default is \"Project\")", 5, 10, 5, 10));
        subitemPanel.add(subPanel6, BorderLayout.WEST);
        
        
        JButton okButton = new JButton("Apply");
        okButton.addActionListener(applyListener);
        
        JButton restoreButton = new JButton("Restore Defaults");
        restoreButton.addActionListener(restoreListener);
        
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(restoreButton);
        
        // Two columns, so the two designation boxes sit side by side with 10-pixel gaps.
        JPanel panels = new JPanel(new GridLayout(0, 2, 10, 10));
        panels.add(topitemPanel);
        panels.add(subitemPanel);
        
        JPanel itemsPanel = new JPanel(new BorderLayout());
        itemsPanel.add(topPanel, BorderLayout.NORTH);
        itemsPanel.add(panels, BorderLayout.CENTER);
        itemsPanel.add(buttonPanel, BorderLayout.SOUTH);
        itemsPanel.setBorder(AppUtils.createTitledPaddedBorder("Terms", 5, 10, 5, 10));
        
        // Left empty here; fonts are only listed on the first tab selection.
        fontCombo = new JComboBox();
        fontCombo.setMaximumRowCount(20);
        fontCombo.addItemListener(fontListener);
        
            int activeSize = properties.getUserTableFont().getSize();
            sizeCombo = new JComboBox();
            // Selects the size matching the current font, for example 12 at index 4. An unlisted
            // size leaves the first entry selected.
            for( int j = 0; j < sizes.length; j+= 1 )
            {
                sizeCombo.addItem( "" + sizes[j] );
                if ( activeSize == sizes[j] )
                    sizeCombo.setSelectedIndex(j);
            }
            // Attached after filling, so selecting the initial size does not change the font.
            sizeCombo.addItemListener(fontListener);
            
            JPanel comboPanel = new JPanel( new FlowLayout() );
            comboPanel.add( fontCombo );
            comboPanel.add( sizeCombo );
            
            sampleLabel = new JLabel( " The quick brown fox jumps over the lazy dog" );
            sampleLabel.setBackground( Color.white );
            sampleLabel.setForeground( Color.black );
            sampleLabel.setOpaque(true);
            sampleLabel.setFont( properties.getUserTableFont() );
            
            JPanel fontPanel = new JPanel( new BorderLayout() );
            fontPanel.add(comboPanel, BorderLayout.WEST);
            fontPanel.add(sampleLabel, BorderLayout.CENTER );
        
        JPanel northPanel2 = new JPanel(new BorderLayout());
        northPanel2.add(fontPanel, BorderLayout.NORTH);
        northPanel2.setBorder(AppUtils.createTitledPaddedBorder("Font", 10, 10, 20, 10));

        
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
        
        northPanel.add(itemsPanel);
        northPanel.add(Box.createRigidArea(new Dimension(0, 20)));
        northPanel.add(northPanel2);
        this.setLayout(new BorderLayout());
        this.setBorder(new EmptyBorder(20, 10, 0, 10));
        // NORTH keeps the content at its preferred height at the top of the panel.
        this.add(northPanel, BorderLayout.NORTH);
        
        // Called last because the text fields must exist first.
        loadTerms();
    }
    
    private void loadTerms()
    {
        clientField.setText( properties.clntMoniker );
        projectField.setText( properties.projMoniker );
    }
    
    
    /**
     * Changes the fields only; the properties stay the same until Apply is pressed.
     */
    private void restoreDefaultTerms()
    {
        clientField.setText( "Client" );
        projectField.setText( "Project" );
    }
    
    private void applyTerms()
    {
       String name = clientField.getText();
       
       // An empty field leaves its current term unchanged.
       if ( name.length() > 0 )
       {
           // Longer names keep their first 15 characters, and the field is updated to show what
           // was stored.
           if ( name.length() > 15 )
           {
               name = name.substring( 0, 15 );
               clientField.setText(name);
           }
           
           properties.clntMoniker = name;
       }
       
       name = projectField.getText();
       if ( name.length() > 0 )
       {
           if ( name.length() > 15 )
           {
               name = name.substring( 0, 15 );
               projectField.setText(name);
           }
           
           properties.projMoniker = name;
       }
       
       String msg = "You must quit and relaunch the program\n" +
           "in order for your changes to take effect.\n" +
           "Your data will be automatically\n" +
           "saved if you select \"Quit Now\".";
       
       Object[] options = {"OK", "Quit Now"};
       // Returns the index of the chosen option, or -1 if the dialog is closed.
       final int n = JOptionPane.showOptionDialog(this, msg, "Relaunch Required", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
       
       // NO_OPTION equals 1, the index of "Quit Now". "OK" (0) and closing the dialog (-1) both
       // just return.
       if (n == JOptionPane.NO_OPTION)
       {
           MainFrame.exitProgram();
       }
    }

        
          
    private void onTabSelected( JTabbedPane tabbedPane )
    {
        // Every tab change reaches here; only a selection of this panel does any work.
        if ( tabbedPane.getSelectedComponent().equals( this ) )
        {
            // Fonts are listed once; if the listing threw, fonts stays null and it is tried again
            // next time.
            if ( fonts == null )
            {
                MainFrame.setWaitCursor();
                
                try
                {
                    // Assigned before the loop because each addItem can fire fontListener, which
                    // indexes into fonts.
                    fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
                    
                    String activeFontName = properties.getUserTableFont().getFontName();
                    String fontName;
                    
                    // Items are added in array order, so a combo index is also the index into
                    // fonts.
                    for ( int i = 0; i < fonts.length; i += 1)
                    {
                        fontName = fonts[i].getFontName();
                        fontCombo.addItem( fontName );
                        if ( activeFontName.equals( fontName ) )
                            fontCombo.setSelectedIndex(i);
                    }
                }
                finally
                {
                    // Runs even on failure, so the wait cursor never stays on.
                    MainFrame.setDefaultCursor();
                }
            }
            tabActive = true;
        }
        else if ( tabActive )
        {
            tabActive = false;   
        }
    }
    
    public void stateChanged( ChangeEvent e ) 
    {
        final Object source = e.getSource();
        // Change events from other sources are ignored.
        if (source instanceof JTabbedPane)
            onTabSelected( (JTabbedPane) source );
    }

        
    
    
    
    
    
    
    
    private JTextField clientField;
    private JTextField projectField;
    private JComboBox fontCombo;
    private JComboBox sizeCombo;
    private JLabel sampleLabel;
    
    private Font[] fonts = null;
    private TimeTrackerData settings;
    private TimeTrackerProperties properties;
    private boolean tabActive = false;
    /**
     * Selectable point sizes; a size combo index is also the index into this array.
     */
    private static final int[] sizes = { 8, 9, 10, 11, 12, 14, 16};
    
    
    private ActionListener applyListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    applyTerms();
                }
                catch (Throwable t)
                {
                    // Each listener logs any Throwable with its own tag instead of letting it
                    // escape the event thread.
                    InerTrak.logMajorError( t, "CP.aL", TerminologyPanel.this );
                }
            }
        };
    
    private ActionListener restoreListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    restoreDefaultTerms();
                }
                catch (Throwable t)
                {
                    InerTrak.logMajorError( t, "CP.rDL", TerminologyPanel.this );
                }
            }
        };
    
    private ItemListener fontListener = new ItemListener()
    {
        // Fires for both deselect and select events, and while fontCombo is being filled. Each
        // time it applies the combos' current indices.
        public void itemStateChanged( ItemEvent e )
        {
            try
            {
                // Apply the selected font and size
                properties.setUserTableFont( fonts[ fontCombo.getSelectedIndex() ], sizes[sizeCombo.getSelectedIndex()] );
                // Metrics are taken from this panel's getFontMetrics for the font just stored, so
                // they match it.
                properties.setUserTableFontMetrics( getFontMetrics(properties.getUserTableFont()));
            
                // Shows the new font on the sample right away.
                sampleLabel.setFont( properties.getUserTableFont() );
                sampleLabel.repaint();
            }
            catch (Throwable t)
            {
                InerTrak.logMajorError( t, "CP.fCL", TerminologyPanel.this );
            }
        }
    };
}
