/*
 * When executed, detaches the view from its current parent. If the view has no ViewGroup parent,
 * execute does nothing, so running it twice is harmless.
 */
package com.lanviza.modules.capture;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes a temporary wrapper view out of the parent it was added to for the draw.
 */
class RemoveViewUndoCommand implements UndoCommand {
	private final View view;

	RemoveViewUndoCommand(View view) {
		this.view = view;
	}

	@Override
	public void execute() {
		// The parent may already be gone if the tree changed meanwhile.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
