/*
 * Fingerprints a bitmap's dimensions and every pixel into one long, so a stored fingerprint can
 * later be compared with a new frame.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

/**
 * A hash of a frame's size and pixels, taken when constructed because the capture reuses the same
 * Bitmap object.
 */
public class HashedBitmap {
	private final long hash;

	public HashedBitmap(Bitmap bitmap) {
		this.hash = hash(bitmap);
	}

	private static long hash(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The dimensions seed the hash, e.g. a 2x3 bitmap starts at 31*2+3 = 65, so the same
		// pixels in another shape give another hash.
		long h = 31L * width + height;
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// One row at a time, so only width ints are held.
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int p : row) {
				h = h * 1000003L + p;
			}
		}
		return h;
	}

	/**
	 * Not Comparable: returns true when the other frame differs from the hashed one.
	 */
	public boolean compareTo(Bitmap other) {
		return hash(other) != hash;
	}
}
