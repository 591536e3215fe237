package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class LinkLabel extends JLabel {
  static final Color linkColor = new Color(40, 40, 91);
  private String url;

  LinkLabel() {
    this("", JLabel.CENTER);
  }

  LinkLabel(String s) {
    this(s, JLabel.CENTER);
  }

  LinkLabel(String label, int alignment) {
    super(label, alignment);
    // Matches the component's X alignment to the text alignment, so box layouts line the label up
    // the same way as its text.
    if (alignment == JLabel.LEFT) {
      setAlignmentX(Component.LEFT_ALIGNMENT);
    } else if (alignment == JLabel.RIGHT) {
      setAlignmentX(Component.RIGHT_ALIGNMENT);
    } else {
      setAlignmentX(Component.CENTER_ALIGNMENT);
    }

    setForeground(linkColor);
    setFont(new Font("SansSerif", Font.BOLD, 12));
    // The target is fixed here, so a later setText changes the shown text but not the link.
    url = "http://" + label;
    addMouseListener(mouseListener);
  }

  /**
   * Draws the underline one descent above the bottom of the label and only as wide as the text.
   */
  public void paint(Graphics g) {
    super.paint(g);
    Rectangle bounds = getBounds();
    g.drawLine(0, bounds.height - getFontMetrics(getFont()).getDescent(),
        getFontMetrics(getFont()).stringWidth(getText()),
        bounds.height - getFontMetrics(getFont()).getDescent());
  }

  final void openUrl() {
    try {
      BrowserLauncher.openUrl(url);
    } catch (Throwable t) {
      InerTrak.logMajorError(t, "LL.oU");
    }
  }

  private MouseListener mouseListener = new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
      try {
        openUrl();
      } catch (Throwable t) {
        InerTrak.logMajorError(t, "LL.lL");
      }
    }
  };
}
