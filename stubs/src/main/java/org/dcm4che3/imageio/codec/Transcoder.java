// Stands in for dcm4che3's org.dcm4che3.imageio.codec.Transcoder: rewrites a DICOM file in another
// transfer syntax. Native pixel data passes through; encapsulated pixel data can be decompressed (see
// Decompressor), not compressed.
package org.dcm4che3.imageio.codec;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class Transcoder implements Closeable {

    /** Supplies the stream the transcoded object is written to; the transcoder closes it. */
    @FunctionalInterface
    public interface Handler {
        OutputStream newOutputStream(Transcoder transcoder, Attributes dataset) throws IOException;
    }

    private final DicomInputStream dis;
    private boolean includeFileMetaInformation;
    private boolean retainFileMetaInformation;
    private DicomEncodingOptions encodingOptions = DicomEncodingOptions.DEFAULT;
    private String destinationTransferSyntax;

    public Transcoder(File file) throws IOException {
        dis = new DicomInputStream(file);
        dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
    }

    public void setIncludeFileMetaInformation(boolean includeFileMetaInformation) {
        this.includeFileMetaInformation = includeFileMetaInformation;
    }

    public void setRetainFileMetaInformation(boolean retainFileMetaInformation) {
        this.retainFileMetaInformation = retainFileMetaInformation;
    }

    public void setEncodingOptions(DicomEncodingOptions encodingOptions) {
        this.encodingOptions = encodingOptions;
    }

    public void setDestinationTransferSyntax(String tsuid) {
        this.destinationTransferSyntax = tsuid;
    }

    public String getDestinationTransferSyntax() {
        return destinationTransferSyntax != null ? destinationTransferSyntax : dis.getTransferSyntax();
    }

    public void transcode(Handler handler) throws IOException {
        String srcTs = dis.getTransferSyntax();
        String dstTs = getDestinationTransferSyntax();
        Attributes srcFmi = dis.getFileMetaInformation();
        Attributes dataset = dis.readDataset();
        boolean srcEncapsulated = TransferSyntaxType.forUID(srcTs).isPixeldataEncapsulated();
        boolean dstEncapsulated = TransferSyntaxType.forUID(dstTs).isPixeldataEncapsulated();
        // Only JPEG baseline, extended and lossless sources can be decompressed here (see
        // FrameDecoder). Other encapsulated sources that have pixel data throw, whereas dcm4che3's
        // Transcoder decodes them where a codec is installed.
        if (srcEncapsulated && !dstEncapsulated) {
            if (dataset.contains(Tag.PixelData) && !Decompressor.decompress(dataset, srcTs)) {
                throw new IOException("cannot decompress pixel data of transfer syntax " + srcTs);
            }
        } else if (dstEncapsulated && !dstTs.equals(srcTs)) {
            // Unlike dcm4che3's Transcoder, which can compress, this throws for any encapsulated
            // destination other than the source's own syntax; with the same syntax the fragments
            // are written as read.
            throw new IOException("cannot compress pixel data to transfer syntax " + dstTs);
        }
        Attributes fmi = null;
        if (includeFileMetaInformation) {
            if (retainFileMetaInformation && srcFmi != null) {
                fmi = new Attributes(srcFmi);
                fmi.setString(Tag.TransferSyntaxUID, VR.UI, dstTs);
            } else {
                fmi = dataset.createFileMetaInformation(dstTs);
            }
        }
        try (OutputStream out = handler.newOutputStream(this, dataset);
                DicomOutputStream dos = new DicomOutputStream(out, dstTs)) {
            dos.setEncodingOptions(encodingOptions);
            dos.writeDataset(fmi, dataset);
        }
    }

    @Override
    public void close() throws IOException {
        dis.close();
    }
}
