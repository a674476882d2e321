/*
 * Stand-in for the update server and the download host of the application updater
 * (base.appupd.client.Updater with base.net.DownloadTask) of DIANA and the XPipe client. It listens
 * on localhost only, over HTTPS with the certificate /standin/localhost.p12 (the programs pin
 * /standin/localhost.crt for "localhost").
 *
 * POST (any path) with the JSON update request {"appName": ..., "os": ...} is answered with the
 * version and download URL the server was started with: {"versionNumber": ..., "downloadUrl": ...}.
 * GET on the path of the download URL returns the download file (with Content-Length). An optional
 * rate in KB/s slows the download down as a slow line would, so that its progress can be seen.
 *
 * Start: java -cp <classpath with stubs and gson> standin.update.UpdateServer
 *        <port> <versionNumber> <downloadUrl> <download file> [<KB per second>]
 * The JSON query of the updater uses the JVM's default trust store (it is not pinned), so the
 * programs run with -Djavax.net.ssl.trustStore=<stubs>/src/main/resources/standin/localhost.p12
 * -Djavax.net.ssl.trustStorePassword=standin, as the real server's certificate is trusted there.
 */
package standin.update;

import standin.LoopbackHttpsServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;


public class UpdateServer {

    private static final Logger LOG = Logger.getLogger(UpdateServer.class.getName());


    private final int port;
    private final String versionNumber;
    private final String downloadUrl;
    private final File downloadFile;
    private final int kbPerSecond;
    private HttpsServer server;

    /**
     * @param kbPerSecond download rate limit, 0 for none
     */
    public UpdateServer(int port, String versionNumber, String downloadUrl, File downloadFile, int kbPerSecond) {
        this.port = port;
        this.versionNumber = versionNumber;
        this.downloadUrl = downloadUrl;
        this.downloadFile = downloadFile;
        this.kbPerSecond = kbPerSecond;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 5) {
            System.err.println("usage: UpdateServer <port> <versionNumber> <downloadUrl> <download file> [<KB per second>]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
                args.length == 5 ? Integer.parseInt(args[4]) : 0);
        server.start();
        LOG.log(Level.INFO, "Update stand-in listening on https://localhost:{0}/ offering {1} at {2}",
                new Object[]{String.valueOf(server.getPort()), server.versionNumber, server.downloadUrl});
    }

    /**
     * Binds to the loopback address; port 0 picks a free port (see getPort).
     */
    public void start() throws Exception {
        server = LoopbackHttpsServer.create(port, null, LoopbackHttpsServer.KEYSTORE_PASSWORD, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answerUpdateRequest(exchange);
            } else if ("GET".equalsIgnoreCase(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().equals(URI.create(downloadUrl).getPath())) {
                sendDownload(exchange);
            } else {
                respond(exchange, 404, "text/plain", "Not found");
            }
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Request failed", ex);
            throw ex;
        } finally {
            exchange.close();
        }
    }

    private void answerUpdateRequest(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream is = exchange.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        Gson gson = new Gson();
        JsonObject request;
        try {
            request = gson.fromJson(body, JsonObject.class);
        } catch (JsonParseException ex) {
            request = null;
        }
        if (request == null || !request.has("appName") || !request.has("os")) {
            respond(exchange, 400, "text/plain", "Expected {\"appName\": ..., \"os\": ...}");
            return;
        }
        LOG.log(Level.INFO, "Update request of {0} on {1}",
                new Object[]{request.get("appName").getAsString(), request.get("os").getAsString()});
        JsonObject reply = new JsonObject();
        reply.addProperty("versionNumber", versionNumber);
        reply.addProperty("downloadUrl", downloadUrl);
        respond(exchange, 200, "application/json", gson.toJson(reply));
    }

    private void sendDownload(HttpExchange exchange) throws IOException {
        if (!downloadFile.isFile()) {
            respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        LOG.log(Level.INFO, "Sending {0} ({1} bytes)",
                new Object[]{downloadFile.getName(), String.valueOf(downloadFile.length())});
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, downloadFile.length());
        try (InputStream is = new FileInputStream(downloadFile); OutputStream os = exchange.getResponseBody()) {
            byte[] buffer = new byte[kbPerSecond > 0 ? Math.min(kbPerSecond, 64) * 1024 / 4 : 65536];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                if (kbPerSecond > 0) {
                    os.flush();
                    try {
                        Thread.sleep(read * 1000L / (kbPerSecond * 1024L));
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("download interrupted", ex);
                    }
                }
            }
        }
    }

    private static void respond(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
