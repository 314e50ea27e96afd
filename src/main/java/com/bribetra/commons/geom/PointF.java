package com.bribetra.commons.geom;

/**
 * A point with float coordinates.
 */
public class PointF {

    private final float x;
    private final float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        // Uses Java's float formatting, e.g. "[60.0, 88.0]".
        return "[" + x + ", " + y + "]";
    }
}
