/*
 * Keeps DICOM images built from files on disk, grouping file paths by the image id read from each
 * file's attributes and rebuilding an image whenever its set of files changes. addDicomFile and
 * removeDicomFile edit that id-to-files map and then call updateDicomImage, which drops the old
 * image, calls deleteFile on its thumbnail and creates a new image only when every file still
 * exists. Listeners get removed and added events only after initializationCompleted has set the
 * initialized flag; that first call hands them the full image list at once. A separate set of
 * protected patient ids is loaded from an optional file and written back to it on every change.
 */
package de.norraren.ikr.base.dicom.image;

import de.norraren.ikr.base.dicom.attributes.AttrsUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;

import org.dcm4che3.data.Attributes;

public class DicomImageRegistry {

    private static final Logger LOG = Logger.getLogger(DicomImageRegistry.class.getName());

    /**
     * Holds only images whose files all existed when they were last rebuilt; an id can be in
     * imageFiles without an entry here.
     */
    private final ObservableMap<DicomImageId, DicomImage> dicomImages;
    /**
     * Keys are never removed, so an id whose files were all removed stays with an empty set; read
     * and changed only inside synchronized methods.
     */
    private final Map<DicomImageId, Set<Path>> imageFiles;
    /**
     * Set to null when reading or writing the file fails, which stops all further writes and makes
     * isProtectedPatId answer true for every id.
     */
    private final ReadOnlyObjectWrapper<Path> protectedPatIdsFile;
    private final ObservableSet<String> protectedPatIds;
    private final ObservableSet<Listener> listeners;
    /**
     * While false, the fire methods do nothing, so changes made before initialization reach
     * listeners only through the one initial event.
     */
    private boolean isInitialized;

    public DicomImageRegistry(Path protectedPatIdsFile) {
        this.dicomImages = FXCollections.observableHashMap();
        this.imageFiles = new HashMap<>();
        this.protectedPatIdsFile = new ReadOnlyObjectWrapper<>(protectedPatIdsFile);
        this.protectedPatIds = FXCollections.observableSet();
        this.listeners = FXCollections.observableSet();
        this.isInitialized = false;
        // Runs in the constructor so the ids are loaded before any caller can query them.
        initProtectedPatIds();
    }

    public DicomImageRegistry() {
        this(null);
    }

    private void initProtectedPatIds() {
        Path file = protectedPatIdsFile.get();
        if (file == null) {
            // no file configured: nothing to read
        } else if (Files.exists(file)) {
            try {
                protectedPatIds.addAll(Files.readAllLines(file));
                LOG.log(Level.INFO, "Read {0} protected patient ids from file {1}", new Object[]{protectedPatIds.size(), file});
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to read protected patient ids file " + file, ex);
                protectedPatIdsFile.set(null);
            }
        } else {
            LOG.log(Level.INFO, "Protected patient ids file {0} does not exist yet.", file);
        }
        // The change listener is attached only after the initial addAll, so loading the file does
        // not trigger a write back to it.
        protectedPatIds.addListener((SetChangeListener.Change<? extends String> change) -> {
            Path file1 = protectedPatIdsFile.get();
            if (file1 != null) {
                try {
                    // Every change rewrites the whole set, replacing the old contents; removing
                    // the last id deletes the file instead of leaving it empty.
                    if (!protectedPatIds.isEmpty()) {
                        Files.write(file1, protectedPatIds, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                    } else {
                        Files.deleteIfExists(file1);
                    }
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Error while trying to update or delete protected patient ids file " + file1, ex);
                    protectedPatIdsFile.set(null);
                }
            }
        });
    }

    public ObservableMap<DicomImageId, DicomImage> getDicomImages() {
        return FXCollections.unmodifiableObservableMap(dicomImages);
    }

    /**
     * Linear scan of the values using the images' equals.
     */
    public boolean hasDicomImage(DicomImage dicomImage) {
        return dicomImages.values().contains(dicomImage);
    }

    public boolean hasDicomImage(DicomImageId imageId) {
        return getDicomImage(imageId) != null;
    }

    public boolean hasDicomImage(String uid) {
        return getDicomImage(uid) != null;
    }

    public boolean hasDicomImage(Path file) {
        return getDicomImage(file) != null;
    }

    public DicomImage getDicomImage(DicomImageId imageId) {
        return dicomImages.get(imageId);
    }

    /**
     * Linear search that matches either the image's own UID or, for multi-file levels, any of its
     * SOP instance UIDs; the first match in map order wins.
     */
    public DicomImage getDicomImage(String uid) {
        for (DicomImage dicomImage : dicomImages.values()) {
            DicomImageId imageId = dicomImage.getImageId();
            if (uid.equals(imageId.getUID())) {
                return dicomImage;
            }
            if (imageId.getLevel().isMultiFile()) {
                for (String sopInstanceUID : dicomImage.getSOPInstanceUIDs()) {
                    if (uid.equals(sopInstanceUID)) {
                        return dicomImage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans every id's file set and returns the image for the first set holding the path, or null
     * when the path is registered but its image was not built.
     */
    public synchronized DicomImage getDicomImage(Path file) {
        for (DicomImageId imageId : imageFiles.keySet()) {
            if (imageFiles.get(imageId).contains(file)) {
                return dicomImages.get(imageId);
            }
        }
        return null;
    }

    public synchronized void addDicomFile(Path file) {
        // A path already in some set is skipped without reloading its attributes.
        if (!hasDicomImage(file)) {
            try {
                Attributes attrs = AttrsUtils.loadAttributes(file);
                DicomImageId imageId = DicomImageId.of(attrs);
                // add returns false when the path is already in the set, so the image is rebuilt
                // only on a real change.
                if (imageFiles.computeIfAbsent(imageId, id -> new HashSet<>()).add(file)) {
                    updateDicomImage(imageId);
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to add DICOM file " + file.toAbsolutePath(), ex);
                // If loading failed, the path is in no set and this does nothing; if
                // updateDicomImage failed after the add, this takes the path out again and
                // rebuilds the image without it before the file is deleted from disk.
                removeDicomFile(file);
                boolean success = false;
                try {
                    success = Files.deleteIfExists(file);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "{0} unsupported file {1}", new Object[]{"failed to remove", file.toAbsolutePath()});
                }
                LOG.log(Level.WARNING, "{0} unsupported file {1}", new Object[]{success ? "successfully removed" : "failed to remove", file.toAbsolutePath()});
            }
        }
    }

    public synchronized void removeDicomFile(Path file) {
        // Tries every id instead of stopping at the first match; an error for one id is logged and
        // the loop goes on with the rest.
        for (DicomImageId imageId : imageFiles.keySet()) {
            try {
                if (imageFiles.get(imageId).remove(file)) {
                    updateDicomImage(imageId);
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to remove DICOM file " + file.toAbsolutePath() + " from " + imageId.toString(), ex);
            }
        }
    }

    /**
     * @return the file containing the list of protected patient ids or null
     */
    public Path getProtectedPatIdsFile() {
        return protectedPatIdsFile.get();
    }

    public ReadOnlyObjectProperty<Path> protectedPatIdsFileProperty() {
        return protectedPatIdsFile.getReadOnlyProperty();
    }

    public ObservableSet<String> getProtectedPatIds() {
        return protectedPatIds;
    }

    public boolean isProtectedPatId(String patId) {
        // With no file configured, or after a file error, every patient id counts as protected.
        return protectedPatIdsFile.get() == null || protectedPatIds.contains(patId);
    }

    public void addProtectedPatId(String patId) {
        protectedPatIds.add(patId);
    }

    public void removeProtectedPatId(String patId) {
        protectedPatIds.remove(patId);
    }

    public ObservableSet<Listener> getListeners() {
        return FXCollections.unmodifiableObservableSet(listeners);
    }

    /**
     * A listener added after initialization immediately gets the current images as its own initial
     * event; one added earlier waits for initializationCompleted.
     */
    public synchronized void addListener(Listener listener) {
        boolean isNew = listeners.add(listener);
        if (isNew && isInitialized) {
            fireHandleInitialDicomImages(Collections.singleton(listener), dicomImages.values().stream().collect(Collectors.toList()));
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Only the first call fires, so repeated calls cannot deliver the initial list twice.
     */
    public synchronized void initializationCompleted() {
        if (!isInitialized) {
            isInitialized = true;
            fireHandleInitialDicomImages(listeners, dicomImages.values().stream().collect(Collectors.toList()));
        }
    }

    private synchronized void updateDicomImage(DicomImageId imageId) throws IOException {
        // A changed image is always removed first, so listeners see a remove event followed by an
        // add event for the rebuilt image.
        DicomImage oldImage = dicomImages.remove(imageId);
        if (oldImage != null) {
            oldImage.getThumbnail().deleteFile();
            fireHandleRemovedDicomImage(listeners, oldImage);
        }
        Set<Path> files = imageFiles.get(imageId);
        if (files != null && !files.isEmpty()) {
            // only create the image if all of its files exist
            if (files.stream().filter(f -> f == null || Files.notExists(f)).count() == 0) {
                // The new image receives this registry and the registry's own file set.
                DicomImage newImage = new DicomImage(this, files);
                newImage.getFrames().tryToInitSplitFiles();
                dicomImages.put(imageId, newImage);
                fireHandleAddedDicomImage(listeners, newImage);
            }
        }
    }

    /**
     * Takes the target listeners as a parameter so addListener can send the initial list to a
     * single new listener.
     */
    private synchronized void fireHandleInitialDicomImages(Set<DicomImageRegistry.Listener> listeners, List<DicomImage> dicomImages) {
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing initializeDicomImages event for {0} listeners and {1} images.", new Object[]{listeners.size(), dicomImages.size()});
            // A RuntimeException from one listener is logged and does not stop delivery to the
            // others.
            listeners.forEach((listener) -> {
                try {
                    listener.handleInitialDicomImages(dicomImages);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.initializeDicomImages", ex);
                }
            });
        }
    }

    private synchronized void fireHandleAddedDicomImage(Set<DicomImageRegistry.Listener> listeners, DicomImage dicomImage) {
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing addDicomImage event for {0} listeners and image {1}", new Object[]{listeners.size(), dicomImage});
            listeners.forEach((listener) -> {
                try {
                    listener.handleAddedDicomImage(dicomImage);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.addDicomImage for " + dicomImage, ex);
                }
            });
        }
    }

    private synchronized void fireHandleRemovedDicomImage(Set<DicomImageRegistry.Listener> listeners, DicomImage dicomImage) {
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing removeDicomImage event for {0} listeners and image {1}", new Object[]{listeners.size(), dicomImage});
            listeners.forEach((listener) -> {
                try {
                    listener.handleRemovedDicomImage(dicomImage);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.removeDicomImage for " + dicomImage, ex);
                }
            });
        }
    }

    /**
     * Callbacks run on the caller's thread while the registry's lock is held, because every fire
     * method is called from synchronized code.
     */
    public interface Listener {

        void handleInitialDicomImages(List<DicomImage> dicomImages);

        void handleAddedDicomImage(DicomImage dicomImage);

        void handleRemovedDicomImage(DicomImage dicomImage);
    }
}
