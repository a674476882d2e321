/*
 * Stand-in for the MammoControl server (the maker's sign-in and results service): reads the
 * multipart/form-data bodies of its upload calls (result files, log files).
 */
package standin.mammocontrol;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a multipart/form-data body by name: their bytes.
 */
public class Multipart {

    /** One part. */
    public static class Part {
        final byte[] data;

        Part(byte[] data) {
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final Map<String, Part> parts = new LinkedHashMap<>();

    /** Splits body at the boundary of contentType; throws IllegalArgumentException when it is no multipart body. */
    public Multipart(String contentType, byte[] body) {
        Matcher bm = contentType != null ? BOUNDARY.matcher(contentType) : null;
        if (bm == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find()) {
            throw new IllegalArgumentException("not multipart/form-data: " + contentType);
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter ends the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipCrLf(body, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) {
                break;
            }
            // the CRLF before the next delimiter belongs to the delimiter
            int dataEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] data = new byte[Math.max(dataEnd - dataStart, 0)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            Matcher nm = NAME.matcher(headers);
            if (nm.find()) {
                parts.put(nm.group(1), new Part(data));
            }
            pos = next;
        }
    }

    public Part get(String name) {
        return parts.get(name);
    }

    /** The text of a part, or null when it is missing. */
    public String text(String name) {
        Part p = parts.get(name);
        return p != null ? p.text() : null;
    }

    private static int skipCrLf(byte[] b, int i) {
        if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
            return i + 2;
        }
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
