package de.norraren.ikr.base.gui.image;

import de.norraren.ikr.base.gui.DynamicPrioritizedCache;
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
 * (Cached) collection of read-only, windowable images.
 * Supports frames of a multi-frame image file and replicates high-level
 * interface from {@link ImageFile} using {@link WindowedImage}.
 */
public class ImageFrameset extends ObservableListBase<WindowedImage> implements ImageFile, WindowableImage, CachedImage {
	/**
	 * Default window.
	 */
	private static final int[] DEFAULT_WINDOW = {128, 256};

	/**
	 * Fixed number of frames hold with strong reference.
	 */
	private static final int CACHE_FIXED_STRONG_REFERENCE_COUNT = 3;

	/**
	 * Dynamic delta of frames hold with strong reference.
	 */
	private static final int CACHE_DELTA_STRONG_REFERENCE_COUNT = 3;

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(ImageFrameset.class.getName());

	/**
	 * Format of this image file set.
	 */
	private final ImageFileFormat imageFileFormat;

	/**
	 * Number of frames/files.
	 */
	private final int frameCount;

	/**
	 * Files.
	 */
	private final File[] files;

	/**
	 * The index of the last accessed image frame, or -1.
	 */
	private final ReadOnlyIntegerWrapper prevIndex;

	/**
	 * Dynamically weighted cache managing the image data for this set of files.
	 */
	private final DynamicPrioritizedCache<Integer, WindowedImageData<BufferedImage>> imageDataCache;

	/**
	 * Determines how images are cached. Uses a {@link WeakCache} for the corresponding
	 * {@link WindowedImage}s, which only wrap the image data held in the data cache,
	 * so images can safely be GCed as soon as they are no longer actively in use.
	 *
	 * Using a WeakCache will prevent multiple instances for concurrent reading attempts
	 * of the same frame.
	 */
	private final WeakCache<Integer, WindowedImage> imageCache;

	/**
	 * Window to be used for future images.
	 */
	private int[] nextWindow;

	/**
	 * Creates new frameset.
	 * @param imageFileFormat Image file format (or null).
	 * @param files Frame files.
	 */
	public ImageFrameset(ImageFileFormat imageFileFormat, File... files) {
		this.imageFileFormat = imageFileFormat;
		this.frameCount = files.length;
		// Copied so that later changes to the caller's array cannot swap frames behind the caches.
		this.files = Arrays.copyOf(files, frameCount);
		this.prevIndex = new ReadOnlyIntegerWrapper(-1);
		// Ranks frame indices by distance to the last accessed frame: with prevIndex 5, frames 4
		// and 6 (distance 1) come before frame 9 (distance 4). The binding observes prevIndex, so
		// the comparator is rebuilt whenever that index changes.
		this.imageDataCache = new DynamicPrioritizedCache<>(
			CACHE_FIXED_STRONG_REFERENCE_COUNT, CACHE_DELTA_STRONG_REFERENCE_COUNT, Bindings.createObjectBinding(
				() -> (indexA, indexB) -> {
					int baseIndex = prevIndex.get();
					return Integer.compare(Math.abs(indexA - baseIndex), Math.abs(indexB - baseIndex));
				},
				new Observable[]{prevIndex}));
		this.imageCache = new WeakCache<>();
		this.nextWindow = DEFAULT_WINDOW;
		// The data cache starts disabled; it is only turned on through setCacheEnabled.
		imageDataCache.setEnabled(false);
	}

	/**
	 * Creates new frame set without known file image file format.
	 * @param files Frame files.
	 */
	public ImageFrameset(File... files) {
		this(null, files);
	}

	/**
	 * Creates new frame set.
	 * @param imageFileFormat Image file format (or null).
	 * @param files Frame files.
	 */
	public ImageFrameset(ImageFileFormat imageFileFormat, List<? extends File> files) {
		this(imageFileFormat, files.toArray(new File[files.size()]));
	}

	/**
	 * Creates new frame set without known file image file format.
	 * @param files Frame files.
	 */
	public ImageFrameset(List<? extends File> files) {
		this(null, files);
	}

	@Override
	public synchronized WindowedImage get(int index) {
		if (index >= 0 && index < frameCount) {
			WindowedImageData<BufferedImage> imageData = loadImageData(index);
			// A failed load resets prevIndex to -1 rather than keeping the previous position.
			prevIndex.set(imageData != null ? index : -1);
			return imageData != null ?
				imageCache.getOrCreate(index, idx -> new WindowedImage(imageData, this)) :
				null;
		} else {
			// Unlike preload, get rejects out-of-range indices with an exception.
			throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + frameCount + ")");
		}
	}

	@Override
	public void preload(int index) {
		if (index >= 0 && index < frameCount) {
			// The result is discarded and prevIndex is left untouched, so preloading never shifts
			// the cache priorities.
			loadImageData(index);
		}
	}

	private WindowedImageData<BufferedImage> loadImageData(int index) {
		return imageDataCache.getOrCreate(index, idx -> {
			try {
				try (FileImageInputStream inputStream = new FileImageInputStream(files[index])) {
					Iterator<ImageReader> iter = ImageIO.getImageReaders(inputStream);
					ImageReader reader = null;
					int attempts = 0;
					List<Throwable> errors = new ArrayList<>();
					// Obtaining a reader from the iterator can itself throw. The loop moves on to
					// the next provider and collects each error for the log.
					while (reader == null && iter.hasNext()) {
						attempts++;
						try {
							reader = iter.next();
						} catch (RuntimeException|Error ex) {
							errors.add(ex);
						}
					}
					if (reader == null) {
						LOG.log(Level.SEVERE, "failed to initialize image reader in {0} attempts, caught {1} errors (see below)",
								new Object[]{attempts, errors.size()});
						for (int i = 0; i < errors.size(); i++) {
							LOG.log(Level.SEVERE, "error no. " + (i + 1) + " while trying to initialize image reader", errors.get(i));
						}
						throw new IOException("failed to initialize image reader");
					}
					final BufferedImage rawImage;
					try {
						reader.setInput(inputStream);
						// Only the first image of each file is read, because every file is one frame.
						rawImage = reader.read(0);
					} finally {
						reader.dispose();
					}
					if (rawImage == null) {
						throw new IOException("failed to read raw image (got null)");
					}
					// The window is taken when the frame is loaded. Frames loaded after setWindow
					// use the new window.
					final int[] window = nextWindow.clone();
					return WindowedImageCreator.applyWindow(rawImage, window[0], window[1], true);
				}
			} catch (IOException|RuntimeException ex) {
				LOG.log(Level.WARNING, "failed to read image frame " + index + " from " + files[index], ex);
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
		// Out-of-range indices answer false without querying the cache.
		return index >= 0 && index < frameCount && imageDataCache.contains(index);
	}

	@Override
	public int size() {
		return frameCount;
	}

	@Override
	public ImageFileFormat getImageFileFormat() {
		return imageFileFormat;
	}

	@Override
	public synchronized void setWindow(float windowCenter, float windowWidth) {
		nextWindow = makeWindow(windowCenter, windowWidth);
		changedAll();
	}

	@Override
	public synchronized void activateAutoWindow() {
		nextWindow = DEFAULT_WINDOW;
		changedAll();
	}

	private int[] makeWindow(float windowCenter, float windowWidth) {
		// Falls back to the default window for NaN or infinite input, or when the width rounds to
		// 0 (for example, 0.4).
		if (Float.isFinite(windowCenter) && Float.isFinite(windowWidth)) {
			int center = Math.round(windowCenter);
			int width = Math.round(windowWidth);
			if (width != 0) {
				return new int[]{center, width};
			}
		}
		return DEFAULT_WINDOW;
	}

	private synchronized void changedAll() {
		// Both caches are reset so that every frame is reloaded with the new window. An update is
		// then reported for every index so that listeners refresh.
		imageDataCache.reinit();
		imageCache.reinit();
		beginChange();
		for (int i = 0; i < frameCount; i++)
			nextUpdate(i);
		endChange();
	}
}
