package de.norraren.ikr.base.net;

import de.norraren.ikr.base.util.ProgressReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the reply of an HTTP connection. Each read method closes the given stream.
 */
public class ConnectionReader {

    private static final Pattern PHP_SESSION_ID = Pattern.compile("PHPSESSID=([^;\\s]+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public String readString(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the stream into the target file, replacing it.
     *
     * @param expectedSize total bytes for the progress report; 0 or less when unknown
     * @param progressReporter receives the bytes read so far, or null
     */
    public void readFile(File target, InputStream in, int expectedSize, ProgressReporter progressReporter) throws IOException {
        try (InputStream is = in; OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int done = 0;
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                done += read;
                if (progressReporter != null) {
                    progressReporter.reportProgress(done, expectedSize);
                }
            }
        }
    }

    /**
     * Returns the PHP session id the server set with a Set-Cookie header, or null if it set none.
     */
    public String getPhpSessionId(HttpURLConnection conn) {
        // Header names are case-insensitive: a server may send "Set-cookie".
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    Matcher matcher = PHP_SESSION_ID.matcher(cookie);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the file the reply offers for download (Content-Disposition header), or
     * null if the reply is no file download. Without a name in the header, the last part of the
     * URL path is used.
     */
    public String getFileName(HttpURLConnection conn, String url) {
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition == null) {
            return null;
        }
        Matcher matcher = FILE_NAME.matcher(disposition);
        if (matcher.find()) {
            return new File(matcher.group(1).trim()).getName();
        }
        String path = URI.create(url).getPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        return name.isEmpty() ? null : name;
    }

}
