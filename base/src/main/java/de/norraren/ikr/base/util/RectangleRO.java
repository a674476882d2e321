package de.norraren.ikr.base.util;

import java.awt.Rectangle;

/**
 * Rectangle in integer coordinates with no mutators. Equality and hash cover position and size.
 */
public class RectangleRO implements GeometryRO {

    /**
     * Returns null for a null rectangle instead of throwing.
     */
    public static RectangleRO of(Rectangle r) {
        return r != null ? new RectangleRO(r.x, r.y, r.width, r.height) : null;
    }

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public RectangleRO(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Each call returns a new mutable Rectangle, so changing it does not affect this value.
     */
    public Rectangle toRectangle() {
        return new Rectangle(x, y, width, height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCenterX() {
        return x + width / 2;
    }

    public int getCenterY() {
        return y + height / 2;
    }

    @Override
    public String toString() {
        return "RectangleRO[x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RectangleRO) {
            RectangleRO that = (RectangleRO) obj;
            return this.x == that.x && this.y == that.y && this.width == that.width && this.height == that.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + x;
        hash = 67 * hash + y;
        hash = 67 * hash + width;
        hash = 67 * hash + height;
        return hash;
    }

}
