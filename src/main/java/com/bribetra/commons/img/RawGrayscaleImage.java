package com.bribetra.commons.img;

/**
 * One grey byte per pixel.
 */
public class RawGrayscaleImage extends RawImage {

    public RawGrayscaleImage(int width, int height, byte[] pixelData) {
        super(width, height, pixelData);
    }

    @Override
    public int getChannelCount() {
        // pixelData is expected to hold width * height bytes. The length is not checked.
        return 1;
    }
}
