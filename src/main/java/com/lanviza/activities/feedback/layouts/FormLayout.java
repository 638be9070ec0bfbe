/*
 * Builds, entirely in code, a vertical feedback form. An ActionBarLayout sits on top, followed by
 * a ScrollView around an inner vertical LinearLayout. That inner layout holds an optional yellow
 * banner counting unsent feedback, an email EditText and a feedback EditText. When a screenshot
 * bitmap is given, it also holds a checkbox, a thumbnail and a caption. Clicks on the thumbnail
 * and on the caption both go to FeedbackButtonsInterface.onScreenshotThumbnailClick, while the
 * checkbox flips the thumbnail's visibility and the isScreenshotDisabledByUser flag. The owner
 * drives visibility and focus through show, hide and the two requestFocus methods.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

public class FormLayout extends LinearLayout {

	//Default messages:
	private final static String FEEDBACK_HINT = "Write your feedback";
	private final static String CHECKBOX_TEXT = "Include screenshot";
	private final static String UNDER_SCREENSHOT_TEXT = "Click to edit screenshot";
	public static final String EMAIL_HINT = "Write your email";

	//Content descriptions:
	public static final String EMAIL_CONTENT_DESCRIPTION = "your email";
	public static final String FEEDBACK_TEXT_CONTENT_DESCRIPTION = "feedback text";
	public static final String SCREENSHOT_CHECKBOX_CONTENT_DESCRIPTION = "Attach screenshot checkbox";
	public static final String SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION = "screenshot_thumbnail";

	private ImageView screenshotThumbnail;
	private TextView underScreenshotText;
	private EditText emailEditText;
	private EditText feedbackText;
	/**
	 * Starts false and only toggleCheckbox changes it, so it stays false when no bitmap was given
	 * and no checkbox exists.
	 */
	private boolean isScreenshotDisabledByUser = false;
	/**
	 * Built from the same buttonsCallback as the screenshot views; enableSendButton only forwards
	 * to it.
	 */
	private ActionBarLayout actionBarLayout;

	public void enableSendButton() {
		actionBarLayout.enableSendButton();
	}

	public EditText getEmailEditText() {
		return emailEditText;
	}

	public EditText getFeedbackText() {
		return feedbackText;
	}

	/**
	 * GONE rather than INVISIBLE, so the form gives up its space in the parent layout.
	 */
	public void hide() {

		setVisibility(View.GONE);
	}

	public boolean isScreenshotDisabledByUser() {
		return isScreenshotDisabledByUser;
	}

	/**
	 * Package-private; focuses the email field, then postShowKeyboard taps it after 200 ms.
	 */
	void requestFocusForEmailInput() {
		emailEditText.requestFocus();
		postShowKeyboard(emailEditText);
	}

	void requestFocusForTextInput() {
		feedbackText.requestFocus();
		postShowKeyboard(feedbackText);
	}

	/**
	 * Needs the form to have been built with a non-null bitmap, since screenshotThumbnail is
	 * created only in that case.
	 */
	public void setScreenshot(Bitmap bitmap) {
		screenshotThumbnail.setImageBitmap(bitmap);
	}

	/**
	 * Only moves focus to the feedback field and posts none of the synthetic taps that the
	 * requestFocus methods send.
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		feedbackText.requestFocus();
	}

	/**
	 * A non-empty email pre-fills the email field, options decides whether that field is shown,
	 * and a null bitmap leaves out the whole screenshot section. options is read without a null
	 * check, so it must not be null.
	 */
	public FormLayout(final Context context, final String email, FeedbackOptions options, Bitmap bitmap, final FeedbackButtonsInterface buttonsCallback,
					  int feedbackFileCount) {
		super(context);

		setOrientation(VERTICAL);

		// Action bar linear layout:
		actionBarLayout = new ActionBarLayout(context,buttonsCallback);
		// Added to this outer layout rather than to the scroll view, so the action bar stays in
		// place while the fields below scroll.
		addView(actionBarLayout);

		// Main linear layout:
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(VERTICAL);

		// pending feedbacks view:
		if(feedbackFileCount > 0)
		{
			View pendingView = createPendingFeedbackView(context,feedbackFileCount);
			linearLayout.addView(pendingView);
		}

		//Email input:
		emailEditText = new EditText(context);
		emailEditText.setContentDescription(EMAIL_CONTENT_DESCRIPTION);
		emailEditText.setHint(EMAIL_HINT);
		emailEditText.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// email text pre-filled
		if(email != null && !email.isEmpty())
		{
			emailEditText.setText(email);
		}

		// The field is still built and returned by getEmailEditText; GONE only keeps it and its
		// margins out of the layout.
		if (!options.isEmailFieldVisible()) {
			emailEditText.setVisibility(GONE);
		}

		LayoutParams emailLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// setMargins takes raw pixels, not dp, so these 25 px gaps look smaller on denser screens.
		emailLayoutParams.setMargins(25, 25, 25, 25);
		linearLayout.addView(emailEditText,emailLayoutParams);

		//Feedback input:
		feedbackText = new EditText(context);
		feedbackText.setContentDescription(FEEDBACK_TEXT_CONTENT_DESCRIPTION);
		feedbackText.setHint(FEEDBACK_HINT);
		feedbackText.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
				InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		// if the email is pre-filled or the email input is hidden - focus the feedback input
		if((email != null && !email.isEmpty()) || !options.isEmailFieldVisible())
		{
			feedbackText.requestFocus();
		}

		LayoutParams feedbackLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		feedbackLayoutParams.setMargins(25, 25, 25, 25);
		linearLayout.addView(feedbackText,feedbackLayoutParams);

		//bitmap could be null
		if (bitmap != null) {

			//Checkbox:
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(CHECKBOX_TEXT);
			checkbox.setContentDescription(SCREENSHOT_CHECKBOX_CONTENT_DESCRIPTION);
			// Checked by default, matching isScreenshotDisabledByUser starting false.
			checkbox.setChecked(true);
			checkbox.setTextSize(11);
			checkbox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// A CheckBox flips its own checked state before calling the click listener, so
					// toggleCheckbox reads the new state.
					toggleCheckbox((CheckBox) view);
				}
			});
			LayoutParams checkboxLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			checkboxLayoutParams.setMargins(37, 0, 25, 12);
			linearLayout.addView(checkbox,checkboxLayoutParams);

			//Screenshot thumbnail:
			screenshotThumbnail = new ImageView(context);
			screenshotThumbnail.setContentDescription(SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION);
			screenshotThumbnail.setImageBitmap(bitmap);
			screenshotThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// View.setBackground exists only from API 16, so the black 2 px border is added only
			// there, and older devices show the thumbnail without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setStroke(2, Color.BLACK);
				screenshotThumbnail.setBackground(gradientDrawable);
			}

			// The thumbnail and the caption below it pass the clicked view to the same
			// onScreenshotThumbnailClick callback.
			screenshotThumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					buttonsCallback.onScreenshotThumbnailClick(view);
				}
			});
			// A square whose side is the platform thumbnail_height dimension, used for both width
			// and height; CENTER_CROP fills it and trims whatever part of the bitmap overflows.
			LayoutParams screenshotThumbnailLayoutParams = new LayoutParams(context.getResources()
					.getDimensionPixelSize(android.R.dimen.thumbnail_height), context.getResources()
					.getDimensionPixelSize(android.R.dimen.thumbnail_height));
			screenshotThumbnailLayoutParams.setMargins(25, 0, 25, 0);
			linearLayout.addView(screenshotThumbnail,screenshotThumbnailLayoutParams);

			//Under screenshot hint:
			underScreenshotText = new TextView(context);
			underScreenshotText.setText(UNDER_SCREENSHOT_TEXT);
			underScreenshotText.setTextColor(Color.rgb(137, 166, 155));
			underScreenshotText.setTextSize(11);
			underScreenshotText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					buttonsCallback.onScreenshotThumbnailClick(view);
				}
			});
			LayoutParams underTextLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			underTextLayoutParams.setMargins(50, 25, 25, 25);
			linearLayout.addView(underScreenshotText,underTextLayoutParams);
		}

		//Scroll View
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(linearLayout);
		addView(scrollView);
	}

	/**
	 * For example, a count of 1 gives "There is 1 unsent feedback" and a count of 3 gives "There
	 * are 3 unsent feedbacks".
	 */
	private View createPendingFeedbackView(Context context, int feedbackFileCount) {
		TextView textView = new TextView(context);
		textView.setBackgroundColor(Color.YELLOW);
		if(feedbackFileCount == 1)
		{
			textView.setText("There is " +  feedbackFileCount + " unsent feedback");
		}
		else
		{
			textView.setText("There are " +  feedbackFileCount + " unsent feedbacks");
		}

		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		Resources r = getResources();
		// 4 dp scaled by display density and truncated to int, e.g. 8 px at density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		return textView;
	}

	/**
	 * Both views go GONE together, so the caption never remains under a missing thumbnail.
	 */
	private void hideScreenshotThumbnail() {
		screenshotThumbnail.setVisibility(View.GONE);
		underScreenshotText.setVisibility(View.GONE);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the UI thread. After 200 ms it sends a DOWN and then an UP event at (0,0),
	 * which the EditText handles as a tap.
	 */
	private void postShowKeyboard(final EditText editText) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}

	private void showScreenshotThumbnail() {
		screenshotThumbnail.setVisibility(View.VISIBLE);
		underScreenshotText.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the flag as the inverse of the checkbox: checked shows the thumbnail and clears the
	 * flag, unchecked hides it and sets the flag.
	 */
	private void toggleCheckbox(CheckBox checkbox) {
		if (checkbox.isChecked()) {
			showScreenshotThumbnail();
			isScreenshotDisabledByUser = false;
		} else {
			hideScreenshotThumbnail();
			isScreenshotDisabledByUser = true;
		}
	}
}
