/*
 * Marks a directory as in use through an OS file lock on a file named "lockfile" inside it. The
 * tryToLock methods return a held lock, or null when another holder has it. The isLocked methods
 * take and drop a lock only to probe.
 */
package de.norraren.ikr.diana.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Contains functions for locking and checking of locks for files/directories.
 */
public class FileLockFunctions {

    public static FileLock tryToLockDir(File dir) throws IOException {
        if (dir == null) {
            throw new IOException("Cannot lock NULL directory.");
        }
        File lockFile = new File(dir, "lockfile");
        return tryToLockFile(lockFile);
    }

    public static FileLock tryToLockFile(File file) throws IOException {
        if (file == null) {
            throw new IOException("Cannot lock NULL file.");
        }
        // Opening a FileOutputStream creates or truncates the file. The stream stays open because
        // closing its channel would release the returned lock, so the caller owns that channel
        // through the lock.
        FileOutputStream fos = new FileOutputStream(file);
        FileChannel fc = fos.getChannel();
        FileLock lock;
        try {
            lock = fc.tryLock();
        } catch (IOException | RuntimeException e) {
            try {
                fos.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
        // A null lock means the lock is held elsewhere, so the stream is closed here and null is
        // returned.
        if (lock == null) {
            fos.close();
        }
        return lock;
    }

    public static boolean isLockedDir(File dir) throws IOException {
        if (dir == null) {
            throw new IOException("Cannot lock NULL directory.");
        }
        File lockFile = new File(dir, "lockfile");
        return isLockedFile(lockFile);
    }

    public static boolean isLockedFile(File file) throws IOException {
        if (file == null) {
            throw new IOException("Cannot lock NULL file.");
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            FileChannel fc = fos.getChannel();
            // The probe lock is released when the try-with-resources closes the stream. A true
            // result only describes the moment of the call.
            FileLock lock = fc.tryLock();
            return (lock==null);
        }
    }
}
