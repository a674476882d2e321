/*
 * Runs as a JavaFX background task that finds DICOM objects in the given files or directories,
 * sends them to the configured destination and reports every step as text through a shared message
 * queue. call searches a DICOMDIR first and falls back to scanning files. It then hands the
 * objects to a FileSender with this workflow as progress reporter and attributes processor, so
 * preProcess filters, changes, extracts and collects each object and postProcess reports its
 * result. Unsent objects are retried and optionally copied aside, and a notification with the
 * collected studies follows when anything was sent.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.dicom.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.network.CtpHttpFileSender;
import de.norraren.ikr.base.dicom.network.DicomFileSender;
import de.norraren.ikr.base.dicom.network.FileSender;
import de.norraren.ikr.base.dicom.network.NullFileSender;
import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.DicomFileSeeker;
import de.norraren.ikr.base.dicom.util.DicomdirSeeker;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;
import de.norraren.ikr.xpipe.entities.Notification;
import de.norraren.ikr.xpipe.entities.Study;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.PersonName;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.IncompatibleConnectionException;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class DicomFindProcessSendWorkflow extends Task<Void> implements ProgressReporter, AttributesProcessor
{

    private static final Logger LOG = Logger.getLogger(DicomFindProcessSendWorkflow.class.getName());
    private final ResourceBundle translations;
    private final List<Path> importFilesOrDirs;
    private final Path failedDirectory;
    /**
     * Number of extra send attempts for the objects still unsent after the first attempt; zero or
     * less means no retry.
     */
    private final int blockRetries;
    /**
     * Optional file that receives one extracted tag line per accepted object; null disables
     * extraction.
     */
    private final Path tagExtractFile;
    /**
     * Rebuilt for every send attempt, so each attempt works only on the objects still remaining.
     */
    private FileSender fileSender;
    /**
     * Null when no sender name or email is configured, which suppresses the notification.
     */
    private NotificationSender notificationSender;
    private final PreferencesMap preferencesMap;
    private final CsvMap patientIdMap;
    private final String unitId;
    private final String unitName;
    private final String senderName;
    private final String senderEmail;
    private final HashSet<String> emailReceiverSet;
    private final String message;
    private final String softwareManufacturer;
    /**
     * Every status text goes here through setMessage; put blocks while a bounded queue is full.
     */
    private final BlockingQueue<String> messageQueue;
    /**
     * Set when call starts and used for the total duration in the summary.
     */
    private long startTime;
    /**
     * Set in preProcess for each object and read by the following postProcess to time that object.
     */
    private long startTimeFile;
    /**
     * Filled in preProcess; identical study strings are listed only once in the summary, in no
     * fixed order.
     */
    private final HashSet<String> studyStringSet;
    /**
     * Collects the Study of each accepted object for the notification.
     */
    private final HashSet<Study> studySet;

    /**
     * Stores configuration only; nothing is searched or sent until the task runs, and the
     * collecting sets start empty for each instance.
     */
    public DicomFindProcessSendWorkflow(List<Path> importFilesOrDirs, Path tempDirectory, Path failedDirectory,
        int blockRetries, Path tagExtractFile, PreferencesMap preferencesMap, CsvMap patientIdMap, String unitID,
        String unitName, String senderName, String senderEmail, HashSet<String> emailReceiverSet, String message,
        String softwareManufacturer, BlockingQueue<String> messageQueue, ResourceBundle translations)
    {
        this.translations = translations;
        this.importFilesOrDirs = importFilesOrDirs;
        this.failedDirectory = failedDirectory;
        this.blockRetries = blockRetries;
        this.tagExtractFile = tagExtractFile;
        this.unitId = unitID;
        this.unitName = unitName;
        this.preferencesMap = preferencesMap;
        this.patientIdMap = patientIdMap;
        this.senderName = senderName;
        this.senderEmail = senderEmail;
        this.emailReceiverSet = emailReceiverSet;
        this.message = message;
        this.softwareManufacturer = softwareManufacturer;
        this.messageQueue = messageQueue;

        this.studyStringSet = new HashSet<>();
        this.studySet = new HashSet<>();
    }

    /**
     * Convenience form for a single file or directory, wrapped in a one-element list.
     */
    public DicomFindProcessSendWorkflow(Path importFileOrDir, Path tempDirectory, Path failedDirectory,
        int blockRetries, Path tagExtractFile, PreferencesMap preferencesMap, CsvMap patientIdMap, String unitID,
        String unitName, String senderName, String senderEmail, HashSet<String> emailReceiverSet, String message,
        String softwareManufacturer, BlockingQueue<String> messageQueue, ResourceBundle translations)
    {
        this(Arrays.asList(importFileOrDir), tempDirectory, failedDirectory, blockRetries, tagExtractFile,
            preferencesMap, patientIdMap, unitID, unitName, senderName, senderEmail, emailReceiverSet, message,
            softwareManufacturer, messageQueue, translations);
    }

    @Override
    protected Void call()
    {
        // Recorded before searching, so the reported time includes the DICOM search.
        startTime = Calendar.getInstance().getTimeInMillis();

        notificationSender = buildNotificationSender();

        setMessage(translations.getString("searchDICOM") + " ");
        // A negative work value puts the task's progress into the indeterminate state while
        // searching.
        updateProgress(-1, 0);
        // A DICOMDIR index is tried first; only when it yields nothing are the inputs scanned file
        // by file.
        List<SimpleDicomObject> simpleDicomObjects = DicomdirSeeker.searchDicom(importFilesOrDirs);

        if (simpleDicomObjects == null || simpleDicomObjects.isEmpty())
        {
            simpleDicomObjects = DicomFileSeeker.searchDicom(importFilesOrDirs, true);
        }

        updateProgress(0, 0);

        if (simpleDicomObjects != null && !simpleDicomObjects.isEmpty())
        {
            setMessage(
                translations.getString("success") + " (" + simpleDicomObjects.size() + " " + translations.getString(
                    "foundFiles") + ")\n");

            // Kept as the original count; remaining is subtracted from it for the summary and the
            // notification check.
            int all = simpleDicomObjects.size();

            fileSender = buildFileSender(simpleDicomObjects);
            // if sending fails completely, all files count as remaining
            List<SimpleDicomObject> remainingSimpleDicomObjects = simpleDicomObjects;
            try
            {
                // This workflow is passed as both reporter and processor, so the sender can call
                // reportProgress, preProcess and postProcess while it works; the returned list
                // holds the objects not sent.
                remainingSimpleDicomObjects = fileSender.send(this, this);
            }
            catch (IOException | InterruptedException | IncompatibleConnectionException
                | GeneralSecurityException e)
            {
                LOG.log(Level.SEVERE, null, e);
                if (e instanceof InterruptedException)
                {
                    // Restores the interrupt flag so later blocking calls and the caller can see
                    // it; the run still goes on to the retry and summary steps.
                    Thread.currentThread().interrupt();
                }
            }
            // If send threw, the list is still the full input, so every object counts as unsent.
            int remaining = remainingSimpleDicomObjects.size();

            int i = 1;
            // Example: with blockRetries 2 and 3 objects left after the first send, at most two
            // more sends run, each on whatever the previous one left, stopping early once none
            // remain.
            while (remaining > 0 && i <= blockRetries)
            {
                setMessage(String.format(translations.getString("autoRetry"), i) + "\n");

                fileSender = buildFileSender(remainingSimpleDicomObjects);
                try
                {
                    remainingSimpleDicomObjects = fileSender.send(this, this);
                }
                catch (IOException | InterruptedException | IncompatibleConnectionException
                    | GeneralSecurityException e)
                {
                    LOG.log(Level.SEVERE, null, e);
                    if (e instanceof InterruptedException)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
                remaining = remainingSimpleDicomObjects.size();
                i++;
            }

            // Unsent objects are copied aside only when a failed directory is configured and
            // already exists; it is not created here.
            if (remaining > 0 && failedDirectory != null && Files.exists(failedDirectory))
            {
                saveFailedFiles(remainingSimpleDicomObjects);
            }

            // The filesystems of all found objects, sent or not, are closed only after the failed
            // copies were made from them.
            for (SimpleDicomObject simpleDicomObject : simpleDicomObjects)
            {
                simpleDicomObject.closeFilesystem();
            }

            // all - remaining is the sent count; a notification goes out only if at least one
            // object went through and a notification sender was built.
            if (all - remaining > 0 && notificationSender != null)
            {
                setMessage(translations.getString("sendingEmail") + " ");
                Notification notification = new Notification(senderName, senderEmail, emailReceiverSet, message,
                    studySet);

                Boolean res = notificationSender.send(notification);
                if (res)
                {
                    setMessage(translations.getString("success") + "\n");
                }
                else
                {
                    setMessage("\n    " + translations.getString("errorSendEmail") + "\n");
                }
            }

            // Example: 125400 ms elapsed gives 125 seconds, shown as 2 minutes and 5 seconds.
            long time = Calendar.getInstance().getTimeInMillis() - startTime;
            long secs = time / 1000;
            long mins = secs / 60;
            long restsecs = secs % 60;

            setMessage("\n" + translations.getString("studies") + ":\n");
            for (String studyString : studyStringSet)
            {
                setMessage(studyString + "\n");
            }

            // Reports sent over found, for example 7/10 when three objects stayed unsent after all
            // retries.
            setMessage("\n" + translations.getString("sendFiles") + ": " + (all - remaining) + "/" + all + "\n");
            setMessage(String.format(translations.getString("time"), mins, restsecs) + "\n");
            setMessage(translations.getString("transferCompleted") + "\n");
        }
        else
        {
            setMessage("\n    " + translations.getString("noDICOMFound") + "\n");
        }

        return null;
    }

    /**
     * Chooses the sender from the type preference: DICOM network transfer with host, port, called
     * and calling AE titles and a pixel decompression flag, HTTP upload with URL and credentials,
     * or a NullFileSender; any other type returns null.
     */
    private FileSender buildFileSender(List<SimpleDicomObject> simpleDicomFiles)
    {
        FileSender fs = null;
        if (preferencesMap.get("type").equals("DICOM"))
        {
            // The port preference must parse as an integer, otherwise Integer.parseInt throws
            // NumberFormatException, which call does not catch.
            fs = new DicomFileSender(simpleDicomFiles, preferencesMap.get("ip"),
                Integer.parseInt(preferencesMap.get("port")), preferencesMap.get("aetitle"),
                preferencesMap.get("callingaetitle"), preferencesMap.get("pixeldecompression").equals("true"), this);
        }
        else if (preferencesMap.get("type").equals("CTPHTTP"))
        {
            fs = new CtpHttpFileSender(simpleDicomFiles, preferencesMap.get("url"), preferencesMap.get("username"),
                preferencesMap.get("password"));
        }
        else if (preferencesMap.get("type").equals("NULL"))
        {
            fs = new NullFileSender(simpleDicomFiles);
        }
        return fs;
    }

    /**
     * A notification sender is built only when both sender name and sender email are non-empty,
     * and it always uses the HTTP URL and credentials from the preferences, whatever transfer type
     * is chosen.
     */
    private NotificationSender buildNotificationSender()
    {
        NotificationSender ns = null;
        if (this.senderName != null && !this.senderName.isEmpty() && this.senderEmail != null && !this.senderEmail
            .isEmpty())
        {
            ns = new CtpHttpNotificationSender(preferencesMap.get("url"), preferencesMap.get("username"),
                preferencesMap.get("password"));
        }
        return ns;
    }

    /**
     * Collects the patient and study values shown in the summary and the notification. Each value
     * starts as an empty string; a read error or missing tag is logged and leaves it empty, so a
     * Study is built even from incomplete attributes.
     */
    private Study buildStudy(Attributes attributes)
    {
        String patientID = "";
        String patientName = "";
        String patientFamilyName = "";
        String patientGivenName = "";
        String patientBirthdate = "";
        String patientBirthyear = "";
        String modality = "";
        String studyDate = "";

        try
        {
            patientID = AttrsUtils.readStringOrDflt(attributes, Tag.PatientID, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
        if (patientID.isEmpty())
        {
            LOG.log(Level.INFO, "PatientID not available!");
        }

        try
        {
            patientName = AttrsUtils.readStringOrDflt(attributes, Tag.PatientName, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
        if (patientName.isEmpty())
        {
            LOG.log(Level.INFO, "PatientName not available!");
        }
        else
        {
            // PersonName splits the DICOM caret-separated form, so a name Family^Given yields
            // family name Family and given name Given.
            PersonName personName = new PersonName(patientName);
            patientFamilyName = personName.get(PersonName.Component.FamilyName);
            patientGivenName = personName.get(PersonName.Component.GivenName);
        }

        try
        {
            patientBirthdate = AttrsUtils.readStringOrDflt(attributes, Tag.PatientBirthDate, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
        if (patientBirthdate.isEmpty())
        {
            LOG.log(Level.INFO, "PatientBirthdate not available!");
        }
        else
        {
            try
            {
                SimpleDateFormat formaterfrom = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat formaterto = new SimpleDateFormat("yyyy");
                // Reduces a yyyyMMdd birth date to its four-digit year; if parsing fails the year
                // stays empty while the full birth date is still passed on.
                patientBirthyear = formaterto.format(formaterfrom.parse(patientBirthdate));
            }
            catch (ParseException e)
            {
                LOG.log(Level.SEVERE, null, e);
            }
        }

        try
        {
            modality = AttrsUtils.readStringOrDflt(attributes, Tag.Modality, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
        if (modality.isEmpty())
        {
            LOG.log(Level.INFO, "Modality not available!");
        }

        try
        {
            studyDate = AttrsUtils.readStringOrDflt(attributes, Tag.StudyDate, "");
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, null, e);
        }
        if (studyDate.isEmpty())
        {
            LOG.log(Level.INFO, "StudyDate not available!");
        }
        else
        {
            try
            {
                SimpleDateFormat formaterfrom = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat formaterto = new SimpleDateFormat("dd.MM.yyyy");
                // Reformats a yyyyMMdd study date to day.month.year with dots; if parsing fails
                // the raw value is kept.
                studyDate = formaterto.format(formaterfrom.parse(studyDate));
            }
            catch (ParseException e)
            {
                LOG.log(Level.SEVERE, null, e);
            }
        }

        Study study = new Study(patientID, patientName, patientFamilyName, patientGivenName, patientBirthdate,
            patientBirthyear, modality, studyDate);

        return study;
    }

    /**
     * Copies each unsent object's file into the failed directory, named by its SOP instance UID
     * plus .dcm and replacing any existing file of that name, so objects sharing a UID leave one
     * copy. A failed copy is logged and skipped, and progress restarts at zero and counts every
     * object, copied or not.
     */
    private void saveFailedFiles(List<SimpleDicomObject> simpleDicomObjects)
    {
        setMessage(translations.getString("savingFailedFiles") + " " + failedDirectory.toAbsolutePath().toString()
            + "\n");

        updateProgress(0, simpleDicomObjects.size());
        int done = 0;
        for (SimpleDicomObject dicomFileToSend : simpleDicomObjects)
        {
            Path failedFileDestination = Paths
                .get(failedDirectory.toAbsolutePath().toString(), (dicomFileToSend.getSOPInstanceUID() + ".dcm"));

            try
            {
                Files.copy(dicomFileToSend.getDicomFile(), failedFileDestination, REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                LOG.log(Level.SEVERE, null, ex);
            }
            done++;
            updateProgress(done, simpleDicomObjects.size());
        }
    }

    /**
     * Each status text is both queued for the reader of messageQueue and logged. If put is
     * interrupted, the text is only logged and the interrupt flag is set again so later blocking
     * calls can react.
     */
    private void setMessage(String m)
    {
        try
        {
            this.messageQueue.put(m);
        }
        catch (InterruptedException ex)
        {
            LOG.log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }

        LOG.log(Level.INFO, m);
    }

    /**
     * Forwards progress from the file sender to Task.updateProgress, which may be called from this
     * background thread.
     */
    @Override
    public void reportProgress(int progress, int total)
    {
        updateProgress(progress, total);
    }

    /**
     * Runs before each object is sent. It returns null to reject an object whose SOP class or
     * transfer syntax is missing from a configured list, where an empty or absent list accepts
     * everything; otherwise it returns the attributes to send, possibly changed. Null or empty
     * input is reported as a read error and returned unchanged.
     */
    @Override
    public Attributes preProcess(Attributes attributes, String transferSyntaxUID, int number, int total)
    {
        startTimeFile = Calendar.getInstance().getTimeInMillis();

        setMessage("(" + number + "/" + total + ") ");

        if (attributes != null && !attributes.isEmpty())
        {
            ArrayList<String> supportedSOPs = preferencesMap.getNewlineSplittedItemsList("supportedsopclasses");
            ArrayList<String> supportedTransferSyntaxes = preferencesMap
                .getNewlineSplittedItemsList("supportedtransfersyntaxes");

            String SOP = null;
            try
            {
                // If the SOP class cannot be read, SOP stays null, which no list contains, so the
                // object is rejected whenever a SOP list is configured.
                SOP = AttrsUtils.readStringOrNull(attributes, Tag.SOPClassUID);
            }
            catch (IOException e)
            {
                LOG.log(Level.SEVERE, null, e);
            }

            if (supportedSOPs != null && !supportedSOPs.isEmpty() && !supportedSOPs.contains(SOP))
            {
                setMessage(String.format(translations.getString("errorUnsupportedSOP"), SOP) + "\n");
                return null;
            }

            if (supportedTransferSyntaxes != null && !supportedTransferSyntaxes.isEmpty()
                && !supportedTransferSyntaxes.contains(transferSyntaxUID))
            {
                setMessage(
                    String.format(translations.getString("errorUnsupportedTransferSyntax"), transferSyntaxUID) + "\n");
                return null;
            }

            // Unless keeporiginal is exactly true, a new AttributesChanger changes the attributes
            // before extraction and study building, so both see the changed values rather than the
            // originals.
            if (!preferencesMap.get("keeporiginal").equals("true"))
            {
                AttributesChanger attributesChanger = new AttributesChanger(unitId, unitName, preferencesMap,
                    patientIdMap, softwareManufacturer);
                attributes = attributesChanger.process(attributes);
            }

            if (tagExtractFile != null)
            {

                try
                {
                    // A new extractor per object appends one line to the same file; an extraction
                    // error is logged and does not stop sending.
                    DbqAttributeExtractor te = new DbqAttributeExtractor(tagExtractFile);
                    te.saveTags(attributes);
                }
                catch (IOException ex)
                {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }

            // Study data comes from the attributes as they will be sent.
            Study study = buildStudy(attributes);
            String studyString = study.getStudyString();
            setMessage(studyString + " - ");

            studyStringSet.add(studyString);
            studySet.add(study);

            setMessage(translations.getString("sendFile") + " ");
        }
        else
        {
            setMessage(translations.getString("errorReadingFile") + "\n");
        }

        return attributes;
    }

    /**
     * Reports the outcome of the object last started in preProcess, timing it from startTimeFile.
     */
    @Override
    public void postProcess(Attributes attributes, Boolean success)
    {
        if (success)
        {
            float fileTime = Calendar.getInstance().getTimeInMillis() - startTimeFile;
            // Float division keeps the milliseconds, so 1234 ms becomes 1.234 and prints as 1.234s
            // instead of 1.
            fileTime /= 1000;
            setMessage(
                translations.getString("success") + " (" + String.format("%1$.3f", fileTime) + "s)\n");
        }
        else
        {
            setMessage("\n    " + translations.getString("errorTranfer") + "\n");
        }
    }

}
