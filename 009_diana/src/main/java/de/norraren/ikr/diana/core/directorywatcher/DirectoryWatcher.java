package de.norraren.ikr.diana.core.directorywatcher;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the files below a root directory by scanning it periodically. Directories are entered
 * and files are reported only if the filter accepts them. The first scan reports every file
 * present; later scans report the files added and deleted since the last reported scan. While an
 * interruptor asks for it, changes are held back and reported by a later scan.
 */
public class DirectoryWatcher {

	private static final Logger LOG = Logger.getLogger(DirectoryWatcher.class.getName());

	private static final long SCAN_INTERVAL_MS = 1000;

	private final File rootFile;
	private final List<DirectoryWatcherListener> listeners = new CopyOnWriteArrayList<>();
	private final List<DirectoryWatcherInterruptor> interruptors = new CopyOnWriteArrayList<>();
	private volatile FileFilter filter = (File f) -> true;
	private volatile Thread thread;

	public DirectoryWatcher(File rootFile) {
		this.rootFile = rootFile;
	}

	public File getRootFile() {
		return rootFile;
	}

	public void addDirectoryWatcherListener(DirectoryWatcherListener listener) {
		listeners.add(listener);
	}

	public void addDirectoryWatcherInterruptor(DirectoryWatcherInterruptor interruptor) {
		interruptors.add(interruptor);
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	/**
	 * Starts watching in a background thread.
	 */
	public synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(this::run, "DirectoryWatcher " + rootFile);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops watching. No event is reported after this returns.
	 */
	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void run() {
		Thread self = Thread.currentThread();
		Set<File> known = null;
		while (thread == self) {
			try {
				Set<File> current = new HashSet<>();
				scan(rootFile, current);
				if (known == null || !current.equals(known)) {
					if (!isInterrupted()) {
						Set<File> added = new HashSet<>(current);
						Set<File> deleted = new HashSet<>();
						if (known != null) {
							added.removeAll(known);
							deleted.addAll(known);
							deleted.removeAll(current);
						}
						known = current;
						fire(new DirectoryWatcherEvent(added, deleted));
					}
				}
			} catch (RuntimeException ex) {
				LOG.log(Level.WARNING, "Error while watching directory " + rootFile, ex);
			}
			try {
				Thread.sleep(SCAN_INTERVAL_MS);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void scan(File dir, Set<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (!filter.accept(child)) {
				continue;
			}
			if (child.isDirectory()) {
				scan(child, files);
			} else if (child.isFile()) {
				files.add(child);
			}
		}
	}

	private boolean isInterrupted() {
		for (DirectoryWatcherInterruptor interruptor : interruptors) {
			if (Boolean.TRUE.equals(interruptor.shouldInterrupt())) {
				return true;
			}
		}
		return false;
	}

	private void fire(DirectoryWatcherEvent event) {
		for (DirectoryWatcherListener listener : listeners) {
			listener.directoryChanged(event);
		}
	}
}
