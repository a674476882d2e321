/*
 * JavaFX controller for the DICOM receiver settings dialog: it edits the receiver's port, AE
 * title, store period and autostart flag in the shared config, and installs, uninstalls, starts
 * and stops the receiver. initialize fetches the config, GUI manager and receiver controller, then
 * copies the receiver's state into three boolean properties. Bindings derive every status text,
 * colour and enabled state from those properties, so the UI changes only when updateStatus
 * refreshes them. Each edit is validated and written to the config, and a rejected value puts the
 * field back to the stored one.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverController;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverControllerFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLDicomSettingsController implements Initializable {
    
    private static final Logger LOG = Logger.getLogger(FXMLDicomSettingsController.class.getName());

    /**
     * German status texts; initBindings picks among them from the install, autostart and running
     * state.
     */
    private static final String INSTALLEDAUTOSTARTTEXT = "DICOM-Receiver ist mit Autostart installiert!";
    private static final String INSTALLEDNOAUTOSTARTTEXT = "DICOM-Receiver ist ohne Autostart installiert!";
    private static final String NOTINSTALLEDTEXT = "DICOM-Receiver ist nicht installiert!";
    private static final String STARTEDTEXT = "DICOM-Receiver ist gestartet!";
    private static final String NOTSTARTEDTEXT = "DICOM-Receiver ist nicht gestartet!";
    
    private DIANAConfig config;
    private DianaGuiManager guiManager;
    private DicomReceiverController dicomReceiverController;
    
    /**
     * Snapshots of the receiver state. They are written only by updateStatus, and the bindings
     * read these properties, never the receiver, so an action must end with updateStatus or the
     * dialog shows stale state.
     */
    private final BooleanProperty isInstalled = new SimpleBooleanProperty();
    private final BooleanProperty isRunning = new SimpleBooleanProperty();
    private final BooleanProperty hasAutostart = new SimpleBooleanProperty();
    
    private DianaIconFactory iconNodeFactory;
    
    @FXML
    private Label labelTitle;
    
    @FXML
    private TextField textFieldPort;
    
    @FXML
    private TextField textFieldAet;
    
    @FXML
    private TextField textFieldStorePeriod;
    
    @FXML
    private CheckBox checkBoxAutostart;
    
    @FXML
    private Button buttonDefault;
    
    @FXML
    private Button buttonInstall;
    
    @FXML
    private Button buttonStart;
    
    @FXML
    private Button buttonClose;
    
    @FXML
    private Label installedState;
    
    @FXML
    private Label startedState;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //get config and dicom receiver controller
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        dicomReceiverController = DicomReceiverControllerFactory.getInstance().getDicomReceiverController();
        updateStatus();
        
        initIcons();
        initBindings();
        initFields();
        initListeners();
        // Runs every freshly loaded value through the same validation as a manual edit, so any
        // value the config rejects is reset to the stored one when the dialog opens.
        saveAll();
    }
    
    private void initIcons() {
        iconNodeFactory = DianaIconFactory.getInstance();
        labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.DOWNLOAD, 32));
        buttonDefault.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ERASER));
        buttonInstall.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.COGS));
        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
    }

    private void initBindings() {
        
        // Three cases, for example installed without autostart gives the blue
        // INSTALLEDNOAUTOSTARTTEXT, and not installed gives red NOTINSTALLEDTEXT whatever
        // hasAutostart holds.
        installedState.textProperty().bind(
                Bindings.when(isInstalled)
                        .then(Bindings.when(hasAutostart)
                                .then(INSTALLEDAUTOSTARTTEXT)
                                .otherwise(INSTALLEDNOAUTOSTARTTEXT))
                        .otherwise(NOTINSTALLEDTEXT));
        installedState.textFillProperty().bind(
                Bindings.when(isInstalled)
                        .then(Bindings.when(hasAutostart)
                                .then(Color.GREEN)
                                .otherwise(Color.BLUE))
                        .otherwise(Color.RED));
        startedState.textProperty().bind(
                Bindings.when(isRunning)
                        .then(STARTEDTEXT)
                        .otherwise(NOTSTARTEDTEXT));
        startedState.textFillProperty().bind(
                Bindings.when(isRunning)
                        .then(Color.GREEN)
                        .otherwise(Color.RED));
        
        buttonInstall.textProperty().bind(
                Bindings.when(isInstalled)
                        .then("Deinstallieren")
                        .otherwise("Installieren"));
        // Install/uninstall is locked while the receiver runs, so it has to be stopped before it
        // can be uninstalled.
        buttonInstall.disableProperty().bind(isRunning);
        
        buttonStart.textProperty().bind(
                Bindings.when(isRunning)
                        .then("Stoppen")
                        .otherwise("Starten"));
        // Both icon nodes are created once here, and the binding switches between the same two
        // instances.
        buttonStart.graphicProperty().bind(
                Bindings.when(isRunning)
                        .then(iconNodeFactory.getFxIconNode(FontAwesome.STOP_CIRCLE_O))
                        .otherwise(iconNodeFactory.getFxIconNode(FontAwesome.PLAY_CIRCLE_O)));
        // The start button is disabled only when the receiver is neither installed nor running, so
        // a running receiver can always be stopped.
        buttonStart.disableProperty().bind(Bindings.and(Bindings.not(isInstalled), Bindings.not(isRunning)));
        
        textFieldPort.disableProperty().bind(isRunning);
        textFieldAet.disableProperty().bind(isRunning);
        textFieldStorePeriod.disableProperty().bind(isRunning);
        buttonDefault.disableProperty().bind(isRunning);
        // Autostart can be changed only while the receiver is neither installed nor running, so
        // the flag in effect is the one set before installing.
        checkBoxAutostart.disableProperty().bind(Bindings.or(isInstalled, isRunning));
    }

    /**
     * Initializes the input fields.
     */
    private void initFields() {
        // Runs before initListeners, so setting the checkbox here does not yet trigger
        // saveAutostart.
        textFieldPort.setText(String.valueOf(config.getDicomReceiverPort()));
        textFieldAet.setText(config.getDicomReceiverAetitle());
        textFieldStorePeriod.setText(String.valueOf(config.getDicomImageStorePeriod()));
        checkBoxAutostart.setSelected(config.getDicomReceiverAutostart());
    }

    /**
     * Initializes the listeners for the text input fields.
     */
    private void initListeners() {
        
        // Saves only when the field loses focus (newValue false), not on each keystroke.
        textFieldPort.focusedProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) -> {
            if (newValue == false)  {
                savePort();
            }
        });
        textFieldAet.focusedProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) -> {
            if (newValue == false)  {
                saveAETitle();
            }
        });
        textFieldStorePeriod.focusedProperty().addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) -> {
            if (newValue == false)  {
                saveStorePeriod();
            }
        });
        // Fires on every change of the checkbox, including programmatic ones from the default
        // button. The setSelected inside saveAutostart causes no loop, because setting an equal
        // value raises no change event.
        checkBoxAutostart.selectedProperty().addListener((ChangeListener<Boolean>) (ov, oldValue, newValue) -> {
            saveAutostart();
        });
    }
    
    /**
     * Saves all parameters.
     */
    private void saveAll() {
        savePort();
        saveAETitle();
        saveStorePeriod();
        saveAutostart();
    }
    
    /**
     * Saves the port config.
     */
    private void savePort() {
        // Accepts only a non-empty integer from 1024 to 65535. For example "80" is out of range
        // and "8o" throws NumberFormatException, so both reset the field to the stored port. An
        // IOException from the config setter also resets it.
        boolean error = false;
        String text = textFieldPort.getText();
        if (text != null && !text.isEmpty()) {
            try {
                int intValue = Integer.valueOf(text);
                if (intValue >= 1024 && intValue <= 65535) {
                    config.setDicomReceiverPort(intValue);
                } else {
                    error = true;
                }
            } catch (NumberFormatException | IOException ex) {
                error = true;
            }
        } else {
            error = true;
        }
        
        if (error) {
            textFieldPort.setText(String.valueOf(config.getDicomReceiverPort()));
        }
    }
    
    /**
     * Saves the AE title config.
     */
    private void saveAETitle() {
        // Any non-empty text is accepted; only an empty field or an IOException from the setter
        // restores the stored title.
        boolean error = false;
        String text = textFieldAet.getText();
        if (text != null && !text.isEmpty()) {
            try {
                config.setDicomReceiverAetitle(text);
            } catch (IOException ex) {
                error = true;
            }
        } else {
            error = true;
        }
        
        if (error) {
            textFieldAet.setText(String.valueOf(config.getDicomReceiverAetitle()));
        }
    }
    
    /**
     * Saves the store period config.
     */
    private void saveStorePeriod() {
        boolean error = false;
        String text = textFieldStorePeriod.getText();
        if (text != null && !text.isEmpty()) {
            try {
                int intValue = Integer.valueOf(text);
                // The period must be positive, so "0" or "-3" are rejected and the stored period
                // is shown again.
                if (intValue > 0) {
                    config.setDicomImageStorePeriod(intValue);
                } else {
                    error = true;
                }
            } catch (NumberFormatException | IOException ex) {
                error = true;
            }
        } else {
            error = true;
        }
        
        if (error) {
            textFieldStorePeriod.setText(String.valueOf(config.getDicomImageStorePeriod()));
        }
    }
    
    /**
     * Saves the autostart value.
     */
    private void saveAutostart() {
        // A failed write is ignored here, because the following line reloads the stored value.
        try {
            config.setDicomReceiverAutostart(checkBoxAutostart.isSelected());
        } catch (IOException ex) {
            // nothing to do
        }
        
        // Shows the value the config actually holds, so a failed write visibly undoes the click.
        checkBoxAutostart.setSelected(config.getDicomReceiverAutostart());
    }
    
    /**
     * Updates the install, start and autostart state.
     */
    private void updateStatus() {
        // Queries the receiver controller directly; the bindings pick up the new values through
        // the three properties.
        isInstalled.set(dicomReceiverController.isInstalled());
        isRunning.set(dicomReceiverController.isRunning());
        hasAutostart.set(dicomReceiverController.hasAutostart());
    }
    
    /**
     * Sets default values for the input fields, autostart only if it is enabled.
     * 
     * @param event 
     */
    @FXML
    private void handleButtonDefaultAction(ActionEvent event) {
        textFieldPort.setText(String.valueOf(config.getDicomReceiverPortDefault()));
        textFieldAet.setText(config.getDicomReceiverAetitleDefault());
        textFieldStorePeriod.setText(String.valueOf(config.getDicomImageStorePeriodDefault()));
        // The default autostart value is applied only while the checkbox is enabled, that is,
        // while the receiver is neither installed nor running.
        if (!checkBoxAutostart.isDisabled()) {
            checkBoxAutostart.setSelected(true);
        }
        // setText does not move focus, so the focus listeners never fire here and the defaults
        // have to be saved explicitly.
        saveAll();
    }
    
    /**
     * Installs/uninstalls the dicom receiver.
     * 
     * @param event button fired event
     */
    @FXML
    private void handleButtonInstallAction(ActionEvent event) {
        // Decides from the receiver's live state rather than from the cached isInstalled property.
        if (dicomReceiverController.isInstalled()) {
            dicomReceiverController.uninstall();
        } else {
            dicomReceiverController.install();
        }
        
        // Refreshes the properties so that the labels, button texts and enabled states follow the
        // new state.
        updateStatus();
    }
    
    /**
     * Starts/stops the dicom receiver.
     * 
     * @param event button fired event
     */
    @FXML
    private void handleButtonStartAction(ActionEvent event) {
        if (dicomReceiverController.isRunning()) {
            dicomReceiverController.stop();
        } else {
            dicomReceiverController.start();
        }
        
        updateStatus();
    }
    
    /**
     * Closes the dicom settings.
     *
     * @param event button fired event
     */
    @FXML
    private void handleButtonCloseAction(ActionEvent event) {
        guiManager.closeDicomSettings();
    }
}
