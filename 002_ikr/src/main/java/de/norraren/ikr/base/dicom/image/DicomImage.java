/*
 * Builds one DICOM image object from one or more files that share a single image id, loading each
 * file's dataset and file meta information. Parts are ordered by InstanceNumber and addressed by a
 * zero-based index that lines up across the file, attribute, file meta and SOP instance UID lists.
 * Metadata comes from the first part, while size is computed from all parts. Framesets are built
 * fresh on each request, the thumbnail is created once and cached, and the optional registry
 * decides whether deletion needs forcing.
 */
package de.norraren.ikr.base.dicom.image;

import de.norraren.ikr.base.dicom.attributes.AttrsUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

public class DicomImage implements DicomObject {
    
    private final DicomImageId imageId;
    private final DicomImageRegistry registry;
    
    private final List<Path> files;
    private final List<Attributes> attrs;
    private final List<Attributes> fileMetaAttrs;
    
    private final List<String> sopInstanceUIDs;
    
    private final DicomImageMetadata metadata;
    private final DicomImageSize size;
    
    private DicomImageThumbnail thumbnail;
    
    /**
     * Every file after the first must carry an id equal to the first one, and more than one file
     * is only accepted for a multi-file id level. Example: files with InstanceNumber 3, 1, 2 end
     * up as parts 0, 1, 2 holding numbers 1, 2, 3. A missing InstanceNumber reads as -1 and is
     * rejected, as is a repeated number.
     */
    public DicomImage(DicomImageRegistry registry, Collection<Path> files) throws IOException {
        if (files == null || files.isEmpty()) {
            throw new IOException("files must not be null or empty");
        }
        DicomImageId imageId = null;
        SortedMap<Integer, Path> filesMap = new TreeMap<>();
        SortedMap<Integer, Attributes> attrsMap = new TreeMap<>();
        for (Path file : files) {
            if (file == null || Files.notExists(file)) {
                throw new IOException("file does not exist: " + file);
            }
            Attributes attrs = AttrsUtils.loadAttributes(file);
            DicomImageId fileId = DicomImageId.of(attrs);
            if (imageId == null) {
                imageId = fileId;
                // Checked only once, on the first file, because every later id must equal this
                // one.
                if (files.size() > 1 && !imageId.getLevel().isMultiFile()) {
                    throw new IOException("refusing to create multifile DICOM image object with non-multifile id " + imageId);
                }
            } else if (!imageId.equals(fileId)) {
                throw new IOException("inconsistent image id in multifile DICOM image object: " +
                        file + " has id " + fileId + " instead of " + imageId);
            }
            // A single-file level always uses key 0, so that file's InstanceNumber is never read.
            int number = imageId.getLevel().isMultiFile() ? 
                    attrs.getInt(Tag.InstanceNumber, -1) : 0;
            if (number < 0) {
                throw new IOException("illegal InstanceNumber " + number + " in DICOM file " + file);
            }
            if (filesMap.containsKey(number)) {
                throw new IOException("found two files with InstanceNumber " + number +
                        " in multifile DICOM image object " + imageId + ": " + file +
                        " and " + filesMap.get(number));
            }
            filesMap.put(number, file);
            attrsMap.put(number, attrs);
        }
        this.imageId = imageId;
        this.registry = registry;
        // TreeMap values come back in ascending key order, so the files and attrs lists match
        // index by index.
        this.files = new ArrayList<>(filesMap.values());
        this.attrs = new ArrayList<>(attrsMap.values());
        this.fileMetaAttrs = new ArrayList<>();
        this.sopInstanceUIDs = new ArrayList<>();
        // File meta information is read again from disk in sorted order, while the UIDs come from
        // the attributes already loaded, keeping index i tied to part i.
        for(int i = 0; i < this.files.size(); i++) {
            fileMetaAttrs.add(AttrsUtils.loadFileMetaInformation(this.files.get(i)));
            sopInstanceUIDs.add(AttrsUtils.readStringOrFail(this.attrs.get(i), Tag.SOPInstanceUID));
        }
        // Metadata reflects only the lowest-numbered part, while the size sees every part.
        this.metadata = new DicomImageMetadata(this.attrs.get(0));
        this.size = new DicomImageSize(this.attrs);
    }
    
    public DicomImage(DicomImageRegistry registry, Path... files) throws IOException {
        this(registry, Arrays.asList(files));
    }
    
    public DicomImage(Collection<Path> files) throws IOException {
        this(null, files);
    }
    
    public DicomImage(Path... files) throws IOException {
        this(Arrays.asList(files));
    }

    public DicomImageId getImageId() {
        return imageId;
    }

    /**
     * With no registry the image always counts as protected. Otherwise the registry judges the
     * PatientID, which may be null if the metadata lacks it.
     */
    public boolean isProtected() {
        return registry == null || registry.isProtectedPatId(getMetadata().getStringOrNull(DicomImageMetadata.StringField.PatientID));
    }

    /**
     * Part indexes follow the sorted order, and an out-of-range index throws
     * IndexOutOfBoundsException from List.get.
     */
    public Path getFile(int part) {
        return files.get(part);
    }

    public List<Path> getFiles() {
        return Collections.unmodifiableList(files);
    }

    public int getFileCount() {
        return files.size();
    }

    public Attributes getAttributes(int part) {
        return attrs.get(part);
    }
    
    @Override
    public List<Attributes> getAttributes() {
        return Collections.unmodifiableList(attrs);
    }
    
    public Attributes getFileMetaAttributes(int part) {
        return fileMetaAttrs.get(part);
    }
    
    public List<Attributes> getFileMetaAttributes() {
        return Collections.unmodifiableList(fileMetaAttrs);
    }
    
    public String getSOPInstanceUID(int part) {
        return sopInstanceUIDs.get(part);
    }
    
    public List<String> getSOPInstanceUIDs() {
        return Collections.unmodifiableList(sopInstanceUIDs);
    }
    
    @Override
    public DicomImageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public DicomImageSize getImageSize() {
        return size;
    }
    
    @Override
    public DicomImageFrameset getFrames() throws IOException {
        return getFrames(false);
    }
    
    /**
     * Each call builds a new frameset, unlike the cached thumbnail.
     */
    public DicomImageFrameset getFrames(boolean ignoreDicomHeaderForAutoWindow) throws IOException {
        DicomImageFrameset frameset = new DicomImageFrameset(this);
        frameset.setIgnoreDicomHeaderForAutoWindow(ignoreDicomHeaderForAutoWindow);
        return frameset;
    }
    
    @Override
    public synchronized DicomImageThumbnail getThumbnail() {
        if (this.thumbnail == null) {
            this.thumbnail = new DicomImageThumbnail(this);
        }
        return this.thumbnail;
    }
    
    /**
     * Returns false without touching anything when the image is protected and force is false, so
     * an image without a registry is only deleted when forced. Files that are already gone are
     * skipped, but a failing delete throws and leaves the remaining files in place.
     */
    public synchronized boolean deleteFiles(boolean force) throws IOException {
        if (!force && isProtected()) {
            return false;
        }
        getThumbnail().deleteFile();
        getFrames().removeSplitFiles();
        for (Path file : files) {
            Files.deleteIfExists(file);
        }
        return true;
    }
    
    protected Path getBaseDir() {
        Path primaryFile = getFile(0);
        // getParent returns null for a bare file name without a directory.
        return (primaryFile != null) ? primaryFile.getParent() : null;
    }
    
    protected String getBaseFilename() {
        Path primaryFile = getFile(0);
        if (primaryFile != null) {
            String primaryName = primaryFile.getFileName().toString();
            if (primaryName != null) {
                // Removes a trailing ".dcm" together with an optional "-orig" before it, so both
                // "scan-orig.dcm" and "scan.dcm" become "scan". A name without ".dcm" stays
                // unchanged, and a name of just ".dcm" yields null.
                String baseName = primaryName.replaceAll("(-orig)?\\.dcm$", "");
                if (!baseName.isEmpty()) {
                    return baseName;
                }
            }
        }
        return null;
    }
    
    /**
     * Example: a primary file /data/scan-orig.dcm with suffix ".png" gives /data/scan.png. The
     * result is null when either the directory or the base name is unavailable.
     */
    protected Path getAdditionalFile(String suffix) {
        Path baseDir = getBaseDir();
        String baseName = getBaseFilename();
        return (baseDir != null && baseName != null) ? Paths.get(
                baseDir.toAbsolutePath().toString(), baseName + suffix) : null;
    }
    
    @Override
    public String toString() {
        return "DicomImage[" + imageId + "]";
    }
    
    @Override
    public synchronized boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!obj.getClass().equals(getClass())) {
            return false;
        }
        DicomImage that = (DicomImage) obj;
        return Objects.equals(this.imageId, that.imageId) &&
                Objects.equals(this.registry, that.registry) &&
                Objects.equals(this.files, that.files);
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 13 * hash + Objects.hashCode(this.imageId);
        hash = 13 * hash + Objects.hashCode(this.registry);
        hash = 13 * hash + Objects.hashCode(this.files);
        return hash;
    }

}
