/*
 * A plain View that, once given a BitmapSurfaceHolder, draws that holder's cached bitmap in
 * onDraw. ScreenCapture places it right after a patched AIR surface view during a capture.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class SurfaceHolderWrapperView extends View {

	private BitmapSurfaceHolder surfaceHolder;

	public SurfaceHolderWrapperView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (surfaceHolder != null) {
			surfaceHolder.drawCachedBitmapOntoCanvas(canvas);
		}
	}

	public void setSurfaceHolder(BitmapSurfaceHolder bitmapSurfaceHolder) {
		this.surfaceHolder = bitmapSurfaceHolder;
	}

}
