/*
 * Snapshots the view's alpha in the constructor and writes that value back in execute, whatever
 * alpha was set in between.
 */
package com.lanviza.modules.capture;

import android.view.View;

/**
 * Records the alpha when created, before the view is made transparent, and restores it.
 */
class UndoAlphaCommand implements UndoCommand {
	private final View view;
	private final float alpha;

	UndoAlphaCommand(View view) {
		this.view = view;
		this.alpha = view.getAlpha();
	}

	@Override
	public void execute() {
		view.setAlpha(alpha);
	}
}
