package de.norraren.ikr.diana.core.directorywatcher;

/**
 * Receives the changes found by a {@link DirectoryWatcher}.
 */
@FunctionalInterface
public interface DirectoryWatcherListener {

	void directoryChanged(DirectoryWatcherEvent event);
}
