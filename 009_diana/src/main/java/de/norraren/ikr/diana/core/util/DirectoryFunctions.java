package de.norraren.ikr.diana.core.util;

import de.norraren.ikr.diana.gui.util.Dialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains common functions for handling result directories.
 */
public class DirectoryFunctions {

    private static final Logger LOG = Logger.getLogger(DirectoryFunctions.class.getName());

    /**
     * Every failure, including a platform without Desktop support, ends in an error dialog instead
     * of an exception.
     */
    public static void show(File dir) {
        // AWT's Desktop must not run on the JavaFX thread: with GTK both toolkits lock each other.
        new Thread(() -> {
            try {
                if (dir != null && dir.isDirectory()) {
                    Desktop.getDesktop().open(dir);
                } else {
                    Dialogs.showError("Fehler", "Kein Verzeichnis gefunden.");
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to show directory "+dir, ex);
                Dialogs.showError("Fehler", "Fehler beim Anzeigen des Verzeichnisses.");
            }
        }, "show directory").start();
    }

    /**
     * The content has to go first, because File.delete removes only empty directories. Failures
     * are not reported.
     */
    public static void delete(File base) {
        DirectoryFunctions.deleteContent(base);
        base.delete();
    }

    /**
     * Missing paths and plain files are ignored. base itself is kept.
     */
    public static void deleteContent(File base) {
        if(!base.exists()) { //check existence
            return;
        }
        if(!base.isDirectory()) { //check directory or file
            return;
        }

        File[] list = base.listFiles(); //get list of files/directories
        if (list == null) { //directory could not be read
            return;
        }

        for (File file : list) {
            if (file.isDirectory()) { //check dir or file
                deleteContent(file); //recursive call
            }
            // Subdirectories were emptied just above, which lets delete remove them.
            file.delete(); //delete dir/file
        }
    }
    
    /**
     * Works bottom-up, so a directory holding only empty directories is removed as well. base
     * itself is never deleted.
     */
    public static void deleteEmptyDirectories(File base) {
        if(!base.exists()) { //check existence
            return;
        }
        if(!base.isDirectory()) { //check directory or file
            return;
        }

        File[] list = base.listFiles(); //get list of files/directories
        if (list == null) { //directory could not be read
            return;
        }

        for (File file : list) {
            if (file.isDirectory()) { //check dir or file
                deleteEmptyDirectories(file); //recursive call
                File[] rest = file.listFiles();
                if(rest != null && rest.length == 0) {
                    file.delete(); //delete dir/file
                }
            }
        }
    }
}
