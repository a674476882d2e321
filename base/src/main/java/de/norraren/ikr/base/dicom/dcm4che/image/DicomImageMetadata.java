/*
 * Gives typed read access to the metadata of one DICOM dataset. Fields are keyed by four enums of
 * standard attribute keywords, whose tags are looked up once in the standard element dictionary.
 * Each enum type selects one return shape: a single string, a joined string list, a double or a
 * double array. The plain getters read the top-level dataset, while the 2dOr3d variants use the
 * shared readTopOrNested helper to fall back to the first item of a nested sequence when the top
 * level yields nothing. The null, empty and NaN variants all delegate to the matching OrDflt
 * method with that default.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.Function;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;

/**
 * DICOM metadata.
 */
public class DicomImageMetadata
{

    /**
     * Common view of the four field enums, letting callers and helpers treat any of them as just a
     * numeric DICOM tag.
     */
    public static interface Field {
        
        public int getTag();
    }


    public static enum StringField implements Field {
        PatientID,
        PatientName,
        PatientBirthDate,
        StudyInstanceUID,
        StudyDescription,
        SeriesInstanceUID,
        SeriesDescription,
        StationName,
        Modality,
        AnodeTargetMaterial,
        PresentationIntentType,
        Manufacturer,
        ManufacturerModelName,
        DeviceSerialNumber,
        DetectorID,
        FrameOfReferenceUID,
        AccessionNumber,
        ExposureControlMode,
        ExposureControlModeDescription;
        
        
        private final int tag;


        /**
         * Runs while the enum is initialized, and the constant's name doubles as the standard
         * keyword. A misspelled or non-standard name gives a negative tag, and the thrown
         * exception aborts initialization of the whole enum, surfacing as an
         * ExceptionInInitializerError on first use.
         */
        private StringField() {
            this.tag = DICT.tagForKeyword(name());
            if (this.tag < 0) {
                throw new IllegalArgumentException("unknown DICOM tag " + name());
            } 
        }


        @Override
        public int getTag() {
            return tag;
        }     
    }


    public static enum StringsField implements Field {
        FilterMaterial,
        FilterThicknessMinimum,
        FilterThicknessMaximum,
        Grid,
        SoftwareVersions;

        
        private final int tag;


        /**
         * Same keyword-to-tag lookup as the other field enums; these attributes may hold several
         * values and are read as arrays.
         */
        private StringsField() {
            this.tag = DICT.tagForKeyword(name());
            if (this.tag < 0) {
                throw new IllegalArgumentException("unknown DICOM tag " + name());
            } 
        }


        @Override
        public int getTag() {
            return tag;
        }        
    }


    public static enum DoubleField implements Field {
        KVP,
        BodyPartThickness,
        Exposure,
        ExposureInmAs,
        ExposureInuAs,
        CompressionForce,
        EntranceDoseInmGy,
        OrganDose,
        DetectorTemperature;


        private final int tag;


        /**
         * Same keyword-to-tag lookup; the tag's value is later parsed by readDouble from its
         * string form.
         */
        private DoubleField() {
            this.tag = DICT.tagForKeyword(name());
            if (this.tag < 0) {
                throw new IllegalArgumentException("unknown DICOM tag " + name());
            } 
        }
                

        @Override
        public int getTag() {
            return tag;
        }        
    }


    public static enum DoublesField implements Field {
        FocalSpots,
        DetectorBinning;

        
        private final int tag;


        /**
         * Same keyword-to-tag lookup; values are read with getDoubles and returned as arrays.
         */
        private DoublesField() {
            this.tag = DICT.tagForKeyword(name());
            if (this.tag < 0) {
                throw new IllegalArgumentException("unknown DICOM tag " + name());
            } 
        }
                

        @Override
        public int getTag() {
            return tag;
        }        
    }

    
    /**
     * Shared by all four enum constructors for keyword lookup; accessing it from there initializes
     * this outer class first, so it is ready in time.
     */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();
    

    private final Attributes attributes;
            

    public DicomImageMetadata(Attributes attributes)
    {
        // The dataset is stored as given, so every getter reads its current contents.
        this.attributes = Objects.requireNonNull(attributes, "attributes must not be null");
    }

    
    public String getStringOrNull(StringField field) {
        return getStringOrDflt(field, null);
    }
    
    
    public String getStringOrEmpty(StringField field) {
        return getStringOrDflt(field, "");
    }
    
    
    public String getStringOrDflt(StringField field, String dflt) {
        // Absence is handled by dcm4che's getString with a default value, which yields dflt when
        // the tag has no value.
        return attributes.getString(field.getTag(), dflt);
    }
    

    public String get2dOr3dStringOrNull(StringField field) {
        return get2dOr3dStringOrDflt(field, null);
    }
    
    
    public String get2dOr3dStringOrEmpty(StringField field) {
        return get2dOr3dStringOrDflt(field, "");
    }
    
    
    public String get2dOr3dStringOrDflt(StringField field, String dflt) {
        // The reader passes no default, so absence comes back as null and lets readTopOrNested try
        // the nested item before applying dflt.
        return read2dOr3d(attributes, xattrs -> xattrs.getString(field.getTag()), dflt);
    }
        
    
    public String[] getStrings(StringsField field) {
        return attributes.getStrings(field.getTag());
    }
    

    public String getStringsOrNull(StringsField field, String separator) {
        return getStringsOrDflt(field, separator, null);
    }
    

    public String getStringsOrEmpty(StringsField field, String separator) {
        return getStringsOrDflt(field, separator, "");
    }
    

    public String getStringsOrDflt(StringsField field, String separator, String dflt) {
        String[] values = getStrings(field);
        // Null and zero-length arrays both count as missing; otherwise the values are joined, e.g.
        // {"Cu","Al"} with "/" gives "Cu/Al".
        return values != null && values.length > 0 ? String.join(separator, values) : dflt;
    }


    public String[] get2dOr3dStrings(StringsField field) {
        // The fallback happens only when the top level returns null; a non-null top-level array is
        // returned as is.
        return read2dOr3d(attributes, xattrs -> xattrs.getStrings(field.getTag()), null);
    }
    

    public String get2dOr3dStringsOrNull(StringsField field, String separator) {
        return get2dOr3dStringsOrDflt(field, separator, null);
    }
    

    public String get2dOr3dStringsOrEmpty(StringsField field, String separator) {
        return get2dOr3dStringsOrDflt(field, separator, "");
    }
    

    public String get2dOr3dStringsOrDflt(StringsField field, String separator, String dflt) {
        String[] values = get2dOr3dStrings(field);
        return values != null && values.length > 0 ? String.join(separator, values) : dflt;
    }
  
    
    public Double getDoubleOrNull(DoubleField field) {
        return getDoubleOrDflt(field, null);
    }
    
    
    public Double getDoubleOrNaN(DoubleField field) {
        return getDoubleOrDflt(field, Double.NaN);
    }
    
    
    public Double getDoubleOrDflt(DoubleField field, Double dflt) {
        // Parses the tag's string value, so "28.5" yields 28.5, while a missing or unparsable
        // value yields dflt.
        return readDouble(attributes, field.getTag(), dflt);
    }
    

    public Double get2dOr3dDoubleOrNull(DoubleField field) {
        return get2dOr3dDoubleOrDflt(field, null);
    }
    
    
    public Double get2dOr3dDoubleOrNaN(DoubleField field) {
        return get2dOr3dDoubleOrDflt(field, Double.NaN);
    }
    
    
    public Double get2dOr3dDoubleOrDflt(DoubleField field, Double dflt) {
        // The inner default is null so that a missing or unparsable top-level value still triggers
        // the nested lookup; dflt applies only after both fail.
        return read2dOr3d(attributes, xattrs -> readDouble(xattrs, field.getTag(), null), dflt);
    }

    
    public double[] getDoubles(DoublesField field) {
        return attributes.getDoubles(field.getTag());
    }


    public double[] getDoublesOrNull(DoublesField field) {
        return getDoublesOrDflt(field, null);
    }
    

    public double[] getDoublesOrEmpty(DoublesField field) {
        // Each call builds a new zero-length array as the default.
        return getDoublesOrDflt(field, new double[]{});
    }
    

    public double[] getDoublesOrDflt(DoublesField field, double[] dflt) {
        double[] values = getDoubles(field);
        // Same missing rule as the string lists: null or zero-length returns dflt; otherwise the
        // array from dcm4che is returned as is.
        return values != null && values.length > 0 ? values : dflt;
    }

    
    public double[] get2dOr3dDoubles(DoublesField field) {
        // Uses the same null-only fallback test as get2dOr3dStrings.
        return read2dOr3d(attributes, xattrs -> xattrs.getDoubles(field.getTag()), null);
    }
    

    public double[] get2dOr3dDoublesOrNull(DoublesField field) {
        return get2dOr3dDoublesOrDflt(field, null);
    }
    

    public double[] get2dOr3dDoublesOrEmpty(DoublesField field) {
        return get2dOr3dDoublesOrDflt(field, new double[]{});
    }
    

    public double[] get2dOr3dDoublesOrDflt(DoublesField field, double[] dflt) {
        double[] values = get2dOr3dDoubles(field);
        return values != null && values.length > 0 ? values : dflt;
    }

    
    public LocalDateTime getStudyDateTime() { // 0008|0020 StudyDate, 0008|0030	StudyTime
        return AttrsUtils.readDateTimeOrNull(attributes, Tag.StudyDate, Tag.StudyTime);
    }
    
    
    public LocalDateTime getSeriesDateTime() { // 0008|0021 SeriesDate, 0008|0031	SeriesTime
        return AttrsUtils.readDateTimeOrNull(attributes, Tag.SeriesDate, Tag.SeriesTime);
    }
    
    
    public LocalDateTime getImageDateTime() { // 0008|0022 AcquisitionDate, 0008|0032 AcquisitionTime, 0008|0023 ContentDate, 0008|0033 ContentTime, 0008|0020 StudyDate, 0008|0030 StudyTime, 0008|0012  InstanceCreationDate, 0008|0013 InstanceCreationTime
        // Both lists are kept in matching order, so index i of each names the same attribute pair:
        // index 0 pairs AcquisitionDate with AcquisitionTime, and index 2 pairs SeriesDate with
        // SeriesTime.
        int[] dateTags = {Tag.AcquisitionDate, Tag.ContentDate, Tag.SeriesDate, Tag.StudyDate, Tag.InstanceCreationDate};
        int[] timeTags = {Tag.AcquisitionTime, Tag.ContentTime, Tag.SeriesTime, Tag.StudyTime, Tag.InstanceCreationTime};
        return AttrsUtils.readDateTimeOrNull(attributes, dateTags, timeTags);
    }

    
    public LocalDate getPatientBirthDate() { // Patient's Birth Date (0010-0030)
        return AttrsUtils.readDateOrNull(attributes, Tag.PatientBirthDate);
    }
    
    
    public LocalDateTime getDateTimeOfLastDetectorCalibration()
    { // DateOfLastDetectorCalibration (0018,700C)		DA	0:1
      // TimeOfLastDetectorCalibration (0018,700E)		TM	0:1
        // falls back to the first item of sequence (0018,9506)
        return readTopOrNested(attributes, 1611014,
            xattrs -> {
                // Reads the calibration date together with its time when present. A null result
                // makes readTopOrNested retry on the first item of the sequence passed above, and
                // null is also the final default.
                return AttrsUtils.readDateOptionalTimeOrNull(xattrs, Tag.DateOfLastDetectorCalibration, Tag.TimeOfLastDetectorCalibration);
            }, null);            
    }


    public Double getExposureOrNull() {
        return getExposureOrDflt(null);
    }
    
    
    public Double getExposureOrNaN() {
        return getExposureOrDflt(Double.NaN);
    }


    /**
     * Tries the three exposure fields in a fixed order, each with its own 2D-or-3D fallback, and
     * stops at the first one found.
     */
    public Double getExposureOrDflt(Double dflt) {
        Double value = get2dOr3dDoubleOrNull(DoubleField.Exposure);
        if (value == null) {
            value = get2dOr3dDoubleOrNull(DoubleField.ExposureInmAs);
        }
        if (value == null) { // microAs -> mAs
            value = get2dOr3dDoubleOrNull(DoubleField.ExposureInuAs);
            if (value != null) {
                // Converts microampere-seconds to milliampere-seconds, e.g. 2500 becomes 2.5;
                // plain Exposure and ExposureInmAs are passed through unscaled.
                value = value / 1000.0; 
            }
        }
        return value != null ? value : dflt;
    }
    
    
    private Double readDouble(Attributes attrs, int tag, Double dflt) {        
        // The contains check keeps absent tags from reaching the parser; if getString still
        // returns null, Double.valueOf throws a NullPointerException, which is caught below like a
        // format error.
        if (attrs.contains(tag)) {
            try {
                return Double.valueOf(attrs.getString(tag));
            } catch (NumberFormatException|NullPointerException ex) {} // ignore and return dflt
        }
        return dflt; // tag is missing or value could not be converted to double (stored as string)
    }

    
    private <T> T read2dOr3d(Attributes attrs, Function<Attributes,T> reader, T dflt) {
        // nested values are read from the first item of sequence (0018,9507)
        return readTopOrNested(attrs, 1611015, reader, dflt);
    }
    
    
    private <T> T readTopOrNested(Attributes attrs, int sequenceTag, Function<Attributes,T> reader, T dflt) {
        // The reader must signal absence with null; any non-null result, even an empty string or
        // array, stops the search at the top level.
        T value = reader.apply(attrs);
        if (value == null) { // not found on top level (2D?), try to get from first item of the given sequence
            Attributes nested = attrs.getNestedDataset(sequenceTag); // get first item
            // Only the first sequence item is consulted; when the sequence is absent, the value
            // stays null and dflt is returned.
            if (nested != null) {
                value = reader.apply(nested);
            }
        }
        return value != null ? value : dflt;
    }
}
