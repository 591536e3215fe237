/*
 * Shows the hidden look-and-feel panel of a PreferencesPanel2 on a single right-button click,
 * logging any failure rather than letting it reach the event thread.
 */
package com.jalrilia.ttdesk;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickHandler extends MouseAdapter {
  private final PreferencesPanel2 panel;

  MouseClickHandler(PreferencesPanel2 panel) {
    this.panel = panel;
  }

  public void mouseClicked(MouseEvent evt) {
    try {
      int count = evt.getClickCount();

      if (count == 1 && (evt.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
        panel.lookAndFeelPanel.setVisible(true);
      }
    } catch (Throwable any) {
      InerTrak.logMajorError(any, "PP.lML", panel);
    }
  }

}
