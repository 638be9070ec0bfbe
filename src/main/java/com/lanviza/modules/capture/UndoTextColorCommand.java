/*
 * The whole ColorStateList is saved, not just the current color, so the pressed, disabled and
 * other state colors all come back on execute.
 */
package com.lanviza.modules.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Records the text colors when created, so it must be built before the caller changes them.
 */
class UndoTextColorCommand implements UndoCommand {
	private final TextView textView;
	private final ColorStateList colors;

	UndoTextColorCommand(TextView textView) {
		this.textView = textView;
		this.colors = textView.getTextColors();
	}

	@Override
	public void execute() {
		textView.setTextColor(colors);
	}
}
