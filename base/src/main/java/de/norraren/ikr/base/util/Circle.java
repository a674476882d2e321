package de.norraren.ikr.base.util;

import java.awt.geom.Ellipse2D;

/**
 * AWT shape of a circle given by centre and radius.
 */
public class Circle extends Ellipse2D.Double {

    public Circle(double centerX, double centerY, double radius) {
        super(centerX - radius, centerY - radius, 2 * radius, 2 * radius);
    }

    public double getRadius() {
        return getWidth() / 2;
    }

}
