/*
 * Shows the form and, when a screenshot was passed, a hidden drawing editor, both stacked in one
 * FrameLayout. Clicking the thumbnail swaps to the editor, and Done swaps back with the marked-up
 * bitmap. show stores the manager and a mutable copy of the screenshot in static fields before
 * starting the activity, and onCreate reads them. onDestroy clears them only on a real finish, so
 * a recreated activity keeps its data. Sending checks the fields, passes the result to the manager
 * and closes the screen.
 */
package com.lanviza.activities.feedback.layouts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanviza.Config;
import com.lanviza.engine.feedback.FeedbackManager;

/**
 * The feedback screen: the form, and an editor where the user draws on the screenshot. It must be
 * declared in the host manifest. The manager and the screenshot are handed over statically, since
 * a screenshot is too big for the intent.
 */
public class FeedbackActivity extends Activity implements FeedbackButtonsInterface {
	private static FeedbackManager manager;
	private static Bitmap screenshot;

	private FormLayout formLayout;
	private LinearLayout editorLayout;

	public static void show(Context context, FeedbackManager feedbackManager, Bitmap bitmap) {
		manager = feedbackManager;
		// A mutable copy, so the editor can draw on it.
		screenshot = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);

		Intent intent = new Intent(context, FeedbackActivity.class);
		// Starting an activity from a context that is not an activity, such as the application,
		// requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(Config.TAG, "FeedbackActivity is not listed in your Manifest. Please add <activity android:name=\"com.lanviza.activities.feedback.layouts.FeedbackActivity\"/>");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a manager, for example after the static fields were cleared, there is nothing to
		// show, so the screen closes at once.
		if (manager == null) {
			finish();
			return;
		}

		formLayout = new FormLayout(this, manager.getEmail(), manager.getFeedbackOptions(), screenshot, this, manager.getFeedbackCount());
		formLayout.getFeedbackText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is enabled once the text holds a non-blank character; deleting the text
				// later does not disable it, which is why onSendButtonClick checks again.
				if (s.toString().trim().length() > 0) {
					formLayout.enableSendButton();
				}
			}
		});

		FrameLayout root = new FrameLayout(this);
		root.addView(formLayout);
		if (screenshot != null) {
			editorLayout = new LinearLayout(this);
			editorLayout.setOrientation(LinearLayout.VERTICAL);
			editorLayout.setVisibility(View.GONE);
			editorLayout.addView(new DrawingView(this, screenshot), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			Button done = new Button(this);
			done.setText("Done");
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editorLayout.setVisibility(View.GONE);
					// The editor drew into this same bitmap, so handing it back refreshes the
					// thumbnail with the marks.
					formLayout.setScreenshot(screenshot);
					formLayout.show();
				}
			});
			editorLayout.addView(done);
			root.addView(editorLayout);
		}
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing only on a real finish keeps the handed-over data across a rotation, which
		// destroys and recreates the activity.
		if (isFinishing()) {
			manager = null;
			screenshot = null;
		}
	}

	@Override
	public void onCancelButtonClick() {
		finish();
	}

	@Override
	public void onScreenshotThumbnailClick(View view) {
		formLayout.hide();
		editorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Text is required, and the email too when the session options ask for it; the empty field gets
	 * the focus instead.
	 */
	@Override
	public void onSendButtonClick() {
		String text = formLayout.getFeedbackText().getText().toString().trim();
		String email = formLayout.getEmailEditText().getText().toString().trim();
		if (text.isEmpty()) {
			formLayout.requestFocusForTextInput();
			return;
		}
		// An empty email is accepted when the manager does not require one.
		if (email.isEmpty() && manager.isEmailRequired()) {
			formLayout.requestFocusForEmailInput();
			return;
		}
		// The screenshot sent includes any drawing; if the user turned the screenshot off, null is
		// passed instead.
		manager.sendFeedback(email, text, formLayout.isScreenshotDisabledByUser() ? null : screenshot);
		finish();
	}

	/**
	 * Shows the screenshot fitted to the view; touches draw red lines into the bitmap itself.
	 */
	private static class DrawingView extends View {
		private final Bitmap bitmap;
		private final Canvas canvas;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Matrix toView = new Matrix();
		private final Matrix toBitmap = new Matrix();
		private final float[] last = new float[2];

		DrawingView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			this.canvas = new Canvas(bitmap);
			paint.setColor(Color.RED);
			// Stroke width scales with the bitmap: a 1080 px wide bitmap gives 10.8, while below
			// 400 px wide the 4 px minimum applies.
			paint.setStrokeWidth(Math.max(4, bitmap.getWidth() / 100f));
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// CENTER keeps the aspect ratio and centres the bitmap, and the inverse matrix maps
			// touches back into bitmap pixels. Example: a 1080x1920 bitmap in a 540x960 view is
			// scaled by 0.5, so a touch at (100, 200) lands on bitmap pixel (200, 400).
			toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			toView.invert(toBitmap);
		}

		@Override
		protected void onDraw(Canvas viewCanvas) {
			viewCanvas.drawBitmap(bitmap, toView, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] point = {event.getX(), event.getY()};
			toBitmap.mapPoints(point);
			// Only move events draw; a down event just records the start point, so a new stroke
			// never joins the previous one.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				canvas.drawLine(last[0], last[1], point[0], point[1], paint);
				invalidate();
			}
			last[0] = point[0];
			last[1] = point[1];
			// Returning true claims the gesture, so the move events that follow arrive here.
			return true;
		}
	}
}
