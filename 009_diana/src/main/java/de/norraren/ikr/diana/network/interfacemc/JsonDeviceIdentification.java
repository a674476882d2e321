/*
 * Snapshots from one DICOM image its UID, its image date as yyyy-MM-dd, and six device-related
 * header fields keyed by their enum names. All of these sit in final fields with no accessors.
 */
package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class JsonDeviceIdentification {

    private final String imageUID;
    private final String imageDate;
    private final Map<String, String> imageHeaders;

    public JsonDeviceIdentification(final DicomImage dicomImage) {
        final DicomImageMetadata metadata = dicomImage.getMetadata();

        this.imageUID = dicomImage.getImageId().getUID();
        // Only the date part of the image timestamp is kept; the time of day is dropped.
        this.imageDate = metadata.getImageDateTime().toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        imageHeaders = new HashMap<>();
        final DicomImageMetadata.StringField[] interestingCustomHeaderFields = new DicomImageMetadata.StringField[]{
            DicomImageMetadata.StringField.Manufacturer,
            DicomImageMetadata.StringField.ManufacturerModelName,
            DicomImageMetadata.StringField.DeviceSerialNumber,
            DicomImageMetadata.StringField.StationName,
            DicomImageMetadata.StringField.DetectorID,
            DicomImageMetadata.StringField.FrameOfReferenceUID
        };
        for (final DicomImageMetadata.StringField sf : interestingCustomHeaderFields) {
            // getStringOrNull may yield null, and HashMap stores it, so all six keys are present
            // even when a header is missing.
            imageHeaders.put(sf.name(), metadata.getStringOrNull(sf));
        }
    }
}
