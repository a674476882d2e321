package de.norraren.ikr.diana.core.upgrade;

import de.norraren.ikr.base.util.ProgramVersion;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upgrader module upgrading an existing DIANA program to version 8.2.
 * <p>
 * - Deletes obsolete protector files, if they exist
 */
public class UpgradeTo082 implements UpgraderModule {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(UpgradeTo082.class.getName());

    @Override
    public ProgramVersion getTargetVersion() {
        return ProgramVersion.valueOf(8, 2);
    }

    @Override
    public void upgrade(File programDirectory) {
        LOG.log(Level.INFO, "Deleting obsolete protector files...");
        // This is the Images directory that the 8.0 upgrade creates under the program directory.
        File imagesDir = new File(programDirectory, "Images");
        if (imagesDir.exists()) { // If the images dir exists
            // Every subdirectory counts as a date directory here, with no eight-digit name check
            // as in the 8.0 upgrade, and only one level is searched.
            File[] dateDirs = imagesDir.listFiles(file -> file.isDirectory()); // Find date dirs
            if (dateDirs != null && dateDirs.length > 0) { // If there are any
                for (File dateDir : dateDirs) { // For all date dirs
                    // Matches names ending in "-protectors.txt", e.g. "1.2.3-protectors.txt".
                    File[] protectorFiles = dateDir.listFiles(file -> file.isFile() &&
                            file.getName().endsWith("-protectors.txt")); //  Find protector files
                    // If there are any
                    if (protectorFiles != null && protectorFiles.length > 0) {
                        for (File protectorFile : protectorFiles) {
                            if (protectorFile.delete()) { // Actually try to delete each of them
                                LOG.log(Level.INFO, "Successfully deleted obsolete protector file {0}", protectorFile);
                            } else {
                                // A failed delete is only logged, at INFO level, and the loop
                                // continues.
                                LOG.log(Level.INFO, "Failed to delete obsolete protector file {0}", protectorFile);
                            }
                        }
                    } else {
                        LOG.log(Level.INFO, "No existing protector files found in {0}", dateDir);
                    }
                }
            } else {
                LOG.log(Level.INFO, "No existing date directories found in {0}", imagesDir);
            }
        } else {
            LOG.log(Level.INFO, "No existing images directory found ({0})", imagesDir);
        }
        LOG.log(Level.INFO, "Finished deleting obsolete protector files.");
    }
}
