package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.base.util.image.ImagePixelStatistics;
import de.norraren.ikr.base.util.image.ImagePixels;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.util.Objects;

/**
 * DICOM image pixels.
 */
public class DicomImagePixels implements ImagePixels
{

    /**
     * Origin (0,0), one band and at most 16 bits per sample; the constructor enforces all three.
     */
    private final Raster raster;

    
    /** Pixel statistics inside a roi (region of interest). */
    public class Statistics implements ImagePixelStatistics
    {
        private final int count;
        private final int minPV;
        private final int maxPV;
        private final double meanPV;
        private final double sd;
        private final double snr;

        
        /**
         * Two passes over the roi's bounding box: the first finds count, min, max and mean, the
         * second sums squared deviations from that mean. Only integer coordinates that
         * roi.contains accepts are counted.
         */
        private Statistics(Shape roi) {
            Rectangle bounds = roi.getBounds();
            int cnt = 0;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            double sum = 0;            
            for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
                    if (roi.contains(x, y)) {
                        int pv = get(x, y);
                        cnt++;
                        min = Math.min(min, pv);
                        max = Math.max(max, pv);
                        sum += pv;
                    }
                }
            }
            if (cnt == 0) {
                throw new ArithmeticException("cannot calculate statistics for roi without pixels " + roi);
            }
            this.count = cnt;
            this.minPV = min;
            this.maxPV = max;
            this.meanPV = sum / count;
            
            
            double sum1 = 0;
            for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
                    if (roi.contains(x, y)) {
                        sum1 += Math.pow(get(x, y) - meanPV, 2);
                    }
                }
            }
            // Population standard deviation (divides by count, not count-1); snr is mean over sd.
            // Example: pixels 2 and 4 give mean 3, sd 1 and snr 3.
            this.sd = Math.sqrt(sum1 / count);
            this.snr = meanPV/sd;
        }
        

        /** Pixel count in region of interest. */
        public int getCount() {
            return count;
        }
        

        /** Minimum pixel value in region of interest. */
        public int getMinPV() {
            return minPV;
        }

        
        /** Maximum pixel value in region of interest. */
        public int getMaxPV() {
            return maxPV;
        }

        
        /** Mean pixel value in region of interest. */
        public double getMeanPV() {
            return meanPV;
        }

        
        /** Standard deviation. */
        public double getSD() {
            return sd;
        }

        
        /** Signal to noise ratio. */
        public double getSNR() {
            return snr;
        }

        
        @Override
        public String toString() {
            return "Pixel statistics:\n" +
                   "  Pixel count: " + count + "\n" +
                   "  Minimum pixel value: " + minPV + "\n" +
                   "  Maximum pixel value: " + maxPV + "\n" +
                   "  Mean pixel value: " + meanPV + "\n" + 
                   "  Standard deviation: " + sd + "\n" + 
                   "  Signal to noise ratio: " + snr;
        }
    }
    

    /** 
     * Creates DICOM image pixels from pixel raster (of DICOM image). Throws
     * UnsupportedImageRasterException if raster has unsupported properties.
     */
    public DicomImagePixels(Raster raster)  throws UnsupportedImageRasterException
    {
        this.raster = Objects.requireNonNull(raster, "raster must not be null");
        Rectangle bounds = raster.getBounds();
        // With a fixed origin, image coordinates equal raster coordinates in every method below.
        if (bounds.x != 0 || bounds.y != 0) {
            throw new UnsupportedImageRasterException("pixel raster must have origin (0,0) but has bounds " + bounds);
        }
        if (bounds.width <= 0 || bounds.height <= 0) {
            throw new UnsupportedImageRasterException("pixel raster must not be empty but has bounds " + bounds);
        }

        SampleModel sm = raster.getSampleModel();
        if (sm.getNumBands() != 1) {
            throw new UnsupportedImageRasterException("image must be monochrome but this image has " + sm.getNumBands() + " bands");
        }
        // At most 16 bits per sample, so every sample fits in the int that get returns.
        if (sm.getSampleSize(0) > 16) {
            throw new UnsupportedImageRasterException("bit depth must not exceed 16 bits but is " + sm.getSampleSize(0) + " bits");
        }
    }

    
    /** Returns pixel raster bounds. */
    public Rectangle getBounds()
    {
        // Returns a copy, so callers cannot change the bounds used for checks.
        return new Rectangle(raster.getBounds());
    }

    
    public int getBitDepth()
    {
        return raster.getSampleModel().getSampleSize(0);
    }

    
    /** Gets the pixel value of the specified pixel. */
    public int get(Point poi) throws IllegalArgumentException
    {
        // Checks bounds on every call, so the per-pixel reads in Statistics also reject points
        // outside the raster.
        if (!getBounds().contains(poi)) {
            throw new IllegalArgumentException("raster does not contain point " + poi + " (bounding rectangle is: " + getBounds() + ")");
        }
        return raster.getPixel(poi.x, poi.y, new int[1])[0];
    }

    
    /** 
     * Gets the pixel value of the specified pixel. 
     */
    public int get(int x, int y) throws IllegalArgumentException {
        return get(new Point(x,y));
    }

    
    /** 
     * Gets the pixel values of the pixel raster as two-dimensional array 
     */
    public int[][] get() 
    {
        return get(getBounds());
    }

    
    /** Gets the pixel values of the specified region of interest (two-dimensional array). Throws IllegalArgument 
     * Exception is roi is not contained in pixel raster. 
     */
    public int[][] get(Rectangle roi) throws IllegalArgumentException
    {
        if (!getBounds().contains(roi)) {
            throw new IllegalArgumentException("raster does not contain roi " + roi + " (bounding rectangle is: " + getBounds() + ")");
        }
        // Indexed [x][y] relative to the roi origin: pixels[0][0] is the pixel at (roi.x, roi.y),
        // and the outer length is the width.
        int[][] pixels = new int[roi.width][roi.height];
        for (int x = 0; x < roi.width; x++) {
            for (int y = 0; y < roi.height; y++) {
                pixels[x][y] = raster.getPixel(roi.x + x, roi.y + y, new int[1])[0];
            }
        }
        return pixels;
    }

    
    /** 
     * Gets the pixel values in the specified region of interest (two-dimensional array). Throws 
     * IllegalArgumentException if roi is not contained in the raster.  
     */
    public int[][] get(int x, int y, int width, int height) throws IllegalArgumentException {
        return get(new Rectangle(x, y, width, height));
    }

    
    /** Returns statistics of the complete pixel raster (area 0,0 to width-1,height-1). Throws ArithmeticException 
     * if raster bounds are empty. Should not occur because ctor ensures that raster bounds are not empty
     */
    @Override
    public Statistics getStatistics() throws ArithmeticException, IllegalArgumentException
    {
        return getStatistics(getBounds());
    }

    
    /** Returns statistics of specified roi.  Throws ArithmeticException if roi is empty and IllegalArgument 
     * Exception if roi is not contained in pixel raster bounds. 
     */
    @Override
    public Statistics getStatistics(Shape roi) throws ArithmeticException, IllegalArgumentException
    {
        // Emptiness is checked before containment, so an empty roi yields ArithmeticException even
        // when it lies outside the raster.
        if (ShapeUtils.isEmpty(roi)) {
            throw new ArithmeticException("cannot calculate statistics for empty roi " + roi);
        }
        if (!ShapeUtils.contains(getBounds(), roi)) {
            throw new IllegalArgumentException("raster does not contain roi " + roi + " (bounding rectangle is: " + getBounds() + ")");
        }
        return new Statistics(roi);
    }

    
    /** 
     * Returns statistics of specified rectangular region (area from roi to roi+size). Throws ArithmeticException 
     * if roi is empty and IllegalArgumentException if roi is not contained in pixel raster bounds. 
     */
    @Override
    public Statistics getStatistics(int x, int y, int width, int height) throws ArithmeticException, IllegalArgumentException 
    {
        return getStatistics(new Rectangle(x, y, width, height));
    }
}
