/*
 * Tells whether a DICOM file's pixel data is stored encapsulated, judged from the transfer syntax
 * UID in its file meta information, and rewrites a file into Explicit VR Little Endian. The
 * file-based check reads only the meta information through AttrsUtils, then delegates to the
 * string overload.
 */
package de.norraren.ikr.base.dicom.dcm4che.attributes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.imageio.codec.Transcoder;
import org.dcm4che3.imageio.codec.TransferSyntaxType;
import org.dcm4che3.io.DicomEncodingOptions;

public class Compression {

    public static boolean isCompressed(File dicomFile) throws IOException {
        Attributes fmi = AttrsUtils.loadFileMetaInformation(dicomFile);

        var tuid = fmi.getString(Tag.TransferSyntaxUID);
        if (tuid == null) {
            throw new IOException("Cannot read TransferSyntaxUID from " + dicomFile);
        }
        return isCompressed(tuid);
    }

    public static boolean isCompressed(String tuid) {
        var tst = TransferSyntaxType.forUID(tuid);
        return tst.isPixeldataEncapsulated();
    }

    /**
     * Any IOException or RuntimeException deletes the partially written destination and is
     * rethrown as an IOException, with runtime errors wrapped.
     */
    public static void decompress(File srcFile, File destFile) throws IOException {
        try (Transcoder transcoder = new Transcoder(srcFile)) {
            transcoder.setIncludeFileMetaInformation(true);
            transcoder.setRetainFileMetaInformation(false);
            transcoder.setEncodingOptions(DicomEncodingOptions.DEFAULT);
            transcoder.setDestinationTransferSyntax(UID.ExplicitVRLittleEndian);
            // The destination stream is opened only when the transcoder requests output, so a
            // failure before that point leaves no file behind.
            transcoder.transcode((transcoder2, dataset) -> new FileOutputStream(destFile));

        } catch (IOException | RuntimeException ex) {
            if (destFile.exists()) {
                // remove the partially written output
                destFile.delete();
            }

            if (ex instanceof IOException) {
                throw ex;
            } else {
                throw new IOException(ex);
            }
        }
    }
}
