package de.norraren.ikr.xpipe.client;

import java.io.File;
import java.io.FilenameFilter;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 *
 * Save temporary dicom files
 */
public class DicomTempFileManager {

    private final File tempDirectory;

    /**
     * Constructor
     *
     * @param tempDirectory dicom temp directory
     */
    public DicomTempFileManager(File tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    /**
     * Get a temporary dicom file
     *
     * @param UID an Unique ID
     * @return a temporary dicom file
     */
    public File getTempDicomFile(String UID) {
        // Every request first deletes stale temp files from the directory.
        cleanOldTempFiles();

        // The UID goes into the file name unchanged.
        return new File(tempDirectory.getAbsolutePath() + File.separator + "temp_" + UID + ".dcm");
    }

    /**
     * delete old temp files
     */
    private void cleanOldTempFiles() {
        // Only plain files whose names start with temp_ are considered, so directories and other
        // files stay.
        FilenameFilter filter = (File dir, String name) -> name.startsWith("temp_");
        File[] tempfiles = tempDirectory.listFiles(filter);
        if (tempfiles == null) {
            return;
        }

        for (File file : tempfiles) {
            if (!file.isDirectory()) {
                Integer days = 1;
                // DAYS.between counts whole 24-hour periods, so a file is deleted once it was last
                // modified at least 24 hours ago.
                if (ChronoUnit.DAYS.between(Instant.ofEpochMilli(file.lastModified()), Instant.now()) >= days) {
                    file.delete();
                }
            }
        }
    }

}
