/*
 * Starts and tracks the client's background jobs as JavaFX Tasks, each kind submitted to its own
 * executor so that jobs of one kind run one after another while different kinds run side by side.
 * Each task-building start method follows one pattern: build a Task whose call() runs on an
 * executor thread, register cancelled, failed and succeeded handlers that log and clean up, then
 * submit it through addTask; many also take a progress bar from the ProgressBarManager and bind
 * its progress on the FX thread. Some tasks chain others: auto-send analysis starts the send task,
 * and a send with a URL opens the web form. Viewer image import feeds the common import, and a
 * list update starts the current-results preload. The executors' active thread counts answer
 * shouldInterrupt, areForegroundTasksRunning and areViewerTasksRunning, and shutdownAll interrupts
 * and stops every executor.
 */
package de.norraren.ikr.diana.gui.manager;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFilePathPattern;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFileSeeker;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.config.DicomConfig;
import de.norraren.ikr.diana.core.database.ViewerDatabase;
import de.norraren.ikr.diana.core.directorywatcher.DirectoryWatcherEvent;
import de.norraren.ikr.diana.core.directorywatcher.DirectoryWatcherInterruptor;
import de.norraren.ikr.diana.core.model.CtpConfig;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.ViewerDatabaseEntry;
import de.norraren.ikr.diana.core.model.deidentifier.Patients;
import de.norraren.ikr.diana.core.util.AutoCleanViewerCache;
import de.norraren.ikr.diana.core.util.ValidateDeidentifierPatients;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.network.ctp.CtpHttpFileSender;
import de.norraren.ikr.diana.network.interfacemc.JsonSendResultResponse;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import jiconfont.icons.font_awesome.FontAwesome;

import org.apache.commons.lang3.SystemUtils;
import org.dcm4che3.data.Tag;

/**
 * Central manager for tasks.
 *
 */
public class TaskManager implements DirectoryWatcherInterruptor {

    private static final Logger LOG = Logger.getLogger(TaskManager.class.getName());

    /**
     * Number of attempts per network call in the send loops; with the guard `retries++ <
     * MAX_RETRIES` the body runs with retries 1, 2 and 3, so a call is tried at most three times.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Pause in milliseconds between attempts; sleepBeforeRetry skips it after the last attempt, so
     * three failed tries cost at most 2 × 500 = 1000 ms of waiting.
     */
    private static final int SLEEP_BEFORE_RETRY = 500;

    /**
     * Configuration, server interface and GUI manager are fetched from their factories once, when
     * the TaskManager is built, and shared by every task below.
     */
    private final DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
    private final MammoControlInterface mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
    private final DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();

    /**
     * Supplied by the caller; tasks use it to create, relabel and remove their progress bars.
     */
    private final ProgressBarManager progressBarManager;

    /**
     * One executor per task kind; a task kind is always submitted to its own executor, so its
     * queue order and active count are independent of the others.
     */
    private final ExecutorService analyzerAnalyzeExecutor;
    private final ExecutorService analyzerSendExecutor;
    private final ExecutorService analyzerShowDDOExecutor;
    private final ExecutorService analyzerViewerExportResultExecutor;
    private final ExecutorService commonDeleteOldDicomImagesExecutor;
    private final ExecutorService commonImportExecutor;
    private final ExecutorService commonSendLogFilesExecutor;
    private final ExecutorService commonUpdateDicomImageRegistryExecutor;
    private final ExecutorService deidentifierPseudonymizationExecutor;
    private final ExecutorService deidentifierSendExecutor;
    private final ExecutorService mcDownloadFileExecutor;
    private final ExecutorService mcWebFormExecutor;
    private final ExecutorService randomizerAnalyseExecutor;
    private final ExecutorService randomizerPreparationExecutor;
    private final ExecutorService viewerAutoCleanCacheExecutor;
    private final ExecutorService viewerImportImageExecutor;
    private final ExecutorService viewerPreloadCurrentResultsExecutor;
    private final ExecutorService viewerPreloadResultsExecutor;
    private final ExecutorService viewerShowDicomHeaderExecutor;
    private final ExecutorService viewerShowResultExecutor;
    private final ExecutorService viewerUpdateListExecutor;

    /**
     * Latest preload-current-results task, kept so that a new start can cancel the previous one;
     * only touched inside the synchronized startViewerPreloadCurrentResultsTask.
     */
    private Task<Boolean> viewerPreloadCurrentResultsTask;

    /**
     * Creates all 21 executors up front; they stay alive until shutdownAll.
     */
    public TaskManager(ProgressBarManager progressBarManager){
        this.progressBarManager = progressBarManager;

        // A pool of one thread queues further tasks of the same kind until the running one ends,
        // e.g. a second analysis started while one runs waits for it.
        analyzerAnalyzeExecutor = Executors.newFixedThreadPool(1);
        analyzerSendExecutor = Executors.newFixedThreadPool(1);
        // Fifty threads let up to 50 show-image tasks run at once; the same size is used for file
        // downloads and viewer result display.
        analyzerShowDDOExecutor = Executors.newFixedThreadPool(50);
        analyzerViewerExportResultExecutor = Executors.newFixedThreadPool(1);
        commonDeleteOldDicomImagesExecutor = Executors.newFixedThreadPool(1);
        commonImportExecutor = Executors.newFixedThreadPool(1);
        commonSendLogFilesExecutor = Executors.newFixedThreadPool(1);
        commonUpdateDicomImageRegistryExecutor = Executors.newFixedThreadPool(1);
        deidentifierPseudonymizationExecutor = Executors.newFixedThreadPool(1);
        deidentifierSendExecutor = Executors.newFixedThreadPool(1);
        mcDownloadFileExecutor = Executors.newFixedThreadPool(50);
        mcWebFormExecutor = Executors.newFixedThreadPool(1);
        randomizerAnalyseExecutor = Executors.newFixedThreadPool(1);
        randomizerPreparationExecutor = Executors.newFixedThreadPool(1);
        viewerAutoCleanCacheExecutor = Executors.newFixedThreadPool(1);
        viewerImportImageExecutor = Executors.newFixedThreadPool(1);
        viewerPreloadCurrentResultsExecutor = Executors.newFixedThreadPool(1);
        viewerPreloadResultsExecutor = Executors.newFixedThreadPool(1);
        viewerShowDicomHeaderExecutor = Executors.newFixedThreadPool(1);
        viewerShowResultExecutor = Executors.newFixedThreadPool(50);
        viewerUpdateListExecutor = Executors.newFixedThreadPool(1);
    }

    /* *** TASK-Operationen *** */

    /* *** Analyzer *** */
    public Task startAnalyzerAnalyzeTask(final List<DicomDataObject> ddos, LocalDate date, String device, String interval, String format, boolean autoSend){
        // Analyzes each given object in list order, skipping ones that already have a result, are
        // unsuitable or have incomplete slices, and marks new results as not-to-send when autoSend
        // is false. The progress bar is created before the task so every handler can remove it.
        ProgressBar progressBar = progressBarManager.getProgressBar("Analysiere Aufnahmen", FontAwesome.COGS);

        final Task<Boolean> analyzerAnalyzeTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Analyzer analyze task started.");

                // Controls are disabled from within call(); each of the three end handlers enables
                // them again, so any way the task ends restores them.
                guiManager.disableAnalyzerControls();

                // A null list does no work and the task still succeeds, which with autoSend then
                // starts a send task that also does nothing.
                if(ddos != null){
                    int j = 0;

                    for(DicomDataObject ddo: ddos){
                        if(isCancelled()){
                            break;
                        }

                        // Progress is reported before an item is handled, so with 4 items the
                        // values are 0/4 … 3/4.
                        updateProgress(j++, ddos.size());

                        Result result = ddo.getResult();

                        // An object with an existing result is never analyzed again; only its send
                        // flag may change.
                        if(result != null){
                            if(!ddo.getSent()){
                                LOG.log(Level.INFO, "File {0} was already analyzed with analyzermodule {1} but has not been send yet.", new Object[] { ddo.getDicomImage(), result.getAnalyzerID() });

                                // Without autoSend an earlier unsent result gets the dont-send
                                // mark, so the send task started later for the same list skips it.
                                if(!autoSend){
                                    if(!result.getDontSend()){
                                        result.setDontSend(true);
                                        LOG.log(Level.INFO, "Disabled auto send for existing result of file {0} and analyzermodule {1}.", new Object[] { ddo.getDicomImage(), result.getAnalyzerID() });
                                    }
                                }
                            }
                        } else {
                            // The module is looked up by the name stored on the object; an unknown
                            // name returns null and the object is skipped silently.
                            AnalyzerModule analyzerModule = AnalyzerModule.getAnalyzerByName(ddo.getAnalyzerModule());
                            if(analyzerModule != null){
                                // A module that reports itself unsuitable is skipped with a
                                // warning instead of being run.
                                if(!analyzerModule.isSuitableFor(ddo)){
                                    LOG.log(Level.WARNING, "Refusing to analyze {0} with analyzer {1} as it is not suitable for this image (THIS SHOULD NOT HAPPEN).", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });
                                    continue;
                                }

                                DicomImageSize imageSize = ddo.getDicomImage().getImageSize();

                                // Both INCOMPLETE and undetermined completeness block the
                                // analysis; the dialog text differs only by whether the target
                                // slice count is known.
                                if(imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE){
                                    Dialogs.showError(
                                            "Unvollständiges Bild",
                                            (
                                                (imageSize.getCompleteness() == DicomImageCompleteness.INCOMPLETE) ?
                                                "Die Schichten des Bildes " + ddo.getDicomImage().getDicomObjectTitle(true) + " liegen nicht vollständig vor (" + imageSize.getSliceCount() + " von " + imageSize.getTargetSliceCount() + " Schichten vorhanden). " :
                                                "Es kann nicht festgestellt werden, ob die Schichten des Bildes " + ddo.getDicomImage().getDicomObjectTitle(true) + " vollständig vorliegen (" + imageSize.getSliceCount() + " Schichten vorhanden). "
                                            ) + "Das Bild kann daher nicht analysiert werden."
                                    );

                                    continue;
                                }

                                // The returned action is null when the module has nothing further
                                // to report; the result is read back from the object afterwards,
                                // because startAnalyze stores it there rather than returning it.
                                NextActionAnalyze nextAction = analyzerModule.startAnalyze(ddo, device, format);
                                result = ddo.getResult();

                                // An unfinished result is treated as no result: its files are
                                // removed and the reference cleared, so the checks below see null.
                                if(result != null){
                                    if(!result.isFinished()){
                                        result.deleteAllFiles();
                                        result = null;
                                    }
                                }

                                // No action plus a finished result is the success path: the object
                                // records the result description and the analyzed flag. No action
                                // without a result counts as a failure and is only logged.
                                if(nextAction == null){
                                    if(result == null){
                                        LOG.log(Level.WARNING, "Failed to analyze file {0} with analyzermodule {1}.", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });
                                        continue;
                                    }

                                    // The result description is stored through setAnalyzerModule,
                                    // replacing the module name read at the start of this branch.
                                    ddo.setAnalyzerModule(result.getResultDescription());
                                    ddo.setAnalyzed(Boolean.TRUE);

                                    // Same dont-send rule as for existing results, applied to the
                                    // fresh one.
                                    if(!autoSend){
                                        result.setDontSend(true);
                                        LOG.log(Level.INFO, "Disabled auto send for result of file {0} and analyzermodule {1}.", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });
                                    }

                                    LOG.log(Level.INFO, "Analyze of file {0} with analyzermodule {1} succeeded.", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });
                                    continue;
                                }

                                // Any non-null action discards the result files, even for a
                                // finished result, before the action is interpreted.
                                if(result != null){
                                    result.deleteAllFiles();
                                }

                                // ABORT_THIS skips only this object; other non-null actions
                                // besides ABORT_ALL simply fall through to the next object.
                                if(nextAction == NextActionAnalyze.ABORT_THIS){
                                    LOG.log(Level.INFO, "Analyzing file {0} with analyzermodule {1} has been aborted.", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });
                                    continue;
                                } else if(nextAction == NextActionAnalyze.ABORT_ALL){
                                    LOG.log(Level.INFO, "Analyzing file {0} with analyzermodule {1} and all subsequent analyses have been aborted.", new Object[] { ddo.getDicomImage(), analyzerModule.getAnalyzerID() });

                                    // Cancelling from inside call() makes the loop stop at its
                                    // next isCancelled check; the task then ends as cancelled, so
                                    // the succeeded handler and its auto-send never run.
                                    this.cancel();
                                }
                            }
                        }
                    }
                }

                return true;
            }
        };

        // Runs on the FX thread when the task is cancelled, including the ABORT_ALL case above.
        analyzerAnalyzeTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Analyzer analyze task canceled.");

            guiManager.enableAnalyzerControls();
        });

        analyzerAnalyzeTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Analyzer analyze task failed.");

            Throwable exception = analyzerAnalyzeTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }

            guiManager.enableAnalyzerControls();
        });

        // Auto-send is only triggered from the succeeded handler, so a cancelled or failed
        // analysis sends nothing.
        analyzerAnalyzeTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Analyzer analyze task succeeded.");

            guiManager.enableAnalyzerControls();

            // The send task gets the same list; it picks out only analyzed, unsent results without
            // the dont-send mark.
            if(autoSend){
                String url = null;

                // With interval "jaehrlich" the URL stays null and the send task opens no web form
                // afterwards.
                if(!"jaehrlich".equals(interval)){
                    url = config.getFormUrl();

                    // A null date or LocalDate.MAX leaves out the pruefungsdatum parameter;
                    // otherwise the URL reads
                    // formUrl?pruefungsdatum=<date>&mid=<device>&intervall=<interval>&selected_format=<format>.
                    if(date != null && !date.equals(LocalDate.MAX)){
                        url += "?pruefungsdatum=" + date;
                        url += "&mid=" + device;
                        url += "&intervall=" + interval;
                        url += "&selected_format=" + format;
                    } else {
                        url += "?mid=" + device;
                        url += "&intervall=" + interval;
                        url += "&selected_format=" + format;
                    }
                }

                startAnalyzerSendTask(ddos, url);
            }
        });

        // Binding is posted to the FX thread because the progress bar is a scene control; the
        // task's progress property is then mirrored by the bar.
        Platform.runLater(() -> progressBar.progressProperty().bind(analyzerAnalyzeTask.progressProperty()));

        // Submitted last, after all handlers are registered, so no state change can be missed.
        addTask(analyzerAnalyzeTask, analyzerAnalyzeExecutor);

        return analyzerAnalyzeTask;
    }

    public Task startAnalyzerSendTask(final List<DicomDataObject> ddos, String showUrl){
        // Sends each analyzed, unsent result: first the standard data, whose response lists the
        // result files, then every listed file, each with up to three attempts. The bar label
        // includes the list size, e.g. "Sende 3 …", and omits it for a null list.
        ProgressBar progressBar = progressBarManager.getProgressBar("Sende " + ((ddos != null) ? ddos.size() + " " : "") + "Analyseergebnis(se)", FontAwesome.CLOUD_UPLOAD);

        final Task<Boolean> analyzerSendTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Analyzer send task started.");

                guiManager.disableAnalyzerControls();

                if(ddos != null){
                    int i = 0;

                    for(DicomDataObject ddo: ddos){
                        if(isCancelled()){
                            break;
                        }

                        updateProgress(i++, ddos.size());

                        // Objects that were not analyzed, have no result, were already sent or
                        // carry the dont-send mark are passed over, in that order of checks.
                        if(!ddo.getAnalyzed()){
                            continue;
                        }

                        Result result = ddo.getResult();

                        if(result == null){
                            continue;
                        }

                        if(result.getSent()){
                            continue;
                        }

                        if(result.getDontSend()){
                            LOG.log(Level.INFO, "Not sending dicomfile {0} due to dontsend file.", ddo.getDicomImage());
                            continue;
                        }

                        JsonSendResultResponse sendResultResponse = null;

                        // try to send standard response data up to MAX_RETRIES times
                        int retries = 0;

                        // A null response or any of the three caught exceptions counts as a failed
                        // attempt; the loop leaves through break only after a non-null response.
                        while(retries++ < MAX_RETRIES){
                            try{
                                LOG.log(Level.INFO, "{0}. try sending standard result data.", new Object[] { retries });
                                sendResultResponse = mammoControlInterface.sendResult(result);
                                if(sendResultResponse == null){
                                    LOG.log(Level.WARNING, "Send failed. Trying again in {0} ms.", SLEEP_BEFORE_RETRY);
                                    // The `continue` re-evaluates the loop condition, which both
                                    // counts the attempt and ends the loop after the third one.
                                    sleepBeforeRetry(retries, MAX_RETRIES); continue;
                                }
                            } catch(MammoControlInterfaceException | IOException | NoSuchAlgorithmException ex){
                                LOG.log(Level.WARNING, "Send failed. Trying again in {0} ms.", SLEEP_BEFORE_RETRY);
                                sleepBeforeRetry(retries, MAX_RETRIES); continue;
                            }

                            break;
                        }

                        // After three failed attempts the object is skipped and stays unsent, so a
                        // later send task tries it again.
                        if(sendResultResponse == null){
                            LOG.log(Level.WARNING, "Sending of standard data for dicomfile {0} failed.", ddo.getDicomImage());
                            continue;
                        }

                        // try to send all result files up to MAX_RETRIES times
                        Boolean mainSuccess = true;

                        // The server response drives which files are uploaded; each entry is a map
                        // carrying at least the keys "resultid", "dateityp" and "idx".
                        for(Map<String, String> datei: sendResultResponse.getDateien()){
                            Result.ResultFile resultFile;

                            try{
                                // Integer.valueOf throws NumberFormatException for a missing or
                                // non-numeric idx; that entry is skipped but the whole object is
                                // then not marked as sent.
                                resultFile = result.getResultFile(datei.get("resultid"), datei.get("dateityp"), Integer.valueOf(datei.get("idx")));
                            } catch(NumberFormatException ex){
                                LOG.log(Level.WARNING, "Invalid idx value for result file: " + datei.get("idx"), ex);
                                mainSuccess = false; continue;
                            }

                            // A listed file that does not exist locally is skipped without
                            // counting as a failure.
                            if(!resultFile.exists()){
                                continue;
                            }

                            // try to send current file up to MAX_RETRIES times
                            retries = 0;
                            // retries is reset above, so every file gets its own three attempts,
                            // independent of how many the standard data needed.
                            Boolean success = false;

                            // Upload attempts end on the first true result; a false return or
                            // MammoControlInterfaceException triggers the next try.
                            while(retries++ < MAX_RETRIES){
                                try{
                                    LOG.log(Level.INFO, "{0}. try sending result file {1}", new Object[] { retries, resultFile.getName() });
                                    success = mammoControlInterface.uploadResultFile(sendResultResponse.getDeid(), resultFile);
                                    if(!success){
                                        LOG.log(Level.WARNING, "Send failed. Trying again in {0} ms.", SLEEP_BEFORE_RETRY);
                                        sleepBeforeRetry(retries, MAX_RETRIES); continue;
                                    }
                                } catch(MammoControlInterfaceException ex){
                                    LOG.log(Level.WARNING, "Send failed. Trying again in {0} ms.", SLEEP_BEFORE_RETRY);
                                    sleepBeforeRetry(retries, MAX_RETRIES); continue;
                                }

                                break;
                            }

                            // One failed file marks the object as not fully sent, but the
                            // remaining files are still uploaded.
                            if(!success){
                                mainSuccess = false;

                                LOG.log(Level.WARNING, "Sending of result file {0} failed.", resultFile.getName());
                            }
                        }

                        // Only when every listed file went through is the result marked as sent;
                        // the object follows only if setSent on the result reports success.
                        if(mainSuccess){
                            if(result.setSent(true)){
                                ddo.setSent(Boolean.TRUE);
                            }
                        } else {
                            LOG.log(Level.WARNING, "Sending of at least one result file for dicomfile {0} failed.", ddo.getDicomImage());
                        }
                    }
                }

                return true;
            }
        };

        analyzerSendTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Analyzer send task canceled.");

            guiManager.enableAnalyzerControls();
        });

        analyzerSendTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Analyzer send task failed.");

            Throwable exception = analyzerSendTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }

            guiManager.enableAnalyzerControls();
        });

        analyzerSendTask.setOnSucceeded(event -> {
            // The web form opens before the bar is removed; with a null URL, as after a yearly
            // interval, nothing is opened.
            if(showUrl != null){
                startMCWebFormTask(showUrl);
            }

            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Analyzer send task succeeded.");

            guiManager.enableAnalyzerControls();
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(analyzerSendTask.progressProperty()));

        addTask(analyzerSendTask, analyzerSendExecutor);

        return analyzerSendTask;
    }

    public Task startAnalyzerShowDDOTask(final DicomDataObject ddo){
        // Shows an object either through its result or, without one, as the plain image, then
        // opens the neighbouring object if the viewer asks for it.
        final Task<Boolean> analyzerShowDDOTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws Exception {
                LOG.log(Level.INFO, "Analyzer show ddo task started.");

                Result result = ddo.getResult();
                NextActionShow nextAction = null;

                if(result != null){
                    nextAction = result.show();
                } else {
                    // call() runs on an executor thread, so opening the image is handed to
                    // FxUtil.uiRunBlocking, which returns the viewer's next action to this thread.
                    nextAction = FxUtil.uiRunBlocking(() -> guiManager.openDicomImage(ddo.getDicomImage()));
                }

                // SHOW_PREV and SHOW_NEXT pass −1 and +1 to open the neighbour in the analyzer;
                // any other action, including null, ends the task.
                if(nextAction == NextActionShow.SHOW_PREV){
                    guiManager.openNeighbourInAnalyzer(ddo, -1);
                } else if(nextAction == NextActionShow.SHOW_NEXT){
                    guiManager.openNeighbourInAnalyzer(ddo, 1);
                }

                return true;
            }
        };

        analyzerShowDDOTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Analyzer show ddo task cancelled."));

        analyzerShowDDOTask.setOnFailed(event -> {
            Throwable exception = analyzerShowDDOTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Analyzer show ddo task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Analyzer show ddo task failed.");
            }

            Dialogs.showError("Fehler", "Während der Bild-/Ergebnisanzeige ist ein Fehler aufgetreten.", exception);
        });

        analyzerShowDDOTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Analyzer show ddo task succeeded."));

        addTask(analyzerShowDDOTask, analyzerShowDDOExecutor);

        return analyzerShowDDOTask;
    }

    public Task startAnalyzerViewerExportResultTask(final List<Result> results){
        final Task<Boolean> analyzerViewerExportResultTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws Exception {
                LOG.log(Level.INFO, "Analyzer/viewer export result task started.");

                // Asks for an .xlsx target file, starting in the last valid import directory, and
                // writes the given results there.
                FileChooser fileChooser = new FileChooser();

                fileChooser.setTitle("Analyseergebnisse exportieren");
                fileChooser.setInitialFileName("DIANA-Ergebnisse.xlsx");
                fileChooser.setInitialDirectory(config.getValidImportDirectory());
                fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Excel-Arbeitsmappe", "*.xlsx"),
                    new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
                );

                // The save dialog is run on the FX thread via uiRunBlocking while this task waits
                // for the chosen file; a cancelled dialog returns null and nothing is exported.
                File outputFile = FxUtil.uiRunBlocking(() -> fileChooser.showSaveDialog(guiManager.getRootWindow()));

                if(outputFile != null){
                    AnalyzerModule.exportResults(results, outputFile);

                    // The chosen file's folder becomes the import directory, so the next file
                    // dialog starts there.
                    config.setImportDirectory(outputFile.getParentFile());

                    // Singular/plural of the message is chosen by the list size: exactly 1 gives
                    // "Ergebnis", any other count "Ergebnissen".
                    Dialogs.showInfo("Export", "Export von " + results.size() + " " + ((results.size() != 1) ? "Ergebnissen" : "Ergebnis") + " erfolgreich abgeschlossen.");
                }

                return true;
            }
        };

        analyzerViewerExportResultTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Analyzer/viewer export result task cancelled."));

        analyzerViewerExportResultTask.setOnFailed(event -> {
            Throwable exception = analyzerViewerExportResultTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Analyzer/viewer export result task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Analyzer/viewer export result task failed.");
            }

            Dialogs.showError("Fehler", "Während des Exports ist ein Fehler aufgetreten.", exception);
        });

        analyzerViewerExportResultTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Analyzer/viewer export result task succeeded."));

        addTask(analyzerViewerExportResultTask, analyzerViewerExportResultExecutor);

        return analyzerViewerExportResultTask;
    }

    /* *** Common *** */

    /**
     * Task for regular cleanup of old DICOM images.
     *
     * On startup and once per hour thereafter this task will delete DICOM images old enough
     * (considering the last modification timestamp of the original DICOM data).
     *
     * @param dicomImageRegistry the dicom image registry to cleanup from
     * @return the started task
     */
    public Task startCommonDeleteOldDicomImagesTask(final DicomImageRegistry dicomImageRegistry){
        final Task<Boolean> commonDeleteOldDicomImagesTask = new Task<Boolean>(){
            @Override
            protected synchronized Boolean call(){
                LOG.log(Level.INFO, "Common delete old DICOM images task started.");

                // Runs until cancelled: each round deletes expired images and orphaned files, then
                // waits. call() is synchronized because this.wait needs the task's monitor.
                while(!isCancelled()){
                    // The flag is read once per round and also decides the pause length below, so
                    // an uninitialized registry is polled again after 10 seconds without doing any
                    // deletion.
                    boolean isInitialized = dicomImageRegistry.isInitialized();

                    if(isInitialized){
                        LOG.log(Level.INFO, "Deleting old DICOM images...");

                        // Images older than the configured store period in days are due; e.g. a
                        // period of 30 means a first file last modified more than 30 days before
                        // now.
                        Instant limitingTime = Instant.now().minus(config.getDicomImageStorePeriod(), ChronoUnit.DAYS);

                        // A copy of the registry's images is iterated, so deletions done via
                        // deleteFiles do not disturb the loop.
                        List<DicomImage> images = new ArrayList<>(dicomImageRegistry.getDicomImages().values());
                        for(DicomImage image: images) {
                            try {
                                // Age is taken from the first file of the image only; an
                                // IOException here is logged and only that image is skipped.
                                if (FileSystemHelper.getLastModified(image.getFile(0)).isBefore(limitingTime)) {
                                    // Logging happens only when deleteFiles reports success; the
                                    // meaning of the false argument is defined in DicomImage.
                                    if (image.deleteFiles(false)) {
                                        LOG.log(Level.INFO, "Deleted {0}", image);
                                    }
                                }
                            } catch (IOException ex) {
                                LOG.log(Level.WARNING, "Error while checking " + image, ex);
                            }
                        }

                        LOG.log(Level.INFO, "Finished deleting old DICOM images.");
                        LOG.log(Level.INFO, "Checking for orphaned files (thumbnails, decompressed files or empty directories)...");

                        // Second pass: removes derived files whose image is no longer registered,
                        // plus leftover temporary files.
                        File imagesDir = config.getImagesDirectory();
                        if(imagesDir != null && imagesDir.isDirectory()) {
                            // Only subdirectories named by exactly eight digits are examined,
                            // matching the StudyDate level of the import path pattern.
                            File[] dateDirs = imagesDir.listFiles(child -> child.isDirectory() && child.getName().matches("^[0-9]{8}$"));
                            if (dateDirs != null) {
                                for (File dateDir : dateDirs) {
                                    // Matches derived files such as "1.2.3-thumb.jpg",
                                    // "1.2.3-decomp.dcm" or "1.2.3-frame_4.dcm"; original
                                    // "-orig.dcm" files do not match and are never removed here.
                                    File[] imageFiles = dateDir.listFiles(child -> child.isFile() && child.getName().matches("^[0-9.]+-(decomp\\.dcm|thumb\\.jpg|frame_[0-9]+\\.dcm)$"));
                                    if (imageFiles != null) {
                                        for (File imageFile : imageFiles) {
                                            // Strips the final dash and suffix to recover the
                                            // instance UID, e.g. "1.2.3-frame_4.dcm" becomes
                                            // "1.2.3", which is then looked up in the registry.
                                            String sopInstanceUID = imageFile.getName().replaceAll("-[a-z0-9_.]+$", "");
                                            if(!dicomImageRegistry.hasDicomImage(sopInstanceUID)) {
                                                LOG.log(Level.INFO, "Deleting orphaned file {0}", imageFile.getAbsolutePath());
                                                if(!imageFile.delete()) {
                                                    LOG.log(Level.WARNING, "Failed to delete orphaned file {0}", imageFile.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }

                                    // Temporary files carry one of four prefixes; IMPORT_ is the
                                    // prefix the import task uses for its copies.
                                    File[] decompFiles = dateDir.listFiles(child -> child.isFile() && child.getName().matches("^(DECOMPRESS|SPLIT|UNZIP|IMPORT)_.*$"));
                                    // Temporary files are deleted only when they are everything
                                    // the directory contains, so a directory that also holds
                                    // images keeps its temporary files.
                                    if(decompFiles.length == dateDir.listFiles().length){
                                        // if the directory contains nothing but temporary files, they are expected to be no longer used
                                        for(File decompFile: decompFiles) {
                                            LOG.log(Level.INFO, "Deleting orphaned file {0}", decompFile.getAbsolutePath());
                                            if(!decompFile.delete()) {
                                                LOG.log(Level.WARNING, "Failed to delete orphaned file {0}", decompFile.getAbsolutePath());
                                            }
                                        }
                                    }

                                    // File.delete removes a directory only when it is empty, so
                                    // this clears emptied date directories and leaves the rest;
                                    // the result is not checked.
                                    dateDir.delete();
                                }
                            }
                        }

                        LOG.log(Level.INFO, "Finished checking for orphaned files.");
                    }

                    // Checked again after the work so a cancellation during cleanup does not wait
                    // another hour before ending.
                    if(isCancelled()) {
                        break;
                    }

                    // wait one hour or 10 seconds for uninitialized
                    try {
                        // 1000 × 60 × 60 = 3 600 000 ms (one hour) once the registry is
                        // initialized, otherwise 1000 × 10 = 10 000 ms.
                        Long timeToWait = isInitialized ? 1000 * 60 * 60L : 1000 * 10L;
                        // Task.cancel interrupts the running thread, and so does shutdownNow,
                        // which ends this wait with an InterruptedException.
                        this.wait(timeToWait);
                    } catch(InterruptedException ex) {
                        // Turning the interrupt into a cancellation makes the while condition
                        // false, so the task ends on the next check.
                        cancel();
                    }
                }

                return true;
            }
        };

        commonDeleteOldDicomImagesTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Common delete old DICOM images task cancelled."));

        commonDeleteOldDicomImagesTask.setOnFailed(event -> {
            Throwable exception = commonDeleteOldDicomImagesTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Common delete old DICOM images task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Common delete old DICOM images task failed.");
            }
        });

        commonDeleteOldDicomImagesTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Common delete old DICOM images task succeeded."));

        addTask(commonDeleteOldDicomImagesTask, commonDeleteOldDicomImagesExecutor);

        return commonDeleteOldDicomImagesTask;
    }

    public Task startCommonImportTask(boolean fileMode) {
        // Shows a multi-file or a directory chooser and hands the selection to the list-based
        // import. The dialogs are opened directly, so this method has to be called on the FX
        // thread.
        List<File> importFilesOrDirs = null;

        if(fileMode) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("DICOM-Import");
            chooser.setInitialDirectory(config.getValidImportDirectory());

            // A cancelled dialog returns null, which falls through to the final return null.
            importFilesOrDirs = chooser.showOpenMultipleDialog(guiManager.getRootWindow());
        } else {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("DICOM-Import");
            chooser.setInitialDirectory(config.getValidImportDirectory());

            File dir = chooser.showDialog(guiManager.getRootWindow());

            if(dir != null) {
                importFilesOrDirs = new ArrayList<>();
                importFilesOrDirs.add(dir);
            }
        }

        if(importFilesOrDirs != null && !importFilesOrDirs.isEmpty()) {
            // On Windows, any selected path longer than 260 characters aborts the whole import
            // with an error dialog before any task is created.
            if(SystemUtils.IS_OS_WINDOWS){
                for(File fileOrDir: importFilesOrDirs) {
                    if(fileOrDir != null) {
                        String path = fileOrDir.getAbsolutePath();
                        if(path != null && path.length() > 260) {
                            Dialogs.showError("Import nicht möglich", "Dateien mit einer Pfadlänge von mehr als 260 Zeichen können unter Windows nicht verarbeitet werden.\n\nBitte verschieben Sie die zu importierenden Dateien in ein anderes Verzeichnis, benennen Sie die Dateien um oder wählen Sie ein übergeordnetes Verzeichnis für den Import.");
                            return null;
                        }
                    }
                }
            }

            // Only the first selection decides the remembered import directory: the directory
            // itself, or the parent folder of a file.
            File primaryFile = importFilesOrDirs.get(0);

            if (primaryFile != null) {
                if (primaryFile.exists()) {
                    config.setImportDirectory(primaryFile.isDirectory() ? primaryFile : primaryFile.getParentFile());
                }

            }

            // Delegates to the overload, which also returns null for an empty list.
            return startCommonImportTask(importFilesOrDirs);
        }

        return null;
    }

    /**
     * Search supported DICOM files in the given files/directories and import them (i.e. copy them from the source directory to the DIANA DICOM files backstore).
     *
     * @param importFilesOrDirs list of files or directories to search for DICOM files
     * @return a Task encapsulating this operation
     */
    public Task startCommonImportTask(List<File> importFilesOrDirs){
        // A null or empty list creates no task and no progress bar; callers must handle the null
        // return.
        if(importFilesOrDirs == null || importFilesOrDirs.isEmpty()) {
            return null;
        }

        ProgressBar progressBar = progressBarManager.getProgressBar("Suche DICOM-Dateien", FontAwesome.DOWNLOAD);
        final Task<Boolean> commonImportTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Common import task started.");

                // Only files whose SOP class and transfer syntax are among the supported ones are
                // returned; directories are searched by DicomFileSeeker.
                List<File> dicomFiles = DicomFileSeeker.searchImages(importFilesOrDirs, Arrays.asList(DicomConfig.getSupportedSopClasses()), Arrays.asList(DicomConfig.getSupportedTransferSyntaxes()));
                int fileCount = dicomFiles.size();

                progressBarManager.setProgressBarText(progressBar, "Importiere " + fileCount + " Aufnahme(n)");
                LOG.log(Level.INFO, "Found {0} DICOM files", fileCount);

                // Destination is <imagesDirectory>/<StudyDate>/<SOPInstanceUID>-orig.dcm, built
                // from each file's own attributes, so two copies of one instance map to the same
                // path.
                DicomFilePathPattern dfpp = DicomFilePathPattern.of(config.getImagesDirectory())
                        .add(Tag.StudyDate).add(File.separator).add(Tag.SOPInstanceUID).add("-orig.dcm");
                int filesDone = 0;

                for(File srcFile: dicomFiles){
                    // Progress runs from 0/n to (n−1)/n, reported before each file.
                    updateProgress(filesDone++, fileCount);

                    File tempFile = null;

                    try {
                        LOG.log(Level.INFO, "Importing DICOM file {0}...", srcFile);

                        // Attributes are read from the source to resolve the path; a null path is
                        // turned into an IOException so it is handled like any other per-file
                        // failure.
                        File destFile = dfpp.resolveFor(AttrsUtils.loadAttributes(srcFile));
                        if (destFile == null) {
                            throw new IOException("destination file is null");
                        }

                        // An existing destination means the instance was already imported; the
                        // source is skipped, which makes repeated imports of the same files
                        // harmless.
                        if (!destFile.exists()) {
                            File destDir = destFile.getParentFile();
                            if (destDir == null) {
                                throw new IOException("destination directory is null for destination file " + destFile);
                            }

                            if (!destDir.exists()) {
                                boolean success = destDir.mkdirs();
                                if (!success) {
                                    throw new IOException("failed to create destination directory " + destDir);
                                }
                            }

                            if (!destDir.isDirectory()) {
                                throw new IOException("destination directory is not a directory: " + destDir);
                            }

                            // The copy goes to a temporary file in the destination directory, so
                            // the rename below stays within one directory and the final name never
                            // appears half-written.
                            tempFile = File.createTempFile("IMPORT_", null, destDir);
                            // Marks the temporary file for removal when the JVM exits, in addition
                            // to the finally block below.
                            tempFile.deleteOnExit();

                            try (FileInputStream fis = new FileInputStream(srcFile)) {
                                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    // Copies in chunks of up to 10 000 000 bytes until read
                                    // returns no more data.
                                    byte[] buffer = new byte[10000000];
                                    int length;
                                    while ((length = fis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, length);
                                    }
                                }
                            }

                            // An empty or non-regular copy is rejected before it can take the
                            // final name.
                            if(!FileSystemHelper.isNonEmptyRegularFile(tempFile)) {
                                throw new IOException("temp file is not a regular non-empty file: " + tempFile);
                            }

                            // After a successful rename the temporary file no longer exists, so
                            // the finally block finds nothing to delete.
                            boolean success = tempFile.renameTo(destFile);
                            if (!success) {
                                throw new IOException("failed to rename temporary file " + tempFile + " to " + destFile);
                            }
                        } else {
                            LOG.log(Level.INFO, "Ignoring DICOM file {0} for import as the corresponding destination file {1} already exists.", new Object[] { srcFile, destFile });
                        }
                    } catch(IOException | RuntimeException ex){
                        // IO and runtime failures are logged per file and the loop continues with
                        // the next one; the task itself still succeeds.
                        LOG.log(Level.WARNING, "Failed to import " + srcFile, ex);
                    } finally {
                        // Removes the temporary copy whenever the rename did not happen, whether
                        // an exception was thrown or not.
                        if(tempFile != null && tempFile.exists()) {
                            boolean success = tempFile.delete();
                            if(!success) {
                                LOG.log(Level.WARNING, "failed to remove temporary file {0} after processing source file {1}", new Object[] { tempFile, srcFile });
                            }
                        }
                    }
                }

                return true;
            }
        };

        commonImportTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common import task canceled.");
        });

        commonImportTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common import task failed.");

            Throwable exception = commonImportTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }
        });

        commonImportTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common import task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(commonImportTask.progressProperty()));

        addTask(commonImportTask, commonImportExecutor);

        return commonImportTask;
    }

    public Task startCommonSendLogFilesTask(final File[] logFiles){
        // Uploads each log file in turn; a MammoControlInterfaceException for one file is only
        // logged and the others are still sent. The progress is never updated, so the bound bar
        // keeps its initial state.
        ProgressBar progressBar = progressBarManager.getProgressBar("Sende " + logFiles.length + " Logfile(s)", FontAwesome.CLOUD_UPLOAD);

        final Task<Boolean> commonSendLogFilesTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Common send log files task started.");

                for(File logFile: logFiles){
                    try{
                        mammoControlInterface.uploadLogFile(logFile, "DIANA");
                    } catch(MammoControlInterfaceException ex){
                        LOG.log(Level.WARNING, ex.getMessage(), ex);
                    }
                }

                return true;
            }
        };

        commonSendLogFilesTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common send log files task canceled.");
        });

        commonSendLogFilesTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common send log files task failed.");

            Throwable exception = commonSendLogFilesTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }
        });

        commonSendLogFilesTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common send log files task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(commonSendLogFilesTask.progressProperty()));

        addTask(commonSendLogFilesTask, commonSendLogFilesExecutor);

        return commonSendLogFilesTask;
    }

    /**
     * Commits the changes received by the directory watcher service to the dicom image registry
     * @return a Task encapsulating this operation
     */
    public Task startCommonUpdateDicomImageRegistry(final DicomImageRegistry dicomImageRegistry, final DirectoryWatcherEvent directoryWatcherEvent) {
        ProgressBar progressBar = progressBarManager.getProgressBar("Aktualisiere Aufnahmen", FontAwesome.CLOCK_O);
        final Task<Boolean> commonUpdateDicomImageRegistryTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Common update DICOM image registry task started.");

                // Applies a directory-watcher event: removals first, then additions, and on the
                // first run completes the registry's initialization.
                Set<File> addedFiles = directoryWatcherEvent.getAddedFileSet();
                Set<File> removedFiles = directoryWatcherEvent.getDeletedFileSet();
                LOG.log(Level.INFO, "Got {0} added and {1} removed files.", new Object[] { addedFiles.size(), removedFiles.size() } );

                // Captured once before any change, so the initialization step below runs in the
                // same task as the first batch of files.
                boolean initialize = !dicomImageRegistry.isInitialized();

                // Work units are removed + added + 1 for initialization; e.g. 1 removed, 2 added
                // and an uninitialized registry give 4, reported as 0/4 … 3/4 and finally 4/4.
                int workToDo = addedFiles.size() + removedFiles.size() + (initialize ? 1 : 0);
                int workDone = 0;

                progressBarManager.setProgressBarText(progressBar, "Entferne " + (removedFiles.size()) + " Aufnahme(n)");
                // Removals run before additions, so a file present in both sets ends up
                // registered.
                for (File removedFile : removedFiles) {
                    LOG.log(Level.INFO, "Processing removed file {0}", removedFile.getAbsolutePath());
                    updateProgress(workDone++, workToDo);
                    dicomImageRegistry.removeDicomFile(removedFile);
                }

                progressBarManager.setProgressBarText(progressBar, "Lade " + (addedFiles.size()) + " Aufnahme(n)");
                for (File addedFile : addedFiles) {
                    LOG.log(Level.INFO, "Processing added file {0}", addedFile.getAbsolutePath());
                    updateProgress(workDone++, workToDo);
                    dicomImageRegistry.addDicomFile(addedFile);
                }

                // initializationCompleted marks the registry as initialized, which the
                // delete-old-images task waits for before deleting anything.
                if (initialize) {
                    progressBarManager.setProgressBarText(progressBar, "Initialisiere Aufnahmen");
                    LOG.log(Level.INFO, "Completing DICOM image registry initialization...");
                    updateProgress(workDone++, workToDo);
                    dicomImageRegistry.initializationCompleted();
                }

                // The final update brings the bar to workToDo/workToDo, i.e. full.
                updateProgress(workDone++, workToDo);


                return true;
            }
        };

        commonUpdateDicomImageRegistryTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common update DICOM image registry task canceled.");
        });

        commonUpdateDicomImageRegistryTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common update DICOM image registry task failed.");

            Throwable exception = commonUpdateDicomImageRegistryTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }
        });

        commonUpdateDicomImageRegistryTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Common update DICOM image registry task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(commonUpdateDicomImageRegistryTask.progressProperty()));

        addTask(commonUpdateDicomImageRegistryTask, commonUpdateDicomImageRegistryExecutor);

        return commonUpdateDicomImageRegistryTask;
    }

    /* *** Deidentifier *** */
    public Task startDeidentifierPseudonymizationTask(final Patients patients){
        ProgressBar progressBar = progressBarManager.getProgressBar("Pseudonymisiere Aufnahmen", FontAwesome.USER);

        final Task<Boolean> deidentifierPseudonymizationTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws IOException{
                LOG.log(Level.INFO, "Deidentifier pseudonymization task started.");

                // Controls stay disabled until one of the three end handlers enables them again.
                guiManager.disableDeidentifierControls();

                // validate patient/study/image list and show warnings
                ValidateDeidentifierPatients validator = new ValidateDeidentifierPatients(patients);

                // Warnings are shown as a tree; declining the confirmation ends the task with
                // false.
                if(validator.hasWarnings()){
                    LOG.log(Level.INFO, "Warnings were generated while preparing the pseudonymization.");

                    TreeView<String> treeView = new TreeView<>(validator.getWarnings());
                    treeView.setShowRoot(false);
                    treeView.setPrefWidth(500);
                    boolean confirmed = Dialogs.askForConfirmation("Warnungen - Trotzdem fortfahren?", treeView);

                    if(!confirmed){
                        LOG.log(Level.INFO, "User aborted the pseudonymization due to the warnings.");

                        // Returning false still ends the task as succeeded, so the succeeded
                        // handler removes the bar and enables the controls.
                        return false;
                    }
                }

                // Only the images the validator selects are processed, not all images in the
                // patients structure.
                List<Patients.Patient.Study.Image> imagesToPseudonymize = validator.getImagesToPseudonymized();

                // An empty selection shows an information dialog and ends without work.
                if(imagesToPseudonymize.isEmpty()){
                    LOG.log(Level.INFO, "Nothing to pseudonymize...");
                    Dialogs.showInfo("Pseudonymisierung", "Es wurden keine zu pseudonymisierenden Aufnahmen gefunden.");

                    return false;
                }

                progressBarManager.setProgressBarText(progressBar, "Pseudonymisiere " + imagesToPseudonymize.size() + " Aufnahme(n)");
                LOG.log(Level.INFO, "Pseudonymizing {0} images...", imagesToPseudonymize.size());

                int i = 0;

                for(Patients.Patient.Study.Image image: imagesToPseudonymize){
                    updateProgress(i++, imagesToPseudonymize.size());

                    LOG.log(Level.INFO, "Pseudonymizing image {0} as {1} / {2} / {3}.", new Object[] { image, image.getStudy().getPatient().getPseudonymizationProtocol(), image.getStudy().getPatient().getPseudonymId(), image.getStudy().getOrigin() });

                    try {
                        // Each image is pseudonymized with the protocol of its own patient, so
                        // patients in one run may use different protocols.
                        image.getStudy().getPatient().getPseudonymizationProtocol().pseudonymize(image);

                        LOG.log(Level.INFO, "Pseudonymization of {0} finished successfully.", image.toString());
                        image.setPseudonymized(true);
                    }catch(Exception | java.lang.OutOfMemoryError ex){
                        // Any Exception or OutOfMemoryError for one image marks it as not
                        // pseudonymized and asks whether to continue; declining stops the
                        // remaining images.
                        LOG.log(Level.WARNING, "An error occured while trying to pseudonymize " + image.toString(), ex);

                        image.setPseudonymized(false);

                        if(!Dialogs.askForConfirmation("Fehler", "Bei der Pseudonymisierung des Bildes " + image.toString() + " ist ein Fehler aufgetreten.\n\nPseudonymisierung der restlichen Bilder trotzdem fortsetzen?")){
                            break;
                        }
                    }
                }

                return true;
            }
        };

        deidentifierPseudonymizationTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier pseudonymization task canceled.");

            guiManager.enableDeidentifierControls();
        });

        deidentifierPseudonymizationTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier pseudonymization task failed.");

            Throwable exception = deidentifierPseudonymizationTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }

            guiManager.enableDeidentifierControls();
        });

        deidentifierPseudonymizationTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier pseudonymization task succeeded.");

            guiManager.enableDeidentifierControls();
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(deidentifierPseudonymizationTask.progressProperty()));

        addTask(deidentifierPseudonymizationTask, deidentifierPseudonymizationExecutor);

        return deidentifierPseudonymizationTask;
    }

    public Task startDeidentifierSendTask(final List<Patients.Patient.Study.Image> imagesToSend){
        ProgressBar progressBar = progressBarManager.getProgressBar("Sende " + imagesToSend.size() + " pseudonymisierte Aufnahme(n)", FontAwesome.CLOUD_UPLOAD);

        final Task<Boolean> deidentifierSendTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "Deidentifier send task started.");

                // Sends each image's pseudonymized files to the server address obtained from the
                // interface, file by file with up to three attempts each.
                guiManager.disableDeidentifierControls();

                // get submission address from MC-server
                CtpConfig ctpConf;

                try {
                    // The configuration is fetched before checking for an empty list, so a missing
                    // or invalid target is reported even when nothing would be sent.
                    ctpConf = mammoControlInterface.getCtpConfig();

                    // A null or invalid configuration ends the task with false after an error
                    // dialog.
                    if(ctpConf == null || !ctpConf.isValid()){
                        LOG.log(Level.WARNING, "Sending pseudonymized images failed due to missing CTP configuration.");

                        Dialogs.showError("Versand", "Kein gültiges Versandziel gefunden.");

                        return false;
                    }
                } catch(MammoControlInterfaceException ex){
                    LOG.log(Level.WARNING, "An error occured while trying to get CTP config data.", ex);

                    Dialogs.showError("Versand", "Fehler beim Ermitteln des Versandziels.", ex);

                    return false;
                }

                // An empty list shows an information dialog and ends without contacting the
                // target.
                if(imagesToSend.isEmpty()){
                    LOG.log(Level.INFO, "Nothing to send, aborting.");
                    Dialogs.showInfo("Versand", "Es wurden keine zu versendenden pseudonymisierten Aufnahmen gefunden.");

                    return false;
                }

                LOG.log(Level.INFO, "Trying to send {0} pseudonymized images to {1}", new Object[] { imagesToSend.size(), ctpConf.getUrl() });

                try {
                    // Building a URL object rejects a malformed address with
                    // MalformedURLException, an IOException caught by the outer handler.
                    URL url = new URL(ctpConf.getUrl());
                    // The sender takes the address and credentials from the configuration; the
                    // meaning of the final true argument lies in CtpHttpFileSender.
                    CtpHttpFileSender fileSender = new CtpHttpFileSender(url.toString(), ctpConf.getUsername(), ctpConf.getPassword(), true);

                    // A failed connection test ends the task with false before any file is sent.
                    if(!fileSender.testConnection()){
                        LOG.log(Level.WARNING, "Connecting to {0} failed.", ctpConf.getUrl());
                        Dialogs.showInfo("Versand", "Es kann keine Verbindung zum Server hergestellt werden.");

                        return false;
                    }

                    int i = 0;

                    for(Patients.Patient.Study.Image image: imagesToSend){
                        updateProgress(i++, imagesToSend.size());

                        Patients.Patient.Study.Image.PseudonymizedImage pseudonymizedImage = image.getPseudonymizedImage();
                        Patients.Patient.Study study = image.getStudy();
                        Patients.Patient patient = study.getPatient();

                        // An image without an existing pseudonymized version is marked unsent and
                        // the user is asked whether to go on.
                        if(pseudonymizedImage != null && pseudonymizedImage.exists()){
                            Boolean imageSuccess = true;

                            // All files of the image's DICOM data are sent; the first file that
                            // fails all attempts stops the remaining files of that image.
                            for(File file: pseudonymizedImage.getDicomImage().getFiles()){
                                Boolean fileSuccess = false;

                                int retries = 0;

                                // Unlike the result upload, failures here are only false returns;
                                // an exception from sendFile leaves the whole loop and is caught
                                // by the outer handler.
                                while(retries++ < MAX_RETRIES){
                                    LOG.log(Level.INFO, "{0}. try sending pseudonymized image ({1}, {2}, {3}, {4}, {5})...", new Object[] { retries, patient.getPseudonymizationProtocol(), patient.getPseudonymId(), study.getOrigin(), image, file });

                                    fileSuccess = fileSender.sendFile(file);
                                    if(fileSuccess){
                                        break;
                                    }

                                    // No sleep follows the third attempt, since sleepBeforeRetry
                                    // returns at once when retries reaches MAX_RETRIES.
                                    sleepBeforeRetry(retries, MAX_RETRIES);
                                }

                                // Stops sending this image's further files once one has failed.
                                if(!fileSuccess){
                                    imageSuccess = false;
                                    break;
                                }
                            }

                            // An image is marked as sent only when every one of its files went
                            // through.
                            if(imageSuccess){
                                LOG.log(Level.INFO, "Successfully sent {0}.", image);

                                image.setSent(true);
                            } else {
                                LOG.log(Level.WARNING, "Failed to send {0}.", image);

                                image.setSent(false);

                                // Declining the confirmation stops the remaining images; images
                                // handled so far keep their sent state.
                                if(!Dialogs.askForConfirmation("Fehler", "Der Versand eines Bildes ist fehlgeschlagen.\n\nVersand der restlichen Bilder trotzdem fortsetzen?")){
                                    break;
                                }
                            }
                        } else {
                            LOG.log(Level.WARNING, "No pseudonymized image file found for {0}.", image);

                            image.setSent(false);

                            if(!Dialogs.askForConfirmation("Fehler", "Keine pseudonymisierte Version eines Bildes gefunden.\n\nVersand der restlichen Bilder trotzdem fortsetzen?")){
                                break;
                            }
                        }
                    }
                } catch(IOException | RuntimeException ex){
                    // Any IO or runtime failure ends all sending after an error dialog, yet the
                    // task still returns true.
                    LOG.log(Level.WARNING, "Sending pseudonymized images to " + ctpConf.getUrl() + " failed.", ex);

                    Dialogs.showError("Versand", "Fehler beim Versand der pseudonymisierten Aufnahmen.", ex);
                }

                return true;
            }
        };

        deidentifierSendTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier send task canceled.");

            guiManager.enableDeidentifierControls();
        });

        deidentifierSendTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier send task failed.");

            Throwable exception = deidentifierSendTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }

            guiManager.enableDeidentifierControls();
        });

        deidentifierSendTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Deidentifier send task succeeded.");

            guiManager.enableDeidentifierControls();
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(deidentifierSendTask.progressProperty()));

        addTask(deidentifierSendTask, deidentifierSendExecutor);

        return deidentifierSendTask;
    }

    /* *** MC *** */
    public Task startMCDownloadFileTask(final String urlstring, final File destinationFile){
        // Downloads one file from the given URL to the destination; any
        // MammoControlInterfaceException fails the task and is logged by the failed handler.
        ProgressBar progressBar = progressBarManager.getProgressBar("Download Datei", FontAwesome.CLOUD_DOWNLOAD);

        final Task<Boolean> mcDownloadFileTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws MammoControlInterfaceException{
                LOG.log(Level.INFO, "MC download file task started.");

                mammoControlInterface.downloadFile(urlstring, destinationFile, false);

                return true;
            }
        };

        mcDownloadFileTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "MC download file task canceled.");
        });

        mcDownloadFileTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "MC download file task failed.");

            Throwable exception = mcDownloadFileTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }
        });

        mcDownloadFileTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "MC download file task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(mcDownloadFileTask.progressProperty()));

        // The download executor has 50 threads, so several downloads can run at the same time.
        addTask(mcDownloadFileTask, mcDownloadFileExecutor);

        return mcDownloadFileTask;
    }

    public Task startMCWebFormTask(final String url){
        final Task<Boolean> mcWebFormTask = new Task<Boolean>(){
            @Override
            protected Boolean call(){
                LOG.log(Level.INFO, "MC web form task started.");

                // Only posts the URL load to the FX thread; the task succeeds as soon as it is
                // posted, not when the page has loaded.
                Platform.runLater(() -> guiManager.loadMammoControlUrl(url));

                return true;
            }
        };

        mcWebFormTask.setOnCancelled(event -> LOG.log(Level.WARNING, "MC web form task canceled."));

        mcWebFormTask.setOnFailed(event -> {
            LOG.log(Level.WARNING, "MC web form task failed.");

            Throwable exception = mcWebFormTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "", exception);
            }
        });

        mcWebFormTask.setOnSucceeded(event -> LOG.log(Level.INFO, "MC web form task succeeded."));

        addTask(mcWebFormTask, mcWebFormExecutor);

        return mcWebFormTask;
    }

    /* *** Randomizer *** */
    public Task startRandomizerAnalyseTask(final List<RandomizerDicomRoot.Patient.Study.Series.Image> images){
        final Task<Boolean> randomizerAnalyseTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws Exception {
                LOG.log(Level.INFO, "Randomizer analyse task started.");

                // Opens each image in the tool matching its readout mode, one at a time, skipping
                // images with incomplete or undetermined slices.
                for(RandomizerDicomRoot.Patient.Study.Series.Image image: images){
                    DicomImageSize imageSize = image.getDicomImage().getImageSize();

                    if(imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE){
                        Dialogs.showError(
                            "Unvollständiges Bild",
                            (
                                (imageSize.getCompleteness() == DicomImageCompleteness.INCOMPLETE) ?
                                "Die Schichten des Bildes " + image.getDicomImage().getDicomObjectTitle(true) + " liegen nicht vollständig vor (" + imageSize.getSliceCount() + " von " + imageSize.getTargetSliceCount() + " Schichten vorhanden). " :
                                "Es kann nicht festgestellt werden, ob die Schichten des Bildes " + image.getDicomImage().getDicomObjectTitle(true) + " vollständig vorliegen (" + imageSize.getSliceCount() + " Schichten vorhanden). "
                            ) + "Das Bild kann daher nicht ausgewertet werden."
                        );

                        continue;
                    }

                    String readoutMode = image.getReadoutMode();

                    // Images without a readout mode are skipped without any message.
                    if(readoutMode != null) {
                        // Three mode strings are recognised; each opens its tool through
                        // uiRunBlocking, so the next image is handled only after that call
                        // returns.
                        switch(readoutMode){
                            case "4+1AFC 4ROI":
                                FxUtil.uiRunBlocking(() -> guiManager.openRandomizer4AFC(image));
                                break;
                            case "TORMAM":
                                FxUtil.uiRunBlocking(() -> guiManager.openRandomizerTORMAM(image));
                                break;
                            case "4+1AFC CDMAM3.4":
                                FxUtil.uiRunBlocking(() -> guiManager.openRandomizerCDMAM34(image));
                                break;
                            default:
                                // An unknown mode shows an error naming the image and mode, and
                                // the loop continues with the next image.
                                Dialogs.showError("Fehler", "Nicht unterstützter Auswertungsmodus bei Bild " + image.getId() + ": " + readoutMode);
                        }
                    }
                }

                return true;
            }
        };

        randomizerAnalyseTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Randomizer analyse task cancelled."));

        randomizerAnalyseTask.setOnFailed(event -> {
            Throwable exception = randomizerAnalyseTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Randomizer analyse task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Randomizer analyse task failed.");
            }

            Dialogs.showError("Fehler", "Während der Auswertung ist ein Fehler aufgetreten.", exception);
        });

        randomizerAnalyseTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Randomizer analyse task succeeded."));

        addTask(randomizerAnalyseTask, randomizerAnalyseExecutor);

        return randomizerAnalyseTask;
    }

    public Task startRandomizerPreparationTask(final List<RandomizerDicomRoot.Patient.Study.Series.Image> images){
        final Task<Boolean> randomizerPreparationTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws Exception {
                LOG.log(Level.INFO, "Randomizer preparation task started.");

                // Opens each image with complete slices in the preparation view, one after
                // another; incomplete images get the same error dialog as in the analysis task.
                for(RandomizerDicomRoot.Patient.Study.Series.Image image: images){
                    DicomImageSize imageSize = image.getDicomImage().getImageSize();

                    if(imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE){
                        Dialogs.showError(
                            "Unvollständiges Bild",
                            (
                                (imageSize.getCompleteness() == DicomImageCompleteness.INCOMPLETE) ?
                                "Die Schichten des Bildes " + image.getDicomImage().getDicomObjectTitle(true) + " liegen nicht vollständig vor (" + imageSize.getSliceCount() + " von " + imageSize.getTargetSliceCount() + " Schichten vorhanden). " :
                                "Es kann nicht festgestellt werden, ob die Schichten des Bildes " + image.getDicomImage().getDicomObjectTitle(true) + " vollständig vorliegen (" + imageSize.getSliceCount() + " Schichten vorhanden). "
                            ) + "Das Bild kann daher nicht ausgewertet werden."
                        );

                        continue;
                    }

                    // Runs on the FX thread and blocks this task until the call returns; the false
                    // argument is passed as given.
                    FxUtil.uiRunBlocking(() -> guiManager.openRandomizerPreparation(image, false));
                }

                return true;
            }
        };

        randomizerPreparationTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Randomizer preparation task cancelled."));

        randomizerPreparationTask.setOnFailed(event -> {
            Throwable exception = randomizerPreparationTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Randomizer preparation task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Randomizer preparation task failed.");
            }

            Dialogs.showError("Fehler", "Während der Bildvorbereitung ist ein Fehler aufgetreten.", exception);
        });

        randomizerPreparationTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Randomizer preparation task succeeded."));

        addTask(randomizerPreparationTask, randomizerPreparationExecutor);

        return randomizerPreparationTask;
    }

    /* *** Viewer *** */
    /**
     * Task for cleaning up the viewer cache.
     *
     * On startup and every 15 minutes thereafter this task cleans the viewer cache.
     *
     * @return a Task encapsulating this operation
     */
    public Task startViewerAutoCleanCacheTask(){
        final Task<Boolean> viewerAutoCleanCacheTask = new Task<Boolean>(){
            @Override
            protected synchronized Boolean call(){
                LOG.log(Level.INFO, "Viewer auto clean cache task started.");

                // A single cleaner object is reused for every round while the task runs.
                AutoCleanViewerCache autoClean = new AutoCleanViewerCache();

                // Cleans immediately, then every 15 minutes until cancelled; call() is
                // synchronized because this.wait needs the task's monitor.
                while(!isCancelled()){
                    autoClean.clean();

                    if(isCancelled()){
                        break;
                    }

                    // wait 15 minutes
                    try{
                        // 1000 × 60 × 15 = 900 000 ms; an interrupt from cancel or shutdownNow
                        // ends the wait early.
                        this.wait(1000 * 60 * 15);
                    } catch(InterruptedException ex){
                        // Turns the interrupt into a cancellation so the loop condition stops the
                        // task.
                        cancel();
                    }
                }

                return true;
            }
        };

        viewerAutoCleanCacheTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Viewer auto clean cache task cancelled."));

        viewerAutoCleanCacheTask.setOnFailed(event -> {
            Throwable exception = viewerAutoCleanCacheTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer auto clean cache task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer auto clean cache task failed.");
            }
        });

        viewerAutoCleanCacheTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Viewer auto clean cache task succeeded."));

        addTask(viewerAutoCleanCacheTask, viewerAutoCleanCacheExecutor);

        return viewerAutoCleanCacheTask;
    }

    /**
     * Task for importing images from viewer results.
     *
     * For each of the given entries, the DICOM files contained in the result are unzipped
     * and passed to the import task.
     * @param vdbEntries The results that should be imported
     * @return a Task encapsulating this operation
     */
    public synchronized Task startViewerImportImageTask(final List<ViewerDatabaseEntry> vdbEntries){
        // Collects the DICOM files packed in the given results and passes them to the common
        // import task. The method is synchronized, so concurrent calls create their tasks one
        // after another.
        ProgressBar progressBar = progressBarManager.getProgressBar("Sammle Bilder für Import", FontAwesome.DOWNLOAD);

        final Task<Boolean> viewerImportImageTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws Exception {
                LOG.log(Level.INFO, "Viewer import image task started.");

                List<File> dicomFiles = new ArrayList<>();
                int resultsWithDicomFiles = 0;

                for(ViewerDatabaseEntry vdbEntry: vdbEntries){
                    Result result = vdbEntry.getResult();
                    if(result != null){
                        // A single "std"/"dicom" archive is used when present; only otherwise are
                        // the per-stack archives looked up.
                        Result.ResultFile dicomZipFile = result.getResultFile("std", "dicom");
                        if(dicomZipFile.exists()) {
                            dicomFiles.add(dicomZipFile.unzip());
                            ++resultsWithDicomFiles;
                        } else {
                            // Several stack archives all count as one result with DICOM data, so
                            // the counter rises once per entry at most.
                            List<Result.ResultFile> dicomStackZipFiles = result.getStackResultFiles("std", "dicom");
                            if(!dicomStackZipFiles.isEmpty()) {
                                for(Result.ResultFile dicomStackZipFile: dicomStackZipFiles) {
                                    dicomFiles.add(dicomStackZipFile.unzip());
                                }
                                // Entries without a result or without any DICOM archive are not
                                // counted and end up in the warning below.
                                ++resultsWithDicomFiles;
                            }
                        }
                    }
                }

                // For example, 5 entries of which 3 had DICOM data give 2 without, and the warning
                // uses the plural wording with the number 2.
                int resultsWithoutDicomFile = vdbEntries.size() - resultsWithDicomFiles;
                if(resultsWithoutDicomFile > 0){
                    // Exactly one missing entry uses the singular wording with "Eins" instead of a
                    // number.
                    Dialogs.showWarning(
                            ((resultsWithoutDicomFile > 1) ? "Ergebnisse" : "Ergebnis") + " ohne DICOM-Bild",
                            ((resultsWithoutDicomFile > 1) ? String.valueOf(resultsWithoutDicomFile) : "Eins") + " der ausgewählten Ergebnisse " + ((resultsWithoutDicomFile > 1) ? "enthalten" : "enthält") + " kein DICOM-Bild."
                    );
                }

                if(!dicomFiles.isEmpty()){
                    // The collected unzipped files go to the common import, which runs as its own
                    // task with its own progress bar after this one.
                    startCommonImportTask(dicomFiles);
                }

                return true;
            }
        };

        viewerImportImageTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Viewer import image task cancelled.");
        });

        viewerImportImageTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            Throwable exception = viewerImportImageTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer import image task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer import image task failed.");
            }

            Dialogs.showError("Fehler", "Während der Zusammenstellung der zu importierenden Bilder ist ein Fehler aufgetreten.", exception);
        });

        viewerImportImageTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Viewer import image task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(viewerImportImageTask.progressProperty()));

        addTask(viewerImportImageTask, viewerImportImageExecutor);

        return viewerImportImageTask;
    }

    /**
     * Task for preloading those results that were performed today.
     *
     * If a previous instance of this task is running, it will be cancelled.
     *
     * @return a Task encapsulating this operation
     */
    public synchronized Task startViewerPreloadCurrentResultsTask() {
        // Cancels a running or queued previous instance so that only the newest preload continues;
        // the method is synchronized so two calls cannot swap the field at once.
        if(viewerPreloadCurrentResultsTask != null) {
            viewerPreloadCurrentResultsTask.cancel();
        }

        ProgressBar progressBar = progressBarManager.getProgressBar("Lade aktuelle Ergebnisse in den Cache", FontAwesome.CLOUD_DOWNLOAD);

        // Loads today's results into the cache: every database entry for the current date whose
        // result is not yet finished is fetched.
        viewerPreloadCurrentResultsTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws SQLException {
                LOG.log(Level.INFO, "Viewer preload current results task started.");

                Map<String, Object> query = new HashMap<>();
                // Filters the local database by today's date under the key "zeitpunkt".
                query.put("zeitpunkt", LocalDate.now());

                // The database is closed by try-with-resources when the loop ends or a query
                // exception leaves it.
                try(ViewerDatabase vdb = new ViewerDatabase()) {
                    List<ViewerDatabaseEntry> vdbEntries = vdb.query(query);
                    progressBarManager.setProgressBarText(progressBar, "Lade " + vdbEntries.size() + " aktuelle(s) Ergebnis(se) in den Cache");

                    int i = 0;

                    for(ViewerDatabaseEntry vdbEntry: vdbEntries){
                        if(isCancelled()){
                            break;
                        }

                        updateProgress(i++, vdbEntries.size());

                        try{
                            // Looks up the local result first; getResult on the entry is only
                            // called when that result is not finished yet.
                            Result result = Result.getResultForVdbEntry(vdbEntry);
                            if (!result.isFinished()) {
                                vdbEntry.getResult();
                            }
                        } catch(IOException | Result.NoSuchResultException | MammoControlInterfaceException ex) {
                            // Per-entry failures are logged with the entry's deid and skipped, so
                            // one bad entry does not stop the preload.
                            LOG.log(Level.WARNING, "Error while trying to preload deid " + vdbEntry.getDeid(), ex);
                        }
                    }
                }

                return true;
            }
        };

        // The handlers refer to this local copy because a later call may already have replaced the
        // field by the time they run.
        final Task<Boolean> currentTask = viewerPreloadCurrentResultsTask;

        viewerPreloadCurrentResultsTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Viewer preload current results task cancelled.");
        });

        viewerPreloadCurrentResultsTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            Throwable exception = currentTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer preload current results task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer preload current results task failed.");
            }
        });

        viewerPreloadCurrentResultsTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Viewer preload current results task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(currentTask.progressProperty()));

        // The executor has one thread, so a newly started preload waits until the cancelled
        // predecessor has left its loop.
        addTask(viewerPreloadCurrentResultsTask, viewerPreloadCurrentResultsExecutor);

        return viewerPreloadCurrentResultsTask;
    }

    /**
     * Task for preloading the given results into the cache.
     *
     * @param vdbEntries the database entries for the results to preload
     * @return a Task encapsulating this operation
     */
    public Task startViewerPreloadResultsTask(final List<ViewerDatabaseEntry> vdbEntries) {
        // Fetches the result of every given entry in order; unlike the current-results preload,
        // the first exception fails the whole task and shows an error dialog.
        ProgressBar progressBar = progressBarManager.getProgressBar("Lade " + vdbEntries.size() + " Ergebnis(se) in den Cache", FontAwesome.CLOUD_DOWNLOAD);

        final Task<Boolean> viewerPreloadResultsTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws IOException, Result.NoSuchResultException, MammoControlInterfaceException{
                LOG.log(Level.INFO, "Viewer preload results task started.");

                int i = 0;

                for(ViewerDatabaseEntry vdbEntry: vdbEntries){
                    if(isCancelled()){
                        break;
                    }

                    LOG.log(Level.INFO, "Preloading result [deid: {0}, mid: {1}, analyzer: {2}, imageUID: {3}]", new Object[] { vdbEntry.getDeid(), vdbEntry.getDevice(), vdbEntry.getAnalyzerId(), vdbEntry.getImageUID() });

                    updateProgress(i++, vdbEntries.size());

                    // The return value is not used; the call only serves to load the result.
                    vdbEntry.getResult();
                }

                return true;
            }
        };

        viewerPreloadResultsTask.setOnCancelled(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Viewer preload results task cancelled.");
        });

        viewerPreloadResultsTask.setOnFailed(event -> {
            progressBarManager.removeProgressBar(progressBar);

            Throwable exception = viewerPreloadResultsTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer preload results task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer preload results task failed.");
            }

            Dialogs.showError("Fehler", "Während der Ladens der Daten in den Cache ist ein Fehler aufgetreten.", exception);
        });

        viewerPreloadResultsTask.setOnSucceeded(event -> {
            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Viewer preload results task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(viewerPreloadResultsTask.progressProperty()));

        addTask(viewerPreloadResultsTask, viewerPreloadResultsExecutor);

        return viewerPreloadResultsTask;
    }

    public Task startViewerShowDicomHeaderTask(final ViewerDatabaseEntry vdbEntryA, final ViewerDatabaseEntry vdbEntryB) {
        final Task<Boolean> viewerShowDicomHeaderTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws IOException, Result.NoSuchResultException, MammoControlInterfaceException{
                LOG.log(Level.INFO, "Viewer show DICOM header task started.");

                try{
                    // The wait cursor is reset in the finally block, so it is restored even when
                    // loading a result throws.
                    FxUtil.setCursor(Cursor.WAIT);

                    // With a second entry both results are loaded and opened together; otherwise
                    // only the first entry's result is shown.
                    if(vdbEntryB != null){
                        Result resultA = vdbEntryA.getResult();
                        Result resultB = vdbEntryB.getResult();

                        // Results are loaded on this thread and only the window opening is posted
                        // to the FX thread.
                        Platform.runLater(() -> guiManager.openDicomHeader(resultA, resultB));
                    } else {
                        Result result = vdbEntryA.getResult();

                        Platform.runLater(() -> guiManager.openDicomHeader(result));
                    }
                } finally {
                    // The cursor is reset as soon as the opening is posted, not after the window
                    // appears.
                    FxUtil.setCursor(Cursor.DEFAULT);
                }

                return true;
            }
        };

        viewerShowDicomHeaderTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Viewer show DICOM header task cancelled."));

        viewerShowDicomHeaderTask.setOnFailed(event -> {
            Throwable exception = viewerShowDicomHeaderTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer show DICOM header task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer show DICOM header task failed.");
            }

            Dialogs.showError("Fehler", "Während der DICOM-Header-Anzeige ist ein Fehler aufgetreten.", exception);
        });

        viewerShowDicomHeaderTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Viewer show DICOM header task succeeded."));

        addTask(viewerShowDicomHeaderTask, viewerShowDicomHeaderExecutor);
        
        return viewerShowDicomHeaderTask;
    }

    /**
     * Task for displaying a viewer result.
     *
     * @param vdbEntry the result to show
     * @return a Task encapsulating this operation
     */
    public Task startViewerShowResultTask(final ViewerDatabaseEntry vdbEntry) {
        final Task<Boolean> viewerShowResultTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws IOException, Result.NoSuchResultException, MammoControlInterfaceException{
                LOG.log(Level.INFO, "Viewer show result task started.");

                // When acquireGeoeffnet reports false, nothing is shown and the task ends with
                // false, counted as succeeded; release happens only after a successful acquire.
                if(!vdbEntry.acquireGeoeffnet()) {
                    return false;
                }
                try{
                    FxUtil.setCursor(Cursor.WAIT);

                    // show() returns the viewer's next action, so this executor thread stays busy
                    // until it returns; the pool of 50 allows several results at once.
                    NextActionShow nextAction = vdbEntry.getResult().show();

                    // The entry is marked as viewed only after show() returned without an
                    // exception.
                    vdbEntry.setBetrachtet(true);

                    // SHOW_PREV and SHOW_NEXT open the neighbouring entry with −1 or +1; other
                    // actions end the display.
                    if(nextAction == NextActionShow.SHOW_PREV){
                        guiManager.openNeighbourInViewer(vdbEntry, -1);
                    } else if(nextAction == NextActionShow.SHOW_NEXT){
                        guiManager.openNeighbourInViewer(vdbEntry, 1);
                    }
                } finally {
                    // Releases the acquired entry and resets the cursor whether show() succeeded
                    // or threw.
                    vdbEntry.releaseGeoeffnet();
                    FxUtil.setCursor(Cursor.DEFAULT);
                }

                return true;
            }
        };

        viewerShowResultTask.setOnCancelled(event -> LOG.log(Level.WARNING, "Viewer show result task cancelled."));

        viewerShowResultTask.setOnFailed(event -> {
            Throwable exception = viewerShowResultTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer show result task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer show result task failed.");
            }

            Dialogs.showError("Fehler", "Während der Ergebnisanzeige ist ein Fehler aufgetreten.", exception);
        });

        viewerShowResultTask.setOnSucceeded(event -> LOG.log(Level.INFO, "Viewer show result task succeeded."));

        addTask(viewerShowResultTask, viewerShowResultExecutor);

        return viewerShowResultTask;
    }

    public Task startViewerUpdateListTask(final Map<String, Object> query, final ObservableList<ViewerDatabaseEntry> results, final int maxErgebnisanzahl, final StringProperty status) {
        ProgressBar progressBar = progressBarManager.getProgressBar("Lade Ergebnisliste", FontAwesome.CLOUD_DOWNLOAD);

        final Task<Boolean> viewerUpdateListTask = new Task<Boolean>(){
            @Override
            protected Boolean call() throws SQLException, ParseException, MammoControlInterfaceException{
                // prepare database
                LOG.log(Level.INFO, "Viewer update list task started.");

                // Synchronizes the local database with the server in 60-day windows, commits, then
                // runs the filter query and publishes the entries to the observable list on the FX
                // thread.
                guiManager.disableViewerControls();

                try(ViewerDatabase vdb = new ViewerDatabase()) {
                    try {
                        // Auto-commit is turned off so all windows are committed together or
                        // rolled back together.
                        vdb.setAutoCommit(false);

                        LocalDateTime nowDate = LocalDateTime.now();
                        // The stored change date limits downloads to records changed after it; it
                        // is passed to getOldestInsertDate as well.
                        LocalDateTime changeDate = vdb.getChangeDate();
                        // The start of the first window comes from the server; null cannot be
                        // handled and is turned into an exception, which rolls back and fails the
                        // task.
                        LocalDateTime startDate = mammoControlInterface.getOldestInsertDate(changeDate);

                        if (startDate == null) {
                            throw new NullPointerException("Cannot get valid start date.");
                        }

                        // On a first synchronization, with no change date stored, the start date
                        // also serves as the change limit.
                        if (changeDate == null) {
                            changeDate = startDate;
                        }

                        // request datasets from mammo-control's interface api from oldest_insert_date to the current date in blocks of 60 days
                        Duration period = Duration.ofDays(60);
                        // Window count for the progress bar; e.g. a start 90 days before now gives
                        // 90 / 60 = 1.5, rounded up to 2.
                        int cycles = (int) Math.ceil((double)Duration.between(startDate, nowDate).toMillis() / period.toMillis());

                        // progress bar management
                        int i = 0;
                        LocalDateTime endDate;

                        // Windows are [start, start+60 days); the last one may extend past now,
                        // and the loop stops once the start is no longer before now.
                        while (startDate.isBefore(nowDate)) {
                            updateProgress(i++, cycles);

                            // Each window begins where the previous one ended, so no period is
                            // skipped or fetched twice.
                            endDate = startDate.plus(period);

                            LOG.log(Level.INFO, "Loading results from {0} to {1} with changes after {2}", new Object[]{ startDate, endDate, changeDate });

                            // This local list exists only inside the loop; the results used after
                            // the try block is the observable list passed in.
                            List<Map<String, String>> results = mammoControlInterface.getResults(startDate, endDate, changeDate);

                            if (results != null) {
                                vdb.insertResults(results);
                            }

                            startDate = endDate;
                        }

                        // Commits only after every window was fetched and inserted.
                        vdb.commit();

                        // Starts the today's-results preload only after a successful commit, so it
                        // queries the updated data.
                        startViewerPreloadCurrentResultsTask();
                    } catch (SQLException | ParseException | MammoControlInterfaceException | RuntimeException ex) {
                        // Any listed exception rolls back all inserted windows and is rethrown,
                        // failing the task.
                        vdb.rollback(); throw ex;
                    } finally {
                        // Restores auto-commit on every path before the filter query below runs.
                        vdb.setAutoCommit(true);
                    }

                    // query dataset
                    progressBarManager.setProgressBarText(progressBar, "Filtere Ergebnisliste");
                    progressBarManager.setProgressBarIcon(progressBar, FontAwesome.SEARCH);

                    // A negative work value puts the bound bar into indeterminate mode, since the
                    // query gives no progress.
                    updateProgress(-1, 0);

                    // Asks for one entry more than the limit to detect overflow; e.g. with a limit
                    // of 500, getting 501 entries means too many matches.
                    List<ViewerDatabaseEntry> vdbEntries = vdb.query(query, maxErgebnisanzahl + 1);

                    // display dataset
                    Platform.runLater(() -> {
                        // Runs on the FX thread because the observable list and status are
                        // presumably bound to visible controls; the list is cleared in every case.
                        results.clear();

                        if (vdbEntries.isEmpty()) {
                            status.setValue("Keine passenden Ergebnisse gefunden!");
                        } else if (vdbEntries.size() > maxErgebnisanzahl) {
                            status.setValue("Zu viele passende Ergebnisse gefunden!\n\nSchränken Sie die Suchkriterien weiter ein oder erhöhen Sie die maximale Anzahl\nder anzuzeigenden Ergebnisse im Menü unter Einstellungen / Viewer.");
                        } else {
                            status.setValue("");

                            results.addAll(vdbEntries);
                        }
                    });
                }

                return true;
            }
        };

        // Cancellation and failure both empty the list and set a status message, so the view never
        // shows partial data from this run.
        viewerUpdateListTask.setOnCancelled(event -> {
            Platform.runLater(() -> {
                results.clear();

                status.setValue("Die Ergebnissuche wurde abgebrochen!");
            });

            // Controls are re-enabled in each of the three end handlers.
            guiManager.enableViewerControls();

            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.WARNING, "Viewer update list task cancelled.");
        });

        viewerUpdateListTask.setOnFailed(event -> {
            Platform.runLater(() -> {
                results.clear();

                status.setValue("Die Ergebnissuche ist fehlgeschlagen!");
            });

            guiManager.enableViewerControls();

            progressBarManager.removeProgressBar(progressBar);

            Throwable exception = viewerUpdateListTask.getException();
            if(exception != null){
                LOG.log(Level.WARNING, "Viewer update list task failed.", exception);
            } else {
                LOG.log(Level.WARNING, "Viewer update list task failed.");
            }
        });

        viewerUpdateListTask.setOnSucceeded(event -> {
            guiManager.enableViewerControls();

            progressBarManager.removeProgressBar(progressBar);

            LOG.log(Level.INFO, "Viewer update list task succeeded.");
        });

        Platform.runLater(() -> progressBar.progressProperty().bind(viewerUpdateListTask.progressProperty()));

        addTask(viewerUpdateListTask, viewerUpdateListExecutor);

        return viewerUpdateListTask;
    }

    /**
     * Gives other components the same manager the tasks use for their bars.
     */
    public ProgressBarManager getProgressBarManager(){
        return progressBarManager;
    }

    /* *** Hilfsmethoden *** */
    private void sleepBeforeRetry(int retries, int maxretries){
        // No pause after the last allowed attempt, since no further attempt follows.
        if(retries >= maxretries){
            return;
        }

        try{
            // An interrupt ends the pause early and is only logged; the next attempt follows
            // immediately.
            Thread.sleep(SLEEP_BEFORE_RETRY);
        } catch(InterruptedException e){
            LOG.log(Level.INFO, "Sleep interrupted.", e);
        }
    }

    /**
     * Stops each of the 21 executors in turn with shutdownNow and waits up to one second for each.
     */
    public void shutdownAll(){
        shutdown(analyzerAnalyzeExecutor);
        shutdown(analyzerSendExecutor);
        shutdown(analyzerShowDDOExecutor);
        shutdown(analyzerViewerExportResultExecutor);
        shutdown(commonDeleteOldDicomImagesExecutor);
        shutdown(commonImportExecutor);
        shutdown(commonSendLogFilesExecutor);
        shutdown(commonUpdateDicomImageRegistryExecutor);
        shutdown(deidentifierPseudonymizationExecutor);
        shutdown(deidentifierSendExecutor);
        shutdown(mcDownloadFileExecutor);
        shutdown(mcWebFormExecutor);
        shutdown(randomizerAnalyseExecutor);
        shutdown(randomizerPreparationExecutor);
        shutdown(viewerAutoCleanCacheExecutor);
        shutdown(viewerImportImageExecutor);
        shutdown(viewerPreloadCurrentResultsExecutor);
        shutdown(viewerPreloadResultsExecutor);
        shutdown(viewerShowDicomHeaderExecutor);
        shutdown(viewerShowResultExecutor);
        shutdown(viewerUpdateListExecutor);
    }

    /**
     * Counts an executor as busy while at least one of its threads runs a task; queued tasks alone
     * do not count. The show-DDO, export, delete, web-form, auto-clean and result-display
     * executors are not included.
     */
    public boolean areForegroundTasksRunning() {
        return  (((ThreadPoolExecutor) analyzerAnalyzeExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) analyzerSendExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) analyzerViewerExportResultExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) commonImportExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) commonSendLogFilesExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) commonUpdateDicomImageRegistryExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) deidentifierPseudonymizationExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) deidentifierSendExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) mcDownloadFileExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) randomizerAnalyseExecutor).getActiveCount() > 0) ||
                ((((ThreadPoolExecutor) randomizerPreparationExecutor).getActiveCount() > 0)) ||
                (((ThreadPoolExecutor) viewerImportImageExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerPreloadCurrentResultsExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerPreloadResultsExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerShowDicomHeaderExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerUpdateListExecutor).getActiveCount() > 0);
    }

    /**
     * Covers the viewer executors except the cache auto-clean, including result display.
     */
    public boolean areViewerTasksRunning(){
        return  (((ThreadPoolExecutor) viewerImportImageExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerPreloadCurrentResultsExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerPreloadResultsExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerShowDicomHeaderExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerShowResultExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor) viewerUpdateListExecutor).getActiveCount() > 0);
    }

    /**
     * Determine if the directory watcher service should be interrupted.
     *
     * The service should be interrupted when any of the following operations is running:
     *
     * * analyse
     * * send analysis result
     * * import
     * * common update Dicom image registry
     * * pseudonymize
     * * send pseudonymized
     *
     * @return true if the service should be interrupted or false else
     */
    @Override
    public Boolean shouldInterrupt() {
        // Checks exactly the six executors listed in the documentation above, by their active
        // thread counts.
        return  (((ThreadPoolExecutor)analyzerAnalyzeExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor)analyzerSendExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor)commonImportExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor)commonUpdateDicomImageRegistryExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor)deidentifierPseudonymizationExecutor).getActiveCount() > 0) ||
                (((ThreadPoolExecutor)deidentifierSendExecutor).getActiveCount() > 0);
    }

    private void addTask(Task task, ExecutorService executor){
        // A shut-down executor would reject the task, so it runs on a new single-thread pool
        // instead; that pool is not stored, so each such call creates its own.
        if(executor.isShutdown()){
            executor = Executors.newFixedThreadPool(1);
        }

        executor.execute(task);
    }

    private void shutdown(ExecutorService executor){
        // shutdownNow drops queued tasks and interrupts running ones, which ends the waiting loops
        // of the periodic cleanup tasks.
        executor.shutdownNow();

        try{
            // Waits at most one second per executor; a task that ignores the interrupt keeps
            // running and only a warning is logged.
            if(!executor.awaitTermination(1, TimeUnit.SECONDS)){
                LOG.log(Level.WARNING, "An ExecutorService did not terminate within 1 second.");
            }
        } catch(InterruptedException ex){
            LOG.log(Level.SEVERE, "An exception was caught while waiting for an ExecutorService to terminate.", ex);
            // Restores the interrupt flag so the caller of shutdownAll can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
