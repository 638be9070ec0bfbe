package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.BitmapUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * A view that draws a snapshot of another GLSurfaceView's pixels into its own canvas.
 */
public class GLSurfaceWrapperView extends GLSurfaceView {
    private static final long GL_READ_TIMEOUT_MS = 1000;
    private final Object mutex = new Object();
    private GLSurfaceView glSurfaceView;

    public GLSurfaceWrapperView(Context context) {
        super(context);
    }

    public GLSurfaceWrapperView(Context context, GLSurfaceView surface) {
        super(context);
        this.glSurfaceView = surface;
    }

    /**
     * Reading pixels must happen on the GL thread, where the EGL context is current, so the work
     * is queued there and the result comes back through the callback.
     */
    private void drawGLSurfaceViewOnTheCanvas(final GLSurfaceView surface, final GetBitmapFromGlSurfaceViewCallback callback) {
        try {
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        EGL10 egl = (EGL10) EGLContext.getEGL();
                        GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                        Bitmap snapshotBitmap = BitmapUtils.createBitmapFromGLSurface(0, 0, surface.getWidth(), surface.getHeight(), gl);
                        if (null == snapshotBitmap) {
                            callback.onError("createBitmapFromGLSurface returned null");
                            return;
                        }
                        callback.onBitmapReady(snapshotBitmap);
                    } catch (Throwable t) {
                        callback.onError("drawGLSurfaceViewOnTheCanvas GL thread, " + t);
                    }
                }
            });
        } catch (Exception e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A zero-sized surface has no pixels to read, and waiting for it could block drawing.
        if (this.glSurfaceView.getWidth() <= 0 || this.glSurfaceView.getHeight() <= 0) {
            return;
        }
        // Set once the callback has run, so a notify that comes before the wait is not lost
        final boolean[] finished = {false};
        drawGLSurfaceViewOnTheCanvas(this.glSurfaceView, new GetBitmapFromGlSurfaceViewCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                synchronized (mutex) {
                    // Too late once onDraw has stopped waiting
                    if (!finished[0]) {
                        canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                    }
                    finished[0] = true;
                    mutex.notify();
                }
            }

            @Override
            public void onError(String error) {
                Log.d(Config.TAG, error);
                synchronized (mutex) {
                    finished[0] = true;
                    mutex.notify();
                }
            }

        });
        // Blocks the UI thread until the GL thread reports success or error, at most
        // GL_READ_TIMEOUT_MS, as a paused GL thread never runs the job. An interrupt ends the wait
        // early.
        synchronized (mutex) {
            long deadline = System.currentTimeMillis() + GL_READ_TIMEOUT_MS;
            try {
                while (!finished[0] && System.currentTimeMillis() < deadline) {
                    mutex.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException ignored) {
            }
            finished[0] = true;
        }
    }

    public void setGlSurfaceView(GLSurfaceView glsv) {
        this.glSurfaceView = glsv;
    }

    public interface GetBitmapFromGlSurfaceViewCallback {
        void onBitmapReady(Bitmap bitmap);

        void onError(String error);
    }

}
