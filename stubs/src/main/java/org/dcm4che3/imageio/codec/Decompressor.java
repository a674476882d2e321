// Stands in for dcm4che3's org.dcm4che3.imageio.codec.Decompressor: replaces encapsulated (compressed)
// pixel data of a data set by native pixel data, where a decoder exists (see FrameDecoder).
package org.dcm4che3.imageio.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class Decompressor {

    private static final Logger LOG = Logger.getLogger(Decompressor.class.getName());

    /**
     * Decompresses the pixel data of attrs, encoded in the transfer syntax tsuid, in place.
     *
     * @return false if the pixel data is not encapsulated, the transfer syntax has no decoder here or
     *         decoding fails
     */
    public static boolean decompress(Attributes attrs, String tsuid) {
        if (!TransferSyntaxType.forUID(tsuid).isPixeldataEncapsulated() || !FrameDecoder.canDecode(tsuid)) {
            return false;
        }
        Object pd = attrs.getValue(Tag.PixelData);
        if (!(pd instanceof Fragments)) {
            return false;
        }
        Fragments frags = (Fragments) pd;
        int frames = attrs.getInt(Tag.NumberOfFrames, 1);
        int bitsAllocated = attrs.getInt(Tag.BitsAllocated, 8);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int bands = 1;
            for (int f = 0; f < frames; f++) {
                BufferedImage img = FrameDecoder.decode(tsuid, FrameDecoder.frameBytes(frags, f, frames));
                bands = img.getRaster().getNumBands();
                out.write(FrameDecoder.toNative(img.getRaster(), bitsAllocated));
            }
            attrs.setBytes(Tag.PixelData, bitsAllocated > 8 ? VR.OW : VR.OB, out.toByteArray());
            if (bands == 3) {
                // the JPEG readers convert YCbCr to RGB, interleaved
                attrs.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
                attrs.setInt(Tag.PlanarConfiguration, VR.US, 0);
            }
            return true;
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to decompress pixel data of transfer syntax " + tsuid, ex);
            return false;
        }
    }
}
