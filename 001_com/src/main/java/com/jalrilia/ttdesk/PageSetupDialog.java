/*
 * A modal page-setup dialog that edits the print settings held by a PrintPreview: text for three
 * header and three footer columns, a border style for each band, four margins in inches, and page
 * orientation. With viewMode on, each column is a combo of preset choices; with it off, each
 * column is a free text field. The constructor fills the choice list and its index fields, builds
 * the widgets, then copies the preview's current values in through loadFromSettings. OK writes
 * every widget back through saveToSettings. Cancel only restores the orientation captured at load
 * time. Both buttons then hide the dialog.
 */
package com.jalrilia.ttdesk;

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
import java.awt.print.PageFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.app.print.PrintPreview;

class PageSetupDialog extends CenteredDialog {
    /**
     * Column ids accepted by selectedIndex, selectedText and columnText. Any value outside 1 to 6
     * falls to their default branch, which gives index 0 or the text " ".
     */
    final static int HEADER_LEFT = 1;
    final static int HEADER_CENTER = 2;
    final static int HEADER_RIGHT = 3;
    final static int FOOTER_LEFT = 4;
    final static int FOOTER_CENTER = 5;
    final static int FOOTER_RIGHT = 6;
    
    /**
     * Per-instance positions within choices, assigned once in the constructor according to the
     * extended flag. Every comparison against a combo's selected index goes through these fields,
     * so they must stay in step with the order of choices.
     */
    final int BLANK_INDEX;
    final int PAGE_NUMBER_INDEX;
    final int TODAY_INDEX;
    final int DATE_RANGE_INDEX;
    final int CLIENT_INDEX;
    final int PROJECT_INDEX;
    final int CUSTOM_INDEX;
    
    /**
     * Labels shown by every column combo; the position of each label must match the matching
     * *_INDEX field.
     */
    private final String[] choices;
    /**
     * The selected position in this list is what gets stored in the preview and later restored by
     * setSelectedIndex, so reordering it changes the meaning of saved styles.
     */
    private static final String[] BORDER_STYLES = { "None ", "Underline", "Boxed" };
    private PrintPreview printPreview = null;
    /**
     * Orientation read from the preview in loadFromSettings; onCancel uses it to undo an
     * orientation change.
     */
    private int orientation;
    
    /**
     * buildLayout creates either the six combos (viewMode) or the six text fields below, never
     * both. The getters and saveToSettings test for null to find out which set is present.
     */
    private JComboBox headerLeftCombo = null;
    private JComboBox headerCenterCombo = null;
    private JComboBox headerRightCombo = null;
    private JComboBox footerLeftCombo = null;
    private JComboBox footerCenterCombo = null;
    private JComboBox footerRightCombo = null;
    
    private JTextField headerLeftText = null;
    private JTextField headerCenterText = null;
    private JTextField headerRightText = null;
    private JTextField footerLeftText = null;
    private JTextField footerCenterText = null;
    private JTextField footerRightText = null;
    
    private JComboBox headerStyleCombo;
    private JComboBox footerStyleCombo;
    
    private JTextField   leftMargin   = new JTextField();
    private JTextField   rightMargin  = new JTextField();
    private JTextField   topMargin    = new JTextField();
    private JTextField   bottomMargin = new JTextField();
    private JRadioButton portraitButton;
    private JRadioButton landscapeButton;
    
    JButton okButton;
    JButton cancelButton;
    
    /**
     * Set by the first addNotify call so that the inset padding is added to the dialog size only
     * once.
     */
    private boolean sizeAdjusted = false;
    
    /**
     * Each button handler catches every Throwable and passes it to InerTrak.reportErrorWithState
     * with a tag and this dialog, so a failure is reported instead of escaping into the event
     * dispatch thread.
     */
    private ActionListener okListener = new ActionListener() {  public void actionPerformed( ActionEvent ev ) {
        try { onOk(); } catch( Throwable t ) { InerTrak.reportErrorWithState( t, "PSD.oL", PageSetupDialog.this ); }
    }};
    private ActionListener cancelListener = new ActionListener() {  public void actionPerformed( ActionEvent ev ) {
        try { onCancel(); } catch( Throwable t ) { InerTrak.reportErrorWithState( t, "PSD.cL", PageSetupDialog.this ); }
    }};
    
    /**
     * On each selection change, makes the combo editable exactly when its selected index equals
     * CUSTOM_INDEX; any other choice turns editing off.
     */
    private class ItemEditableListener implements ItemListener {
        JComboBox combo;
        ItemEditableListener( JComboBox combo ) { this.combo = combo; }
        
        @Override
        public void itemStateChanged( ItemEvent ev ) {
            try { 
                combo.setEditable( combo.getSelectedIndex() == CUSTOM_INDEX );
            } catch( Throwable t ) { InerTrak.reportErrorWithState( t, "PSD.cBCL", PageSetupDialog.this ); }
        }
    };
    
    /**
     * View mode with the short, four-entry choice list.
     */
    PageSetupDialog( Frame parent, PrintPreview pp, TimeTrackerProperties settings ) {
        this( parent, pp, settings, true, false );
    }
    
    /**
     * View mode; extended picks the seven-entry list that includes the client and project labels.
     */
    PageSetupDialog( Frame parent, PrintPreview pp, TimeTrackerProperties settings, boolean extended ) {
        this( parent, pp, settings, true, extended );
    }
    
    /**
     * Order matters here: choices and the index fields must be set before buildLayout, because the
     * combos are built from choices and their defaults use the indices. printPreview must be
     * assigned before loadFromSettings, which returns early while it is null.
     */
    PageSetupDialog( Frame parent, PrintPreview pp, TimeTrackerProperties settings, boolean viewMode, boolean extended ) {
        super( parent, "Page Setup", true );
        if( extended ) {
            // The client and project labels come from the settings object, so positions 4 and 5
            // show whatever those monikers hold.
            choices = new String[] { "--blank--", "Page #", "Today's Date", "Date Range",
                    settings.clntMoniker, settings.projMoniker, "Custom" };
            BLANK_INDEX         = 0;
            PAGE_NUMBER_INDEX   = 1;
            TODAY_INDEX         = 2;
            DATE_RANGE_INDEX    = 3;
            CLIENT_INDEX        = 4;
            PROJECT_INDEX       = 5;
            CUSTOM_INDEX        = 6;
        }
        else {
            // With four entries, Custom sits at position 3 instead of 6.
            choices = new String[] { "--blank--", "Page #", "Today's Date", "Custom" };
            BLANK_INDEX         = 0;
            PAGE_NUMBER_INDEX   = 1;
            TODAY_INDEX         = 2;
            CUSTOM_INDEX        = 3;
            //The following are shouldn't interfere with the comparison tests
            DATE_RANGE_INDEX    = 99;
            CLIENT_INDEX        = 99;
            PROJECT_INDEX       = 99;
        }
        buildLayout( parent, viewMode, extended );
        printPreview = pp;
        loadFromSettings();
    }
    
    private void buildLayout( Frame parent, boolean viewMode, boolean extended ) {
        setResizable( false );
        centerOnWithSize( parent, 620, 360 );
        // This calls the override below; with false it skips the combo refresh, so calling it
        // before any combo exists is harmless.
        setVisible( false );
        
        JPanel headerLeftPanel = new JPanel( new BorderLayout() );
        headerLeftPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        headerLeftPanel.add( new JLabel( "Left", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        JPanel headerCenterPanel = new JPanel( new BorderLayout() );
        headerCenterPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        headerCenterPanel.add( new JLabel( "Center", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        JPanel headerRightPanel = new JPanel( new BorderLayout() );
        headerRightPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        headerRightPanel.add( new JLabel( "Right", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        // View-mode defaults: in extended mode the header columns start on client, project and
        // date range; otherwise they start on blank. A combo built from an array starts on its
        // first entry, which is blank.
        if( viewMode ) {
            headerLeftCombo = new JComboBox<String>(choices);
            headerLeftCombo.setEditable( false );
            if( extended ) {
                headerLeftCombo.setSelectedIndex( CLIENT_INDEX );
            }
            else {
                headerLeftCombo.setSelectedIndex( BLANK_INDEX );
            }
            headerLeftCombo.addItemListener( new ItemEditableListener( headerLeftCombo ) );
            headerLeftPanel.add( headerLeftCombo, BorderLayout.SOUTH );
            
            headerCenterCombo = new JComboBox<String>(choices);
            headerCenterCombo.setEditable( false );
            if( extended ) {
                headerCenterCombo.setSelectedIndex( PROJECT_INDEX);
            }
            else {
                headerCenterCombo.setSelectedIndex( BLANK_INDEX );
            }
            headerCenterCombo.addItemListener( new ItemEditableListener( headerCenterCombo ) );
            headerCenterPanel.add( headerCenterCombo, BorderLayout.SOUTH );
            
            headerRightCombo = new JComboBox<String>(choices);
            headerRightCombo.setEditable( false );
            if( extended ) {
                headerRightCombo.setSelectedIndex( DATE_RANGE_INDEX );
            }
            else {
                headerRightCombo.setSelectedIndex( BLANK_INDEX );
            }
            headerRightCombo.addItemListener( new ItemEditableListener( headerRightCombo ) );
            headerRightPanel.add( headerRightCombo, BorderLayout.SOUTH );
        }
        else {
            headerLeftText = new JTextField();
            headerLeftPanel.add( headerLeftText, BorderLayout.SOUTH );
            
            headerCenterText = new JTextField();
            headerCenterPanel.add( headerCenterText, BorderLayout.SOUTH );
            
            headerRightText = new JTextField();
            headerRightPanel.add( headerRightText, BorderLayout.SOUTH );
        }
        
        headerStyleCombo = new JComboBox<String>(BORDER_STYLES);
        
        JPanel headerStylePanel = new JPanel( new BorderLayout() );
        headerStylePanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        headerStylePanel.add( new JLabel( "Style", SwingConstants.CENTER ), BorderLayout.NORTH );
        headerStylePanel.add( headerStyleCombo, BorderLayout.SOUTH );

        // Zero columns lets the grid grow one cell per added panel, giving four equal cells in one
        // row.
        JPanel headersPanel = new JPanel( new GridLayout( 1, 0 ) );
        headersPanel.setBorder( AppUtils.createTitledPaddedBorder( "Headers", 5, 0, 5, 0 ) );
        headersPanel.add( headerLeftPanel );
        headersPanel.add( headerCenterPanel );
        headersPanel.add( headerRightPanel );
        headersPanel.add( headerStylePanel );
        
        JPanel footerLeftPanel = new JPanel( new BorderLayout() );
        footerLeftPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        footerLeftPanel.add( new JLabel( "Left", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        JPanel footerCenterPanel = new JPanel( new BorderLayout() );
        footerCenterPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        footerCenterPanel.add( new JLabel( "Center", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        JPanel footerRightPanel = new JPanel( new BorderLayout() );
        footerRightPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        footerRightPanel.add( new JLabel( "Right", SwingConstants.CENTER ), BorderLayout.NORTH );
        
        if( viewMode ) {
            footerLeftCombo = new JComboBox<String>(choices);
            footerLeftCombo.setEditable( false );
            footerLeftCombo.addItemListener( new ItemEditableListener( footerLeftCombo ) );
            footerLeftPanel.add( footerLeftCombo, BorderLayout.SOUTH );
            
            footerCenterCombo = new JComboBox<String>(choices);
            footerCenterCombo.setEditable( false );
            // Only the footer center gets a non-blank default, Page #. The left and right footers
            // stay on the first entry, blank.
            footerCenterCombo.setSelectedIndex( PAGE_NUMBER_INDEX );
            footerCenterCombo.addItemListener( new ItemEditableListener( footerCenterCombo ) );
            footerCenterPanel.add( footerCenterCombo, BorderLayout.SOUTH );
            
            footerRightCombo = new JComboBox<String>(choices);
            footerRightCombo.setEditable( false );
            footerRightCombo.addItemListener( new ItemEditableListener( footerRightCombo ) );
            footerRightPanel.add( footerRightCombo, BorderLayout.SOUTH );
        }
        else {
            footerLeftText = new JTextField();
            footerLeftPanel.add( footerLeftText, BorderLayout.SOUTH );
            
            footerCenterText = new JTextField();
            footerCenterPanel.add( footerCenterText, BorderLayout.SOUTH );
            
            footerRightText = new JTextField();
            footerRightPanel.add( footerRightText, BorderLayout.SOUTH );
        }
        
        footerStyleCombo = new JComboBox<String>(BORDER_STYLES);
        
        JPanel footerStylePanel = new JPanel( new BorderLayout() );
        footerStylePanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        footerStylePanel.add( new JLabel( "Style", SwingConstants.CENTER ), BorderLayout.NORTH );
        footerStylePanel.add( footerStyleCombo, BorderLayout.CENTER );
        
        // Because the row count is nonzero, GridLayout ignores the column count of 3, and the four
        // panels added below still fill four cells in one row.
        JPanel footersPanel = new JPanel( new GridLayout( 1, 3 ) );
        footersPanel.setBorder( AppUtils.createTitledPaddedBorder( "Footers", 5, 0, 5, 0 ) );
        footersPanel.add( footerLeftPanel );
        footersPanel.add( footerCenterPanel );
        footersPanel.add( footerRightPanel );
        footersPanel.add( footerStylePanel );

        // The group makes the two buttons mutually exclusive. Neither is selected until
        // loadFromSettings runs, and that method returns before this point when there is no
        // preview.
        ButtonGroup orientationGroup = new ButtonGroup();
        portraitButton = new JRadioButton( "Portrait" );
        landscapeButton = new JRadioButton( "Landscape          " );
        orientationGroup.add( portraitButton );
        orientationGroup.add( landscapeButton );
        
        JPanel orientationPanel = new JPanel( new BorderLayout() );
        orientationPanel.setBorder( AppUtils.createTitledPaddedBorder( "Orientation", 5, 0, 5, 0 ) );
        orientationPanel.add( portraitButton, BorderLayout.NORTH );
        orientationPanel.add( landscapeButton, BorderLayout.SOUTH );
        
        // Label and field pairs fill the grid row by row: Left and Right on the first row, Top and
        // Bottom on the second.
        JPanel marginsPanel = new JPanel( new GridLayout( 2, 4 ) );
        marginsPanel.setBorder( AppUtils.createTitledPaddedBorder( "Margins (inches)", 5, 0, 5, 10 ) );
        marginsPanel.add( new JLabel( "Left: ", SwingConstants.RIGHT ) );
        marginsPanel.add( leftMargin );
        marginsPanel.add( new JLabel( "Right: ", SwingConstants.RIGHT ) );
        marginsPanel.add( rightMargin );
        marginsPanel.add( new JLabel( "Top: ", SwingConstants.RIGHT ) );
        marginsPanel.add( topMargin );
        marginsPanel.add( new JLabel( "Bottom: ", SwingConstants.RIGHT ) );
        marginsPanel.add( bottomMargin );
        
        // Placing each panel in the NORTH slot of a wrapper keeps it at its preferred height
        // instead of stretching to the height of its neighbour.
        JPanel orientationPanel2 = new JPanel( new BorderLayout() );
        orientationPanel2.add( orientationPanel, BorderLayout.NORTH );
        
        JPanel marginsPanel2 = new JPanel( new BorderLayout() );
        marginsPanel2.add( marginsPanel, BorderLayout.NORTH );
        
        JPanel marginsOrientationPanel = new JPanel( new BorderLayout() );
        marginsOrientationPanel.add( orientationPanel2, BorderLayout.WEST );
        marginsOrientationPanel.add( marginsPanel2, BorderLayout.CENTER );
        
        okButton = new JButton( "OK" );
        okButton.addActionListener( okListener );
        cancelButton = new JButton( "Cancel" );
        cancelButton.addActionListener( cancelListener );
        
        JPanel buttonPanel = new JPanel( new FlowLayout() );
        buttonPanel.setBorder( new EmptyBorder( 10, 0, 0, 0 ) );
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );
        
        JPanel mainPanel = new JPanel( new BorderLayout() );
        mainPanel.add( headersPanel, BorderLayout.NORTH );
        mainPanel.add( footersPanel, BorderLayout.CENTER );
        mainPanel.add( marginsOrientationPanel, BorderLayout.SOUTH );

        JPanel buttonPanel2 = new JPanel( new BorderLayout() );
        buttonPanel2.add( new JPanel(), BorderLayout.CENTER );
        buttonPanel2.add( buttonPanel, BorderLayout.SOUTH );

        JPanel superPanel = new JPanel( new BorderLayout() );
        superPanel.setBorder( new EmptyBorder( 20, 20, 20, 10 ) );
        superPanel.add( mainPanel, BorderLayout.NORTH );
        superPanel.add( buttonPanel2, BorderLayout.SOUTH );
        
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( superPanel, BorderLayout.CENTER );
    }
    
    /**
     * Returns the raw combo position for a column. It returns 0, the blank position, when the
     * column has no combo (text mode) or the id is unknown. An editable combo holding a typed
     * value that is not in the list reports -1.
     */
    int selectedIndex( int column ) {
        switch( column ) {
            case HEADER_LEFT:
                return ( headerLeftCombo != null ) ? headerLeftCombo.getSelectedIndex() : 0;
            case HEADER_CENTER:
                return ( headerCenterCombo != null ) ? headerCenterCombo.getSelectedIndex() : 0;
            case HEADER_RIGHT:
                return ( headerRightCombo != null ) ? headerRightCombo.getSelectedIndex() : 0;
            case FOOTER_LEFT:
                return ( footerLeftCombo != null ) ? footerLeftCombo.getSelectedIndex() : 0;
            case FOOTER_CENTER:
                return ( footerCenterCombo != null ) ? footerCenterCombo.getSelectedIndex() : 0;
            case FOOTER_RIGHT:
                return ( footerRightCombo != null ) ? footerRightCombo.getSelectedIndex() : 0;
            default:
                return 0;
        }
    }
    
    /**
     * Returns the combo's selected item as a String, which also covers a value typed into an
     * editable combo. It returns " " when there is no combo, the id is unknown, or nothing is
     * selected.
     */
    String selectedText( int column ) {
        String ret = " ";
        switch( column ) {
            case HEADER_LEFT:
                if( headerLeftCombo != null ) ret = (String)headerLeftCombo.getSelectedItem();
                break;
            case HEADER_CENTER:
                if( headerCenterCombo != null ) ret = (String)headerCenterCombo.getSelectedItem();
                break;
            case HEADER_RIGHT:
                if( headerRightCombo != null ) ret = (String)headerRightCombo.getSelectedItem();
                break;
            case FOOTER_LEFT:
                if( footerLeftCombo != null ) ret = (String)footerLeftCombo.getSelectedItem();
                break;
            case FOOTER_CENTER:
                if( footerCenterCombo != null ) ret = (String)footerCenterCombo.getSelectedItem();
                break;
            case FOOTER_RIGHT:
                if( footerRightCombo != null ) ret = (String)footerRightCombo.getSelectedItem();
                break;
            default:
        }
        if( ret == null ) {
            ret = " ";
        }
        return ret;
    }
    
    /**
     * Copies the preview's values into the widgets. The six column texts only reach the text
     * fields; in view mode the combos keep the defaults set in buildLayout.
     */
    private void loadFromSettings() {
        if( printPreview == null ) {
            return;
        }
        
        if( headerLeftText != null ) headerLeftText.setText( textOf( printPreview.getTriObject() ) );
        if( headerCenterText != null ) headerCenterText.setText( textOf( printPreview.getQuadObject() ) );
        if( headerRightText != null ) headerRightText.setText( textOf( printPreview.getQuintObject() ) );
        if( footerLeftText != null ) footerLeftText.setText( textOf( printPreview.getPrimaryObject() ) );
        if( footerCenterText != null ) footerCenterText.setText( textOf( printPreview.getPairObject() ) );
        if( footerRightText != null ) footerRightText.setText( textOf( printPreview.getOtherObject() ) );
        
        // Margins map in order A to D as left, right, top, bottom. For example, a getDoubleA of
        // 0.5 shows as "0.5".
        leftMargin.setText( Double.toString( printPreview.getDoubleA() ) );
        rightMargin.setText( Double.toString( printPreview.getDoubleB() ) );
        topMargin.setText( Double.toString( printPreview.getDoubleC() ) );
        bottomMargin.setText( Double.toString( printPreview.getDoubleD() ) );

        orientation = printPreview.getOrientation();
        // Any value other than PORTRAIT, reverse landscape included, selects the landscape button.
        if( orientation == PageFormat.PORTRAIT ) {
            portraitButton.setSelected( true );
        }
        else {
            landscapeButton.setSelected( true );
        }
        
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or at
        // least 3 (the BORDER_STYLES size), so the stored style must be -1, 0, 1 or 2.
        headerStyleCombo.setSelectedIndex( printPreview.getIntPair() );
        footerStyleCombo.setSelectedIndex( printPreview.getIntPairOther() );
        
        this.repaint();
    }

    /**
     * Turns a stored column value into text: a JLabel gives its label text, a String is returned
     * as is, and anything else uses toString(). A null value fails the instanceof tests and then
     * throws at o.toString().
     */
    private String textOf( final Object o ) {
        if( o instanceof JLabel ) {
            return ((JLabel)o).getText();
        }
        else if( o instanceof String ) {
            return (String)o;
        }        
        else {
            return o.toString();
        }
    }

    /**
     * This keeps a combo editable only when Custom is selected or no list entry is selected
     * (index -1), which is how a previously typed custom value shows. It is null-safe for text mode.
     */
    private void updateEditable( final JComboBox combo ) {
        if( combo != null ) {
                if( combo.getSelectedIndex() == -1 ) {
                }
            combo.setEditable( combo.getSelectedIndex() == -1 || combo.getSelectedIndex() == CUSTOM_INDEX );
        }        
    }
    
    /**
     * Before the dialog is shown, each combo's editable state is recomputed from its current
     * selection; the null combos of text mode are skipped inside updateEditable.
     */
    public void setVisible( boolean tf ) {
        if( tf ) {
            updateEditable( headerLeftCombo );
            updateEditable( headerCenterCombo );
            updateEditable( headerRightCombo );
            updateEditable( footerLeftCombo );
            updateEditable( footerCenterCombo );
            updateEditable( footerRightCombo );
        }

        super.setVisible( tf );
    }
    
    /**
     * The size is read before super.addNotify(), because the window insets are only known once the
     * native peer exists. The size is then grown by those insets so the earlier requested size
     * becomes the inner area. For example, 620x360 with insets of 8, 8, 30 and 8 becomes 636x398.
     * Later calls return early.
     */
    public void addNotify() {
        final Dimension SIZE = getSize();
        super.addNotify();
        if( sizeAdjusted ) {
            return;
        }
        sizeAdjusted = true;
        final Insets INSETS = getInsets();
        setSize( INSETS.left + INSETS.right + SIZE.width, 
                 INSETS.top + INSETS.bottom + SIZE.height );
    }
    
    /**
     * Puts the radio buttons and the preview back to the orientation captured at load. Only
     * orientation is reverted; the other widgets keep whatever the user typed. Any exception is
     * dropped so the dialog still hides.
     */
    private void onCancel() {
        try {
            if( orientation == PageFormat.PORTRAIT ) {
                portraitButton.setSelected( true );
            }
            else {
                landscapeButton.setSelected( true );
            }
            
            if( printPreview != null ) printPreview.setOrientation( orientation );
        }
        catch( Exception ex ) {
        }
        setVisible( false );
    }
    
    /**
     * Any exception from saving is discarded and the dialog hides anyway. Values already written
     * to the preview before the failure stay written.
     */
    private void onOk() {
        try {
            saveToSettings();
        }
        catch( Exception ex ) {
        }
        setVisible( false );
    }
    
    /**
     * Converts a combo choice into the text stored for a column. Page # becomes "Page ###",
     * Today's Date wraps the current date pattern in "|||" markers, and Custom or a typed value
     * (index -1) returns the combo's text. Every other entry returns "". For example, the extended
     * header right default is index 3, date range: it matches neither 1, 2, -1 nor 6, so it gives
     * "". In the short list, the 99 indices never match a real position.
     */
    private String columnText( int column )
    {
        final int INDEX = selectedIndex( column );
        if( INDEX == PAGE_NUMBER_INDEX ) {
            return "Page ###";
        }
        if( INDEX == TODAY_INDEX ) {
            return "|||" + DateTimeUtil.getDatePattern() + "|||";
        }
        if( INDEX != -1 && INDEX != CUSTOM_INDEX ) {
            return "";
        }
        
        return selectedText( column );
    }
    
    /**
     * For each column, a text field wins over a combo, and one of the two always exists. The
     * writes go header left to setTriObjects, center to setQuadObjects, right to setQuintObjects,
     * and footer left to setBothObjects, center to notifyChange, right to setOtherObjects.
     */
    private void saveToSettings() {
        if( printPreview == null ) {
            return;
        }

        if( headerLeftText != null)
            printPreview.setTriObjects( headerLeftText.getText() );
        else if( headerLeftCombo != null)
            printPreview.setTriObjects( columnText( HEADER_LEFT ) );
        
        if( headerCenterText != null)
            printPreview.setQuadObjects( headerCenterText.getText() );
        else if( headerCenterCombo != null)
            printPreview.setQuadObjects( columnText( HEADER_CENTER ) );

        if( headerRightText != null)
            printPreview.setQuintObjects( headerRightText.getText() );
        else if( headerRightCombo != null)
            printPreview.setQuintObjects( columnText( HEADER_RIGHT ) );
        
        if( footerLeftText != null)
            printPreview.setBothObjects( footerLeftText.getText() );
        else if( footerLeftCombo != null)
            printPreview.setBothObjects( columnText( FOOTER_LEFT ) );

        if( footerCenterText != null)
            printPreview.notifyChange( footerCenterText.getText() );
        else if( footerCenterCombo != null) {
            printPreview.notifyChange( columnText( FOOTER_CENTER ) );
        }

        if( footerRightText != null)
            printPreview.setOtherObjects( footerRightText.getText() );
        else if( footerRightCombo != null)
            printPreview.setOtherObjects( columnText( FOOTER_RIGHT ) );
        
        printPreview.setIntPair( headerStyleCombo.getSelectedIndex() );
        printPreview.setIntPairOther( footerStyleCombo.getSelectedIndex() );
        
        // When neither radio button is selected, this falls to LANDSCAPE.
        if( portraitButton.isSelected() ) {
            printPreview.setOrientation( PageFormat.PORTRAIT );
        }
        else {
            printPreview.setOrientation( PageFormat.LANDSCAPE );
        }
        
        // Each margin is parsed on its own. Text that Double.valueOf rejects, such as "" or "1/2",
        // throws and leaves only that margin unchanged in the preview, while the other margins are
        // still saved.
        try {
            printPreview.setDoubleA( Double.valueOf( leftMargin.getText() ) );
        }
        catch( Exception ex ) {
        }
        try {
            printPreview.setDoubleB( Double.valueOf( rightMargin.getText() ) );
        }
        catch( Exception ex ) {
        }
        try {
            printPreview.setDoubleC( Double.valueOf( topMargin.getText() ) );
        }
        catch( Exception ex ) {
        }
        try {
            printPreview.setDoubleD( Double.valueOf( bottomMargin.getText() ) );
        }
        catch( Exception ex ) {
        }
    }
}
