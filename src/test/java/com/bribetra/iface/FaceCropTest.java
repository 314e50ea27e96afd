package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.geom.PointF;
import com.bribetra.commons.img.RawBGRAImage;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.commons.img.RawImage;
import com.bribetra.iface.enums.FaceCropMethod;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.ImageSaveType;
import com.bribetra.iface.enums.Parameter;
import com.bribetra.iface.enums.SegmentationImageType;

import org.junit.Test;

public class FaceCropTest {

    private final FaceHandler handler = new FaceHandler();
    private final IFace iface = IFace.getInstance();

    /** A flat face (B 90, G 110, R 130) in the middle of a 240 x 240 picture. */
    private Face flatFace() {
        return handler.detectFaces(Pictures.face(Pictures.blank(240, 240), 120, 120, 50, 62, -1), 0.1f, 1f, 1)[0];
    }

    private static double distance(PointF a, PointF b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    @Test
    public void cropRectangleSurroundsAndTurnsWithTheEyes() {
        Face face = flatFace();
        FaceBasicInfo eyes = face.getBasicInfo();
        PointF[] r = face.getCropRectangle(FaceCropMethod.FULL_FRONTAL);
        // Corners run 0 top left, 1 top right, 2 bottom right, 3 bottom left. For an upright face
        // the edges are axis-aligned.
        assertEquals(r[0].getX(), r[3].getX(), 0.01);
        assertEquals(r[0].getY(), r[1].getY(), 0.01);
        assertEquals(r[1].getX(), r[2].getX(), 0.01);
        // The right eye lies at smaller x than the left, and both lie inside the rectangle.
        assertTrue(r[0].getX() < eyes.getRightEye().getX() && eyes.getLeftEye().getX() < r[1].getX());
        assertTrue(r[0].getY() < eyes.getRightEye().getY() && eyes.getRightEye().getY() < r[2].getY());

        Face tilted = handler.detectFacesAtPositions(Pictures.twoFaces(),
                new PointF[] {new PointF(60, 88)}, new PointF[] {new PointF(100, 108)})[0];
        PointF[] t = tilted.getCropRectangle(FaceCropMethod.TOKEN_FRONTAL);
        // The top edge turns with the eye line: eyes at (60, 88) and (100, 108) give 26.565
        // degrees.
        assertEquals(26.565, Math.toDegrees(Math.atan2(t[1].getY() - t[0].getY(), t[1].getX() - t[0].getX())), 0.01);

        double plain = distance(r[0], r[1]);
        // Scale 2 makes the extended crop's top edge twice the plain one's. The handler's setting
        // applies to a face detected before it.
        handler.setParam(Parameter.FACE_CROP_FULLFRONTAL_EXTENDED_SCALE, "2");
        PointF[] extended = face.getCropRectangle(FaceCropMethod.FULL_FRONTAL_EXTENDED);
        assertEquals(2 * plain, distance(extended[0], extended[1]), 0.01);
    }

    @Test
    public void cropImageTakesTheFacesPixels() {
        Face face = flatFace();
        PointF[] r = face.getCropRectangle(FaceCropMethod.FULL_FRONTAL);
        RawBGRImage crop = face.getCropImage(FaceCropMethod.FULL_FRONTAL);
        // The image size is the rectangle's edge lengths rounded.
        assertEquals(Math.round(distance(r[0], r[1])), crop.width);
        assertEquals(Math.round(distance(r[1], r[2])), crop.height);
        // The flat face's green of 110 shows at the centre, and the corner falls outside the face.
        assertEquals(110, Pictures.pixel(crop, crop.width / 2, crop.height / 2, 1));
        assertEquals(Pictures.BACKGROUND, Pictures.pixel(crop, 0, 0, 1));
        // Decoding the PNG bytes gives back the same size.
        RawBGRImage decoded = iface.loadImageFromMemory(face.getCropImage(FaceCropMethod.FULL_FRONTAL, ImageSaveType.PNG));
        assertEquals(crop.width, decoded.width);
        assertEquals(crop.height, decoded.height);

        handler.setParam(Parameter.BACKGROUND_COLOR, "00FF00");
        handler.setParam(Parameter.FACE_CROP_FULLFRONTAL_EXTENDED_SCALE, "3");
        RawBGRImage wide = face.getCropImage(FaceCropMethod.FULL_FRONTAL_EXTENDED);
        // BACKGROUND_COLOR is RRGGBB, so 00FF00 reads as green 255 and blue 0 in BGR order. The
        // wider crop's corner shows that colour.
        assertEquals(255, Pictures.pixel(wide, 0, 0, 1));
        assertEquals(0, Pictures.pixel(wide, 0, 0, 0));
    }

    @Test
    public void segmentationMarksTheFace() {
        Face face = flatFace();
        handler.setParam(Parameter.BACKGROUND_COLOR, "0000FF");
        RawImage mask = face.getSegmentation(FaceCropMethod.FULL_FRONTAL, SegmentationImageType.MASK);
        RawImage masked = face.getSegmentation(FaceCropMethod.FULL_FRONTAL, SegmentationImageType.MASKED);
        RawImage alpha = face.getSegmentation(FaceCropMethod.FULL_FRONTAL, SegmentationImageType.MASKED_ALPHA);
        assertTrue(mask instanceof RawGrayscaleImage);
        assertTrue(masked instanceof RawBGRImage);
        assertTrue(alpha instanceof RawBGRAImage);
        // This is the centre index for one byte per pixel. The 3- and 4-channel images multiply it
        // by their channel count.
        int centre = mask.height / 2 * mask.width + mask.width / 2;
        // The mask is 255 on the face and 0 at the corner.
        assertEquals(255, mask.pixelData[centre] & 0xFF);
        assertEquals(0, mask.pixelData[0]);
        assertEquals(110, masked.pixelData[centre * 3 + 1] & 0xFF);
        assertEquals(255, masked.pixelData[0] & 0xFF); // RRGGBB 0000FF: blue
        // Red is the third byte in BGR order.
        assertEquals(0, masked.pixelData[2]);
        assertEquals(255, alpha.pixelData[centre * 4 + 3] & 0xFF);
        // Alpha is the fourth byte: opaque on the face, transparent at the corner.
        assertEquals(0, alpha.pixelData[3]);
        byte[] png = face.getSegmentation(FaceCropMethod.FULL_FRONTAL, SegmentationImageType.MASKED_ALPHA, ImageSaveType.PNG);
        assertEquals(alpha.width, iface.loadImageFromMemory(png).width);
    }

    @Test
    public void passiveLivenessScoresTextureAndNeedsOneFace() {
        // Liveness takes encoded bytes as well as raw pixels.
        float textured = handler.getPassiveLiveness(iface.saveImageToMemory(
                Pictures.face(Pictures.blank(200, 200), 100, 100, 50, 62, 0), ImageSaveType.PNG));
        float flat = handler.getPassiveLiveness(Pictures.face(Pictures.blank(200, 200), 100, 100, 50, 62, -1));
        // The message shows both scores if the textured face does not score higher.
        assertTrue(textured + " > " + flat, textured > flat);
        // Liveness needs exactly one face: none and two both throw.
        assertThrows(IFaceExceptionCode.LIVENESS_NO_FACE, () -> handler.getPassiveLiveness(Pictures.blank(100, 100)));
        assertThrows(IFaceExceptionCode.LIVENESS_TOO_MANY_FACES, () -> handler.getPassiveLiveness(Pictures.twoFaces()));
    }
}
