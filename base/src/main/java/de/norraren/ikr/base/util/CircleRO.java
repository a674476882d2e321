/*
 * Immutable integer circle that is compared and hashed by center and radius, so equal circles can
 * act as set members or map keys.
 */
package de.norraren.ikr.base.util;

public class CircleRO implements GeometryRO {

    private final int centerX;
    private final int centerY;
    private final int radius;

    public CircleRO(int centerX, int centerY, int radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }
    
    public int getRadius() {
        return radius;
    }
    
    @Override
    public String toString() {
        return "CircleRO[centerX: " + centerX + ", centerY: " + centerY + ", radius: " + radius + "]";
    }
    
    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and gives false.
        if(obj instanceof CircleRO) {
            CircleRO that = (CircleRO) obj;
            return this.centerX == that.centerX && this.centerY == that.centerY && this.radius == that.radius;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Polynomial hash with base 83 over centerX, centerY and radius. (0, 0, 1) gives 415, then
        // 34445, then 2858936.
        int hash = 5;
        hash = 83 * hash + centerX;
        hash = 83 * hash + centerY;
        hash = 83 * hash + radius;
        return hash;
    }
    
}
