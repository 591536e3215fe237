/*
 * Keeps a client combo and a dependent project combo in step for a host panel. Each combo starts
 * with a placeholder entry at index 0, reading "Select ..." or "All ..." depending on selectOnly,
 * followed by the real entries. The clients array lines up with client combo entries shifted by
 * one, and each project entry is a ProjectInfoSet. A user choice of client rebuilds the project
 * list and then calls the host's refresh. A user choice of project only calls refresh. While the
 * combos are being rebuilt, the updating flag makes both listeners ignore the events the rebuild
 * fires.
 */
package com.jalrilia.ttdesk;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComboBox;

public class ClientProjectSelector
{
    /**
     * Host of the selector, notified when the selection changes.
     */
    public interface SelectorCallback
    {
        /**
         * Called only after a selection the user made, never while the combos are being
         * repopulated.
         */
        void refresh();
        /** Width of the host, used to size the combo entries. */
        int getWidth();
    }
    
    
    /**
     * Both combos stay empty until reset or a populate method is called. The listeners are
     * attached here but ignore events while updating is set.
     */
    ClientProjectSelector( TimeTrackerData settings, SelectorCallback host, boolean selectOnly )
    {
        this.settings = settings;
        properties = this.settings.getProperties();
        
        this.host = host;
        this.selectOnly = selectOnly;

        clientCombo = new JComboBox();
        clientCombo.setFont( properties.getUserHeaderFont() );
        clientCombo.addItemListener(clientListener);

        projectCombo = new JComboBox();
        projectCombo.setFont( properties.getUserHeaderFont() );
        projectCombo.addItemListener(projectListener);
    }

    JComboBox getClientCombo()
    {
        return clientCombo;
    }

    JComboBox getProjectCombo()
    {
        return projectCombo;
    }

    void refreshFonts()
    {
        clientCombo.setFont( properties.getUserHeaderFont() );
        projectCombo.setFont( properties.getUserHeaderFont() );
    }

    boolean isUpdating()
    {
        return updating;
    }

    int getSelectedClientId()
    {
        // Index 0 is the placeholder and gives -2. Other indices are shifted by one into clients,
        // so combo index 3 reads clients[2].
        if (clientCombo.getSelectedIndex() == 0)
            return -2;
        return clients[clientCombo.getSelectedIndex() - 1].getClientId();
    }


    int getSelectedProjectIndex()
    {
        return projectCombo.getSelectedIndex();
    }


    String getSelectedClientName()
    {
        // Returns the text as shown, which may be a truncated name or the padded placeholder.
        return (String)clientCombo.getSelectedItem();
    }

    /** Returns null if "All" selected. */
    String getClientNameOrNull()
    {
        if (clientCombo.getSelectedIndex() > 0)
            return (String)clientCombo.getSelectedItem();
        else
            return null;
    }

    /** Returns "All" if no project selected, or project name otherwise. */
    String getProjectNameOrAll()
    {
        if (projectCombo.getSelectedIndex() == 0)
            return projectCombo.getSelectedItem().toString();
        else
            return getSelectedProjectName();
    }

    /**
     * Gets project name for selected project
     *
     * @return name if project is selected, null otherwise
     */
    String getSelectedProjectName()
    {
        final ProjectInfo proj = getSelectedProjectEntry();
        return proj != null ? proj.getProjectName() : null;
    }

    /**
     * Gets db project entry for selected Collection
     *
     * @return object if project is selected, null otherwise
     */
    ProjectInfo getSelectedProjectEntry()
    {
        // The placeholder at index 0 is a String, so the cast to ProjectInfoSet is only made above
        // 0.
        if (projectCombo.getSelectedIndex() > 0)
        {
            final ProjectInfoSet projectCollection = (ProjectInfoSet)projectCombo.getSelectedItem();
            return projectCollection.getFirstProject();
        }
        else
            return null;
    }


    /**
     * Gets the selected project item.
     *
     * @return item if project is selected, null otherwise
     */
    ProjectInfoSet getSelectedProjectItem()
    {
        if (projectCombo.getSelectedIndex() > 0)
            return (ProjectInfoSet)projectCombo.getSelectedItem();
        else
            return null;
    }
    
    

    /** This will re-populate both combos. */
    void reset()
    {
        // Null arguments keep the current selections. Clients go first because the project list is
        // built from the selected client.
        populateClients(null);
        populateProjects(null);
    }

    /**
     * This will populate the client combo with the current client store
     * data. It preserves the selection.
     */
    void populateClients( final String selectedClientName )
    {
        // With no store loaded, the combos are left exactly as they were.
        if ( (settings == null) || (settings.getClientData() == null) )
            return;
        
        // Set so that the item events fired by removeAllItems, addItem and setSelectedItem don't
        // reach the host.
        updating = true;
        
        // Character budget for each entry, derived from the host's pixel width; for example, a
        // width of 800 gives 20.
        final int max = host.getWidth() / 40;
        // Captured before removeAllItems clears the selection. A caller-supplied name must match
        // the displayed, possibly truncated, text.
        final String selectedItem = selectedClientName != null ? selectedClientName : (String)clientCombo.getSelectedItem();
        clientCombo.removeAllItems();
        
        if ( selectOnly )
        {
            clientCombo.addItem( AppUtils.padRight("Select " + properties.clntMoniker + "...", max) );
            clients = settings.getClientData().getClientList();
        }
        else
        {
            clientCombo.addItem( AppUtils.padRight("All " + AppUtils.pluralize(properties.clntMoniker) + "   ", max) );
            // The non-select mode takes its list from getClientListWithNone instead of
            // getClientList.
            clients = settings.getClientData().getClientListWithNone();
        }
        
        // clients[i] ends up at combo index i + 1, which the lookups in getSelectedClientId and
        // populateProjects rely on.
        for ( int i = 0; i < clients.length; i += 1)
            clientCombo.addItem( AppUtils.truncate( clients[i].getClientName(), max ) );
        
        clientCombo.setMaximumRowCount(30);
        
        // On a non-editable combo, a name that is not in the list leaves the selection on the
        // placeholder, which the first addItem selected.
        if ( selectedItem != null )
            clientCombo.setSelectedItem(selectedItem);
        
        updating = false;
    }
    
    /**
     * This will populate the project combo with the current project store
     * data. It preserves the selection.
     */
    void populateProjects( final String selectedProjectName)
    {
        if ( (settings == null) || (settings.getProjectData() == null) )
            return;
        
        updating = true;
        
        try
        {
            final int max = host.getWidth() / 40;
            ProjectInfoSet selectedProjectCollection = null;
            
            // The old entry is kept only when no name is requested, so it can be selected again
            // after the rebuild.
            if ( (selectedProjectName == null) && (projectCombo.getSelectedIndex() > 0) )
                selectedProjectCollection = (ProjectInfoSet)projectCombo.getSelectedItem();
            
            projectCombo.removeAllItems();
            
            if ( selectOnly )
                projectCombo.addItem( AppUtils.padRight("Select " + properties.projMoniker + "...", max) );
            else
                projectCombo.addItem( AppUtils.padRight("All " + AppUtils.pluralize( properties.projMoniker) + "   ", max) );
            
            // With the client placeholder chosen, the project combo holds only its own
            // placeholder. The finally block still clears updating.
            if (clientCombo.getSelectedIndex() == 0)
                return;
            
            // An empty client combo reports index -1, so index becomes -2 and client_id stays -1.
            int index = clientCombo.getSelectedIndex() - 1;
            int client_id = -1;
            
            if (index < 0)
            {
                if ( selectOnly )
                {
                }
            }
            else
            {
                client_id = clients[index].getClientId();
            }
            
            if ( selectOnly )
                projectCombo.setEnabled(true);
            
            // The map is a TreeMap keyed by project name, so entries are added in key order.
            final TreeMap collections = settings.getProjectData().getUniqueProjectsList( client_id, false );
            
            for ( String projectName : (Set<String>) collections.keySet() )
            {
                projectCombo.addItem( collections.get( projectName ) );
            }

            projectCombo.setMaximumRowCount(30);
            
            // If requested, select the project with the given name
            if ( selectedProjectName != null )
            {
                // Starts at 1 because the placeholder at index 0 is a String and would fail the
                // cast.
                for ( int j = 1; j < projectCombo.getItemCount(); j+= 1)
                {
                    ProjectInfoSet projectCollection = (ProjectInfoSet)projectCombo.getItemAt(j);
                    if ( selectedProjectName.equals( projectCollection.toString() ) )
                    {
                        projectCombo.setSelectedItem(projectCollection);
                        break;
                    }
                }
            }
            else if ( selectedProjectCollection != null)
                projectCombo.setSelectedItem(selectedProjectCollection);
        }
        finally
        {
            updating = false;
        }
    }


    private ItemListener clientListener = new ItemListener()
    {
        public void itemStateChanged( ItemEvent e )
        {
            try
            {
                // A change also fires DESELECTED for the old item; reacting only to SELECTED
                // refreshes the host once.
                if ( !updating && (e.getStateChange() == ItemEvent.SELECTED) )
                {
                    // Projects are rebuilt before the refresh so the host reads a project list
                    // that matches the new client.
                    populateProjects(null);
                    host.refresh();
                }
            }
            catch (Throwable t)
            {
                // Throwable is caught so any failure is logged instead of escaping into the
                // event-dispatch thread.
                InerTrak.logMajorError( t, "CPC.cBCL", ClientProjectSelector.this );
            }
        }
    };
    
    private ItemListener projectListener = new ItemListener()
    {
        public void itemStateChanged( ItemEvent e )
        {
            try
            {
                if ( !updating && (e.getStateChange() == ItemEvent.SELECTED) )
                {
                    host.refresh();
                }
            }
            catch (Throwable t)
            {
                InerTrak.logMajorError( t, "CPC.cBCL", ClientProjectSelector.this );
            }
        }
    };
    
    private TimeTrackerData settings;
    private TimeTrackerProperties properties;
    
    private JComboBox clientCombo;
    private JComboBox projectCombo;
    
    /**
     * Client entries in combo order, replaced on every populateClients call.
     */
    private ClientInfo[] clients;
    /**
     * True only during a repopulation; the listeners check it to stay silent.
     */
    private boolean updating = false;
    private SelectorCallback host;
    /**
     * Chooses the placeholder wording, which client list is loaded, and whether the project combo
     * is explicitly enabled.
     */
    final private boolean selectOnly;
}
