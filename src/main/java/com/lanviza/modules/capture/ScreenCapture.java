/*
 * Draws a list of root views into one reusable ARGB bitmap and reports it to a
 * ScreenCaptureListener, along with ad bounds and, optionally, a view tree and the text on screen.
 * Before each root is drawn, prepareDrawState edits the live tree for a moment. It inserts
 * wrappers after GL, Corona, AIR, texture and web views, blanks input text, and zeroes the alpha
 * of hidden ids. Each edit records an undo command, and restoreDrawState runs those commands after
 * drawing. Unity content takes a separate path: a pixel-reading task is queued on the player's
 * internal queue and answers through the second listener callback.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Config;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ScreenCapture {

	private static final String COM_UNITY3D_PLAYER_UNITY_PLAYER = "com.unity3d.player.UnityPlayer";
	/**
	 * Match masks for input types. TYPE_CLASS_TEXT 0x1 with TYPE_TEXT_VARIATION_PASSWORD 0x80
	 * gives 0x81, and TYPE_CLASS_NUMBER 0x2 with TYPE_NUMBER_VARIATION_PASSWORD 0x10 gives 0x12.
	 */
	public static final int INPUT_TYPE_TEXT_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	public static final int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
	/**
	 * Fully transparent colour used to blank the text of masked fields.
	 */
	private static final int TRANSPARENT = Color.argb(0,0,0,0);


	/**
	 * Capture target, kept between calls while the requested size stays the same; the listener
	 * gets this same instance each time, so its pixels are overwritten by the next capture.
	 */
	private Bitmap bitmap = null;
	/**
	 * True from the moment a Unity read is queued until its runnable finishes; it is written both
	 * by the caller and by whatever thread drains the queue, hence volatile.
	 */
	private volatile boolean isReadUnityPixelsInProgress = false;

	private final ScreenCaptureListener screenCaptureListener;
	/**
	 * When set, every visible EditText is blanked instead of only password fields.
	 */
	private boolean hideAllUserInput = false;
	private boolean invalidateViewGroups = false;
	private boolean invalidateNativescript = false;
	private boolean invalidateAppBar = false;
	private boolean recordTextOnScreen = false;

	public ScreenCapture(final ScreenCaptureListener screenCaptureListener) {
		this.screenCaptureListener = screenCaptureListener;
	}

	/**
	 * Returns a list of all view elements in our root view tree whose
	 * class names start with the Google ads AdView prefix, together with
	 * their on-screen bounds.
	 */
	private List<AdView> detectScreenshotAds(View root) {
		List<AdView> finds = new ArrayList<AdView>();
		List<View> adViews = ViewUtils.filterPrefix(root, Strings.COM_GOOGLE_ADS_AD_VIEW);
		if (adViews.size() == 0) {
			// no ads found, leave early
			return finds;
		}
		for (View v : adViews) {
			final int width = v.getMeasuredWidth();
			final int height = v.getMeasuredHeight();
			// Views that are unmeasured or zero-sized are skipped. Bounds come from the screen
			// location plus the measured size: location (0, 1700) with size 1080x168 gives Rect(0,
			// 1700, 1080, 1868).
			if (width > 0 && height > 0) {
				int location[] = new int[2];
				v.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], location[0] + width, location[1] + height);
				finds.add(new AdView(Strings.COM_GOOGLE_ADS_AD_VIEW,
						v,
						rect));
			}
		}
		return finds;
	}

	private void drawView(Canvas canvas, HiddenViews hiddenViews,
						  View rootView) {

		// A hidden root is left out entirely, so its area stays transparent after the erase in
		// takeScreenshot.
		if (hiddenViews.isHidden(rootView)) {
			return;
		}

		int location[] = new int[2];
		Matrix m = new Matrix();
		rootView.getLocationOnScreen(location);
		// Translating by the view's on-screen position puts each root where it appears on screen,
		// which lets several windows share one bitmap.
		m.setTranslate(location[0], location[1]);
		canvas.setMatrix(m);
		// The tree is changed from here on, so it must be restored in the finally block even if
		// drawing throws; otherwise wrappers and transparent text would stay on the live screen.
		DrawState drawState = this.prepareDrawState(rootView, hiddenViews, null);

		try {
			rootView.draw(canvas);
		} catch (Throwable e) {
			// catch everything, never cause any damage.
			Log.e(Config.TAG, Strings.EXCEPTION_WHILE_DRAWING_SINGLE_VIEW, e);
		} finally {
			this.restoreDrawState(drawState);
		}

	}

	/**
	 * Patches up the AIR SurfaceViews so that we can perform off-screen
	 * screenshots.
	 */
	private BitmapSurfaceHolder patchAirWindowSurfaceView(
			final SurfaceView surfaceView,
			ScreenCaptureListener screenCaptureListener) {

		try {
			// getDeclaredField looks only at the view's own class, not at its superclasses, so the
			// field must be declared there.
			Field mSurfaceHolderField = surfaceView.getClass().getDeclaredField(Strings.M_SURFACE_HOLDER);
			mSurfaceHolderField.setAccessible(true);
			Object surfaceHolder = mSurfaceHolderField.get(surfaceView);

			BitmapSurfaceHolder bitmapSurfaceHolder = null;
			// The first time, the listener supplies the replacement holder and it is written into
			// the view; on later captures the field already holds a BitmapSurfaceHolder and that
			// holder is reused.
			if (surfaceHolder instanceof BitmapSurfaceHolder == false) {
				Log.d(Config.TAG, Strings.CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME);
				bitmapSurfaceHolder = (BitmapSurfaceHolder) screenCaptureListener.onSurfaceHolderCallbackSurfaceViewChanged((SurfaceHolder) surfaceHolder);
				// replace AndroidSurfaceView's mSurfaceHolder with our own
				// (which will drive the patching of the AndroidSurfaceView)
				mSurfaceHolderField.set(surfaceView, bitmapSurfaceHolder);
				Log.d(Config.TAG, Strings.AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED + surfaceHolder);
			} else {
				bitmapSurfaceHolder = (BitmapSurfaceHolder) surfaceHolder;
			}

			//disable the field visibility modifier
			mSurfaceHolderField.setAccessible(false);
			return bitmapSurfaceHolder;
		} catch (Throwable t) {
			// intentionally do nothing.
		}

		// Any reflection or cast failure ends here, and the caller then adds no wrapper for this
		// view.
		return null;
	}

	/**
	 * Scans the view tree for surface views that might not be rendered properly
	 * off-screen, and replaces them with wrappers that draw what should be
	 * recorded.
	 */
	private DrawState prepareDrawState(View rootView, HiddenViews hiddenViews, ScreenCaptureListener screenCaptureListener) {
		DrawState drawState = new DrawState();

		// detect and handle surface view
		List<SurfaceView> surfaceViews = ViewUtils.filter(rootView, SurfaceView.class);
		for (SurfaceView surfaceView : surfaceViews) {

			if (hiddenViews.isHidden(surfaceView)) {
				continue;
			}

			// A surface view that skips onDraw would put nothing on the canvas, so the flag is
			// cleared for the capture and the undo command sets it back.
			if (surfaceView.willNotDraw()) {
				surfaceView.setWillNotDraw(false);
				UndoWillNotDrawCommand undoCommand = new UndoWillNotDrawCommand(surfaceView);
				drawState.undoCommands.add(undoCommand);
			}

			final ViewGroup surfaceViewParent = (ViewGroup) surfaceView.getParent();

			if (surfaceView instanceof GLSurfaceView) {
				// add a wrapper around the GLSurfaceView
				int indexInParent = ViewUtils.findViewIndex(surfaceView);

				GLSurfaceWrapperView wrapper = new GLSurfaceWrapperView(surfaceView.getContext(), (GLSurfaceView) surfaceView);

				// Each wrapper takes the original's bounds and is inserted just after it in the
				// parent, so it is drawn over the same area; the same pattern repeats for the
				// other view kinds below.
				wrapper.layout(surfaceView.getLeft(),
						surfaceView.getTop(),
						surfaceView.getRight(),
						surfaceView.getBottom());
				wrapper.invalidate();
				wrapper.setWillNotDraw(false);

				// add wrapper to temp view hierarchy
				surfaceViewParent.addView(wrapper, indexInParent + 1);

				RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(wrapper);
				drawState.undoCommands.add(removeViewUndoCommand);
			}

			// The class name is compared exactly, so subclasses of this view type do not match.
			if (surfaceView.getClass().getName().equals(Strings.CORONA_SURFACE_VIEW)) {
				// Corona views get a wrapper without an attached GLSurfaceView
				ViewGroup coronaViewParent = (ViewGroup) surfaceView.getParent();

				int indexInParent = ViewUtils.findViewIndex(surfaceView);

				final GLSurfaceWrapperView wrapper = new GLSurfaceWrapperView(surfaceView.getContext());
				wrapper.setGlSurfaceView(null);

				wrapper.layout(surfaceView.getLeft(),
						surfaceView.getTop(),
						surfaceView.getRight(),
						surfaceView.getBottom());

				// add wrapper to view hierarchy
				coronaViewParent.addView(wrapper, indexInParent + 1);

				wrapper.invalidate();

				RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(wrapper);
				drawState.undoCommands.add(removeViewUndoCommand);
			}

			/**
			 * Wraps Adobe AIR´s AndroidSurfaceView off-screen as else it will not render.
			 */
			if (surfaceView.getClass().getName().equals(Strings.AIR_WINDOW_SURFACE_VIEW)) {

				// The wrapper is only added when patching returned a holder.
				BitmapSurfaceHolder bitmapSurfaceHolder = patchAirWindowSurfaceView(surfaceView, screenCaptureListener);

				if (bitmapSurfaceHolder != null) {

					ViewGroup airViewParent = (ViewGroup) surfaceView.getParent();

					// add a wrapper around the surface view
					int indexInParent = ViewUtils.findViewIndex(surfaceView);

					SurfaceHolderWrapperView wrapper = new SurfaceHolderWrapperView(surfaceView.getContext());
					wrapper.setSurfaceHolder(bitmapSurfaceHolder);
					wrapper.layout(surfaceView.getLeft(),
							surfaceView.getTop(),
							surfaceView.getRight(),
							surfaceView.getBottom());

					// add wrapper to temp view hierarchy
					airViewParent.addView(wrapper, indexInParent + 1);

					wrapper.invalidate();

					RemoveViewUndoCommand removeWrapperCommand = new RemoveViewUndoCommand(wrapper);
					drawState.undoCommands.add(removeWrapperCommand);
				}
			}
		}

		// detect and handle texture views
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<TextureView> textureViews = ViewUtils.filter(rootView, TextureView.class);
			for (TextureView textureView : textureViews) {
				if (hiddenViews.isHidden(textureView)) {
					continue;
				}
				final ViewGroup textureViewParent = (ViewGroup) textureView.getParent();
				int indexInParent = ViewUtils.findViewIndex(textureView);

				// The wrapper paints the texture view's current frame, taken with getBitmap, into
				// the capture.
				final TextureViewWrapper wrapper = new TextureViewWrapper(textureView.getContext());
				wrapper.setTextureView(textureView);

				wrapper.layout(textureView.getLeft(),
						textureView.getTop(),
						textureView.getRight(),
						textureView.getBottom());

				// add wrapper to view hierarchy
				textureViewParent.addView(wrapper, indexInParent + 1);

				wrapper.invalidate();

				RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(wrapper);
				drawState.undoCommands.add(removeViewUndoCommand);
			}
		}

		// detect and handle web views
		List<WebView> webViews = ViewUtils.filter(rootView, WebView.class);
		for (WebView webView : webViews) {
			if (hiddenViews.isHidden(webView)) {
				continue;
			}

			final ViewGroup webViewParent = (ViewGroup) webView.getParent();
			int indexInParent = ViewUtils.findViewIndex(webView);

			WebViewWrapper webViewWrapper = new WebViewWrapper(webView.getContext());
			webViewWrapper.setOriginalView(webView);

			// Copies the web view's scroll offset onto the wrapper; below API 14 the wrapper stays
			// at offset zero.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				webViewWrapper.setScrollX(webView.getScrollX());
				webViewWrapper.setScrollY(webView.getScrollY());
			}

			webViewWrapper.layout(webView.getLeft(),
					webView.getTop(),
					webView.getRight(),
					webView.getBottom());
			// add wrapper to view hierarchy
			webViewParent.addView(webViewWrapper, indexInParent + 1);

			webViewWrapper.invalidate();

			RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(webViewWrapper);
			drawState.undoCommands.add(removeViewUndoCommand);
		}

		// Only the exact AppBarLayout class name matches. The layer type is switched to hardware
		// and straight back, so the view ends with its original type.
		if (invalidateAppBar) {
			List<LinearLayout> appBarLayout = ViewUtils.filter(rootView, LinearLayout.class);
			for (View appBarLayoutView : appBarLayout) {
				if (appBarLayoutView.getClass().getName().compareTo("com.google.android.material.appbar.AppBarLayout") == 0) {
					int previousLayerType = appBarLayoutView.getLayerType();
					appBarLayoutView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					appBarLayoutView.setLayerType(previousLayerType, null);
				}
			}
		}

		// The mask test also catches related variations: a visible-password field of type 0x91
		// matches because 0x91 & 0x81 == 0x81, while a plain text field of type 0x1 does not.
		if (!hideAllUserInput) {
			// NOTE: code below makes the text of visible password TextViews/EditTexts transparent on the screenshot

			// only password fields
			final List<TextView> textViews = ViewUtils.filter(rootView, TextView.class);
			for (TextView textView : textViews) {
				int inputType = textView.getInputType();
				if (((inputType & INPUT_TYPE_TEXT_PASSWORD) == INPUT_TYPE_TEXT_PASSWORD
						|| (inputType & INPUT_TYPE_NUMBER_PASSWORD) == INPUT_TYPE_NUMBER_PASSWORD)
						&& (textView.getVisibility() == View.VISIBLE)) {
					UndoTextColorCommand undoTextColorCommand = new UndoTextColorCommand(textView);
					textView.setTextColor(TRANSPARENT);
					drawState.undoCommands.add(undoTextColorCommand);
				}
			}
		}

		// Both branches test the same flag, so exactly one of the two masking passes runs per
		// capture.
		if (hideAllUserInput) {
			// all user input fields
			final List<EditText> editTexts = ViewUtils.filter(rootView, EditText.class);
			for (EditText editText : editTexts) {
				if (editText.getVisibility() == View.VISIBLE) {
					UndoTextColorCommand undoTextColorCommand = new UndoTextColorCommand(editText);
					editText.setTextColor(TRANSPARENT);
					drawState.undoCommands.add(undoTextColorCommand);
				}
			}
		}

		// Only the background drawables of view groups are invalidated; the view groups themselves
		// are not.
		if (invalidateViewGroups) {
			List<ViewGroup> viewGroups = ViewUtils.filter(rootView, ViewGroup.class);
			for (ViewGroup viewGroup : viewGroups) {
				Drawable d = viewGroup.getBackground();
				if (d != null) {
					d.invalidateSelf();
				}
			}

		}

		if (invalidateNativescript) {
			List<View> views = ViewUtils.filter(rootView, View.class);
			for (View view : views) {
				if (view.getClass().getName().startsWith("org.nativescript.widgets.")) {
					view.invalidate();
				}
			}
		}

		// Views with a hidden id are made fully transparent rather than removed, so the layout
		// does not change. This relies on setAlpha, which needs API 11, and that is why
		// takeScreenshot refuses hidden views on older versions.
		for (int id : hiddenViews.getIds()) {
			List<View> hideViews = ViewUtils.findById(rootView, id);
			for (View view : hideViews) {
				UndoAlphaCommand undoAlphaCommand = new UndoAlphaCommand(view);
				view.setAlpha(0);
				drawState.undoCommands.add(undoAlphaCommand);
			}
		}

		return drawState;
	}

	/**
	 * Restores state of a view tree after performing tasks required to perform
	 * off-screen canvas drawing, like replacing problematic surface views with
	 * working counterparts.
	 */
	private void restoreDrawState(DrawState drawState) {
		// Commands run in the order they were recorded, not in reverse.
		for (UndoCommand command : drawState.undoCommands) {
			command.execute();
		}
	}

	public void setHideAllUserInput(boolean hideAllUserInput) {
		this.hideAllUserInput = hideAllUserInput;
	}


	public void setInvalidateAppBar(boolean invalidateAppBar) {
		this.invalidateAppBar = invalidateAppBar;
	}

	public void setInvalidateNativescript(boolean invalidateNativescript) {
		this.invalidateNativescript = invalidateNativescript;
	}

	public void setInvalidateViewGroups(boolean invalidateViewGroups) {
		this.invalidateViewGroups = invalidateViewGroups;
	}

	public void setRecordTextOnScreen(boolean recordTextOnScreen) {
		this.recordTextOnScreen = recordTextOnScreen;
	}

	public void setRecordViewTree(boolean recordViewTree) {
		this.recordViewTree = recordViewTree;
	}

	private boolean recordViewTree = false;

	public void takeScreenshot(int width, int height, HiddenViews hiddenViews,
							   List<View> views) {

		try {
			// Each early exit reports four nulls, so the listener still gets a callback.
			if (views.size() < 1) {
				this.screenCaptureListener.onNewScreenshot(null, null,
						null, null);
				return;
			}

			// API < 11: unable to crop protected views
			if (Build.VERSION.SDK_INT < 11 && !hiddenViews.isEmpty()) {
				Log.v(Config.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
				this.screenCaptureListener.onNewScreenshot(null, null,
						null, null);
				return;
			}

			if (width <= 0 || height <= 0) {
				this.screenCaptureListener.onNewScreenshot(null, null,
						null, null);
				return;
			}

			// A change of size drops the old bitmap: after rotating from 1080x1920 to 1920x1080, a
			// new bitmap is allocated.
			if (bitmap != null) {
				if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
					bitmap = null; // cause re-init
				}
			}

			if (bitmap == null) {
				try {
					// ARGB_8888 takes 4 bytes per pixel, so 1080x1920 needs about 8.3 MB. On
					// out-of-memory the field stays null, and the next call tries the allocation
					// again.
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					Log.e(Config.TAG,
							Strings.COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR);
					bitmap = null;
					this.screenCaptureListener.onNewScreenshot(null, null,
							null, null);
					return;
				}
			}

			// A reused bitmap still holds the previous frame.
			bitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(bitmap);

			List<AdView> adsFound = new ArrayList<AdView>();

			// Roots are drawn in list order onto one canvas, so later roots paint over earlier
			// ones where they overlap.
			for (View view : views) {
				drawView(canvas, hiddenViews, view);
				// scan for ads in this root view
				adsFound.addAll(detectScreenshotAds(view));
			}
			HashSet<String> textOnScreen = new HashSet<>();
			// The tree is built on every call, and the tree and text set are then passed on only
			// when their record flags are set.
			ViewNode viewTreeJson = ViewUtils.getViewTreeJson(views, hiddenViews, width, height, textOnScreen);

			ViewNode tree = recordViewTree ? viewTreeJson:null;
			Set<String> text = recordTextOnScreen ? textOnScreen:null;

			this.screenCaptureListener.onNewScreenshot(bitmap, tree, text, adsFound);
		} catch (Throwable e) {
			// catch everything, never cause any damage.
			Log.e(Config.TAG, Strings.EXCEPTION_WHILE_DRAWING_VIEW_TREE, e);
			// The listener is also called here when onNewScreenshot itself threw in the success
			// path above.
			this.screenCaptureListener.onNewScreenshot(null, null, null, null);
		}
	}

	public void takeScreenshotFromUnity(final View unityPlayerView) {

		// Returns at once while an earlier read is still queued or running, so reads never pile up
		// in the queue.
		if(isReadUnityPixelsInProgress) {
			return;
		}

		Field[] fields = unityPlayerView.getClass().getDeclaredFields();
		ConcurrentLinkedQueue<Object> mQueue = null;
		// The player's queue is found by the field's type name; if several fields match, the last
		// one wins.
		for (Field field : fields) {
			try {
				if (field.getType().getName().equals(Strings.UNITY_CONCURRENT_LINKED_QUEUE_VIEW)) {
					field.setAccessible(true);

					mQueue = (ConcurrentLinkedQueue<Object>) field.get(unityPlayerView); // Runnable
				}
			} catch (IllegalAccessException ex) {

			}
		}
		// Without a queue nothing is queued and the flag stays false.
		if(mQueue!=null) {

			isReadUnityPixelsInProgress = true;

			// One int holds one pixel's four RGBA bytes from glReadPixels, so a 1080x1920 view
			// needs 2,073,600 ints. The size is taken when the task is queued.
			final int[] bitmapBuffer = new int[unityPlayerView.getWidth()
					* unityPlayerView.getHeight()];
			final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
			intBuffer.position(0);

			mQueue.add(new ReadUnityPixels(unityPlayerView, bitmapBuffer, intBuffer));

		}
	}

	private class ReadUnityPixels implements Runnable {

		private final View unityPlayerView;
		private final IntBuffer intBuffer;
		private int[] bitmapBuffer;

		public ReadUnityPixels(View unityPlayerView, int[] bitmapBuffer, IntBuffer intBuffer) {
			this.unityPlayerView = unityPlayerView;
			this.intBuffer = intBuffer;
			this.bitmapBuffer = bitmapBuffer;
		}

		@Override
		public void run() {

			long stime = System.currentTimeMillis();

			try {
				// Uses whatever EGL context is current on the thread that runs the queue, so the
				// read depends on that thread owning the player's GL context.
				EGL10 egl = (EGL10) EGLContext.getEGL();
				GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
				gl.glReadPixels(0, 0, unityPlayerView.getWidth(),
						unityPlayerView.getHeight(), GL10.GL_RGBA,
						GL10.GL_UNSIGNED_BYTE, intBuffer);

				// The buffer holds pixels as glReadPixels returns them, with rows starting at the
				// bottom of the view.
				PixelsData pixelsData = new PixelsData(bitmapBuffer, unityPlayerView.getWidth(), unityPlayerView.getHeight());

				// Measured from the start of run, so the time spent waiting in the queue is not
				// included.
				long elapsed = System.currentTimeMillis() - stime;

				screenCaptureListener.onNewScreenshot(pixelsData, elapsed);
			} catch (Throwable e) {
				// A failed read, e.g. after the view was resized, answers with no screenshot.
				Log.e(Config.TAG, Strings.EXCEPTION_WHILE_DRAWING_VIEW_TREE, e);
				screenCaptureListener.onNewScreenshot(null, null, null, null);
			} finally {
				// Cleared in finally so that a failed read does not block later Unity captures.
				isReadUnityPixelsInProgress = false;
			}
		}
	}

	/**
	 * Collects the undo commands from one prepareDrawState call for the matching restoreDrawState
	 * call.
	 */
	private static class DrawState {
		public List<UndoCommand> undoCommands = new ArrayList<>();
	}
}
