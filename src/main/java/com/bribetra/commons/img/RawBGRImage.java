package com.bribetra.commons.img;

/**
 * Blue, green and red bytes per pixel.
 */
public class RawBGRImage extends RawImage {

    public RawBGRImage(int width, int height, byte[] pixelData) {
        super(width, height, pixelData);
    }

    @Override
    public int getChannelCount() {
        // pixelData is expected to hold width * height * 3 bytes. The length is not checked.
        return 3;
    }
}
