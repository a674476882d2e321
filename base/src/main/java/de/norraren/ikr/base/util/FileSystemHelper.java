package de.norraren.ikr.base.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File operations shared by the programs: output files, clean-up and checks.
 */
public class FileSystemHelper {

    private static final Logger LOG = Logger.getLogger(FileSystemHelper.class.getName());

    /**
     * What {@link #prepareOutputFile} does with a file that already exists.
     */
    public enum OverwritePolicy {
        /** An existing file is replaced. */
        ALWAYS,
        /** An existing file is replaced only if it is empty; otherwise writing is refused. */
        EMPTY
    }

    /**
     * Creates the directory with its parents if needed. Returns null if it cannot be created.
     */
    public static File initDirectory(String path) {
        File directory = new File(path);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOG.log(Level.SEVERE, "Cannot create directory {0}", directory);
            return null;
        }
        return directory;
    }

    /**
     * Makes the file ready to be written: creates its parent directory and removes an existing file
     * that the policy allows to replace.
     *
     * @throws FileAlreadyExistsException if the file exists and the policy forbids replacing it
     */
    public static void prepareOutputFile(File file, OverwritePolicy overwritePolicy) throws IOException {
        Path path = file.toPath();
        if (Files.exists(path)) {
            if (overwritePolicy == OverwritePolicy.EMPTY && !isEmptyRegularFile(file)) {
                throw new FileAlreadyExistsException(file.getPath(), null, "file exists and is not empty");
            }
            Files.delete(path);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
    }

    public static Instant getLastModified(File file) throws IOException {
        return Files.getLastModifiedTime(file.toPath()).toInstant();
    }

    /**
     * False if the file does not exist or is no regular file.
     */
    public static boolean isNonEmptyRegularFile(File file) throws IOException {
        return Files.isRegularFile(file.toPath()) && Files.size(file.toPath()) > 0;
    }

    /**
     * False if the file does not exist or is no regular file.
     */
    public static boolean isEmptyRegularFile(File file) throws IOException {
        return Files.isRegularFile(file.toPath()) && Files.size(file.toPath()) == 0;
    }

    /**
     * Deletes the given files; missing ones are skipped. A directory must be empty.
     */
    public static void deleteIfExists(File... files) throws IOException {
        for (File file : files) {
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Deletes the file or directory, with recursive set also a directory with its content.
     */
    public static void deleteIfExists(File file, boolean recursive) throws IOException {
        deleteIfExists(file, recursive, null);
    }

    /**
     * As {@link #deleteIfExists(File, boolean)}; onDeleted (if not null) runs after each deleted
     * file or directory, e.g. to report progress.
     */
    public static void deleteIfExists(File file, boolean recursive, Runnable onDeleted) throws IOException {
        if (recursive && Files.isDirectory(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteIfExists(child, true, onDeleted);
                }
            }
        }
        if (Files.deleteIfExists(file.toPath()) && onDeleted != null) {
            onDeleted.run();
        }
    }

    /**
     * Deletes the directory if it is empty. Returns true if it was deleted.
     */
    public static boolean deleteIfEmptyDirectory(File directory) throws IOException {
        if (!Files.isDirectory(directory.toPath())) {
            return false;
        }
        try {
            return Files.deleteIfExists(directory.toPath());
        } catch (DirectoryNotEmptyException ex) {
            return false;
        }
    }

    /**
     * Deletes a file derived from a source file (e.g. a thumbnail) if it is older than the source.
     */
    public static void deleteIfObsolete(File file, File source) throws IOException {
        if (file.exists() && source.exists() && getLastModified(file).isBefore(getLastModified(source))) {
            deleteIfExists(file);
        }
    }

}
