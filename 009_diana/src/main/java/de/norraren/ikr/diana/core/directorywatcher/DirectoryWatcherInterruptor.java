package de.norraren.ikr.diana.core.directorywatcher;

/**
 * Lets a {@link DirectoryWatcher} hold back its events while other work on the watched files is
 * running.
 */
public interface DirectoryWatcherInterruptor {

	/**
	 * @return true if the watcher should not report changes now
	 */
	Boolean shouldInterrupt();
}
