// Stands in for dcm4che3's org.dcm4che3.io.DicomInputStream: reads DICOM Part 10 files and bare data
// sets (preamble and file meta information, implicit VR LE, explicit VR LE/BE, deflated explicit VR LE,
// defined and undefined lengths, encapsulated pixel data). With IncludeBulkData.URI the pixel data and
// other large binary values of a file stay in the file as BulkData references.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ByteUtils;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream extends FilterInputStream {

    /** How values of bulk data elements (pixel data, large binary values) are read. */
    public enum IncludeBulkData {
        /** left out */
        NO,
        /** read into memory */
        YES,
        /** kept as a reference into the file (read into memory if the source is no file) */
        URI
    }

    /** Binary values from this length on count as bulk data (besides the pixel data). */
    private static final int BULK_DATA_LENGTH = 64 * 1024;
    private static final int UNDEFINED = -1;

    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();

    private final File file;
    private long pos;
    private long markPos;
    private boolean bigEndian;
    private boolean explicitVR;
    private boolean deflated;
    private String tsuid;
    private Attributes fmi;
    private IncludeBulkData includeBulkData = IncludeBulkData.YES;
    private boolean stopped;

    private int tag;
    private VR vr;
    private int length;

    public DicomInputStream(File file) throws IOException {
        super(new BufferedInputStream(new FileInputStream(file), 65536));
        this.file = file;
        try {
            init(null);
        } catch (IOException | RuntimeException ex) {
            in.close();
            throw ex;
        }
    }

    public DicomInputStream(InputStream in) throws IOException {
        super(in.markSupported() ? in : new BufferedInputStream(in, 65536));
        this.file = null;
        init(null);
    }

    /** A bare data set (no preamble, no file meta information) in the given transfer syntax. */
    public DicomInputStream(InputStream in, String tsuid) throws IOException {
        super(in.markSupported() ? in : new BufferedInputStream(in, 65536));
        this.file = null;
        init(tsuid);
    }

    private void init(String ts) throws IOException {
        if (ts != null) {
            switchTransferSyntax(ts);
            return;
        }
        byte[] b = new byte[132];
        mark(132);
        int n = readUpTo(b, 0, 132);
        if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
            readFileMetaInformationGroup();
        } else {
            reset();
            byte[] h = peek(8);
            if (h.length < 8) {
                throw new IOException("not a DICOM stream");
            }
            int group = (h[0] & 0xFF) | (h[1] & 0xFF) << 8;
            boolean explicit = VR.valueOf((h[4] & 0xFF) << 8 | (h[5] & 0xFF)) != null;
            if (group == 2 && explicit) {
                readFileMetaInformationGroup();
            }
        }
        String fmiTs = fmi != null ? fmi.getString(Tag.TransferSyntaxUID) : null;
        switchTransferSyntax(fmiTs != null ? fmiTs : guessTransferSyntax());
    }

    /** Guesses the transfer syntax of a data set from its first element header. */
    private String guessTransferSyntax() throws IOException {
        byte[] h = peek(8);
        if (h.length == 0) {
            return UID.ExplicitVRLittleEndian; // no data set after the file meta information
        }
        if (h.length < 8) {
            throw new IOException("not a DICOM stream");
        }
        boolean explicit = VR.valueOf((h[4] & 0xFF) << 8 | (h[5] & 0xFF)) != null;
        boolean be = explicit && h[0] == 0 && h[1] != 0;
        int group = be ? (h[0] & 0xFF) << 8 | (h[1] & 0xFF) : (h[0] & 0xFF) | (h[1] & 0xFF) << 8;
        if (group > 0x0008 || (group & 1) != 0) {
            throw new IOException("not a DICOM stream: first group " + Integer.toHexString(group));
        }
        if (!explicit) {
            long len = (h[4] & 0xFFL) | (h[5] & 0xFFL) << 8 | (h[6] & 0xFFL) << 16 | (h[7] & 0xFFL) << 24;
            if (len > 0xFFFF && len != 0xFFFFFFFFL) {
                throw new IOException("not a DICOM stream: implausible length " + len);
            }
        }
        return explicit ? (be ? UID.ExplicitVRBigEndian : UID.ExplicitVRLittleEndian) : UID.ImplicitVRLittleEndian;
    }

    private void switchTransferSyntax(String ts) {
        tsuid = ts;
        explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
        bigEndian = UID.ExplicitVRBigEndian.equals(ts);
        if (UID.DeflatedExplicitVRLittleEndian.equals(ts) && !deflated) {
            deflated = true;
            in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true), 65536), 65536);
        }
    }

    private void readFileMetaInformationGroup() throws IOException {
        Attributes meta = new Attributes();
        boolean be = bigEndian;
        boolean ex = explicitVR;
        bigEndian = false;
        explicitVR = true;
        try {
            while (true) {
                byte[] h = peek(4);
                if (h.length < 4 || ((h[0] & 0xFF) | (h[1] & 0xFF) << 8) != 2) {
                    break;
                }
                readHeader();
                readValue(meta);
            }
        } finally {
            bigEndian = be;
            explicitVR = ex;
        }
        fmi = meta;
    }

    // ---------------------------------------------------------------- public API

    public void setIncludeBulkData(IncludeBulkData includeBulkData) {
        this.includeBulkData = includeBulkData;
    }

    /** The file meta information, null if the stream has none. */
    public Attributes readFileMetaInformation() throws IOException {
        return fmi;
    }

    public Attributes getFileMetaInformation() throws IOException {
        return fmi;
    }

    public String getTransferSyntax() {
        return tsuid;
    }

    /** Tag of the element header read last. */
    public int tag() {
        return tag;
    }

    /** Reads the rest of the data set. */
    public Attributes readDataset() throws IOException {
        return readDataset((Predicate<DicomInputStream>) null);
    }

    /** Reads the data set up to (not including) the first element with a tag &ge; stopTag. */
    public Attributes readDataset(int stopTag) throws IOException {
        return readDataset(dis -> Integer.compareUnsigned(dis.tag(), stopTag) >= 0);
    }

    /**
     * Reads the data set until the predicate, tested after each top-level element header, returns
     * true (that element is not read).
     */
    public Attributes readDataset(Predicate<DicomInputStream> stopPredicate) throws IOException {
        Attributes attrs = new Attributes();
        if (!stopped) {
            readAttributes(attrs, UNDEFINED, stopPredicate);
        }
        return attrs;
    }

    // ---------------------------------------------------------------- parsing

    private void readAttributes(Attributes attrs, int len, Predicate<DicomInputStream> stop) throws IOException {
        boolean top = attrs.isRoot() && stop != null || attrs.isRoot() && len == UNDEFINED;
        long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
        while (pos < end) {
            if (len == UNDEFINED && top && peek(1).length == 0) {
                break;
            }
            if (!readHeader()) {
                break;
            }
            if (tag == Tag.ItemDelimitationItem) {
                return;
            }
            if (tag == Tag.Item || tag == Tag.SequenceDelimitationItem) {
                throw new IOException("unexpected " + tagString(tag) + " at position " + (pos - 8));
            }
            if (stop != null && stop.test(this)) {
                stopped = true;
                return;
            }
            readValue(attrs);
        }
    }

    private boolean readHeader() throws IOException {
        byte[] h = new byte[8];
        int n = readUpTo(h, 0, 4);
        if (n == 0) {
            return false;
        }
        if (n < 4) {
            throw new EOFException();
        }
        tag = ushort(h, 0) << 16 | ushort(h, 2);
        if ((tag >>> 16) == 0xFFFE) {
            readFully(h, 0, 4);
            vr = null;
            length = int32(h, 0);
            return true;
        }
        if (explicitVR) {
            readFully(h, 4, 4);
            vr = VR.valueOf((h[4] & 0xFF) << 8 | (h[5] & 0xFF));
            if (vr == null) {
                throw new IOException("unrecognized VR code 0x" + Integer.toHexString(ushort(h, 4))
                        + " for " + tagString(tag) + " at position " + (pos - 8));
            }
            if (vr.headerLength() == 12) {
                readFully(h, 0, 4);
                length = int32(h, 0);
            } else {
                length = bigEndian ? (h[6] & 0xFF) << 8 | (h[7] & 0xFF) : (h[6] & 0xFF) | (h[7] & 0xFF) << 8;
            }
        } else {
            readFully(h, 0, 4);
            length = int32(h, 0);
            vr = DICT.vrOf(tag);
            if (vr == VR.UN && length == UNDEFINED) {
                vr = VR.SQ;
            }
        }
        return true;
    }

    private void readValue(Attributes attrs) throws IOException {
        final int elTag = tag;
        final VR elVR = vr;
        final int len = length;
        if (len == UNDEFINED) {
            if (elVR == VR.SQ) {
                readSequence(attrs, elTag, UNDEFINED);
            } else if (elVR == VR.UN) {
                // undefined length UN: a sequence encoded in implicit VR little endian
                boolean ex = explicitVR;
                boolean be = bigEndian;
                explicitVR = false;
                bigEndian = false;
                try {
                    readSequence(attrs, elTag, UNDEFINED);
                } finally {
                    explicitVR = ex;
                    bigEndian = be;
                }
            } else {
                readFragments(attrs, elTag, elVR);
            }
            return;
        }
        if (elVR == VR.SQ) {
            readSequence(attrs, elTag, len);
            return;
        }
        int group = elTag >>> 16;
        if ((elTag & 0xFFFF) == 0 && group != 0 && group != 2) {
            skipFully(len & 0xFFFFFFFFL); // group lengths are recomputed on writing
            return;
        }
        if (isBulkData(attrs, elTag, elVR, len)) {
            if (includeBulkData == IncludeBulkData.NO) {
                skipFully(len & 0xFFFFFFFFL);
                return;
            }
            if (includeBulkData == IncludeBulkData.URI && file != null && !deflated) {
                attrs.setValue(elTag, elVR, new BulkData(file, pos, len, bigEndian));
                skipFully(len & 0xFFFFFFFFL);
                return;
            }
        }
        if (len < 0) {
            throw new IOException("value too long: " + tagString(elTag));
        }
        byte[] b = new byte[len];
        readFully(b, 0, len);
        if (elVR.isStringType()) {
            int end = len;
            while (end > 0 && (b[end - 1] == ' ' || b[end - 1] == 0)) {
                end--;
            }
            attrs.setValue(elTag, elVR, new String(b, 0, end,
                    elTag == Tag.SpecificCharacterSet ? StandardCharsets.ISO_8859_1 : attrs.charsetFor(elVR)));
        } else {
            if (bigEndian) {
                // Big-endian binary values are byte-swapped to little-endian order as they are
                // read, and the resulting Attributes carries no big-endian flag. dcm4che3 instead
                // keeps the value bytes in stream order and creates the Attributes as big endian.
                ByteUtils.swap(b, 0, b.length, elVR.numEndianBytes());
            }
            attrs.setValue(elTag, elVR, b);
        }
    }

    private boolean isBulkData(Attributes attrs, int elTag, VR elVR, int len) {
        if (elTag == Tag.PixelData && attrs.isRoot()) {
            return true;
        }
        switch (elVR) {
            case OB: case OW: case OF: case OD: case OL: case OV: case UN:
                return (len & 0xFFFFFFFFL) >= BULK_DATA_LENGTH;
            default:
                return false;
        }
    }

    private void readSequence(Attributes attrs, int seqTag, int len) throws IOException {
        Sequence seq = attrs.newSequence(seqTag, 0);
        long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
        while (pos < end) {
            if (!readHeader()) {
                throw new EOFException("sequence " + tagString(seqTag) + " not terminated");
            }
            if (tag == Tag.SequenceDelimitationItem) {
                break;
            }
            if (tag != Tag.Item) {
                throw new IOException("expected item in " + tagString(seqTag) + " but found " + tagString(tag)
                        + " at position " + (pos - 8));
            }
            Attributes item = new Attributes();
            item.setItemPosition(pos - 8);
            seq.add(item);
            readAttributes(item, length, null);
        }
    }

    private void readFragments(Attributes attrs, int pdTag, VR pdVR) throws IOException {
        boolean skip = includeBulkData == IncludeBulkData.NO && attrs.isRoot();
        boolean ref = includeBulkData == IncludeBulkData.URI && file != null && !deflated;
        Fragments frags = new Fragments(pdVR, bigEndian, 8);
        while (true) {
            if (!readHeader()) {
                throw new EOFException("encapsulated pixel data not terminated");
            }
            if (tag == Tag.SequenceDelimitationItem) {
                break;
            }
            if (tag != Tag.Item) {
                throw new IOException("expected fragment item but found " + tagString(tag));
            }
            long flen = length & 0xFFFFFFFFL;
            if (skip) {
                skipFully(flen);
            } else if (ref && flen > 0) {
                frags.add(new BulkData(file, pos, length, bigEndian));
                skipFully(flen);
            } else {
                byte[] b = new byte[length];
                readFully(b, 0, length);
                frags.add(b);
            }
        }
        if (!skip) {
            attrs.setValue(pdTag, pdVR, frags);
        }
    }

    // ---------------------------------------------------------------- low level

    private byte[] peek(int n) throws IOException {
        in.mark(n);
        byte[] b = new byte[n];
        int r = 0;
        while (r < n) {
            int c = in.read(b, r, n - r);
            if (c < 0) {
                break;
            }
            r += c;
        }
        in.reset();
        if (r < n) {
            byte[] t = new byte[r];
            System.arraycopy(b, 0, t, 0, r);
            return t;
        }
        return b;
    }

    private int readUpTo(byte[] b, int off, int len) throws IOException {
        int r = 0;
        while (r < len) {
            int c = in.read(b, off + r, len - r);
            if (c < 0) {
                break;
            }
            r += c;
        }
        pos += r;
        return r;
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        if (readUpTo(b, off, len) < len) {
            throw new EOFException("unexpected end of DICOM stream at position " + pos);
        }
    }

    private void skipFully(long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long s = in.skip(remaining);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("unexpected end of DICOM stream at position " + pos);
                }
                s = 1;
            }
            remaining -= s;
            pos += s;
        }
    }

    private int ushort(byte[] b, int off) {
        return bigEndian ? (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF) : (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private int int32(byte[] b, int off) {
        return bigEndian
                ? (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF)
                : (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static String tagString(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markPos = pos;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        pos = markPos;
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        if (c >= 0) {
            pos++;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = in.skip(n);
        pos += s;
        return s;
    }
}
