/*
 * Appends one semicolon-separated CSV row per call to a tag extract file. Each row holds the local
 * import time followed by fifteen DICOM values covering study, series, patient and device
 * identification. saveTags does nothing when no file was given. getTagValueString reads and quotes
 * each value, so a tag whose read throws IOException is logged and written as an empty quoted
 * field instead of stopping the row.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 *
 * Extracts DICOM tags and saves them into a csv file.
 */
public class DbqAttributeExtractor {

    private static final Logger LOG = Logger.getLogger(DbqAttributeExtractor.class.getName());

    /**
     * Null disables extraction; saveTags checks this before doing anything.
     */
    private File tagExtractFile = null;

    /**
     * Constructor
     *
     * @param tagExtractFile
     */
    public DbqAttributeExtractor(File tagExtractFile) {
        this.tagExtractFile = tagExtractFile;
    }

    /**
     * Save specific DICOM tags into a csv file.
     *
     * @param attributes
     * @throws IOException
     */
    public void saveTags(Attributes attributes) throws IOException {
        if (null != tagExtractFile) {
            Calendar cal = Calendar.getInstance();
            // Local time as an 8-digit date, a space and a 6-digit time, written quoted as the
            // first field of the row.
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd HHmmss");
            String importTime = formater.format(cal.getTime());

            // The true flag opens the file in append mode, so rows accumulate across calls and
            // runs; the file is opened and closed again for every row.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tagExtractFile, true), "UTF-8"))) {
                writer.append('"' + importTime + "\";");

                writer.append(getTagValueString(attributes, Tag.StudyInstanceUID) + ";");
                writer.append(getTagValueString(attributes, Tag.StudyDate) + ";");
                writer.append(getTagValueString(attributes, Tag.StudyTime) + ";");
                writer.append(getTagValueString(attributes, Tag.SeriesInstanceUID) + ";");
                writer.append(getTagValueString(attributes, Tag.SeriesDate) + ";");
                writer.append(getTagValueString(attributes, Tag.SeriesTime) + ";");
                writer.append(getTagValueString(attributes, Tag.PatientID) + ";");
                writer.append(getTagValueString(attributes, Tag.PatientName) + ";");
                writer.append(getTagValueString(attributes, Tag.PatientBirthDate) + ";");
                writer.append(getTagValueString(attributes, Tag.Manufacturer) + ";");
                writer.append(getTagValueString(attributes, Tag.ManufacturerModelName) + ";");
                writer.append(getTagValueString(attributes, Tag.StationName) + ";");
                writer.append(getTagValueString(attributes, Tag.DeviceSerialNumber) + ";");
                writer.append(getTagValueString(attributes, Tag.DetectorID) + ";");
                // The last field ends with a newline instead of a semicolon, which closes the row.
                writer.append(getTagValueString(attributes, Tag.GantryID) + "\n");

                writer.flush();
            }
        }
    }

    /**
     * Quotes the value for CSV by doubling inner quotes, so a"b is written as "a""b". If the read
     * throws, value stays null and an empty quoted field is returned.
     */
    private String getTagValueString(Attributes attributes, int tag) {
        String value = null;
        try {
            value = AttrsUtils.readStringOrDflt(attributes, tag, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (value != null) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        } else {
            return "\"\"";
        }
    }

}
