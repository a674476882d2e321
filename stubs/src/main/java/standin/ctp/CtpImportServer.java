/*
 * Stand-in for the CTP HTTP import service that the XPipe client's CTPHTTP destination
 * (CtpHttpFileSender) and its notification sender (CtpHttpNotificationSender) post to, and that
 * DIANA's de-identifier sends to. It listens on localhost only, over HTTPS with the certificate
 * /standin/localhost.p12 (the client pins /standin/localhost.crt for "localhost").
 *
 * Each POST needs Basic authentication (401 when missing, 403 when wrong). A body that is a DICOM
 * Part-10 file (gzip-compressed or not) is stored in the storage directory; any other body is taken
 * as a notification: URL-encoded Base64 of a Java-serialized object, which is decoded, kept in
 * memory and written beside the files. The answer is "OK".
 *
 * Start: java -cp <classpath with stubs and the XPipe client's entities> standin.ctp.CtpImportServer
 *        <port> <user> <password> <storage directory>
 */
package standin.ctp;

import standin.LoopbackHttpsServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;


public class CtpImportServer {

    private static final Logger LOG = Logger.getLogger(CtpImportServer.class.getName());


    private final int port;
    private final String user;
    private final String password;
    private final File storageDir;
    private final AtomicInteger counter = new AtomicInteger();
    private final List<Object> notifications = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    public CtpImportServer(int port, String user, String password, File storageDir) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.storageDir = storageDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: CtpImportServer <port> <user> <password> <storage directory>");
            System.exit(2);
        }
        CtpImportServer server = new CtpImportServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        server.start();
        LOG.log(Level.INFO, "CTP import stand-in listening on https://localhost:{0}/ storing into {1}",
                new Object[]{String.valueOf(server.getPort()), server.storageDir.getAbsolutePath()});
    }

    /**
     * Binds to the loopback address; port 0 picks a free port (see getPort).
     */
    public void start() throws Exception {
        Files.createDirectories(storageDir.toPath());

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

    /**
     * The notifications received so far, as deserialized objects.
     */
    public List<Object> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                respond(exchange, 405, "Method not allowed");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Basic ")) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"import\"");
                respond(exchange, 401, "Unauthorized");
                return;
            }
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            if (!credentials.equals(user + ":" + password)) {
                respond(exchange, 403, "Forbidden");
                return;
            }

            byte[] body;
            try (InputStream is = exchange.getRequestBody()) {
                body = is.readAllBytes();
            }
            // gzip is recognised by its magic bytes, because the client may compress the body
            // without announcing it in a header.
            if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                try (InputStream gis = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = gis.readAllBytes();
                }
            }

            int number = counter.incrementAndGet();
            if (isDicomFile(body)) {
                File file = new File(storageDir, String.format("file-%04d.dcm", number));
                Files.write(file.toPath(), body);
                LOG.log(Level.INFO, "Stored {0} ({1} bytes)", new Object[]{file.getName(), String.valueOf(body.length)});
            } else {
                Object notification = decodeNotification(body);
                notifications.add(notification);
                File file = new File(storageDir, String.format("notification-%04d.txt", number));
                Files.write(file.toPath(), describe(notification).getBytes(StandardCharsets.UTF_8));
                LOG.log(Level.INFO, "Notification {0}: {1}", new Object[]{file.getName(), describe(notification)});
            }
            respond(exchange, 200, "OK");
        } catch (IOException | ClassNotFoundException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Request rejected", ex);
            respond(exchange, 400, "Bad request: " + ex.getMessage());
        }
    }

    /**
     * A Part-10 file has the preamble of 128 bytes followed by "DICM".
     */
    private static boolean isDicomFile(byte[] body) {
        return body.length >= 132 && body[128] == 'D' && body[129] == 'I' && body[130] == 'C' && body[131] == 'M';
    }

    private static Object decodeNotification(byte[] body) throws IOException, ClassNotFoundException {
        String base64 = URLDecoder.decode(new String(body, StandardCharsets.US_ASCII), StandardCharsets.UTF_8);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return ois.readObject();
        }
    }

    /**
     * Lists the fields of the decoded object, one level deep, e.g. for the log.
     */
    private static String describe(Object o) {
        StringBuilder sb = new StringBuilder(o.getClass().getName());
        for (Field f : o.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object value = f.get(o);
                sb.append("\n  ").append(f.getName()).append(" = ");
                if (value instanceof Iterable) {
                    for (Object item : (Iterable<?>) value) {
                        sb.append("\n    ").append(item instanceof String ? item : describeFlat(item));
                    }
                } else {
                    sb.append(value);
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                sb.append("\n  ").append(f.getName()).append(" = ?");
            }
        }
        return sb.append('\n').toString();
    }

    private static String describeFlat(Object o) {
        StringBuilder sb = new StringBuilder();
        for (Field f : o.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                sb.append(sb.length() == 0 ? "" : ", ").append(f.getName()).append('=').append(f.get(o));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                sb.append(f.getName()).append("=?");
            }
        }
        return sb.toString();
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
