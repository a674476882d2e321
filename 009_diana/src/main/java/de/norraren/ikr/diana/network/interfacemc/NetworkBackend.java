/*
 * Implements the MammoControl client interface by sending JSON or multipart requests over HTTP(S)
 * to configured server endpoints and parsing the replies with Gson. Almost every public operation
 * takes the same path: it returns a fixed local answer in offline mode, and otherwise builds a
 * JSON array or object, sends it through sendJson or uploadFile, treats an empty reply as failure,
 * parses the reply, and calls isLoggedIn after any failure or null result. Each request carries
 * the stored PHP session id, and each response may replace it, so all calls on one instance share
 * one server session. isLoggedIn and logout notify the logout listeners, which are held statically
 * and shared by every instance.
 */
package de.norraren.ikr.diana.network.interfacemc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ConnectionInitializerImpl;
import de.norraren.ikr.base.net.ConnectionInitializerWithoutSSL;
import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.net.ConnectionWriter;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.CtpConfig;
import de.norraren.ikr.diana.core.model.DeidentifierRequest;
import de.norraren.ikr.diana.core.model.DeviceIdentification;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.UserType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Each instance keeps its own session id and offline flag, while the logout listener list is
 * static and shared by every instance under the class monitor.
 */
public class NetworkBackend implements MammoControlInterface {
    /* Datums-/Zeitformate für die Kommunikation mit dem MC */
    protected final static String MC_DATE_FORMAT = "yyyy-MM-dd";
    protected final static String MC_TIME_FORMAT = "HH:mm:ss";
    /**
     * Concatenates to "yyyy-MM-dd HH:mm:ss", the same pattern that getOldestInsertDate and
     * getResults build inline for their date strings.
     */
    protected final static String MC_DATETIME_FORMAT = MC_DATE_FORMAT + " " + MC_TIME_FORMAT;

    /* Logger */
    private final static Logger LOG = Logger.getLogger(NetworkBackend.class.getName());

    /* Aktuelle DIANA Konfiguration */
    private final DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();

    /* Liste für Logout Listeners */
    private final static ArrayList<LogoutEventListener> LISTENERS = new ArrayList<>();

    /* ConnectionInitializer */
    private final ConnectionInitializerImpl<?> ci
            = config.getServerSSL() ? new ConnectionInitializer() : new ConnectionInitializerWithoutSSL();

    /**
     * Default Gson omits null fields when serializing; it builds every request body except the one
     * in getDeviceFor, and it parses every reply.
     */
    private final Gson gson;
    /**
     * Writes null fields as JSON null, so the device identification sent by getDeviceFor keeps all
     * its keys even when their values are null.
     */
    private final Gson gsonNull;
    /**
     * Base for JSON calls; sendJson appends "/" and the function name, so the login call goes to
     * interfaceUrl + "/login".
     */
    private final String interfaceUrl;
    /**
     * Base for multipart uploads, extended by uploadFile in the same way as the JSON base.
     */
    private final String uploadUrl;
    /**
     * Endpoint that downloadResultFile extends with a query string naming the wanted result file.
     */
    private final String downloadUrl;
    /**
     * Reads response bodies, downloaded files, file names and the PHP session id from open
     * connections.
     */
    private final ConnectionReader cr = new ConnectionReader();
    /**
     * Writes request bodies and attaches the stored session id to each new connection.
     */
    private final ConnectionWriter cw = new ConnectionWriter();
    /**
     * Set only by login with two null credentials when the config allows offline mode, and cleared
     * only by logout. While it is set, every public operation except login, supportsLogin and the
     * two listener methods answers locally without network traffic.
     */
    private boolean offlineMode;

    // für PHP Session
    private String sessionId;

    /**
     * Field initializers run before this body, so config, ci, cr and cw are already set here. The
     * three URLs are copied once, so an instance keeps using the endpoints that were configured
     * when it was created.
     */
    public NetworkBackend() {
        gson = new Gson();
        gsonNull = new GsonBuilder().serializeNulls().create();
        interfaceUrl = config.getInterfaceUrl();
        uploadUrl = config.getUploadUrl();
        downloadUrl = config.getDownloadUrl();
        offlineMode = false;
        // The first request therefore goes out with a null session id; the id the server returns
        // is stored by the finally blocks of the request helpers.
        sessionId = null;
    }

    /**
     * Runs every listener on the calling thread while holding the class lock. A listener may
     * remove itself (as the main window does when it closes), because a copy is iterated.
     */
    private static synchronized void notifyListeners() {
        // The class monitor held here is the same one that add and removeLogoutEventListener lock,
        // and Java monitors are reentrant, so a listener that removes itself on this thread does
        // not block. An exception thrown by one listener stops the listeners after it.
        new ArrayList<>(LISTENERS).forEach((l) -> {
            l.handleLogout();
        });
    }

    /**
     * Posts a JSON body to interfaceUrl/func and returns the response text. It returns "" when the
     * status is not 200 or when an I/O or TLS setup exception occurs, and every caller turns that
     * empty string into a MammoControlInterfaceException.
     */
    private String sendJson(String func, String json) {
        HttpURLConnection conn = null;
        String result = "";
        try {
            // For example, func "getmids" opens a JSON connection to interfaceUrl + "/getmids".
            conn = ci.initJsonConnection(interfaceUrl + "/" + func, null, null);
            // The session id is attached before the body is written, because the request headers
            // are sent once the output stream is opened.
            cw.addPhpSessionId(conn, sessionId);
            conn.addRequestProperty("Content-length", String.valueOf(json.length()));
            cw.sendString(conn.getOutputStream(), json);
            // Only status 200 counts as success; any other status is only logged, which leaves
            // result empty.
            if (conn.getResponseCode() == 200) {
                result = cr.readString(conn.getInputStream());
            } else {
                LOG.log(Level.WARNING, "Error sending JSON. HTTP response code: {0}", conn.getResponseCode());
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            // The session id is taken from the connection on every outcome, including error
            // statuses and exceptions raised after the connection was created, so the next request
            // keeps the server session alive.
            if (conn != null) {
                String id = cr.getPhpSessionId(conn);
                if (id != null) {
                    sessionId = id;
                }
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Multipart version of sendJson for uploadUrl/func. It returns the response text, or "" on a
     * non-200 status or an exception, and it refreshes the session id in the same way as sendJson.
     */
    private String uploadFile(String func, HttpEntity reqEntity) {
        HttpURLConnection conn = null;
        String result = "";
        try {
            // The entity's content type is used as the request content type; for a
            // MultipartEntityBuilder entity it carries the boundary that separates the parts.
            conn = ci.initConnection(uploadUrl + "/" + func, "POST", reqEntity.getContentType().getValue(), null, null);
            cw.addPhpSessionId(conn, sessionId);
            conn.addRequestProperty("Content-length", String.valueOf(reqEntity.getContentLength()));
            // try-with-resources closes the body stream before getResponseCode is read, which
            // completes the request.
            try (OutputStream os = conn.getOutputStream()) {
                reqEntity.writeTo(os);
            }

            if (conn.getResponseCode() == 200) {
                result = cr.readString(conn.getInputStream());
            } else {
                LOG.log(Level.WARNING, "Error uploading file. HTTP response code: {0}", conn.getResponseCode());
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            if (conn != null) {
                String id = cr.getPhpSessionId(conn);
                if (id != null) {
                    sessionId = id;
                }
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    public File downloadFile(String urlstring, File destinationFile, boolean keepEmptyFile) {
        if (offlineMode) {
            /* im Offline Modus können keine Dateien heruntergeladen werden */
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = ci.initDownloadConnection(urlstring, null, null);
            // The stored session id lets the server authorize the download for the logged-in
            // session.
            cw.addPhpSessionId(conn, sessionId);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                cr.readFile(destinationFile, conn.getInputStream(), 0, null);
            } else {
                // Deleting here keeps an older file at this path from being mistaken for the
                // result of this request; the finally block still runs before the return.
                destinationFile.delete();
                LOG.log(Level.WARNING, "Error downloading file. HTTP response code: {0}", conn.getResponseCode());
                return null;
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            destinationFile.delete();
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            if (conn != null) {
                String id = cr.getPhpSessionId(conn);
                if (id != null) {
                    sessionId = id;
                }
                conn.disconnect();
            }
        }

        // With keepEmptyFile false, a 200 reply with an empty body leaves a 0-byte file that is
        // deleted here, and the method then returns null. With keepEmptyFile true, as
        // downloadResultFile passes, the empty file is returned.
        if (!keepEmptyFile && destinationFile.exists() && destinationFile.length() == 0) {
            destinationFile.delete();
            LOG.log(Level.WARNING, "Downloaded file has 0 Bytes and is deleted.");
        }

        if (!destinationFile.exists()) {
            destinationFile = null;
        }
        return destinationFile;
    }

    @Override
    public String getFileNameFromUrl(String urlstring) {
        if (offlineMode) {
            /* im Offline Modus können nur lokal abgespeicherte Ergebnisse 
            verwendet werden */
            return null;
        }

        HttpURLConnection conn = null;
        String fileName = null;
        try {
            conn = ci.initDownloadConnection(urlstring, null, null);
            cw.addPhpSessionId(conn, sessionId);
            conn.connect();
            fileName = cr.getFileName(conn, urlstring);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            if (conn != null) {
                String id = cr.getPhpSessionId(conn);
                if (id != null) {
                    sessionId = id;
                }
                conn.disconnect();
            }
        }
        return fileName;
    }

    @Override
    public boolean supportsLogin() {
        return true;
    }

    /* Session verwalten */
    @Override
    public boolean login(String username, String password) throws MammoControlInterfaceException {
        // Both credentials null with offline mode allowed switches to offline mode without
        // contacting the server. Otherwise the credentials are sent even if offline mode is
        // already on, and the flag stays as it was, because only logout clears it.
        if (username == null && password == null && config.isOfflineModeEnabled()) {
            // Nur DIANA: Offline-Modus aktivieren/weiter verwenden
            offlineMode = true;
            return true;
        }

        boolean result = false;
        // The credentials travel as a two-element JSON array; username "u" and password "p" become
        // ["u","p"], and the server answers with a JSON boolean.
        String[] strings = {username, password};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("login", json);
        if (jsonresponse.isEmpty()) {
            // The session check before throwing may notify the logout listeners if the server
            // reports no session. If that check throws, its exception propagates instead of the
            // one below. The same pattern follows every failure in the methods below.
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        return result;
    }

    @Override
    public boolean audit(String action, String client, String clientversion, String jnlp) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus müssen keine Audittrail-Daten erzeugt werden */
            return false;
        }

        boolean result = false;
        String[] strings = {action, client, clientversion, jnlp};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("audit", json);

        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        return result;
    }

    @Override
    public boolean isLoggedIn() throws MammoControlInterfaceException {
        // Asks the server whether the stored session is still valid, sending an empty body. Unlike
        // the other methods, it does not call itself on failure; it only throws. A false reply
        // notifies every logout listener, so each failure path elsewhere that calls this method
        // can end in a logout notification.
        if (offlineMode) {
            /* im Offline Modus kann man immer als eingeloggt angesehen werden */
            return true;
        }

        boolean result = false;
        String jsonresponse = sendJson("loggedin", "");
        if (jsonresponse.isEmpty()) {
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException | ClassCastException ex) {
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }

        if (!result) {
            /* Logout Listeners benachrichtigen */
            notifyListeners();
        }

        return result;
    }

    @Override
    public String getSessionId() throws MammoControlInterfaceException {
        // In offline mode null is returned even if a session id from an earlier online session is
        // still stored.
        if (offlineMode) {
            /* im Offline Modus gibt es keine Session-Id */
            return null;
        }
        return this.sessionId;
    }

    @Override
    public String getUsername() throws MammoControlInterfaceException {
        // The reply is a JSON string; a JSON null reply gives a null result, which triggers the
        // session check, and null is then returned to the caller.
        if (offlineMode) {
            return OfflineBackendHelper.getUsername();
        }
        String result = null;
        String jsonresponse = sendJson("getusername", "");
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, String.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public UserType getUserType() throws MammoControlInterfaceException {
        if (offlineMode) {
            return OfflineBackendHelper.getUserType();
        }

        UserType result = null;
        String jsonresponse = sendJson("getusertype", "");
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            // The server string is upper-cased before the enum lookup, so "local" maps to
            // UserType.LOCAL. An empty string or JSON null leaves result null, while an unknown
            // name raises IllegalArgumentException, which is wrapped below.
            String ut = gson.fromJson(jsonresponse, String.class);
            if (ut != null && !ut.isEmpty()) {
                result = UserType.valueOf(ut.toUpperCase());
            }
        } catch (JsonParseException | ClassCastException | IllegalArgumentException | NullPointerException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public boolean logout() throws MammoControlInterfaceException {
        // Leaving offline mode needs no server call; clearing the flag first means the listeners
        // see an instance that will contact the server again.
        if (offlineMode) {
            // Nur DIANA: Offline-Modus deaktivieren
            offlineMode = false;

            // Nur DIANA: Logout Listeners benachrichtigen
            notifyListeners();

            return true;
        }

        // The listeners are notified after a successful parse, whether the server answered true or
        // false; an empty or unparsable reply throws before that notification.
        boolean result = false;
        String jsonresponse = sendJson("logout", "");
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }

        // Nur DIANA: Logout Listeners benachrichtigen
        notifyListeners();

        return result;
    }
    /* END Session */

    /* Mammographieaufnahmen/Ergebnisse */
    @Override
    public String[] getMids() throws MammoControlInterfaceException {
        // Offline mode answers null here rather than asking the offline helper, and it skips the
        // session check.
        if (offlineMode) {
            /* im Offline Modus können die MIDs auf dem lokalen System nur anhand
            der zuvor analysierten Ergebnissen organisiert werden */
            return null;
        }

        String[] result = null;
        String jsonresponse = sendJson("getmids", "");
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, String[].class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public String[] getIntervals(String mid) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können die MIDs auf dem lokalen System nur anhand
            der zuvor analysierten Ergebnissen organisiert werden */
            return OfflineBackendHelper.getIntervals();
        }

        String[] result = null;

        // A null mid sends nothing and leaves result null. An empty mid costs an extra server call
        // through getUserType, and local intervals are returned only for UID or LOCAL users; for
        // example, an empty mid with a LOCAL user yields OfflineBackendHelper.getIntervals(),
        // while any other type yields null after a session check.
        if (mid != null) {
            if (!mid.isEmpty()) {
                String[] strings = {mid};
                String json = gson.toJson(strings);
                String jsonresponse = sendJson("getintervals", json);
                if (jsonresponse.isEmpty()) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
                }
                try {
                    result = gson.fromJson(jsonresponse, String[].class);
                } catch (JsonParseException | ClassCastException ex) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
                }
            } else {
                // Nur DIANA: leere MID ermöglichen, wenn Benutzer lokal analysieren darf
                UserType userType = getUserType();
                if (UserType.UID.equals(userType) || UserType.LOCAL.equals(userType)) {
                    result = OfflineBackendHelper.getIntervals();
                }
            }
        }

        if (result == null) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public String[] getFormatsByInterval(String mid, String interval) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können die MIDs auf dem lokalen System nur anhand
            der zuvor analysierten Ergebnissen organisiert werden */
            return OfflineBackendHelper.getFormats();
        }

        String[] result = null;

        // Same null and empty mid rules as getIntervals; with a non-empty mid, mid and interval
        // are sent as a two-element JSON array.
        if (mid != null) {
            if (!mid.isEmpty()) {
                String[] strings = {mid, interval};
                String json = gson.toJson(strings);
                String jsonresponse = sendJson("getformatsbyinterval", json);
                if (jsonresponse.isEmpty()) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
                }
                try {
                    result = gson.fromJson(jsonresponse, String[].class);
                } catch (JsonParseException | ClassCastException ex) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
                }
            } else {
                // Nur DIANA: leere MID ermöglichen, wenn Benutzer lokal analysieren darf
                UserType userType = getUserType();
                if (UserType.UID.equals(userType) || UserType.LOCAL.equals(userType)) {
                    result = OfflineBackendHelper.getFormats();
                }
            }
        }

        if (result == null) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public String[] getAvailableAnalyzerModules(String mid, String interval, String format, String date) throws MammoControlInterfaceException {
        // The offline answer depends on the interval only, because the helper receives no other
        // argument.
        if (offlineMode) {
            /* im Offline Modus
                - können nur analysierte Ergebnisse verwendet werden
                - sind nur Analyse-Demos verfügbar
            */
            return OfflineBackendHelper.getAnalyzerModules(interval);
        }

        String[] result = null;

        if (mid != null) {
            if (!mid.isEmpty()) {
                // Sent in the fixed order mid, interval, format, date, which the server reads by
                // position.
                String[] strings = {mid, interval, format, date};
                String json = gson.toJson(strings);
                String jsonresponse = sendJson("getavailableanalyzermodules", json);
                if (jsonresponse.isEmpty()) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
                }
                try {
                    result = gson.fromJson(jsonresponse, String[].class);
                } catch (JsonParseException | ClassCastException ex) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
                }
            } else {
                // Nur DIANA: leere MID ermöglichen, wenn Benutzer lokal analysieren darf
                UserType userType = getUserType();
                if (UserType.UID.equals(userType) || UserType.LOCAL.equals(userType)) {
                    result = OfflineBackendHelper.getAnalyzerModules(interval);
                }
            }
        }

        if (result == null) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public DeviceIdentification getDeviceFor(DicomImage dicomImage) throws MammoControlInterfaceException {
        if (offlineMode) {
            return OfflineBackendHelper.getDevice();
        }
        DeviceIdentification result = null;
        // A null image sends nothing, so the method returns null after a session check.
        if (dicomImage != null) {
            // The wrapper built from the image is written with gsonNull, so its null fields still
            // reach the server as keys with JSON null values.
            JsonDeviceIdentification id = new JsonDeviceIdentification(dicomImage);
            String json = gsonNull.toJson(id);
            String jsonresponse = sendJson("getdevicefor2", json);
            if (jsonresponse.isEmpty()) {
                isLoggedIn();
                throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
            }
            try {
                result = gson.fromJson(jsonresponse, DeviceIdentification.class);
            } catch (JsonParseException | ClassCastException ex) {
                isLoggedIn();
                throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
            }
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public Presets getAnalyzerModulePresets(String mid) throws MammoControlInterfaceException {
        if (offlineMode) {
            return OfflineBackendHelper.getPresets();
        }

        Presets result = null;

        if (mid != null) {
            if (!mid.isEmpty()) {
                String[] strings = {mid};
                String json = gson.toJson(strings);
                String jsonresponse = sendJson("getanalyzermodulepresets2", json);
                if (jsonresponse.isEmpty()) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
                }
                try {
                    result = gson.fromJson(jsonresponse, Presets.class);
                } catch (JsonParseException | ClassCastException ex) {
                    isLoggedIn();
                    throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
                }
            } else {
                // nur DIANA: Optionen ermöglichen, wenn Benutzer lokal analysieren darf
                UserType userType = getUserType();
                if (UserType.UID.equals(userType) || UserType.LOCAL.equals(userType)) {
                    result = OfflineBackendHelper.getPresets();
                }
            }
        }

        // Unlike the other lookups, a null result is an error here. It covers a null mid, an empty
        // mid for a user who is neither UID nor LOCAL, and a JSON null reply.
        if (result == null) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Failed to get analyzer module presets.");
        }

        return result;
    }

    @Override
    public JsonSendResultResponse sendResult(Result result) throws MammoControlInterfaceException, IOException, NoSuchAlgorithmException {
        if (offlineMode) {
            /* Im Offline Modus müssen keine Ergebnisse versendet werden */
            return null;
        }

        JsonSendResultResponse ret = null;

        /* Ergebnisse ohne MID werden nicht versendet */
        String mid = result.getMID();
        // A result without an MID is never sent; the method then returns null without contacting
        // the server or checking the session.
        if (mid != null && !mid.isEmpty()) {
            // The request object built from the result is written with plain gson, so its null
            // fields are left out of the JSON.
            JsonSendResult r = new JsonSendResult(result);
            String json = gson.toJson(r);
            String jsonresponse = sendJson("sendresult2", json);
            if (jsonresponse.isEmpty()) {
                isLoggedIn();
                throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
            }
            try {
                ret = gson.fromJson(jsonresponse, JsonSendResultResponse.class);
            } catch (JsonParseException | ClassCastException ex) {
                isLoggedIn();
                throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
            }
            if (ret == null) {
                isLoggedIn();
            }
        }

        return ret;
    }

    @Override
    public boolean uploadResultFile(int deid, Result.ResultFile resultFile) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können keine Ergebdateien hochgeladen werden */
            return false;
        }

        Boolean result = false;
        // A null resultFile sends nothing, and the method returns false after a session check.
        if (resultFile != null) {
            StringBody deidf = new StringBody(String.valueOf(deid), ContentType.TEXT_PLAIN);
            StringBody resultId = new StringBody(resultFile.getResultId(), ContentType.TEXT_PLAIN);
            StringBody resultType = new StringBody(resultFile.getResultType(), ContentType.TEXT_PLAIN);
            StringBody idx = new StringBody(String.valueOf(resultFile.getIndex()), ContentType.TEXT_PLAIN);
            // The ResultFile itself is passed as the binary part, so it is a File whose content is
            // uploaded under its own name.
            FileBody bin = new FileBody(resultFile, ContentType.DEFAULT_BINARY, resultFile.getName());

            // The five form fields deid, resultid, dateityp, idx and bin are matched by name on
            // the server and must stay spelled this way.
            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addPart("deid", deidf)
                    .addPart("resultid", resultId)
                    .addPart("dateityp", resultType)
                    .addPart("idx", idx)
                    .addPart("bin", bin)
                    .build();
            String jsonresponse = uploadFile("uploadresultfile2", reqEntity);
            if (jsonresponse.isEmpty()) {
                isLoggedIn();
                throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
            }
            try {
                result = gson.fromJson(jsonresponse, Boolean.class);
            } catch (JsonParseException | ClassCastException ex) {
                isLoggedIn();
                throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
            }
        }

        if (!result) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public boolean uploadLogFile(File logFile, String app) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können keine Logdateien hochgeladen werden */
            return false;
        }

        Boolean result = false;
        // A log file that does not exist sends nothing and returns false after a session check.
        if (logFile.exists()) {
            StringBody appName = new StringBody(app, ContentType.TEXT_PLAIN);
            StringBody fileName = new StringBody(logFile.getName(), ContentType.TEXT_PLAIN);
            FileBody bin = new FileBody(logFile, ContentType.DEFAULT_BINARY, logFile.getName());

            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addPart("appname", appName)
                    .addPart("filename", fileName)
                    .addPart("bin", bin)
                    .build();
            String jsonresponse = uploadFile("uploadlogfile", reqEntity);
            if (jsonresponse.isEmpty()) {
                isLoggedIn();
                throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
            }
            try {
                result = gson.fromJson(jsonresponse, Boolean.class);
            } catch (JsonParseException | ClassCastException ex) {
                isLoggedIn();
                throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
            }
        }

        if (!result) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public LocalDateTime getOldestInsertDate(LocalDateTime changeDate) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Ältere Ergebnisse nicht mehr nachgeladen 
            werden */
            return null;
        }

        /* Konvertiere LocalDateTime in einen String für die JSON-Anfrage */
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // A null changeDate is still sent as a one-element array whose only element is null, so
        // the server always receives an array.
        String[] strings = {(changeDate != null) ? dtf.format(changeDate) : null};
        String json = gson.toJson(strings);

        String jsonresponse = sendJson("getOldestInsertDate", json);
        LocalDateTime result = null;
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            String dateString = gson.fromJson(jsonresponse, String.class);
            if (dateString != null && !dateString.isEmpty()) {
                // The reply uses the same pattern as the request; an empty string or JSON null
                // leaves result null, while a string in another layout raises
                // DateTimeParseException, which is wrapped below.
                result = LocalDateTime.parse(dateString, dtf);
            }
        } catch (DateTimeParseException | JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public List<Map<String, String>> getResults(LocalDateTime startDate, LocalDateTime endDate, LocalDateTime changeDate) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Online-Ergebnisse nicht hochgeladen oder
            verwendet werden */
            return null;
        }

        /* Konvertiere LocalDateTime in Strings für die JSON-Anfrage */
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The three dates are sent in the order start, end, change, each in the same pattern as
        // getOldestInsertDate.
        String[] strings = {dtf.format(startDate), dtf.format(endDate), dtf.format(changeDate)};
        String json = gson.toJson(strings);

        String jsonresponse = sendJson("getresults2", json);
        List<Map<String, String>> result = null;
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
            // list of string-to-string maps, one map for each result row.
            result = gson.fromJson(jsonresponse, new TypeToken<List<Map<String, String>>>() {
            }.getType());
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public List<Map<String, String>> getResultFiles(int deid) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Online-Ergebnisse nicht hochgeladen oder
            verwendet werden */
            return null;
        }

        List<Map<String, String>> result = null;
        // The numeric id is sent as a string element, so deid 42 becomes ["42"].
        String[] strings = {Integer.toString(deid)};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("getresultfiles2", json);
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, new TypeToken<List<Map<String, String>>>() {
            }.getType());
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public boolean setResultViewedState(int deid, boolean viewed) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Online-Ergebnisse nicht hochgeladen oder
            verwendet werden */
            return false;
        }

        boolean result = false;
        // The flag travels as "1" or "0"; deid 42 marked as viewed becomes ["42","1"].
        String[] strings = {Integer.toString(deid), (viewed) ? "1" : "0"};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("setresultviewedstate2", json);
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (!result) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public boolean setResultMarkedState(int deid, boolean marked) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Online-Ergebnisse nicht hochgeladen oder
            verwendet werden */
            return false;
        }

        boolean result = false;
        // Same encoding as setResultViewedState, sent to a different server function.
        String[] strings = {Integer.toString(deid), (marked) ? "1" : "0"};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("setresultmarkedstate", json);
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, Boolean.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (!result) {
            isLoggedIn();
        }

        return result;
    }

    @Override
    public boolean downloadResultFile(int deid, Result.ResultFile resultFile) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus können Online-Ergebnisse nicht hochgeladen oder
            verwendet werden */
            return false;
        }

        // The values are appended as they are; deid 7 with index 3 builds downloadUrl +
        // "?deid=7&resultid=" + resultId + "&dateityp=" + resultType + "&idx=3".
        String url = downloadUrl
                + "?deid=" + deid // DE-ID
                + "&resultid=" + resultFile.getResultId() // ResultID
                + "&dateityp=" + resultFile.getResultType() // Ergebnistyp
                + "&idx=" + resultFile.getIndex(); // Index
        // The result file itself is the download target, and an empty download counts as success
        // because keepEmptyFile is true; the method returns false only when no file exists
        // afterwards.
        return downloadFile(url, resultFile, true) != null;
    }
    /* END Mammographieaufnahmen */

    /* Einstellungen */
    @Override
    public DeidentifierRequest getDeidentifierRequest(String protocol) throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus gibt es keine auf Serverseite hinterlegten 
            Einstellungen für die De-Identifkation */
            return null;
        }

        DeidentifierRequest result = null;
        // The protocol name is sent as a one-element JSON array.
        String[] strings = {protocol};
        String json = gson.toJson(strings);
        String jsonresponse = sendJson("getdeidentifierrequest", json);
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, DeidentifierRequest.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    @Override
    public CtpConfig getCtpConfig() throws MammoControlInterfaceException {
        if (offlineMode) {
            /* im Offline Modus gibt es keine auf Serverseite hinterlegten 
            Einstellungen für die Ergebnisspeicherung */
            return null;
        }

        CtpConfig result = null;
        // No parameters are needed, so an empty body is sent and the reply is parsed into a
        // CtpConfig.
        String jsonresponse = sendJson("getctpconfig", "");
        if (jsonresponse.isEmpty()) {
            isLoggedIn();
            throw new MammoControlInterfaceException("MammoControl-Server lieferte null");
        }
        try {
            result = gson.fromJson(jsonresponse, CtpConfig.class);
        } catch (JsonParseException | ClassCastException ex) {
            isLoggedIn();
            throw new MammoControlInterfaceException("Error while trying to parse the JSON response.", ex);
        }
        if (result == null) {
            isLoggedIn();
        }
        return result;
    }

    /* Event Listener für Logouts */
    @Override
    public void addLogoutEventListener(LogoutEventListener listener) {
        // Locks the same class monitor as notifyListeners; contains uses equals, so adding a
        // listener that is already registered has no effect.
        synchronized (NetworkBackend.class) {
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    @Override
    public void removeLogoutEventListener(LogoutEventListener listener) {
        synchronized (NetworkBackend.class) {
            // Removes by equals; removing a listener that is not registered has no effect.
            LISTENERS.remove(listener);
        }
    }
    /* END Einstellungen */
}
