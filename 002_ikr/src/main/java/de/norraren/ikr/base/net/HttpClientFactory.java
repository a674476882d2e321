package de.norraren.ikr.base.net;

import java.io.IOException;
import java.net.http.HttpClient;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Both clients use a 10-second connect timeout and prefer HTTP/2. HttpClient falls back to
 * HTTP/1.1 when the server does not offer HTTP/2.
 */
public class HttpClientFactory {
    
    // Default timeout configuration
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    // Create a standard HTTP client without certificate pinning
    public static HttpClient createDefaultClient() {
        return HttpClient.newBuilder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .version(HttpClient.Version.HTTP_2)
                .build();
    }

    // Create an HTTP client with certificate pinning
    public static HttpClient createPinningClient(String host) 
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        
        // The host must match exactly the domain string passed to addCertificates.
        ArrayList<Certificate> certificates = 
                CertificateStore.getInstance().getCertificates(host);
        
        // Fails here instead of building a context with nothing to pin against.
        if (certificates == null || certificates.isEmpty()) {
            throw new IOException("No certificates found for host: " + host);
        }

        // Create a trust manager with certificate pinning support
        TrustManager[] trustManagers = { 
            new CertificatePinningTrustManager(certificates) 
        };
        
        // Create an SSL context with the custom trust manager
        SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
        // No key managers, so no client certificate is offered. Server trust is decided only by
        // the pinning trust manager.
        sslContext.init(null, trustManagers, new SecureRandom());

        // Build the HttpClient with the custom SSL context
        return HttpClient.newBuilder()
                .sslContext(sslContext)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .version(HttpClient.Version.HTTP_2)
                .build();
    }
}
