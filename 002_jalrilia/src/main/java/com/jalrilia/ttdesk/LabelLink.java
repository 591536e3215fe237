package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 * This class supports clickable links in labels
 */
public class LabelLink extends JLabel
{
    static final Color DARK_BLUE = new Color(40, 40, 91);

    private String theUrl;

    // Invoked when the user clicks the label.

    private MouseListener LinkListener = new MouseAdapter()
    {
        public void mouseClicked(MouseEvent e)
        {
            try
            {
                openURL();
            }
            catch (Throwable exp)
            {
                InerTrak.logMajorError(exp, "LL.lL");
            }
        }
    };


    LabelLink()
    {
        this("");
    }

    LabelLink(String text)
    {
        this(text, JLabel.CENTER);
    }

     /**
      * The alignment maps to the X alignment used by layouts: LEFT gives 0.0, RIGHT gives 1.0 and
      * any other value centres at 0.5.
      */
     LabelLink(String text, int horizontalAlignment)
     {
         super(text, horizontalAlignment);
         if (horizontalAlignment == JLabel.LEFT)
             setAlignmentX(0.0f);
         else if (horizontalAlignment == JLabel.RIGHT)
             setAlignmentX(1.0f);
         else
             setAlignmentX(0.5f);

         setForeground(DARK_BLUE);
         setFont(new Font("SansSerif", Font.BOLD, 12));
         // The URL is fixed from the constructor text; a later setText does not change it.
         theUrl = "http://" + text;
         addMouseListener(LinkListener);
     }

    public void paint(Graphics g)
    {
        super.paint(g);
        // The underline is drawn under the aligned text across the text width, one descent above the
        // bottom of the label.
        FontMetrics metrics = getFontMetrics(getFont());
        int w = metrics.stringWidth(getText());
        // Matches the label alignment; for example, a 100-pixel label with 60-pixel centred text
        // starts the underline at x = 20.
        int x = getHorizontalAlignment() == JLabel.LEFT ? 0 : getHorizontalAlignment() == JLabel.RIGHT ? getWidth() - w : (getWidth() - w) / 2;
        int y = getHeight() - metrics.getDescent();
        g.drawLine(x, y, x + w, y);
    }

    private void openURL()
    {
        try
        {
            BrowserControl.openURL(theUrl);
        }
        catch (Throwable exp)
        {
            InerTrak.logMajorError(exp, "LL.oU");
        }
    }
}
