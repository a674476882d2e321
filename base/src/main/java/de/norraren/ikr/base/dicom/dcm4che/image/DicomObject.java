/*
 * Interface for a loaded DICOM object: its metadata, raw attribute sets, image size, windowed
 * frames and thumbnail. The default methods build a display title from the patient name and image
 * timestamp. Implementations can add further parts to the long form through
 * getAdditionalDicomObjectTitleParts().
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.util.image.WindowedImage;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.collections.ObservableList;

import org.dcm4che3.data.Attributes;

public interface DicomObject
{
  DicomImageMetadata getMetadata();
  List<Attributes> getAttributes();
  DicomImageSize getImageSize();
  ObservableList<WindowedImage> getFrames() throws IOException;
  DicomImageThumbnail getThumbnail();
  
  /**
   * Joins the parts with " - "; for parts A, B and C the result is "A - B - C".
   */
  default String getDicomObjectTitle(boolean shortVersion)
  { 
    return String.join(" - ", getDicomObjectTitleParts(shortVersion));
  }
  
  /**
   * Missing values become fixed placeholder texts, so the first two parts are never null. The long
   * form appends extra parts only when the hook returns a non-empty array.
   */
  default String[] getDicomObjectTitleParts(boolean shortVersion)
  { 
    final LocalDateTime timestamp = getMetadata().getImageDateTime();
    final String[] shortParts = new String[] {
      getMetadata().getStringOrDflt(DicomImageMetadata.StringField.PatientName, "<Kein Patientenname>"),
      (timestamp != null)? DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").format(timestamp): "<Kein Zeitstempel>"
    };
    
    if(!shortVersion)
    {
      final String[] additionalParts = getAdditionalDicomObjectTitleParts();
      if(additionalParts != null && additionalParts.length > 0)
      {
        final String[] combinedParts = new String[shortParts.length + additionalParts.length];
        System.arraycopy(shortParts, 0, combinedParts, 0, shortParts.length);
        System.arraycopy(additionalParts, 0, combinedParts, shortParts.length, additionalParts.length);
        return combinedParts;
      }
    }
    
    return shortParts;
  }
  
  /**
   * Hook for implementations; null or an empty array makes the long title equal to the short one.
   */
  default String[] getAdditionalDicomObjectTitleParts()
  {
    return null;
  }
}
