/*
 * Keeps the viewer results directory under a configured byte limit by deleting whole result
 * directories, oldest modification time first. clean() sums every file below the root and acts
 * only when that sum exceeds the limit. It then gathers the result directories one level below
 * each device directory and deletes them until the running total is back within the limit. Each
 * deletion is wrapped in the lock of the matching Result, and IOExceptions are logged, not thrown.
 */
package de.norraren.ikr.diana.core.util;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class AutoCleanViewerCache {

	private static final Logger LOG = Logger.getLogger(AutoCleanViewerCache.class.getName());

	/**
	 * The config object is fetched when the instance is created, while the directory and limit are
	 * read from it on each clean() call.
	 */
	private final DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();

    public void clean() {
        LOG.log(Level.INFO, "Checking viewer result directory.");
        File resultsDir = config.getViewerResultsDirectory();
		long maxSize = config.getViewerMaxCacheSize();

        if (resultsDir != null && resultsDir.exists()) {
			try {            
				long cacheSize = getDirSize(resultsDir);
				LOG.log(Level.INFO, "Current cache size is {0}.", cacheSize);
				// The test is strictly greater, so a cache exactly at the limit is left alone.
				if (cacheSize > maxSize) {
					LOG.log(Level.INFO, "The cache size exceeds the maximum allowed size of {0} -> deleting oldest results...", maxSize);
					List<File> resultDirs = new ArrayList<>();
					// Only directories are listed, so loose files at the root or device level
					// count toward the size but are never deleted.
					File[] deviceDirs = resultsDir.listFiles(file -> file.isDirectory());
					if (deviceDirs == null) {
						throw new IOException("Cannot read device directories from " + resultsDir.getAbsolutePath());
					}
					for (File deviceDir : deviceDirs) {
						File[] devResultDirs = deviceDir.listFiles(file -> file.isDirectory());
						if (devResultDirs == null) {
							throw new IOException("Cannot read result directories from " + deviceDir.getAbsolutePath());
						}
						resultDirs.addAll(Arrays.asList(devResultDirs));
					}					
					// Ascending lastModified puts the oldest first: times 100, 300, 200 are
					// visited as 100, 200, 300.
					resultDirs.sort((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
					// The loop stops once the running total is at or below maxSize. For example,
					// size 120 with limit 100 and oldest directories of 15 and 10 deletes both
					// (120 to 105 to 95) and keeps the rest.
					for (int i=0; i<resultDirs.size() && cacheSize>maxSize; i++) {
						File resultDir = resultDirs.get(i);
						long resultSize = getDirSize(resultDir);
						LOG.log(Level.INFO, "Deleting {0} (size: {1})...", new Object[] { resultDir.getAbsolutePath(), resultSize });
						Result result = Result.getResultForDirInViewer(resultDir);
						// The unlock sits in finally, so the Result lock is released even when
						// deletion throws.
						result.lock();
						try {
							DirectoryFunctions.delete(resultDir);
						} finally {
							result.unlock();
						}
						cacheSize -= resultSize;
					}
					// The running total only subtracts sizes measured before each delete, so the
					// real size is measured again for the log.
					cacheSize = getDirSize(resultsDir);
					LOG.log(Level.INFO, "Deleting old results finished. New cache size is {0}.", cacheSize);
				} else {
					LOG.log(Level.INFO, "The cache size does not exceed the maximum allowed size of {0}.", maxSize);
				}
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "An exception occured while deleting old results.", ex);
			}
        } else {
            LOG.log(Level.INFO, "Results directory is not set or does not exist: {0}", (resultsDir!=null ? resultsDir.getAbsolutePath() : "NULL"));
        }
    }

	/**
	 * Sums File.length() over the directory itself and every path Files.walk reports below it.
	 */
	private long getDirSize(File dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths
			.mapToLong(p -> p.toFile().length())
			.sum();
		}
	}

}
