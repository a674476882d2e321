/*
 * Declares every operation the client runs against its backend. These cover file download helpers,
 * session handling, lookups of identifiers, intervals, formats, analyzer modules, device and
 * presets, result upload and retrieval, deidentification and CTP settings, and logout listener
 * registration. Two implementations appear alongside it: LocalBackend answers locally, and
 * CacheBackend wraps another implementation and memoizes its lookups. Failures are signalled as
 * MammoControlInterfaceException, and sendResult can also throw IOException and
 * NoSuchAlgorithmException.
 */
package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.diana.core.model.CtpConfig;
import de.norraren.ikr.diana.core.model.DeidentifierRequest;
import de.norraren.ikr.diana.core.model.DeviceIdentification;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.UserType;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Das Interface, über das DIANA mit dem Backend kommunizieren kann.
 */
public interface MammoControlInterface {
    
    /**
     * Lädt eine Datei von der URL urlstring herunter.
     */
    File downloadFile(final String urlstring, File destinationFile, final boolean keepEmptyFile) throws MammoControlInterfaceException;
    
    /**
     * Gibt den Namen einer Datei aus einer URL zurück
     */
    String getFileNameFromUrl(final String urlstring);
    
    /**
     * LocalBackend answers false here, while its login still returns true.
     */
    boolean supportsLogin();
    
    boolean login(final String username, final String password) throws MammoControlInterfaceException;
    boolean audit(final String action, final String client, final String clientversion, final String jnlp) throws MammoControlInterfaceException;
    boolean isLoggedIn() throws MammoControlInterfaceException;
    String getSessionId() throws MammoControlInterfaceException;
    String getUsername() throws MammoControlInterfaceException;
    UserType getUserType() throws MammoControlInterfaceException;
    /**
     * CacheBackend empties its store before delegating; LocalBackend calls its logout listeners.
     */
    boolean logout() throws MammoControlInterfaceException;
    
    /**
     * Each of the following three queries takes the selections of the ones before it, narrowing
     * from mid to interval, then format, and finally to analyzer modules for a date.
     */
    String[] getMids() throws MammoControlInterfaceException;
    String[] getIntervals(final String mid) throws MammoControlInterfaceException;
    String[] getFormatsByInterval(final String mid, final String interval) throws MammoControlInterfaceException;
    String[] getAvailableAnalyzerModules(final String mid, final String interval, final String format, final String date) throws MammoControlInterfaceException;
    DeviceIdentification getDeviceFor(final DicomImage dicomImage) throws MammoControlInterfaceException;
    Presets getAnalyzerModulePresets(final String mid) throws MammoControlInterfaceException;
    /**
     * Returns the deid and per-file maps for the stored result; LocalBackend returns null.
     */
    JsonSendResultResponse sendResult(final Result result) throws MammoControlInterfaceException, IOException, NoSuchAlgorithmException;
    /**
     * The int is named deid in both implementations, the same name as the field of
     * JsonSendResultResponse.
     */
    boolean uploadResultFile(final int ergebnisnummer, final Result.ResultFile file) throws MammoControlInterfaceException;
    boolean uploadLogFile(final File logFile, final String app) throws MammoControlInterfaceException;
    LocalDateTime getOldestInsertDate(LocalDateTime changeDate) throws MammoControlInterfaceException;
    List<Map<String, String>> getResults(LocalDateTime startDate, LocalDateTime endDate, LocalDateTime changeDate) throws MammoControlInterfaceException;
    List<Map<String, String>> getResultFiles(int deid) throws MammoControlInterfaceException;
    boolean setResultViewedState(int deid, boolean viewed) throws MammoControlInterfaceException;
    boolean setResultMarkedState(int deid, boolean marked) throws MammoControlInterfaceException;
    boolean downloadResultFile(int deid, Result.ResultFile file) throws MammoControlInterfaceException;
    
    DeidentifierRequest getDeidentifierRequest(final String protocol) throws MammoControlInterfaceException;
    CtpConfig getCtpConfig() throws MammoControlInterfaceException;
    
    /**
     * CacheBackend forwards both to its backend; LocalBackend keeps one shared list without
     * duplicates.
     */
    void addLogoutEventListener(final LogoutEventListener listener);
    void removeLogoutEventListener(final LogoutEventListener listener);
}
