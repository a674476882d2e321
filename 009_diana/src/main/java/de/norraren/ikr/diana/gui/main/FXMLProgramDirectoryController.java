/*
 * Lets the user choose the program directory and stores it in the shared config. initialize shows
 * the configured directory, or the default one when the config judges the configured one invalid.
 * The browse and default buttons only change the text field; nothing is written until save. Save
 * writes a changed path through the config and closes the dialog through the GUI manager, or marks
 * the field red when the config rejects it. Cancel closes without writing anything.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * FXML Controller class
 *
 */
public class FXMLProgramDirectoryController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLProgramDirectoryController.class.getName());

    private DIANAConfig config;
    private DianaGuiManager guiManager;
    private DianaIconFactory iconNodeFactory;

    @FXML
    private Label labelTitle;
    @FXML
    private TextField textFieldProgramDirectory;
    @FXML
    private Button buttonStandard;
    @FXML
    private Button buttonFolder;
    @FXML
    private Button buttonAbort;
    @FXML
    private Button buttonSave;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        initIcons();
        File programDirectory = config.getProgramDirectory();
        // For example, if the configured folder fails isAValidProgrammDirectory, the dialog opens
        // with the default folder's absolute path instead.
        if (!config.isAValidProgrammDirectory(programDirectory)) {
            programDirectory = config.getProgramDirectoryDefault();
        }
        textFieldProgramDirectory.setText(programDirectory.getAbsolutePath());
    }

    private void initIcons() {
        iconNodeFactory = DianaIconFactory.getInstance();

        labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O, 32));

        buttonStandard.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ERASER));
        buttonFolder.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
        buttonAbort.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
        buttonSave.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FLOPPY_O));
    }

    @FXML
    private void handleButtonSelectAction(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File initDirectory = new File(textFieldProgramDirectory.getText());
        // The chooser starts in the typed folder only when it exists; otherwise it opens at its
        // own default location.
        if (initDirectory != null && initDirectory.exists()) {
            directoryChooser.setInitialDirectory(initDirectory);
        }
        File selectedDirectory =
                directoryChooser.showDialog(this.textFieldProgramDirectory.getScene().getWindow());
        // null means the user closed the chooser without picking, so the field keeps its text.
        if (selectedDirectory != null) {
            textFieldProgramDirectory.setText(selectedDirectory.getAbsolutePath());
        }
    }

    @FXML
    private void handleButtonDefaultAction(ActionEvent event) {
        // Only fills the field; the config is changed only when save is pressed.
        textFieldProgramDirectory.setText(config.getProgramDirectoryDefault().getAbsolutePath());
    }

    @FXML
    private void handleButtonSaveAction(ActionEvent event) {
        File oldProgramDirectory = config.getProgramDirectory();
        File newProgramDirectory = new File(textFieldProgramDirectory.getText());
        // File.equals compares path names, so the same folder written another way, such as
        // relative against absolute, counts as a change.
        if (!newProgramDirectory.equals(oldProgramDirectory)) {
            // A false result leaves the dialog open with the text shown in red so the user can
            // correct the path.
            if (!config.setProgramDirectory(newProgramDirectory)) {
                LOG.log(Level.WARNING, "Programm Directory {0} could not be set.", newProgramDirectory);
                textFieldProgramDirectory.setStyle("-fx-text-inner-color: red;");
            } else {
                guiManager.closeProgramDirectory();
            }
        } else {
            LOG.log(Level.INFO, "New programm directory equals old one. Nothing to do.");
            // An unchanged path closes the dialog without writing the config.
            guiManager.closeProgramDirectory();
        }
    }

    @FXML
    private void handleButtonCancelAction(ActionEvent event) {
        // Discards whatever was typed or chosen; the config is left unchanged.
        guiManager.closeProgramDirectory();
    }

}
