/*
 * Presents the frames of a DICOM image as an observable list of windowed images. The frames come
 * either from several single-frame files or from one multiframe file, and the multiframe case can
 * use per-frame split files written next to it. get, getBufferedImage and preload all go through
 * loadImageData. That method fills a cache keyed by frame index, opening a short-lived DicomReader
 * for each load and reading the frame already windowed, either with the manual window or with one
 * derived from the header or the pixel histogram. Changing the window or the header-ignore flag
 * clears the caches and reports an update for every index, so observers fetch fresh images. Raw
 * pixel data is read separately, unwindowed, through its own weak cache.
 */
package de.norraren.ikr.base.dicom.image;

import de.norraren.ikr.base.dicom.attributes.MultiframePixelData;
import de.norraren.ikr.base.gui.DynamicPrioritizedCache;
import de.norraren.ikr.base.gui.MappedList;
import de.norraren.ikr.base.gui.image.CachedImage;
import de.norraren.ikr.base.gui.image.ImageFileFormat;
import de.norraren.ikr.base.gui.image.PixelImageStack;
import de.norraren.ikr.base.gui.image.WindowableImage;
import de.norraren.ikr.base.gui.image.WindowedImage;
import de.norraren.ikr.base.gui.image.WindowedImageCreator;
import de.norraren.ikr.base.gui.image.WindowedImageData;
import de.norraren.ikr.base.util.WeakCache;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.scene.image.PixelWriter;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.io.DicomInputStream;

/**
 * List proxy for accessing multiple DICOM images as {@link WindowedImage}
 * instances, either multiple individual files stored on disk (each representing
 * a single image frame) or a single multiframe DICOM file.
 */
public class DicomImageFrameset extends ObservableListBase<WindowedImage> implements WindowableImage, CachedImage,
        PixelImageStack, de.norraren.ikr.base.gui.image.ImageFile {

    private static final int CACHE_FIXED_STRONG_REFERENCE_COUNT = 3;
    private static final int CACHE_DELTA_STRONG_REFERENCE_COUNT = 3;
    private static final Logger LOG = Logger.getLogger(DicomImageFrameset.class.getName());

    private final DicomImage dicomImage;
    private final int frameCount;
    /**
     * At most one of these is true: the first needs more than one file, the second needs exactly
     * one file holding more than one frame.
     */
    private final boolean isMultifileImage, hasMultiframePixelData;
    /**
     * Index of the frame last returned successfully by get, or -1. The cache comparator binding
     * depends on it, so each change re-ranks cached frames.
     */
    private final ReadOnlyIntegerWrapper prevIndex;
    private final BooleanProperty ignoreDicomHeaderForAutoWindow;
    private final DynamicPrioritizedCache<Integer, WindowedImageData<BufferedImage>> imageDataCache;
    private final WeakCache<Integer, WindowedImage> imageCache;
    private final WeakCache<Integer, DicomImagePixels> pixelsCache;
    /**
     * Manual window as {center, width}, or null while auto windowing is active. Each load clones
     * it, so every frame's data gets its own array.
     */
    private float[] nextWindow;

    /**
     * Construction does I/O whenever there is at most one file: it reads the frame count from the
     * first file and throws IOException if no reader can be set up. For example, one file holding
     * 40 frames gives frameCount 40 and hasMultiframePixelData true, while one single-frame file
     * leaves both flags false.
     */
    public DicomImageFrameset(DicomImage dicomImage) throws IOException {
        this.dicomImage = Objects.requireNonNull(dicomImage, "dicomImage must not be null");

        int fileCount = dicomImage.getFileCount();
        int frameCount;
        if (fileCount > 1) {
            frameCount = fileCount;
        } else {
            try (DicomReader reader = new DicomReader()) {
                frameCount = reader.getNumberOfFramesInFirstFile();
            }
        }

        this.frameCount = frameCount;
        this.isMultifileImage = fileCount > 1;
        this.hasMultiframePixelData = fileCount == 1 && frameCount > 1;
        this.prevIndex = new ReadOnlyIntegerWrapper(-1);
        this.ignoreDicomHeaderForAutoWindow = new SimpleBooleanProperty(false);
        // Only auto windowing reads the header, so toggling the flag invalidates nothing while a
        // manual window is set.
        this.ignoreDicomHeaderForAutoWindow.addListener(((ChangeListener<Boolean>) (obsVal, oldVal, newVal) -> {
            if (nextWindow == null) {
                changedAll();
            }
        }));
        // Cached frames are ranked by distance from prevIndex. With prevIndex 10, index 8
        // (distance 2) ranks before index 13 (distance 3).
        this.imageDataCache = new DynamicPrioritizedCache<>(CACHE_FIXED_STRONG_REFERENCE_COUNT,
                CACHE_DELTA_STRONG_REFERENCE_COUNT,
                Bindings.createObjectBinding(
                        () -> ((Comparator<Integer>) (indexA, indexB) -> {
                            int baseIndex = prevIndex.get();
                            return Integer.compare(Math.abs(indexA - baseIndex), Math.abs(indexB - baseIndex));
                        }),
                        prevIndex));
        // The image-data cache starts disabled until setCacheEnabled turns it on.
        this.imageDataCache.setEnabled(false);
        this.imageCache = new WeakCache<>();
        this.pixelsCache = new WeakCache<>();
    }

    public DicomImage getDicomImage() {
        return dicomImage;
    }

    @Override
    public int size() {
        return frameCount;
    }

    @Override
    public synchronized WindowedImage get(int index) throws IndexOutOfBoundsException {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + frameCount + ")");
        }

        WindowedImageData<BufferedImage> imageData = loadImageData(index);
        prevIndex.set(imageData != null ? index : -1);
        return imageData != null ? imageCache.getOrCreate(index, idx -> new WindowedImage(imageData, this)) : null;
    }

    /**
     * Unlike get, a failed load becomes an IOException here, and prevIndex is left unchanged.
     */
    public BufferedImage getBufferedImage(int index) throws IndexOutOfBoundsException, IOException {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + frameCount + ")");
        }

        WindowedImageData<BufferedImage> imageData = loadImageData(index);
        BufferedImage image = imageData != null ? imageData.getSource() : null;
        if (image == null) {
            throw new IOException("failed to load frame " + index);
        }
        return image;
    }

    /**
     * Out-of-range indices are ignored silently. Loading here does not move prevIndex, so it does
     * not change the cache ranking.
     */
    @Override
    public void preload(int index) {
        if (index >= 0 && index < frameCount) {
            loadImageData(index);
        }
    }

    /**
     * The window is fixed at load time, so cached data keeps the window that was in effect then;
     * changedAll clears the cache when the window changes. Read errors are logged and give null.
     * With no window, NaN is passed as both center and width.
     */
    private synchronized WindowedImageData<BufferedImage> loadImageData(int index) {
        return imageDataCache.getOrCreate(index, idx -> {
            try (DicomReader reader = new DicomReader()) {
                float[] window = nextWindow != null ? nextWindow.clone() : autoWindow(index);
                return WindowedImageCreator.usePrewindowed(reader.getImage(index, window),
                        window != null ? window[0] : Float.NaN,
                        window != null ? window[1] : Float.NaN, true);
            } catch (RuntimeException | IOException ex) {
                LOG.log(Level.WARNING, "failed to read frame " + index + " from " + dicomImage, ex);
                return null;
            }
        });
    }

    @Override
    public void setCacheEnabled(boolean enabled) {
        imageDataCache.setEnabled(enabled);
    }

    @Override
    public boolean isCacheEnabled() {
        return imageDataCache.isEnabled();
    }

    @Override
    public boolean isInCache(int index) {
        // Returns false for out-of-range indices instead of throwing.
        return index >= 0 && index < frameCount && imageDataCache.contains(index);
    }

    @Override
    public DicomImagePixels getPixels(int index) throws IOException, IndexOutOfBoundsException {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + frameCount + ")");
        }

        DicomImagePixels pixels = pixelsCache.getOrCreate(index, idx -> {
            try (DicomReader reader = new DicomReader()) {
                return new DicomImagePixels(reader.getRaster(idx));
            } catch (IOException | UnsupportedImageRasterException | RuntimeException ex) {
                LOG.log(Level.WARNING, "failed to read pixels of frame " + idx + " from " + dicomImage, ex);
                return null;
            }
        });
        if (pixels == null) {
            throw new IOException("failed to load pixels of frame " + index);
        }
        return pixels;
    }

    /**
     * Returns a mapped view of this list in which each frame is cropped to the rectangle.
     */
    public ObservableList<WindowedImage> getSection(Rectangle roi) {
        return new MappedList<>(this, image -> new WindowedImage(image, roi.x, roi.y, roi.width, roi.height));
    }

    /**
     * Each frame is cropped to the shape's bounding box, and every pixel whose absolute position
     * lies outside the shape is painted bgColor. The cost grows with the bounding-box area of
     * every frame mapped.
     */
    public ObservableList<WindowedImage> getSection(Shape roi, Color bgColor) {
        return new MappedList<>(this, image -> {
            Rectangle bounds = roi.getBounds();
            WindowedImage section = new WindowedImage(image, bounds.x, bounds.y, bounds.width, bounds.height);
            PixelWriter writer = section.getPixelWriter();
            for (int x = 0; x < bounds.width; ++x) {
                for (int y = 0; y < bounds.height; ++y) {
                    if (!roi.contains(bounds.x + x, bounds.y + y)) {
                        writer.setColor(x, y, bgColor);
                    }
                }
            }
            return section;
        });
    }

    @Override
    public synchronized void setWindow(float windowCenter, float windowWidth) {
        nextWindow = makeWindow(windowCenter, windowWidth);
        changedAll();
    }

    @Override
    public synchronized void activateAutoWindow() {
        nextWindow = null;
        changedAll();
    }

    public boolean isIgnoreDicomHeaderForAutoWindow() {
        return ignoreDicomHeaderForAutoWindow.get();
    }

    public void setIgnoreDicomHeaderForAutoWindow(boolean ignoreDicomHeaderForAutoWindow) {
        this.ignoreDicomHeaderForAutoWindow.set(ignoreDicomHeaderForAutoWindow);
    }

    public BooleanProperty ignoreDicomHeaderForAutoWindowProperty() {
        return ignoreDicomHeaderForAutoWindow;
    }

    public boolean isMultifileImage() {
        return isMultifileImage;
    }

    public boolean hasMultiframePixelData() {
        return hasMultiframePixelData;
    }

    /**
     * True only when every frame has a regular, non-empty split file. Any I/O error while checking
     * counts as false.
     */
    public boolean hasSplitFileset() {
        if (hasMultiframePixelData) {
            try {
                for (int idx = 0; idx < frameCount; ++idx) {
                    Path file = dicomImage.getAdditionalFile(getSplitFileSuffix(idx));
                    if (Files.notExists(file) || !Files.isRegularFile(file) || Files.size(file) <= 0) {
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                // no-op
            }
        }
        return false;
    }

    /**
     * If initialization fails, the split files are removed so that no partly written set is left
     * for getImageFile to pick up.
     */
    public void tryToInitSplitFiles() {
        try {
            initSplitFiles();
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to initialize split files for " + dicomImage, ex);
            try {
                removeSplitFiles();
            } catch (IOException | RuntimeException ex2) {
                LOG.log(Level.WARNING, "failed to clean up after unsuccessful initialization of split files for " + dicomImage, ex2);
            }
        }
    }

    /**
     * Does nothing unless the pixel data is multiframe and the split set is incomplete. Stale
     * files are removed first, and each frame idx is then written to the additional file for its
     * suffix; frame 7, for example, goes to the "-frame_007.dcm" file.
     */
    public void initSplitFiles() throws IOException {
        if (hasMultiframePixelData && !hasSplitFileset()) {
            removeSplitFiles();
            LOG.log(Level.INFO, "Creating split version of multiframe image {0}", dicomImage);
            MultiframePixelData.split(dicomImage.getFile(0), (file, idx) -> dicomImage.getAdditionalFile(getSplitFileSuffix(idx)), true);
        }
    }

    /**
     * Deletes every file directly in the base directory whose name starts with the base filename
     * and matches the split suffix pattern, which accepts any number of digits.
     */
    public void removeSplitFiles() throws IOException {
        if (hasMultiframePixelData) {
            Path baseDir = dicomImage.getBaseDir();
            String baseFilename = dicomImage.getBaseFilename();
            if (baseDir != null && baseFilename != null) {
                List<Path> splitFiles;
                try (Stream<Path> files = Files.list(baseDir)) {
                    splitFiles = files
                            .filter(line -> line.getFileName().toString().startsWith(baseFilename)
                            && hasSplitFileSuffix(line.getFileName().toString()))
                            .collect(Collectors.toList());
                }
                if (splitFiles != null && splitFiles.size() > 0) {
                    LOG.log(Level.INFO, "Removing {0} split files of multiframe image {1}",
                            new Object[]{splitFiles.size(), dicomImage});
                    for (Path file : splitFiles) {
                        Files.deleteIfExists(file);
                    }
                }
            }
        }
    }

    @Override
    public ImageFileFormat getImageFileFormat() {
        return ImageFileFormat.DICOM;
    }

    @Override
    public String toString() {
        return "DicomImageFrameset[" + dicomImage + "]";
    }

    /**
     * For one multiframe file the lookup order is the frame's own per-frame functional group, then
     * the shared functional group, then the file's top-level attributes. For multiple files only
     * each file's own attributes are checked. If none of these yields a window, it is derived from
     * the histogram. Header errors are logged and fall through to the histogram, and the result is
     * null when every source fails.
     */
    private float[] autoWindow(int index) {
        float[] window = null;

        // try to get window from DICOM header
        try {
            Attributes imgAttrs = dicomImage.getAttributes(isMultifileImage ? index : 0);
            if (!isMultifileImage) {
                if (window == null) {
                    Attributes groupAttrs = imgAttrs.getNestedDataset(Tag.PerFrameFunctionalGroupsSequence, index);
                    if (groupAttrs != null) {
                        window = autoWindowFromAttrs(groupAttrs.getNestedDataset(Tag.FrameVOILUTSequence));
                    }
                }
                if (window == null) {
                    Attributes groupAttrs = imgAttrs.getNestedDataset(Tag.SharedFunctionalGroupsSequence);
                    if (groupAttrs != null) {
                        window = autoWindowFromAttrs(groupAttrs.getNestedDataset(Tag.FrameVOILUTSequence));
                    }
                }
            }
            if (window == null) {
                window = autoWindowFromAttrs(imgAttrs);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to determine auto window/level values for frame " + index + " from DICOM header of " + dicomImage, ex);
        }

        try {
            // try to get window from histogram
            if (window == null) {
                window = autoWindowFromHistogram(index);
            }
        } catch (IOException | UnsupportedImageRasterException | RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to determine auto window/level values for frame " + index + " from pixel value histogram of " + dicomImage, ex);
        }

        return window;
    }

    /**
     * Returns null while the ignore flag is set, which forces the histogram path. Only the first
     * of several center or width values is used.
     */
    private float[] autoWindowFromAttrs(Attributes attrs) {
        if (isIgnoreDicomHeaderForAutoWindow()) {
            return null;
        }

        if (attrs != null) {
            float[] wcs = attrs.getFloats(Tag.WindowCenter);
            float[] wws = attrs.getFloats(Tag.WindowWidth);
            if (wcs != null && wws != null && wcs.length > 0 && wws.length > 0) {
                return makeWindow(wcs[0], wws[0]);
            }
        }
        return null;
    }

    /**
     * Pixel values are used directly as indices into a 65536-entry table.
     */
    private float[] autoWindowFromHistogram(int index) throws IOException, UnsupportedImageRasterException {
        int[] histogram = new int[65536];
        DicomImagePixels pixels = getPixels(index);
        Rectangle bounds = pixels.getBounds();
        for (int x = bounds.x; x < bounds.x + bounds.width; ++x) {
            for (int y = bounds.y; y < bounds.y + bounds.height; ++y) {
                int pv = pixels.get(x, y);
                histogram[pv]++;
            }
        }

        // exclude outliers
        int totalPixels = bounds.width * bounds.height;
        // About 1% of pixels are trimmed from each end. Whole bins are cleared until the count is
        // reached, so more than 1% can go, and fewer than 100 pixels gives 0, meaning nothing is
        // trimmed.
        int ignoreCount = (int) (totalPixels * 0.01);
        int ignored = 0;
        for (int pv = 0; pv < histogram.length && ignored < ignoreCount; ++pv) {
            if (histogram[pv] > 0) {
                ignored += histogram[pv];
                histogram[pv] = 0;
            }
        }
        ignored = 0;
        for (int pv = histogram.length - 1; pv >= 0 && ignored < ignoreCount; --pv) {
            if (histogram[pv] > 0) {
                ignored += histogram[pv];
                histogram[pv] = 0;
            }
        }

        // find main peak
        int peakCenter = -1;
        for (int pv = 0; pv < histogram.length; ++pv) {
            // Strict greater-than keeps the lowest value among equally tall bins as the peak.
            if (histogram[pv] > 0 && (peakCenter < 0 || histogram[pv] > histogram[peakCenter])) {
                peakCenter = pv;
            }
        }
        if (peakCenter < 0) {
            return null;
        }

        // determine width of main peak after smoothing to filter out noise
        int peakRight = peakCenter, peakLeft = peakCenter;
        // Each edge is found by walking out until 25 consecutive bins are at or below 5% of the
        // peak height, then stepping back to just before that run. For example, with a peak of 400
        // at value 1000, the threshold is 20. If the bins stay above it up to 1040, the walk stops
        // at 1064 and steps back to 1040.
        double threshold = histogram[peakCenter] * 0.05;
        int countBelow, smooth = 25; // count for smoothing
        // If no such run is found, peakRight ends at 65536 and peakLeft at -1.
        for (countBelow = 0; peakRight < histogram.length; ++peakRight) {
            if (histogram[peakRight] <= threshold) {
                if (++countBelow >= smooth) {
                    peakRight -= countBelow;
                    break;
                }
            } else {
                countBelow = 0;
            }
        }
        for (countBelow = 0; peakLeft >= 0; --peakLeft) {
            if (histogram[peakLeft] <= threshold) {
                if (++countBelow >= smooth) {
                    peakLeft += countBelow;
                    break;
                }
            } else {
                countBelow = 0;
            }
        }

        // window centered on the main peak, twice as wide as the peak
        int peakWidth = 2 * Math.max(peakRight - peakCenter, peakCenter - peakLeft);
        int windowCenter = peakCenter;
        int windowWidth = 2 * peakWidth;

        return makeWindow(windowCenter, windowWidth);
    }

    /**
     * Rejects NaN, infinite values and a zero width; a negative width is let through.
     */
    private float[] makeWindow(float windowCenter, float windowWidth) {
        if (!Float.isFinite(windowCenter) || !Float.isFinite(windowWidth) || windowWidth == 0) {
            return null;
        }
        return new float[]{windowCenter, windowWidth};
    }

    /**
     * Both caches are cleared before the update is announced, so listeners that reload during the
     * change get images under the new window. All indices are reported as one batched change.
     */
    private synchronized void changedAll() {
        imageDataCache.reinit();
        imageCache.reinit();
        beginChange();
        for (int i = 0; i < frameCount; ++i) {
            nextUpdate(i);
        }
        endChange();
    }

    /**
     * Pads to three digits, so index 5 gives "-frame_005.dcm". Indices of 1000 and above get more
     * digits, which hasSplitFileSuffix still matches.
     */
    private String getSplitFileSuffix(int index) {
        return String.format("-frame_%03d.dcm", index);
    }

    private boolean hasSplitFileSuffix(String name) {
        return name.matches("^.*-frame_[0-9]+\\.dcm$");
    }

    /**
     * Wraps one ImageIO DICOM reader for a single operation and is disposed through
     * try-with-resources. Because of that, every read method sets the input itself.
     */
    private class DicomReader implements Closeable {

        private final ImageReader imageReader;
        private final DicomImageReadParam imageReadParam;

        /**
         * Creating a registered reader can throw, so failures are collected and the next provider
         * is tried. If none succeeds, every error is logged and an IOException is thrown. Only
         * readers using DicomImageReadParam are accepted, and their presentation state is cleared.
         */
        private DicomReader() throws IOException {
            int attempts = 0;
            Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("DICOM");
            ImageReader reader = null;
            List<Throwable> errors = new ArrayList<>();
            while (reader == null && iter.hasNext()) {
                ++attempts;
                try {
                    reader = iter.next();
                } catch (RuntimeException | Error ex) {
                    errors.add(ex);
                }
            }

            imageReader = reader;
            if (imageReader == null) {
                LOG.log(Level.SEVERE, "failed to initialize DICOM image reader in {0} attempts, caught {1} errors (see below)",
                        new Object[]{attempts, errors.size()});
                for (int i = 0; i < errors.size(); ++i) {
                    LOG.log(Level.SEVERE, "error no. " + (i + 1) + " while trying to initialize DICOM image reader", errors.get(i));
                }
                throw new IOException("failed to initialize DICOM image reader");
            }

            ImageReadParam param = imageReader.getDefaultReadParam();
            if (param instanceof DicomImageReadParam) {
                imageReadParam = (DicomImageReadParam) param;
                imageReadParam.setPresentationState(null);
            } else {
                throw new IOException("got unsupported DICOM image reader (does not use DicomImageReadParam)");
            }
        }

        @Override
        public void close() {
            imageReader.dispose();
        }

        /**
         * Reads from the split file when one exists. If that fails, it retries once with the
         * original multiframe file; failures on non-split files are rethrown.
         */
        private BufferedImage getImage(int index, float[] window) throws IOException {
            ImageFile imgFile = getImageFile(index, false);
            try {
                return getImage(imgFile, window);
            } catch (IOException | RuntimeException ex) {
                if (imgFile.isSplitFile) {
                    LOG.log(Level.WARNING, "failed to read frame " + imgFile.index + " from split DICOM file " + imgFile.file
                            + ", falling back to original multiframe file", ex);
                    return getImage(getImageFile(index, true), window);
                }
                throw ex;
            }
        }

        private BufferedImage getImage(ImageFile imgFile, float[] window) throws IOException {
            try (DicomInputStream inputStream = new DicomInputStream(imgFile.file.toFile())) {
                // Bulk data is referenced by URI instead of being read into memory while the
                // header is parsed.
                inputStream.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);

                imageReader.setInput(inputStream);
                // Without a window, 0 is passed for both center and width.
                imageReadParam.setWindowCenter(window != null ? window[0] : 0);
                imageReadParam.setWindowWidth(window != null ? window[1] : 0);
                return imageReader.read(imgFile.index, imageReadParam);
            }
        }

        private Raster getRaster(int index) throws IOException {
            ImageFile imgFile = getImageFile(index, false);
            try {
                return getRaster(imgFile);
            } catch (IOException | RuntimeException ex) {
                if (imgFile.isSplitFile) {
                    LOG.log(Level.WARNING, "failed to read pixels of frame " + imgFile.index + " from split DICOM file " + imgFile.file
                            + ", falling back to original multiframe file", ex);
                    return getRaster(getImageFile(index, true));
                }
                throw ex;
            }
        }

        private Raster getRaster(ImageFile imgFile) throws IOException {
            try (DicomInputStream inputStream = new DicomInputStream(imgFile.file.toFile())) {
                inputStream.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);

                imageReader.setInput(inputStream);
                return imageReader.readRaster(imgFile.index, imageReadParam);
            }
        }

        private int getNumberOfFramesInFirstFile() throws IOException {
            try (DicomInputStream inputStream = new DicomInputStream(dicomImage.getFile(0).toFile())) {
                inputStream.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);

                imageReader.setInput(inputStream);
                // Passing true lets the reader search the whole input to count the frames.
                return imageReader.getNumImages(true);
            }
        }

        /**
         * For example, frame 5 of a multiframe image resolves to (its split file, 0, true) when a
         * non-empty split file exists, and to (file 0, 5, false) otherwise. For multiple files,
         * frame 5 resolves to (file 5, 0, false).
         */
        private ImageFile getImageFile(int index, boolean ignoreSplitFile) {
            if (hasMultiframePixelData && !ignoreSplitFile) {
                Path splitFile = dicomImage.getAdditionalFile(getSplitFileSuffix(index));
                try {
                    if (Files.isRegularFile(splitFile) && Files.size(splitFile) > 0L) {
                        return new ImageFile(splitFile, 0, true);
                    }
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "failed to check split DICOM file " + splitFile, ex);
                }
            }
            if (isMultifileImage) {
                return new ImageFile(dicomImage.getFile(index), 0, false);
            }
            return new ImageFile(dicomImage.getFile(0), index, false);
        }

        /**
         * Pairs a file path with the frame index inside that file, and records whether the file is
         * a split file, which enables the fallback.
         */
        private class ImageFile {

            private final Path file;
            private final int index;
            private final boolean isSplitFile;

            private ImageFile(Path file, int index, boolean isSplitFile) {
                this.file = file;
                this.index = index;
                this.isSplitFile = isSplitFile;
            }
        }
    }
}
