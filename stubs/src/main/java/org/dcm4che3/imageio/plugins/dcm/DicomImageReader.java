// Stands in for dcm4che3's ImageIO reader of DICOM images (format "DICOM"): readRaster gives the stored
// pixel values of a frame (8/16 bit, unsigned or signed, multi-frame; native or JPEG-decoded pixel data),
// read gives the 8-bit image after Rescale Slope/Intercept and the linear VOI window (PS3.3 C.11.2.1.2)
// from the DicomImageReadParam, else from the data set, else the frame's minimum/maximum; MONOCHROME1 is
// inverted.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.codec.FrameDecoder;
import org.dcm4che3.io.DicomInputStream;

public class DicomImageReader extends ImageReader {

    private Attributes attrs;
    private String tsuid;
    private int rows;
    private int columns;
    private int samplesPerPixel;
    private int bitsAllocated;
    private int bitsStored;
    private int highBit;
    private boolean signed;
    private boolean planar;
    private int frames;
    private String photometric;

    public DicomImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        attrs = null;
    }

    @Override
    public void dispose() {
        attrs = null;
        input = null;
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new DicomImageReadParam();
    }

    private void readMetadata() throws IOException {
        if (attrs != null) {
            return;
        }
        if (input == null) {
            throw new IllegalStateException("input not set");
        }
        DicomInputStream dis;
        if (input instanceof DicomInputStream) {
            dis = (DicomInputStream) input;
        } else {
            dis = new DicomInputStream(new ImageInputStreamAdapter((ImageInputStream) input));
        }
        dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
        Attributes ds = dis.readDataset();
        tsuid = dis.getTransferSyntax();
        rows = ds.getInt(Tag.Rows, 0);
        columns = ds.getInt(Tag.Columns, 0);
        samplesPerPixel = ds.getInt(Tag.SamplesPerPixel, 1);
        bitsAllocated = ds.getInt(Tag.BitsAllocated, 8);
        bitsStored = ds.getInt(Tag.BitsStored, bitsAllocated);
        highBit = ds.getInt(Tag.HighBit, bitsStored - 1);
        signed = ds.getInt(Tag.PixelRepresentation, 0) != 0;
        planar = ds.getInt(Tag.PlanarConfiguration, 0) != 0;
        frames = ds.getInt(Tag.NumberOfFrames, 1);
        photometric = ds.getString(Tag.PhotometricInterpretation, "MONOCHROME2");
        if (!ds.contains(Tag.PixelData)) {
            throw new IOException("no pixel data");
        }
        if (rows <= 0 || columns <= 0 || (bitsAllocated != 8 && bitsAllocated != 16)) {
            throw new IOException("unsupported image: rows=" + rows + " columns=" + columns + " bits allocated="
                    + bitsAllocated);
        }
        attrs = ds;
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        readMetadata();
        return frames;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        readMetadata();
        return columns;
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        readMetadata();
        return rows;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        readMetadata();
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(
                samplesPerPixel == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY)).iterator();
    }

    /**
     * Both metadata getters give null in this stub, whereas dcm4che3's reader gives the data set
     * as DicomMetaData.
     */
    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    private void checkIndex(int frame) throws IOException {
        readMetadata();
        if (frame < 0 || frame >= frames) {
            throw new IndexOutOfBoundsException("frame " + frame + " of " + frames);
        }
    }

    /** The stored pixel values of a frame (bits outside Bits Stored removed, signed values sign-extended). */
    @Override
    public Raster readRaster(int frame, ImageReadParam param) throws IOException {
        checkIndex(frame);
        int n = rows * columns * samplesPerPixel;
        int shift = highBit + 1 - bitsStored;
        int mask = bitsStored >= 32 ? -1 : (1 << bitsStored) - 1;
        int signBit = 1 << (bitsStored - 1);
        int dataType = bitsAllocated == 8 ? DataBuffer.TYPE_BYTE : signed ? DataBuffer.TYPE_SHORT : DataBuffer.TYPE_USHORT;
        WritableRaster raster = Raster.createInterleavedRaster(dataType, columns, rows, samplesPerPixel, null);
        DataBuffer db = raster.getDataBuffer();
        Object value = attrs.getValue(Tag.PixelData);
        if (value instanceof Fragments) {
            // Only JPEG baseline, extended and lossless frames decode here (FrameDecoder). Other
            // encapsulated syntaxes, such as RLE, JPEG-LS or JPEG 2000, end in an IOException,
            // while dcm4che3's reader decodes them with its codecs.
            BufferedImage img = FrameDecoder.decode(tsuid, FrameDecoder.frameBytes((Fragments) value, frame, frames));
            Raster src = img.getRaster();
            int[] row = new int[columns * samplesPerPixel];
            for (int y = 0; y < rows; y++) {
                src.getPixels(0, y, columns, 1, row);
                for (int x = 0; x < row.length; x++) {
                    db.setElem(y * row.length + x, stored(row[x], shift, mask, signBit));
                }
            }
            return raster;
        }
        int bytesPerSample = bitsAllocated / 8;
        int frameLength = n * bytesPerSample;
        byte[] b;
        boolean bigEndian = false;
        if (value instanceof BulkData) {
            BulkData bd = (BulkData) value;
            b = bd.readBytes((long) frame * frameLength, frameLength);
            bigEndian = bd.bigEndian();
        } else if (value instanceof byte[] && ((byte[]) value).length >= (long) (frame + 1) * frameLength) {
            b = new byte[frameLength];
            System.arraycopy((byte[]) value, frame * frameLength, b, 0, frameLength);
        } else {
            throw new IOException("pixel data too short for frame " + frame);
        }
        int planeLength = rows * columns;
        for (int i = 0; i < n; i++) {
            int v;
            if (bytesPerSample == 1) {
                v = b[i] & 0xFF;
            } else {
                int lo = b[2 * i] & 0xFF;
                int hi = b[2 * i + 1] & 0xFF;
                v = bigEndian ? lo << 8 | hi : hi << 8 | lo;
            }
            // planar configuration 1 (RRR..GGG..BBB..) to interleaved samples
            int dst = planar && samplesPerPixel > 1 ? (i % planeLength) * samplesPerPixel + i / planeLength : i;
            db.setElem(dst, stored(v, shift, mask, signBit));
        }
        return raster;
    }

    private int stored(int v, int shift, int mask, int signBit) {
        int s = (v >>> shift) & mask;
        if (signed && (s & signBit) != 0) {
            s |= ~mask;
        }
        return s;
    }

    /** The frame as 8-bit image after rescale and VOI window (colour images unchanged as RGB). */
    @Override
    public BufferedImage read(int frame, ImageReadParam param) throws IOException {
        Raster raster = readRaster(frame, param);
        // Colour samples are shifted down to 8 bits and taken as RGB whatever the Photometric
        // Interpretation, so native YBR pixel data is not converted, unlike dcm4che3's reader.
        if (samplesPerPixel == 3) {
            BufferedImage rgb = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[3];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    raster.getPixel(x, y, px);
                    int scale = bitsStored > 8 ? bitsStored - 8 : 0;
                    rgb.setRGB(x, y, (px[0] >> scale) << 16 | (px[1] >> scale) << 8 | (px[2] >> scale));
                }
            }
            return rgb;
        }
        double slope = frameDouble(frame, Tag.PixelValueTransformationSequence, Tag.RescaleSlope, 1);
        double intercept = frameDouble(frame, Tag.PixelValueTransformationSequence, Tag.RescaleIntercept, 0);

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int[] row = new int[columns];
        for (int y = 0; y < rows; y++) {
            raster.getSamples(0, y, columns, 1, 0, row);
            for (int v : row) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }

        double center;
        double width;
        // The param's presentation state is never read, so it has no effect here, unlike
        // dcm4che3's reader, which applies a presentation state given in the param.
        DicomImageReadParam dicomParam = param instanceof DicomImageReadParam ? (DicomImageReadParam) param : null;
        if (dicomParam != null && dicomParam.getWindowWidth() > 0) {
            center = dicomParam.getWindowCenter();
            width = dicomParam.getWindowWidth();
        } else if (frameDouble(frame, Tag.FrameVOILUTSequence, Tag.WindowWidth, 0) > 0) {
            center = frameDouble(frame, Tag.FrameVOILUTSequence, Tag.WindowCenter, 0);
            width = frameDouble(frame, Tag.FrameVOILUTSequence, Tag.WindowWidth, 0);
        } else {
            double lo = Math.min(min * slope + intercept, max * slope + intercept);
            double hi = Math.max(min * slope + intercept, max * slope + intercept);
            width = hi - lo + 1;
            center = (lo + hi + 1) / 2;
        }

        boolean invert = "MONOCHROME1".equals(photometric);
        int lutOffset = min;
        byte[] lut = new byte[max - min + 1];
        for (int v = min; v <= max; v++) {
            double x = v * slope + intercept;
            double y;
            if (width <= 1) {
                y = x < center - 0.5 ? 0 : 255;
            } else if (x <= center - 0.5 - (width - 1) / 2) {
                y = 0;
            } else if (x > center - 0.5 + (width - 1) / 2) {
                y = 255;
            } else {
                y = ((x - (center - 0.5)) / (width - 1) + 0.5) * 255;
            }
            // inverted before truncation, as dcmtk's dcm2pnm does
            lut[v - lutOffset] = (byte) (int) (invert ? 255 - y : y);
        }

        BufferedImage img = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
        byte[] dst = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < rows; y++) {
            raster.getSamples(0, y, columns, 1, 0, row);
            for (int x = 0; x < columns; x++) {
                dst[y * columns + x] = lut[row[x] - lutOffset];
            }
        }
        return img;
    }

    /**
     * A value for a frame: from the frame's item of the Per-frame Functional Groups, else the Shared
     * Functional Groups (in the given macro sequence), else the top level of the data set.
     */
    private double frameDouble(int frame, int macroSeqTag, int tag, double defVal) {
        Attributes perFrame = attrs.getNestedDataset(Tag.PerFrameFunctionalGroupsSequence, frame);
        Attributes shared = attrs.getNestedDataset(Tag.SharedFunctionalGroupsSequence);
        for (Attributes group : new Attributes[] {perFrame, shared}) {
            Attributes macro = group != null ? group.getNestedDataset(macroSeqTag) : null;
            if (macro != null && macro.containsValue(tag)) {
                return macro.getDouble(tag, defVal);
            }
        }
        return attrs.getDouble(tag, defVal);
    }

    /** Reads an ImageInputStream as InputStream. */
    private static final class ImageInputStreamAdapter extends InputStream {
        private final ImageInputStream iis;

        private ImageInputStreamAdapter(ImageInputStream iis) {
            this.iis = iis;
        }

        @Override
        public int read() throws IOException {
            return iis.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return iis.read(b, off, len);
        }
    }
}
