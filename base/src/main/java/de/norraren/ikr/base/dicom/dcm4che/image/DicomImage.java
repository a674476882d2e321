/*
 * Builds an image from one or more DICOM files by reading each file's attributes, checking that
 * all files share one image id, and ordering the parts by InstanceNumber. The constructor fills
 * parallel lists of files, attributes, file meta information and SOP instance UIDs, so index i
 * refers to the same part in every per-part getter. Metadata comes from the first part, while size
 * is computed over all parts. Frames and thumbnails are derived objects; deleteFiles removes their
 * files together with the part files unless the image counts as protected.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.util.FileSystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A DicomImage consists of one or multiple {@link File}s/{@link Attributes}
 * (on disk), refers to a {@link DicomImageId}, and is optionally managed by
 * a {@link DicomImageRegistry}.
 */
public class DicomImage implements DicomObject
{
  private final DicomImageId imageId;
  private final DicomImageRegistry registry; // registry is needed for protection logic
  private final List<File> files;
  private final List<Attributes> attrs, fileMetaAttrs;
  private final List<String> sopInstanceUIDs;
  private final DicomImageMetadata metadata;
  private final DicomImageSize size;

  /**
   * Created lazily under the object lock by getThumbnail.
   */
  private DicomImageThumbnail thumbnail;

  public DicomImage(DicomImageRegistry registry, Collection<File> files) throws IOException {
    if (files == null || files.isEmpty())
      throw new IOException("files must not be null or empty");
    // Taken from the first file; every later file must carry an equal id, otherwise construction
    // fails.
    DicomImageId imageId = null;
    // parts are ordered by InstanceNumber; single-file images use part 0
    SortedMap<Integer,File> filesMap = new TreeMap<>();
    SortedMap<Integer,Attributes> attrsMap = new TreeMap<>();
    for (File file : files) {
      if (file == null || !file.isFile())
        throw new IOException("file does not exist: " + file);
      Attributes attrs = AttrsUtils.loadAttributes(file);
      DicomImageId fileId = DicomImageId.of(attrs);
      if (imageId == null) {
        imageId = fileId;
        // More than one file is accepted only when the first file's id level is multi-file.
        if (files.size() > 1 && !imageId.getLevel().isMultiFile())
          throw new IOException("refusing to create multifile DICOM image object with non-multifile id " + imageId);
      } else if (!imageId.equals(fileId))
        throw new IOException("inconsistent image id in multifile DICOM image object: "
                + file + " has id " + fileId + " instead of " + imageId);
        // Runs for every file: multi-file parts are keyed by InstanceNumber, defaulting to -1 when
        // the tag is absent so the check below rejects it, while a non-multi-file image uses key
        // 0.
        int number = imageId.getLevel().isMultiFile()
                ? attrs.getInt(Tag.InstanceNumber, -1)
                : 0; 
        if (number < 0)
          throw new IOException("illegal InstanceNumber " + number + " in DICOM file " + file);
        // Rejects duplicates, e.g. two files both with InstanceNumber 3, instead of letting the
        // map silently replace one with the other.
        if (filesMap.containsKey(number))
          throw new IOException("found two files with InstanceNumber " + number
                  + " in multifile DICOM image object "
                  + imageId + ": " + file + " and " + filesMap.get(number));
        filesMap.put(number, file);
        attrsMap.put(number, attrs);
    }
    this.imageId = imageId;
    this.registry = registry;
    // TreeMap values come out in ascending key order, so parts numbered 5, 2, 9 end up at indices
    // 0, 1, 2 holding 2, 5, 9.
    this.files = new ArrayList<>(filesMap.values());
    this.attrs = new ArrayList<>(attrsMap.values());
    this.fileMetaAttrs = new ArrayList<>();
    this.sopInstanceUIDs = new ArrayList<>();
    // Fills the remaining two parallel lists in the sorted part order, reading file meta
    // information from disk and the SOPInstanceUID from the already loaded attributes.
    for (int i = 0; i < this.files.size(); i++) {
      fileMetaAttrs.add(AttrsUtils.loadFileMetaInformation(this.files.get(i)));
      sopInstanceUIDs.add(AttrsUtils.readStringOrFail(this.attrs.get(i), Tag.SOPInstanceUID));
    }
    this.metadata = new DicomImageMetadata(this.attrs.get(0));
    // Size sees every part, whereas metadata above reads only part 0.
    this.size = new DicomImageSize(this.attrs);
  }

  public DicomImage(DicomImageRegistry registry, File... files) throws IOException {
    this(registry, Arrays.asList(files));
  }

  public DicomImage(Collection<File> files) throws IOException {
      this(null, files);
  }

  public DicomImage(File... files) throws IOException {
      this(Arrays.asList(files));
  }

  public DicomImageId getImageId()
  {
    return imageId;
  }

  /**
   * With no registry the image counts as protected, so deleteFiles refuses unless forced;
   * otherwise the registry decides based on the PatientID from part 0's metadata.
   */
  public boolean isProtected()
  {
    return registry == null
      || registry.isProtectedPatId(getMetadata().getStringOrNull(DicomImageMetadata.StringField.PatientID));
  }

  public File getFile(int part)
  {
    return files.get(part);
  }

  public List<File> getFiles()
  {
    return Collections.unmodifiableList(files);
  }

  public int getFileCount()
  {
    return files.size();
  }

  public Attributes getAttributes(int part)
  {
    return attrs.get(part);
  }

  @Override
  public List<Attributes> getAttributes()
  {
    return Collections.unmodifiableList(attrs);
  }

  public Attributes getFileMetaAttributes(int part)
  {
    return fileMetaAttrs.get(part);
  }

  public List<Attributes> getFileMetaAttributes()
  {
    return Collections.unmodifiableList(fileMetaAttrs);
  }

  public String getSOPInstanceUID(int part)
  {
    return sopInstanceUIDs.get(part);
  }

  public List<String> getSOPInstanceUIDs()
  {
    return Collections.unmodifiableList(sopInstanceUIDs);
  }

  @Override
  public DicomImageMetadata getMetadata()
  {
    return metadata;
  }

  @Override
  public DicomImageSize getImageSize()
  {
    return size;
  }

  @Override
  public DicomImageFrameset getFrames() throws IOException {
    return getFrames(false);
  }

  /**
   * A new frameset is built on each call, and the flag is set on it before it is returned.
   */
  public DicomImageFrameset getFrames(boolean ignoreDicomHeaderForAutoWindow) throws IOException {
    DicomImageFrameset frameset = new DicomImageFrameset(this);
    frameset.setIgnoreDicomHeaderForAutoWindow(ignoreDicomHeaderForAutoWindow);
    return frameset;
  }

  @Override
  public synchronized DicomImageThumbnail getThumbnail() {
      if (thumbnail == null)
          thumbnail = new DicomImageThumbnail(this);
    return thumbnail;
  }

  public synchronized boolean deleteFiles(boolean force) throws IOException
  {
    if (!force && isProtected())
      return false;
    // Derived thumbnail and split frame files are removed before the part files; getThumbnail may
    // create the thumbnail object just to delete its file.
    getThumbnail().deleteFile();
    getFrames().removeSplitFiles();
    for (File file : files)
      FileSystemHelper.deleteIfExists(file);
    return true;
  }

  protected File getBaseDir()
  {
    File primaryFile = getFile(0);
    return primaryFile != null ? primaryFile.getParentFile() : null;
  }

  /**
   * Strips a trailing ".dcm" or "-orig.dcm" from the first part's name, e.g. "img-orig.dcm" gives
   * "img"; a name that becomes empty gives null.
   */
  protected String getBaseFilename()
  {
    File primaryFile = getFile(0);
    if (primaryFile == null)
      return null;
    String primaryName = primaryFile.getName();
    if (primaryName == null)
      return null;
    String baseName = primaryName.replaceAll("(-orig)?\\.dcm$", "");
    return baseName.isEmpty() ? null : baseName;
  }

  /**
   * Builds a sibling path next to the first part, e.g. suffix ".png" with "/data/img.dcm" gives
   * "/data/img.png"; null if the base dir or base name is missing.
   */
  protected File getAdditionalFile(String suffix)
  {
      File baseDir = getBaseDir();
      String baseName = getBaseFilename();
      return (baseDir == null || baseName == null) ? null : new File(baseDir, baseName + suffix);
  }

  @Override
  public String toString()
  {
    return "DicomImage[" + imageId + "]";
  }

  /**
   * Two images are equal when they are the same class and have equal id, registry and file list in
   * part order.
   */
  @Override
  public synchronized boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    if (this == obj)
      return true;
    if (!obj.getClass().equals(this.getClass()))
      return false;
    DicomImage that = (DicomImage)obj;
    return Objects.equals(this.imageId, that.imageId)
      && Objects.equals(this.registry, that.registry)
      && Objects.equals(this.files, that.files);
  }

  @Override
  public int hashCode()
  {
    // Combines the same three fields that equals compares, so equal images get equal hashes.
    int hash = 7;
    hash = 13 * hash + Objects.hashCode(this.imageId);
    hash = 13 * hash + Objects.hashCode(this.registry);
    hash = 13 * hash + Objects.hashCode(this.files);
    return hash;
  }

}
