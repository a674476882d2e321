/*
 * Supplies fixed or locally derived values for local use: user name and type, interval and format
 * lists, analyzer module IDs, device status and presets. Every member is static and stateless, and
 * each call builds a new result.
 */
package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DeviceIdentification;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import java.util.stream.Collectors;

public class OfflineBackendHelper
{
    public static String getUsername() {
        return "Lokaler Benutzer";
    }

    public static UserType getUserType() {
        return UserType.LOCAL;
    }

    public static String[] getIntervals() {
        // Converts each interval returned by AnalyzerModule into its ASCII string form.
        return AnalyzerModule.getIntervalsWithAnalyzerModule().stream().map(iv -> iv.toAsciiString()).collect(Collectors.toList()).toArray(new String[] {} );
    }

    public static String[] getFormats() {
        return new String[] { "", "18x24", "24x30", "Biopsie" };
    }

    public static String[] getAnalyzerModules(String interval) {
        AnalysisInterval iv = AnalysisInterval.fromString(interval);
        // Returns null, not an empty array, when AnalysisInterval.fromString cannot parse the
        // interval.
        return iv != null ? AnalyzerModule.getAnalyzersByInterval(iv, true).stream().map(am -> am.getAnalyzerID()).collect(Collectors.toList()).toArray(new String[] {}) : null;
    }

    public static DeviceIdentification getDevice() {
        // Always reports the device as not found.
        return new DeviceIdentification(DeviceIdentification.IdentStatus.NOTFOUND);
    }

    public static Presets getPresets() {
        return Presets.getDefault();
    }
}
