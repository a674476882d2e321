/*
 * Delivers a Notification to an HTTPS endpoint and reduces the outcome to true or false. send
 * wraps sendOverHttp and turns any I/O or TLS setup exception into a logged false. sendOverHttp
 * serializes and URL-encodes the notification, writes it as the request body, then reads the
 * status code and reply to decide success.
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
        // Null credentials become empty strings, so later uses of username and password never see
        // null.
        this.username = (username != null) ? username : "";
        this.password = (password != null) ? password : "";
        this.connectionInitializer = new ConnectionInitializer();
    }

    @Override
    public Boolean send(Notification notification) {
        // Starts false, so an exception caught below yields false rather than reaching the caller.
        Boolean ret = false;
        try {
            ret = sendOverHttp(notification);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    private Boolean sendOverHttp(Notification notification) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        String body = URLEncoder.encode(Serializer.serialize(notification), "UTF-8");

        //Init connection
        LOG.log(Level.INFO, "Initializing connection to {0}", url);
        HttpsURLConnection conn = connectionInitializer.initNotificationConnection(url, username, password);
        // URL-encoded text contains only ASCII characters, so its character count equals its byte
        // count in UTF-8 or any ASCII-compatible encoding.
        conn.setRequestProperty("Content-Length", String.valueOf(body.length()));
        conn.connect();

        //Send data
        LOG.log(Level.INFO, "Sending notification data");
        try (OutputStream os = conn.getOutputStream();) {
            ConnectionWriter cw = new ConnectionWriter();
            cw.sendString(os, body);
        }

        //Read response
        int responseCode = conn.getResponseCode();
        // The status code is read only after the body stream is closed. A 401 or 403 returns false
        // without reading a body; any other code succeeds only if the reply body is exactly OK.
        switch (responseCode) {
            case 401:
                LOG.log(Level.SEVERE, "Authorization failed");
                return false;
            case 403:
                LOG.log(Level.SEVERE, "Access denied!");
                return false;
            default:
                ConnectionReader cr = new ConnectionReader();
                String res = cr.readString(conn.getInputStream());
                return res.equals("OK");
        }
    }

}
