/*
 * Answers the backend interface without any network. Login is reported as unsupported, yet login
 * and isLoggedIn always return true. User, interval, format, analyzer-module, device and preset
 * queries come from OfflineBackendHelper, and every other operation returns null or false. Logout
 * listeners live in one static list shared by all instances and guarded by the class lock. logout
 * calls each registered listener and returns true.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ein Backend für DIANA, bei dem bestimmte Daten einfach direkt zurückgegeben werden.
 */
public class LocalBackend implements MammoControlInterface {
    
    /**
     * One list serves all instances. A contains check before add keeps each listener once, and
     * every access holds the LocalBackend class lock.
     */
    private static final ArrayList<LogoutEventListener> LISTENERS = new ArrayList<>();

      /**
       * Being static synchronized, this takes the same class lock as the add and remove blocks, so
       * other threads cannot change the list while listeners run. handleLogout runs on the thread
       * calling logout, in registration order.
       */
      private static synchronized void notifyListeners() {
        LISTENERS.forEach((listener) -> {
            listener.handleLogout();
        });
    }

    @Override
    public File downloadFile(final String urlstring, final File destinationFile, final boolean keepEmptyFile) throws MammoControlInterfaceException {
        // Nicht implementiert
        return null;
    }

    @Override
    public String getFileNameFromUrl(final String urlstring) {
        // Nicht implementiert
        return null;
    }

    @Override
    public boolean supportsLogin() {
        // Reports no login support, although login below accepts anything and isLoggedIn is always
        // true.
        return false;
    }

    @Override
    public boolean login(final String username, final String password) throws MammoControlInterfaceException {
        // Both arguments are ignored.
        return true;
    }

    @Override
    public boolean audit(final String action, final String client, final String clientversion, final String jnlp) throws MammoControlInterfaceException {
        // Nicht implementiert
        return false;
    }

    @Override
    public boolean isLoggedIn() throws MammoControlInterfaceException {
        return true;
    }

    @Override
    public String getSessionId() throws MammoControlInterfaceException {
        // Nicht implementiert
        return null;
    }

    @Override
    public String getUsername() throws MammoControlInterfaceException {
        // Comes from OfflineBackendHelper rather than a server. When wrapped in CacheBackend, the
        // value is stored after the first call until the next login or logout.
        return OfflineBackendHelper.getUsername();
    }

    @Override
    public UserType getUserType() throws MammoControlInterfaceException {
        return OfflineBackendHelper.getUserType();
    }

    @Override
    public boolean logout() throws MammoControlInterfaceException {
        // Notifying listeners is the only effect; nothing else is reset, and the result is always
        // true.
        notifyListeners();
        return true;
    }

    @Override
    public String[] getMids() throws MammoControlInterfaceException {
        // Nicht implementiert
        return null;
    }

    @Override
    public String[] getIntervals(final String mid) throws MammoControlInterfaceException {
        // mid is ignored, so every mid gets the same intervals.
        return OfflineBackendHelper.getIntervals();
    }

    @Override
    public String[] getFormatsByInterval(final String mid, final String interval) throws MammoControlInterfaceException {
        // Both selections are ignored.
        return OfflineBackendHelper.getFormats();
    }

    @Override
    public String[] getAvailableAnalyzerModules(final String mid, final String interval, final String format, final String date) throws MammoControlInterfaceException {
        // Only the interval is passed on; mid, format and date do not affect the modules.
        return OfflineBackendHelper.getAnalyzerModules(interval);
    }

    @Override
    public DeviceIdentification getDeviceFor(final DicomImage dicomImage) throws MammoControlInterfaceException {
        // The image is ignored, so every image maps to the same device.
        return OfflineBackendHelper.getDevice();
    }

    @Override
    public Presets getAnalyzerModulePresets(final String mid) throws MammoControlInterfaceException {
        return OfflineBackendHelper.getPresets();
    }

    @Override
    public JsonSendResultResponse sendResult(final Result result) throws MammoControlInterfaceException, IOException, NoSuchAlgorithmException {
        // Nicht implementiert
        return null;
    }

    @Override
    public boolean uploadResultFile(final int deid, final Result.ResultFile resultFile) throws MammoControlInterfaceException {
        // Uploads and result queries below are unavailable here and report false or null.
        return false;
    }

    @Override
    public boolean uploadLogFile(final File logFile, final String app) throws MammoControlInterfaceException {
        return false;
    }
    
    @Override
    public LocalDateTime getOldestInsertDate(LocalDateTime changeDate) throws MammoControlInterfaceException {
        return null;
    }

    @Override
    public List<Map<String, String>> getResults(LocalDateTime startDate, LocalDateTime endDate, LocalDateTime changeDate) throws MammoControlInterfaceException {
        return null;
    }

    @Override
    public List<Map<String, String>> getResultFiles(int deid) throws MammoControlInterfaceException {
        return null;
    }

    @Override
    public boolean setResultViewedState(int deid, boolean viewed) throws MammoControlInterfaceException {
        return false;
    }

    @Override
    public boolean setResultMarkedState(int deid, boolean marked) throws MammoControlInterfaceException {
        return false;
    }

    @Override
    public boolean downloadResultFile(int deid, Result.ResultFile resultFile) throws MammoControlInterfaceException {
        return false;
    }
    
    @Override
    public DeidentifierRequest getDeidentifierRequest(final String protocol) throws MammoControlInterfaceException {
        // Nicht implementiert
        return null;
    }

    @Override
    public CtpConfig getCtpConfig() throws MammoControlInterfaceException {
        // Nicht implementiert
        return null;
    }
    
    @Override
    public void addLogoutEventListener(final LogoutEventListener listener) {
        synchronized (LocalBackend.class) {
            // contains compares with equals, so a second registration of an equal listener is
            // dropped and it is notified once per logout.
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    @Override
    public void removeLogoutEventListener(final LogoutEventListener listener) {
        synchronized (LocalBackend.class) {
            // Removing a listener that was never added leaves the list unchanged.
            LISTENERS.remove(listener);
        }
    }

}
