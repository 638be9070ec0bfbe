/*
 * Converts pixels read from OpenGL into Android bitmaps and checks whether a bitmap is all black.
 * createBitmapFromGLSurface reads the GL buffer and relies on makeBigEndianAndFlip to fix both the
 * channel order and the row order.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtils {

	/**
	 * Turns glReadPixels output (RGBA bytes read into little-endian ints, bottom row first) into
	 * ARGB_8888 ints, top row first. Returns a new array.
	 */
	public static int[] makeBigEndianAndFlip(int[] pixels, int width, int height) {
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			int from = y * width;
			// GL rows start at the bottom, so source row y lands at row height-1-y; with a height
			// of 3, row 0 goes to row 2.
			int to = (height - 1 - y) * width;
			for (int x = 0; x < width; x++) {
				int p = pixels[from + x];
				// swap the red and blue bytes
				result[to + x] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
			}
		}
		return result;
	}

	/**
	 * Reads the pixels of the current GL context; null on failure.
	 */
	public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
		try {
			int[] buffer = new int[w * h];
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(buffer));
			return Bitmap.createBitmap(makeBigEndianAndFlip(buffer, w, h), w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * True when every pixel's colour is black (alpha is ignored).
	 */
	public static boolean isBlackBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int[] row = new int[width];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// Reading one row at a time needs only width ints of memory instead of a full copy,
			// and the scan stops at the first pixel that is not black.
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int p : row) {
				if ((p & 0xffffff) != 0) {
					return false;
				}
			}
		}
		return true;
	}
}
