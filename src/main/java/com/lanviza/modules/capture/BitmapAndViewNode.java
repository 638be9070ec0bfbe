/*
 * Pairs a captured bitmap with its view node, both set once in the constructor. getViewNode may
 * return null, so readers must check it before walking the tree.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;

/**
 * The last captured frame together with its view tree, kept for the crash report; the view node
 * is null when view tree recording is off.
 */
public class BitmapAndViewNode {
	private final Bitmap bitmap;
	private final ViewNode viewNode;

	public BitmapAndViewNode(Bitmap bitmap, ViewNode viewNode) {
		this.bitmap = bitmap;
		this.viewNode = viewNode;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ViewNode getViewNode() {
		return viewNode;
	}
}
