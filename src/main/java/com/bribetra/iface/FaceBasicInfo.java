package com.bribetra.iface;

import com.bribetra.commons.geom.PointF;

/**
 * Basic information about the face entity.
 */
public class FaceBasicInfo {

    /** The right eye */
    private final PointF rightEye;

    /** The left eye */
    private final PointF leftEye;

    /** face score */
    private final float score;

    /**
     * Coordinates come in native order: right eye x, y, then left eye x, y.
     */
    FaceBasicInfo(float rx, float ry, float lx, float ly, float score) {
        this.rightEye = new PointF(rx, ry);
        this.leftEye = new PointF(lx, ly);
        this.score = score;

    }

    public PointF getRightEye() {
        return this.rightEye;
    }

    /**
     * @return the leftEye
     */
    public PointF getLeftEye() {
        return this.leftEye;
    }

    public float getScore() {
        return score;
    }
}
