/*
 * A single-method contract; each implementation restores one saved piece of view state.
 */
package com.lanviza.modules.capture;

/**
 * Reverts one temporary change made to the live view tree before an off-screen draw.
 */
interface UndoCommand {
	void execute();
}
