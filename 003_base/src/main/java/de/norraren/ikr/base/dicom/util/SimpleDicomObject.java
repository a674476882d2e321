package de.norraren.ikr.base.dicom.util;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * A simple DICOM file object that provides access to essential DICOM metadata.
 *
 */
public class SimpleDicomObject implements Comparable<SimpleDicomObject> {

  /**
   * Path to the DICOM file.
   */
  private Path dicomFile = null;

  /**
   * SOP Class UID from the DICOM meta header.
   */
  private String SOPClassUID = null;

  /**
   * SOP Instance UID from the DICOM meta header.
   */
  private String SOPInstanceUID = null;

  /**
   * Transfer Syntax UID from the DICOM meta header.
   */
  private String transferSyntaxUID = null;

  /**
   * Creates a SimpleDicomObject by reading the DICOM meta header from the file.
   * 
   * @param dicomFile The path to the DICOM file
   */
  public SimpleDicomObject(Path dicomFile) {
    // Stored even when the path is not a regular file; the three UIDs then stay null.
    this.dicomFile = dicomFile;

    if (Files.isRegularFile(dicomFile)) {
      try (DicomInputStream dis = getDicomInputStream()) {

        // We do not need to stream bulk data to parse the meta header info
        dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);

        // If the meta header is missing or incomplete, create it from the dataset
        Attributes fmi = dis.readFileMetaInformation();
        if ((fmi == null) || (!fmi.containsValue(Tag.MediaStorageSOPClassUID) || (!fmi.containsValue(Tag.MediaStorageSOPInstanceUID)) || (!fmi.containsValue(Tag.TransferSyntaxUID)))) {
          // The dataset is read only when the header lacks one of the three UIDs. This costs a
          // pass over the data elements, but bulk values are skipped.
          Attributes attrs = dis.readDataset();
          fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
        }
        // Unreadable or broken files leave all three UIDs null rather than failing construction.
        SOPClassUID = (fmi != null) ? fmi.getString(Tag.MediaStorageSOPClassUID) : null;
        SOPInstanceUID = (fmi != null) ? fmi.getString(Tag.MediaStorageSOPInstanceUID) : null;
        transferSyntaxUID = (fmi != null) ? fmi.getString(Tag.TransferSyntaxUID) : null;
      } catch (IOException | RuntimeException e) {
        // Silently ignore any errors and just not read meta header info
      }
    }
  }

  /**
   * Creates a SimpleDicomObject with explicitly provided metadata values.
   * This constructor does not read from the file.
   * 
   * @param dicomFile The path to the DICOM file
   * @param SOPClassUID The SOP Class UID
   * @param SOPInstanceUID The SOP Instance UID
   * @param transferSyntaxUID The Transfer Syntax UID
   */
  public SimpleDicomObject(Path dicomFile, String SOPClassUID, String SOPInstanceUID, String transferSyntaxUID) {
    this.dicomFile = dicomFile;
    // Values are taken as given, with no check against the file contents.
    this.SOPClassUID = SOPClassUID;
    this.SOPInstanceUID = SOPInstanceUID;
    this.transferSyntaxUID = transferSyntaxUID;
  }

  /**
   * Gets the path to the DICOM file.
   * 
   * @return The file path
   */
  public Path getDicomFile() {
    return dicomFile;
  }

  /**
   * Gets the SOP Class UID.
   * 
   * @return The SOP Class UID, or null if not available
   */
  public String getSOPClassUID() {
    return SOPClassUID;
  }

  /**
   * Gets the SOP Instance UID.
   * 
   * @return The SOP Instance UID, or null if not available
   */
  public String getSOPInstanceUID() {
    return SOPInstanceUID;
  }

  /**
   * Gets the Transfer Syntax UID.
   * 
   * @return The Transfer Syntax UID, or null if not available
   */
  public String getTransferSyntaxUID() {
    return transferSyntaxUID;
  }

  /**
   * Closes the filesystem associated with this DICOM file if it is not the default
   * filesystem and is currently open.
   */
  public void closeFilesystem() {
    // Closing a non-default filesystem, such as one opened on an archive, makes every other path
    // on it unusable too. The default filesystem is never closed because closing it is
    // unsupported.
    FileSystem fs = dicomFile.getFileSystem();
    if ((fs != null) && (fs.isOpen()) && (!fs.provider().equals(FileSystems.getDefault().provider()))) {
      try {
        fs.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Checks if the given file is on the default filesystem.
   * 
   * @param file The file to check
   * @return true if the file is on the default filesystem, false otherwise
   */
  private boolean isOnDefaultFilesystem(Path file) {
    FileSystem fs = file.getFileSystem();
    // Compares providers, not filesystem instances: any path from the default provider counts as
    // default.
    if ((fs != null) && (fs.provider().equals(FileSystems.getDefault().provider()))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns a DicomInputStream for reading the DICOM file.
   * The stream is configured differently based on whether the file is on the default filesystem
   * or on another filesystem.
   * 
   * @return A configured DicomInputStream
   * @throws IOException if an I/O error occurs opening the file
   */
  public DicomInputStream getDicomInputStream() throws IOException {
    if (isOnDefaultFilesystem(dicomFile)) {
      // toFile works only for default-provider paths, hence the branch. URI mode references bulk
      // data by file location instead of loading it.
      DicomInputStream dis = new DicomInputStream(dicomFile.toFile());
      dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
      return dis;
    } else {
      // Not on the default filesystem, stream bulk data
      DicomInputStream dis = new DicomInputStream(Files.newInputStream(dicomFile, StandardOpenOption.READ));
      // Paths on other providers cannot be referenced by file URI, so bulk data is read into
      // memory.
      dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.YES);
      return dis;
    }
  }

  /**
   * Returns a string representation of this object including file path and metadata.
   * 
   * @return A string describing this SimpleDicomObject
   */
  @Override
  public String toString() {
    StringBuilder output = new StringBuilder();

    output.append("File: ").append(dicomFile.toAbsolutePath());
    output.append(" (");
    output.append("SOPClassUID: ").append(SOPClassUID);
    output.append(", ");
    output.append("SOPInstanceUID: ").append(SOPInstanceUID);
    output.append(", ");
    output.append("TransferSyntaxUID: ").append(transferSyntaxUID);
    output.append(")");

    return output.toString();
  }

  /**
   * Compares this object with another for equality based on the DICOM file path.
   * 
   * @param obj The object to compare with
   * @return true if both objects reference the same DICOM file
   */
  @Override
  public boolean equals(Object obj) {
    // Equality and ordering both use only the path, so they agree with each other.
    if (!(obj instanceof SimpleDicomObject)) {
      return false;
    }
    return ((SimpleDicomObject) obj).getDicomFile().equals(this.getDicomFile());
  }

  /**
   * Returns a hash code based on the DICOM file path, consistent with equals.
   * 
   * @return The hash code of the file path
   */
  @Override
  public int hashCode() {
    return (dicomFile != null) ? dicomFile.hashCode() : 0;
  }

  /**
   * Compares this object with another based on the DICOM file path for ordering.
   * 
   * @param simpleDicomObject The object to compare with
   * @return a negative integer, zero, or a positive integer if this object is less than, 
   *         equal to, or greater than the specified object
   */
  @Override
  public int compareTo(SimpleDicomObject simpleDicomObject) {
    // Path.compareTo throws ClassCastException when the two paths come from different providers.
    return this.getDicomFile().compareTo(simpleDicomObject.getDicomFile());
  }
}
