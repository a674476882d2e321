package de.norraren.ikr.diana.core.directorywatcher;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * The files a {@link DirectoryWatcher} found added and deleted since its previous event. The
 * first event of a watcher lists every file present as added.
 */
public class DirectoryWatcherEvent {

	private final DirectoryWatcher source;
	private final Set<File> addedFileSet;
	private final Set<File> deletedFileSet;

	public DirectoryWatcherEvent(DirectoryWatcher source, Set<File> addedFileSet, Set<File> deletedFileSet) {
		this.source = source;
		this.addedFileSet = Collections.unmodifiableSet(addedFileSet);
		this.deletedFileSet = Collections.unmodifiableSet(deletedFileSet);
	}

	public DirectoryWatcher getSource() {
		return source;
	}

	public Set<File> getAddedFileSet() {
		return addedFileSet;
	}

	public Set<File> getDeletedFileSet() {
		return deletedFileSet;
	}
}
