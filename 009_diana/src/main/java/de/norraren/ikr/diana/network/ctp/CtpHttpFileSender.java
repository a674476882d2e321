/*
 * Uploads one file over an HTTPS connection built by ConnectionInitializer and reports the outcome
 * as a Boolean. The constructor fixes the URL, the credentials and the zip flag. testConnection
 * and sendFile each build and connect a fresh connection from these values, so nothing is held
 * between calls. sendFile wraps the private upload routine and turns any exception it throws into
 * a SEVERE log entry and false.
 */
package de.norraren.ikr.diana.network.ctp;

import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.net.ConnectionWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class CtpHttpFileSender {

    private final static Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());

    private final String url;
    private final String username;
    private final String password;
    private final Boolean zip;
    
    private final ConnectionInitializer connectionInitializer;
    
    public CtpHttpFileSender(final String url, final String username, final String password, final boolean zip) {
        this.url = url;
        // Null credentials become empty strings, so initCtpConnection is never handed null from
        // this class.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.zip = zip;
        this.connectionInitializer = new ConnectionInitializer();
    }

    /**
     * Succeeds only if building and connecting both work. Any of the three caught exceptions is
     * logged and yields false. On success the connection is closed again at once.
     */
    public Boolean testConnection() {
        final HttpsURLConnection conn;
        try {
            conn = connectionInitializer.initCtpConnection(url, username, password);
            conn.connect();
        } catch (final IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        }
        conn.disconnect();
        return true;
    }

    public Boolean sendFile(final File sendFile) {
        boolean ret = false;

        try {
            ret = sendFileOverCtpHttp(sendFile);
        } catch (final Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return ret;
    }

    public void disconnect() {
    }
    
    private Boolean sendFileOverCtpHttp(final File tmpSendFile) throws Exception {
        LOG.log(Level.INFO, "Initializing connection to {0}", url);
        final HttpsURLConnection conn = connectionInitializer.initCtpConnection(url, username, password);
        conn.connect();

        LOG.log(Level.INFO, "Sending file: {0}", tmpSendFile.getAbsolutePath());
        final OutputStream os = conn.getOutputStream();
        final ConnectionWriter cw = new ConnectionWriter();
        // The zip flag decides whether ConnectionWriter compresses the file on the way out or
        // writes it unchanged.
        if (zip) {
            cw.sendFileZipped(os, tmpSendFile);
        } else {
            cw.sendFile(os, tmpSendFile);
        }

        int responseCode;
        try {
            // The body is fully written before the status is read. 401 and 403 return false with
            // their own log line. Any other status reads the response body, and only the exact,
            // case-sensitive text OK counts as success. For statuses of 400 and above,
            // HttpURLConnection.getInputStream throws IOException, which sendFile turns into
            // false.
            responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    LOG.log(Level.SEVERE, "Authorization failed");
                    return false;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    LOG.log(Level.SEVERE, "Access denied!");
                    return false;
                default:
                    final ConnectionReader cr = new ConnectionReader();
                    final String res = cr.readString(conn.getInputStream());
                    return res.equals("OK");
            }
        } finally {
            conn.disconnect();
        }
    }
}
