package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

/**
 * Stands in for a TextureView during off-screen drawing by copying its current frame onto the
 * canvas.
 */
public class TextureViewWrapper extends View {

	private TextureView textureView;

	public TextureViewWrapper(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// TODO need to handle detachment of textureview, for example when wrapper view is added to a dialogview
		// after a texture has been wrapped, then it must not be used again.

		try {
			// draw the texture view
			if (textureView != null) {

				// getBitmap allocates a fresh bitmap on every draw, so out-of-memory is caught and
				// the frame is left blank.
				Bitmap textureViewBitmap = textureView.getBitmap();

				if (textureViewBitmap != null) {
					// Drawn at the wrapper's origin without scaling.
					canvas.drawBitmap(textureViewBitmap, new Matrix(), new Paint());
				}
			}
		} catch (OutOfMemoryError e) {
			// do nothing
		} catch (Exception e) {
			// do nothing
		}
	}

	public void setTextureView(TextureView textureView) {
		this.textureView = textureView;
	}

}
