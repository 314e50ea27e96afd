/*
 * Tracks synthetic faces over short frame sequences and checks what the objects report: ids,
 * states, boxes, trajectories, stored faces and serialization. trackThreeFrames builds the common
 * scene, face A moving right over three frames and face B joining in the second, and the frame
 * helper is shared with TrackingOverridesTest.
 */
package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.geom.RectangleF;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.ImageSaveType;
import com.bribetra.iface.enums.TrackedObjectFaceType;
import com.bribetra.iface.enums.TrackedObjectState;
import com.bribetra.iface.enums.TrackedObjectType;

import org.junit.Test;

public class TrackingTest {

    private final FaceHandler faceHandler = new FaceHandler();
    private final VisualObjectHandler handler = new VisualObjectHandler(faceHandler);
    private final VisualObject[] objects = new VisualObject[4];

    public TrackingTest() {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new VisualObject(handler);
        }
    }

    /** Face A at x (none for x 0), face B at the right from frame 2 on. */
    static RawBGRImage frame(int x, boolean second) {
        // Both faces have radius 35 x 44 at y 100, so a box around a face centred at x starts at x
        // - 35.
        RawBGRImage image = Pictures.blank(320, 200);
        if (x > 0) {
            Pictures.face(image, x, 100, 35, 44, 0);
        }
        return second ? Pictures.face(image, 250, 100, 35, 44, 1) : image;
    }

    /** Tracks A over x 60, 80, 100 at 0, 40, 80 ms, B appearing at 40 ms. */
    private void trackThreeFrames() {
        // The first frame is passed as PNG bytes from saveImageToMemory, not as a raw image, so
        // decoding is part of the first call.
        handler.trackObjects(IFace.getInstance().saveImageToMemory(frame(60, false), ImageSaveType.PNG), 0, objects);
        handler.trackObjects(frame(80, true), 40, objects);
        handler.trackObjects(frame(100, true), 80, objects);
    }

    @Test
    public void followsAMovingFace() {
        trackThreeFrames();
        VisualObject a = objects[0];
        assertEquals(1, a.getId());
        assertEquals(TrackedObjectState.TRACKED, a.getState());
        assertEquals(TrackedObjectType.FACE, a.getType());
        assertTrue(a.getScore() > 6 && a.getScore() <= 100);
        RectangleF box = a.getBoundingBox();
        // A ends at centre 100, so its box starts at 100 - 35 = 65 and spans 71 pixels: 35 on each
        // side plus the centre column.
        assertEquals(65, box.getX(), 1);
        assertEquals(71, box.getWidth(), 1);
        // Asking for 10 elements yields only the 3 frames seen, oldest first: the first starts at
        // 60 - 35 = 25 and the last is at 80 ms.
        TrajectoryElement[] path = a.getTrajectory(10);
        assertEquals(3, path.length);
        assertEquals(25, path[0].getBoundingBox().getX(), 1);
        assertEquals(80, path[2].getTime());
        // A limit of 2 keeps the latest elements, so the list starts at 40 ms, where A's box began
        // at 80 - 35 = 45.
        TrajectoryElement[] latest = a.getTrajectory(2);
        assertEquals(2, latest.length);
        assertEquals(40, latest[0].getTime());
        assertEquals(45, latest[0].getBoundingBox().getX(), 1);
    }

    @Test
    public void aNewFaceTakesTheNextCleanObject() {
        trackThreeFrames();
        assertEquals(2, objects[1].getId());
        assertEquals(40, objects[1].getTimeAppearance());
        assertEquals(250, objects[1].getBoundingBox().getX() + 35, 1);
        assertEquals(TrackedObjectState.CLEAN, objects[2].getState());
    }

    @Test
    public void aFaceThatLeavesIsLost() {
        trackThreeFrames();
        // At 120 ms A is gone; its lost time is 80, the last frame it was seen in, and its
        // appearance time stays 0.
        handler.trackObjects(frame(0, true), 120, objects);
        assertEquals(TrackedObjectState.LOST, objects[0].getState());
        assertEquals(0, objects[0].getTimeAppearance());
        assertEquals(80, objects[0].getTimeLost());
        assertEquals(TrackedObjectState.TRACKED, objects[1].getState());
    }

    @Test
    public void facesOfObjects() {
        trackThreeFrames();
        Face last = objects[0].getFace(TrackedObjectFaceType.LAST);
        // The midpoint of the eyes follows the face centre: 100 in the last frame and 60 when the
        // face was first found.
        assertEquals(100, (last.getBasicInfo().getRightEye().getX() + last.getBasicInfo().getLeftEye().getX()) / 2, 1);
        Face first = objects[0].getFace(TrackedObjectFaceType.LAST_DISCOVERY);
        assertEquals(60, (first.getBasicInfo().getRightEye().getX() + first.getBasicInfo().getLeftEye().getX()) / 2, 1);
        assertTrue(objects[0].getFace(TrackedObjectFaceType.BEST_DISCOVERY) != null);
        assertNull(objects[2].getFace(TrackedObjectFaceType.LAST));
        // clean() turns the object back into an empty slot and drops its stored faces.
        objects[0].clean();
        assertEquals(TrackedObjectState.CLEAN, objects[0].getState());
        assertNull(objects[0].getFace(TrackedObjectFaceType.LAST));
    }

    @Test
    public void serializedObjectsComeBack() {
        trackThreeFrames();
        // B was first seen at 40 ms, so the copy holds two trajectory elements, at 40 and 80.
        VisualObject copy = VisualObject.deserialize(objects[1].serialize(), handler);
        assertEquals(2, copy.getId());
        assertEquals(objects[1].getBoundingBox().getX(), copy.getBoundingBox().getX(), 0);
        TrajectoryElement[] path = copy.getTrajectory(10);
        assertEquals(2, path.length);
        assertEquals(80, path[1].getTime());
        assertTrue(copy.getFace(TrackedObjectFaceType.LAST) != null);
        assertThrows(IFaceExceptionCode.PARAM_GENERIC, () -> VisualObject.deserialize("IFSO and no object".getBytes(), handler));
    }

    @Test
    public void framesMustKeepTheirSize() {
        handler.trackObjects(frame(60, false), 0, objects);
        // The first frame sets the size at 320 x 200, so a 200 x 200 frame is refused.
        assertThrows(IFaceExceptionCode.TRACKING_INCONSISTENT_IMAGE_DIMENSIONS,
                () -> handler.trackObjects(Pictures.blank(200, 200), 40, objects));
    }
}
