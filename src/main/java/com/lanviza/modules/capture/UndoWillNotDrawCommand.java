/*
 * No prior value is saved: execute always sets the flag to true, whatever it was before.
 */
package com.lanviza.modules.capture;

import android.view.View;

/**
 * Sets willNotDraw back on a surface view that was forced to draw for the capture.
 */
class UndoWillNotDrawCommand implements UndoCommand {
	private final View view;

	UndoWillNotDrawCommand(View view) {
		this.view = view;
	}

	@Override
	public void execute() {
		view.setWillNotDraw(true);
	}
}
