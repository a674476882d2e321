/*
 * Part of the stand-in servers in stubs/ (MammoControl, CTP HTTP import, update server): the HTTPS
 * server that each of them runs, bound to the loopback address, with the stand-ins' TLS key.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoopbackHttpsServer {

    /** The bundled key store (certificate for localhost) and its password. */
    public static final String KEYSTORE = "/standin/localhost.p12";
    public static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private LoopbackHttpsServer() {
    }

    /**
     * Creates (does not start) an HTTPS server on the loopback address; port 0 picks a free port.
     *
     * @param keyStore PKCS12 key store with the server certificate; null = the bundled one
     */
    public static HttpsServer create(int port, InputStream keyStore, char[] password, HttpHandler handler) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = keyStore != null ? keyStore : LoopbackHttpsServer.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) {
                throw new IOException("keystore not on the classpath: " + KEYSTORE);
            }
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }
}
