// Stands in for dcm4che3's org.dcm4che3.media.DicomDirReader: reads a DICOMDIR (PS3.10 media directory)
// and walks its directory records by their byte offsets. The whole file is read in the constructor, so
// no file handle stays open.
package org.dcm4che3.media;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class DicomDirReader implements Closeable {

    private final File file;
    private final Attributes fsInfo;
    /** Directory records by the byte offset of their item in the file. */
    private final Map<Long, Attributes> records = new HashMap<>();

    public DicomDirReader(File file) throws IOException {
        this.file = file;
        try (DicomInputStream dis = new DicomInputStream(file)) {
            dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
            fsInfo = dis.readDataset();
        }
        Sequence seq = fsInfo.getSequence(Tag.DirectoryRecordSequence);
        if (seq == null) {
            throw new IOException("no Directory Record Sequence in " + file);
        }
        for (Attributes rec : seq) {
            records.put(rec.getItemPosition(), rec);
        }
    }

    public Attributes readFirstRootDirectoryRecord() throws IOException {
        return findRecordInUse(fsInfo.getInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, 0));
    }

    public Attributes readNextDirectoryRecord(Attributes rec) throws IOException {
        return findRecordInUse(rec.getInt(Tag.OffsetOfTheNextDirectoryRecord, 0));
    }

    public Attributes readLowerDirectoryRecord(Attributes rec) throws IOException {
        return findRecordInUse(rec.getInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, 0));
    }

    /** The record at the offset, skipping records marked inactive (Record In-use Flag 0). */
    private Attributes findRecordInUse(int offset) throws IOException {
        long off = offset & 0xFFFFFFFFL;
        int guard = records.size() + 1;
        while (off != 0 && guard-- > 0) {
            Attributes rec = records.get(off);
            if (rec == null) {
                throw new IOException("no directory record at offset " + off + " in " + file);
            }
            if (rec.getInt(Tag.RecordInUseFlag, 0xFFFF) != 0) {
                return rec;
            }
            off = rec.getInt(Tag.OffsetOfTheNextDirectoryRecord, 0) & 0xFFFFFFFFL;
        }
        return null;
    }

    @Override
    public void close() {
        // nothing open
    }
}
