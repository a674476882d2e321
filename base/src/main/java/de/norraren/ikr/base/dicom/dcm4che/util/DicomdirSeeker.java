/*
 * Finds DICOMDIR index files among the given files and directories and turns each directory record
 * that references a file into a SimpleDicomObject, taking the UIDs from the record rather than
 * from the referenced file. searchDicom sets the static dicomDirFile and dicomDirReader for each
 * DICOMDIR before calling scan, which reads both. scan therefore only works after searchDicom has
 * set them, and all calls share them. Records are walked depth first: a record, then its lower
 * records, then its next sibling.
 */
package de.norraren.ikr.base.dicom.dcm4che.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.media.DicomDirReader;

public class DicomdirSeeker {

    private static final Logger LOG = Logger.getLogger(DicomdirSeeker.class.getName());
    private static DicomDirReader dicomDirReader;
    private static File dicomDirFile;
    
    public static List<SimpleDicomObject> searchDicom(List<File> scanFilesOrDirs) {
        List<SimpleDicomObject> simpleDicomObjects = new ArrayList<>();
        for (File file : scanFilesOrDirs) {
            if (file.isDirectory()) {
                dicomDirFile = new File(file.getAbsolutePath() + File.separator + "DICOMDIR");
            } else {
                dicomDirFile = file;
            }
            // A directory contributes its child named DICOMDIR, and a plain file is used only when
            // its own name is exactly DICOMDIR. Anything else, including a missing file, is
            // skipped without a log entry.
            if (dicomDirFile.exists() && dicomDirFile.getName().equals("DICOMDIR")) {
                LOG.log(Level.INFO, "Reading DICOMDIR {0}", dicomDirFile);
                try {
                    dicomDirReader = new DicomDirReader(dicomDirFile);
                    scan(dicomDirReader.readFirstRootDirectoryRecord(), simpleDicomObjects);
                } catch (IOException e) {
                    // A failing DICOMDIR is logged and skipped, but objects already added from it
                    // stay in the list.
                    LOG.log(Level.SEVERE, null, e);
                }
            }
        }
        // Orders the results by file path through SimpleDicomObject.compareTo.
        Collections.sort(simpleDicomObjects);
        return simpleDicomObjects;
    }

    protected static void scan(Attributes record, List<SimpleDicomObject> simpleDicomObjects) throws IOException {
        while (record != null) {
            if (record.contains(Tag.ReferencedFileID)) {
                File file = null;
                String filestring = dicomDirFile.getParent();
                String[] values = record != null ? record.getStrings(Tag.ReferencedFileID) : null;
                if (values != null) {
                    for(String value : values) {
                       // Each ReferencedFileID component is appended to the DICOMDIR's parent
                       // directory. For example, /media/DICOMDIR with the values IMAGES and IM0001
                       // gives /media/IMAGES/IM0001.
                       filestring += File.separator + value;
                    }
                    file = new File(filestring);
                }
                File mediaDir = dicomDirFile.getAbsoluteFile().getParentFile();
                // Both paths are canonicalised before Path.startsWith compares whole components.
                // So /media/../x resolves to /x and is skipped, and /media2/x does not count as
                // inside /media.
                if (file != null && mediaDir != null && !isInside(mediaDir, file)) {
                    LOG.log(Level.WARNING, "skipping DICOMDIR record referencing a file outside of {0}: {1}", new Object[]{mediaDir, file});
                } else {
                    String sopc = record != null ? record.getString(Tag.ReferencedSOPClassUIDInFile) : null;
                    String sopi = record != null ? record.getString(Tag.ReferencedSOPInstanceUIDInFile) : null;
                    String ts = record != null ? record.getString(Tag.ReferencedTransferSyntaxUIDInFile) : null;
                    simpleDicomObjects.add(new SimpleDicomObject(file, sopc, sopi, ts));
                }
            }
            scan(dicomDirReader.readLowerDirectoryRecord(record), simpleDicomObjects);
            record = dicomDirReader.readNextDirectoryRecord(record);
        }
    }

    private static boolean isInside(File baseDir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

}
