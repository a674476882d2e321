/*
 * Holds a line's start and end coordinates as four final ints set once in the constructor. The
 * getters only return them, so an instance keeps its values for its whole life.
 */
package de.norraren.ikr.base.util;

/**
 * Straight line between two integer points with no mutators.
 */
public class LineRO implements GeometryRO {

    private final int startX;
    private final int startY;
    private final int endX;
    private final int endY;

    public LineRO(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

}
