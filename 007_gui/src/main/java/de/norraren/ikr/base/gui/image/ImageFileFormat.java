/*
 * Lists the supported image source formats; toString returns each constant's human-readable label
 * instead of its constant name.
 */
package de.norraren.ikr.base.gui.image;

public enum ImageFileFormat {
	DICOM("DICOM-Datei"),
	JPEG("JPEG-Datei"),
	JPEGSTACK("JPEG-Stack");
	
	private final String description;
	
	private ImageFileFormat(final String description) {
		this.description = description;
	}
	
	@Override
	public String toString() {
		return this.description;
	}
}
