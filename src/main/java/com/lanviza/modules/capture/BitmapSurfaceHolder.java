package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Wraps a given SurfaceHolder to obtain the canvas from this surface. Use lockCanvas() and
 * unlockCanvasAndPost() methods as with normal SurfaceHolder objects.
 * <p/>
 * When lockCanvas is called, the canvas is created from the given surface and the view contents
 * are drawn on the returning canvas. In other words, bitmap does not represent the contents of the
 * canvas by default. It is required to call drawCachedBitmapOntoCanvas for drawing the existing
 * onto the recently created bitmap object.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    /**
     * Neither the index nor a caller of lockCanvas(Rect) may assume the dirty rect limits the
     * cache bitmap.
     */
    private static int index = 0;

    private SurfaceHolder surfaceHolder;
    private Canvas lockedCanvas = null;
    private Canvas cacheCanvas = null;
    private Bitmap cacheBitmap = null;

    public BitmapSurfaceHolder(SurfaceHolder sh) {
        this.surfaceHolder = sh;
    }

    @Override
    public void addCallback(Callback callback) {
        this.surfaceHolder.addCallback(callback);
    }

    /**
     * Copies the last cached frame onto the given canvas; does nothing before the first successful
     * lockCanvas.
     */
    public void drawCachedBitmapOntoCanvas(Canvas canvas) {
        if (null != cacheBitmap) {
            canvas.drawBitmap(cacheBitmap, new Matrix(), new Paint());
        }
    }

    @Override
    public Surface getSurface() {
        return this.surfaceHolder.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
        return this.surfaceHolder.getSurfaceFrame();
    }

    @Override
    public boolean isCreating() {
        return this.surfaceHolder.isCreating();
    }

    /**
     * Hands out an offscreen canvas backed by a full-size bitmap so the frame can be captured. If
     * the bitmap cannot be allocated, the real surface canvas is returned instead and capture is
     * skipped for that frame.
     */
    @Override
    public Canvas lockCanvas() {
        lockedCanvas = this.surfaceHolder.lockCanvas();
        if (null == lockedCanvas) {
            return null;
        } else {
            try {
                this.cacheBitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                this.cacheCanvas = new Canvas(this.cacheBitmap);
                return this.cacheCanvas;
            } catch (Exception e) {
                return lockedCanvas;
            } catch (OutOfMemoryError e) {
                return lockedCanvas;
            }
        }
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Unlike lockCanvas(), a null canvas from the surface is not checked here; the resulting
        // exception falls into the catch and null is returned.
        lockedCanvas = this.surfaceHolder.lockCanvas(dirty);
        try {
            this.cacheBitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            this.cacheCanvas = new Canvas(this.cacheBitmap);
            return cacheCanvas;
        } catch (Exception e) {
            return lockedCanvas;
        } catch (OutOfMemoryError e) {
            return lockedCanvas;
        }
    }

    @Override
    public void removeCallback(SurfaceHolder.Callback callback) {
        this.surfaceHolder.removeCallback(callback);
    }

    @Override
    public void setFixedSize(int width, int height) {
        this.surfaceHolder.setFixedSize(width, height);
    }

    @Override
    public void setFormat(int format) {
        this.surfaceHolder.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        this.surfaceHolder.setKeepScreenOn(screenOn);
    }

    @Override
    public void setSizeFromLayout() {
        this.surfaceHolder.setSizeFromLayout();
    }

    @Override
    @Deprecated
    public void setType(int type) {
        this.surfaceHolder.setType(type);
    }

    /**
     * Only the offscreen canvas is copied back onto the locked surface canvas before posting; any
     * other canvas is posted directly.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        if (canvas == this.cacheCanvas) {
            this.lockedCanvas.drawBitmap(this.cacheBitmap, new Matrix(), new Paint());
            this.surfaceHolder.unlockCanvasAndPost(this.lockedCanvas);
        } else {
            this.surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

}
