/*
 * Shows one image in a Swing panel at an adjustable zoom factor, centered over a white fill inside
 * any border. setScale stores the factor and resizes the panel to getPreferredSize at once, which
 * is the scaled image size plus the border insets. paint uses the same scaled size to center the
 * drawing.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ScaledImagePanel extends JPanel {
    Image image;
    double scale;

    public ScaledImagePanel(Image image) {
        this.image = image;
        scale = 1;
    }

    public ScaledImagePanel() {
        // BufferedImage rejects a zero width or height, so use a 1x1 placeholder
        this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setScale(double scale) {
        this.scale = scale;
        setSize(getPreferredSize());
    }

    public double getScale() {
        return scale;
    }

    public Dimension getPreferredSize() {
        //Estimating the width, height of content...
        int width = (int)(image.getWidth(this)*scale);
        int height = (int)(image.getHeight(this)*scale);
        
        //If there's a border, we need to add it...
        try {
            // When no border is set, getBorder returns null and the exception is caught, so the
            // size stays at the bare scaled image.
            Insets borderInsets = getBorder().getBorderInsets(this);
            
            width += borderInsets.left + borderInsets.right;
            height += borderInsets.top + borderInsets.bottom;
            
        //should not swallow exceptions...
        } catch(Exception e) {
        }

        return new Dimension(width, height);
    }

    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        
        super.paint(g2d);
        
        //Calculate the area available for painting...
        Rectangle rectangle = getBounds();
        try {
            Insets borderInsets = getBorder().getBorderInsets(this);
            
            rectangle.x += borderInsets.left;
            rectangle.y += borderInsets.top;
            rectangle.width -= borderInsets.left + borderInsets.right;
            rectangle.height -= borderInsets.top + borderInsets.bottom;
            
        //should not swallow exceptions...
        } catch (RuntimeException e) {
        }
        
        //Fill the painted area with white
        g2d.setColor(Color.white);
        g2d.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);

        // The offsets center the scaled image in device pixels; for example, width 300 with an
        // image 100 wide at scale 2 gives (300-200)/2 = 50.
        int xpos = (getWidth()-(int)(image.getWidth(this)*scale))/2;
        int ypos = (getHeight()-(int)(image.getHeight(this)*scale))/2;
            
        g2d.scale(scale, scale);
        // The offsets are divided by scale because the transform multiplies them back: 50 / 2 =
        // 25, drawn at 25*2 = 50.
        g2d.drawImage(image, (int)(xpos / scale), (int)(ypos / scale), this);
        // Undoes the zoom so the Graphics transform is left as it was for later painting.
        g2d.scale(1/scale, 1/scale);
    }
}
