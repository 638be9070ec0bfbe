package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public interface ScreenCaptureListener {

	public void onNewScreenshot(Bitmap bitmap,
								ViewNode viewTreeJson, Set<String> textOnScreen, List<AdView> adViews);

	/**
	 * Delivers a Unity capture as raw pixels together with how long the GL read took in
	 * milliseconds.
	 */
	public void onNewScreenshot(PixelsData unityScreenshot, long requestTimeMs);

	/**
	 * We received a {@link SurfaceHolder} from our graphics producing {@link
	 * SurfaceView}. This view is potentially not in a regular {@link ViewGroup} in
	 * order to run off-screen screenshot creation.
	 *
	 * This callback implementation should return a new {@link SurfaceHolder}
	 * instance that will then be used in place of the default {@link SurfaceHolder}
	 * originally set to the {@link SurfaceView}.
	 *
	 * @param surfaceHolder the original SurfaceHolder
	 * @return a new SurfaceHolder to be used in place of the original one
	 */
	public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(
			final SurfaceHolder surfaceHolder);

}
