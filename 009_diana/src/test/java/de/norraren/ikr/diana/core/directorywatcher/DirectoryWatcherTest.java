/*
 * Builds one dated subfolder with an -orig.dcm file and a thumbnail, attaches a queue as listener
 * and a flag as interruptor, and reads events from the queue with timeouts. Three events are
 * checked in order: the existing file, a file added while the flag was set, and a deletion.
 */
package de.norraren.ikr.diana.core.directorywatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The images directory watcher as the main window sets it up: existing files first, then files
 * that arrive or vanish, held back while an interruptor (the task manager) is busy.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DirectoryWatcherTest {

	@TempDir
	Path images;

	@Test
	void reportsExistingThenAddedAndDeletedFilesUnlessInterrupted() throws Exception {
		File day = Files.createDirectories(images.resolve("20261215")).toFile();
		File existing = new File(day, "1.2.3-orig.dcm");
		Files.writeString(existing.toPath(), "x");
		// The filter below accepts directories and only names ending in -orig.dcm, so this
		// thumbnail must not appear in the first event.
		Files.writeString(new File(day, "1.2.3-thumb.jpg").toPath(), "x");

		LinkedBlockingQueue<DirectoryWatcherEvent> events = new LinkedBlockingQueue<>();
		AtomicBoolean busy = new AtomicBoolean(false);
		DirectoryWatcher watcher = new DirectoryWatcher(images.toFile());
		watcher.addDirectoryWatcherListener(events::add);
		watcher.addDirectoryWatcherInterruptor(busy::get);
		watcher.setFilter((File f) -> f.isDirectory() || f.getName().endsWith("-orig.dcm"));
		watcher.start();
		try {
			DirectoryWatcherEvent first = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(first);
			assertEquals(Set.of(existing), first.getAddedFileSet());

			busy.set(true);
			File received = new File(day, "1.2.4-orig.dcm");
			Files.writeString(received.toPath(), "x");
			// A file written while busy must produce no event within 3 seconds and must show up in
			// the next event once busy is cleared.
			assertNull(events.poll(3, TimeUnit.SECONDS), "no event while interrupted");
			busy.set(false);
			DirectoryWatcherEvent second = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(second);
			assertEquals(Set.of(received), second.getAddedFileSet());
			assertEquals(Set.of(), second.getDeletedFileSet());

			Files.delete(existing.toPath());
			DirectoryWatcherEvent third = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(third);
			assertEquals(Set.of(existing), third.getDeletedFileSet());
		} finally {
			// Stopped in finally so the watcher is stopped even when an assertion fails.
			watcher.stop();
		}
	}
}
