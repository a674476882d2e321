/*
 * Rewrites selected DICOM header values of one dataset, following templates held in the
 * preferences. process reads each template, strips line breaks and tabs, and records the dataset's
 * current values. It then expands bracketed tokens such as [date], [patientid] or [newpatientid]
 * from the clock, those recorded values, the unit ID and name, and a map of new patient IDs, and
 * writes each non-empty result back. Preference flags can then switch YBR_RCT photometric
 * interpretation to RGB, rebuild the contributing equipment and original attributes sequences, and
 * drop private attributes. Every step passes its values through instance fields, so the originals
 * must be read before any tag is written, and one instance handles one dataset at a time.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * This class contains the methods to change the DICOM files attributes.
 */

public class AttributesChanger {
    private final static Logger LOG = Logger.getLogger(AttributesChanger.class.getName());
    /**
     * Shared lookup of the standard value representation for each tag, so every setString call in
     * this class writes its value with the VR the dictionary gives for that tag.
     */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();
    private final String unitID, unitName, softwareManufacturer;
    /**
     * Source of every template and flag, looked up by lowercase key on each process call. The flag
     * checks test whether the value contains "true", so any value holding that text turns the flag
     * on.
     */
    private final PreferencesMap preferences;
    /**
     * Looked up with the dataset's original patient ID to fill the [newpatientid] token. A missing
     * entry gives an empty replacement.
     */
    private final CsvMap newPatientIds;

    /**
     * The dataset of the current process call. setContribEquipment and
     * setOriginalAttributesSequence change it through this field rather than through a parameter.
     */
    private Attributes attributes;
    /**
     * The clock reading that every time token in one process call is formatted from.
     * setContribEquipment assigns it again for its own timestamp.
     */
    private Date date;
    /**
     * Rebuilt with a new pattern each time it is used, so it carries no format from one use to the
     * next.
     */
    private SimpleDateFormat date_format;

    /**
     * Values of the dataset as it was before this call changed anything. They feed the tokens and
     * the comparisons in setOriginalAttributesSequence.
     */
    private String oldPatID, oldPatName, oldPatAddress, oldAccNr, oldBirthDate, oldStudyInstanceUid, oldSopInstanceUid, oldSeriesInstanceUid,
            oldStudyDate, oldStudyTime, oldSeriesDate, oldSeriesTime, oldAcquisitionDate, oldAcquisitionTime,
            oldContentDate, oldContentTime, oldManufacturer, oldInstitutionName, oldInstitutionAddress,
            oldReferringPhysicianName, oldStationName, oldOperatorsName, oldManufacturerModelName, oldModality,
            oldModalitiesInStudy, oldPhotomatricInterpretation;

    /**
     * The templates of the current call, first cleaned and then token-expanded. After expansion
     * they hold the values that get written, and setOriginalAttributesSequence compares them with
     * the old values.
     */
    private String accNrString, importingInstitutionString, importingStationString, patIDString, patNameString, patAddressString, birthDateString,
            studyInstanceUidString, sopInstanceUidString, seriesInstanceUidString, studyDateString,
            studyTimeString, seriesDateString, seriesTimeString, acquisitionDateString, acquisitionTimeString,
            contentDateString, contentTimeString, manufacturerString, institutionNameString,
            institutionAddressString, referringPhysicianNameString, stationNameString, operatorsNameString,
            manufacturerModelNameString, modalityString, modalitiesInStudyString, photometricInterpretationString;

    /**
     * Only stores its arguments. No dataset is touched until process is called.
     */
    public AttributesChanger(final String unitID, final String unitName, final PreferencesMap preferences,
                             final CsvMap newPatientIds, final String softwareManufacturer) {
        this.unitID = unitID;
        this.unitName = unitName;
        this.preferences = preferences;
        this.newPatientIds = newPatientIds;
        this.softwareManufacturer = softwareManufacturer;
    }

    /**
     * This method writes the given value into all DICOM files
     * selected tags.
     *
     * @return the modified attributes.
     */
    public Attributes process(final Attributes attributes) {
        // The steps below run in a fixed order: load templates, record originals, expand tokens,
        // write tags, then run the optional flagged steps. Expanding tokens before the originals
        // are recorded would fill in empty or leftover values.
        this.attributes = attributes;
        /* Gets the values entered in the GUI by user and removes unwanted characters. */
        importingInstitutionString = cleanString(preferences.get("importinginstitution"));
        importingStationString = cleanString(preferences.get("importingstation"));
        patIDString = cleanString(preferences.get("patientid"));
        patNameString = cleanString(preferences.get("patientname"));
        patAddressString = cleanString(preferences.get("patientaddress"));
        accNrString = cleanString(preferences.get("accessionnumber"));
        birthDateString = cleanString(preferences.get("patientbirthdate"));
        studyInstanceUidString = cleanString(preferences.get("studyinstanceuid"));
        sopInstanceUidString = cleanString(preferences.get("sopinstanceuid"));
        seriesInstanceUidString = cleanString(preferences.get("seriesinstanceuid"));
        studyDateString = cleanString(preferences.get("studydate"));
        studyTimeString = cleanString(preferences.get("studytime"));
        seriesDateString = cleanString(preferences.get("seriesdate"));
        seriesTimeString = cleanString(preferences.get("seriestime"));
        acquisitionDateString = cleanString(preferences.get("acquisitiondate"));
        acquisitionTimeString = cleanString(preferences.get("acquisitiontime"));
        contentDateString = cleanString(preferences.get("contentdate"));
        contentTimeString = cleanString(preferences.get("contenttime"));
        manufacturerString = cleanString(preferences.get("manufacturer"));
        institutionNameString = cleanString(preferences.get("institutionname"));
        institutionAddressString = cleanString(preferences.get("institutionaddress"));
        referringPhysicianNameString = cleanString(preferences.get("referringphysicianname"));
        stationNameString = cleanString(preferences.get("stationname"));
        operatorsNameString = cleanString(preferences.get("operatorsname"));
        manufacturerModelNameString = cleanString(preferences.get("manufacturermodelname"));
        modalityString = cleanString(preferences.get("modality"));
        modalitiesInStudyString = cleanString(preferences.get("modalitiesinstudy"));
        /* Gets the original values of the corresponding DICOM tags. */
        try {
            // Each tag is read in its own try block, so a failure on one tag is logged and the
            // other tags are still read. A null result is turned into an empty replacement by the
            // token code.
            oldPatID = AttrsUtils.readStringOrNull(attributes, Tag.PatientID);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldPatName = AttrsUtils.readStringOrNull(attributes, Tag.PatientName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            // Reads the patient address through a numeric tag. The later write uses the named
            // constant for the same field.
            oldPatAddress = AttrsUtils.readStringOrNull(attributes, 0x00101040);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldAccNr = AttrsUtils.readStringOrNull(attributes, Tag.AccessionNumber);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldBirthDate = AttrsUtils.readStringOrNull(attributes, Tag.PatientBirthDate);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldStudyInstanceUid = AttrsUtils.readStringOrNull(attributes, Tag.StudyInstanceUID);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldSopInstanceUid = AttrsUtils.readStringOrNull(attributes, Tag.SOPInstanceUID);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldSeriesInstanceUid = AttrsUtils.readStringOrNull(attributes, Tag.SeriesInstanceUID);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldStudyDate = AttrsUtils.readStringOrNull(attributes, Tag.StudyDate);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldStudyTime = AttrsUtils.readStringOrNull(attributes, Tag.StudyTime);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldSeriesDate = AttrsUtils.readStringOrNull(attributes, Tag.SeriesDate);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldSeriesTime = AttrsUtils.readStringOrNull(attributes, Tag.SeriesTime);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldAcquisitionDate = AttrsUtils.readStringOrNull(attributes, Tag.AcquisitionDate);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldAcquisitionTime = AttrsUtils.readStringOrNull(attributes, Tag.AcquisitionTime);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldContentDate = AttrsUtils.readStringOrNull(attributes, Tag.ContentDate);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldContentTime = AttrsUtils.readStringOrNull(attributes, Tag.ContentTime);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldManufacturer = AttrsUtils.readStringOrNull(attributes, Tag.Manufacturer);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldInstitutionName = AttrsUtils.readStringOrNull(attributes, Tag.InstitutionName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldInstitutionAddress = AttrsUtils.readStringOrNull(attributes, Tag.InstitutionAddress);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldReferringPhysicianName = AttrsUtils.readStringOrNull(attributes, Tag.ReferringPhysicianName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldStationName = AttrsUtils.readStringOrNull(attributes, Tag.StationName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldOperatorsName = AttrsUtils.readStringOrNull(attributes, Tag.OperatorsName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldManufacturerModelName = AttrsUtils.readStringOrNull(attributes, Tag.ManufacturerModelName);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldModality = AttrsUtils.readStringOrNull(attributes, Tag.Modality);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            oldModalitiesInStudy = AttrsUtils.readStringOrNull(attributes, Tag.ModalitiesInStudy);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        try {
            // Photometric interpretation is recorded but has no template. It only matters to the
            // YBR_RCT check and the original attributes sequence.
            oldPhotomatricInterpretation = AttrsUtils.readStringOrNull(attributes, Tag.PhotometricInterpretation);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        /* Replaces the variables in the values entered in the GUI by user with their actual values. */
        date = new Date();
        // All templates are expanded against the clock reading taken just before and the originals
        // recorded above. The importing strings are expanded as well, so tokens work in the
        // contributing equipment fields too.
        importingInstitutionString = insertVariableValues(importingInstitutionString);
        importingStationString = insertVariableValues(importingStationString);
        patIDString = insertVariableValues(patIDString);
        patNameString = insertVariableValues(patNameString);
        patAddressString = insertVariableValues(patAddressString);
        accNrString = insertVariableValues(accNrString);
        birthDateString = insertVariableValues(birthDateString);
        studyInstanceUidString = insertVariableValues(studyInstanceUidString);
        sopInstanceUidString = insertVariableValues(sopInstanceUidString);
        seriesInstanceUidString = insertVariableValues(seriesInstanceUidString);
        studyDateString = insertVariableValues(studyDateString);
        studyTimeString = insertVariableValues(studyTimeString);
        seriesDateString = insertVariableValues(seriesDateString);
        seriesTimeString = insertVariableValues(seriesTimeString);
        acquisitionDateString = insertVariableValues(acquisitionDateString);
        acquisitionTimeString = insertVariableValues(acquisitionTimeString);
        contentDateString = insertVariableValues(contentDateString);
        contentTimeString = insertVariableValues(contentTimeString);
        manufacturerString = insertVariableValues(manufacturerString);
        institutionNameString = insertVariableValues(institutionNameString);
        institutionAddressString = insertVariableValues(institutionAddressString);
        referringPhysicianNameString = insertVariableValues(referringPhysicianNameString);
        stationNameString = insertVariableValues(stationNameString);
        operatorsNameString = insertVariableValues(operatorsNameString);
        manufacturerModelNameString = insertVariableValues(manufacturerModelNameString);
        modalityString = insertVariableValues(modalityString);
        modalitiesInStudyString = insertVariableValues(modalitiesInStudyString);
        /* Sets the values entered in the GUI by user by inserting them in the corresponding DICOM tags. */
        if (patIDString != null && !patIDString.isEmpty()) {
            // An empty template leaves the tag unchanged rather than clearing it. The same happens
            // when every token in a template expands to nothing, for example "[patientid]" on a
            // dataset without a patient ID.
            attributes.setString(Tag.PatientID, DICT.vrOf(Tag.PatientID), patIDString);
        }
        if (patNameString != null && !patNameString.isEmpty()) {
            attributes.setString(Tag.PatientName, DICT.vrOf(Tag.PatientName), patNameString);
        }
        if (patAddressString != null && !patAddressString.isEmpty()) {
            attributes.setString(Tag.PatientAddress, DICT.vrOf(Tag.PatientAddress), patAddressString);
        }
        if (accNrString != null && !accNrString.isEmpty()) {
            // Cuts the value to its first 16 characters. A 20-character result such as
            // "[accessionnumber]" expanding to a long value keeps only characters 1 to 16. The cut
            // value is also the one later compared in the original attributes step.
            if (accNrString.length() > 16) {
                accNrString = accNrString.substring(0, 16);
            }
            attributes.setString(Tag.AccessionNumber, DICT.vrOf(Tag.AccessionNumber), accNrString);
        }
        if (birthDateString != null && !birthDateString.isEmpty()) {
            attributes.setString(Tag.PatientBirthDate, DICT.vrOf(Tag.PatientBirthDate), birthDateString);
        }
        if (studyInstanceUidString != null && !studyInstanceUidString.isEmpty()) {
            attributes.setString(Tag.StudyInstanceUID, DICT.vrOf(Tag.StudyInstanceUID),
                    studyInstanceUidString);
        }
        if (sopInstanceUidString != null && !sopInstanceUidString.isEmpty()) {
            attributes.setString(Tag.SOPInstanceUID, DICT.vrOf(Tag.SOPInstanceUID),
                    sopInstanceUidString);
        }
        if (seriesInstanceUidString != null && !seriesInstanceUidString.isEmpty()) {
            attributes.setString(Tag.SeriesInstanceUID, DICT.vrOf(Tag.SeriesInstanceUID),
                    seriesInstanceUidString);
        }
        if (studyDateString != null && !studyDateString.isEmpty()) {
            attributes.setString(Tag.StudyDate, DICT.vrOf(Tag.StudyDate), studyDateString);
        }
        if (studyTimeString != null && !studyTimeString.isEmpty()) {
            attributes.setString(Tag.StudyTime, DICT.vrOf(Tag.StudyTime), studyTimeString);
        }
        if (seriesDateString != null && !seriesDateString.isEmpty()) {
            attributes.setString(Tag.SeriesDate, DICT.vrOf(Tag.SeriesDate), seriesDateString);
        }
        if (seriesTimeString != null && !seriesTimeString.isEmpty()) {
            attributes.setString(Tag.SeriesTime, DICT.vrOf(Tag.SeriesTime), seriesTimeString);
        }
        if (acquisitionDateString != null && !acquisitionDateString.isEmpty()) {
            attributes.setString(Tag.AcquisitionDate, DICT.vrOf(Tag.AcquisitionDate), acquisitionDateString);
        }
        if (acquisitionTimeString != null && !acquisitionTimeString.isEmpty()) {
            attributes.setString(Tag.AcquisitionTime, DICT.vrOf(Tag.AcquisitionTime), acquisitionTimeString);
        }
        if (contentDateString != null && !contentDateString.isEmpty()) {
            attributes.setString(Tag.ContentDate, DICT.vrOf(Tag.ContentDate), contentDateString);
        }
        if (contentTimeString != null && !contentTimeString.isEmpty()) {
            attributes.setString(Tag.ContentTime, DICT.vrOf(Tag.ContentTime), contentTimeString);
        }
        if (manufacturerString != null && !manufacturerString.isEmpty()) {
            attributes.setString(Tag.Manufacturer, DICT.vrOf(Tag.Manufacturer), manufacturerString);
        }
        if (institutionNameString != null && !institutionNameString.isEmpty()) {
            attributes.setString(Tag.InstitutionName, DICT.vrOf(Tag.InstitutionName), institutionNameString);
        }
        if (institutionAddressString != null && !institutionAddressString.isEmpty()) {
            attributes.setString(Tag.InstitutionAddress, DICT.vrOf(Tag.InstitutionAddress),
                    institutionAddressString);
        }
        if (referringPhysicianNameString != null && !referringPhysicianNameString.isEmpty()) {
            attributes.setString(Tag.ReferringPhysicianName, DICT.vrOf(Tag.ReferringPhysicianName),
                    referringPhysicianNameString);
        }
        if (stationNameString != null && !stationNameString.isEmpty()) {
            attributes.setString(Tag.StationName, DICT.vrOf(Tag.StationName), stationNameString);
        }
        if (operatorsNameString != null && !operatorsNameString.isEmpty()) {
            attributes.setString(Tag.OperatorsName, DICT.vrOf(Tag.OperatorsName), operatorsNameString);
        }
        if (manufacturerModelNameString != null && !manufacturerModelNameString.isEmpty()) {
            attributes.setString(Tag.ManufacturerModelName, DICT.vrOf(Tag.ManufacturerModelName),
                    manufacturerModelNameString);
        }
        if (modalityString != null && !modalityString.isEmpty()) {
            attributes.setString(Tag.Modality, DICT.vrOf(Tag.Modality), modalityString);
        }
        if (modalitiesInStudyString != null && !modalitiesInStudyString.isEmpty()) {
            attributes.setString(Tag.ModalitiesInStudy, DICT.vrOf(Tag.ModalitiesInStudy),
                    modalitiesInStudyString);
        }

        /* If photometric interpretation is YBR_RCT reset it to RGB. */
        if (preferences.get("photometricinterpretationfix").contains("true")) {
            // The fix only applies when the recorded value is exactly "YBR_RCT". Any other value,
            // including null, is copied into photometricInterpretationString unchanged, so the
            // original attributes step sees no difference. When the flag is off this field is not
            // assigned here at all.
            if (oldPhotomatricInterpretation != null && oldPhotomatricInterpretation.equals("YBR_RCT")) {
                photometricInterpretationString = "RGB";
                attributes.setString(Tag.PhotometricInterpretation, DICT.vrOf(Tag.PhotometricInterpretation),
                        photometricInterpretationString);
            } else {
                photometricInterpretationString = oldPhotomatricInterpretation;
            }
        }
        /* Add contributing equipment sequence item if writecontribequipment is set to true. */
        if (preferences.get("writecontribequipment").contains("true")) {
            // Runs after all token expansion, so the new clock reading it takes cannot change any
            // value already written.
            setContribEquipment();
        }
        /* Add original attributes sequence if writeoriginalattributes is set to true. */
        if (preferences.get("writeoriginalattributes").contains("true")) {
            // Runs after the tags are written, but it compares the recorded originals with the
            // expanded templates, so the writes above do not affect what it records.
            setOriginalAttributesSequence();
        }
        /* Remove all private attributes if removeprivatetags is set to true. */
        if (preferences.get("removeprivatetags").contains("true")) {
            // Runs last, after both sequences have been added.
            attributes.removePrivateAttributes();
        }

        // Returns the same instance that was passed in, now changed in place.
        return attributes;
    }

    /**
     * This method removes unwanted characters from input string
     *
     * @param str incoming string
     * @return cleaned string
     */
    private String cleanString(String str) {
        // Removes every newline and tab character, for example "AB\tC\n" becomes "ABC". Other
        // characters, including carriage returns and spaces, stay.
        str = str.replaceAll("\n", "");
        str = str.replaceAll("\t", "");
        return str;
    }

    /**
     * This method filters variables from UI input fields and replaces them with their respective values.
     */
    private String insertVariableValues(String param) {
        /* Add formatted date, time and timestamp */
        if (param.contains("[day]")) {
            // Each clock token replaces all of its occurrences. Checking with contains first skips
            // creating a formatter when the token is absent.
            param = formatTimeParam(param, "[day]", "dd");
        }
        if (param.contains("[month]")) {
            param = formatTimeParam(param, "[month]", "MM");
        }
        if (param.contains("[year]")) {
            param = formatTimeParam(param, "[year]", "yyyy");
        }
        if (param.contains("[date]")) {
            param = formatTimeParam(param, "[date]", "yyyyMMdd");
        }
        if (param.contains("[hour]")) {
            param = formatTimeParam(param, "[hour]", "HH");
        }
        if (param.contains("[minute]")) {
            param = formatTimeParam(param, "[minute]", "mm");
        }
        if (param.contains("[second]")) {
            param = formatTimeParam(param, "[second]", "ss");
        }
        if (param.contains("[millisecond]")) {
            // The "S" pattern gives milliseconds without zero padding, so 7 ms gives "7" and 123
            // ms gives "123".
            param = formatTimeParam(param, "[millisecond]", "S");
        }
        if (param.contains("[time]")) {
            // All clock tokens use the single clock reading taken in process. "[date]" and
            // "[time]" in one value therefore agree.
            param = formatTimeParam(param, "[time]", "HHmmss");
        }
        /* Add original DICOM tag's values */
        if (param.contains("[studyinstanceuid]")) {
            // Tokens from here on insert the values recorded before any write. A tag missing from
            // the dataset becomes an empty string.
            param = param.replace("[studyinstanceuid]", oldStudyInstanceUid != null ? oldStudyInstanceUid : "");
        }
        if (param.contains("[sopinstanceuid]")) {
            param = param.replace("[sopinstanceuid]", oldSopInstanceUid != null ? oldSopInstanceUid : "");
        }
        if (param.contains("[seriesinstanceuid]")) {
            param = param.replace("[seriesinstanceuid]", oldSeriesInstanceUid != null ? oldSeriesInstanceUid : "");
        }
        // Assumes StudyDate starts with YYYYMMDD: characters 7 and 8 give the day, 5 and 6 the
        // month, 1 to 4 the year. When StudyDate is missing the token text is left in the value.
        if (param.contains("[studydate_day]") && oldStudyDate != null) {
            final String s = oldStudyDate.substring(6, 8);
            param = param.replace("[studydate_day]", s != null ? s : "");
        }
        if (param.contains("[studydate_month]") && oldStudyDate != null) {
            final String s = oldStudyDate.substring(4, 6);
            param = param.replace("[studydate_month]", s != null ? s : "");
        }
        if (param.contains("[studydate_year]") && oldStudyDate != null) {
            final String s = oldStudyDate.substring(0, 4);
            param = param.replace("[studydate_year]", s != null ? s : "");
        }
        if (param.contains("[studytime_hour]") && oldStudyTime != null) {
            // Assumes StudyTime starts with HHMMSS. A value shorter than 6 characters gives an
            // empty second token, and a missing StudyTime leaves the token in place.
            final String s = oldStudyTime.substring(0, 2);
            param = param.replace("[studytime_hour]", s != null ? s : "");
        }
        if (param.contains("[studytime_minute]") && oldStudyTime != null) {
            final String s = oldStudyTime.substring(2, 4);
            param = param.replace("[studytime_minute]", s != null ? s : "");
        }
        if (param.contains("[studytime_second]") && oldStudyTime != null) {
            final String s = oldStudyTime.length() >= 6 ? oldStudyTime.substring(4, 6) : "";
            param = param.replace("[studytime_second]", s != null ? s : "");
        }
        /* Add unit's id, name and DICOM tags */
        if (param.contains("[selectedunitid]")) {
            // Unit ID and name come from the constructor and are the same for every dataset this
            // instance processes.
            param = param.replace("[selectedunitid]", unitID != null ? unitID : "");
        }
        if (param.contains("[selectedunitname]")) {
            param = param.replace("[selectedunitname]", unitName != null ? unitName : "");
        }
        if (param.contains("[patientid]")) {
            // Inserts the patient ID as it was before this call, even when the patientid template
            // itself writes a new ID.
            param = param.replace("[patientid]", oldPatID != null ? oldPatID : "");
        }
        if (param.contains("[newpatientid]")) {
            // old ID + ID in CSV, leave blank if no ID in CSV --> key not contained
            String newpatientid = null;
            // Without an original patient ID no lookup is made, and the token becomes an empty
            // string.
            if (oldPatID != null) {
                newpatientid = newPatientIds.get(oldPatID);
            }
            param = param.replace("[newpatientid]", newpatientid != null ? newpatientid : "");
        }
        if (param.contains("[patientname]")) {
            param = param.replace("[patientname]", oldPatName != null ? oldPatName : "");
        }
        if (param.contains("[patientaddress]")) {
            param = param.replace("[patientaddress]", oldPatAddress != null ? oldPatAddress : "");
        }
        if (param.contains("[accessionnumber]")) {
            param = param.replace("[accessionnumber]", oldAccNr != null ? oldAccNr : "");
        }
        if (param.contains("[patientbirthday]")) {
            param = param.replace("[patientbirthday]", oldBirthDate != null ? oldBirthDate : "");
        }
        if (param.contains("[studydate]")) {
            param = param.replace("[studydate]", oldStudyDate != null ? oldStudyDate : "");
        }
        if (param.contains("[studytime]")) {
            param = param.replace("[studytime]", oldStudyTime != null ? oldStudyTime : "");
        }
        if (param.contains("[seriesdate]")) {
            param = param.replace("[seriesdate]", oldSeriesDate != null ? oldSeriesDate : "");
        }
        if (param.contains("[seriestime]")) {
            param = param.replace("[seriestime]", oldSeriesTime != null ? oldSeriesTime : "");
        }
        if (param.contains("[acquisitiondate]")) {
            param = param.replace("[acquisitiondate]", oldAcquisitionDate != null ? oldAcquisitionDate : "");
        }
        if (param.contains("[acquisitiontime]")) {
            param = param.replace("[acquisitiontime]", oldAcquisitionTime != null ? oldAcquisitionTime : "");
        }
        if (param.contains("[contentdate]")) {
            param = param.replace("[contentdate]", oldContentDate != null ? oldContentDate : "");
        }
        if (param.contains("[contenttime]")) {
            param = param.replace("[contenttime]", oldContentTime != null ? oldContentTime : "");
        }
        if (param.contains("[manufacturer]")) {
            param = param.replace("[manufacturer]", oldManufacturer != null ? oldManufacturer : "");
        }
        if (param.contains("[institutionname]")) {
            param = param.replace("[institutionname]", oldInstitutionName != null ? oldInstitutionName : "");
        }
        if (param.contains("[institutionaddress]")) {
            param = param.replace("[institutionaddress]", oldInstitutionAddress != null ? oldInstitutionAddress : "");
        }
        if (param.contains("[referringphysicianname]")) {
            param = param.replace("[referringphysicianname]", oldReferringPhysicianName != null ? oldReferringPhysicianName : "");
        }
        if (param.contains("[stationname]")) {
            param = param.replace("[stationname]", oldStationName != null ? oldStationName : "");
        }
        if (param.contains("[operatorsname]")) {
            param = param.replace("[operatorsname]", oldOperatorsName != null ? oldOperatorsName : "");
        }
        if (param.contains("[manufacturerModelName]")) {
            // This token is matched with its capital letters as written, unlike the all-lowercase
            // tokens around it.
            param = param.replace("[manufacturerModelName]", oldManufacturerModelName != null ? oldManufacturerModelName : "");
        }
        if (param.contains("[modality]")) {
            param = param.replace("[modality]", oldModality != null ? oldModality : "");
        }
        if (param.contains("[modalitiesinstudy]")) {
            param = param.replace("[modalitiesinstudy]", oldModalitiesInStudy != null ? oldModalitiesInStudy : "");
        }
        // Tokens with no matching check, and date or time tokens whose source tag is missing, stay
        // in the returned text as written.
        return param;
    }

    /**
     * This method uses the SimpleDateFormat to format the time parameter into desired format.
     *
     * @return the parameter with the variable replaced by the formatted current time
     */
    private String formatTimeParam(String param, String variable, String format) {
        // Uses the clock reading taken once in process, so all tokens share the same moment.
        // SimpleDateFormat formats in the JVM's default time zone, so the digits follow the local
        // clock.
        date_format = new SimpleDateFormat(format);
        // String.replace swaps every occurrence, so "[hour][hour]" at 09:05 gives "0909".
        param = param.replace(variable, date_format.format(date));
        return param;
    }

    /**
     * This method adds or modifies the Contributing Equipment Sequence Item of the DICOM File
     * to specify the correct institution of the import station.
     */
    private void setContribEquipment() {
        /* Add formatted current time to contributuing equipment */
        date = new Date();
        date_format = new SimpleDateFormat("yyyyMMddHHmmss");
        /* Removes old Contributing Equipment Attribute */
        attributes.remove(Tag.ContributingEquipmentSequence);
        /* Set new Contributing Equipment Sequence Item */
        Sequence contributingEquipmentSequence = attributes.newSequence(0x0018A001, 0);
        Attributes contributingEquipmentSequenceAttributes = new Attributes();
        // The nested sequence receives one item built from the three fixed code strings below.
        Sequence purposeOfReferenceCodeSequence = contributingEquipmentSequenceAttributes.newSequence(0x0040A170, 0);
        Attributes purposeOfReferenceCodeSequenceAttributes = new Attributes();
        purposeOfReferenceCodeSequenceAttributes.setString(0x00080102, DICT.vrOf(0x00080102), "DCM");
        purposeOfReferenceCodeSequenceAttributes.setString(0x00080100, DICT.vrOf(0x00080100), "MEDIM");
        purposeOfReferenceCodeSequenceAttributes.setString(0x00080104, DICT.vrOf(0x00080104), "Portable Media Importer Equipment"); //set always to "Portable Media Importer Equipment"
        purposeOfReferenceCodeSequence.add(purposeOfReferenceCodeSequenceAttributes);
        // softwareManufacturer comes from the constructor and is not taken from the preferences.
        contributingEquipmentSequenceAttributes.setString(Tag.Manufacturer, DICT.vrOf(Tag.Manufacturer), softwareManufacturer);
        // Uses the expanded importing institution and station from process. Both may be empty
        // strings when the preferences leave them blank.
        contributingEquipmentSequenceAttributes.setString(Tag.InstitutionName, DICT.vrOf(Tag.InstitutionName), importingInstitutionString);
        contributingEquipmentSequenceAttributes.setString(Tag.StationName, DICT.vrOf(Tag.StationName), importingStationString);
        // Formats the new clock reading with the 14-digit pattern set above. At 14:05:09 the last
        // six digits are "140509".
        contributingEquipmentSequenceAttributes.setString(0x0018A002, DICT.vrOf(0x0018A002), date_format.format(date));
        // The item is added only after all its fields are set, so the dataset never holds a partly
        // filled item from this method.
        contributingEquipmentSequence.add(contributingEquipmentSequenceAttributes);
    }

    /**
     * This method sets the original tags of the DICOM File.
     */
    private void setOriginalAttributesSequence() {
        /* Removes old Original Attributes Sequence */
        attributes.remove(Tag.OriginalAttributesSequence);
        /* Set new Original Attributes Sequence Item */
        Sequence originalAttributesSequence = attributes.newSequence(0x04000561, 0);
        Attributes originalAttributes = new Attributes();
        // An original value is recorded only when the dataset had it, the expanded template is
        // non-empty and the two differ. Those are exactly the cases where process replaced the
        // tag. A template of "[patientid]" expands to the old ID itself, so nothing is recorded
        // for it.
        if (oldPatID != null && patIDString.length() > 0 && !oldPatID.equals(patIDString)) {
            originalAttributes.setString(Tag.PatientID, DICT.vrOf(Tag.PatientID), oldPatID);
        }
        if (oldPatName != null && patNameString.length() > 0 && !oldPatName.equals(patNameString)) {
            originalAttributes.setString(Tag.PatientName, DICT.vrOf(Tag.PatientName), oldPatName);
        }
        if (oldPatAddress != null && patAddressString.length() > 0 && !oldPatAddress.equals(patAddressString)) {
            originalAttributes.setString(Tag.PatientAddress, DICT.vrOf(Tag.PatientAddress), oldPatAddress);
        }
        // Compares against the possibly cut accession number. An old value "A1" with the template
        // "[accessionnumber]-X" gives "A1-X", which differs, so "A1" is recorded.
        if (oldAccNr != null && accNrString.length() > 0 && !oldAccNr.equals(accNrString)) {
            originalAttributes.setString(Tag.AccessionNumber, DICT.vrOf(Tag.AccessionNumber), oldAccNr);
        }
        if (oldBirthDate != null && birthDateString.length() > 0 && !oldBirthDate.equals(birthDateString)) {
            originalAttributes.setString(Tag.PatientBirthDate, DICT.vrOf(Tag.PatientBirthDate), oldBirthDate);
        }
        if (oldStudyInstanceUid != null && studyInstanceUidString.length() > 0 && !oldStudyInstanceUid.equals(studyInstanceUidString)) {
            originalAttributes.setString(Tag.StudyInstanceUID, DICT.vrOf(Tag.StudyInstanceUID), oldStudyInstanceUid);
        }
        if (oldSopInstanceUid != null && sopInstanceUidString.length() > 0 && !oldSopInstanceUid.equals(sopInstanceUidString)) {
            originalAttributes.setString(Tag.SOPInstanceUID, DICT.vrOf(Tag.SOPInstanceUID), oldSopInstanceUid);
        }
        if (oldSeriesInstanceUid != null && seriesInstanceUidString.length() > 0 && !oldSeriesInstanceUid.equals(seriesInstanceUidString)) {
            originalAttributes.setString(Tag.SeriesInstanceUID, DICT.vrOf(Tag.SeriesInstanceUID), oldSeriesInstanceUid);
        }
        if (oldStudyDate != null && studyDateString.length() > 0 && !oldStudyDate.equals(studyDateString)) {
            originalAttributes.setString(Tag.StudyDate, DICT.vrOf(Tag.StudyDate), oldStudyDate);
        }
        if (oldStudyTime != null && studyTimeString.length() > 0 && !oldStudyTime.equals(studyTimeString)) {
            originalAttributes.setString(Tag.StudyTime, DICT.vrOf(Tag.StudyTime), oldStudyTime);
        }
        if (oldSeriesDate != null && seriesDateString.length() > 0 && !oldSeriesDate.equals(seriesDateString)) {
            originalAttributes.setString(Tag.SeriesDate, DICT.vrOf(Tag.SeriesDate), oldSeriesDate);
        }
        if (oldSeriesTime != null && seriesTimeString.length() > 0 && !oldSeriesTime.equals(seriesTimeString)) {
            originalAttributes.setString(Tag.SeriesTime, DICT.vrOf(Tag.SeriesTime), oldSeriesTime);
        }
        if (oldAcquisitionDate != null && acquisitionDateString.length() > 0 && !oldAcquisitionDate.equals(acquisitionDateString)) {
            originalAttributes.setString(Tag.AcquisitionDate, DICT.vrOf(Tag.AcquisitionDate), oldAcquisitionDate);
        }
        if (oldAcquisitionTime != null && acquisitionTimeString.length() > 0 && !oldAcquisitionTime.equals(acquisitionTimeString)) {
            originalAttributes.setString(Tag.AcquisitionTime, DICT.vrOf(Tag.AcquisitionTime), oldAcquisitionTime);
        }
        if (oldContentDate != null && contentDateString.length() > 0 && !oldContentDate.equals(contentDateString)) {
            originalAttributes.setString(Tag.ContentDate, DICT.vrOf(Tag.ContentDate), oldContentDate);
        }
        if (oldContentTime != null && contentTimeString.length() > 0 && !oldContentTime.equals(contentTimeString)) {
            originalAttributes.setString(Tag.ContentTime, DICT.vrOf(Tag.ContentTime), oldContentTime);
        }
        if (oldManufacturer != null && manufacturerString.length() > 0 && !oldManufacturer.equals(manufacturerString)) {
            originalAttributes.setString(Tag.Manufacturer, DICT.vrOf(Tag.Manufacturer), oldManufacturer);
        }
        if (oldInstitutionName != null && institutionNameString.length() > 0 && !oldInstitutionName.equals(institutionNameString)) {
            originalAttributes.setString(Tag.InstitutionName, DICT.vrOf(Tag.InstitutionName), oldInstitutionName);
        }
        if (oldInstitutionAddress != null && institutionAddressString.length() > 0 && !oldInstitutionAddress.equals(institutionAddressString)) {
            originalAttributes.setString(Tag.InstitutionAddress, DICT.vrOf(Tag.InstitutionAddress), oldInstitutionAddress);
        }
        if (oldReferringPhysicianName != null && referringPhysicianNameString.length() > 0 && !oldReferringPhysicianName.equals(referringPhysicianNameString)) {
            originalAttributes.setString(Tag.ReferringPhysicianName, DICT.vrOf(Tag.ReferringPhysicianName), oldReferringPhysicianName);
        }
        if (oldStationName != null && stationNameString.length() > 0 && !oldStationName.equals(stationNameString)) {
            originalAttributes.setString(Tag.StationName, DICT.vrOf(Tag.StationName), oldStationName);
        }
        if (oldOperatorsName != null && operatorsNameString.length() > 0 && !oldOperatorsName.equals(operatorsNameString)) {
            originalAttributes.setString(Tag.OperatorsName, DICT.vrOf(Tag.OperatorsName), oldOperatorsName);
        }
        if (oldManufacturerModelName != null && manufacturerModelNameString.length() > 0 && !oldManufacturerModelName.equals(manufacturerModelNameString)) {
            originalAttributes.setString(Tag.ManufacturerModelName, DICT.vrOf(Tag.ManufacturerModelName), oldManufacturerModelName);
        }
        if (oldModality != null && modalityString.length() > 0 && !oldModality.equals(modalityString)) {
            originalAttributes.setString(Tag.Modality, DICT.vrOf(Tag.Modality), oldModality);
        }
        if (oldModalitiesInStudy != null && modalitiesInStudyString.length() > 0 && !oldModalitiesInStudy.equals(modalitiesInStudyString)) {
            originalAttributes.setString(Tag.ModalitiesInStudy, DICT.vrOf(Tag.ModalitiesInStudy), oldModalitiesInStudy);
        }
        // Only differs when the YBR_RCT fix changed the value to RGB. The extra null check is
        // needed because this field is assigned only when the fix flag is on.
        if (oldPhotomatricInterpretation != null && photometricInterpretationString != null && photometricInterpretationString.length() > 0 && !oldPhotomatricInterpretation.equals(photometricInterpretationString)) {
            originalAttributes.setString(Tag.PhotometricInterpretation, DICT.vrOf(Tag.PhotometricInterpretation), oldPhotomatricInterpretation);
        }
        // The item is added even when none of the checks matched, so with the option on the
        // sequence holds one item that may be empty.
        originalAttributesSequence.add(originalAttributes);
    }
}
