package com.bribetra.iface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import com.bribetra.commons.img.RawBGRImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android YuvImage and ImageFormat classes on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertorYUVTest {

    private static final int W = 4, H = 2;

    /** A 4 x 2 NV21 frame: a grey Y ramp with neutral chroma, its right 2 x 2 block blue. */
    private static byte[] frame() {
        // NV21 holds the full Y plane, then one interleaved V, U pair per 2 x 2 block: 8 + 4 = 12
        // bytes for 4 x 2.
        byte[] yuv = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            // Pixel (x, y) gets Y = 20 * (y * 4 + x) + 10, so (0, 1) has 90.
            yuv[i] = (byte) (20 * i + 10);
        }
        yuv[W * H] = (byte) 128;      // V, U of the left block
        yuv[W * H + 1] = (byte) 128;
        yuv[W * H + 2] = (byte) 128;  // V, U of the right block: U high is blue
        yuv[W * H + 3] = (byte) 200;
        return yuv;
    }

    @Test
    public void convertsKnownColours() {
        RawBGRImage bgr = ConvertorYUV.getInstance().toBgrNV21(frame(), W, H, 0, false);
        assertEquals(W, bgr.width);
        assertEquals(H, bgr.height);
        for (int c = 0; c < 3; c++) {
            // Neutral chroma gives B = G = R = Y.
            assertEquals(10, Pictures.pixel(bgr, 0, 0, c));
            assertEquals(90, Pictures.pixel(bgr, 0, 1, c));
        }
        // Y 50, U 200: B = 50 + 1.772 * 72, G = 50 - 0.344 * 72, R = 50
        assertEquals(178, Pictures.pixel(bgr, 2, 0, 0));
        assertEquals(25, Pictures.pixel(bgr, 2, 0, 1));
        assertEquals(50, Pictures.pixel(bgr, 2, 0, 2));
    }

    @Test
    public void turnsAndMirrors() {
        RawBGRImage turned = ConvertorYUV.getInstance().toBgrNV21(frame(), W, H, 90, false);
        // Turning 90 degrees swaps the sizes, so 4 x 2 becomes 2 x 4.
        assertEquals(H, turned.width);
        assertEquals(W, turned.height);
        for (int x = 0; x < W; x++) {
            assertEquals(20 * x + 10, Pictures.pixel(turned, H - 1, x, 2)); // first row, last column
        }
        RawBGRImage mirrored = ConvertorYUV.getInstance().toBgrNV21(frame(), W, H, 0, true);
        // Mirroring flips x: Y 10 moves from x 0 to x 3, and the blue pixel moves from x 2 to x 1.
        assertEquals(10, Pictures.pixel(mirrored, W - 1, 0, 1));
        assertEquals(178, Pictures.pixel(mirrored, 1, 0, 0));
        // 45 is not a right angle and is rejected with PARAM_GENERIC.
        IFaceTest.assertThrows(com.bribetra.iface.enums.IFaceExceptionCode.PARAM_GENERIC,
                () -> ConvertorYUV.getInstance().toBgrNV21(frame(), W, H, 45, false));
    }

    @Test
    public void yuvImageGivesTheSamePixels() {
        YuvImage yuvImage = new YuvImage(frame(), ImageFormat.NV21, W, H, null);
        RawBGRImage fromImage = ConvertorYUV.getInstance().toBgrNV21(yuvImage, 180, false);
        RawBGRImage fromBytes = ConvertorYUV.getInstance().toBgrNV21(frame(), W, H, 180, false);
        // The YuvImage overload must give the same bytes as the raw-array overload.
        assertArrayEquals(fromBytes.pixelData, fromImage.pixelData);
        // After 180 degrees, the top-left Y 10 lands in the bottom-right corner.
        assertEquals(10, Pictures.pixel(fromImage, W - 1, H - 1, 1));
    }
}
