package de.norraren.ikr.diana.core.logging;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes the log of one program run into a file of the log directory of DIANA. The file name
 * contains "log", the given application name and the start time and ends with ".txt", so that
 * {@link DIANAConfig#getExistingLogFiles()} lists it, newest first.
 */
public class DianaLog {

	private static final Logger LOG = Logger.getLogger(DianaLog.class.getName());

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

	/**
	 * Adds a file handler for the log file of this run to the root logger.
	 *
	 * @param appName name of the running application, e.g. "DIANA" or "DIANA DicomReceiver"
	 */
	public static void initialize(String appName) {
		DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
		File logDir = config.getLogDirectory();
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		File logFile = new File(logDir, "log " + appName + " " + LocalDateTime.now().format(STAMP) + ".txt");
		try {
			FileHandler fh = new FileHandler(logFile.getAbsolutePath(), true);
			fh.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(fh);
			LOG.log(Level.INFO, "Logging to {0}", logFile.getAbsolutePath());
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to initialize log file " + logFile.getAbsolutePath(), ex);
		}
	}
}
