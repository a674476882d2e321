/**
 * Declares the module, exporting its data, io, media and util packages, and registering two
 * detectors that Files.probeContentType can use.
 */
module dcm4che.core {

    exports org.dcm4che3.data;
    exports org.dcm4che3.io;
    exports org.dcm4che3.media;
    exports org.dcm4che3.util;

    requires java.base;
    requires java.xml;
    requires org.slf4j;

    // ElementDictionary implementations are found at runtime through ServiceLoader.
    uses org.dcm4che3.data.ElementDictionary;

    provides java.nio.file.spi.FileTypeDetector with
            org.dcm4che3.io.DicomFileDetector,
            org.dcm4che3.io.GenozipFileDetector;
}
