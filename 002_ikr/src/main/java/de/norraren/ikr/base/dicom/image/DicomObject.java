package de.norraren.ikr.base.dicom.image;

import de.norraren.ikr.base.gui.image.WindowedImage;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.collections.ObservableList;

import org.dcm4che3.data.Attributes;

/**
 * A class implementing the DicomObject interface represents a DICOM object.
 *
 * This interface represents a minimum set: DICOM metadata and a thumbnail image when embedded.
 */
public interface DicomObject {

   /** Get the metadata from the current DICOM object.
    *
    * @return A DicomImageMetadata object containing the metadata from the DICOM object.
    */
   public
   DicomImageMetadata getMetadata();

   /** Get the DICOM attributes from the current DICOM object.
    *
    * @return A list of Attributes objects.
    */
   public
   List<Attributes> getAttributes();

   /** Get the image size of the current DICOM object.
    *
    * @return The image size as a DicomImageSize object.
    */
   public
   DicomImageSize getImageSize();

   /** Read or decode the image data of the current DICOM object and return the pixel data.
    *
    * The returned list will contain one or more WindowedImage objects with raw image (e.g. DICOM signed short) data).
    * The image data are the raw image data returned by the used decoder.
    * The bytes per pixel and other characteristics are depending on the DICOM image format.
    *
    * @return The raw image data of the current DICOM object.
    *
    * @throws IOException Image reading or decompression failed.
    */
   public
   ObservableList<WindowedImage> getFrames() throws IOException;

   /** Return a thumbnail image of the current DICOM object.
    *
    * The thumbnail image is optional and might be absent in the DICOM object.
    *
    * @return The thumbnail image of the current DICOM object.
    */
   public
   DicomImageThumbnail getThumbnail();

   /** Generate a suitable title for identifying the current DICOM object.
    *
    * This method will append any additional parts provided by
    * the overridden getAdditionalDicomObjectTitleParts method to the title.
    *
    * The general format is:
    *
    * PatientName - Timestamp <- additional part 1 <- additional part2 <- ...>>
    *
    * @param shortVersion Generate a short title if true.
    *
    * @return A suitable title for identifying the current DICOM object.
    */
   public default
   String getDicomObjectTitle(boolean shortVersion) {
      // Parts are joined with " - ", so three parts "A", "B", "C" give "A - B - C".
      return String.join(" - ", getDicomObjectTitleParts(shortVersion));
   }

   /** Generate or fetch some suitable title parts for identifying the current DICOM object.
    *
    * This method will append any additional parts provided by
    * the overridden getAdditionalDicomObjectTitleParts method to the returned parts array.
    *
    * The general array format is:
    *
    * new String[]{ PatientName, Timestamp <, additional part 1, additional part2, ...> }
    *
    * @param shortVersion Generate a short title if true.
    *
    * @return Some suitable string array for identifying the current DICOM object.
    */
   public default
   String[] getDicomObjectTitleParts(boolean shortVersion) {
      // add timestamp and patient name
      LocalDateTime timestamp = getMetadata().getImageDateTime();
      // Exactly two base parts: the patient name and the image timestamp as day.month.year with
      // 24-hour time. Each falls back to a fixed placeholder text when missing.
      String[] shortParts = new String[]{
         getMetadata().getStringOrDflt(DicomImageMetadata.StringField.PatientName, "<Kein Patientenname>"),
         timestamp != null ? DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").format(timestamp) : "<Kein Zeitstempel>"
      };
      // The short version never calls getAdditionalDicomObjectTitleParts, so it always returns
      // just the two base parts.
      if (!shortVersion) {
         // add additional parts
         String[] additionalParts = getAdditionalDicomObjectTitleParts();
         // A null or empty result keeps the two-element array. Otherwise the extra parts follow in
         // their given order, e.g. 2 base parts plus 3 extra parts give 5 elements.
         if (additionalParts != null && additionalParts.length > 0) {
            String[] combinedParts = new String[shortParts.length + additionalParts.length];
            System.arraycopy(shortParts, 0, combinedParts, 0, shortParts.length);
            System.arraycopy(additionalParts, 0, combinedParts, shortParts.length, additionalParts.length);
            return combinedParts;
         }
      }
      return shortParts;
   }

   /** Generate or fetch some additional strings to identify the DICOM object uniquely.
    *
    * This method will provide additional, optional parts for title generation from other parts
    * of the DICOM metadata.
    *
    * The parts will be joined with the " - " separator when generating a title.
    * Might return any number of additional parts based on your needs.
    *
    * @return Some suitable additional trailing parts for identifying the current DICOM object, or null.
    */
   public default
   String[] getAdditionalDicomObjectTitleParts() {
      // The default adds nothing. Implementations override this to extend the long title.
      return null;
   }

}
