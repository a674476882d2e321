package de.norraren.ikr.base.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepares HTTP connections for the kinds of requests the programs make. The connection is
 * returned unopened, so callers can add headers before they connect.
 *
 * @param <T> the connection type, HttpsURLConnection or HttpURLConnection
 */
public abstract class ConnectionInitializerImpl<T extends HttpURLConnection> {

	private static final Logger LOG = Logger.getLogger(ConnectionInitializerImpl.class.getName());

	protected abstract T castToT(URLConnection conn) throws IOException;

	/**
	 * @param contentType value of the Content-Type header, or null for none
	 * @param username with password, sent as HTTP basic authentication; null for none
	 */
	public T initConnection(String urlString, String requestMethod, String contentType, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		T conn = castToT(new URL(urlString).openConnection());
		conn.setRequestMethod(requestMethod);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput("POST".equals(requestMethod));
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (username != null && password != null) {
			String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
			conn.setRequestProperty("Authorization", "Basic " + credentials);
		}
		return conn;
	}

	/**
	 * POST with a JSON body.
	 */
	public T initJsonConnection(String urlString, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return initConnection(urlString, "POST", "application/json; charset=UTF-8", username, password);
	}

	/**
	 * GET of a file.
	 */
	public T initDownloadConnection(String urlString, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return initConnection(urlString, "GET", null, username, password);
	}

	/**
	 * POST of one DICOM file (raw or gzip-compressed) to a CTP HTTP import.
	 */
	public T initCtpConnection(String urlString, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return initConnection(urlString, "POST", "application/x-mirc", username, password);
	}

	/**
	 * POST of a URL-encoded notification text.
	 */
	public T initNotificationConnection(String urlString, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return initConnection(urlString, "POST", "application/x-www-form-urlencoded", username, password);
	}

	/**
	 * Returns true if a connection to the URL can be opened; errors are logged and give false.
	 */
	public boolean testConnection(String urlString) {
		try {
			T conn = initConnection(urlString, "GET", null, null, null);
			conn.connect();
			conn.disconnect();
			return true;
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | RuntimeException ex) {
			LOG.log(Level.WARNING, "Connection test failed for " + urlString, ex);
			return false;
		}
	}
}
