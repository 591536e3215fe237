/*
 * Turns a close request from the window decorations into the evaluation window's dismiss step, and
 * logs any failure instead of passing it on.
 */
package com.jalrilia.ttdesk;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseListener extends WindowAdapter {

	private final EvaluationWindow owner;

	CloseListener( EvaluationWindow owner) {
		this.owner = owner;
	}

	public void windowClosing(WindowEvent event) {
		try {
			owner.dismiss();

		} catch (Throwable tr) {
			InerTrak.logMajorError(tr, "SS.cL", owner);
		}
	}
}
