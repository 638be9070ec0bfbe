package com.lanviza.modules.capture;

/**
 * Raw ARGB pixels of one captured frame with its size; the buffer is expected to hold width times
 * height entries, and it is shared with the caller rather than copied.
 */
public class PixelsData {
    public int[] bitmapBuffer;
    private int width;
    private int height;

    public PixelsData(int[] bitmapBuffer, int width, int height) {
        this.bitmapBuffer = bitmapBuffer;
        this.width = width;
        this.height = height;
    }

    public int[] getBitmapBuffer() {
        return bitmapBuffer;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
