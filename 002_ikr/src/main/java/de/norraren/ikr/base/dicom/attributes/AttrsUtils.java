/*
 * Reads DICOM datasets from files and extracts typed values from them, checking how many values
 * each attribute holds. Each value type has an OrNull reader that does the actual read and check.
 * OrDflt, OrFail and OrNaN wrappers call it and then substitute a default, throw IOException, or
 * return NaN when the attribute is absent. String, int and double readers throw on a wrong value
 * count even in their OrNull and OrDflt forms. Date and time readers instead log any error and
 * treat the value as absent. Date-time readers pair a date attribute with a time attribute.
 */
package de.norraren.ikr.base.dicom.attributes;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class AttrsUtils {

    /**
     * Used only to turn a tag number into its keyword for error and log messages; the tag itself
     * is printed as eight hex digits, e.g. 0x00100020 becomes [00100020].
     */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();

    private static final Logger LOG = Logger.getLogger(AttrsUtils.class.getName());

    /**
     * Load the attributes from a DICOM file.
     * Note: Pixel data is not loaded.
     *
     * @param file Path to the DICOM file.
     * @return DICOM attributes of the file.
     * @throws IOException If something went wrong.
     */
    public static Attributes loadAttributes(Path file) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(file.toFile())) {
            // Bulk values are kept as URI references rather than read into memory.
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            // Reading stops at the PixelData tag, so the returned dataset ends before the pixel
            // data.
            return dis.readDataset(Tag.PixelData);
        }
    }

    public static Attributes loadFileMetaInformation(Path file) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(file.toFile())) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            // The stream is closed by try-with-resources once the meta information has been
            // returned.
            return dis.getFileMetaInformation();
        }
    }

    /**
     * Single-value readers pass a value count of 1, so an attribute holding two values throws
     * IOException instead of yielding the first; only complete absence falls back to dflt.
     */
    public static String readStringOrDflt(Attributes attrs, int tag, String dflt) throws IOException {
        final String[] values = readStringsOrNull(attrs, tag, 1);
        return values != null ? values[0] : dflt;
    }

    public static String readStringOrFail(Attributes attrs, int tag) throws IOException {
        final String[] values = readStringsOrFail(attrs, tag, 1);
        return values[0];
    }

    public static String readStringOrNull(Attributes attrs, int tag) throws IOException {
        final String[] values = readStringsOrNull(attrs, tag, 1);
        return values != null ? values[0] : null;
    }

    /**
     * When the attribute is absent, the caller's dflt array is returned as passed.
     */
    public static String[] readStringsOrDflt(Attributes attrs, int tag, int vm, String[] dflt) throws IOException {
        final String[] values = readStringsOrNull(attrs, tag, vm);
        return values != null ? values : dflt;
    }

    /**
     * Absence throws here with a "not found" message; a wrong value count has already thrown
     * inside readStringsOrNull with its own message.
     */
    public static String[] readStringsOrFail(Attributes attrs, int tag, int vm) throws IOException {
        final String[] values = readStringsOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * Core string reader: returns null only when attrs yields no strings for the tag, and requires
     * the count to equal vm exactly, e.g. vm 2 with three stored values throws "has value
     * multiplicity of 3 (expected 2)".
     */
    public static String[] readStringsOrNull(Attributes attrs, int tag, int vm) throws IOException {
        final String[] values = attrs.getStrings(tag);
        if (values != null) {
            if (values.length == vm) {
                return values;
            }
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " has value multiplicity of " + values.length + " (expected " + vm + ")");
        }
        return null;
    }

    public static int readIntOrDflt(Attributes attrs, int tag, int dflt) throws IOException {
        final int[] values = readIntsOrNull(attrs, tag, 1);
        return values != null ? values[0] : dflt;
    }

    public static int readIntOrFail(Attributes attrs, int tag) throws IOException {
        final int[] values = readIntsOrFail(attrs, tag, 1);
        return values[0];
    }

    /**
     * The boxed return lets callers tell an absent attribute (null) apart from a stored zero.
     */
    public static Integer readIntOrNull(Attributes attrs, int tag) throws IOException {
        final int[] values = readIntsOrNull(attrs, tag, 1);
        return values != null ? values[0] : null;
    }

    public static int[] readIntsOrDflt(Attributes attrs, int tag, int vm, int[] dflt) throws IOException {
        final int[] values = readIntsOrNull(attrs, tag, vm);
        return values != null ? values : dflt;
    }

    public static int[] readIntsOrFail(Attributes attrs, int tag, int vm) throws IOException {
        final int[] values = readIntsOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * Same rule as readStringsOrNull, applied to the int values returned by attrs.getInts.
     */
    public static int[] readIntsOrNull(Attributes attrs, int tag, int vm) throws IOException {
        final int[] values = attrs.getInts(tag);
        if (values != null) {
            if (values.length == vm) {
                return values;
            }
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " has value multiplicity of " + values.length + " (expected " + vm + ")");
        }
        return null;
    }

    public static double readDoubleOrDflt(Attributes attrs, int tag, double dflt) throws IOException {
        final double[] values = readDoublesOrNull(attrs, tag, 1);
        return values != null ? values[0] : dflt;
    }

    public static double readDoubleOrFail(Attributes attrs, int tag) throws IOException {
        final double[] values = readDoublesOrFail(attrs, tag, 1);
        return values[0];
    }

    /**
     * NaN serves as the absence marker, so callers must test the result with Double.isNaN, since
     * NaN never equals itself.
     */
    public static double readDoubleOrNaN(Attributes attrs, int tag) throws IOException {
        final double[] values = readDoublesOrNull(attrs, tag, 1);
        return values != null ? values[0] : Double.NaN;
    }

    public static double[] readDoublesOrDflt(Attributes attrs, int tag, int vm, double[] dflt) throws IOException {
        final double[] values = readDoublesOrNull(attrs, tag, vm);
        return values != null ? values : dflt;
    }

    public static double[] readDoublesOrFail(Attributes attrs, int tag, int vm) throws IOException {
        final double[] values = readDoublesOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * Same rule as readStringsOrNull, applied to the double values returned by attrs.getDoubles.
     */
    public static double[] readDoublesOrNull(Attributes attrs, int tag, int vm) throws IOException {
        final double[] values = attrs.getDoubles(tag);
        if (values != null) {
            if (values.length == vm) {
                return values;
            }
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " "
                    + String.format("[%08X]", tag) + " has value multiplicity of " + values.length + " (expected " + vm + ")");
        }
        return null;
    }

    /**
     * Declares no IOException because readDateOrNull already turns every read or parse error into
     * null.
     */
    public static LocalDate readDateOrDflt(Attributes attrs, int tag, LocalDate dflt) {
        final LocalDate value = readDateOrNull(attrs, tag);
        return value != null ? value : dflt;
    }

    /**
     * The message says "failed to read" because null covers both a missing attribute and one that
     * could not be parsed; the cause has already been logged.
     */
    public static LocalDate readDateOrFail(Attributes attrs, int tag) throws IOException {
        final LocalDate value = readDateOrNull(attrs, tag);
        if (value == null) {
            throw new IOException("failed to read date from DICOM attribute "
                    + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag));
        }
        return value;
    }

    /**
     * A wrong value count (IOException) or a parse failure (RuntimeException, e.g.
     * DateTimeParseException) is logged at WARNING and reported as null, just like a missing
     * attribute.
     */
    public static LocalDate readDateOrNull(Attributes attrs, int tag) {
        try {
            String dateString = AttrsUtils.readStringOrNull(attrs, tag);
            if (dateString == null) {
                return null;
            }
            return parseDate(dateString);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "error while reading date from DICOM attribute "
                    + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag), ex);
            return null;
        }
    }

    public static LocalTime readTimeOrDflt(Attributes attrs, int tag, LocalTime dflt) {
        final LocalTime value = readTimeOrNull(attrs, tag);
        return value != null ? value : dflt;
    }

    public static LocalTime readTimeOrFail(Attributes attrs, int tag) throws IOException {
        final LocalTime value = readTimeOrNull(attrs, tag);
        if (value == null) {
            throw new IOException("failed to read time from DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag));
        }
        return value;
    }

    /**
     * Same error handling as readDateOrNull: any read or parse failure is logged and becomes null.
     */
    public static LocalTime readTimeOrNull(Attributes attrs, int tag) {
        try {
            String timeString = AttrsUtils.readStringOrNull(attrs, tag);
            if (timeString == null) {
                return null;
            }
            return parseTime(timeString);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "error while reading time from DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag), ex);
            return null;
        }
    }

    public static LocalDateTime readDateTimeOrDflt(Attributes attrs, int[] dateTags, int[] timeTags, LocalDateTime dflt) {
        final LocalDateTime value = readDateTimeOrNull(attrs, dateTags, timeTags);
        return value != null ? value : dflt;
    }

    /**
     * The message names no tags, since several date/time pairs may have been tried.
     */
    public static LocalDateTime readDateTimeOrFail(Attributes attrs, int[] dateTags, int[] timeTags) throws IOException {
        final LocalDateTime value = readDateTimeOrNull(attrs, dateTags, timeTags);
        if (value == null) {
            throw new IOException("failed to read date and time from passed DICOM tags");
        }
        return value;
    }

    /**
     * Pairs are matched by index and tried in order, and the first pair whose date and time both
     * parse wins. E.g. with dateTags {A, B} and timeTags {C, D}, if A is present but C is not, the
     * result comes from B and D. Empty arrays give null.
     */
    public static LocalDateTime readDateTimeOrNull(Attributes attrs, int[] dateTags, int[] timeTags) {
        // This IllegalArgumentException is not caught, so the OrDflt and OrFail variants also
        // throw it when the lengths differ.
        if (dateTags.length != timeTags.length) {
            throw new IllegalArgumentException("dateTags and timeTags arrays must both contain the same number of elements (is: " + dateTags.length + " vs. " + timeTags.length +")");
        }
        for (int i = 0; i < dateTags.length; ++i) {
            LocalDate date = readDateOrNull(attrs, dateTags[i]);
            LocalTime time = readTimeOrNull(attrs, timeTags[i]);
            if (date != null && time != null) {
                return LocalDateTime.of(date, time);
            }
        }
        return null;
    }

    /**
     * The single-tag overloads wrap each tag in a one-element array and reuse the multi-pair
     * logic.
     */
    public static LocalDateTime readDateTimeOrDflt(Attributes attrs, int dateTag, int timeTag, LocalDateTime dflt) {
        return readDateTimeOrDflt(attrs, new int[]{dateTag}, new int[]{timeTag}, dflt);
    }

    public static LocalDateTime readDateTimeOrFail(Attributes attrs, int dateTag, int timeTag) throws IOException {
        return readDateTimeOrFail(attrs, new int[]{dateTag}, new int[]{timeTag});
    }

    public static LocalDateTime readDateTimeOrNull(Attributes attrs, int dateTag, int timeTag) {
        return readDateTimeOrNull(attrs, new int[]{dateTag}, new int[]{timeTag});
    }

    public static LocalDateTime readDateOptionalTimeOrDflt(Attributes attrs, int dateTag, int timeTag, LocalDateTime dflt) {
        final LocalDateTime value = readDateOptionalTimeOrNull(attrs, dateTag, timeTag);
        return value != null ? value : dflt;
    }

    public static LocalDateTime readDateOptionalTimeOrFail(Attributes attrs, int dateTag, int timeTag) throws IOException {
        final LocalDateTime value = readDateOptionalTimeOrNull(attrs, dateTag, timeTag);
        if (value == null) {
            throw new IOException("failed to read date or time from DICOM attributes " +
                    DICT.keywordOf(dateTag) + " " + String.format("[%08X]", dateTag) + " or " +
                    DICT.keywordOf(timeTag) + " " + String.format("[%08X]", timeTag));
        }
        return value;
    }

    /**
     * Unlike readDateTimeOrNull, only the date is required. A missing or unparsable time yields
     * the start of that day (LocalTime.MIDNIGHT), while a missing date yields null whatever the
     * time holds.
     */
    public static LocalDateTime readDateOptionalTimeOrNull(Attributes attrs, int dateTag, int timeTag) {
        LocalDate date = readDateOrNull(attrs, dateTag);
        LocalTime time = readTimeOrNull(attrs, timeTag);
        if (date != null) {
            return LocalDateTime.of(date, time != null ? time : LocalTime.MIDNIGHT);
        }
        return null;
    }

    private static LocalDate parseDate(String input) throws DateTimeParseException, NullPointerException {
        // Dots are removed first, so a dotted year.month.day value parses the same as the plain
        // eight-digit form; any other layout throws DateTimeParseException, which readDateOrNull
        // catches.
        final String data = Objects.requireNonNull(input).replace(".", "");
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return LocalDate.parse(data, formatter);
    }

    private static LocalTime parseTime(String input) throws DateTimeParseException, NullPointerException {
        // Colons are removed and everything from the first dot on is dropped, discarding
        // fractional seconds, e.g. "14:30:15.250" becomes "143015".
        final String[] parts = Objects.requireNonNull(input).replace(":", "").split("\\.");
        // Shorter values are right-padded with zeros to six digits, so "1430" becomes "143000" and
        // parses as 14:30:00; more than six digits makes the HHmmss parse throw.
        final String data = String.format("%-6s", parts[0]).replace(' ', '0');
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
        return LocalTime.parse(data, formatter);
    }

}
