package de.norraren.ikr.base.util.image;

import de.norraren.ikr.base.util.DynamicPrioritizedCache;
import de.norraren.ikr.base.util.WeakCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.collections.ObservableListBase;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * An image frameset represents a set of images saved as multiple files.
 * Image data is only loaded from files when they are requested.
 */
public class ImageFrameset extends ObservableListBase<WindowedImage> implements ImageFile, WindowableImage, CachedImage {

    /**
     * The layout is {level, width}, the same as makeWindow() returns. This shared array is handed
     * out as is, so it must never be written to.
     */
    private static final int[] DEFAULT_WINDOW = {128, 256};
    /**
     * These two counts are passed as the strong-reference settings of the data cache.
     */
    private static final int CACHE_FIXED_STRONG_REFERENCE_COUNT = 3;
    private static final int CACHE_DELTA_STRONG_REFERENCE_COUNT = 3;
    private static final Logger LOG = Logger.getLogger(ImageFrameset.class.getName());

    /**
     * Image file format of the image frameset.
     */
    private final ImageFileFormat imageFileFormat;

    /**
     * Number of frames in this object.
     */
    private final int frameCount;

    /**
     * Array of image files ordered by frame index.
     */
    private final File[] files;

    /**
     * Read-only reference to previously selected frame index.
     * Can also contain -1, i.e. none.
     */
    private final ReadOnlyIntegerWrapper prevIndex;

    /**
     * A WindowedImageData<BufferedImage> cache, prioritized by the distance
     * to the previously selected frame index.
     * Used to temporarily keep image data in memory when it is no longer needed.
     */
    private final DynamicPrioritizedCache<Integer, WindowedImageData<BufferedImage>> imageDataCache;

    /**
     * A WindowedImage WeakCache.
     * Used to remember last used <code>WindowedImage</code> instances for quick
     * access.
     * 
     * The cache is only populated by <code>get()</code>.
     */
    private final WeakCache<Integer, WindowedImage> imageCache;

    /**
     * Requested window parameters for the next read image.
     * @see #makeWindow(float, float)
     */
    private int[] nextWindow;

    /**
     * Create an image frameset from the given array.
     */
    public ImageFrameset(ImageFileFormat imageFileFormat, File... files) {
        this.imageFileFormat = imageFileFormat;
        this.frameCount = files.length;
        // The array is copied, so later changes to the caller's array do not reorder or replace
        // frames.
        this.files = Arrays.copyOf(files, frameCount);
        this.prevIndex = new ReadOnlyIntegerWrapper(-1);
        // The comparator binding is invalidated whenever prevIndex changes, so priorities follow
        // the last frame read by get(). With prevIndex 10, frames 9 and 11 rank equally, ahead of
        // frame 13.
        this.imageDataCache = new DynamicPrioritizedCache<>(CACHE_FIXED_STRONG_REFERENCE_COUNT, CACHE_DELTA_STRONG_REFERENCE_COUNT, Bindings.createObjectBinding(() -> {
            return (indexA, indexB) -> {
                // With prevIndex -1, distances favour low indices; for example, frame 0 has
                // distance 1.
                int d = prevIndex.get();
                return Integer.compare(Math.abs(indexA - d), Math.abs(indexB - d));
            };
        }, new Observable[] { prevIndex }));
        this.imageCache = new WeakCache<>();
        this.nextWindow = DEFAULT_WINDOW;
        // The data cache starts disabled until setCacheEnabled(true) is called.
        imageDataCache.setEnabled(false);
    }

    /**
     * Create an image frameset from the given array.
     */
    public ImageFrameset(File... files) {
        this(null, files);
    }

    /**
     * Create an image frameset from the given list.
     */
    public ImageFrameset(ImageFileFormat imageFileFormat, List<? extends File> files) {
        // Frame order follows the list order.
        this(imageFileFormat, files.toArray(new File[files.size()]));
    }

    /**
     * Create an image frameset from the given list.
     */
    public ImageFrameset(List<? extends File> files) {
        this(null, files);
    }

    /**
     * Reads a frame from the image frameset.
     * The parameters for the frame windowing are used as read from the last call
     * of <code>setWindow()</code> or <code>activateAutoWindow()</code>.
     * 
     * If the frame could not be read, <code>null</code> is returned.
     * 
     * @param index index of the frame
     * @return retrieved frame
     * @throws IndexOutOfBoundsException if the index is not valid
     */
    @Override
    public synchronized WindowedImage get(int index) {
        if (index < 0 || index >= frameCount) {
            // index out of bounds
            throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + frameCount + ")");
        }
        // load the image data
        WindowedImageData<BufferedImage> imageData = loadImageData(index);
        // update prevIndex
        prevIndex.set(imageData != null ? index : -1);
        // get the windowed image
        return imageData != null ? imageCache.getOrCreate(index, i ->
            new WindowedImage(imageData, this)
        ) : null;
    }

    /**
     * Preloads a frame into the cache.
     * Invalid indices are ignored.
     * @param index frame to be preloaded
     */
    @Override
    public void preload(int index) {
        if (index >= 0 && index < frameCount) {
            // This path does not touch prevIndex, so preloading never shifts the cache priorities.
            loadImageData(index);
        }
    }

    /**
     * Requests image data from cache, instantiating it if necessary.
     * On error, <code>null</code> is returned and an error message is logged.
     * 
     * @param index index of the frame
     * @return windowed image data, or <code>null</code> if none could be retrieved 
     */
    private WindowedImageData<BufferedImage> loadImageData(int index) {
        return imageDataCache.getOrCreate(index, i -> {
            try (FileImageInputStream inputStream = new FileImageInputStream(files[index])) {
                // create a reader
                Iterator<ImageReader> iter = ImageIO.getImageReaders(inputStream);
                ImageReader reader = null;
                int attemptCount = 0;
                List<Throwable> caughtExceptions = new ArrayList<>();
                // Providers can fail while being created. Each failure is collected and the next
                // reader is tried.
                while (reader == null && iter.hasNext()) {
                    attemptCount++;
                    try {
                        // try to get reader from iterator
                        reader = iter.next();
                    } catch (Error | RuntimeException ex) {
                        caughtExceptions.add(ex);
                    }
                }
                if (reader == null) {
                    LOG.log(Level.SEVERE, "failed to initialize image reader in {0} attempts, caught {1} errors (see below)",
                        new Object[] { attemptCount, caughtExceptions.size() });
                    for (int i2 = 0; i2 < caughtExceptions.size(); i2++) {
                        LOG.log(Level.SEVERE, "error no. " + (i2 + 1) + " while trying to initialize image reader", caughtExceptions.get(i2));
                    }
                    // This exception is caught below, so the caller sees null and a warning
                    // instead of an exception.
                    throw new IOException("failed to initialize image reader");
                }
                // read the first image in the file
                BufferedImage rawImage;
                try {
                    reader.setInput(inputStream);
                    // Only the first image in each file becomes a frame.
                    rawImage = reader.read(0);
                } finally {
                    reader.dispose();
                }
                if (rawImage == null) {
                    throw new IOException("failed to read raw image (got null)");
                }
                // create windowed image data and return it
                int[] w = nextWindow.clone();
                return WindowedImageCreator.applyWindow(rawImage, w[0], w[1], true);
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "failed to read image frame " + index + " from " + files[index], ex);
            }
            // nothing has been loaded
            return null;
        });
    }

    /**
     * Enables/disables the frame cache.
     * 
     * @param enabled new enable state
     */
    @Override
    public void setCacheEnabled(boolean enabled) {
        imageDataCache.setEnabled(enabled);
    }

    /**
     * Checks whether the frame cache is enabled or disabled.
     * @return cache enable state
     */
    @Override
    public boolean isCacheEnabled() {
        return imageDataCache.isEnabled();
    }

    /**
     * Checks if the specified frame is currently present in the cache.
     * 
     * @param index frame to be checked
     * @return whether the frame is in the cache
     */
    @Override
    public boolean isInCache(int index) {
        if (index < 0 || index >= frameCount) {
            // index out of bounds
            return false;
        } else {
            // check if the frame is in the cache
            return imageDataCache.contains(index);
        }
    }

    /**
     * Gets the number of frames in this object.
     * @return the number of frames
     */
    @Override
    public int size() {
        return frameCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageFileFormat getImageFileFormat() {
        return imageFileFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setWindow(float level, float width) {
        nextWindow = makeWindow(level, width);
        // The caches are cleared, so frames are re-read with the new window on the next get().
        changedAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void activateAutoWindow() {
        nextWindow = DEFAULT_WINDOW;
        changedAll();
    }

    /**
     * Rounds both window parameters to result in the window which will
     * effectively be returned by <code>setWindow()</code>.
     * In the special case of <code>NaN</code> or <code>Infinity</code>,
     * <code>DEFAULT_WINDOW</code> is returned.
     * 
     * @param level level as specified (can be <code>NaN</code> or <code>Infinity</code>)
     * @param width width as specified (can be <code>NaN</code> or <code>Infinity</code>)
     * @return rounded window (only width = 0 is invalid)
     */
    private int[] makeWindow(float level, float width) {
        // validate parameters
        if (!Float.isFinite(width) || !Float.isFinite(level)) {
            // set default window
            return DEFAULT_WINDOW;
        }
        // round
        int ri_level = Math.round(level);
        // For example, level 39.6 and width 399.5 round to {40, 400}. A width of 0.4 rounds to 0
        // and falls back to DEFAULT_WINDOW. A negative width is kept.
        int ri_width = Math.round(width);
        // or default window if the width is 0
        return ri_width != 0 ? new int[] {ri_level, ri_width} : DEFAULT_WINDOW;
    }

    /**
     * Notifies the list listeners that all elements have changed.
     */
    private synchronized void changedAll() {
        // clear the caches
        imageDataCache.reinit();
        // Both caches are cleared before listeners are notified, so any get() issued by a listener
        // reloads data. All frames are reported as updated in a single change.
        imageCache.reinit();
        // notify all
        beginChange();
        for (int i = 0; i < frameCount; i++) {
            nextUpdate(i);
        }
        endChange();
    }

}
