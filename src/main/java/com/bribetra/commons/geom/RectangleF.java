package com.bribetra.commons.geom;

/**
 * An axis-aligned rectangle with float coordinates.
 */
public class RectangleF {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public RectangleF(float x, float y, float width, float height) {
        // Stored as corner plus size: (10, 20, 30, 40) spans x 10 to 40 and y 20 to 60. Nothing is
        // checked.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
