// Stands in for dcm4che3's ImageIO service provider for the format "DICOM" (registered in
// META-INF/services/javax.imageio.spi.ImageReaderSpi); creates DicomImageReader.
package org.dcm4che3.imageio.plugins.dcm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomImageReaderSpi extends ImageReaderSpi {

    public DicomImageReaderSpi() {
        // Vendor "stubs" and version "1.0" are fixed values here, while dcm4che's provider reports
        // its own vendor name and version.
        super("stubs", "1.0", new String[] {"DICOM", "dicom"}, new String[] {"dcm"},
                new String[] {"application/dicom"}, DicomImageReader.class.getName(),
                new Class<?>[] {InputStream.class, ImageInputStream.class}, null, false, null, null, null, null,
                false, null, null, null, null);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader";
    }

    /** Part 10 files only: "DICM" after the 128-byte preamble. */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream iis = (ImageInputStream) source;
        iis.mark();
        try {
            byte[] b = new byte[132];
            int n = 0;
            while (n < b.length) {
                int r = iis.read(b, n, b.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            return b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
        } finally {
            iis.reset();
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }
}
