/*
 * Controller for the log-file dialog: it lists the log files that the config reports as existing
 * and shows the selected file's text in a text area. It can also hand all of these files to the
 * task manager for sending. The send controls appear only when the MammoControl interface reports
 * a user type other than LOCAL. The task manager is set only by initWithMainController, so that
 * call has to come before a send.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLLogfilesController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLLogfilesController.class.getName());
    
    private DianaGuiManager guiManager;
    
    private final ObservableList<File> modelLogfileList = FXCollections.observableArrayList();
    /**
     * The files returned by the config; the same array fills the list view and is passed whole to
     * the send task.
     */
    private File[] logFiles = null;
    
    private DIANAConfig config;
    private DianaIconFactory iconNodeFactory;
    private TaskManager taskManager;
    
    @FXML
    private Label labelTitle;
    
    @FXML
    private ListView<File> lvLogfilesList;
    
    @FXML
    private TextArea taLogFileContent;
    
    @FXML
    private Label labelSendInfo;
    
    @FXML
    private Button buttonClose;
    
    @FXML
    private Button buttonSend;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        
        initIcons();
        initSend();
        
        // Loaded before initListView, which copies this array into the list model.
        logFiles = config.getExistingLogFiles();
        
        initListView();
    }
    
    private void initIcons() {
        iconNodeFactory = DianaIconFactory.getInstance();
        labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.PENCIL_SQUARE_O, 32));
        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
        buttonSend.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.CLOUD_UPLOAD));
    }
    
    private void initSend() {
        // Stays null when the interface or its user type cannot be obtained, and a null user type
        // hides the send controls.
        UserType userType = null;
        try {
            MammoControlInterface mci = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
            userType = mci.getUserType();
        }
        catch (MammoControlInterfaceException | RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to get user type while initializing logfile send", ex);
        }
        
        // A failed lookup and a LOCAL user both hide sending. Setting managed to false as well
        // means the hidden controls take up no layout space.
        boolean sendEnabled = (userType != null && !UserType.LOCAL.equals(userType));
        buttonSend.setVisible(sendEnabled);
        buttonSend.setManaged(sendEnabled);
        labelSendInfo.setVisible(sendEnabled);
        labelSendInfo.setManaged(sendEnabled);
    }
    
    /**
     * initialize the ListView with all log files.
     * the content of the selected file is shown in the text area.
     */
    private void initListView() {
        // A change of selection re-reads the newly selected file from disk, so the text area shows
        // its current content each time.
        lvLogfilesList.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) observable -> {
            File clickedLogFile = lvLogfilesList.getSelectionModel().getSelectedItem();
            showLogfile(clickedLogFile);
        });
        
        // The listener is registered before the items are set and index 0 is selected, so the
        // first file's content appears as soon as the dialog opens.
        modelLogfileList.addAll(Arrays.asList(logFiles));
        lvLogfilesList.setItems(modelLogfileList);
        lvLogfilesList.getSelectionModel().select(0);
    }
    
    /**
     * helper function to pass the mainController objects.
     * 
     * @param mainController
     */
    public void initWithMainController(FXMLMainController mainController) {
        // Only the task manager is taken from the main controller; handleButtonSendAction needs
        // it.
        this.taskManager = mainController.getTaskManager();
    }
    
    /**
     * read log file and display into taLogFileContent text area.
     *
     * @param logfile log file to show
     */
    private void showLogfile(File logfile) {
        String logFileAsString = getLogFileAsString(logfile);
        taLogFileContent.setText(logFileAsString);
    }
    
    /**
     * Closes the logfiles dialog.
     *
     * @param event close button fired event
     */
    @FXML
    private void handleButtonCloseAction(ActionEvent event) {
        // close dialog
        guiManager.closeLogfiles();
    }
    
    /**
     * Sends the log files.
     *
     * @param event send button fired event
     */
    @FXML
    private void handleButtonSendAction(ActionEvent event) {
        // calling task manager with all log files
        taskManager.startCommonSendLogFilesTask(logFiles);
        
        // close dialog
        guiManager.closeLogfiles();
    }
    

    /**
     * helper function to read logFile and return as String.
     *
     * @param logFile log file to open
     * @return String of the content
     */
    private String getLogFileAsString(File logFile) {
        // A missing file is logged and gives an empty string, and a read error partway through
        // gives the lines read so far. Every line gets "\n" appended, so a file with "a\r\nb" is
        // returned as "a\nb\n". FileReader decodes the file with the platform default charset.
        FileReader fileReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            fileReader = new FileReader(logFile);
        } catch (FileNotFoundException ex) {
            LOG.log(Level.WARNING, "Error File not found.", ex);
            return stringBuilder.toString();
        }

        BufferedReader bufferedReader = new BufferedReader(fileReader);

        try {
            String logFileAsString;

            while ((logFileAsString = bufferedReader.readLine()) != null) {
                stringBuilder.append(logFileAsString).append("\n");
            }
            bufferedReader.close();

        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error IO.", ex);
        }

        return stringBuilder.toString();
    }  
}
