/*
 * Converts a semi-planar YUV420 frame (a full luma plane followed by interleaved V,U byte pairs)
 * into packed opaque ARGB ints using integer fixed-point maths.
 */
package com.lanviza.utils;

public class YUVUtils {

	/**
	 * Decode YUV420SP data from camera.
	 */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width,
			int height) {
		// The input must hold frameSize luma bytes followed by the chroma rows, and rgb must hold
		// at least frameSize ints.
		final int frameSize = width * height;

		int yp = 0;
		for (int j = 0; j < height; j++) {
			// One chroma row of width bytes serves two luma rows, hence j >> 1.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				int y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0)
					y = 0;
				// Each V,U pair is read on even columns and reused for the next pixel.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// Clamps to 18 bits, i.e. 8 bits of colour above 10 fraction bits.
				final int maxChrominance = 262143;

				if (r < 0)
					r = 0;
				else if (r > maxChrominance)
					r = maxChrominance;
				if (g < 0)
					g = 0;
				else if (g > maxChrominance)
					g = maxChrominance;
				if (b < 0)
					b = 0;
				else if (b > maxChrominance)
					b = maxChrominance;

				// The shifts take bits 10 to 17 of each channel; e.g. luma byte 235 with neutral
				// chroma gives 1192*219 = 261048 for all three channels, which yields 254 in each.
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

				yp++;
			}
		}
	}

}
