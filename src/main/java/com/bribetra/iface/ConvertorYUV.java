package com.bribetra.iface;

import android.graphics.YuvImage;

import com.bribetra.commons.img.RawBGRImage;
import com.sun.jna.ptr.IntByReference;

public class ConvertorYUV {

    private static ConvertorYUV instance = null;

    private ConvertorYUV() {

    }

    /**
     * Synchronized so that two threads calling this at once cannot each create a separate
     * instance.
     */
    synchronized public static ConvertorYUV getInstance() {
        if (instance == null) {
            instance = new ConvertorYUV();
        }
        return instance;
    }

    /**
     * converts YUV image to RawBGRImage, NV21 is default yuv format on
     * Android
     *
     * @param yuvImage  YUV image from camera
     * @param orientation image orientation
     * @param isFrontCamera flip (mirror) left-right if true
     * @return bgr image
     */
    public RawBGRImage toBgrNV21(YuvImage yuvImage, int orientation, boolean isFrontCamera) {
        return toBgrNV21(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), orientation, isFrontCamera);
    }

    /**
     * converts YUV image to RawBGRImage, NV21 is default yuv format on
     * Android
     *
     * @param yuvImage  YUV image from camera
     * @param yuvWidth  YUV image width
     * @param yuvHeight YUV image height
     * @param orientation image orientation
     * @param isFrontCamera flip (mirror) left-right if true
     * @return bgr image
     */
    public RawBGRImage toBgrNV21(byte[] yuvImage, int yuvWidth, int yuvHeight, int orientation, boolean isFrontCamera) {
        IntByReference bgrWidth = new IntByReference();
        IntByReference bgrHeight = new IntByReference();
        // The buffer holds 3 bytes per pixel for the input size. For example, 640 x 480 gives
        // 921600 bytes. The native call reports the output width and height separately.
        byte[] bgrImage = new byte[yuvWidth * yuvHeight * 3];

        // The mirror flag is passed to the native call as 1 or 0.
        IFaceException.check(IFace.getIFaceLib().IFACE_ConvertYUV2BGR_NV21(yuvImage, yuvWidth, yuvHeight, orientation, isFrontCamera ? 1 : 0, bgrImage, bgrWidth, bgrHeight));
        return new RawBGRImage(bgrWidth.getValue(), bgrHeight.getValue(), bgrImage);
    }

}
