package de.norraren.ikr.base.dicom.dcm4che.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;

/**
 * Finds DICOM files by probing file contents, not file names.
 */
public class DicomFileSeeker {

    private static final Logger LOG = Logger.getLogger(DicomFileSeeker.class.getName());

    /**
     * Searches the given files and directories (recursively) for DICOM files.
     *
     * @param scanFilesOrDirs to look for DICOM objects
     * @param excludeDicomdirs whether DICOMDIR files are skipped
     * @param excludeNonImages whether files without pixel data are skipped
     * @return a list of the found DICOM objects
     */
    public static List<SimpleDicomObject> searchDicom(List<File> scanFilesOrDirs, Boolean excludeDicomdirs, Boolean excludeNonImages) {
        return searchDicom(scanFilesOrDirs, excludeDicomdirs, excludeNonImages, null, null);
    }

    /**
     * Searches the given files and directories (recursively) for DICOM files,
     * optionally restricted to the given SOP Class and TransferSyntax UIDs.
     *
     * @param scanFilesOrDirs to look for DICOM objects
     * @param excludeDicomdirs whether DICOMDIR files are skipped
     * @param excludeNonImages whether files without pixel data are skipped
     * @param sopClassUids accepted SOP Class UIDs, null or empty for all
     * @param transferSyntaxUids accepted TransferSyntax UIDs, null or empty for all
     * @return a list of the found DICOM objects
     */
    public static List<SimpleDicomObject> searchDicom(List<File> scanFilesOrDirs, Boolean excludeDicomdirs, Boolean excludeNonImages, List<String> sopClassUids, List<String> transferSyntaxUids) {
        List<SimpleDicomObject> simpleDicomObjects = new ArrayList<>();
        // Entries that are neither a file nor a directory, such as missing paths, are ignored.
        for (File file : scanFilesOrDirs) {
            if (file.isFile()) {
                try (DicomInputStream dis = new DicomInputStream(file)) {
                    // Bulk data is skipped so that large pixel data is not loaded just to read the
                    // UIDs.
                    dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
                    Attributes fmi = dis.readFileMetaInformation();
                    // A one-element array is used because the lambda can only capture
                    // effectively final variables.
                    final boolean[] foundPixelData = new boolean[]{false};
                    boolean datasetRead = false;
                    // For files without complete file meta information, the dataset is read up to
                    // the pixel data and meta information is derived from it, using the transfer
                    // syntax the stream detected.
                    if (fmi == null || !fmi.containsValue(Tag.MediaStorageSOPClassUID) || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID) || !fmi.containsValue(Tag.TransferSyntaxUID)) {
                        Attributes attrs = dis.readDataset(input -> {
                            // stop reading once Tag.PixelData or any later tag is reached
                            if (Integer.compareUnsigned(input.tag(), Tag.PixelData) >= 0) {
                                foundPixelData[0] = true;
                                return true;
                            }
                            return false;
                        });
                        datasetRead = true;
                        fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
                    }
                    String sopc = fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID) : null;
                    String sopi = fmi != null ? fmi.getString(Tag.MediaStorageSOPInstanceUID) : null;
                    String ts = fmi != null ? fmi.getString(Tag.TransferSyntaxUID) : null;
                    // excludeDicomdirs and excludeNonImages are unboxed here, so they must be
                    // non-null. A missing or blank SOP Class counts as a DICOMDIR.
                    if (excludeDicomdirs && (sopc == null || sopc.trim().isEmpty() || UID.MediaStorageDirectoryStorage.equals(sopc))) {
                        continue;
                    }
                    if (excludeNonImages) {
                        if (!datasetRead) {
                            dis.readDataset(input -> {
                                // stop reading once Tag.PixelData or any later tag is reached
                                if (Integer.compareUnsigned(input.tag(), Tag.PixelData) >= 0) {
                                    foundPixelData[0] = true;
                                    return true;
                                }
                                return false;
                            });
                        }
                        if (!foundPixelData[0]) {
                            continue;
                        }
                    }
                    // A null or empty filter accepts everything. With an active filter, files
                    // without a SOP Class UID are dropped.
                    if (sopClassUids != null && !sopClassUids.isEmpty() && (sopc == null || sopc.trim().isEmpty() || !sopClassUids.contains(sopc))) {
                        continue;
                    }
                    if (transferSyntaxUids != null && !transferSyntaxUids.isEmpty() && (ts == null || ts.trim().isEmpty() || !transferSyntaxUids.contains(ts))) {
                        continue;
                    }
                    // Only files with all three UIDs are returned.
                    if (sopc != null && sopi != null && ts != null) {
                        LOG.log(Level.INFO, "adding DICOM file: {0}", file);
                        simpleDicomObjects.add(new SimpleDicomObject(file, sopc, sopi, ts));
                    } else {
                        LOG.log(Level.WARNING, "failed to add DICOM file due to missing uids: {0}", file);
                    }
                } catch (IOException | RuntimeException ex) {
                    // Unreadable or non-DICOM files are logged at FINE only, and the search
                    // continues with the next entry.
                    LOG.log(Level.FINE, "error while trying to probe file " + file, ex);
                }
            } else if (file.isDirectory()) {
                // listFiles returns null on an I/O or permission error. Recursion goes one level
                // deeper for each directory level.
                File[] children = file.listFiles();
                if (children != null) {
                    if (children.length > 0) {
                        simpleDicomObjects.addAll(searchDicom(Arrays.asList(children), excludeDicomdirs, excludeNonImages, sopClassUids, transferSyntaxUids));
                    }
                } else {
                    LOG.log(Level.WARNING, "failed to read contents of directory {0} while searching for DICOM files", file);
                }
            }
        }
        return simpleDicomObjects;
    }

    /**
     * Searches the given files and directories (recursively) for DICOM images (no DICOMDIRs, only
     * objects with pixel data).
     *
     * @param scanFilesOrDirs to look for DICOM images
     * @return the found image files
     */
    public static List<File> searchImages(List<File> scanFilesOrDirs) {
        return searchImages(scanFilesOrDirs, null, null);
    }

    /**
     * Searches the given files and directories (recursively) for DICOM images (no DICOMDIRs, only
     * objects with pixel data) of the given SOP Class and TransferSyntax UIDs.
     *
     * @param scanFilesOrDirs to look for DICOM images
     * @param sopClassUids accepted SOP Class UIDs, null or empty for all
     * @param transferSyntaxUids accepted TransferSyntax UIDs, null or empty for all
     * @return the found image files
     */
    public static List<File> searchImages(List<File> scanFilesOrDirs, List<String> sopClassUids, List<String> transferSyntaxUids) {
        List<File> files = new ArrayList<>();
        for (SimpleDicomObject simpleDicomObject : searchDicom(scanFilesOrDirs, true, true, sopClassUids, transferSyntaxUids)) {
            files.add(simpleDicomObject.getDicomFile());
        }
        return files;
    }
}
