package com.bribetra.commons.img;

/**
 * Blue, green, red and alpha bytes per pixel.
 */
public class RawBGRAImage extends RawImage {

    public RawBGRAImage(int width, int height, byte[] pixelData) {
        super(width, height, pixelData);
    }

    @Override
    public int getChannelCount() {
        // pixelData is expected to hold width * height * 4 bytes. The length is not checked.
        return 4;
    }
}
