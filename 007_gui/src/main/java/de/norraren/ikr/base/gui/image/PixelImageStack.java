/*
 * Indexed stack of images; fetching an image's pixels may fail with any exception.
 */
package de.norraren.ikr.base.gui.image;

public interface PixelImageStack {
	public int size();
	public ImagePixels getPixels(final int index) throws Exception;
}
