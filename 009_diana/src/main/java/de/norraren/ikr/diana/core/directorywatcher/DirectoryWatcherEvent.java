package de.norraren.ikr.diana.core.directorywatcher;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * The files a {@link DirectoryWatcher} found added and deleted since its previous event. The
 * first event of a watcher lists every file present as added.
 */
public class DirectoryWatcherEvent {

	private final Set<File> addedFileSet;
	private final Set<File> deletedFileSet;

	public DirectoryWatcherEvent(Set<File> addedFileSet, Set<File> deletedFileSet) {
		this.addedFileSet = Collections.unmodifiableSet(addedFileSet);
		this.deletedFileSet = Collections.unmodifiableSet(deletedFileSet);
	}

	public Set<File> getAddedFileSet() {
		return addedFileSet;
	}

	public Set<File> getDeletedFileSet() {
		return deletedFileSet;
	}
}
