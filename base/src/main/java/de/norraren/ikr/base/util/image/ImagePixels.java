/*
 * Gives read access to an image's pixel values: singly, as a whole or rectangular matrix, and as
 * statistics over the image, a shape or a rectangle.
 */
package de.norraren.ikr.base.util.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

public interface ImagePixels {

    Rectangle getBounds();

    int get(Point pos);

    int get(int x, int y);

    int[][] get();

    int[][] get(Rectangle bounds);

    int[][] get(int x, int y, int width, int height);

    ImagePixelStatistics getStatistics();

    ImagePixelStatistics getStatistics(Shape shape);

    ImagePixelStatistics getStatistics(int x, int y, int width, int height);

}
