// Stands in for dcm4che3's org.dcm4che3.io.DicomOutputStream: writes DICOM Part 10 files (preamble, file
// meta information with group length) and data sets in implicit VR LE, explicit VR LE/BE or deflated
// explicit VR LE; BulkData references are copied from their files, encapsulated pixel data as items.
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ByteUtils;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomOutputStream extends FilterOutputStream {

    private String tsuid;
    private boolean explicitVR;
    private boolean bigEndian;
    private DicomEncodingOptions encOpts = DicomEncodingOptions.DEFAULT;

    /** A Part 10 file; the transfer syntax comes from the file meta information given to writeDataset. */
    public DicomOutputStream(File file) throws IOException {
        this(new BufferedOutputStream(new FileOutputStream(file), 65536), UID.ExplicitVRLittleEndian);
    }

    public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
        super(out);
        switchTransferSyntax(tsuid);
    }

    public void setEncodingOptions(DicomEncodingOptions encOpts) {
        this.encOpts = encOpts != null ? encOpts : DicomEncodingOptions.DEFAULT;
    }

    private void switchTransferSyntax(String ts) {
        if (ts == null) {
            throw new IllegalArgumentException("transfer syntax missing");
        }
        tsuid = ts;
        explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
        bigEndian = UID.ExplicitVRBigEndian.equals(ts);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** 128 zero bytes, "DICM" and the group 0002 elements with their group length, explicit VR LE. */
    public void writeFileMetaInformation(Attributes fmi) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DicomOutputStream bodyOut = new DicomOutputStream(body, UID.ExplicitVRLittleEndian);
        for (int tag : fmi.tags()) {
            if ((tag >>> 16) == 2 && tag != Tag.FileMetaInformationGroupLength) {
                bodyOut.writeElement(fmi, tag);
            }
        }
        bodyOut.flush();
        out.write(new byte[128]);
        out.write(new byte[] {'D', 'I', 'C', 'M'});
        DicomOutputStream groupLength = new DicomOutputStream(out, UID.ExplicitVRLittleEndian);
        groupLength.writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
        groupLength.writeInt(body.size());
        body.writeTo(out);
    }

    /**
     * Writes the file meta information (if not null) and the data set, in the transfer syntax of the
     * file meta information, else in the one of this stream.
     */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            writeFileMetaInformation(fmi);
            String ts = fmi.getString(Tag.TransferSyntaxUID);
            if (ts != null) {
                switchTransferSyntax(ts);
            }
        }
        if (UID.DeflatedExplicitVRLittleEndian.equals(tsuid)) {
            DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true), 65536);
            OutputStream plain = out;
            out = deflater;
            try {
                writeAttributes(dataset);
                deflater.finish();
            } finally {
                out = plain;
            }
        } else {
            writeAttributes(dataset);
        }
        out.flush();
    }

    /** Writes all elements of a data set except group lengths and file meta information. */
    public void writeAttributes(Attributes attrs) throws IOException {
        for (int tag : attrs.tags()) {
            int group = tag >>> 16;
            // Group lengths are always left out here. dcm4che's DicomEncodingOptions also carry a
            // group-length switch, and when it is set, dcm4che's writer emits recomputed group
            // length elements.
            if (group == 2 || ((tag & 0xFFFF) == 0 && group != 0)) {
                continue;
            }
            writeElement(attrs, tag);
        }
    }

    private void writeElement(Attributes attrs, int tag) throws IOException {
        VR vr = attrs.getVR(tag);
        Object value = attrs.getValue(tag);
        if (value instanceof Sequence) {
            writeSequence(tag, (Sequence) value);
        } else if (value instanceof Fragments) {
            writeFragments(tag, (Fragments) value);
        } else if (value instanceof BulkData) {
            BulkData bd = (BulkData) value;
            int len = bd.length();
            writeHeader(tag, vr, (len + 1) & ~1);
            bd.copyTo(out, bigEndian, vr.numEndianBytes());
            if ((len & 1) != 0) {
                out.write(vr.paddingByte());
            }
        } else if (value == null) {
            writeHeader(tag, vr, 0);
        } else {
            byte[] b;
            if (value instanceof String) {
                b = ((String) value).getBytes(attrs.charsetFor(vr));
            } else {
                b = (byte[]) value;
                if (bigEndian && vr.numEndianBytes() > 1) {
                    b = b.clone();
                    ByteUtils.swap(b, 0, b.length, vr.numEndianBytes());
                }
            }
            writeHeader(tag, vr, (b.length + 1) & ~1);
            out.write(b);
            if ((b.length & 1) != 0) {
                out.write(vr.paddingByte());
            }
        }
    }

    private void writeSequence(int tag, Sequence seq) throws IOException {
        if (seq.isEmpty() && !encOpts.undefEmptySequenceLength) {
            writeHeader(tag, VR.SQ, 0);
            return;
        }
        if (!encOpts.undefSequenceLength) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DicomOutputStream items = new DicomOutputStream(buf, tsuid);
            items.setEncodingOptions(encOpts);
            for (Attributes item : seq) {
                items.writeItem(item);
            }
            writeHeader(tag, VR.SQ, buf.size());
            buf.writeTo(out);
            return;
        }
        writeHeader(tag, VR.SQ, -1);
        for (Attributes item : seq) {
            writeItem(item);
        }
        writeHeader(Tag.SequenceDelimitationItem, null, 0);
    }

    private void writeItem(Attributes item) throws IOException {
        if (item.isEmpty() && !encOpts.undefEmptyItemLength) {
            writeHeader(Tag.Item, null, 0);
            return;
        }
        if (!encOpts.undefItemLength) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DicomOutputStream itemOut = new DicomOutputStream(buf, tsuid);
            itemOut.setEncodingOptions(encOpts);
            itemOut.writeAttributes(item);
            writeHeader(Tag.Item, null, buf.size());
            buf.writeTo(out);
            return;
        }
        writeHeader(Tag.Item, null, -1);
        writeAttributes(item);
        writeHeader(Tag.ItemDelimitationItem, null, 0);
    }

    private void writeFragments(int tag, Fragments frags) throws IOException {
        writeHeader(tag, frags.vr() == VR.OW ? VR.OW : VR.OB, -1);
        for (Object frag : frags) {
            if (frag instanceof BulkData) {
                BulkData bd = (BulkData) frag;
                writeHeader(Tag.Item, null, (bd.length() + 1) & ~1);
                bd.copyTo(out, false, 1);
                if ((bd.length() & 1) != 0) {
                    out.write(0);
                }
            } else {
                byte[] b = frag != null ? (byte[]) frag : new byte[0];
                writeHeader(Tag.Item, null, (b.length + 1) & ~1);
                out.write(b);
                if ((b.length & 1) != 0) {
                    out.write(0);
                }
            }
        }
        writeHeader(Tag.SequenceDelimitationItem, null, 0);
    }

    /** Element header in the transfer syntax of this stream; vr null for item tags; length -1 = undefined. */
    public void writeHeader(int tag, VR vr, int length) throws IOException {
        writeShort(tag >>> 16);
        writeShort(tag & 0xFFFF);
        if (vr == null || (tag >>> 16) == 0xFFFE) {
            writeInt(length);
            return;
        }
        if (!explicitVR) {
            writeInt(length);
            return;
        }
        if (vr.headerLength() == 8 && (length & 0xFFFFFFFFL) > 0xFFFF) {
            vr = VR.UN; // value too long for a short explicit VR header
        }
        out.write(vr.code() >>> 8);
        out.write(vr.code() & 0xFF);
        if (vr.headerLength() == 12) {
            writeShort(0);
            writeInt(length);
        } else {
            writeShort(length);
        }
    }

    private void writeShort(int v) throws IOException {
        if (bigEndian) {
            out.write(v >>> 8);
            out.write(v);
        } else {
            out.write(v);
            out.write(v >>> 8);
        }
    }

    private void writeInt(int v) throws IOException {
        if (bigEndian) {
            writeShort(v >>> 16);
            writeShort(v);
        } else {
            writeShort(v);
            writeShort(v >>> 16);
        }
    }
}
