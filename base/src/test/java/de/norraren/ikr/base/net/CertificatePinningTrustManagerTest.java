package de.norraren.ikr.base.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Real TLS handshakes against a local HTTPS server that presents the stand-in certificate of
 * localhost (stubs/standin/localhost.p12).
 */
@Timeout(30)
class CertificatePinningTrustManagerTest {

    private HttpsServer server;
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/standin/localhost.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/update.exe";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void pinnedCertificateIsAcceptedThroughConnectionInitializer() throws Exception {
        CertificateStore.getInstance().addCertificates("127.0.0.1", getClass().getResourceAsStream("/standin/localhost.crt"));

        HttpsURLConnection conn = new ConnectionInitializer().initDownloadConnection(url, null, null);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        assertEquals(200, conn.getResponseCode());
        assertEquals("OK", new ConnectionReader().readString(conn.getInputStream()));
    }

    @Test
    void otherCertificateIsRefused() throws Exception {
        // Any certificate but the server's: the first one of the Java runtime's CA store.
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            cacerts.load(in, null);
        }
        Certificate other = cacerts.getCertificate(cacerts.aliases().nextElement());
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[] { new CertificatePinningTrustManager(new ArrayList<>(List.of(other))) }, null);

        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(clientContext.getSocketFactory());
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        assertThrows(SSLHandshakeException.class, conn::getResponseCode);
    }

}
