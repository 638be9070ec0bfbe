/*
 * Lets the form and its action bar report cancel, send and thumbnail clicks to the screen that
 * hosts them.
 */
package com.lanviza.activities.feedback.layouts;

import android.view.View;

/**
 * Carries the clicks of the feedback form and its action bar to the feedback screen.
 */
public interface FeedbackButtonsInterface {

	void onCancelButtonClick();

	/**
	 * The thumbnail or the hint under it was clicked.
	 */
	void onScreenshotThumbnailClick(View view);

	void onSendButtonClick();
}
