/*
 * During capture, draws a WebView into this view's canvas by calling WebView's protected onDraw
 * through reflection. Until setOriginalView has supplied a WebView, onDraw draws nothing.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * View that draws a wrapped WebView by calling its protected onDraw through reflection.
 */
public class WebViewWrapper extends View {
	/**
	 * Null until the package-private setter runs; the view owns no WebView of its own.
	 */
	private WebView originalWebView;

	public WebViewWrapper(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (originalWebView != null) {
				// Drawing errors, including out-of-memory, are swallowed, so a failed draw leaves
				// the canvas unchanged instead of crashing the capture.
				try {
					// Looked up on WebView, as a subclass need not declare it; invoke still runs an override.
					Method onDrawMethod = WebView.class.getDeclaredMethod("onDraw", Canvas.class);
					// onDraw is protected, so the access check must be lifted before invoke.
					// Without it, invoke throws IllegalAccessException, which the catch below
					// swallows.
					onDrawMethod.setAccessible(true);
					onDrawMethod.invoke(originalWebView, canvas);
				} catch (OutOfMemoryError e ) {
					// ignore
				} catch (Exception e) {
					// ignore
				}
			}
		} catch (OutOfMemoryError e) {
			// ignore
		}

	}

	void setOriginalView(WebView originalWebView) {
		this.originalWebView = originalWebView;
	}
}
