package de.norraren.ikr.base.dicom.dcm4che.attributes;

import java.io.File;
import java.io.IOException;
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

/**
 * A collection of convenience methods to read DICOM attributes (meta-data) from {@link Attributes}.
 *
 * Methods prefixed with `readString` aim to provide generic access to arbitrary DICOM attributes in the form of {@code String} and {@code String[]}.<br>
 * Note that issued parse utilities may be used for dedicated DICOM attribute access but are not required instead.
 */
public class AttrsUtils {

    /**
     * Standard dictionary, used only to put attribute keywords into error and log messages.
     */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();
    private static final Logger LOG = Logger.getLogger(AttrsUtils.class.getName());

    /**
     * Reads the data set only up to PixelData, so pixel data is never part of the returned
     * Attributes.
     */
    public static Attributes loadAttributes(File file) throws IOException {
        try (var dis = new DicomInputStream(file)) {
            // Other bulk data is kept as a URI reference into the file instead of being read into
            // memory.
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            return dis.readDataset(Tag.PixelData);
        }
    }

    /**
     * Returns only the file meta information header (group 0002), not the data set.
     */
    public static Attributes loadFileMetaInformation(File file) throws IOException {
        try (var dis = new DicomInputStream(file)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
            return dis.getFileMetaInformation();
        }
    }

    // STRING

    public static String readStringOrDflt(Attributes attrs, int tag, String dflt) throws IOException {
        // The default applies only when the attribute is absent; a present attribute with more
        // than one value still throws.
        var values = readStringsOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : dflt;
    }

    public static String readStringOrFail(Attributes attrs, int tag) throws IOException {
        var values = readStringsOrFail(attrs, tag, 1);
        return values[0];
    }

    public static String readStringOrNull(Attributes attrs, int tag) throws IOException {
        var values = readStringsOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : null;
    }

    public static String[] readStringsOrDflt(Attributes attrs, int tag, int vm, String[] dflt) throws IOException {
        var values = readStringsOrNull(attrs, tag, vm);
        return (values != null) ? values : dflt;
    }

    public static String[] readStringsOrFail(Attributes attrs, int tag, int vm) throws IOException {
        var values = readStringsOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * All string readers rest on this check. The result is null only when the attribute is absent.
     * A present attribute must hold exactly vm values: reading "A\B" (VM 2) with vm 1 throws
     * instead of returning "A". So the OrDflt and OrNull variants can throw IOException too.
     */
    public static String[] readStringsOrNull(Attributes attrs, int tag, int vm) throws IOException {
        var values = attrs.getStrings(tag);
        if (values != null) {
            if (values.length != vm) {
                throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " has value multiplicity of " +
                        values.length + " (expected " + vm + ")");
            }
            return values;
        } else {
            return null;
        }
    }

    // INT

    public static int readIntOrDflt(Attributes attrs, int tag, int dflt) throws IOException {
        var values = readIntsOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : dflt;
    }

    public static int readIntOrFail(Attributes attrs, int tag) throws IOException {
        var values = readIntsOrFail(attrs, tag, 1);
        return values[0];
    }

    /**
     * Boxed so that absence can be returned as null.
     */
    public static Integer readIntOrNull(Attributes attrs, int tag) throws IOException {
        var values = readIntsOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : null;
    }

    public static int[] readIntsOrDflt(Attributes attrs, int tag, int vm, int[] dflt) throws IOException {
        var values = readIntsOrNull(attrs, tag, vm);
        return (values != null) ? values : dflt;
    }

    public static int[] readIntsOrFail(Attributes attrs, int tag, int vm) throws IOException {
        var values = readIntsOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * Same rule as readStringsOrNull: null when absent, IOException when the value count differs
     * from vm.
     */
    public static int[] readIntsOrNull(Attributes attrs, int tag, int vm) throws IOException {
        var values = attrs.getInts(tag);
        if (values != null) {
            if (values.length != vm) {
                throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " has value multiplicity of " +
                        values.length + " (expected " + vm + ")");
            }
            return values;
        } else {
            return null;
        }
    }

    // FLOAT

    public static double readDoubleOrDflt(Attributes attrs, int tag, double dflt) throws IOException {
        var values = readDoublesOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : dflt;
    }

    public static double readDoubleOrFail(Attributes attrs, int tag) throws IOException {
        var values = readDoublesOrFail(attrs, tag, 1);
        return values[0];
    }

    /**
     * Note that {@link Double#NaN} is returned if the DICOM attribute could not be found.
     *
     * @param attrs the {@link Attributes}
     * @param tag   the tag encoding the float attribute
     * @return the requested value or {@link Double#NaN}
     * @throws IOException if the float attribute was found but its VM was not as expected
     */
    public static double readDoubleOrNaN(Attributes attrs, int tag) throws IOException {
        // NaN marks absence, so callers must test it with Double.isNaN, because NaN never equals
        // itself.
        var values = readDoublesOrNull(attrs, tag, 1);
        return (values != null) ? values[0] : Double.NaN;
    }

    public static double[] readDoublesOrDflt(Attributes attrs, int tag, int vm, double[] dflt) throws IOException {
        var values = readDoublesOrNull(attrs, tag, vm);
        return (values != null) ? values : dflt;
    }

    public static double[] readDoublesOrFail(Attributes attrs, int tag, int vm) throws IOException {
        var values = readDoublesOrNull(attrs, tag, vm);
        if (values == null) {
            throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " not found");
        }
        return values;
    }

    /**
     * Same rule as readStringsOrNull: null when absent, IOException when the value count differs
     * from vm.
     */
    public static double[] readDoublesOrNull(Attributes attrs, int tag, int vm) throws IOException {
        var values = attrs.getDoubles(tag);
        if (values != null) {
            if (values.length != vm) {
                throw new IOException("DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag) + " has value multiplicity of " +
                        values.length + " (expected " + vm + ")");
            }
            return values;
        } else {
            return null;
        }
    }

    // DATE/TIME/DATETIME

    public static LocalDate readDateOrDflt(Attributes attrs, int tag, LocalDate dflt) {
        var value = readDateOrNull(attrs, tag);
        return (value != null) ? value : dflt;
    }

    /**
     * The message covers both an absent and a malformed date, because readDateOrNull reports both
     * as null.
     */
    public static LocalDate readDateOrFail(Attributes attrs, int tag) throws IOException {
        var value = readDateOrNull(attrs, tag);
        if (value == null) {
            throw new IOException("failed to read date from DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag));
        }
        return value;
    }

    /**
     * Unlike the numeric readers, this never throws on bad content. A wrong VM or unparseable text
     * is logged as a warning and returned as null, so absent and malformed look the same to
     * callers.
     */
    public static LocalDate readDateOrNull(Attributes attrs, int tag) {
        try {
            var dateString = readStringOrNull(attrs, tag);
            if (dateString == null) {
                return null;
            }
            return parseDate(dateString);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "error while reading date from DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag), ex);
            return null;
        }
    }

    public static LocalTime readTimeOrDflt(Attributes attrs, int tag, LocalTime dflt) {
        var value = readTimeOrNull(attrs, tag);
        return (value != null) ? value : dflt;
    }

    public static LocalTime readTimeOrFail(Attributes attrs, int tag) throws IOException {
        var value = readTimeOrNull(attrs, tag);
        if (value == null) {
            throw new IOException("failed to read time from DICOM attribute " + DICT.keywordOf(tag) + " " + String.format("[%08X]", tag));
        }
        return value;
    }

    /**
     * Same contract as readDateOrNull: errors are logged and returned as null.
     */
    public static LocalTime readTimeOrNull(Attributes attrs, int tag) {
        try {
            var timeString = readStringOrNull(attrs, tag);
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
        var value = readDateTimeOrNull(attrs, dateTags, timeTags);
        return (value != null) ? value : dflt;
    }

    public static LocalDateTime readDateTimeOrFail(Attributes attrs, int[] dateTags, int[] timeTags) throws IOException {
        var value = readDateTimeOrNull(attrs, dateTags, timeTags);
        if (value == null) {
            throw new IOException("failed to read date and time from passed DICOM tags");
        }
        return value;
    }

    /**
     * Pairs are tried in array order, and the first pair where both date and time parse wins, so
     * earlier tags take priority. Empty arrays yield null.
     */
    public static LocalDateTime readDateTimeOrNull(Attributes attrs, int[] dateTags, int[] timeTags) {
        // A length mismatch is a caller error. It is thrown unchecked, also through the OrDflt and
        // OrFail variants.
        if (dateTags.length != timeTags.length) {
            throw new IllegalArgumentException("dateTags and timeTags arrays must both contain the same number of elements (is: " +
                    dateTags.length + " vs. " + timeTags.length + ")");
        }

        for (var i = 0; i < dateTags.length; ++i) {
            var date = readDateOrNull(attrs, dateTags[i]);
            var time = readTimeOrNull(attrs, timeTags[i]);

            // if one fails, check the others
            if (date != null && time != null) {
                return LocalDateTime.of(date, time);
            }
        }
        return null;
    }

    /**
     * Single date/time pair, with the same rules as the array form.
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

    /**
     * Read the {@link LocalDateTime} specified by the passed DICOM tags. The time part is optional.
     * In case the time part can not be read, midnight is assumed.
     *
     * @param attrs   the {@link Attributes}
     * @param dateTag the tag encoding a date
     * @param timeTag the tag encoding a time
     * @param dflt    the value returned if the date part can not be read
     * @return the parsed {@link LocalDateTime} or {@code dflt}
     */
    public static LocalDateTime readDateOptionalTimeOrDflt(Attributes attrs, int dateTag, int timeTag, LocalDateTime dflt) {
        var value = readDateOptionalTimeOrNull(attrs, dateTag, timeTag);
        return (value != null) ? value : dflt;
    }

    /**
     * Read the {@link LocalDateTime} specified by the passed DICOM tags. The time part is optional.
     * In case the time part can not be read, midnight is assumed.
     *
     * @param attrs   the {@link Attributes}
     * @param dateTag the tag encoding a date
     * @param timeTag the tag encoding a time
     * @return the parsed {@link LocalDateTime}
     * @throws IOException if the date part can not be read
     */
    public static LocalDateTime readDateOptionalTimeOrFail(Attributes attrs, int dateTag, int timeTag) throws IOException {
        var value = readDateOptionalTimeOrNull(attrs, dateTag, timeTag);
        if (value == null) {
            throw new IOException("failed to read date or time from DICOM attributes " + DICT.keywordOf(dateTag) + " " + String.format("[%08X]", dateTag) +
                    " or " + DICT.keywordOf(timeTag) + " " + String.format("[%08X]", timeTag));
        }
        return value;
    }

    /**
     * The time is read even when the date is missing, so a malformed time is still logged when
     * null is returned.
     */
    public static LocalDateTime readDateOptionalTimeOrNull(Attributes attrs, int dateTag, int timeTag) {
        final var date = readDateOrNull(attrs, dateTag);
        final var time = readTimeOrNull(attrs, timeTag);

        if (date != null) {
            // An absent or unparseable time falls back to midnight; only the date decides between
            // a result and null.
            return LocalDateTime.of(date, (time != null) ? time : LocalTime.MIDNIGHT);
        }
        return null;
    }

    // PRIVATE METHODS

    private static LocalDate parseDate(String input) throws DateTimeParseException, NullPointerException {
        // Removing dots accepts the "yyyy.MM.dd" form as well as "yyyyMMdd". Any other text throws
        // DateTimeParseException, which readDateOrNull catches.
        var data = Objects.requireNonNull(input).replace(".", "");
        var formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return LocalDate.parse(data, formatter);
    }

    private static LocalTime parseTime(String input) throws DateTimeParseException, NullPointerException {
        // Removing colons accepts "HH:mm:ss" as well as "HHmmss"; splitting at the dot separates
        // the fraction, which is then ignored.
        var parts = Objects.requireNonNull(input)
                .replace(":", "")
                .split("\\.");

        // pad the time portion (which might be shorter) with zeros to exactly match the pattern HHmmss
        var data = String.format("%-6s", parts[0]).replace(' ', '0');

        // fractional second parts are ignored
        var formatter = DateTimeFormatter.ofPattern("HHmmss");
        // For example, "1430" is padded to "143000", giving 14:30:00, and "14:30:15.250" becomes
        // "143015". A part longer than six digits is not truncated, so it fails to parse.
        return LocalTime.parse(data, formatter);
    }
}
