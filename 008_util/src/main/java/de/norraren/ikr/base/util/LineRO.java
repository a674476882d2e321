package de.norraren.ikr.base.util;

/**
 * Straight line between two integer points with no mutators. Equality and hash cover both
 * endpoints in order.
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

    @Override
    public String toString() {
        return "LineRO[startX: " + startX + ", startY: " + startY + ", endX: " + endX + ", endY: " + endY + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof LineRO) {
            LineRO that = (LineRO) obj;
            return this.startX == that.startX && this.startY == that.startY
                    && this.endX == that.endX && this.endY == that.endY;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + startX;
        hash = 31 * hash + startY;
        hash = 31 * hash + endX;
        hash = 31 * hash + endY;
        return hash;
    }

}
