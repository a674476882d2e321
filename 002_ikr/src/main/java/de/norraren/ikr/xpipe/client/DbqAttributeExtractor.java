/*
 * Appends one semicolon-separated line per call to a tag extract file, holding the time of the
 * call followed by fifteen study, series, patient and device values read from the given DICOM
 * attributes. saveTags opens, writes and closes the file each time. getTagValueString quotes every
 * field so that values containing quotes stay within one column.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.dicom.attributes.AttrsUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;

public class DbqAttributeExtractor
{

    private static final Logger LOG = Logger.getLogger(AttributesChanger.class.getName());

    /**
     * A null path turns saveTags into a no-op.
     */
    private Path tagExtractFile = null;

    public DbqAttributeExtractor(Path tagExtractFile)
    {
        this.tagExtractFile = tagExtractFile;
    }

    public void saveTags(Attributes attributes) throws IOException
    {
        if (tagExtractFile != null)
        {
            // The timestamp uses the default time zone and renders as eight date digits, a space
            // and six time digits.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd HHmmss");
            String importTime = formater.format(cal.getTime());

            // CREATE with APPEND makes the first call create the file and later calls add to its
            // end; try-with-resources closes the writer even when a write fails.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(
                tagExtractFile, CREATE, APPEND, WRITE), StandardCharsets.UTF_8)))
            {
                writer.append("\"" + importTime + "\";");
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
                // The last field ends with a newline instead of a semicolon, so each call yields
                // exactly one record.
                writer.append(getTagValueString(attributes, Tag.GantryID) + "\n");
                writer.flush();
            }
        }
    }

    /**
     * A missing tag comes back as an empty string; if reading throws, the error is logged and an
     * empty quoted field is returned instead.
     */
    private String getTagValueString(Attributes attributes, int tag)
    {
        String a = null;

        try
        {
            a = AttrsUtils.readStringOrDflt(attributes, tag, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }

        if (a != null)
        {
            // Embedded quotes are doubled, so a value ab"c is written as "ab""c".
            return "\"" + a.replace("\"", "\"\"") + "\"";
        }
        else
        {
            return "\"\"";
        }
    }

}
