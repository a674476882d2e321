/*
 * Runs AttributesChanger with the "Pseudonymisieren" convert option over a generated mammography
 * image and checks the returned attributes. A shared helper builds the changer with unit U01,
 * institution "Radiologie Nord", manufacturer "Musterhersteller" and the patient-id CSV. The
 * study-time test builds its own preferences so it can change one rule without affecting the
 * others.
 */
package de.norraren.ikr.xpipe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

/**
 * The convert option "Pseudonymisieren" of the shipped preferences.xml: placeholders, the new
 * patient id from the patient-id list, the unit, and the sequences that record the change.
 */
class AttributesChangerTest {

    /**
     * Each call builds a fresh changer and image, so the tests share no state and differ only in
     * the patient id passed in.
     */
    private static Attributes process(String patientId) throws Exception {
        PreferencesMap prefs = TestData.preferences("PACS (DICOM)", "Pseudonymisieren");
        AttributesChanger changer = new AttributesChanger("U01", "Radiologie Nord", prefs,
                TestData.csv("/config/patientids.csv"), "Musterhersteller");
        return changer.process(TestData.image(TestData.MG_FOR_PRESENTATION, "1.2.3.4.5", patientId));
    }

    @Test
    void convertoptionReplacesThePlaceholdersAndRecordsTheOriginals() throws Exception {
        Attributes attrs = process("PAT002");

        assertEquals("PSEUDO-0002", attrs.getString(0x00100020));
        assertEquals("PSEUDO^PSEUDO-0002", attrs.getString(0x00100010));
        assertEquals("Radiologie Nord", attrs.getString(0x00080080));
        assertEquals("U01-MG", attrs.getString(0x00081010));
        assertEquals("IMPORT^" + Year.now(), attrs.getString(0x00080090));
        // The accession number is only checked for fourteen digits, since its value changes from
        // run to run; the failure message shows what was produced.
        assertTrue(attrs.getString(0x00080050).matches("\\d{14}"), attrs.getString(0x00080050));
        // unchanged where the convert option names nothing
        assertEquals("19600101", attrs.getString(0x00100030));
        assertFalse(attrs.contains(0x00091010), "private tags removed");

        // The Original Attributes Sequence must keep the values from before the change, here the
        // source id PAT002 and institution "Klinik".
        Attributes original = attrs.getNestedDataset(0x04000561);
        assertEquals("PAT002", original.getString(0x00100020));
        assertEquals("Klinik", original.getString(0x00080080));
        // The Contributing Equipment Sequence gets the manufacturer passed to the constructor and
        // a station name built from unit U01, plus a nested purpose code.
        Attributes equipment = attrs.getNestedDataset(0x0018A001);
        assertEquals("Musterhersteller", equipment.getString(0x00080070));
        assertEquals("XPIPE-U01", equipment.getString(0x00081010));
        assertNotNull(equipment.getNestedDataset(0x0040A170));
    }

    @Test
    void patientIdMissingFromTheListStaysUnchanged() throws Exception {
        Attributes attrs = process("UNLISTED");

        assertEquals("UNLISTED", attrs.getString(0x00100020));
        // With no list entry the pseudonym placeholder in the name resolves to nothing, which
        // leaves "PSEUDO^" with an empty second component.
        assertEquals("PSEUDO^", attrs.getString(0x00100010));
    }

    @Test
    void studyTimeOfHoursAndMinutesGivesAnEmptySecond() throws Exception {
        PreferencesMap prefs = TestData.preferences("PACS (DICOM)", "Pseudonymisieren");
        // The rule asks for seconds, but the time set below has only hours and minutes; the
        // expected "1015" shows that the missing seconds add nothing rather than causing an error.
        prefs.put("studytime", "[studytime_hour][studytime_minute][studytime_second]");
        Attributes image = TestData.image(TestData.MG_FOR_PRESENTATION, "1.2.3.4.5", "PAT002");
        image.setString(0x00080030, VR.TM, "1015");

        Attributes attrs = new AttributesChanger("U01", "Radiologie Nord", prefs,
                TestData.csv("/config/patientids.csv"), "Musterhersteller").process(image);

        assertEquals("1015", attrs.getString(0x00080030));
    }
}
