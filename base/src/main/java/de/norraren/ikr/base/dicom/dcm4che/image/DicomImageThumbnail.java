/*
 * Exposes a DICOM image's thumbnail as a read-only JavaFX property whose value is built lazily in
 * the background. Each get() while the value is null queues create() on a pool shared by all
 * instances and returns the current value at once. create() first reuses a cached JPEG beside the
 * image, unless FileSystemHelper finds it obsolete. Failing that, it scales the first frame, saves
 * the result as that JPEG and converts it to a JavaFX image. creationLock lets one build per
 * instance run at a time, while thumbnailFileLock orders every access to the cache file between
 * builds and deleteFile(). Listeners learn of a new value through a change event posted to the FX
 * thread.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.util.image.ImageUtils;
import de.norraren.ikr.base.util.FileSystemHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectPropertyBase;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

public class DicomImageThumbnail extends ReadOnlyObjectPropertyBase<Image>
{
  private static final int THUMBNAIL_HEIGHT = 100;
  /**
   * Shared by every instance, so at most as many thumbnails are built at once as the runtime
   * reports processors; further tasks wait in the pool's queue.
   */
  private static final ExecutorService CREATION_EXECUTOR_SERVICE = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  private static final Logger LOG = Logger.getLogger(DicomImageThumbnail.class.getName());
  
  private final DicomImage dicomImage;
  private final ReentrantLock creationLock;
  private final ReentrantLock thumbnailFileLock;
  
  /**
   * Null until a build succeeds; once set it is never reset, so get() stops queueing builds from
   * then on.
   */
  private Image thumbnailImage;
  /**
   * Cache file derived from the image with the suffix "-thumb.jpg". It becomes null after
   * deleteFile(), after which builds still run but neither load nor save a file.
   */
  private File thumbnailFile;
  
  public DicomImageThumbnail(DicomImage dicomImage)
  {
    this.dicomImage = dicomImage;
    this.creationLock = new ReentrantLock();
    this.thumbnailFileLock = new ReentrantLock();
    this.thumbnailImage = null;
    this.thumbnailFile = (dicomImage != null)? dicomImage.getAdditionalFile("-thumb.jpg"): null;
  }

  /**
   * With no image, get() never queues a build and always returns null.
   */
  public static DicomImageThumbnail createEmpty()
  {
    return new DicomImageThumbnail(null);
  }

  @Override
  public Image get()
  {
    // Repeated calls before the first build ends queue more tasks; tryLock in create() makes
    // overlapping ones return at once, and later ones see the value set and do nothing.
    if(thumbnailImage == null && dicomImage != null)
      CREATION_EXECUTOR_SERVICE.execute(this::create);
    
    return thumbnailImage;
  }
  
  /**
   * Clears the reference under the file lock, so a running build either finishes its file work
   * first or then sees null and skips the file; an image already in memory is kept.
   */
  public void deleteFile() throws IOException
  {
    thumbnailFileLock.lock();
    try
    {
      if(thumbnailFile != null)
      {
        FileSystemHelper.deleteIfExists(thumbnailFile);
        thumbnailFile = null;
      }
    }
    finally
    {
      thumbnailFileLock.unlock();
    }
  }
  
  private void create()
  {
    // tryLock rather than lock, so duplicate tasks queued by get() do not block pool threads
    // waiting for a build that is already running.
    if(creationLock.tryLock())
    {
      try
      {
        if(thumbnailImage == null)
        {
          thumbnailFileLock.lock();
          try
          {
            if(thumbnailFile != null)
            {
              // The staleness check must come before the existence check, so that a cache file
              // removed here is rebuilt rather than loaded.
              deleteFileIfObsolete(thumbnailFile);
              if(existsFile(thumbnailFile))
                thumbnailImage = loadFromFile(thumbnailFile);
            }
          }
          finally
          {
            thumbnailFileLock.unlock();
          }
          
          // Reached when there is no cache file, it is missing or empty, or it could not be read.
          if(thumbnailImage == null)
          {
            // Decoding and scaling run outside the file lock, so deleteFile() is not held up by a
            // slow build.
            BufferedImage thumbnail = makeThumbnail(dicomImage);
            if(thumbnail != null)
            {
              thumbnailFileLock.lock();
              try
              {
                if(thumbnailFile != null)
                  saveToFile(thumbnail, thumbnailFile);
              }
              finally
              {
                thumbnailFileLock.unlock();
              }
              
              thumbnailImage = SwingFXUtils.toFXImage(thumbnail, null);              
            }
          }

          // Listeners are notified only on success, on the FX thread that the bound controls
          // belong to. A failed build leaves the value null, and the next get() tries again.
          if(thumbnailImage != null)
            Platform.runLater(this::fireValueChangedEvent);
        }
      }
      finally
      {
        creationLock.unlock();
      }
    }
  }
  
  /**
   * Compares the cache file against the first DICOM file through FileSystemHelper; errors are only
   * logged so the build can go on to its own checks.
   */
  private void deleteFileIfObsolete(File file)
  {
    try
    {
      final File dicomFile = dicomImage.getFile(0);
      if(file != null && dicomFile != null)
        FileSystemHelper.deleteIfObsolete(file, dicomFile);
    }
    catch(IOException | RuntimeException ex)
    {
      LOG.log(Level.WARNING, "failed to check for obsolescence or to delete file " + file, ex);
    }
  }
  
  /**
   * Any failure to check counts as absent, which leads to a rebuild; a missing file is the
   * expected case and is not logged.
   */
  private boolean existsFile(File file)
  {
    try
    {
      if(file == null)
        return false;
      
      return FileSystemHelper.isNonEmptyRegularFile(file);
    }
    catch(NoSuchFileException ex)
    {
      return false;
    }
    catch(IOException | RuntimeException ex)
    {
      LOG.log(Level.WARNING, "failed to check for existence of file " + file, ex);
      return false;
    }
  }
  
  /**
   * Returns null on failure so that create() falls through to building a new thumbnail.
   */
  private Image loadFromFile(File thumbnailFile)
  {
    try
    {
      // The JavaFX Image constructor takes a URL, hence the "file:" prefix. It does not throw for
      // an unreadable file but returns an error image, which counts as a failed load.
      final Image image = new Image("file:" + thumbnailFile.getAbsolutePath());
      if(image.isError())
        throw new IllegalArgumentException("unreadable image", image.getException());
      return image;
    }
    catch(RuntimeException ex)
    {
      LOG.log(Level.WARNING, "failed to read thumbnail from file " + thumbnailFile, ex);
      return null;
    }
  }
  
  /**
   * Uses only the first frame. Returns null when there is no image, when its first file does not
   * exist, or when reading or scaling fails.
   */
  private BufferedImage makeThumbnail(DicomImage dicomImage)
  {
    if(dicomImage == null || !dicomImage.getFile(0).exists())
      return null;
    
    try
    {
      final BufferedImage thumbnail = ImageUtils.scaleTo(dicomImage.getFrames().getBufferedImage(0), null, THUMBNAIL_HEIGHT);
      // Converted to TYPE_INT_RGB with white as the background colour before it is saved as JPEG
      // and shown.
      return ImageUtils.convertImageType(thumbnail, BufferedImage.TYPE_INT_RGB, Color.WHITE);
    }
    catch(IOException | RuntimeException ex)
    {
      LOG.log(Level.WARNING, "failed to create thumbnail for " + dicomImage, ex);
      return null;
    }    
  }
  
  /**
   * A failed save is only logged; the image is still shown, and because nothing was cached a later
   * instance builds it again.
   */
  private void saveToFile(BufferedImage thumbnail, File thumbnailFile)
  {
    try
    {
      ImageUtils.saveAsJpeg(thumbnail, Float.NaN, thumbnailFile, FileSystemHelper.OverwritePolicy.EMPTY);
    }
    catch(IOException | RuntimeException ex)
    {
      LOG.log(Level.WARNING, "failed to save thumbnail to " + thumbnailFile, ex);
    }
  }
  
  /**
   * The property has no bean and an empty name.
   */
  @Override public Object getBean() { return null; }
  @Override public String getName() { return ""; }
}
