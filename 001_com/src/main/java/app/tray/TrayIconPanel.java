package app.tray;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/*
 * This panel shows information on a tray icon
 */
class TrayIconPanel extends Panel {

	WindowsTrayIcon trayIcon;
	Checkbox        checkbox;

	public TrayIconPanel(
		String   tooltip,
		Image    image,
		int      width,
		int      height) 
	throws TrayIconException, InterruptedException 
	{
		setLayout( new BorderLayout( 3, 3 ) );

		// Generate an icon using a component
		TrayIconComponent iconComp = 
			new TrayIconComponent( image, width, height );

		// Add it to this container
		add( iconComp, BorderLayout.EAST );

		// Create the checkbox and
		// add it to this container
		add( 
			checkbox =
				new Checkbox( tooltip ),
			BorderLayout.CENTER );

		// Add a listener on it
		checkbox.addItemListener( new CheckboxListener() );

		trayIcon = 
			new WindowsTrayIcon( image, width, height );

		trayIcon.setToolTipText( tooltip );

	}

	public void setPopup( TrayIconPopup pop ) 
	{ trayIcon.setPopup( pop ); }

	public void addActionListener( ActionListener al ) 
	{ trayIcon.addActionListener( al ); }

	public boolean isIconVisible()
	{ return trayIcon.isVisible(); }

	private class CheckboxListener implements ItemListener 
	{
		public void itemStateChanged( ItemEvent ie ) 
		{ 
			trayIcon.setVisible( 
				ie.getStateChange() == ItemEvent.SELECTED );
		}
	}

}
