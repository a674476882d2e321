/*
 * Derives an image's pixel grid and physical geometry (columns, rows, slice count, and per-slice
 * pixel spacing and slice thickness in millimetres) from one or more DICOM attribute sets or from
 * a JavaFX image. The list constructor checks that all sets agree. It then fills per-slice arrays,
 * which start as NaN, from several places in the attributes, and rejects non-positive values.
 * Fields never change after construction; duplicate and rotate90 build fresh copies. Getters and
 * converters throw ValueException when a needed value was never found, and getFormat combines
 * physical size, an optional nested source size and pixel aspect into a format label.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public class DicomImageSize {

    /**
     * Checked exception thrown by the per-slice getters and converters when the requested spacing
     * or thickness is still NaN, meaning no attribute supplied it; the slice index is checked
     * first, so a bad index gives IndexOutOfBoundsException instead.
     */
    public static class ValueException extends Exception {

        public ValueException() {
            super();
        }

        public ValueException(String message) {
            super(message);
        }

        public ValueException(String message, Throwable cause) {
            super(message, cause);
        }

        public ValueException(Throwable cause) {
            super(cause);
        }

    }

    private final static Logger LOG = Logger.getLogger(DicomImageSize.class.getName());

    /**
     * Number of slices actually held: the number of attribute sets for multi-file images,
     * otherwise NumberOfFrames (default 1); every constructor leaves it at least 1.
     */
    private final int sliceCount;
    /**
     * Expected slice count; for multi-file images it comes from ImagesInAcquisition with -1
     * meaning unknown, otherwise it equals sliceCount; only getCompleteness reads it.
     */
    private final int targetSliceCount;
    private final int pixelCountX;
    private final int pixelCountY;
    /**
     * Per-slice arrays of length sliceCount; NaN marks a value no source supplied, which the
     * getters report as ValueException.
     */
    private final double[] pixelSpacingX;
    private final double[] pixelSpacingY;
    private final double[] sliceThickness;
    /**
     * Size parsed from a nested one-element sequence of a single-file image, or null; getFormat
     * asks it first and the copy constructor copies it with the same rotation.
     */
    private final DicomImageSize sourcesImageSize;

    /**
     * Requires a non-null, non-empty list; more than one set is only accepted when all sets are
     * multi-file. Any inconsistency ends construction with an IOException.
     */
    public DicomImageSize(List<Attributes> attrsList) throws IOException {
        if (attrsList == null) {
            throw new IOException("list of DICOM attribute sets must not be null");
        }
        if (attrsList.isEmpty()) {
            throw new IOException("list of DICOM attribute sets must not be empty");
        }
        final int attrsCount = attrsList.size();
        // The first set decides the multi-file flag, and every other set must report the same,
        // otherwise the index of the first mismatch is reported.
        final boolean isMultiFileImage = DicomImageLevel.of(attrsList.get(0)).isMultiFile();
        for (int i = 1; i < attrsCount; i++) {
            if (DicomImageLevel.of(attrsList.get(i)).isMultiFile() != isMultiFileImage) {
                throw new IOException("found differing multifile information in attribute set no. " + i);
            }
        }
        if ((attrsCount > 1) && (!isMultiFileImage)) {
            throw new IOException("cannot handle multiple attribute sets with non-multifile image id");
        }
        if (isMultiFileImage) {
            this.sliceCount = attrsCount;
            // Default -1 stands for an unknown expected count, while 0 or other negatives are
            // rejected; every later set must carry exactly the same value, so a first set without
            // the tag and a later one with 60 also fails.
            this.targetSliceCount = attrsList.get(0).getInt(Tag.ImagesInAcquisition, -1);
            if ((this.targetSliceCount < 1) && (this.targetSliceCount != -1)) {
                throw new IOException("illegal ImagesInAcquisition: " + this.targetSliceCount);
            }
            for (int i = 1; i < attrsCount; i++) {
                int count = attrsList.get(i).getInt(Tag.ImagesInAcquisition, -1);
                if (count != this.targetSliceCount) {
                    throw new IOException("inconsistent ImagesInAcquisition data in attribute set no. " + i
                            + ": " + count + " instead of " + this.targetSliceCount);
                }
            }
        } else {
            // A single file without NumberOfFrames counts as one slice.
            this.sliceCount = AttrsUtils.readIntOrDflt(attrsList.get(0), Tag.NumberOfFrames, 1);
            this.targetSliceCount = this.sliceCount;
        }
        if (this.sliceCount < 1) {
            throw new IOException("slice count must not be smaller than one");
        }
        // Dimensions come from the first set; for multi-file images each further set must match,
        // so all slices share one grid.
        this.pixelCountX = AttrsUtils.readIntOrFail(attrsList.get(0), Tag.Columns);
        this.pixelCountY = AttrsUtils.readIntOrFail(attrsList.get(0), Tag.Rows);
        if (isMultiFileImage) {
            for (int i = 1; i < attrsCount; i++) {
                if (AttrsUtils.readIntOrFail(attrsList.get(i), Tag.Columns) != this.pixelCountX) {
                    throw new IOException("found differing value for Columns in attribute set no. " + i);
                }
                if (AttrsUtils.readIntOrFail(attrsList.get(i), Tag.Rows) != this.pixelCountY) {
                    throw new IOException("found differing value for Rows in attribute set no. " + i);
                }
            }
        }
        if ((this.pixelCountX < 1) || (this.pixelCountY < 1)) {
            throw new IOException("pixel count must not be smaller than one");
        }
        // Filling with NaN lets later steps tell "not found yet" from a real value, so each
        // fallback below fills only gaps.
        this.pixelSpacingX = new double[this.sliceCount];
        this.pixelSpacingY = new double[this.sliceCount];
        this.sliceThickness = new double[this.sliceCount];
        for (int z = 0; z < this.sliceCount; z++) {
            this.pixelSpacingX[z] = Double.NaN;
            this.pixelSpacingY[z] = Double.NaN;
            this.sliceThickness[z] = Double.NaN;
        }
        if (isMultiFileImage) {
            // Slice i takes its values from set i, so slice order follows list order; a set
            // without PixelSpacing or with non-finite SliceThickness leaves that slice NaN.
            for (int i = 0; i < attrsCount; i++) {
                double[] pixelSpacing = AttrsUtils.readDoublesOrNull(attrsList.get(i), Tag.PixelSpacing, 2);
                if (pixelSpacing != null) {
                    this.pixelSpacingX[i] = pixelSpacing[0];
                    this.pixelSpacingY[i] = pixelSpacing[1];
                }
                double sliceThickness = AttrsUtils.readDoubleOrNaN(attrsList.get(i), Tag.SliceThickness);
                if (Double.isFinite(sliceThickness)) {
                    this.sliceThickness[i] = sliceThickness;
                }
            }
        } else {
            Attributes attrs = attrsList.get(0);
            // Only single-frame files try these four tags, in the listed order, and the first
            // present tag wins: with both ImagerPixelSpacing and PixelSpacing present,
            // ImagerPixelSpacing is used. Multi-frame files rely on the functional groups below.
            if (this.sliceCount == 1) {
                for (int tag: new int[]{Tag.ImagerPixelSpacing, Tag.NominalScannedPixelSpacing,
                        Tag.DetectorElementSpacing, Tag.PixelSpacing}) {
                    if (attrs.contains(tag)) {
                        double[] pixelSpacing = AttrsUtils.readDoublesOrFail(attrs, tag, 2);
                        this.pixelSpacingX[0] = pixelSpacing[0];
                        this.pixelSpacingY[0] = pixelSpacing[1];
                        break;
                    }
                }
            }
            {
                // Shared functional groups apply to every frame. Spacing is copied into all slices
                // only if slice 0 still lacks it, while a finite shared SliceThickness is written
                // to all slices unconditionally. An empty sequence is ignored; more than one
                // element is an error.
                Sequence sharedFunctionalGroups = attrs.getSequence(Tag.SharedFunctionalGroupsSequence);
                if (sharedFunctionalGroups != null) {
                    if (sharedFunctionalGroups.size() == 1) {
                        Sequence pixelMeasures = sharedFunctionalGroups.get(0).getSequence(Tag.PixelMeasuresSequence);
                        if (pixelMeasures != null) {
                            if (pixelMeasures.size() == 1) {
                                if (Double.isNaN(this.pixelSpacingX[0]) || Double.isNaN(this.pixelSpacingY[0])) {
                                    double[] pixelSpacing = AttrsUtils.readDoublesOrNull(pixelMeasures.get(0), Tag.PixelSpacing, 2);
                                    if (pixelSpacing != null) {
                                        for (int z = 0; z < this.sliceCount; z++) {
                                            this.pixelSpacingX[z] = pixelSpacing[0];
                                            this.pixelSpacingY[z] = pixelSpacing[1];
                                        }
                                    }
                                }
                                double sliceThickness = AttrsUtils.readDoubleOrNaN(pixelMeasures.get(0), Tag.SliceThickness);
                                if (Double.isFinite(sliceThickness)) {
                                    for (int z = 0; z < this.sliceCount; z++) {
                                        this.sliceThickness[z] = sliceThickness;
                                    }
                                }
                            } else if (pixelMeasures.size() > 1) {
                                throw new IOException("DICOM sequence SharedFunctionalGroupsSequence/PixelMeasuresSequence contains more than one element");
                            }
                        }
                        // ImagerPixelSpacing from FramePixelDataPropertiesSequence is a second
                        // shared fallback, used only when PixelMeasuresSequence left slice 0's
                        // spacing NaN.
                        Sequence framePixelDataProps = sharedFunctionalGroups.get(0).getSequence(Tag.FramePixelDataPropertiesSequence);
                        if (framePixelDataProps != null) {
                            if (framePixelDataProps.size() == 1) {
                                if (Double.isNaN(this.pixelSpacingX[0]) || Double.isNaN(this.pixelSpacingY[0])) {
                                    double[] pixelSpacing = AttrsUtils.readDoublesOrNull(framePixelDataProps.get(0), Tag.ImagerPixelSpacing, 2);
                                    if (pixelSpacing != null) {
                                        for (int z = 0; z < this.sliceCount; z++) {
                                            this.pixelSpacingX[z] = pixelSpacing[0];
                                            this.pixelSpacingY[z] = pixelSpacing[1];
                                        }
                                    }
                                }
                            } else if (framePixelDataProps.size() > 1) {
                                throw new IOException("DICOM sequence SharedFunctionalGroupsSequence/FramePixelDataPropertiesSequence contains more than one element");
                            }
                        }
                    } else if (sharedFunctionalGroups.size() > 1) {
                        throw new IOException("DICOM sequence SharedFunctionalGroupsSequence contains more than one element");
                    }
                }
            }
            // Per-frame groups are read only when slice 0 still misses a value. Their count must
            // then equal sliceCount, and each slice fills only its own NaN entries, so values from
            // shared groups are kept. Example: shared spacing but no thickness means only
            // thickness is taken per frame.
            if (Double.isNaN(this.pixelSpacingX[0]) || Double.isNaN(this.pixelSpacingY[0]) || Double.isNaN(this.sliceThickness[0])) {
                Sequence perFrameFunctionalGroups = attrs.getSequence(Tag.PerFrameFunctionalGroupsSequence);
                if (perFrameFunctionalGroups != null) {
                    if (perFrameFunctionalGroups.size() != this.sliceCount) {
                        throw new IOException(
                                "slice count from DICOM data and the number of elements in DICOM sequence "
                                        + "PerFrameFunctionalGroupsSequence do not match ("
                                        + this.sliceCount + " vs. "
                                        + perFrameFunctionalGroups.size() + ")");
                    }
                    for (int z = 0; z < this.sliceCount; z++) {
                        Sequence pixelMeasures = perFrameFunctionalGroups.get(z)
                                .getSequence(Tag.PixelMeasuresSequence);

                        if (pixelMeasures != null) {
                            if (pixelMeasures.size() == 1) {
                                if (Double.isNaN(this.pixelSpacingX[z]) || Double.isNaN(this.pixelSpacingY[z])) {
                                    double[] pixelSpacing = AttrsUtils.readDoublesOrNull(pixelMeasures.get(0), Tag.PixelSpacing, 2);
                                    if (pixelSpacing != null) {
                                        this.pixelSpacingX[z] = pixelSpacing[0];
                                        this.pixelSpacingY[z] = pixelSpacing[1];
                                    }
                                }
                                if (Double.isNaN(this.sliceThickness[z])) {
                                    double sliceThickness = AttrsUtils.readDoubleOrNaN(pixelMeasures.get(0), Tag.SliceThickness);
                                    if (Double.isFinite(sliceThickness)) {
                                        this.sliceThickness[z] = sliceThickness;
                                    }
                                }

                            } else if (pixelMeasures.size() > 1) {
                                throw new IOException("DICOM sequence PerFrameFunctionalGroupsSequence[" + z + "]/PixelMeasuresSequence contains more than one element");
                            }
                        }
                    }
                }
            }
        }
        // NaN compares false with <=, so missing values pass here and surface later as
        // ValueException; found values must be positive, except that a single-slice image may have
        // thickness 0.
        for (int z = 0; z < this.sliceCount; z++) {
            if (this.pixelSpacingX[z] <= 0.0) {
                throw new IOException("pixel distance in x-direction in slice " + z
                        + " is lower than or equal to zero");
            }
            if (this.pixelSpacingY[z] <= 0.0) {
                throw new IOException("pixel distance in y-direction in slice " + z
                        + " is lower than or equal to zero");
            }
            if (this.sliceCount > 1) {
                if (this.sliceThickness[z] <= 0.0) {
                    throw new IOException("thickness of slice " + z + " is lower than or equal to zero");
                }
            } else {
                if (this.sliceThickness[z] < 0.0) {
                    throw new IOException("thickness of two-dimensional image is lower than zero");
                }
            }
        }
        {
            // Single-file images only: a nested sequence under this numeric tag with exactly one
            // element is parsed as its own one-set size; an IOException from it leaves the source
            // size null instead of failing this constructor.
            DicomImageSize srcImageSize = null;
            if (!isMultiFileImage) {
                Sequence sourcesAttrs = attrsList.get(0)
                        .getSequence(0x00189506);
                if ((sourcesAttrs != null) && (sourcesAttrs.size() == 1)) {
                    try {
                        srcImageSize = new DicomImageSize(sourcesAttrs);
                    } catch (IOException ex) {
                        srcImageSize = null;
                    }
                }

            }
            this.sourcesImageSize = srcImageSize;
        }
    }

    /**
     * Builds a one-slice size from the JavaFX image's width and height, floored to whole pixels
     * (100.7 becomes 100). No spacing or thickness is set, so every millimetre method throws
     * ValueException and getFormat can only apply its square test.
     */
    public DicomImageSize(Image image) throws IOException {
        this.sliceCount = 1;
        this.targetSliceCount = 1;
        this.pixelCountX = (int) Math.floor(image.getWidth());
        this.pixelCountY = (int) Math.floor(image.getHeight());
        if ((this.pixelCountX < 1) || (this.pixelCountY < 1)) {
            throw new IOException("pixel count must not be smaller than one");
        }
        this.pixelSpacingX = new double[this.sliceCount];
        this.pixelSpacingY = new double[this.sliceCount];
        this.sliceThickness = new double[this.sliceCount];
        for (int z = 0; z < this.sliceCount; z++) {
            this.pixelSpacingX[z] = Double.NaN;
            this.pixelSpacingY[z] = Double.NaN;
            this.sliceThickness[z] = Double.NaN;
        }
        this.sourcesImageSize = null;
    }

    /**
     * Allocates new arrays, so a copy shares no array with orig. When rotate is set, counts and
     * spacings swap between X and Y while thickness stays: 2000x1000 at 0.1 x 0.2 mm becomes
     * 1000x2000 at 0.2 x 0.1 mm.
     */
    private DicomImageSize(DicomImageSize orig, boolean rotate) {
        this.sliceCount = orig.sliceCount;
        this.targetSliceCount = orig.targetSliceCount;
        this.pixelCountX = rotate ? orig.pixelCountY : orig.pixelCountX;
        this.pixelCountY = rotate ? orig.pixelCountX : orig.pixelCountY;
        this.pixelSpacingX = new double[this.sliceCount];
        this.pixelSpacingY = new double[this.sliceCount];
        this.sliceThickness = new double[this.sliceCount];
        for (int z = 0; z < this.sliceCount; z++) {
            this.pixelSpacingX[z] = rotate ? orig.pixelSpacingY[z] : orig.pixelSpacingX[z];
            this.pixelSpacingY[z] = rotate ? orig.pixelSpacingX[z] : orig.pixelSpacingY[z];
            this.sliceThickness[z] = orig.sliceThickness[z];
        }
        this.sourcesImageSize = (orig.sourcesImageSize != null) ? new DicomImageSize(orig.sourcesImageSize, rotate) : null;
    }

    /**
     * Unrotated copy with its own arrays.
     */
    public DicomImageSize duplicate() {
        return new DicomImageSize(this, false);
    }

    /**
     * Copy with X and Y swapped, including the nested source size.
     */
    public DicomImageSize rotate90() {
        return new DicomImageSize(this, true);
    }

    public int getSliceCount() {
        return sliceCount;
    }

    public int getTargetSliceCount() {
        return targetSliceCount;
    }

    /**
     * With a known target, equal counts give COMPLETE, fewer held give INCOMPLETE and more held
     * than expected give UNKNOWN; a target of -1 always gives UNKNOWN. Example: 40 sets with
     * ImagesInAcquisition 60 gives INCOMPLETE.
     */
    public DicomImageCompleteness getCompleteness() {
        if (this.targetSliceCount > 0) {
            return (this.sliceCount == this.targetSliceCount)
                    ? DicomImageCompleteness.COMPLETE
                    : (this.sliceCount < this.targetSliceCount)
                            ? DicomImageCompleteness.INCOMPLETE
                            : DicomImageCompleteness.UNKNOWN;
        } else {
            return DicomImageCompleteness.UNKNOWN;
        }
    }

    public int getPixelCountX() {
        return pixelCountX;
    }

    public int getPixelCountY() {
        return pixelCountY;
    }

    /**
     * Whole image in pixel units, anchored at the origin.
     */
    public Rectangle getBounds() {
        return new Rectangle(0, 0, this.pixelCountX, this.pixelCountY);
    }

    /**
     * Same pattern as the other per-slice methods: index check first, then the NaN check, then the
     * stored value.
     */
    public double getPixelSpacingX(int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingX[slice])) {
            throw new ValueException("pixel distance in x-direction in slice " + slice + " is not available");
        }
        return pixelSpacingX[slice];
    }

    public double getPixelSpacingY(int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingY[slice])) {
            throw new ValueException("pixel distance in y-direction in slice " + slice + " is not available");
        }
        return pixelSpacingY[slice];
    }

    public double getSliceThickness(int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(sliceThickness[slice])) {
            throw new ValueException("thickness of slice " + slice + " is not available");
        }
        return sliceThickness[slice];
    }

    /**
     * Multiplies the pixel count by the slice's spacing: 512 pixels at 0.5 mm gives 256.0 mm. The
     * pixel argument is not range-checked, so negative or out-of-image values are scaled too.
     */
    public double convPixelXToMM(int pixel, int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingX[slice])) {
            throw new ValueException("pixel distance in x-direction in slice " + slice + " is not available");
        }
        return pixelSpacingX[slice] * pixel;
    }

    /**
     * Same as the X variant, using the row spacing of the slice.
     */
    public double convPixelYToMM(int pixel, int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingY[slice])) {
            throw new ValueException("pixel distance in y-direction in slice " + slice + " is not available");
        }
        return pixelSpacingY[slice] * pixel;
    }

    /**
     * Divides by the spacing and rounds to the nearest integer: 10 mm at 0.3 mm gives 33.33, then
     * 33. Math.round yields a long, which is cast to int.
     */
    public int convMMToPixelX(double mm, int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingX[slice])) {
            throw new ValueException("pixel distance in x-direction in slice " + slice + " is not available");
        }
        return (int) Math.round(mm / pixelSpacingX[slice]);
    }

    public int convMMToPixelY(double mm, int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingY[slice])) {
            throw new ValueException("pixel distance in y-direction in slice " + slice + " is not available");
        }
        return (int) Math.round(mm / pixelSpacingY[slice]);
    }

    /**
     * Only a missing spacing is replaced by dflt; an invalid slice index still throws.
     */
    public int convMMToPixelXOrDefault(double mm, int slice, int dflt) throws IndexOutOfBoundsException {
        try {
            return convMMToPixelX(mm, slice);
        } catch (ValueException ex) {
            return dflt;
        }
    }

    /**
     * Y counterpart of convMMToPixelXOrDefault, with the same rule on dflt.
     */
    public int convMMToPixelYOrDefault(double mm, int slice, int dflt) throws IndexOutOfBoundsException {
        try {
            return convMMToPixelY(mm, slice);
        } catch (ValueException ex) {
            return dflt;
        }
    }

    /**
     * Repeats the checks, then scales the full column count through convPixelXToMM.
     */
    public double getImageSizeXInMM(int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingX[slice])) {
            throw new ValueException("pixel distance in x-direction in slice " + slice + " is not available");
        }
        return convPixelXToMM(getPixelCountX(), slice);
    }

    /**
     * Scales the full row count through convPixelYToMM after the same checks.
     */
    public double getImageSizeYInMM(int slice) throws ValueException, IndexOutOfBoundsException {
        if ((slice < 0) || (slice >= sliceCount)) {
            throw new IndexOutOfBoundsException("invalid slice: " + slice);
        }
        if (Double.isNaN(pixelSpacingY[slice])) {
            throw new ValueException("pixel distance in y-direction in slice " + slice + " is not available");
        }
        return convPixelYToMM(getPixelCountY(), slice);
    }

    /**
     * A non-null format from the nested source size takes priority. Otherwise slice 0's physical
     * size is compared with two nominal sizes, ignoring orientation by sorting the sides.
     */
    public String getFormat() {
        if (this.sourcesImageSize != null) {
            String sourcesFormat = sourcesImageSize.getFormat();
            if (sourcesFormat != null) {
                return sourcesFormat;
            }
        }
        try {
            final double sizeX = getImageSizeXInMM(0), sizeY = getImageSizeYInMM(0);
            // Each deviation is the larger relative error of the two sides. Example: 1800x2400
            // pixels at 0.1 mm gives 180x240 mm, so dev18x24 is 0 and dev24x30 is max(60/240,
            // 60/300) = 0.25, giving "18x24". A label needs the smaller deviation and below 0.2; a
            // tie matches neither.
            final double width = Math.min(sizeX, sizeY), height = Math.max(sizeX, sizeY);
            final double dev18x24 = Math.max(
                    Math.abs(width - 180.0) / 180.0,
                    Math.abs(height - 240.0) / 240.0);
            final double dev24x30 = Math.max(
                    Math.abs(width - 240.0) / 240.0,
                    Math.abs(height - 300.0) / 300.0);
            if ((dev18x24 < dev24x30) && (dev18x24 < 0.2)) {
                return "18x24";
            } else if ((dev24x30 < dev18x24) && (dev24x30 < 0.2)) {
                return "24x30";
            }
        } catch (ValueException ex) {
            // Missing spacing is only logged, and detection continues with the pixel-based test.
            LOG.log(Level.WARNING, "format detection could not evaluate real image size", ex);
        }
        // Relative difference of columns and rows against their mean: 1000x1020 gives 20/1010 ≈
        // 0.02, below 0.05, so "Biopsie". Otherwise null.
        final double devSquare = Math.abs(this.pixelCountX - this.pixelCountY)
                / ((this.pixelCountX + this.pixelCountY) / 2.0);
        if (devSquare < 0.05) {
            return "Biopsie";
        }
        return null;
    }

    @Override
    public String toString() {
        // One line per slice after the header lines; missing values print as NaN.
        final List<String> result = new ArrayList<>();
        result.add("DicomImageSize");
        result.add("pixel count: " + pixelCountX + " x " + pixelCountY);
        result.add("slice count: " + sliceCount);
        for (int z = 0; z < sliceCount; z++) {
            result.add("slice " + z + ": pixel size: " + pixelSpacingX[z] + " mm x " + pixelSpacingY[z]
                    + " mm, thickness: " + sliceThickness[z] + " mm");
        }
        return String.join(System.lineSeparator(), result);
    }

}
