/*
 * Wraps another MammoControlInterface and memoizes its read-only queries, such as login state,
 * user, identifiers, intervals, formats, modules, device, presets, deidentifier request and CTP
 * config. All other calls are forwarded unchanged. lookup invokes the named backend method by
 * reflection and stores the result under the method name plus the printed argument list. The store
 * is static and shared, and login and logout empty it before delegating. Array results are handed
 * out as copies, so callers may edit them without touching what is stored.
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sorgt für das Cachen bestimmter Daten. Daten verfallen, sobald sich der Nutzer aus- bzw. einloggt
 */
public class CacheBackend implements MammoControlInterface {

    private static final Logger LOG = Logger.getLogger(CacheBackend.class.getName());

    /**
     * Static, so every CacheBackend instance shares one store, and login or logout on any of them
     * empties it for all. Because it is a WeakHashMap, an entry can vanish once the garbage
     * collector clears its key. The next call is then a miss and reaches the backend again.
     */
    private static final Map<String, Object> CACHE = new WeakHashMap<>();
    private final MammoControlInterface backend;

    /**
     * A null backend is rejected at once instead of failing on the first forwarded call.
     */
    public CacheBackend(final MammoControlInterface backend) {
        if (backend == null) {
            throw new IllegalArgumentException("Backend ist null");
        }

        this.backend = backend;
    }

    /**
     * The key is the method name followed by Arrays.toString of the arguments. For example,
     * getIntervals with mid M1 gives getIntervals[M1]. A call without arguments such as isLoggedIn
     * gives isLoggedIn[], because the empty varargs array prints as []. paramTypes must match a
     * public method of the backend's runtime class exactly, and null stands for no parameters. A
     * stored null looks like a miss, so a backend method that returns null is invoked on every
     * call.
     */
    private Object lookup(final String method, final Class<?>[] paramTypes, final Object... params) throws MammoControlInterfaceException {
        Object result = CACHE.get(method + Arrays.toString(params));

        if (result == null) {
            try {
                LOG.log(Level.FINE, "Cache miss: {0}{1}", new Object[]{method, Arrays.toString(params)});
                // The method is resolved on the backend's runtime class. Each reflection failure
                // caught below is logged at WARNING and rethrown wrapped in
                // MammoControlInterfaceException.
                final Method m = backend.getClass().getMethod(method, paramTypes);
                result = m.invoke(backend, params);
                // The backend's own array goes into the store and the caller gets a clone, so the
                // caller's edits never reach the stored array. The clone is shallow, so the
                // elements themselves are shared.
                CACHE.put(method + Arrays.toString(params), result);
                if (result instanceof Object[]) {
                    result = ((Object[]) result).clone();
                }
            } catch (final NoSuchMethodException ex) {
                LOG.log(Level.WARNING, "NoSuchMethodException für " + method, ex);
                throw new MammoControlInterfaceException(ex);
            } catch (final SecurityException ex) {
                LOG.log(Level.WARNING, "SecurityException für " + method, ex);
                throw new MammoControlInterfaceException(ex);
            } catch (final IllegalAccessException ex) {
                LOG.log(Level.WARNING, "IllegalAccessException für " + method, ex);
                throw new MammoControlInterfaceException(ex);
            } catch (final IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "IllegalArgumentException für " + method, ex);
                throw new MammoControlInterfaceException(ex);
            } catch (final InvocationTargetException ex) {
                final Throwable cause = ex.getCause();
                // A MammoControlInterfaceException reaches the caller wrapped once more with
                // the original as cause. Any other failure of the backend method is logged and
                // reaches the caller wrapped in a MammoControlInterfaceException.
                if (cause instanceof MammoControlInterfaceException) {
                    throw new MammoControlInterfaceException(cause);
                } else {
                    LOG.log(Level.WARNING, "InvocationTargetException für " + method, ex);
                    throw new MammoControlInterfaceException(cause != null ? cause : ex);
                }
            }
        } else {
            LOG.log(Level.FINE, "Cache hit: {0}{1}", new Object[]{method, Arrays.toString(params)});
            if (result instanceof Object[]) {
                // Wir geben immer eine Kopie der Daten zurück, damit der Consumer sie modifizieren, aber der Cache sich darauf verlassen kann,
                // dass sie gleich sind.
                result = ((Object[]) result).clone();
            }
        }

        return result;
    }

    @Override
    public File downloadFile(final String urlstring, File destinationFile, final boolean keepEmptyFile) throws MammoControlInterfaceException {
        return backend.downloadFile(urlstring, destinationFile, keepEmptyFile);
    }

    @Override
    public String getFileNameFromUrl(final String urlstring) {
        return backend.getFileNameFromUrl(urlstring);
    }

    @Override
    public boolean supportsLogin() {
        return backend.supportsLogin();
    }

    @Override
    public boolean login(final String user, final String pw) throws MammoControlInterfaceException {
        // Cache leeren, wenn ein neuer Nutzer sich einloggt
        CACHE.clear();
        LOG.fine("Cache cleared");
        // The store is cleared before delegating, so a login that returns false or throws still
        // leaves it empty.
        return backend.login(user, pw);
    }

    @Override
    public boolean audit(final String action, final String client, final String clientversion, final String jnlp) throws MammoControlInterfaceException {
        return backend.audit(action, client, clientversion, jnlp);
    }

    @Override
    public boolean isLoggedIn() throws MammoControlInterfaceException {
        // Reflection returns a boxed Boolean, which is unboxed here. Once stored, the answer is
        // reused until the next login or logout through any CacheBackend, or until the entry is
        // collected. Changes on the backend side are not seen in between.
        return (Boolean) lookup("isLoggedIn", null);
    }

    @Override
    public String getSessionId() throws MammoControlInterfaceException {
        // Not cached: every call reaches the backend.
        return backend.getSessionId();
    }

    @Override
    public String getUsername() throws MammoControlInterfaceException {
        return (String) lookup("getUsername", null);
    }

    @Override
    public UserType getUserType() throws MammoControlInterfaceException {
        return (UserType) lookup("getUserType", null);
    }

    @Override
    public String[] getMids() throws MammoControlInterfaceException {
        // Goes through lookup, so a non-null array arrives as a fresh copy on every call.
        return (String[]) lookup("getMids", null);
    }

    @Override
    public boolean logout() throws MammoControlInterfaceException {
        // Cache leeren, wenn der Nutzer sich ausloggt
        CACHE.clear();
        LOG.fine("Cache cleared");
        return backend.logout();
    }

    @Override
    public String[] getIntervals(final String mid) throws MammoControlInterfaceException {
        return (String[]) lookup("getIntervals", new Class<?>[]{String.class}, mid);
    }

    @Override
    public String[] getFormatsByInterval(final String mid, final String interval) throws MammoControlInterfaceException {
        return (String[]) lookup("getFormatsByInterval", new Class<?>[]{String.class, String.class}, mid, interval);
    }

    @Override
    public String[] getAvailableAnalyzerModules(final String mid, final String interval, final String format, final String date) throws MammoControlInterfaceException {
        return (String[]) lookup("getAvailableAnalyzerModules", new Class<?>[]{String.class, String.class, String.class, String.class}, mid, interval, format, date);
    }

    @Override
    public DeviceIdentification getDeviceFor(final DicomImage dicomImage) throws MammoControlInterfaceException {
        // The key uses the DicomImage's toString, so two images share an entry exactly when they
        // print alike.
        return (DeviceIdentification) lookup("getDeviceFor", new Class<?>[]{DicomImage.class}, dicomImage);
    }

    @Override
    public Presets getAnalyzerModulePresets(final String mid) throws MammoControlInterfaceException {
        return (Presets) lookup("getAnalyzerModulePresets", new Class<?>[]{String.class}, mid);
    }

    @Override
    public JsonSendResultResponse sendResult(final Result result) throws MammoControlInterfaceException, IOException, NoSuchAlgorithmException {
        // Result uploads and state changes are forwarded without caching and do not empty the
        // store.
        return backend.sendResult(result);
    }

    @Override
    public boolean uploadResultFile(final int deid, final Result.ResultFile resultFile) throws MammoControlInterfaceException {
        return backend.uploadResultFile(deid, resultFile);
    }

    @Override
    public boolean uploadLogFile(final File logFile, final String app) throws MammoControlInterfaceException {
        return backend.uploadLogFile(logFile, app);
    }

    @Override
    public DeidentifierRequest getDeidentifierRequest(final String protocol) throws MammoControlInterfaceException {
        return (DeidentifierRequest) lookup("getDeidentifierRequest", new Class<?>[]{String.class}, protocol);
    }

    @Override
    public CtpConfig getCtpConfig() throws MammoControlInterfaceException {
        return (CtpConfig) lookup("getCtpConfig", null);
    }

    @Override
    public boolean setResultViewedState(final int deid, final boolean viewed) throws MammoControlInterfaceException {
        return backend.setResultViewedState(deid, viewed);
    }

    @Override
    public boolean setResultMarkedState(final int deid, final boolean marked) throws MammoControlInterfaceException {
        return backend.setResultMarkedState(deid, marked);
    }

    @Override
    public LocalDateTime getOldestInsertDate(LocalDateTime changeDate) throws MammoControlInterfaceException {
        return backend.getOldestInsertDate(changeDate);
    }

    @Override
    public List<Map<String, String>> getResults(LocalDateTime startDate, LocalDateTime endDate, LocalDateTime changeDate) throws MammoControlInterfaceException {
        return backend.getResults(startDate, endDate, changeDate);
    }

    @Override
    public List<Map<String, String>> getResultFiles(int deid) throws MammoControlInterfaceException {
        return backend.getResultFiles(deid);
    }

    @Override
    public boolean downloadResultFile(int deid, Result.ResultFile resultFile) throws MammoControlInterfaceException {
        return backend.downloadResultFile(deid, resultFile);
    }

    @Override
    public void addLogoutEventListener(final LogoutEventListener listener) {
        // Listeners are registered on the wrapped backend, so whether and when they fire depends
        // on that backend's logout.
        backend.addLogoutEventListener(listener);
    }

    @Override
    public void removeLogoutEventListener(final LogoutEventListener listener) {
        backend.removeLogoutEventListener(listener);
    }
}
