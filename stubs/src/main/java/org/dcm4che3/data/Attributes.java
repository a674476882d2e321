// Stands in for dcm4che3's org.dcm4che3.data.Attributes: a DICOM data set (elements sorted by tag) with
// the value getters/setters the project calls. Binary values are held in little endian byte order,
// text values as decoded strings (Specific Character Set of the data set or its parents).
package org.dcm4che3.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores DICOM elements in a tree map ordered by unsigned tag, and turns them into text through
 * getStrings; getInts, getDoubles and getFloats parse that text, and every setter stores its value
 * through setValue.
 */
public class Attributes {

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
    private Attributes parent;
    private long itemPosition = -1;

    /** One data element: VR and value (null, String, byte[] LE, Sequence, Fragments or BulkData). */
    private static final class Element {
        private final VR vr;
        private final Object value;

        private Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    public Attributes() {
    }

    /** Deep copy (sequence items are copied, values are shared). */
    public Attributes(Attributes other) {
        addAll(other);
    }

    public void addAll(Attributes other) {
        for (Map.Entry<Integer, Element> e : other.elements.entrySet()) {
            Element el = e.getValue();
            if (el.value instanceof Sequence) {
                Sequence src = (Sequence) el.value;
                Sequence dst = newSequence(e.getKey(), src.size());
                for (Attributes item : src) {
                    dst.add(new Attributes(item));
                }
            } else {
                elements.put(e.getKey(), el);
            }
        }
    }

    // ---------------------------------------------------------------- structure

    void setParent(Attributes parent) {
        this.parent = parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /** Byte position of the item in the stream it was read from, -1 if unknown. */
    public long getItemPosition() {
        return itemPosition;
    }

    public void setItemPosition(long itemPosition) {
        this.itemPosition = itemPosition;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /** The tags of this data set in ascending order (a snapshot). */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (Integer tag : elements.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    public boolean containsValue(int tag) {
        Element el = elements.get(tag);
        if (el == null || el.value == null) {
            return false;
        }
        if (el.value instanceof String) {
            return !((String) el.value).isEmpty();
        }
        if (el.value instanceof byte[]) {
            return ((byte[]) el.value).length > 0;
        }
        if (el.value instanceof Sequence) {
            return !((Sequence) el.value).isEmpty();
        }
        if (el.value instanceof BulkData) {
            return ((BulkData) el.value).length() > 0;
        }
        return true;
    }

    public VR getVR(int tag) {
        Element el = elements.get(tag);
        return el != null ? el.vr : null;
    }

    /** Raw value: null, String, byte[] (little endian), Sequence, Fragments or BulkData. */
    public Object getValue(int tag) {
        Element el = elements.get(tag);
        return el != null ? el.value : null;
    }

    /** Sets a raw value as returned by getValue. */
    public Object setValue(int tag, VR vr, Object value) {
        if (value instanceof Sequence && ((Sequence) value).getParent() != this) {
            Sequence src = (Sequence) value;
            Sequence dst = new Sequence(this, tag, src.size());
            dst.addAll(src);
            value = dst;
        }
        Element old = elements.put(tag, new Element(vr, value));
        return old != null ? old.value : null;
    }

    public Object remove(int tag) {
        Element old = elements.remove(tag);
        return old != null ? old.value : null;
    }

    /** Removes all elements of odd (private) groups on this level; returns how many. */
    public int removePrivateAttributes() {
        int n = 0;
        for (Iterator<Integer> it = elements.keySet().iterator(); it.hasNext();) {
            if (((it.next() >>> 16) & 1) != 0) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** The private creator of a private data element, null for public elements. */
    public String getPrivateCreator(int tag) {
        int group = tag >>> 16;
        int element = tag & 0xFFFF;
        if ((group & 1) == 0 || element < 0x10) {
            return null;
        }
        if (element <= 0xFF) {
            return getString(tag);
        }
        return getString((tag & 0xFFFF0000) | (element >>> 8));
    }

    // ---------------------------------------------------------------- sequences

    public Sequence getSequence(int tag) {
        Object v = getValue(tag);
        return v instanceof Sequence ? (Sequence) v : null;
    }

    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(this, tag, initialCapacity);
        elements.put(tag, new Element(VR.SQ, seq));
        return seq;
    }

    public Attributes getNestedDataset(int sequenceTag) {
        return getNestedDataset(sequenceTag, 0);
    }

    public Attributes getNestedDataset(int sequenceTag, int itemIndex) {
        Sequence seq = getSequence(sequenceTag);
        return seq != null && itemIndex >= 0 && itemIndex < seq.size() ? seq.get(itemIndex) : null;
    }

    // ---------------------------------------------------------------- character set

    /** Charset of the Specific Character Set (0008,0005) of this data set or its parents. */
    public Charset getCharset() {
        for (Attributes a = this; a != null; a = a.parent) {
            Element el = a.elements.get(Tag.SpecificCharacterSet);
            if (el != null && el.value instanceof String) {
                return charsetOf((String) el.value);
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Picks a single charset from the first non-blank term of (0008,0005), or the second term when
     * the first is blank, and ignores any later terms, so ISO 2022 code extension switching never
     * happens. Terms not in the switch fall back to ISO-8859-1: "ISO 2022 IR 87", for example,
     * becomes "ISO_IR 87", which has no case. dcm4che3, by contrast, switches between the listed
     * character sets by escape sequence and supports Japanese, Korean and Thai sets.
     */
    private static Charset charsetOf(String specificCharacterSet) {
        String[] terms = specificCharacterSet.split("\\\\");
        String term = terms.length > 0 && !terms[0].isBlank() ? terms[0].trim()
                : terms.length > 1 ? terms[1].trim() : "";
        switch (term.replace("ISO 2022 ", "ISO_").replace("ISO_IR", "ISO_IR")) {
            case "ISO_IR 192":
                return StandardCharsets.UTF_8;
            case "ISO_IR 101":
            case "ISO_2022_IR 101":
                return Charset.forName("ISO-8859-2");
            case "ISO_IR 109":
                return Charset.forName("ISO-8859-3");
            case "ISO_IR 110":
                return Charset.forName("ISO-8859-4");
            case "ISO_IR 144":
                return Charset.forName("ISO-8859-5");
            case "ISO_IR 127":
                return Charset.forName("ISO-8859-6");
            case "ISO_IR 126":
                return Charset.forName("ISO-8859-7");
            case "ISO_IR 138":
                return Charset.forName("ISO-8859-8");
            case "ISO_IR 148":
                return Charset.forName("ISO-8859-9");
            case "GB18030":
                return Charset.forName("GB18030");
            case "GBK":
                return Charset.forName("GBK");
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    /** Charset used for the text of a VR in this data set (only person names and texts follow (0008,0005)). */
    public Charset charsetFor(VR vr) {
        switch (vr) {
            case PN: case LO: case SH: case ST: case LT: case UT: case UC:
                return getCharset();
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    // ---------------------------------------------------------------- getters

    public String getString(int tag) {
        return getString(tag, null);
    }

    public String getString(int tag, String defVal) {
        String[] values = getStrings(tag);
        return values != null && values.length > 0 && values[0] != null && !values[0].isEmpty() ? values[0] : defVal;
    }

    /** All values as text (binary values in decimal); empty array if empty, null if absent. */
    public String[] getStrings(int tag) {
        Element el = elements.get(tag);
        if (el == null) {
            return null;
        }
        Object v = el.value;
        if (v == null) {
            return new String[0];
        }
        if (v instanceof String) {
            return splitText(el.vr, (String) v);
        }
        if (v instanceof Sequence || v instanceof Fragments) {
            return null;
        }
        byte[] b = bytesOf(v, el.vr);
        return b != null ? binaryToStrings(el.vr, b) : null;
    }

    static String[] splitText(VR vr, String s) {
        if (s.isEmpty()) {
            return new String[0];
        }
        if (vr.isSingleValueText()) {
            return new String[] {stripTrailing(s, vr)};
        }
        String[] values = s.split("\\\\", -1);
        for (int i = 0; i < values.length; i++) {
            values[i] = vr == VR.UI ? stripTrailing(values[i], vr).trim() : values[i].trim();
        }
        return values;
    }

    private static String stripTrailing(String s, VR vr) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
            end--;
        }
        return s.substring(0, end);
    }

    private static String[] binaryToStrings(VR vr, byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int size = vr.valueSize() > 0 ? vr.valueSize() : 1;
        if (vr == VR.AT) {
            size = 4;
        }
        String[] values = new String[b.length / size];
        for (int i = 0; i < values.length; i++) {
            int off = i * size;
            switch (vr) {
                case FL: case OF:
                    values[i] = Float.toString(bb.getFloat(off));
                    break;
                case FD: case OD:
                    values[i] = Double.toString(bb.getDouble(off));
                    break;
                case SS:
                    values[i] = Short.toString(bb.getShort(off));
                    break;
                case US: case OW:
                    values[i] = Integer.toString(bb.getShort(off) & 0xFFFF);
                    break;
                case SL:
                    values[i] = Integer.toString(bb.getInt(off));
                    break;
                case UL: case OL:
                    values[i] = Integer.toUnsignedString(bb.getInt(off));
                    break;
                case SV:
                    values[i] = Long.toString(bb.getLong(off));
                    break;
                case UV: case OV:
                    values[i] = Long.toUnsignedString(bb.getLong(off));
                    break;
                case AT:
                    values[i] = String.format("%04X%04X", bb.getShort(off) & 0xFFFF, bb.getShort(off + 2) & 0xFFFF);
                    break;
                default:
                    values[i] = Integer.toString(b[off] & 0xFF);
            }
        }
        return values;
    }

    private static byte[] bytesOf(Object v, VR vr) {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        if (v instanceof BulkData) {
            BulkData bd = (BulkData) v;
            try {
                byte[] b = bd.readBytes();
                if (bd.bigEndian()) {
                    ByteUtils.swap(b, 0, b.length, vr.numEndianBytes());
                }
                return b;
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    /** The value as bytes (binary values little endian, text encoded); null if absent. */
    public byte[] getBytes(int tag) throws IOException {
        Element el = elements.get(tag);
        if (el == null) {
            return null;
        }
        Object v = el.value;
        if (v == null) {
            return new byte[0];
        }
        if (v instanceof String) {
            return ((String) v).getBytes(charsetFor(el.vr));
        }
        if (v instanceof BulkData) {
            BulkData bd = (BulkData) v;
            byte[] b = bd.readBytes();
            if (bd.bigEndian()) {
                ByteUtils.swap(b, 0, b.length, el.vr.numEndianBytes());
            }
            return b;
        }
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        throw new UnsupportedOperationException("no bytes for the value of " + tagString(tag));
    }

    public int getInt(int tag, int defVal) {
        int[] values = getInts(tag);
        return values != null && values.length > 0 ? values[0] : defVal;
    }

    public int[] getInts(int tag) {
        Element el = elements.get(tag);
        if (el == null) {
            return null;
        }
        if (el.value instanceof byte[] || el.value instanceof BulkData) {
            // binary integers: exact
            String[] s = getStrings(tag);
            int[] ints = new int[s.length];
            for (int i = 0; i < s.length; i++) {
                ints[i] = el.vr == VR.FL || el.vr == VR.FD || el.vr == VR.OF || el.vr == VR.OD
                        ? (int) Double.parseDouble(s[i]) : (int) Long.parseLong(s[i], el.vr == VR.AT ? 16 : 10);
            }
            return ints;
        }
        double[] d = getDoubles(tag);
        if (d == null) {
            return null;
        }
        int[] ints = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            ints[i] = (int) d[i];
        }
        return ints;
    }

    public double getDouble(int tag, double defVal) {
        double[] values = getDoubles(tag);
        return values != null && values.length > 0 ? values[0] : defVal;
    }

    /** Numeric values (text parsed as decimal numbers); empty array if empty, null if absent. */
    public double[] getDoubles(int tag) {
        String[] s = getStrings(tag);
        if (s == null) {
            return null;
        }
        List<Double> values = new ArrayList<>(s.length);
        for (String v : s) {
            if (!v.isEmpty()) {
                values.add(Double.parseDouble(v));
            }
        }
        double[] d = new double[values.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = values.get(i);
        }
        return d;
    }

    public float[] getFloats(int tag) {
        double[] d = getDoubles(tag);
        if (d == null) {
            return null;
        }
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    // ---------------------------------------------------------------- setters

    public Object setNull(int tag, VR vr) {
        if (vr == VR.SQ) {
            Object old = getValue(tag);
            newSequence(tag, 0);
            return old;
        }
        return setValue(tag, vr, null);
    }

    public Object setBytes(int tag, VR vr, byte[] b) {
        if (vr.isStringType()) {
            return setValue(tag, vr, new String(b, charsetFor(vr)));
        }
        return setValue(tag, vr, b);
    }

    public Object setString(int tag, VR vr, String value) {
        return setString(tag, vr, new String[] {value});
    }

    public Object setString(int tag, VR vr, String... values) {
        if (values == null || values.length == 0 || (values.length == 1 && values[0] == null)) {
            return setNull(tag, vr);
        }
        if (vr.isStringType()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append('\\');
                }
                if (values[i] != null) {
                    sb.append(values[i]);
                }
            }
            return setValue(tag, vr, sb.toString());
        }
        if (vr == VR.SQ) {
            throw new IllegalArgumentException("no text value for SQ " + tagString(tag));
        }
        double[] d = new double[values.length];
        boolean integral = true;
        long[] l = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            String s = values[i].trim();
            if (vr == VR.AT) {
                l[i] = Long.parseLong(s, 16);
            } else if (s.matches("[-+]?\\d+")) {
                l[i] = Long.parseLong(s);
            } else {
                integral = false;
                d[i] = Double.parseDouble(s);
            }
            if (integral) {
                d[i] = l[i];
            }
        }
        return setValue(tag, vr, encodeBinary(vr, l, d, integral));
    }

    public Object setInt(int tag, VR vr, int... values) {
        if (vr.isStringType()) {
            String[] s = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                s[i] = Integer.toString(values[i]);
            }
            return setString(tag, vr, s);
        }
        long[] l = new long[values.length];
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            l[i] = values[i];
            d[i] = values[i];
        }
        return setValue(tag, vr, encodeBinary(vr, l, d, true));
    }

    public Object setDouble(int tag, VR vr, double... values) {
        if (vr.isStringType()) {
            String[] s = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                s[i] = formatDS(values[i]);
            }
            return setString(tag, vr, s);
        }
        long[] l = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            l[i] = (long) values[i];
        }
        return setValue(tag, vr, encodeBinary(vr, l, values, false));
    }

    private static String formatDS(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        String s = Double.toString(d);
        return s.length() <= 16 ? s : String.format(java.util.Locale.ROOT, "%.10g", d).trim();
    }

    private static byte[] encodeBinary(VR vr, long[] l, double[] d, boolean integral) {
        int size = vr == VR.AT ? 4 : Math.max(vr.valueSize(), 1);
        ByteBuffer bb = ByteBuffer.allocate(size * l.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < l.length; i++) {
            switch (vr) {
                case FL: case OF:
                    bb.putFloat(integral ? (float) l[i] : (float) d[i]);
                    break;
                case FD: case OD:
                    bb.putDouble(integral ? (double) l[i] : d[i]);
                    break;
                case AT:
                    bb.putShort((short) (l[i] >>> 16));
                    bb.putShort((short) l[i]);
                    break;
                default:
                    long v = integral ? l[i] : Math.round(d[i]);
                    switch (size) {
                        case 1: bb.put((byte) v); break;
                        case 2: bb.putShort((short) v); break;
                        case 4: bb.putInt((int) v); break;
                        default: bb.putLong(v);
                    }
            }
        }
        return bb.array();
    }

    // ---------------------------------------------------------------- file meta information

    /** File meta information for this data set (SOP Class/Instance UID) in the given transfer syntax. */
    public Attributes createFileMetaInformation(String tsuid) {
        return createFileMetaInformation(getString(Tag.SOPInstanceUID), getString(Tag.SOPClassUID), tsuid);
    }

    public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
        if (iuid == null || iuid.isEmpty()) {
            throw new IllegalArgumentException("missing SOP Instance UID");
        }
        if (cuid == null || cuid.isEmpty()) {
            throw new IllegalArgumentException("missing SOP Class UID");
        }
        if (tsuid == null || tsuid.isEmpty()) {
            throw new IllegalArgumentException("missing Transfer Syntax UID");
        }
        Attributes fmi = new Attributes();
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, Implementation.getClassUID());
        fmi.setString(Tag.ImplementationVersionName, VR.SH, Implementation.getVersionName());
        return fmi;
    }

    // ---------------------------------------------------------------- text

    static String tagString(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb, "");
        return sb.toString();
    }

    private void appendTo(StringBuilder sb, String indent) {
        for (Map.Entry<Integer, Element> e : elements.entrySet()) {
            int tag = e.getKey();
            Element el = e.getValue();
            sb.append(indent).append(tagString(tag)).append(' ').append(el.vr).append(' ');
            if (el.value instanceof Sequence) {
                Sequence seq = (Sequence) el.value;
                sb.append('#').append(seq.size()).append(" items ");
                sb.append(ElementDictionary.getStandardElementDictionary().keywordOf(tag)).append('\n');
                for (int i = 0; i < seq.size(); i++) {
                    sb.append(indent).append(">Item #").append(i + 1).append('\n');
                    seq.get(i).appendTo(sb, indent + ">");
                }
                continue;
            }
            String text;
            if (el.value instanceof Fragments) {
                text = "#" + ((Fragments) el.value).size() + " fragments";
            } else if (el.value instanceof BulkData) {
                text = el.value.toString();
            } else {
                String[] values = getStrings(tag);
                text = values == null ? "" : String.join("\\", values);
            }
            if (text.length() > 64) {
                text = text.substring(0, 64) + "...";
            }
            sb.append('[').append(text).append("] ");
            sb.append(ElementDictionary.getStandardElementDictionary().keywordOf(tag)).append('\n');
        }
    }
}
