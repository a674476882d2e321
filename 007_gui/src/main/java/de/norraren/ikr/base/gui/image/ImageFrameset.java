/*
 * Presents a series of image files, one file per frame, as an observable JavaFX list of windowed
 * images. Reading a frame goes through loadImageData, which decodes the file with the first
 * obtainable ImageIO reader and applies the current window through WindowedImageCreator. The
 * decoded data is held in a DynamicPrioritizedCache whose comparator ranks indices by their
 * distance from the last frame fetched by get. The WindowedImage wrappers are kept in a WeakCache
 * keyed by index. Changing the window replaces nextWindow, reinitializes both caches and reports
 * every frame as updated, so listeners fetch the frames again with the new window.
 */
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

public class ImageFrameset extends ObservableListBase<WindowedImage> implements ImageFile, WindowableImage, CachedImage {
	/**
	 * Element 0 is the window center and element 1 the width, the same order makeWindow produces.
	 * This array is shared and is never mutated here; loadImageData works on a clone of
	 * nextWindow.
	 */
	private static final int[] DEFAULT_WINDOW = new int[] {128, 256};
	
	private static final int CACHE_FIXED_STRONG_REFERENCE_COUNT = 3;
	private static final int CACHE_DELTA_STRONG_REFERENCE_COUNT = 3;
	
	private static final Logger LOG = Logger.getLogger(ImageFrameset.class.getName());
	
	private final ImageFileFormat imageFileFormat;
	private final int frameCount;
	private final File[] files;
	/**
	 * Index of the last frame that get read successfully, or -1. The comparator below reads it,
	 * and because the binding lists it as a dependency, each change invalidates the binding.
	 */
	private final ReadOnlyIntegerWrapper prevIndex;
	private final DynamicPrioritizedCache<Integer, WindowedImageData<BufferedImage>> imageDataCache;
	private final WeakCache<Integer, WindowedImage> imageCache;
	
	private int[] nextWindow;
	
	public ImageFrameset(final ImageFileFormat imageFileFormat, final File... files) {
		this.imageFileFormat = imageFileFormat;
		this.frameCount = files.length;
		this.files = Arrays.copyOf(files, this.frameCount);
		this.prevIndex = new ReadOnlyIntegerWrapper(-1);
		this.imageDataCache = new DynamicPrioritizedCache<>(
			ImageFrameset.CACHE_FIXED_STRONG_REFERENCE_COUNT,
			ImageFrameset.CACHE_DELTA_STRONG_REFERENCE_COUNT,
			Bindings.createObjectBinding(() -> {
				// Example: with prevIndex 5, indices 4 and 6 compare equal (distance 1), and both
				// rank before 9 (distance 4).
				return (indexA, indexB) -> {
					final int baseIndex = this.prevIndex.get();
					return Integer.compare(Math.abs(indexA - baseIndex), Math.abs(indexB - baseIndex));
				};
			}, new Observable[] {this.prevIndex})
		);
		this.imageCache = new WeakCache<>();
		this.nextWindow = ImageFrameset.DEFAULT_WINDOW;
		
		// The data cache starts disabled; callers turn it on through setCacheEnabled.
		this.imageDataCache.setEnabled(false);
	}
	
	public ImageFrameset(final File... files) {
		this(null, files);
	}
	
	public ImageFrameset(final ImageFileFormat imageFileFormat, final List<? extends File> files) {
		this(imageFileFormat, files.toArray(new File[files.size()]));
	}
	
	public ImageFrameset(final List<? extends File> files) {
		this(null, files);
	}
	
	@Override
	public synchronized WindowedImage get(final int index) {
		if ((index < 0) || (index >= this.frameCount)) {
			throw new IndexOutOfBoundsException("frame index " + index + " is invalid (number of frames: " + this.frameCount + ")");
		}
		
		//update list index (used for prioritized caching)
		final WindowedImageData<BufferedImage> imageData = this.loadImageData(index);
		// A failed read resets the base index to -1, so priorities are then measured from -1 and
		// not from the frame that failed.
		this.prevIndex.set((imageData != null) ? index : -1);
		
		// Returns null when the frame could not be read. Otherwise it reuses this index's wrapper
		// from imageCache or creates one bound to this frameset.
		return (imageData != null) ? this.imageCache.getOrCreate(index, (idx) -> new WindowedImage(imageData, this)) : null;
	}
	
	@Override
	public void preload(final int index) {
		// Out-of-range indices are silently ignored here, whereas get throws for them; preload
		// never changes prevIndex.
		if ((index < 0) || (index >= this.frameCount)) {
			return;
		}
		
		this.loadImageData(index);
	}
	
	/**
	 * Decodes a frame through the data cache. On any IOException or RuntimeException the factory
	 * logs the error and yields null, so callers must handle a null result.
	 */
	private WindowedImageData<BufferedImage> loadImageData(final int index) {
		return this.imageDataCache.getOrCreate(index, (idx) -> {
			//read full dynamic range image data
			try (final FileImageInputStream inputStream = new FileImageInputStream(this.files[index])) {
				final Iterator<ImageReader> iter = ImageIO.getImageReaders(inputStream);
				ImageReader reader = null;
				int attempts = 0;
				final List<Throwable> errors = new ArrayList<>();
				// Takes the first reader the iterator yields without throwing. Failures from next
				// are collected so that all of them can be logged if no reader is obtained.
				while ((reader == null) && iter.hasNext()) {
					attempts += 1;
					try {
						reader = iter.next();
					} catch (final RuntimeException | Error ex) {
						errors.add(ex);
					}
				}
				if (reader == null) {
					ImageFrameset.LOG.log(Level.SEVERE, "failed to initialize image reader in {0} attempts, caught {1} errors (see below)", new Object[] {attempts, errors.size()});
					for (int i = 0 ; i < errors.size() ; i++) {
						ImageFrameset.LOG.log(Level.SEVERE, "error no. " + (i + 1) + " while trying to initialize image reader", errors.get(i));
					}
					throw new IOException("failed to initialize image reader");
				}
				try {
					reader.setInput(inputStream);
					final BufferedImage rawImage = reader.read(0);
					if (rawImage == null) {
						throw new IOException("failed to read raw image (got null)");
					}
					
					//use copy of next window for this image, apply windowed image data
					final int[] window = this.nextWindow.clone();
					return WindowedImageCreator.applyWindow(rawImage, window[0], window[1], true);
				} finally {
					// Releases the reader even when setInput or read throws.
					reader.dispose();
				}
			} catch (final IOException | RuntimeException ex) {
				ImageFrameset.LOG.log(Level.WARNING, "failed to read image frame " + index + " from " + this.files[index], ex);
				return null;
			}
		});
	}
	
	@Override
	public void setCacheEnabled(final boolean enabled) {
		this.imageDataCache.setEnabled(enabled);
	}
	
	@Override
	public boolean isCacheEnabled() {
		return this.imageDataCache.isEnabled();
	}
	
	@Override
	public boolean isInCache(final int index) {
		// An out-of-range index returns false without querying the cache.
		return ((index >= 0) && (index < this.frameCount)) ? this.imageDataCache.contains(index) : false;
	}
	
	@Override
	public int size() {
		return this.frameCount;
	}
	
	@Override
	public ImageFileFormat getImageFileFormat() {
		return this.imageFileFormat;
	}
	
	@Override
	public synchronized void setWindow(final float windowCenter, final float windowWidth) {
		// The new window affects only frames decoded after changedAll has reinitialized the
		// caches.
		this.nextWindow = this.makeWindow(windowCenter, windowWidth);
		this.changedAll();
	}
	
	@Override
	public synchronized void activateAutoWindow() {
		this.nextWindow = ImageFrameset.DEFAULT_WINDOW;
		this.changedAll();
	}
	
	/**
	 * Rounds both values to int. Example: center 40.6 and width 99.5 give {41, 100}. Non-finite
	 * input, or a width that rounds to 0 such as 0.4, falls back to DEFAULT_WINDOW.
	 */
	private int[] makeWindow(final float windowCenter, final float windowWidth) {
		if ((!Float.isFinite(windowCenter)) || (!Float.isFinite(windowWidth))) {
			return ImageFrameset.DEFAULT_WINDOW;
		}
		final int center = Math.round(windowCenter);
		final int width = Math.round(windowWidth);
		if (width == 0) {
			return ImageFrameset.DEFAULT_WINDOW;
		}
		return new int[] {center, width};
	}
	
	private synchronized void changedAll() {
		// Reinitializes both caches so that frames are decoded again with the current nextWindow.
		this.imageDataCache.reinit();
		this.imageCache.reinit();
		
		// Wraps the updates for all indices in one change, so list listeners receive a single
		// change event.
		this.beginChange();
		for (int i = 0 ; i < this.frameCount ; i++) {
			this.nextUpdate(i);
		}
		this.endChange();
	}
}
