/*
 * Runs as a JavaFX background Task that finds DICOM files, sends them through a sender chosen by
 * the preferences, retries what is left, copies files still unsent to a folder, and finally posts
 * a notification about the studies seen. The class also serves as the sender's progress reporter
 * and attribute processor. preProcess checks and optionally rewrites each file's attributes and
 * records its study; postProcess reports the outcome. call later reads the recorded study sets for
 * its summary and the notification. Every user-visible line goes through setMessage into the
 * shared message queue, and progress goes through updateProgress.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.network.CtpHttpFileSender;
import de.norraren.ikr.base.dicom.dcm4che.network.DicomFileSender;
import de.norraren.ikr.base.dicom.dcm4che.network.FileSender;
import de.norraren.ikr.base.dicom.dcm4che.network.NullFileSender;
import de.norraren.ikr.base.dicom.dcm4che.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFileSeeker;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomdirSeeker;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;
import de.norraren.ikr.xpipe.entities.Notification;
import de.norraren.ikr.xpipe.entities.Study;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

/**
 * Combination of DicomFileSeeker, AttributesChanger and DicomFileSender This
 * task finds, modifies and sends dicom files
 *
 */
public class DicomFindProcessSendWorkflow extends Task<Void> implements ProgressReporter, AttributesProcessor {

    private static final Logger LOG = Logger.getLogger(DicomFindProcessSendWorkflow.class.getName());

    /**
     * Localised texts. Every status line comes from keys in this bundle, some of them format
     * patterns, such as autoRetry with the round number and time with minutes and seconds.
     */
    private final ResourceBundle translation = ResourceBundle.getBundle("translations/xpipeclient-lib");

    private final List<File> importFilesOrDirs;
    private final File tempDirectory;
    private final File failedDirectory;
    /**
     * Number of extra send rounds after the first one; zero or less means no retry.
     */
    private final int blockRetries;
    private final File tagExtractFile;
    /**
     * Rebuilt for each send round with only the files still pending.
     */
    private FileSender fileSender;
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
     * Receives every status line; setMessage blocks on put while the queue has no room.
     */
    private final BlockingQueue<String> messageQueue;

    /**
     * startTime covers the whole run for the final summary; startTimeFile is reset in preProcess
     * and read in postProcess to time one file.
     */
    private long startTime;
    private long startTimeFile;

    /**
     * Filled in preProcess for each file that passes the checks, so both sets also hold studies
     * whose transfer later fails. Duplicates collapse by string equality or by Study's own
     * equality.
     */
    private final HashSet<String> studyStringSet;
    private final HashSet<Study> studySet;

    /**
     * Constructor
     *
     * @param importFilesOrDirs a list of dicom image files or directories with
     * dicom files
     * @param failedDirectory a directory for files which failed to be
     * transferred
     * @param blockRetries
     * @param tagExtractFile
     * @param preferencesMap
     * @param patientIdMap
     * @param unitID
     * @param unitName
     * @param senderName
     * @param senderEmail
     * @param emailReceiverSet
     * @param message
     * @param softwareManufacturer
     * @param messageQueue
     */
    public DicomFindProcessSendWorkflow(List<File> importFilesOrDirs, File tempDirectory, File failedDirectory, int blockRetries, File tagExtractFile,
            PreferencesMap preferencesMap, CsvMap patientIdMap, String unitID, String unitName, String senderName,
            String senderEmail, HashSet<String> emailReceiverSet,
            String message, String softwareManufacturer, BlockingQueue<String> messageQueue) {
        this.importFilesOrDirs = importFilesOrDirs;
        this.tempDirectory = tempDirectory;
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
     * Constructor
     *
     * @param importFileOrDir a dicom image file or a directory with dicom files
     * @param failedDirectory a directory for files which failed to be
     * transferred
     * @param blockRetries
     * @param tagExtractFile
     * @param preferencesMap
     * @param patientIdMap
     * @param unitID
     * @param unitName
     * @param senderName
     * @param senderEmail
     * @param emailReceiverSet
     * @param message
     * @param softwareManufacturer
     * @param messageQueue
     */
    public DicomFindProcessSendWorkflow(File importFileOrDir, File tempDirectory, File failedDirectory,
            int blockRetries, File tagExtractFile, PreferencesMap preferencesMap, CsvMap patientIdMap,
            String unitID, String unitName, String senderName, String senderEmail,
            HashSet<String> emailReceiverSet, String message, String softwareManufacturer, BlockingQueue<String> messageQueue) {
        // Wraps the single file or directory in a one-element fixed-size list and delegates to the
        // list constructor.
        this(Arrays.asList(importFileOrDir), tempDirectory, failedDirectory, blockRetries, tagExtractFile,
                preferencesMap, patientIdMap, unitID, unitName, senderName, senderEmail, emailReceiverSet,
                message, softwareManufacturer, messageQueue);
    }

    @Override
    protected Void call() {
        this.startTime = Calendar.getInstance().getTimeInMillis();

        // Built before any sending. It stays null when sender name or email is missing, and the
        // notification step is then skipped.
        this.notificationSender = buildNotificationSender();

        setMessage(translation.getString("searchDICOM") + " ");

        // A progress value of -1 marks the progress as indeterminate in JavaFX while the search
        // runs.
        updateProgress(-1, 0);

        // Search dicom files
        List<SimpleDicomObject> simpleDicomObjects = DicomdirSeeker.searchDicom(importFilesOrDirs);

        // The DICOMDIR-based search runs first; the inputs are scanned file by file only when it
        // yields nothing.
        if ((simpleDicomObjects == null) || simpleDicomObjects.isEmpty()) {
            simpleDicomObjects = DicomFileSeeker.searchDicom(importFilesOrDirs, true, false);
        }

        updateProgress(0, 0);

        if (simpleDicomObjects != null && !simpleDicomObjects.isEmpty()) {
            setMessage(translation.getString("success") + " (" + simpleDicomObjects.size() + " " + translation.getString("foundFiles") + ")\n");

            // Send dicom files first time
            int all = simpleDicomObjects.size();
            // The first round covers every found file. The list that send returns replaces
            // simpleDicomObjects and is treated as the files still pending.
            this.fileSender = buildFileSender(simpleDicomObjects);
            try {
                // If send throws, simpleDicomObjects keeps its previous value, so the whole batch
                // counts as unsent and goes into the retry loop.
                simpleDicomObjects = this.fileSender
                        .send(this, this);
            } catch (IOException | InterruptedException | IncompatibleConnectionException | GeneralSecurityException e) {
                LOG.log(Level.SEVERE, null, e);
                // Throwing InterruptedException clears the thread's interrupt flag, so it is set
                // again here to keep the interruption visible.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            // Optionally retry sending failed files
            int remaining = simpleDicomObjects.size();
            // Retry counter. For example, with blockRetries 2 and 3 of 10 files left after the
            // first round, round 1 resends those 3, round 2 resends whatever is left, and then the
            // loop stops even if files remain.
            int i = 1;
            while (remaining > 0 && i <= blockRetries) {
                setMessage(String.format(translation.getString("autoRetry"), i) + "\n");
                // A fresh sender is built for each round with only the pending files.
                this.fileSender = buildFileSender(simpleDicomObjects);
                try {
                    simpleDicomObjects = this.fileSender
                            .send(this, this);
                } catch (IOException | InterruptedException | IncompatibleConnectionException | GeneralSecurityException e) {
                    LOG.log(Level.SEVERE, null, e);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }

                remaining = simpleDicomObjects.size();

                i++;
            }

            // Save remaining failed files
            if (remaining > 0 && this.failedDirectory != null && this.failedDirectory.exists()) {
                // Reached only if a failed directory is configured and already exists; the
                // directory is not created here.
                saveFailedFiles(simpleDicomObjects);
            }

            // Send a notification email
            if (all - remaining > 0 && this.notificationSender != null) {
                // all - remaining is the count actually sent. With 10 found and 3 left it is 7, so
                // the notification goes out; with nothing sent it is skipped.
                setMessage(translation.getString("sendingEmail") + " ");

                // studySet holds every study recorded by preProcess across all rounds.
                Notification notification = new Notification(senderName, senderEmail, emailReceiverSet, message, studySet);

                Boolean res = this.notificationSender.send(notification);

                if (res) {
                    setMessage(translation.getString("success") + "\n");
                } else {
                    setMessage("\n    " + translation.getString("errorSendEmail") + "\n");
                }
            }

            // Show final results
            long time = Calendar.getInstance().getTimeInMillis() - this.startTime;
            // For example, 125400 ms gives secs 125, mins 2 and restsecs 5, which are then filled
            // into the time pattern.
            long secs = time / 1000;
            long mins = secs / 60;
            long restsecs = secs % 60;

            setMessage("\n" + translation.getString("studies") + ":\n");
            // HashSet iteration, so study lines appear in no fixed order.
            for (String studyString : this.studyStringSet) {
                setMessage(studyString + "\n");
            }
            setMessage("\n" + translation.getString("sendFiles") + ": " + (all - remaining) + "/" + all + "\n");
            setMessage(String.format(translation.getString("time"), mins, restsecs) + "\n");
            setMessage(translation.getString("transferCompleted") + "\n");
        } else {
            setMessage("\n    " + translation.getString("noDICOMFound") + "\n");
        }

        // The Task's result is unused; all output goes through the message queue and progress.
        return null;
    }

    /**
     * Chooses the sender by the preferences type. DICOM sends over the network using ip, port,
     * called and calling AE titles and a pixel decompression flag. CTPHTTP uploads with url,
     * credentials, a zip flag and a temp file supplier. NULL uses NullFileSender. Any other type
     * returns null.
     */
    private FileSender buildFileSender(List<SimpleDicomObject> simpleDicomFiles) {
        FileSender sender = null;
        if (this.preferencesMap.get("type").equals("DICOM")) {
            sender = new DicomFileSender(simpleDicomFiles, preferencesMap.get("ip"),
                    Integer.parseInt(preferencesMap.get("port")),
                    preferencesMap.get("aetitle"), preferencesMap.get("callingaetitle"),
                    (preferencesMap.get("pixeldecompression").equals("true")),
                    this);
        } else if (this.preferencesMap.get("type").equals("CTPHTTP")) {
            // Each call creates a DicomTempFileManager on tempDirectory. Its getTempDicomFile,
            // passed as a method reference, first deletes temp_ files in that directory that are
            // at least one day old, then names the file temp_<UID>.dcm.
            sender = new CtpHttpFileSender(simpleDicomFiles, preferencesMap.get("url"), preferencesMap.get("username"),
                    preferencesMap.get("password"),
                    (preferencesMap.get("zip").equals("true")),
                    new DicomTempFileManager(tempDirectory)::getTempDicomFile);
        } else if (this.preferencesMap.get("type").equals("NULL")) {
            sender = new NullFileSender(simpleDicomFiles);
        }

        return sender;
    }

    private NotificationSender buildNotificationSender() {
        NotificationSender ns = null;
        // A notification sender is built only when both sender name and sender email are
        // non-empty. It reuses the url, username and password preferences, the same keys the
        // CTPHTTP file sender reads.
        if ((this.senderName != null) && !this.senderName.isEmpty()
                && (this.senderEmail != null) && !this.senderEmail.isEmpty()) {
            ns = new CtpHttpNotificationSender(this.preferencesMap.get("url"), this.preferencesMap.get("username"),
                    this.preferencesMap.get("password"));
        }

        return ns;
    }

    /**
     * Each field starts empty and stays empty when its read throws; failures are logged and never
     * abort building the study. PatientName is split with dcm4che PersonName into its family and
     * given name components.
     */
    private Study buildStudy(Attributes attributes) {
        String patientID = "";
        String patientName = "";
        String patientFamilyName = "";
        String patientGivenName = "";
        String patientBirthdate = "";
        String patientBirthyear = "";
        String modality = "";
        String studyDate = "";

        try {
            patientID = AttrsUtils.readStringOrDflt(attributes, Tag.PatientID, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (patientID.isEmpty()) {
            LOG.log(Level.INFO, "PatientID not available!");
        }

        try {
            patientName = AttrsUtils.readStringOrDflt(attributes, Tag.PatientName, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (patientName.isEmpty()) {
            LOG.log(Level.INFO, "PatientName not available!");
        } else {
            PersonName personName = new PersonName(patientName);
            patientFamilyName = personName.get(PersonName.Component.FamilyName);
            patientGivenName = personName.get(PersonName.Component.GivenName);
        }

        try {
            patientBirthdate = AttrsUtils.readStringOrDflt(attributes, Tag.PatientBirthDate, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (patientBirthdate.isEmpty()) {
            LOG.log(Level.INFO, "PatientBirthdate not available!");
        } else {
            try {
                // Only the four-digit year of the yyyyMMdd birth date is kept as patientBirthyear.
                // On a ParseException the year stays empty, while the full birth date is still
                // passed to the Study.
                SimpleDateFormat formaterfrom = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat formaterto = new SimpleDateFormat("yyyy");
                patientBirthyear = formaterto.format(formaterfrom.parse(patientBirthdate));
            } catch (ParseException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        try {
            modality = AttrsUtils.readStringOrDflt(attributes, Tag.Modality, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (modality.isEmpty()) {
            LOG.log(Level.INFO, "Modality not available!");
        }

        try {
            studyDate = AttrsUtils.readStringOrDflt(attributes, Tag.StudyDate, "");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (studyDate.isEmpty()) {
            LOG.log(Level.INFO, "StudyDate not available!");
        } else {
            try {
                SimpleDateFormat formaterfrom = new SimpleDateFormat("yyyyMMdd");
                // The study date is reformatted from yyyyMMdd to dd.MM.yyyy; if parsing fails, the
                // raw string is kept.
                SimpleDateFormat formaterto = new SimpleDateFormat("dd.MM.yyyy");
                studyDate = formaterto.format(formaterfrom.parse(studyDate));
            } catch (ParseException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        Study study = new Study(
                patientID, patientName, patientFamilyName, patientGivenName, patientBirthdate,
                patientBirthyear, modality, studyDate
        );

        return study;
    }

    private void saveFailedFiles(List<SimpleDicomObject> simpleDicomObjects) {
        setMessage(translation.getString("savingFailedFiles") + " " + this.failedDirectory.getAbsolutePath() + "\n");

        // Progress restarts at 0 of the failed-file count and rises by one per copy attempt,
        // whether or not that copy succeeded.
        updateProgress(0, simpleDicomObjects.size());
        int done = 0;
        for (SimpleDicomObject dicomFileToSend : simpleDicomObjects) {
            // The destination name is the SOP Instance UID with a .dcm suffix, and an existing file
            // of that name is replaced.
            File failedFileDestination = new File(failedDirectory.getAbsolutePath() + File.separator + dicomFileToSend.getSOPInstanceUID() + ".dcm");
            try {
                Files.copy(dicomFileToSend.getDicomFile().toPath(), failedFileDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                // A failed copy is logged, and the loop moves on to the next file.
                LOG.log(Level.SEVERE, null, ex);
            }
            done++;
            updateProgress(done, simpleDicomObjects.size());
        }
    }

    /**
     * Queues a status line for the UI and logs it at INFO. If interrupted while waiting, the line
     * is logged but not queued, and the interrupt flag is restored.
     */
    private void setMessage(String m) {
        try {
            this.messageQueue.put(m);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, null, ex);
            Thread.currentThread().interrupt();
        }

        LOG.log(Level.INFO, m);
    }

    @Override
    public void reportProgress(int progress, int total) {
        // Lets the file sender drive this Task's progress.
        updateProgress(progress, total);
    }

    /**
     * Runs its checks in order. Null or empty attributes are returned unchanged after an error
     * message. A SOP class or transfer syntax missing from a non-empty configured list gives null.
     * Otherwise the attributes are rewritten by AttributesChanger unless keeporiginal is set,
     * written to the tag extract file, and recorded as a study before being returned.
     */
    @Override
    public Attributes preProcess(Attributes attributes, String transferSyntaxUID, int number, int total) {
        this.startTimeFile = Calendar.getInstance().getTimeInMillis();

        setMessage("(" + number + "/" + total + ") ");

        if (attributes == null || attributes.isEmpty()) {
            setMessage(translation.getString("errorReadingFile") + "\n");
            return attributes;
        } else {
            // Newline-separated lists from the preferences; a null or empty list disables that
            // check.
            ArrayList<String> supportedSOPs = this.preferencesMap.getNewlineSplittedItemsList("supportedsopclasses");
            ArrayList<String> supportedTransferSyntaxes = this.preferencesMap.getNewlineSplittedItemsList("supportedtransfersyntaxes");
            String SOP = null;
            try {
                SOP = AttrsUtils.readStringOrNull(attributes, Tag.SOPClassUID);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

            if (supportedSOPs != null && !supportedSOPs.isEmpty() && !supportedSOPs.contains(SOP)) {
                setMessage(String.format(translation.getString("errorUnsupportedSOP"), SOP) + "\n");
                return null;
            }
            if (supportedTransferSyntaxes != null && !supportedTransferSyntaxes.isEmpty() && !supportedTransferSyntaxes.contains(transferSyntaxUID)) {
                setMessage(String.format(translation.getString("errorUnsupportedTransferSyntax"), transferSyntaxUID) + "\n");
                return null;
            }

            // Only the exact value true for keeporiginal skips the rewrite; otherwise a new
            // AttributesChanger is built for each file.
            if (!this.preferencesMap.get("keeporiginal").equals("true")) {
                AttributesChanger attributesChanger = new AttributesChanger(
                        this.unitId, this.unitName, this.preferencesMap, this.patientIdMap, this.softwareManufacturer
                );

                attributes = attributesChanger.process(attributes);
            }

            // Extraction runs on the possibly rewritten attributes, so the extract file records
            // the values that are sent.
            if (this.tagExtractFile != null) {
                try {
                    DbqAttributeExtractor te = new DbqAttributeExtractor(this.tagExtractFile);
                    te.saveTags(attributes);
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }

            // The study, too, is built from the possibly rewritten attributes.
            Study study = buildStudy(attributes);

            String studyString = study.getStudyString();
            setMessage(studyString + " - ");
            this.studyStringSet.add(studyString);
            this.studySet.add(study);

            setMessage(translation.getString("sendFile") + " ");

            return attributes;
        }
    }

    /**
     * Completes the status line begun in preProcess. On success it shows the seconds since
     * preProcess with three decimals, so 1234 ms becomes 1.234s; otherwise it shows an error line.
     */
    @Override
    public void postProcess(Attributes attributes, Boolean success) {
        if (success) {
            float fileTime = (float) (Calendar.getInstance().getTimeInMillis() - this.startTimeFile);
            fileTime = fileTime / 1000;
            setMessage(translation.getString("success") + " (" + String.format("%1$.3f", fileTime) + "s)\n");
        } else {
            setMessage("\n    " + translation.getString("errorTranfer") + "\n");
        }
    }
}
