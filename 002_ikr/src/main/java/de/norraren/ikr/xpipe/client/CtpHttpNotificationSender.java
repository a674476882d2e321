/*
 * Sends a notification to an HTTPS endpoint: the notification is serialized, URL-encoded and
 * written as the request body over a connection set up with the stored credentials. send wraps
 * sendOverHttp and turns any I/O or TLS setup exception into a logged false, so callers get true
 * only when the server replies with the body "OK".
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.net.ConnectionWriter;
import de.norraren.ikr.base.net.Serializer;
import de.norraren.ikr.xpipe.entities.Notification;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class CtpHttpNotificationSender implements NotificationSender {
    private static final Logger LOG = Logger.getLogger(CtpHttpNotificationSender.class.getName());
    
    private final String url;
    private final String username;
    private final String password;
    private final ConnectionInitializer connectionInitializer;

    public CtpHttpNotificationSender(String url, String username, String password) {
        this.url = url;
        // Null credentials become empty strings, so the connection initializer is never handed
        // null.
        this.username = username != null ? username : "";
        this.password = password != null ? password : "";
        connectionInitializer = new ConnectionInitializer();
        
    }
    
    @Override
    public Boolean send(Notification notification) {
        // Stays false when sendOverHttp throws, so a failed attempt reports false instead of
        // propagating the exception.
        Boolean ret = false;
        
        try {
            ret = sendOverHttp(notification);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        
        return ret;
    }
    
    //---------------------------------------------------------------------------
    //---- Private methods
    private Boolean sendOverHttp(Notification notification) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        String body = URLEncoder.encode(Serializer.serialize(notification), StandardCharsets.UTF_8);
        
        LOG.log(Level.INFO, "Initializing connection to {0}", url);
        HttpsURLConnection conn = connectionInitializer.initNotificationConnection(url, username, password);
        // The length is the character count of the URL-encoded body, which holds only ASCII
        // characters.
        conn.setRequestProperty("Content-Length", String.valueOf(body.length()));
        conn.connect();
        
        LOG.log(Level.INFO, "Sending notification data");
        // Closing the output stream ends the request body before the response code is read.
        try (OutputStream os = conn.getOutputStream()) {
            ConnectionWriter cw  = new ConnectionWriter();
            cw.sendString(os, body);
        }
        
        int responseCode = conn.getResponseCode();
        // 401 and 403 get their own log messages; for other error statuses getInputStream throws
        // an IOException, which send turns into false.
        switch(responseCode) {
            case 401:
                LOG.log(Level.SEVERE, "Authorization failed");
                return false;
            case 403:
                LOG.log(Level.SEVERE, "Access denied!");
                return false;
            default:
                ConnectionReader cr = new ConnectionReader();
                String res = cr.readString(conn.getInputStream());
                // Exact, case-sensitive match, so a reply of "ok" or "OK\n" yields false.
                return res.equals("OK");
        }
     }
}
