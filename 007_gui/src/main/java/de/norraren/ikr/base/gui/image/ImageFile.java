/*
 * Exposes the file format an image was loaded from.
 */
package de.norraren.ikr.base.gui.image;

public interface ImageFile {
	public ImageFileFormat getImageFileFormat();
}
