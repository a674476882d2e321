/*
 * Builds an Apache HttpClient pooled connection manager whose TLS handshakes are checked against
 * certificates stored for one host. The URL's host selects the certificates from the
 * CertificateStore singleton, a CertificatePinningTrustManager wraps them, a TLSv1.3 SSLContext
 * uses that trust manager, and the context becomes the pool's TLS strategy.
 */
package de.norraren.ikr.base.net;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * Factory for different connection managers.
 */
public class ConnectionManagerFactory {

    private static final Logger LOG = Logger.getLogger(ConnectionManagerFactory.class.getName());

    /**
     * Builds a certificate pinning connection manager.
     *
     * @return connection manager for certificate pinning
     */
    public static HttpClientConnectionManager buildCertificatePinningConnectionManager(String url) {
        ArrayList<Certificate> certificates = CertificateStore.getInstance().getCertificates(URI.create(url).getHost());
        TrustManager[] trustAllCerts = new TrustManager[] {new CertificatePinningTrustManager(certificates)};

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLSv1.3");
            // Null key managers mean the context offers no client certificate; only the pinning
            // trust manager judges the server.
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOG.log(Level.WARNING, "", e);
        }

        TlsSocketStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);

        // Each TLS connection the pool opens goes through this strategy.
        HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create().setTlsSocketStrategy(tlsStrategy).build();
        return connectionManager;
    }

}
