/*
 * Exercises VisualObjectHandler settings that change what trackObjects does: boxes set by hand, an
 * area mask, grouping objects into unique persons, and the liveness dot. Each test starts with
 * four fresh VisualObject slots bound to one handler, and each setting is made before the frames
 * it should affect.
 */
package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.geom.Rectangle;
import com.bribetra.commons.geom.RectangleF;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.LivenessState;
import com.bribetra.iface.enums.TrackedObjectState;
import com.bribetra.iface.enums.TrackedObjectType;

import org.junit.Test;

public class TrackingOverridesTest {

    private final VisualObjectHandler handler = new VisualObjectHandler(new FaceHandler());
    private final VisualObject[] objects = new VisualObject[4];

    public TrackingOverridesTest() {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new VisualObject(handler);
        }
    }

    @Test
    public void aSetBoxIsTrackedAsARectangle() {
        // A blank frame holds no face, so the box set here is what gets tracked, and x 10 and
        // height 40 come back unchanged.
        handler.setTrackingObjects(new VisualObject[] {objects[0]}, new Rectangle[] {new Rectangle(10, 20, 30, 40)});
        handler.trackObjects(Pictures.blank(320, 200), 0, objects);
        assertEquals(TrackedObjectState.TRACKED, objects[0].getState());
        assertEquals(TrackedObjectType.GENERAL_RECT, objects[0].getType());
        assertEquals(1, objects[0].getId());
        RectangleF box = objects[0].getBoundingBox();
        assertEquals(10, box.getX(), 0);
        assertEquals(40, box.getHeight(), 0);
        assertThrows(IFaceExceptionCode.PARAM_GENERIC,
                () -> handler.setTrackingObjects(objects, new Rectangle[] {new Rectangle(0, 0, 5, 5)}));
    }

    @Test
    public void aBlackMaskKeepsANewFaceOutForOneFrame() {
        RawBGRImage frame = TrackingTest.frame(80, false);
        // All-zero bytes make the mask black over the whole 320 x 200 frame; the face at x 80
        // stays out of the first frame and is picked up only at 40 ms.
        handler.setTrackingAreaMask(new RawBGRImage(320, 200, new byte[320 * 200 * 3]));
        handler.trackObjects(frame, 0, objects);
        assertEquals(TrackedObjectState.CLEAN, objects[0].getState());
        handler.trackObjects(frame, 40, objects);
        assertEquals(TrackedObjectState.TRACKED, objects[0].getState());
        assertThrows(IFaceExceptionCode.PARAM_TRACKING_MASK, () -> handler.setTrackingAreaMask(Pictures.blank(10, 10)));
    }

    @Test
    public void theSameFaceSeenTwiceIsOnePerson() {
        // Face A is at x 80, then gone, then back at x 120, while B stays at x 250; A's return
        // becomes a new object with id 3 in slot 2.
        handler.trackObjects(TrackingTest.frame(80, true), 0, objects);
        handler.trackObjects(TrackingTest.frame(0, true), 40, objects);
        handler.trackObjects(TrackingTest.frame(120, true), 80, objects);
        assertEquals(3, objects[2].getId());
        VisualObject[] unique = handler.estimateUniqueObjects(new VisualObject[] {objects[0], objects[1], objects[2], objects[3]});
        assertEquals(3, unique.length); // face A, face B, and the object without a face
        // With a threshold of 101, no pair counts as the same face, so all four slots are counted
        // apart.
        handler.setParam("oc.face_match_threshold", "101");
        assertEquals(4, handler.estimateUniqueObjects(objects).length);
    }

    @Test
    public void aFaceThatFollowsTheDotScoresHigher() {
        assertEquals(LivenessState.NOT_STARTED, objects[0].getLivenessState());
        // Per step the dot moves right by 40 and face A at y 60 moves right by 8, so A follows the
        // dot while face B at (250, 140) stays still.
        for (int k = 0; k < 4; k++) {
            handler.setLivenessDotPosition(50 + 40 * k, 100, 40 * k);
            RawBGRImage frame = Pictures.face(Pictures.blank(320, 200), 60 + 8 * k, 60, 30, 36, 0);
            handler.trackObjects(Pictures.face(frame, 250, 140, 30, 36, 1), 40 * k, objects);
            assertEquals(k + 1, objects[0].getLivenessFramesCount());
            // Frames 1 and 2 are not enough; from the third frame on they are.
            assertEquals(k < 2 ? LivenessState.INPROGRESS_NOT_ENOUGH : LivenessState.INPROGRESS_ENOUGH,
                    objects[0].getLivenessState());
        }
        float follows = objects[0].getLivenessScore(), still = objects[1].getLivenessScore();
        assertTrue(follows + " > " + still, follows > still);
        // A negative x is not valid, and time 120 already has a dot from the last loop step (40 x
        // 3).
        assertThrows(IFaceExceptionCode.LIVENESS_DOT_POSITION_NOT_VALID, () -> handler.setLivenessDotPosition(-1, 5, 200));
        assertThrows(IFaceExceptionCode.LIVENESS_DOT_POSITION_REDUNDANT_DEFINITION,
                () -> handler.setLivenessDotPosition(5, 5, 120));
    }
}
