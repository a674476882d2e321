package de.norraren.ikr.diana.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.util.PointRO;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.core.model.ResultData.ResultDataException;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML tree of the Randomizer/De-Identifier status and of the TOSYMA geometry result: written
 * from a descendant node, read back from the file, values checked on reading.
 */
class ResultDataTest {

	@Test
	void writtenTreeReadsBackWithCheckedValues(@TempDir Path dir) throws Exception {
		Rectangle bounds = new Rectangle(0, 0, 100, 100);
		ResultData images = new ResultData("Diana").addChild("Randomizer").addChild("Images");
		ResultData image = images.addChild("Image");
		image.setAttribute("UID", "1.2.3");
		image.setAttribute("Sent", true);
		image.setAttribute("number", 7);
		image.setAttribute("duration", 12345678901L);
		image.setAttribute("width", Double.NaN);
		image.setAttribute("timestamp", LocalDateTime.of(2026, 1, 5, 10, 30));
		image.setAttributeNullable("comment", null);
		image.addChild("SharpFrame").setContent(3);
		image.addChild("StdDev").setContent(2.5);
		image.addChild("Comment").setContentNullable(null);
		image.addChild("ROI").setRoi(new Rectangle(10, 20, 30, 40));
		image.addChild("Point").setPoint(new Point(5, 6));
		ResultData rois = image.addChild("ROIs");
		rois.addChild("ROI").setRoi((ResultData.Roi) new ResultData.Roi.Rectangle(1, 2, 3, 4));
		rois.addChild("ROI").setRoi(new ResultData.Roi.Circle(50, 50, 10));
		rois.addChild("ROI").setRoi(new ResultData.Roi.Polygon(new PointRO[]{new PointRO(1, 1), new PointRO(9, 1), new PointRO(5, 8)}));
		images.addChild("Image").setAttribute("UID", "4.5.6");

		File file = dir.resolve("status.xml").toFile();
		rois.getParent().saveTo(file);

		ResultData read = new ResultData(file).getChild("Randomizer").getChild("Images");
		assertEquals(2, read.getNumberOfChildren());
		ResultData readImage = read.getChildOrNull("Image", ResultData.Filter.of("UID", "1.2.3").and("Sent", "true"));
		assertEquals(readImage.getAttributeString("UID"), read.getChildOrNull("Image", "UID", "1.2.3").getAttributeString("UID", "^[0-9.]+$"));
		assertNull(read.getChildOrNull("Image", "UID", "7.7.7"));
		assertTrue(readImage.getAttributeBoolean("Sent"));
		assertEquals(7, readImage.getAttributeInteger("number", 0, 10));
		assertEquals(12345678901L, readImage.getAttributeLong("duration", 0, Long.MAX_VALUE));
		assertTrue(Double.isNaN(readImage.getAttributeDouble("width", 0, 1, true)));
		assertEquals(LocalDateTime.of(2026, 1, 5, 10, 30), readImage.getAttributeDateTime("timestamp", LocalDateTime.MIN, LocalDateTime.MAX));
		assertFalse(readImage.hasAttribute("comment"));
		assertEquals(3, readImage.getChild("SharpFrame").getContentInteger(1, 10));
		assertEquals(2.5, readImage.getChild("StdDev").getContentDouble(0, 10));
		assertTrue(readImage.getChild("Comment").isContentEmpty());
		assertEquals(new Rectangle(10, 20, 30, 40), readImage.getChild("ROI").getRoiRectangle(bounds));
		assertEquals(new Point(5, 6), readImage.getChild("Point").getPoint(bounds));
		ResultData readRois = readImage.getChild("ROIs");
		assertEquals(new ResultData.Roi.Rectangle(1, 2, 3, 4), readRois.getChildren("ROI").get(0).getRoi(bounds));
		assertEquals(new ResultData.Roi.Circle(50, 50, 10), readRois.getChildren("ROI").get(1).getRoi(bounds));
		assertEquals(new ResultData.Roi.Polygon(new PointRO[]{new PointRO(1, 1), new PointRO(9, 1), new PointRO(5, 8)}), readRois.getChildren("ROI").get(2).getRoi(bounds));

		// the getters refuse what does not pass their checks
		assertThrows(ResultDataException.class, () -> readImage.getAttributeInteger("number", 8, 10));
		assertThrows(ResultDataException.class, () -> readImage.getAttributeDouble("width", 0, 1, false));
		assertThrows(ResultDataException.class, () -> readImage.getAttributeString("UID", "^[a-z]+$"));
		assertThrows(ResultDataException.class, () -> readImage.getAttributeString("comment"));
		assertThrows(ResultDataException.class, () -> readImage.getChild("Missing"));
		assertThrows(ResultDataException.class, () -> read.getChildOrNull("Image"));
		assertThrows(ResultDataException.class, () -> readImage.getChild("ROI").getRoiRectangle(new Rectangle(0, 0, 20, 20)));
		assertThrows(ResultDataException.class, () -> readImage.getChild("Comment").getContentString("^.{1,100}$"));
	}
}
