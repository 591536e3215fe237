/*
 * Base type for the tab panels, each a ChangeListener; startServer does nothing unless a subclass
 * overrides it.
 */
package com.jalrilia.ttdesk;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public abstract class ServerOrUploadPanel extends JPanel implements ChangeListener
{
	void startServer()
	{}
}
