/*
 * Drives an embedded WebView that shows a MammoControl web page inside the main window. After the
 * FXML loader calls initialize, which fetches the config and the MammoControl interface, the main
 * controller must call initWithMainController. That call puts icons on the buttons, stores the
 * session cookie, binds the navigation buttons to the web history and adds two listeners to the
 * engine's load state, then loads a start page chosen by user type. One listener mirrors each page
 * load as a progress bar in the task manager. The other hands mailto links to the desktop mail
 * client and turns cancelled loads that have a known file name into a save dialog and a download
 * task.
 */
package de.norraren.ikr.diana.gui.mammocontrol;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLMammoControlController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLMammoControlController.class.getName());

    /**
     * Both are set in initialize and read by every later step, so initialize must run first.
     */
    private DIANAConfig config;
    private MammoControlInterface mammoControlInterface;

    /**
     * Set by initWebView; the listeners, loadUrl and the button handlers all use it, so they work
     * only after that call.
     */
    private WebEngine webEngine;
    private WebHistory webHistory;
    
    private TaskManager taskManager;

    private DianaIconFactory iconNodeFactory;
    /**
     * The bar for the page load in progress; it is replaced on each SCHEDULED state and removed
     * when loading stops.
     */
    private ProgressBar progressBar;

    @FXML
    private WebView webViewMammoControl;

    @FXML
    private Button buttonHome;

    @FXML
    private Button buttonRefresh;

    @FXML
    private Button buttonBack;

    @FXML
    private Button buttonForward;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        config = DIANAConfigFactory.getInstance().getConfig();
        mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
    }

    /**
     * The init calls keep this order because initProgressBar and initDownloadListener read
     * webEngine, which initWebView sets; the cookie is also stored before loadUrl, so the first
     * request already carries the session.
     */
    public void initWithMainController(FXMLMainController mainController) {

        taskManager = mainController.getTaskManager();
        
        initIcons();
        initWebView();
        initProgressBar();
        initDownloadListener();
        
        // If getUserType throws, the error is logged and userType stays null, so no branch below
        // matches and the bare main URL is loaded.
        UserType userType = null;
        try {
            userType = mammoControlInterface.getUserType();
        } catch (MammoControlInterfaceException ex) {
            Logger.getLogger(FXMLMammoControlController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        String url = config.getMammoControlMainUrl();
        
        // check the user permissions/user type
        if (UserType.UID.equals(userType)) {
            // Admin
            url += "/admin/tickets/index.php";
        }
        // These are separate ifs, but one userType can equal at most one constant, so at most one
        // suffix is appended.
        if (UserType.SID.equals(userType)) {
            // SID
            url += "/user/hinweise/index.php";
        }
        if (UserType.UTSE.equals(userType)) {
            // UTSE
            url += "/utse/diana/index.php";
        }
        
        loadUrl(url);
    }

    private void initIcons() {

        iconNodeFactory = DianaIconFactory.getInstance();
        
        // The text is cleared so each button shows only its icon.
        buttonHome.setText(null);
        buttonHome.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.HOME));
        buttonRefresh.setText(null);
        buttonRefresh.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.REFRESH));
        buttonBack.setText(null);
        buttonBack.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.STEP_BACKWARD));
        buttonForward.setText(null);
        buttonForward.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.STEP_FORWARD));
    }

    private void initWebView() {
        
        try {
            String sessionID = mammoControlInterface.getSessionId();
            if (sessionID != null && !sessionID.isEmpty()) {
                URI uri = URI.create(config.getMammoControlMainUrl());
                Map<String, List<String>> headers = new LinkedHashMap<>();
                // A Set-Cookie header for the main URL makes the cookie handler store PHPSESSID,
                // which the WebView then sends to that host, so the page opens in the interface's
                // session.
                headers.put("Set-Cookie", Arrays.asList("PHPSESSID=" + sessionID));
                // A CookieManager is installed only when no handler exists, so an existing handler
                // keeps its cookies.
                if (CookieHandler.getDefault() == null) {
                    CookieHandler.setDefault(new CookieManager());
                }
                CookieHandler.getDefault().put(uri, headers);
            } else {
                LOG.log(Level.SEVERE, "failed to get session id (is null or empty)");
            }
        } catch (IOException | MammoControlInterfaceException | RuntimeException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        webEngine = webViewMammoControl.getEngine();
        webHistory = webEngine.getHistory();

        // Back is disabled at index 0 or below: with one entry at index 0 there is nothing to go
        // back to.
        buttonBack.disableProperty().bind(webHistory.currentIndexProperty().lessThanOrEqualTo(0));
        // Forward is disabled once the index reaches size minus 1; with 3 entries at index 2, 2 >=
        // 2 disables it, and with an empty history, 0 >= -1 does too.
        buttonForward.disableProperty().bind(webHistory.currentIndexProperty().greaterThanOrEqualTo(Bindings.size(webHistory.getEntries()).subtract(1)));
    }

    private void initProgressBar() {

        webEngine.getLoadWorker().stateProperty().addListener(
                (observable, oldState, newState) -> {
                    // A new load first discards any previous bar, so at most one page-load bar
                    // from this listener is shown at a time.
                    if (newState.equals(Worker.State.SCHEDULED)) {

                        // create and add a progess bar to the progress bar manager
                        taskManager.getProgressBarManager().removeProgressBar(progressBar);
                        // Any state other than SCHEDULED and RUNNING (succeeded, failed,
                        // cancelled, ready) ends loading and removes the bar.
                        progressBar = taskManager.getProgressBarManager().getProgressBar("Lade Webseite", FontAwesome.CLOUD_DOWNLOAD);
                        
                        // bind the progress bar's progress property to the load worker's progress
                        progressBar.progressProperty().bind(webEngine.getLoadWorker().progressProperty());
                        
                    } else if (!newState.equals(Worker.State.RUNNING)) {
                        
                        // remove the progress bar once loading is no longer running
                        taskManager.getProgressBarManager().removeProgressBar(progressBar);
                    }
                });
    }

    private void initDownloadListener() {
        
        // load worker listener to check for downloadable files
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // This listener runs on the same state property as the progress listener; the location
            // read here is the URL being loaded or cancelled.
            Worker.State state = newState;
            String urlstring = webEngine.getLocation();

            // check if the link scheduled to load is a mailto-link
            if (isMailToLink(urlstring) && newState.equals(Worker.State.SCHEDULED)) {
                // open mail app for sending an email to the specific email address
                openEmailApp(urlstring);
            } else if (state.equals(Worker.State.CANCELLED)) {
                
                // get the name of the file that should be downloaded from the mammocontrol server
                String fileName = mammoControlInterface.getFileNameFromUrl(urlstring);

                // check if the fileName is not null to verify that the file is downloadable
                if (fileName != null) {
                    
                    // show a save dialog box for the user to pick a destination directory for saving the file
                    File destinationFile = getFileDestination(fileName);
                    
                    // if the destination file is not null start a download file task for downloading the file
                    // from the url to the destination file
                    if (destinationFile != null) {
                        // start download file task
                        taskManager.startMCDownloadFileTask(urlstring, destinationFile);
                    }
                }
            }
        });
    }

    @FXML
    private void handleButtonHome(ActionEvent event) {
        
        // Goes to the first history entry, the start page from initWithMainController; it needs at
        // least one entry, since get(0) on an empty list throws.
        String url = webHistory.getEntries().get(0).getUrl();
        loadUrl(url);
    }

    @FXML
    private void handleButtonRefresh(ActionEvent event) {
    
        // Reloads the current page, which passes through SCHEDULED again and so shows a new
        // progress bar.
        webEngine.reload();
    }

    @FXML
    private void handleButtonBack(ActionEvent event) {
        
        // Steps one entry back; the bindings from initWebView disable the button when no entry
        // exists in that direction.
        webHistory.go(-1);
    }

    @FXML
    private void handleButtonForward(ActionEvent event) {
        
        webHistory.go(1);
    }

    /**
     * Matches case-insensitively, so both "mailto:x" and "MAILTO:x" open the mail client.
     */
    private boolean isMailToLink(String link) {
        
        // create regex pattern to search after a mail adress
        String pattern = "(?i)mailto:.*";
        
        // matches needs the whole string to fit, so the prefix must be at the very start of the
        // link.
        return link.matches(pattern);
    }

    private void openEmailApp(String emailAddr) {

        try {
            // Failures are only logged, so a missing mail client never interrupts the web view.
            Desktop.getDesktop().mail(URI.create(emailAddr));
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to open email link to " + emailAddr, ex);
        }
    }
    
    private File getFileDestination(String fileName) {

        // Takes the text after the last occurrence of the given character; for "report.pdf" that
        // is "pdf", and if the character is absent lastIndexOf gives -1, so the whole name is
        // used.
        String fileExt = fileName.substring(fileName.lastIndexOf(46) + 1, fileName.length());

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Datei speichern");
        
        // The default folder is created if missing; mkdir makes only the last level and its result
        // is ignored, so on failure the chooser just gets a folder that does not exist.
        File defaultDirectory = new File(config.getProgramDirectory(), "Downloads");
        if (!defaultDirectory.exists()) {
            defaultDirectory.mkdir();
        }
        
        chooser.setInitialDirectory(defaultDirectory);
        chooser.setInitialFileName(fileName);
        // Offers one filter built from the extension, e.g. "PDF" with "*.pdf".
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileExt.toUpperCase(), "*." + fileExt));
        // Returns null when the user cancels, which makes the caller skip the download.
        return chooser.showSaveDialog(webViewMammoControl.getScene().getWindow());
    }
    
    /**
     * Public entry for other code to open a page; it needs initWebView to have run.
     */
    public void loadUrl(String url) {
        
        webEngine.load(url);
    }
}
