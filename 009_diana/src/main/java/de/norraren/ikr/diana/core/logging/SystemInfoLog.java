package de.norraren.ikr.diana.core.logging;

import de.norraren.ikr.base.util.SystemInfo;

/**
 * Writes a report about the system DIANA runs on into the log.
 */
public class SystemInfoLog {

	public static void logSystemInfo() {
		SystemInfo.logSystemInfo();
	}
}
