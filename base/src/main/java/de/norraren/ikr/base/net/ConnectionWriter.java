package de.norraren.ikr.base.net;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the body of an HTTP request. Each send method closes the given stream, which completes
 * the body.
 */
public class ConnectionWriter {

    /**
     * Sends the session cookie of an earlier reply; does nothing for a null id. Must be called
     * before the connection is opened.
     */
    public void addPhpSessionId(HttpURLConnection conn, String sessionId) {
        if (sessionId != null) {
            conn.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
        }
    }

    /**
     * Sends the text as UTF-8.
     */
    public void sendString(OutputStream out, String text) throws IOException {
        try (OutputStream os = out) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void sendFile(OutputStream out, File file) throws IOException {
        try (OutputStream os = out) {
            Files.copy(file.toPath(), os);
        }
    }

    /**
     * Sends the file content gzip-compressed.
     */
    public void sendFileZipped(OutputStream out, File file) throws IOException {
        try (OutputStream os = new GZIPOutputStream(out)) {
            Files.copy(file.toPath(), os);
        }
    }

}
