package com.bribetra.commons.geom;

/**
 * An axis-aligned rectangle with int coordinates.
 */
public class Rectangle {

    private final Point topLeft;
    private final int width;
    private final int height;

    public Rectangle(int x, int y, int width, int height) {
        // The corner is kept as a Point. Width and height are not checked, so zero or negative
        // sizes pass through.
        this.topLeft = new Point(x, y);
        this.width = width;
        this.height = height;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
