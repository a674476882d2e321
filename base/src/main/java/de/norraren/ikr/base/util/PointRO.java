/*
 * Immutable integer point that converts to and from java.awt.Point. translate returns a new
 * instance and leaves this one unchanged.
 */
package de.norraren.ikr.base.util;

import java.awt.Point;

public class PointRO implements GeometryRO {

    /**
     * A null Point maps to null, so optional points pass through.
     */
    public static PointRO of(Point p) {
        return p != null ? new PointRO(p.x, p.y) : null;
    }
    
    private final int x;
    private final int y;

    public PointRO(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point toPoint() {
        return new Point(x, y);
    }
    
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public PointRO translate(int dx, int dy) {
        return new PointRO(x + dx, y + dy);
    }
    
    @Override
    public String toString() {
        return "PointRO[x: " + x + ", y: " + y + "]";
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PointRO) {
            PointRO that = (PointRO) obj;
            return this.x == that.x && this.y == that.y;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        // For (1, 2): 59 × 5 + 1 = 296, then 59 × 296 + 2 = 17466.
        hash = 59 * hash + x;
        hash = 59 * hash + y;
        return hash;
    }
          
}
