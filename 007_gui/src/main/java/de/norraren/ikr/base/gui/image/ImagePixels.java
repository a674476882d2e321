/*
 * Read access to the integer pixel values of a bounded image: single points, the whole image, or
 * rectangular sub-matrices. It also gives statistics for the whole image, for an arbitrary shape,
 * or for a rectangle given by coordinates.
 */
package de.norraren.ikr.base.gui.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

public interface ImagePixels {
	public Rectangle getBounds();
	
	public int get(final Point p);
	public int get(final int x, final int y);
	public int[][] get();
	public int[][] get(final Rectangle r);
	public int[][] get(final int x, final int y, final int width, final int height);
	
	public ImagePixelStatistics getStatistics();
	public ImagePixelStatistics getStatistics(final Shape s);
	public ImagePixelStatistics getStatistics(final int x, final int y, final int width, final int height);
}
