/*
 * Opens an HTTPS connection whose TLS trust is limited to the certificates stored for the URL's
 * host. The superclass builds the connection and uses castToT to narrow it to HttpsURLConnection.
 * This class then looks up the host's certificates in CertificateStore and installs an SSL socket
 * factory that checks the server against them.
 */
package de.norraren.ikr.base.net;

import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Class to set up the connection including a trust managers for certificate
 * pinning.
 *
 */
public class ConnectionInitializer extends ConnectionInitializerImpl<HttpsURLConnection> {
	/**
	 * Narrows the superclass connection to HTTPS. A null or plain-HTTP connection fails the
	 * instanceof test and raises an IOException naming its class, or NULL.
	 */
	@Override
	protected HttpsURLConnection castToT(URLConnection conn) throws IOException {
		if (conn instanceof HttpsURLConnection) {
			return (HttpsURLConnection) conn;
		}
		else {
			throw new IOException("expected HttpsURLConnection but got " + ( conn != null ? conn.getClass().getName() : "NULL" ) ); 
		}
	}

	@Override
	public HttpsURLConnection initConnection(String urlString, String requestMethod, String contentType, String username, String password) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpsURLConnection conn = super.initConnection(urlString, requestMethod, contentType, username, password);
		
		// Certificates are looked up by host name only, so every port and path on one host uses
		// the same set.
		ArrayList<Certificate> certificates = CertificateStore.getInstance().getCertificates(conn.getURL().getHost());

		// With no stored certificates the call fails, rather than returning a connection without
		// pinning.
		if (certificates==null || certificates.isEmpty()) {
			throw new IOException("No certificates found for host: " + conn.getURL().getHost());
		}
		
		TrustManager[] trustAllCerts = new TrustManager[] { new CertificatePinningTrustManager(certificates) };

		SSLContext sc = SSLContext.getInstance("SSL");
		// The context gets no client keys and only the pinning trust manager, so server checks go
		// through CertificatePinningTrustManager.
		sc.init(null, trustAllCerts, new SecureRandom());
		
		// The factory is set on this connection only and leaves other connections unchanged.
		conn.setSSLSocketFactory(sc.getSocketFactory());
		
		return conn;
	}
}
