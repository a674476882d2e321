/*
 * Clamps a rectangle into an image's pixel bounds. The Rectangle overloads change it in place and
 * report whether anything changed; the RectangleRO overloads clamp a converted rectangle and
 * return a new read-only one.
 */
package de.norraren.ikr.diana.image.util;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.util.RectangleRO;

import java.awt.Rectangle;

public class Misc {
	public static RectangleRO fitRoiToImage(RectangleRO roi, DicomImageSize imageSize) {
		Rectangle rect = roi.toRectangle();
		fitRoiToImage(rect, imageSize);
		return RectangleRO.of(rect);
	}
	
	public static RectangleRO fitRoiToImage(RectangleRO roi, int imageWidth, int imageHeight) {
		Rectangle rect = roi.toRectangle();
		fitRoiToImage(rect, imageWidth, imageHeight);
		return RectangleRO.of(rect);
	}
	
	public static boolean fitRoiToImage(Rectangle roi, DicomImageSize imageSize) {
		return fitRoiToImage(roi, imageSize.getPixelCountX(), imageSize.getPixelCountY());
	}
	
	/**
	 * Negative sizes become 0, negative origins move to 0 and shrink the size by the overhang,
	 * origins past the image move to its last pixel with size 0, and sizes beyond the far edge are
	 * cut. For width 100: x -10 width 30 becomes x 0 width 20, x 90 width 30 becomes width 10, and
	 * x 150 becomes x 99 width 0.
	 */
	public static boolean fitRoiToImage(Rectangle roi, int imageWidth, int imageHeight) {
		final Rectangle originalRoi = new Rectangle(roi);

		if (roi.width < 0) {
			roi.width = 0;
		}
		if (roi.height < 0) {
			roi.height = 0;
		}

		if (roi.x < 0) {
			roi.width = Math.max(roi.width+roi.x, 0);
			roi.x = 0;
		}
		if (roi.y < 0) {
			roi.height = Math.max(roi.height+roi.y, 0);
			roi.y = 0;
		}

		if (roi.x >= imageWidth) {
			roi.width = 0;
			// For an image of width 0 the origin stays at 0.
			roi.x = Math.max(imageWidth-1, 0);
		}
		if (roi.y >= imageHeight) {
			roi.height = 0;
			roi.y = Math.max(imageHeight-1, 0);
		}

		if (roi.x + roi.width > imageWidth) {
			roi.width = imageWidth - roi.x;
		}
		if (roi.y + roi.height > imageHeight) {
			roi.height = imageHeight - roi.y;
		}
		
		return !roi.equals(originalRoi);
	}
}
