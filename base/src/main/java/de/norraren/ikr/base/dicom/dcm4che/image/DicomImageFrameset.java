package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.dicom.dcm4che.attributes.MultiframePixelData;
import de.norraren.ikr.base.util.DynamicPrioritizedCache;
import de.norraren.ikr.base.gui.MappedList;
import de.norraren.ikr.base.util.image.CachedImage;
import de.norraren.ikr.base.util.image.ImageFileFormat;
import de.norraren.ikr.base.util.image.PixelImageStack;
import de.norraren.ikr.base.util.image.WindowableImage;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.base.util.image.WindowedImageCreator;
import de.norraren.ikr.base.util.image.WindowedImageData;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.base.util.WeakCache;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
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
 * This class represents a stack of DICOM images.
 * <p>
 * It implements the {@link ObservableList} interface and can therefore be synchronized with UI
 * components.
 * <p>
 * The elements of this list are images that have been read from a {@link DicomImage} and
 * prepared for {@linkplain WindowableImage windowing}.
 * <p>
 * Images are loaded lazily. Sections of the images can be obtained via
 * {@link #getSection(Rectangle)} and {@link #getSection(Shape, Color)}.
 * <p>
 * Loaded images are cached for faster access to adjacent frames. The
 * {@link DynamicPrioritizedCache cache used internally} by this class prefers frames close to the
 * most recently loaded frame.
 * <p>
 * The window center and window width that is set for windowing is part of the cached data. If it is
 * changed, the cache is reinitialized and all frames are reported as changed.
 * The default automatic windowing determines a new window whenever a frame is loaded.
 */
public class DicomImageFrameset extends ObservableListBase<WindowedImage>
    implements WindowableImage, CachedImage, PixelImageStack,
    de.norraren.ikr.base.util.image.ImageFile {

  private static final int CACHE_FIXED_STRONG_REFERENCE_COUNT = 3;
  private static final int CACHE_DELTA_STRONG_REFERENCE_COUNT = 3;
  private static final Logger LOG = Logger.getLogger(DicomImageFrameset.class.getName());

  private final DicomImage dicomImage;
  private final int frameCount;
  private final boolean isMultifileImage;
  private final boolean hasMultiframePixelData;
  private final ReadOnlyIntegerWrapper prevIndex;
  private final BooleanProperty ignoreDicomHeaderForAutoWindow;
  private final DynamicPrioritizedCache<Integer, WindowedImageData<BufferedImage>> imageDataCache;
  /** weakly cached images by frame index */
  private final WeakCache<Integer, WindowedImage> imageCache;
  private final WeakCache<Integer, DicomImagePixels> pixelsCache;
  private volatile float[] nextWindow;

  /**
   * Initializes a new instance.
   * 
   * @param dicomImage the image from which frames are read
   * @throws IOException if {@code dicomImage} does not contain the expected files or a DICOM file
   *         cannot be read correctly
   * @throws NullPointerException if {@code dicomImage} is {@code null}
   */
  public DicomImageFrameset(DicomImage dicomImage) throws IOException {
    super();
    this.dicomImage = Objects.requireNonNull(dicomImage, "dicomImage must not be null");

    final int numberOfFiles = dicomImage.getFileCount();
    if (numberOfFiles > 1) {
      // multi-file legacy multiframe image
      frameCount = numberOfFiles;
    } else {
      // This runs after dicomImage is assigned, because the inner reader reads the first file
      // through that field.
      try (final DicomReader reader = new DicomReader();) {
        // multiframe image or single-frame image
        frameCount = reader.getNumberOfFramesInFirstFile();
      }
    }

    this.isMultifileImage = numberOfFiles > 1;
    // Only a single file holding more than one frame counts as multiframe pixel data; split files
    // and the split-file fallback apply only then.
    this.hasMultiframePixelData = numberOfFiles == 1 && frameCount > 1;

    prevIndex = new ReadOnlyIntegerWrapper(-1);
    ignoreDicomHeaderForAutoWindow = new SimpleBooleanProperty(false);
    // With a fixed window the header flag is not consulted, so only auto-windowing mode needs the
    // caches rebuilt and all frames reported.
    ignoreDicomHeaderForAutoWindow.addListener((obsVal, oldVal, newVal) -> {
      if (nextWindow == null) {
        changedAll();
      }
    });
    // The comparator binding depends on prevIndex, so prevIndex must be created first.
    imageDataCache = new DynamicPrioritizedCache<>(CACHE_FIXED_STRONG_REFERENCE_COUNT,
        CACHE_DELTA_STRONG_REFERENCE_COUNT,
        Bindings.createObjectBinding(() -> (indexA, indexB) -> {
          // Frames closer to the last successfully loaded index rank first. With prevIndex 10,
          // frame 8 (distance 2) ranks before frame 13 (distance 3). While prevIndex is -1, lower
          // indices always rank first.
          final int baseIndex = prevIndex.get();
          return Integer.compare(Math.abs(indexA - baseIndex), Math.abs(indexB - baseIndex));
        }, prevIndex));
    // Caching starts disabled; callers turn it on with setCacheEnabled.
    imageDataCache.setEnabled(false);
    imageCache = new WeakCache<>();
    pixelsCache = new WeakCache<>();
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
      throw new IndexOutOfBoundsException(
          "frame index " + index + " is invalid (number of frames: " + frameCount + ")");
    }

    final WindowedImageData<BufferedImage> imageData = loadImageData(index);
    // A failed load resets the cache priority base to -1 rather than centering it on an unreadable
    // frame.
    prevIndex.set(imageData != null ? index : -1);
    return imageData != null
        ? imageCache.getOrCreate(index, idx -> new WindowedImage(imageData, this))
        : null;
  }

  /**
   * Gets the specified frame as a raw {@link BufferedImage}.
   * 
   * @param index the index of the frame to load
   * @return the loaded frame data
   * @throws IndexOutOfBoundsException if {@code index} is negative or not less than the number of
   *         frames in the collection
   * @throws IOException if loading the frame data fails
   */
  public BufferedImage getBufferedImage(int index) throws IndexOutOfBoundsException, IOException {
    if (index < 0 || index >= frameCount) {
      throw new IndexOutOfBoundsException(
          "frame index " + index + " is invalid (number of frames: " + frameCount + ")");
    }

    final WindowedImageData<BufferedImage> imageData = loadImageData(index);
    final BufferedImage image = imageData != null ? imageData.getSource() : null;
    if (image == null) {
      throw new IOException("failed to load frame " + index);
    }
    return image;
  }

  public void preload(int index) {
    // Unlike get(), out-of-range indices are silently ignored here.
    if (index < 0 || index >= frameCount) {
      return;
    }

    loadImageData(index);
  }

  private WindowedImageData<BufferedImage> loadImageData(int index) {
    return imageDataCache.getOrCreate(index, idx -> {
      try (final DicomReader reader = new DicomReader();) {
        // The fixed window is cloned so each cached frame keeps its own array. A null window means
        // no window was found; the frame is then marked with NaN center and width.
        final float[] fixedWindow = nextWindow;
        final float[] window = fixedWindow != null ? fixedWindow.clone() : autoWindow(index);
        return WindowedImageCreator.usePrewindowed(reader.getImage(index, window),
            window != null ? window[0] : Float.NaN, window != null ? window[1] : Float.NaN, true);
      } catch (RuntimeException | IOException ex) {
        LOG.log(Level.WARNING, "failed to read frame " + index + " from " + dicomImage, ex);
        return null;
      }
    });
  }

  public void setCacheEnabled(boolean enabled) {
    imageDataCache.setEnabled(enabled);
  }

  public boolean isCacheEnabled() {
    return imageDataCache.isEnabled();
  }

  public boolean isInCache(int index) {
    // Out-of-range indices report false without consulting the cache.
    return index >= 0 && index < frameCount && imageDataCache.contains(index);
  }

  @Override
  public DicomImagePixels getPixels(int index) throws IOException, IndexOutOfBoundsException {
    if (index < 0 || index >= frameCount) {
      throw new IndexOutOfBoundsException(
          "frame index " + index + " is invalid (number of frames: " + frameCount + ")");
    }

    final DicomImagePixels pixels = pixelsCache.getOrCreate(index, idx -> {
      try (final DicomReader reader = new DicomReader();) {
        return new DicomImagePixels(reader.getRaster(idx));
      } catch (IOException | UnsupportedImageRasterException | RuntimeException ex) {
        LOG.log(Level.WARNING, "failed to read pixels of frame " + idx + " from " + dicomImage, ex);
        return null;
      }
    });
    // This also triggers when an earlier read failure was cached as null for this index.
    if (pixels == null) {
      throw new IOException("failed to load pixels of frame " + index);
    }
    return pixels;
  }

  public ObservableList<WindowedImage> getSection(Rectangle roi) {
    // The Rectangle is captured, not copied; changing it later changes the sections of elements
    // mapped after that.
    return new MappedList<>(this, image -> new WindowedImage(image, roi.x, roi.y, roi.width,
        roi.height));
  }

  public ObservableList<WindowedImage> getSection(Shape roi, Color bgColor) {
    return new MappedList<>(this, image -> {
      final Rectangle bounds = roi.getBounds();
      final WindowedImage section = new WindowedImage(image, bounds.x, bounds.y,
          bounds.width, bounds.height);
      final PixelWriter writer = section.getPixelWriter();
      for (int x = 0; x < bounds.width; ++x) {
        for (int y = 0; y < bounds.height; ++y) {
          // Section coordinates are relative to the bounds origin, while the shape is tested in
          // frame coordinates. Pixels inside the bounds but outside the shape get bgColor.
          if (!roi.contains(bounds.x + x, bounds.y + y)) {
            writer.setColor(x, y, bgColor);
          }
        }
      }
      return section;
    });
  }

  /**
   * Sets a fixed window for frames loaded from now on, reinitializes the caches and reports all
   * frames as changed.
   */
  public synchronized void setWindow(float windowCenter, float windowWidth) {
    nextWindow = makeWindow(windowCenter, windowWidth);
    changedAll();
  }

  /**
   * Activates automatic windowing for frames loaded from now on, reinitializes the caches and
   * reports all frames as changed.
   */
  public synchronized void activateAutoWindow() {
    nextWindow = null;
    changedAll();
  }

  /**
   * Determines whether automatic windowing ignores the DICOM header and only uses the image data to
   * initialize the window/level settings.
   * 
   * @see #ignoreDicomHeaderForAutoWindowProperty
   */
  public boolean isIgnoreDicomHeaderForAutoWindow() {
    return ignoreDicomHeaderForAutoWindow.get();
  }

  /**
   * Determines whether automatic windowing ignores the DICOM header and only uses the image data to
   * initialize the window/level settings.
   * 
   * @see #ignoreDicomHeaderForAutoWindowProperty
   */
  public void setIgnoreDicomHeaderForAutoWindow(boolean ignoreDicomHeaderForAutoWindow) {
    this.ignoreDicomHeaderForAutoWindow.set(ignoreDicomHeaderForAutoWindow);
  }

  /**
   * This property determines whether automatic windowing ignores the DICOM header and only uses the
   * image data to initialize the window/level settings.
   * <p>
   * By default, automatic windowing first tries to get the values of "WindowCenter" and
   * "WindowWidth" from the DICOM header. Only if that fails (or if the header does not contain
   * these elements), the image data is used to determine the window values.
   * <p>
   * If a new value is set, this only affects images that are loaded after that without using a
   * {@linkplain #setWindow(float, float) fixed} window/level setting.
   * 
   * @see #setIgnoreDicomHeaderForAutoWindow(boolean)
   */
  public BooleanProperty ignoreDicomHeaderForAutoWindowProperty() {
    return ignoreDicomHeaderForAutoWindow;
  }

  public boolean isMultifileImage() {
    return isMultifileImage;
  }

  public boolean hasMultiframePixelData() {
    return hasMultiframePixelData;
  }

  public boolean hasSplitFileset() {
    if (hasMultiframePixelData) {
      try {
        /* check if all split files that should be present are actually there and non-empty */
        for (int idx = 0; idx < frameCount; ++idx) {
          if (!FileSystemHelper.isNonEmptyRegularFile(
              dicomImage.getAdditionalFile(getSplitFileSuffix(idx)))) {
            return false;
          }
        }
        /* additional split files beyond the frame count are not checked */
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    /* only images with multiframe pixel data can have a split fileset */
    return false;
  }

  /**
   * Tries to initialize the split file versions of each frame.
   * <p>
   * If creating these split files fails, the exception is caught and logged and all split files are
   * removed to clean up after partial changes.
   */
  public void tryToInitSplitFiles() {
    try {
      initSplitFiles();
    } catch (IOException | RuntimeException ex) {
      LOG.log(Level.WARNING, "failed to initialize split files for " + dicomImage, ex);
      try {
        // Cleanup removes every split file, including ones that may already have been written.
        removeSplitFiles();
      } catch (IOException | RuntimeException ex2) {
        LOG.log(Level.WARNING,
            "failed to clean up after unsuccessful initialization of split files for "
                + dicomImage,
            ex2);
      }
    }
  }

  /**
   * Initializes the split file versions of each frame.
   * <p>
   * If a complete split fileset is already present, nothing is done. Otherwise existing split files
   * are removed before the split files are created.
   * <p>
   * If this method fails with an exception, it is possible that the files have been modified. Use
   * {@link #removeSplitFiles()} to make sure that no "damaged" files are present.
   * 
   * @throws IOException if initializing the split file set fails for some reason
   */
  public void initSplitFiles() throws IOException {
    if (hasMultiframePixelData && !hasSplitFileset()) {
      // Leftover files from an incomplete set are removed first so old and new frame files cannot
      // mix.
      removeSplitFiles();
      LOG.log(Level.INFO, "Creating split version of multiframe image {0}", dicomImage);
      // The source file argument is ignored; each frame index maps to its own suffixed file next
      // to the image.
      MultiframePixelData.split(dicomImage.getFile(0), (file, idx) -> dicomImage.getAdditionalFile(
          getSplitFileSuffix(idx)), true);
    }
  }

  public void removeSplitFiles() throws IOException {
    if (hasMultiframePixelData) {
      final File baseDir = dicomImage.getBaseDir();
      final String baseFilename = dicomImage.getBaseFilename();
      if (baseDir != null && baseFilename != null) {
        final File[] splitFiles = baseDir.listFiles((dir, name) -> name.startsWith(baseFilename)
            && hasSplitFileSuffix(name));
        if (splitFiles != null && splitFiles.length > 0) {
          LOG.log(Level.INFO, "Removing {0} split files of multiframe image {1}",
              new Object[]{splitFiles.length, dicomImage});
          FileSystemHelper.deleteIfExists(splitFiles);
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

  private float[] autoWindow(int index) {
    float[] window = null;

    try {
      // A multi-file image has one header per frame file. Otherwise the single header is searched
      // from most to least specific: the per-frame VOI LUT, the shared functional group, then the
      // top-level elements.
      final Attributes imgAttrs = dicomImage.getAttributes(isMultifileImage ? index : 0);
      if (!isMultifileImage) {
        if (window == null) {
          final Attributes frameAttrs = imgAttrs.getNestedDataset(Tag.PerFrameFunctionalGroupsSequence,
              index);
          if (frameAttrs != null) {
            final Attributes voiAttrs = frameAttrs.getNestedDataset(Tag.FrameVOILUTSequence);
            window = autoWindowFromAttrs(voiAttrs);
          }
        }
        if (window == null) {
          final Attributes sharedAttrs = imgAttrs.getNestedDataset(
              Tag.SharedFunctionalGroupsSequence);
          if (sharedAttrs != null) {
            final Attributes voiAttrs = sharedAttrs.getNestedDataset(Tag.FrameVOILUTSequence);
            window = autoWindowFromAttrs(voiAttrs);
          }
        }
      }
      if (window == null) {
        window = autoWindowFromAttrs(imgAttrs);
      }
    } catch (RuntimeException ex) {
      LOG.log(Level.WARNING, "failed to determine auto window/level values for frame " + index
          + " from DICOM header of " + dicomImage, ex);
    }

    // The histogram is only a fallback when no header window was found or the header is ignored.
    try {
      if (window == null) {
        window = autoWindowFromHistogram(index);
      }
    } catch (IOException | UnsupportedImageRasterException | RuntimeException ex) {
      LOG.log(Level.WARNING,
          "failed to determine auto window/level values for frame " + index
              + " from pixel value histogram of " + dicomImage,
          ex);
    }

    return window;
  }

  private float[] autoWindowFromAttrs(Attributes attrs) {
    // With the flag set, every header lookup yields null, so autoWindow always falls through to
    // the histogram.
    if (isIgnoreDicomHeaderForAutoWindow()) {
      return null;
    }

    if (attrs != null) {
      final float[] wcs = attrs.getFloats(Tag.WindowCenter);
      final float[] wws = attrs.getFloats(Tag.WindowWidth);
      if (wcs != null && wws != null && wcs.length > 0 && wws.length > 0) {
        // Only the first of possibly several window values is used.
        return makeWindow(wcs[0], wws[0]);
      }
    }

    return null;
  }

  private float[] autoWindowFromHistogram(int index) throws IOException,
      UnsupportedImageRasterException {
    /* window is derived from the main peak of the pixel value histogram */
    final int[] histogram = new int[1 << Short.SIZE];
    final DicomImagePixels pixels = getPixels(index);
    final Rectangle bounds = pixels.getBounds();

    for (int x = bounds.x; x < bounds.x + bounds.width; ++x) {
      for (int y = bounds.y; y < bounds.y + bounds.height; ++y) {
        final int pv = pixels.get(x, y);
        ++histogram[pv];
      }
    }

    // Only the single lowest and single highest occurring value are cleared. An image with at most
    // two distinct values is left empty, and no window results.
    for (int pv = 0; pv < histogram.length; ++pv) {
      if (histogram[pv] > 0) {
        /* exclude minimal pixel value from analysis */
        histogram[pv] = 0;
        break;
      }
    }
    for (int pv = histogram.length - 1; pv >= 0; --pv) {
      if (histogram[pv] > 0) {
        /* exclude maximal pixel value from analysis */
        histogram[pv] = 0;
        break;
      }
    }

    int peakCenter = -1;
    for (int pv = 0; pv < histogram.length; ++pv) {
      // The strict comparison makes the lowest pixel value win among equal peak counts.
      if (histogram[pv] > 0 && (peakCenter < 0 || histogram[pv] > histogram[peakCenter])) {
        peakCenter = pv;
      }
    }

    if (peakCenter < 0) {
      return null;
    }

    int peakRight = peakCenter;
    int peakLeft = peakCenter;
    // A peak edge is where 25 consecutive bins are at or below 5 % of the peak count.
    final double threshold = histogram[peakCenter] * 0.05;
    int smooth = 25;

    for (int countBelow = 0; peakRight < histogram.length; ++peakRight) {
      if (histogram[peakRight] <= threshold) {
        ++countBelow;
        if (countBelow >= smooth) {
          // This steps back to the last bin above the threshold. With a peak at 1000 and bins
          // 1040..1064 below the threshold, the loop stops at 1064 and peakRight becomes 1039. If
          // the end is reached first, peakRight stays at 65536.
          peakRight -= countBelow;
          break;
        }
      } else {
        countBelow = 0;
      }
    }

    for (int countBelow = 0; peakLeft >= 0; --peakLeft) {
      if (histogram[peakLeft] <= threshold) {
        ++countBelow;
        if (countBelow >= smooth) {
          // Mirrors the right edge. With bins 960 down to 936 below the threshold, peakLeft
          // becomes 961. It stays at -1 if the start is reached first.
          peakLeft += countBelow;
          break;
        }
      } else {
        countBelow = 0;
      }
    }

    // The width is four times the larger half-width of the peak. Edges 961 and 1039 around center
    // 1000 give half-width 39, peakWidth 78 and window width 156.
    final int peakWidth = 2 * Math.max(peakRight - peakCenter, peakCenter - peakLeft);
    final int windowCenter = peakCenter;
    final int windowWidth = 2 * peakWidth;
    return makeWindow(windowCenter, windowWidth);
  }

  private float[] makeWindow(float windowCenter, float windowWidth) {
    // NaN, infinite or zero width gives null. For setWindow this means falling back to automatic
    // windowing.
    if (!Float.isFinite(windowCenter) || !Float.isFinite(windowWidth) || windowWidth == 0) {
      return null;
    }
    return new float[]{windowCenter, windowWidth};
  }

  private synchronized void changedAll() {
    // Caches are reset before the change is fired, so listeners that re-read frames get data made
    // with the new window. Raw pixels do not depend on the window and stay cached.
    imageDataCache.reinit();
    imageCache.reinit();
    beginChange();
    for (int i = 0; i < frameCount; ++i) {
      nextUpdate(i);
    }
    endChange();
  }

  private String getSplitFileSuffix(int index) {
    // Index 7 gives "-frame_007.dcm" and 1234 gives "-frame_1234.dcm". hasSplitFileSuffix accepts
    // any digit count, so both are matched on removal.
    return String.format("-frame_%03d.dcm", index);
  }

  private boolean hasSplitFileSuffix(String name) {
    return name.matches("^.*-frame_[0-9]+\\.dcm$");
  }

  /**
   * Reads frames and frame information from the files of the DICOM image.
   */
  private class DicomReader implements Closeable {

    private final ImageReader imageReader;
    private final DicomImageReadParam imageReadParam;

    /**
     * A file together with the index of the frame within that file.
     */
    private class ImageFile {
      private final File file;
      private final int index;
      private final boolean isSplitFile;

      private ImageFile(File file, int index, boolean isSplitFile) {
        this.file = file;
        this.index = index;
        this.isSplitFile = isSplitFile;
      }
    }

    private DicomReader() throws IOException {
      final Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("DICOM");
      ImageReader reader = null;
      int attempts = 0;
      final List<Throwable> errors = new ArrayList<>();

      // Readers whose creation fails are skipped. The collected errors are only logged when no
      // reader could be obtained at all.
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
        LOG.log(Level.SEVERE,
            "failed to initialize DICOM image reader in {0} attempts, caught {1} errors (see below)",
            new Object[]{attempts, errors.size()});
        for (int i = 0; i < errors.size(); ++i) {
          LOG.log(Level.SEVERE, "error no. " + (i + 1)
              + " while trying to initialize DICOM image reader", errors.get(i));
        }
        throw new IOException("failed to initialize DICOM image reader");
      }

      final ImageReadParam param = imageReader.getDefaultReadParam();
      if (param instanceof DicomImageReadParam) {
        imageReadParam = (DicomImageReadParam) param;
        // No presentation state is applied, so only the window set per read affects the output.
        imageReadParam.setPresentationState(null);
      } else {
        throw new IOException("got unsupported DICOM image reader (does not use DicomImageReadParam)");
      }
    }

    @Override
    public void close() {
      // Each load creates and disposes its own reader, so reader state is never shared between
      // calls.
      imageReader.dispose();
    }

    private BufferedImage getImage(int index, float[] window) throws IOException {
      ImageFile imgFile = getImageFile(index, false);
      try {
        return getImage(imgFile, window);
      } catch (IOException | RuntimeException ex) {
        // Only a split file has an original to fall back to. Other failures are rethrown
        // unchanged.
        if (imgFile.isSplitFile) {
          LOG.log(Level.WARNING, "failed to read frame " + imgFile.index
              + " from split DICOM file " + imgFile.file
              + ", falling back to original multiframe file", ex);
          imgFile = getImageFile(index, true); /* use original file */
          return getImage(imgFile, window);
        } else {
          throw ex;
        }
      }
    }

    private BufferedImage getImage(ImageFile imgFile, float[] window) throws IOException {
      try (final DicomInputStream inputStream = new DicomInputStream(imgFile.file);) {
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
          LOG.log(Level.WARNING, "failed to read pixels of frame " + imgFile.index
              + " from split DICOM file " + imgFile.file
              + ", falling back to original multiframe file", ex);
          imgFile = getImageFile(index, true); /* use original file */
          return getRaster(imgFile);
        } else {
          throw ex;
        }
      }
    }

    private Raster getRaster(ImageFile imgFile) throws IOException {
      try (final DicomInputStream inputStream = new DicomInputStream(imgFile.file);) {
        imageReader.setInput(inputStream);
        return imageReader.readRaster(imgFile.index, imageReadParam);
      }
    }

    /**
     * Auxiliary method to determine the number of frames in the first file of the DICOM image.
     */
    private int getNumberOfFramesInFirstFile() throws IOException {
      try (final DicomInputStream inputStream = new DicomInputStream(dicomImage.getFile(0));) {
        imageReader.setInput(inputStream);
        return imageReader.getNumImages(true);
      }
    }

    private ImageFile getImageFile(int index, boolean ignoreSplitFile) {
      if (hasMultiframePixelData && !ignoreSplitFile) {
        final File splitFile = dicomImage.getAdditionalFile(getSplitFileSuffix(index));
        try {
          if (FileSystemHelper.isNonEmptyRegularFile(splitFile)) {
            // A split file holds exactly one frame, so the frame index inside it is always 0.
            return new ImageFile(splitFile, 0, true);
          }
        } catch (IOException ex) {
          LOG.log(Level.WARNING, "failed to check split DICOM file " + splitFile, ex);
        }
      }

      if (isMultifileImage) {
        // In a multi-file image the frame index selects the file, and each file holds one frame.
        return new ImageFile(dicomImage.getFile(index), 0, false);
      } else {
        // Otherwise all frames come from the first file, addressed by frame index.
        return new ImageFile(dicomImage.getFile(0), index, false);
      }
    }
  }

}
