package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.geom.PointF;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.FaceFeatureId;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.ImageSaveType;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaceDetectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FaceHandler handler = new FaceHandler();
    private final RawBGRImage image = Pictures.twoFaces();

    private static boolean inEllipse(PointF p, int cx, int cy, int rx, int ry) {
        // The point is inside when (dx / rx)^2 + (dy / ry)^2 < 1. The centre gives 0.
        double u = (p.getX() - cx) / rx, v = (p.getY() - cy) / ry;
        return u * u + v * v < 1;
    }

    private static void assertTwoFaces(Face[] faces) {
        assertEquals(2, faces.length);
        FaceBasicInfo big = faces[0].getBasicInfo(), small = faces[1].getBasicInfo();
        // faces[0] must be the face around (80, 100), and faces[1] the face around (230, 100).
        assertTrue(inEllipse(big.getRightEye(), 80, 100, 50, 62) && inEllipse(big.getLeftEye(), 80, 100, 50, 62));
        assertTrue(inEllipse(small.getRightEye(), 230, 100, 35, 44) && inEllipse(small.getLeftEye(), 230, 100, 35, 44));
        assertTrue(big.getRightEye().getX() < big.getLeftEye().getX());
        // Scores must not increase, and each must be at least 600, the handler's default
        // threshold.
        assertTrue(big.getScore() >= small.getScore() && small.getScore() >= 600);
    }

    @Test
    public void detectsFacesFromRawEncodedAndFile() throws Exception {
        // The same picture as raw pixels, PNG bytes and a PNG file must give the same two faces.
        assertTwoFaces(handler.detectFaces(image, 0.1f, 1f, 5));
        byte[] png = IFace.getInstance().saveImageToMemory(image, ImageSaveType.PNG);
        assertTwoFaces(handler.detectFaces(png, 0.1f, 1f, 5));
        File file = folder.newFile("faces.png");
        Files.write(file.toPath(), png);
        assertTwoFaces(handler.detectFaces(file.getPath(), 0.1f, 1f, 5));
    }

    @Test
    public void detectionFiltersByCapacitySizeAreaAndThreshold() {
        // A limit of 1 keeps only the face near x 80.
        Face[] one = handler.detectFaces(image, 0.1f, 1f, 1);
        assertEquals(1, one.length);
        assertEquals(80, one[0].getBasicInfo().getRightEye().getX(), 50);
        // A maximum size of 0.5 leaves only one of the two faces.
        assertEquals(1, handler.detectFaces(image, 0.1f, 0.5f, 5).length);
        // An area of 0.15 keeps only the face at (80, 100).
        Face[] large = handler.detectFacesOfArea(image, 0.15f, 5);
        assertEquals(1, large.length);
        assertTrue(inEllipse(large[0].getBasicInfo().getLeftEye(), 80, 100, 50, 62));
        // At threshold 9000 normal detection finds nothing, but forced detection still returns a
        // face.
        handler.setParam("fd.face_confidence_threshold", "9000");
        assertEquals(0, handler.detectFaces(image, 0.1f, 1f, 5).length);
        assertTrue(handler.detectFaceForced(image, 0.1f, 1f) != null);
    }

    @Test
    public void forcedDetectionOnBlankImageGivesNull() {
        // When nothing is found, forced detection gives null rather than an empty face.
        assertNull(handler.detectFaceForced(Pictures.blank(100, 100), 0.1f, 1f));
    }

    @Test
    public void facesAtPositionsMeasureTheirRegion() {
        // Eye pairs are matched by index. The second pair sits on background and scores 0.
        PointF[] right = {new PointF(60, 88), new PointF(150, 40)};
        PointF[] left = {new PointF(100, 88), new PointF(170, 40)};
        Face[] faces = handler.detectFacesAtPositions(image, right, left);
        assertEquals(2, faces.length);
        assertEquals(60, faces[0].getBasicInfo().getRightEye().getX(), 0);
        assertTrue(faces[0].getBasicInfo().getScore() > 3000);
        assertEquals(0, faces[1].getBasicInfo().getScore(), 0);
        // Eye arrays of unequal length are rejected.
        assertThrows(IFaceExceptionCode.PARAM_GENERIC,
                () -> handler.detectFacesAtPositions(image, right, new PointF[] {left[0]}));
    }

    @Test
    public void featuresFollowTheEyesOrTheSetPoints() {
        Face face = handler.detectFaces(image, 0.1f, 1f, 1)[0];
        // UNKNOWN is dropped, so three ids give two features.
        FaceFeature[] points = face.getFeatures(FaceFeatureId.RIGHT_EYE_CENTRE, FaceFeatureId.NOSE_TIP, FaceFeatureId.UNKNOWN);
        assertEquals(2, points.length);
        assertEquals(face.getBasicInfo().getRightEye().getX(), points[0].getPos().getX(), 0.01);
        assertTrue(points[1].getPos().getY() > points[0].getPos().getY());

        FaceFeatureId[] eyes = {FaceFeatureId.RIGHT_EYE_CENTRE, FaceFeatureId.LEFT_EYE_CENTRE};
        // Setting the eye centres also sets the basic info's eyes and its score.
        face.setFeatures(image, eyes, new PointF[] {new PointF(61, 90), new PointF(99, 86)}, 5000);
        FaceBasicInfo info = face.getBasicInfo();
        assertEquals(61, info.getRightEye().getX(), 0);
        assertEquals(86, info.getLeftEye().getY(), 0);
        assertEquals(5000, info.getScore(), 0);
        FaceFeature[] set = face.getFeatures(FaceFeatureId.LEFT_EYE_CENTRE, FaceFeatureId.NOSE_TIP);
        assertEquals(1, set.length);
        // NOSE_TIP was not set, so only one feature comes back. Points set without confidence have
        // a null score.
        assertNull(set[0].getScore());
        face.setFeaturesWithConfidence(image, eyes, new PointF[] {new PointF(61, 90), new PointF(99, 86)},
                new float[] {0.5f, 0.75f}, 5000, handler);
        assertEquals(0.75f, face.getFeatures(FaceFeatureId.LEFT_EYE_CENTRE)[0].getScore(), 0);
        // A NOSE_TIP among the set ids is rejected with PARAM_FEATURE.
        assertThrows(IFaceExceptionCode.PARAM_FEATURE, () -> face.setFeatures(image,
                new FaceFeatureId[] {FaceFeatureId.RIGHT_EYE_CENTRE, FaceFeatureId.NOSE_TIP},
                new PointF[] {new PointF(61, 90), new PointF(80, 110)}, 5000));
    }

    @Test
    public void serializedAndClonedFacesKeepTheirInfo() {
        // Takes the second face, so the copies are checked on a face other than the first.
        Face face = handler.detectFaces(image, 0.1f, 1f, 2)[1];
        FaceBasicInfo info = face.getBasicInfo();
        // Both the serialised round trip and clone must keep the eyes and the score.
        for (Face copy : new Face[] {Face.deserialize(face.serialize(), handler), face.clone()}) {
            FaceBasicInfo other = copy.getBasicInfo();
            assertEquals(info.getRightEye().getX(), other.getRightEye().getX(), 0);
            assertEquals(info.getLeftEye().getY(), other.getLeftEye().getY(), 0);
            assertEquals(info.getScore(), other.getScore(), 0);
        }
        assertThrows(IFaceExceptionCode.PARAM_FACE, () -> Face.deserialize("not a face".getBytes(), handler));
    }

    /**
     * Each call on an empty face fails. If a failed call kept a lock, the next call would block
     * until the timeout.
     */
    @Test(timeout = 20000)
    public void failedCallsOnAnEmptyFaceLeaveNoLockBehind() {
        Face empty = new Face(handler);
        // The first failure runs on another thread. A write lock it kept would block this thread
        // instead of being re-entered.
        CompletableFuture.runAsync(() -> assertThrows(IFaceExceptionCode.PARAM_FACE, empty::serialize)).join();
        assertThrows(IFaceExceptionCode.PARAM_FACE, empty::getBasicInfo); // waits on a kept write lock
        assertThrows(IFaceExceptionCode.PARAM_FACE, () -> empty.getFeatures(FaceFeatureId.NOSE_TIP));
        assertThrows(IFaceExceptionCode.PARAM_FACE, empty::createTemplate);
        assertThrows(IFaceExceptionCode.PARAM_FACE, empty::serialize); // waits on a kept read lock
    }
}
