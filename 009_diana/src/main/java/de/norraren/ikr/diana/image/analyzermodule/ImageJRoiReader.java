/*
 * Turns each entry of a zip file into one rectangle, in entry order. Every entry must be named
 * *.roi, start with the bytes Iout and carry type 1 at byte 6. Its top, left, bottom and right are
 * read as big-endian 16-bit values from bytes 8 to 15. Any failure, including these checks, ends
 * the whole read with an IOException naming the file, so no partial list is returned.
 */
package de.norraren.ikr.diana.image.analyzermodule;

import de.norraren.ikr.base.util.RectangleRO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads rectangular ROIs from ImageJ roi.zip files.
 */
public class ImageJRoiReader {

	private static final int POS_TYPE = 6;
	private static final int POS_TOP = 8;
	private static final int POS_LEFT = 10;
	private static final int POS_BOTTOM = 12;
	private static final int POS_RIGHT = 14;

	private static final int TYPE_RECT = 1;

	private static class ByteStream extends ByteArrayOutputStream {

		public ByteStream() {
			super();
		}

		public int getByte(int pos) {
			return buf[pos] & 255;
		}

		public int getShort(int pos) {
			int b0 = buf[pos] & 255;
			int b1 = buf[pos + 1] & 255;
			// Reads big-endian and signed: bytes 0xFF 0xFE give -2, while 0x80 0x00 give -32768,
			// which is below -5000 and so is re-read as 32768.
			int n = (short) ((b0 << 8) + b1);
			if (n < -5000) {
				// very negative values are read as unsigned instead
				n = (b0 << 8) + b1;
			}
			return n;
		}

	}

	public static List<RectangleRO> read(File file) throws IOException {
		List<RectangleRO> rois = new ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry entry;
			// An empty zip leaves this loop at once and yields an empty list.
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (name == null || ! name.endsWith(".roi"))
					throw new IOException("name of zip entry does not end in .roi: " + name);
				ByteStream data = new ByteStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = zis.read(buf)) > 0) { //zis extends InputStream
					data.write(buf, 0, len);
				}
				if (!(
						data.getByte(0) == 'I' &&
						data.getByte(1) == 'o' &&
						data.getByte(2) == 'u' &&
						data.getByte(3) == 't'
						))
					throw new IOException("data stream of zip entry " + name + " does not begin with magic string (Iout)");
				int type = data.getByte(POS_TYPE);
				if (type != TYPE_RECT)
					throw new IOException("roi in zip entry " + name + " is not a rectangle");
				int top = data.getShort(POS_TOP);
				int left = data.getShort(POS_LEFT);
				int bottom = data.getShort(POS_BOTTOM);
				int right = data.getShort(POS_RIGHT);
				// Width and height are differences between edges: left 10 and right 110 give a
				// width of 100.
				int width = right - left;
				int height = bottom - top;
				rois.add(new RectangleRO(left, top, width, height));
			}
		}
		catch(Exception ex) {
			throw new IOException(file.getAbsolutePath() + ": " + ex.getMessage(), ex);
		}
		return rois;
	}

}
