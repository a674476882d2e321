// Part of the stand-in for dcm4che3's org.dcm4che3.imageio.codec package: splits encapsulated pixel data
// into frames and decodes JPEG frames (baseline, extended, lossless) with the ImageIO JPEG readers on the
// class path (TwelveMonkeys imageio-jpeg decodes lossless). Other encodings cannot be decoded.
package org.dcm4che3.imageio.codec;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;

public final class FrameDecoder {

    private FrameDecoder() {
    }

    /** Whether frames of this transfer syntax can be decoded here. */
    public static boolean canDecode(String tsuid) {
        switch (TransferSyntaxType.forUID(tsuid)) {
            case JPEG_BASELINE:
            case JPEG_EXTENDED:
            case JPEG_LOSSLESS:
                return true;
            default:
                return false;
        }
    }

    /** The compressed bytes of one frame (fragment 0 is the basic offset table). */
    public static byte[] frameBytes(Fragments frags, int frame, int numberOfFrames) throws IOException {
        int n = frags.size() - 1;
        if (n <= 0) {
            throw new IOException("no fragments in encapsulated pixel data");
        }
        List<Integer> starts = new ArrayList<>();
        if (n == numberOfFrames) {
            for (int i = 1; i <= n; i++) {
                starts.add(i);
            }
        } else if (numberOfFrames == 1) {
            starts.add(1);
        } else {
            // a frame starts with the fragment that starts with a JPEG SOI marker
            for (int i = 1; i <= n; i++) {
                byte[] head = bytesOf(frags.get(i), 2);
                if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
                    starts.add(i);
                }
            }
        }
        if (frame < 0 || frame >= starts.size()) {
            throw new IOException("frame " + frame + " not found among " + n + " fragments");
        }
        int first = starts.get(frame);
        int end = frame + 1 < starts.size() ? starts.get(frame + 1) : n + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = first; i < end; i++) {
            out.write(bytesOf(frags.get(i), -1));
        }
        return out.toByteArray();
    }

    private static byte[] bytesOf(Object frag, int max) throws IOException {
        if (frag instanceof BulkData) {
            BulkData bd = (BulkData) frag;
            return max < 0 ? bd.readBytes() : bd.readBytes(0, Math.min(max, bd.length()));
        }
        return frag != null ? (byte[]) frag : new byte[0];
    }

    /** Decodes one compressed frame; the image holds gray (1 band) or RGB (3 bands) samples. */
    public static BufferedImage decode(String tsuid, byte[] data) throws IOException {
        if (!canDecode(tsuid)) {
            throw new IOException("no decoder for transfer syntax " + tsuid);
        }
        IOException failure = null;
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        while (readers.hasNext()) {
            ImageReader reader = readers.next();
            try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                reader.setInput(iis);
                return reader.read(0);
            } catch (IOException | RuntimeException ex) {
                failure = new IOException("JPEG reader " + reader.getClass().getName() + " failed", ex);
            } finally {
                reader.dispose();
            }
        }
        throw failure != null ? failure : new IOException("no JPEG reader available");
    }

    /** Native pixel data bytes (little endian) of a decoded frame. */
    public static byte[] toNative(Raster raster, int bitsAllocated) {
        int w = raster.getWidth();
        int h = raster.getHeight();
        int bands = raster.getNumBands();
        int bytes = bitsAllocated > 8 ? 2 : 1;
        byte[] out = new byte[w * h * bands * bytes];
        int[] px = new int[bands];
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raster.getPixel(x, y, px);
                for (int b = 0; b < bands; b++) {
                    out[i++] = (byte) px[b];
                    if (bytes == 2) {
                        out[i++] = (byte) (px[b] >> 8);
                    }
                }
            }
        }
        return out;
    }
}
