package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

/**
 * Thread save registry for all {@link DicomImage}s
 */
public class DicomImageRegistry {

    private static final Logger LOG = Logger.getLogger(DicomImageRegistry.class.getName());

    private final ObservableMap<DicomImageId, DicomImage> dicomImages;
    private final Map<DicomImageId, Set<File>> imageFiles;

    private final ReadOnlyObjectWrapper<File> protectedPatIdsFile;
    private final ObservableSet<String> protectedPatIds;

    private final ObservableSet<Listener> listeners;
    private boolean isInitialized;

    /**
     * A null file means no id list is persisted and every patient id is reported as protected.
     */
    public DicomImageRegistry(File protectedPatIdsFile) {
        this.dicomImages = FXCollections.observableHashMap();
        this.imageFiles = new HashMap<>();
        this.protectedPatIdsFile = new ReadOnlyObjectWrapper<>(protectedPatIdsFile);
        this.protectedPatIds = FXCollections.observableSet();
        this.listeners = FXCollections.observableSet();
        this.isInitialized = false;
        initProtectedPatIds();
    }

    public DicomImageRegistry() {
        this(null);
    }

    private void initProtectedPatIds() {
        File file = protectedPatIdsFile.get();
        if (file != null) {
            if (file.exists()) {
                try {
                    protectedPatIds.addAll(Files.readAllLines(file.toPath()));
                    LOG.log(Level.INFO, "Read {0} protected patient ids from file {1}", new Object[]{protectedPatIds.size(), file});
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Error while trying to read protected patient ids file " + file, ex);
                    // Dropping the file makes isProtectedPatId report every id as protected and
                    // stops the change listener from writing to disk.
                    protectedPatIdsFile.set(null);
                }
            } else {
                LOG.log(Level.INFO, "Protected patient ids file {0} does not exist yet.", file);
            }
        } else {
            LOG.log(Level.INFO, "Protected patient ids file has not been specified.");
        }
        // The listener is attached only after the initial load, so reading the file does not
        // trigger a write back to it.
        protectedPatIds.addListener((SetChangeListener.Change<? extends String> change) -> {
            File currentFile = protectedPatIdsFile.get();
            if (currentFile != null) {
                try {
                    if (!protectedPatIds.isEmpty()) {
                        // Each change rewrites the whole set; TRUNCATE_EXISTING makes sure removed
                        // ids also leave the file.
                        Files.write(currentFile.toPath(), protectedPatIds, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    } else if (currentFile.exists()) {
                        // An empty set deletes the file instead of leaving an empty one. The file
                        // reference stays set, so ids are not all treated as protected afterwards.
                        Files.delete(currentFile.toPath());
                    }
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Error while trying to update or delete protected patient ids file " + currentFile, ex);
                    // After a failed write the in-memory set keeps changing, but nothing is
                    // persisted any more.
                    protectedPatIdsFile.set(null);
                }
            }
        });
    }

    /**
     * The view is read-only, but changes to the registry still reach its listeners.
     */
    public ObservableMap<DicomImageId, DicomImage> getDicomImages() {
        return FXCollections.unmodifiableObservableMap(dicomImages);
    }

    public boolean hasDicomImage(DicomImage dicomImage) {
        return dicomImages.values().contains(dicomImage);
    }

    public boolean hasDicomImage(DicomImageId imageId) {
        return getDicomImage(imageId) != null;
    }

    public boolean hasDicomImage(String uid) {
        return getDicomImage(uid) != null;
    }

    public boolean hasDicomImage(File file) {
        return getDicomImage(file) != null;
    }

    public DicomImage getDicomImage(DicomImageId imageId) {
        return dicomImages.get(imageId);
    }

    /**
     * Retrieves a dicom image with the specified uid that can be the
     * {@link DicomImageId#getUID() uid} of the {@link DicomImageId} or one of
     * the SOPInstanceUIDs it contains, if the level is multi file.
     *
     * @param uid The uid to look for
     * @return The matching {@link DicomImage} or {@code null} if none matches.
     */
    public DicomImage getDicomImage(String uid) {
        for (DicomImage dicomImage : dicomImages.values()) {
            DicomImageId imageId = dicomImage.getImageId();
            // A null uid throws NullPointerException as soon as at least one image is registered.
            if (uid.equals(imageId.getUID())) {
                return dicomImage;
            } else if (imageId.getLevel().isMultiFile()) {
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
     * Retrieves the {@link DicomImage} that was created from the specified dicom
     * file.
     *
     * @param file The specified dicom file
     * @return The corresponding {@link DicomImage} or {@code null} if the dicom
     * file has not been added to this registry.
     */
    public synchronized DicomImage getDicomImage(File file) {
        // Matching uses File.equals, so two different paths to the same file count as different
        // files.
        for (DicomImageId imageId : imageFiles.keySet()) {
            if (imageFiles.get(imageId).contains(file)) {
                return dicomImages.get(imageId);
            }
        }
        return null;
    }

    /**
     * Add a dicom file to this image registry. If the file does not belong to a
     * {@link DicomImage} that is already registered a new {@link DicomImage} is
     * initialized and registered. If a dicom file belongs to an image that is
     * already registered it is just appended to that image.
     *
     * IF the specified file is
     * <ul>
     * <li>not a valid DICOM file or</li>
     * <li>the loaded DICOM attributes do not contain all necessary information
     * to create a {@link DicomImageId}</li>
     * </ul>
     * the file is deleted.
     *
     * This operation is thread save.
     *
     * @param file The dicom file to add. If the file is not a valid dicom file
     * or does not contain all necessary information, the file will be deleted
     * from disk.
     */
    public synchronized void addDicomFile(File file) {
        // Files that are already registered are skipped. They are neither re-read nor deleted.
        if (!hasDicomImage(file)) {
            try {
                Attributes attrs = AttrsUtils.loadAttributes(file);
                DicomImageId imageId = DicomImageId.of(attrs);
                // add returns false if the file is already in the set, so the image is only
                // rebuilt for a file it does not yet contain.
                if (imageFiles.computeIfAbsent(imageId, id -> new HashSet<>()).add(file)) {
                    updateDicomImage(imageId);
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to add DICOM file " + file.getAbsolutePath(), ex);
                removeDicomFile(file);
                // The file on disk is deleted on any load or id failure, including an IOException
                // while reading it.
                boolean success = file.delete();
                LOG.log(Level.WARNING, "{0} unsupported file {1}", new Object[]{success ? "successfully removed" : "failed to remove", file.getAbsolutePath()});
            }
        }
    }

    /**
     * Removes a dicom file from this image registry. If only one file of a
     * {@link DicomImage} is removed, a re-read of the remaining files is done.
     * If this {@link DicomImage} will be empty it is removed from the registry.
     *
     * This operation is thread save.
     *
     * @param file The dicom file to remove.
     */
    public synchronized void removeDicomFile(File file) {
        // The file is taken out of every image's set it appears in. The id key stays in imageFiles
        // even when its set becomes empty.
        for (DicomImageId imageId : imageFiles.keySet()) {
            try {
                if (imageFiles.get(imageId).remove(file)) {
                    updateDicomImage(imageId);
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while trying to remove DICOM file " + file.getAbsolutePath() + " from " + imageId.toString(), ex);
            }
        }
    }

    public File getProtectedPatIdsFile() {
        return protectedPatIdsFile.get();
    }

    public ReadOnlyObjectProperty<File> protectedPatIdsFileProperty() {
        return protectedPatIdsFile.getReadOnlyProperty();
    }

    public ObservableSet<String> getProtectedPatIds() {
        // This is the live set. Changes made through it are persisted to the file like those from
        // addProtectedPatId.
        return protectedPatIds;
    }

    /**
     * Checks if a patient id is block listed for public export
     *
     * @param patId The patient id to check
     * @return {@code true} if the specified patient id is blocklisted or no
     * protected patient ids file is available.
     */
    public boolean isProtectedPatId(String patId) {
        // Fails closed: when no protected-ids file is set, or it was dropped after an I/O error,
        // every patient id counts as protected.
        return protectedPatIdsFile.get() == null || protectedPatIds.contains(patId);
    }

    /**
     * Adds a {@link DicomImageRegistry#protectedPatIds patient id} to the block
     * list for public export.
     *
     * @param patId The patient id to add
     */
    public void addProtectedPatId(String patId) {
        protectedPatIds.add(patId);
    }

    /**
     * Removes a {@link DicomImageRegistry#protectedPatIds patient id} from the
     * block list for public export.
     *
     * @param patId The patient id to remove
     */
    public void removeProtectedPatId(String patId) {
        protectedPatIds.remove(patId);
    }

    public ObservableSet<Listener> getListeners() {
        return FXCollections.unmodifiableObservableSet(listeners);
    }

    public synchronized void addListener(Listener listener) {
        boolean isNew = listeners.add(listener);
        // A listener added after initialization gets a snapshot of the current images. Before that
        // point, initializationCompleted delivers them.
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
     * Broadcasts all dicom images to all listeners. Only works if this registry
     * is not initialized yet.
     */
    public synchronized void initializationCompleted() {
        if (!isInitialized) {
            this.isInitialized = true;
            // The images are copied into a list, so listeners get a snapshot that later map
            // changes do not alter.
            fireHandleInitialDicomImages(listeners, dicomImages.values().stream().collect(Collectors.toList()));
        }
    }

    private synchronized void updateDicomImage(DicomImageId imageId) throws IOException {
        // The image is always dropped and rebuilt, never patched. Listeners see a remove event
        // followed by an add event for the same id.
        DicomImage oldImage = dicomImages.remove(imageId);
        if (oldImage != null) {
            // The old thumbnail file is deleted even when the image is rebuilt from the same
            // files.
            oldImage.getThumbnail().deleteFile();
            fireHandleRemovedDicomImage(listeners, oldImage);
        }
        Set<File> files = imageFiles.get(imageId);
        // The image is rebuilt only if every file is still a regular file. For example, if one of
        // three files has vanished from disk, the image stays unregistered although its files
        // remain in imageFiles.
        if (files != null && !files.isEmpty() && files.stream().filter((f) -> (f == null || !f.isFile())).count() == 0) {
            DicomImage newImage = new DicomImage(this, files);
            newImage.getFrames().tryToInitSplitFiles();
            dicomImages.put(imageId, newImage);
            fireHandleAddedDicomImage(listeners, newImage);
        }
    }

    private synchronized void fireHandleInitialDicomImages(Set<Listener> listeners, List<DicomImage> dicomImages) {
        // Events fired before initialization are dropped. The images are still stored and reach
        // listeners in the initial batch.
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing initializeDicomImages event for {0} listeners and {1} images.", new Object[]{listeners.size(), dicomImages.size()});
            for (Listener listener : listeners) {
                try {
                    listener.handleInitialDicomImages(dicomImages);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.initializeDicomImages", ex);
                }
            }
        }
    }

    private synchronized void fireHandleAddedDicomImage(Set<Listener> listeners, DicomImage dicomImage) {
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing addDicomImage event for {0} listeners and image {1}", new Object[]{listeners.size(), dicomImage});
            for (Listener listener : listeners) {
                try {
                    listener.handleAddedDicomImage(dicomImage);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.addDicomImage for " + dicomImage, ex);
                }
            }
        }
    }

    private synchronized void fireHandleRemovedDicomImage(Set<Listener> listeners, DicomImage dicomImage) {
        if (isInitialized) {
            LOG.log(Level.INFO, "Firing removeDicomImage event for {0} listeners and image {1}", new Object[]{listeners.size(), dicomImage});
            for (Listener listener : listeners) {
                try {
                    listener.handleRemovedDicomImage(dicomImage);
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while calling DicomImageRegistry.Listener.removeDicomImage for " + dicomImage, ex);
                }
            }
        }
    }

    public static interface Listener {

        /**
         * Informs listeners about all dicom images which have been added
         * initially.
         *
         * @param dicomImages The images added initially.
         */
        public void handleInitialDicomImages(List<DicomImage> dicomImages);

        /**
         * Informs listeners about an added dicom image.
         *
         * @param dicomImage The dicom image that has been added.
         */
        public void handleAddedDicomImage(DicomImage dicomImage);

        /**
         * Informs listeners about a removed dicom image.
         *
         * @param dicomImage The dicom image that has been removed.
         */
        public void handleRemovedDicomImage(DicomImage dicomImage);
    }
}
