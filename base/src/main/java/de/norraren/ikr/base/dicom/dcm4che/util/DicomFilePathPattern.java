package de.norraren.ikr.base.dicom.dcm4che.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;

/**
 * Builds a file path from literal strings and DICOM tag values, joined in the order they were
 * added.
 */
public class DicomFilePathPattern {

    private final List<Object> elements = new ArrayList<>();

    public static DicomFilePathPattern of(File dir) {
        DicomFilePathPattern dfpp = new DicomFilePathPattern();
        // The path starts with the absolute directory and a separator. Tag values added later
        // cannot contain separators (see resolveFor), so they never add directory levels.
        dfpp.add(dir.getAbsolutePath(), File.separator);
        return dfpp;
    }

    /**
     * Add one or more elements to this DICOM file path pattern. Arbitrary
     * strings and integers will be accepted. Integers will be resolved to their
     * corresponding tags. Using unsupported elements will cause an argument
     * exception. If no DICOM file path pattern is needed, pass a single string
     * denoting the path to the desired object.
     *
     * @param parts strings or integers
     * @return this DICOM file path pattern
     * @throws IllegalArgumentException
     */
    public DicomFilePathPattern add(Object... parts) throws IllegalArgumentException {
        for (Object part : parts) {
            // Any Integer is taken as a tag number. Parts before a rejected part stay added,
            // because the exception is thrown mid-loop.
            if (part instanceof String || part instanceof Integer) {
                elements.add(part);
            } else {
                throw new IllegalArgumentException("Must not pass anything but strings or integers.");
            }
        }
        return this;
    }

    /**
     * Resolve the DICOM file path pattern for the specified attributes.
     *
     * @param attrs attributes of a DICOM object
     * @return the resolved file for the specified DICOM attributes
     * @throws IOException if resolving the file path is not possible
     */
    public File resolveFor(Attributes attrs) throws IOException {
        StringBuilder customized = new StringBuilder();
        for (Object element : elements) {
            if (element instanceof String) {
                customized.append(element);
            } else if (element instanceof Integer) {
                int tag = (int) element;
                // A missing tag and an empty value are both rejected below. This prevents a path
                // segment from silently disappearing.
                String value = attrs.getString(tag);
                if (value == null || value.isEmpty()) {
                    throw new IOException("DICOM tag " + String.format("[%08X]", tag) + " for path pattern does not exist or its value is empty.");
                }
                // Only ASCII letters, digits, '.' and '-' are kept. For example, "DOE^JOHN"
                // becomes "DOEJOHN", and '/' and '\' are removed.
                value = value.replaceAll("[^A-Za-z0-9.-]", "");
                if(!value.isEmpty() && !value.matches("\\.+")) {
                    customized.append(value);
                } else {
                    throw new IOException("DICOM tag " + String.format("[%08X]", tag) + " for path pattern contains only invalid characters.");
                }
            }
        }
        // This happens only if no elements were added or all of them were empty strings.
        if (customized.length() == 0) {
            throw new IOException("Resolving DICOM file path pattern resulted in an empty path.");
        } else {
            return new File(customized.toString());
        }
    }
    
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        for (Object element : elements) {
            if(element instanceof String) {
                output.append(element);
            } else if(element instanceof Integer) {
                // Tags are shown as eight hex digits. For example, 0x00100020 prints as
                // [00100020].
                output.append(String.format("[%08X]", element));
            }
        }
        return output.toString();
    }
}
