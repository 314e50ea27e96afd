package com.bribetra.commons.img;

/**
 * Uncompressed pixels, row by row from the top left, with interleaved channels.
 */
public abstract class RawImage {

    public final int width;
    public final int height;
    public final byte[] pixelData;

    protected RawImage(int width, int height, byte[] pixelData) {
        this.width = width;
        this.height = height;
        // The array is kept, not copied. Byte c of pixel (x, y) sits at (y * width + x) * channels
        // + c.
        this.pixelData = pixelData;
    }

    /**
     * @return the number of bytes per pixel
     */
    public abstract int getChannelCount();
}
