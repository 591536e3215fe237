/*
 * Cycles a Windows tray icon through four images to animate it. main registers the tray
 * application, loads images from demo/images under the working directory, shows a 16x16 icon with
 * the first tooltip, then swaps the image every 150 ms forever. The loop ends only through a
 * TrayIconException, whose message is printed, or an interrupt, which exits silently.
 */
package app.tray;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

public class TrayIconDemo {

	/**
	 * static Array with tooltips
	 */
	public static final String[] sampleTooltips =
		{ "Memory test",
		  "",
		  "Dragon",
		  "Wild" };

	/**
	 * Utility function: loads an image for 
	 * the demo
	 * @param name name of the image
	 */
	public static Image loadDemoImage( String name ) {
		// getImage is getDefaultToolkit().getImage( name )
		return Toolkit.getDefaultToolkit().
			getImage( "demo" + File.separator + "images" + File.separator + name );
	}

	/**
	 * Demo's entry point
	 */
	public static void main( String[] args ) {

		try {

			WindowsTrayIcon.initTrayIcon( "TestTray" );

			Image images[] = new Image[4];
			images[0] = loadDemoImage( "France.gif" );
			images[1] = loadDemoImage( "Printer.gif" );
			images[2] = loadDemoImage( "Battery.gif" );
			images[3] = loadDemoImage( "" );

			WindowsTrayIcon trayIcon = 
				new WindowsTrayIcon( 
					images[0], 16, 16 );
			trayIcon.setToolTipText( sampleTooltips[ 0 ] );
			trayIcon.setVisible( true );
			int i = 0;
			while ( true ) {
				trayIcon.setImage( images[ i ], 16, 16 );
				// Wraps the index so the images repeat in the order 0, 1, 2, 3, 0.
				i = ( i + 1 ) % 4;
				Thread.sleep( 150 );
			}

		}
		catch ( TrayIconException tie ) {
			System.out.println( "Error: " + tie.getMessage() );
		}
		catch ( InterruptedException ex ) {
		}
	}
}
