package app.tray;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/*
 * Shows a tray icon's image at the icon's size beside its check box.
 */
class TrayIconComponent extends Component {

	private final Image image;
	private final int width;
	private final int height;

	public TrayIconComponent( Image image, int width, int height ) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public Dimension getPreferredSize() {
		return new Dimension( width, height );
	}

	public void paint( Graphics g ) {
		g.drawImage( image, 0, 0, width, height, this );
	}
}
