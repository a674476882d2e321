package de.norraren.ikr.base.dicom.dcm4che.attributes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.emf.MultiframeExtractor;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Utility class for splitting DICOM multiframe images to separate file for each frame.
 * 
 */
public class MultiframePixelData
{
    /** Reference to the DICOM standard dictionary. */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();

    /**
     * Splits a DICOM multiframe file into a file for each frame.
     * 
     * @param multiframeFile input multi-frame DICOM file.
     * @param outputFileGenerator factory method for the single frame destination file name.
     * @param decompress set to true to decompress the file during splitting. It set to false, the files will not be decompressed.
     * @return list of all written single frame files.
     * 
     * @throws IOException if any file operation fails.
     */
    public static List<File> split(File multiframeFile, BiFunction<File, Integer, File> outputFileGenerator, boolean decompress) throws IOException
    {
        // Runtime failures, including those from outputFileGenerator and the extractor, surface as
        // IOException. Frames already moved to their destinations stay on disk when a later frame
        // fails.
        try (DicomInputStream dis = new DicomInputStream(multiframeFile))
        {
            // Bulk data such as pixel data is kept as a URI into the source file rather than
            // loaded into memory, so the source file must stay in place while frames are written.
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);

            // read all attributes
            Attributes fullAttrs = dis.readDataset();

            if (fullAttrs == null)
            {
                throw new IOException("cannot read DICOM attributes from " + multiframeFile);
            }

            // replace this SOP class UID with the enhanced CT image storage SOP class UID
            if ("1.2.840.10008.5.1.4.1.1.13.1.3".equals(fullAttrs.getString(0x00080016)))
            {
                // Done on fullAttrs before the loop, so every frame extracted from it sees the
                // replaced value.
                fullAttrs.setString(0x00080016, DICT.vrOf(0x00080016), "1.2.840.10008.5.1.4.1.1.2.1");
            }

            // read file meta information
            Attributes fmi = dis.getFileMetaInformation();

            if (fmi == null)
            {
                throw new IOException("cannot read file meta information from " + multiframeFile);
            }

            // get transfer syntax
            String tsuid = fmi.getString(Tag.TransferSyntaxUID);

            if (tsuid == null)
            {
                throw new IOException("cannot read transfer syntax uid from " + multiframeFile);
            }

            // check if the given file is compressed
            boolean isCompressed = Compression.isCompressed(tsuid);

            // list of written frame files
            List<File> frameFiles = new ArrayList<>();

            // get number of frames
            final int numberOfFrames = fullAttrs.getInt(Tag.NumberOfFrames, 0);

            // create the extractor (it is reusable)
            MultiframeExtractor extractor = new MultiframeExtractor();

            // iterate over all frames
            for (int idx = 0; idx < numberOfFrames; idx++)
            {
                // create destination file for the one-frame DICOM file
                Path frameFile = outputFileGenerator.apply(multiframeFile, idx).toPath();
                // Temporary files are created next to the destination, so the final move stays
                // within one directory.
                Path baseDir = frameFile.toAbsolutePath().getParent();

                // write one-frame DICOM file to temporary file
                Path tempFileSplit = Files.createTempFile(baseDir, "SPLIT_", null);
                Path tempFileDecomp = null;
                // This is only a fallback if the JVM exits before the finally block runs.
                tempFileSplit.toFile().deleteOnExit();

                // Files.move is called without REPLACE_EXISTING, so an existing destination file
                // makes the frame fail. frameFiles.add(idx, ...) is valid because idx always
                // equals the current list size.
                try
                {
                    // read frame
                    Attributes frameAttrs = extractor.extract(fullAttrs, idx);

                    // write attributes to file
                    try (DicomOutputStream dos = new DicomOutputStream(Files.newOutputStream(tempFileSplit, StandardOpenOption.CREATE, StandardOpenOption.WRITE), UID.ExplicitVRLittleEndian))
                    {
                        // The meta information records the source transfer syntax, which is what
                        // the decompression check below relies on.
                        dos.writeDataset(frameAttrs.createFileMetaInformation(tsuid), frameAttrs);
                    }

                    // check if we should deompress frames (and if the read data is not already decompressed)
                    if (isCompressed && decompress)
                    {
                        // create a temporary file for uncompressed dicom image
                        tempFileDecomp = Files.createTempFile(baseDir, "DECOMPRESS_", null);
                        tempFileDecomp.toFile().deleteOnExit();

                        // de-compress frame file
                        Compression.decompress(tempFileSplit.toFile(), tempFileDecomp.toFile());
                    }

                    // get file to be moved to destination
                    Path tempFile = tempFileDecomp != null ? tempFileDecomp : tempFileSplit;

                    // move temporary file to destination file
                    Files.move(tempFile, frameFile);

                    // add frame file to list of destination files
                    frameFiles.add(idx, frameFile.toFile());
                }
                finally
                {
                    // After a successful move the temporary name no longer exists, so this only
                    // removes leftovers from a failed frame.
                    if (tempFileSplit != null)
                    {
                        // delete all temporary files
                        Files.deleteIfExists(tempFileSplit);
                    }

                    if (tempFileDecomp != null)
                    {
                        // delete all temporary files
                        Files.deleteIfExists(tempFileDecomp);
                    }
                }
            }

            // Ordered by frame index. The list is empty when NumberOfFrames is absent, because it
            // defaults to 0.
            return frameFiles;
        }
        catch (RuntimeException ex)
        {
            // treat runtime exceptions as IOException
            throw new IOException(ex);
        }
    }
}
