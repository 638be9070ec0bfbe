/*
 * Lays out a horizontal bar in code: Cancel on the left, a centred white title, and Send on the
 * right. Each button forwards its click to the callback passed in. Send starts disabled, and
 * enableSendButton is the only way to turn it on.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The top bar of the feedback form: cancel, the title and send. Send stays disabled until
 * enableSendButton is called.
 */
public class ActionBarLayout extends LinearLayout {
	private static final String TITLE = "Send feedback";
	private static final String CANCEL_TEXT = "Cancel";
	private static final String SEND_TEXT = "Send";

	private final Button sendButton;

	/**
	 * The callback must not be null, since both click handlers call it without checking.
	 */
	public ActionBarLayout(Context context, final FeedbackButtonsInterface buttonsCallback) {
		super(context);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(48, 63, 159));

		Button cancelButton = new Button(context);
		cancelButton.setText(CANCEL_TEXT);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonsCallback.onCancelButtonClick();
			}
		});
		addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(context);
		title.setText(TITLE);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		// The title takes the space left between the two buttons.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		sendButton = new Button(context);
		sendButton.setText(SEND_TEXT);
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonsCallback.onSendButtonClick();
			}
		});
		addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * One-way: there is no matching disable, so once enabled Send stays enabled, and the screen
	 * rechecks the text when Send is clicked.
	 */
	public void enableSendButton() {
		sendButton.setEnabled(true);
	}
}
