package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.geom.PointF;
import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.ConditionString;
import com.bribetra.iface.enums.FaceAttributeDependenciesStatus;
import com.bribetra.iface.enums.FaceAttributeId;
import com.bribetra.iface.enums.FaceAttributeRangeStatus;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.Parameter;

import org.junit.Test;

public class FaceAttributesTest {

    /**
     * JUnit makes a new instance per test, so handler parameters set in one test do not reach
     * another.
     */
    private final FaceHandler handler = new FaceHandler();

    private Face detect(RawBGRImage image) {
        // Takes the first face only. An image without a face makes the index fail.
        return handler.detectFaces(image, 0.1f, 1f, 1)[0];
    }

    private Face textured() {
        return detect(Pictures.face(Pictures.blank(200, 200), 100, 100, 50, 62, 0));
    }

    @Test
    public void measuresSharpnessContrastAndBrightness() {
        Face sharp = textured();
        // Blurring the flat face is what puts its sharpness and contrast below the textured
        // face's.
        Face flat = detect(Pictures.blurred(Pictures.face(Pictures.blank(200, 200), 100, 100, 50, 62, -1)));
        assertTrue(sharp.getAttribute(FaceAttributeId.SHARPNESS) > flat.getAttribute(FaceAttributeId.SHARPNESS));
        assertTrue(sharp.getAttributeRaw(FaceAttributeId.CONTRAST) > flat.getAttributeRaw(FaceAttributeId.CONTRAST));
        assertEquals(3, sharp.getAttributeRaw(FaceAttributeId.UNIQUE_INTENSITY_LEVELS), 0); // two shades and the background

        RawBGRImage brighter = Pictures.face(Pictures.blank(200, 200), 100, 100, 50, 62, -1);
        for (int i = 0; i < brighter.pixelData.length; i++) {
            // Each channel is raised by 40 and clamped at 255. The & 0xFF keeps bytes above 127
            // from reading as negative.
            brighter.pixelData[i] = (byte) Math.min(255, (brighter.pixelData[i] & 0xFF) + 40);
        }
        float dark = flat.getAttribute(FaceAttributeId.BRIGHTNESS);
        assertTrue(detect(brighter).getAttribute(FaceAttributeId.BRIGHTNESS) > dark);
        // Checks the raw-to-normalised mapping: raw / 1000 / 127.5 * 10000 - 10000. Raw 127500
        // gives 0, and raw 255000 gives 10000.
        assertEquals(dark, flat.getAttributeRaw(FaceAttributeId.BRIGHTNESS_RAW) / 1000 / 127.5f * 10000 - 10000, 1);
    }

    @Test
    public void rollAngleIsTheEyeLineTilt() {
        Face tilted = handler.detectFacesAtPositions(Pictures.twoFaces(),
                new PointF[] {new PointF(60, 88)}, new PointF[] {new PointF(100, 108)})[0];
        // Eyes at (60, 88) and (100, 108): atan(20 / 40) = 26.565 degrees, the same raw and
        // normalised.
        assertEquals(26.565f, tilted.getAttributeRaw(FaceAttributeId.ROLL_ANGLE), 0.01f);
        assertEquals(26.565f, tilted.getAttribute(FaceAttributeId.ROLL_ANGLE), 0.01f);
        // Eye distance is hypot(40, 20) = 44.72.
        assertEquals(44.72f, tilted.getAttributeRaw(FaceAttributeId.EYE_DISTANCE), 0.01f);
    }

    /**
     * A lock left held by a failed read would hang the next call. The timeout turns that hang into
     * a failure.
     */
    @Test(timeout = 20000)
    public void unmeasurableAttributesAreNotAvailable() {
        Face face = textured();
        assertThrows(IFaceExceptionCode.ALGORITHM_NOT_AVAILABLE, () -> face.getAttribute(FaceAttributeId.AGE));
        assertThrows(IFaceExceptionCode.ALGORITHM_NOT_AVAILABLE, () -> face.getAttributeRaw(FaceAttributeId.AGE));
        face.serialize(); // the failed reads left no lock behind
        // When the expected code is passed, that error gives null instead of throwing.
        assertNull(face.getAttribute(FaceAttributeId.AGE, IFaceExceptionCode.ALGORITHM_NOT_AVAILABLE));
        assertNull(face.getAttributeRaw(FaceAttributeId.GENDER, IFaceExceptionCode.ALGORITHM_NOT_AVAILABLE));
        // LAST_ITEM is not a valid attribute and is reported as an index error.
        assertThrows(IFaceExceptionCode.PARAM_INDEX_OUT, () -> face.getAttribute(FaceAttributeId.LAST_ITEM));
        assertEquals(FaceAttributeDependenciesStatus.NOT_OK, face.getAttributeDependenciesStatus(FaceAttributeId.AGE));
        assertEquals(FaceAttributeDependenciesStatus.OK, face.getAttributeDependenciesStatus(FaceAttributeId.SHARPNESS));
        // With eyes this close to the image edge, sharpness cannot be measured.
        Face edge = handler.detectFacesAtPositions(Pictures.twoFaces(),
                new PointF[] {new PointF(2, 5)}, new PointF[] {new PointF(30, 5)})[0];
        assertEquals(FaceAttributeDependenciesStatus.NOT_OK, edge.getAttributeDependenciesStatus(FaceAttributeId.SHARPNESS));
    }

    @Test
    public void rangeStatusFollowsTheHandlersRange() {
        Face face = textured();
        assertEquals(FaceAttributeRangeStatus.IN_RANGE, face.getAttributeRangeStatus(FaceAttributeId.BRIGHTNESS));
        // Range strings are written as <min;max>. The face was detected earlier, so its status
        // follows the handler's current range, not the range at detection.
        handler.setParam(Parameter.FACE_ATTRIBUTE_COND_BRIGHTNESS, "<9000;10000>");
        assertEquals(FaceAttributeRangeStatus.TOO_LOW, face.getAttributeRangeStatus(FaceAttributeId.BRIGHTNESS));
        handler.setParam(Parameter.FACE_ATTRIBUTE_COND_BRIGHTNESS, "<-10000;-9000>");
        assertEquals(FaceAttributeRangeStatus.TOO_HIGH, face.getAttributeRangeStatus(FaceAttributeId.BRIGHTNESS));
        // A bare number without <;> is rejected.
        assertThrows(IFaceExceptionCode.PARAM_INVALID_PARAM_VALUE,
                () -> handler.setParam(Parameter.FACE_ATTRIBUTE_COND_BRIGHTNESS, "9000"));
    }

    @Test
    public void evaluatesConditionsClauseByClause() {
        Face face = textured();
        String tiny = ConditionString.IFACE_CONDITIONS_ICAO_TINY.toString();
        ConditionsInfo[] all = face.evaluateConditions(tiny);
        // When every clause is evaluated, there is one result per &&-separated clause.
        assertEquals(tiny.split("&&").length, all.length);
        assertEquals(FaceAttributeId.FACE_CONFIDENCE.getNativeValue(), all[0].getAttributeId());
        assertTrue(all[0].isEvaluated() && !all[0].isRaw());
        assertEquals(face.getBasicInfo().getScore(), all[0].getValue(), 0.01f);
        assertEquals(600, all[0].getRangeMin(), 0);
        assertEquals(FaceAttributeId.YAW.getNativeValue(), all[1].getAttributeId());
        // YAW cannot be measured here, so its clause is listed but not evaluated.
        assertFalse(all[1].isEvaluated());

        ConditionsInfo[] raw = face.evaluateConditions(ConditionString.IFACE_CONDITIONS_PASSIVE_LIVENESS.toString());
        // This set's first clause is checked against the raw value, not the normalised one.
        assertTrue(raw[0].isRaw());
        assertEquals(face.getAttributeRaw(FaceAttributeId.BRIGHTNESS), raw[0].getValue(), 0.01f);

        ConditionsInfo[] first = face.evaluateConditionsFailFast(
                "YAW:<0;1>&&BRIGHTNESS:<9000;10000>&&CONTRAST:<-10000;10000>");
        // Fail-fast passes the unevaluated YAW clause, stops at the failing BRIGHTNESS clause and
        // includes it, so CONTRAST is never reached.
        assertEquals(2, first.length);
        assertEquals(FaceAttributeId.BRIGHTNESS.getNativeValue(), first[1].getAttributeId());
        // When no clause fails, all three come back.
        assertEquals(3, face.evaluateConditionsFailFast("YAW:<0;1>&&BRIGHTNESS:<-10000;10000>&&CONTRAST:<-10000;10000>").length);
    }

    @Test
    public void malformedConditionsThrow() {
        Face face = textured();
        // Each string breaks one rule: empty, no colon, unknown name, trailing &&, comma instead
        // of semicolon.
        for (String bad : new String[] {"", "SHARPNESS<0;1>", "NOSE:<0;1>", "SHARPNESS:<0;1>&&", "SHARPNESS:<0,1>"}) {
            assertThrows(IFaceExceptionCode.PARAM_CONDITION_SYNTAX, () -> face.evaluateConditions(bad));
        }
    }
}
