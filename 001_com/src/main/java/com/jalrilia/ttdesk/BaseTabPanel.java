/*
 * Abstract Swing panel that also listens for change events; its onActivate hook does nothing by
 * default.
 */
package com.jalrilia.ttdesk;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public abstract class BaseTabPanel extends JPanel implements ChangeListener
{
	void onActivate()
	{
		return;
	}

}
