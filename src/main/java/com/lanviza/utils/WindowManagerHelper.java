/*
 * Uses reflection on framework internals to list this process's window root views and to find the
 * Window behind one; any reflective failure yields an empty array or null instead of an exception.
 */
package com.lanviza.utils;

import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Finds the process's windows through the framework's hidden WindowManagerGlobal.
 */
public class WindowManagerHelper {

	/**
	 * The root views of all windows of this process, in window-manager order; empty when they
	 * cannot be read.
	 */
	public static View[] getWindowDecorViews() {
		try {
			Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
			Object global = globalClass.getMethod("getInstance").invoke(null);
			Field viewsField = globalClass.getDeclaredField("mViews");
			viewsField.setAccessible(true);
			Field lockField = globalClass.getDeclaredField("mLock");
			lockField.setAccessible(true);
			// Holding the framework's own lock keeps the window list from changing while it is
			// copied; the copy lets callers iterate after the lock is released.
			synchronized (lockField.get(global)) {
				Object views = viewsField.get(global);
				if (views instanceof List) {
					return ((List<?>) views).toArray(new View[0]);
				}
				if (views instanceof View[]) {
					return ((View[]) views).clone();
				}
			}
		} catch (Throwable ignored) {
		}
		return new View[0];
	}

	/**
	 * The Window owning a decor view, read from the decor view's window field; null when there is
	 * none (popups, toasts).
	 */
	public static Window getWindowFromView(View decorView) {
		// Walks from the concrete class up to, but excluding, View, trying mWindow and then
		// this$0, the field through which an inner class refers to its outer instance; the first
		// value that is a Window wins.
		for (Class<?> c = decorView.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			for (String name : new String[]{"mWindow", "this$0"}) {
				try {
					Field field = c.getDeclaredField(name);
					field.setAccessible(true);
					Object window = field.get(decorView);
					if (window instanceof Window) {
						return (Window) window;
					}
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}
}
