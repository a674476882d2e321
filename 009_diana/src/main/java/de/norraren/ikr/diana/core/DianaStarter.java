package de.norraren.ikr.diana.core;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.util.FileLockFunctions;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Preloader;
import javafx.stage.Stage;

/**
 * Base class for starter classes.
 *
 */
public abstract class DianaStarter {

	private static final Logger LOG = Logger.getLogger(DianaStarter.class.getName());

	private static DianaStarter instance = null;

	protected final DIANAConfig config;
	private final DIANA diana;
	private FileLock lock;

	/**
	 * Initializes the starter class. This may only be executed once when the
	 * program is started.
	 */
	public DianaStarter(DIANA diana) {
		// A second starter in the same JVM throws here, before any field of it is set.
		if (instance != null) {
			throw new RuntimeException("Only one DianaStarter instance is allowed.");
		}
		instance = this;
		this.diana = diana;
		this.config = DIANAConfigFactory.getInstance().getConfig();
	}

	/**
	 * Start the program.
	 */
	public abstract void start(Stage stage);

	/**
	 * Try to acquire a lock for a directory. The directory may not exist
	 * beforehand.
	 *
	 * @param baseDir the absolute path to the directory to be locked
	 * @return true if the lock was successfully locked, false if there was an
	 * error or the directory is already locked
	 */
	protected boolean acquireLock(File baseDir) {
		if (baseDir == null) {
			LOG.log(Level.WARNING, "Cannot acquire lock for NULL base dir.");
			return false;
		}
		if (!baseDir.exists()) {
			// The result of mkdirs is ignored. The isDirectory check below catches both a failed
			// creation and an existing plain file.
			baseDir.mkdirs();
		}
		if (!baseDir.isDirectory()) {
			LOG.log(Level.WARNING, "Failed to create base dir, cannot acquire lock: {0}", baseDir.getAbsolutePath());
			return false;
		}

		// The lock is cleared first so the return value and releaseLock reflect only this attempt.
		lock = null;
		try {
			lock = FileLockFunctions.tryToLockDir(baseDir);
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "An error occured while trying to lock base dir " + baseDir.getAbsolutePath(), ex);
		}

		// A null lock, which means it is already held, and an exception both give false.
		return lock != null;
	}

	/**
	 * Try to release the lock of the base dir.
	 *
	 * @return true if the lock was successfully released, false if there was an
	 * error or no lock was held
	 */
	protected boolean releaseLock() {
		try {
			// Returns false both when nothing was locked and when the lock was already released or
			// its channel closed.
			if (lock == null || !lock.isValid()) {
				return false;
			}
			lock.release();
			return true;
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "An error occured while trying to unlock base dir.", ex);
			return false;
		}
	}

	/**
	 * Notify a {@link Preloader} about the application state. This is simply a
	 * convenience function that shortens the code and prevents crashes when the
	 * application is not started with a preloader.
	 *
	 * @param info the notification info
	 */
	protected void notifyPreloader(Preloader.PreloaderNotification info) {
		try {
			// A RuntimeException, for example when there is no preloader, is only logged so that
			// startup continues.
			diana.notifyPreloader(info);
		} catch (final RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to notify preloader.", ex);
		}
	}

}
