package de.norraren.ikr.base.dicom.attributes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.imageio.codec.Transcoder;
import org.dcm4che3.imageio.codec.TransferSyntaxType;
import org.dcm4che3.io.DicomEncodingOptions;

/**
 * Checks for and removes encapsulated (compressed) pixel data in DICOM files.
 */
public class Compression {

    /**
     * Checks whether a given DICOM file is compressed, i.e. whether the
     * pixel data of its transfer syntax is encapsulated.
     *
     * @param dicomFile The path of the DICOM file.
     * @return True if the DICOM file is compressed.
     * @throws IOException If the transfer syntax cannot be read.
     */
    public static boolean isCompressed(Path dicomFile) throws IOException {
        Attributes fmi = AttrsUtils.loadFileMetaInformation(dicomFile);
        String tuid = fmi.getString(Tag.TransferSyntaxUID);
        // A file meta group without a TransferSyntaxUID cannot be classified, so it is reported
        // rather than guessed.
        if (tuid == null) {
            throw new IOException("Cannot read TransferSyntaxUID from "+dicomFile);
        }
        return isCompressed(tuid);
    }

    /**
     * Checks whether a given transfer syntax UID is a compressed one, i.e.
     * whether its pixel data is encapsulated.
     *
     * @param tuid Transfer syntax UID.
     * @return True if the DICOM file is compressed.
     */
    public static boolean isCompressed(String tuid) {
        TransferSyntaxType tst = TransferSyntaxType.forUID(tuid);
        return tst.isPixeldataEncapsulated();
    }

    /**
     * Decompresses a compressed DICOM file.
     *
     * @param srcFile   Path to the DICOM file.
     * @param destFile  Path of the destination DICOM file.
     * @throws IOException If something went wrong.
     */
    public static void decompress(Path srcFile, Path destFile) throws IOException {
        try {
            try (InputStream in = Files.newInputStream(srcFile, StandardOpenOption.READ);
                 Transcoder transcoder = new Transcoder(in)) {
                // The output gets a freshly built file meta group instead of the source's, so its
                // TransferSyntaxUID names the new syntax.
                transcoder.setIncludeFileMetaInformation(true);
                transcoder.setRetainFileMetaInformation(false);
                transcoder.setEncodingOptions(DicomEncodingOptions.DEFAULT);
                // Explicit VR Little Endian is a native, unencapsulated syntax, so transcoding to
                // it decompresses the pixel data.
                transcoder.setDestinationTransferSyntax(UID.ExplicitVRLittleEndian);
                transcoder.transcode((t, dataset) -> Files.newOutputStream(destFile,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING));
            }
        } catch (IOException | RuntimeException ex) {
            // Any failure may leave a partly written destination, so it is deleted to ensure no
            // truncated DICOM file remains.
            if (Files.exists(destFile)) { // remove corrupt file
                Files.delete(destFile);
            }
            // Runtime exceptions from the codec are wrapped so callers only need to handle
            // IOException.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }
    }

}
