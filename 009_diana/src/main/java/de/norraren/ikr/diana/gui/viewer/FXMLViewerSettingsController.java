/*
 * Backs a JavaFX form for two viewer settings, the maximum number of results and the maximum image
 * cache size. initialize fetches the shared config and GUI manager, puts icons on the title and
 * buttons, then fills both fields from the config. When a field loses focus, its text is parsed,
 * and a parse failure or a value below 1 puts the stored config value back. The cache size is kept
 * in the config in bytes but shown in units of 1000^3 bytes. Save writes both parsed values to the
 * config, and both save and cancel close the window through the GUI manager.
 */
package de.norraren.ikr.diana.gui.viewer;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.IOException;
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

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLViewerSettingsController implements Initializable {
	
	private static final Logger LOG = Logger.getLogger(FXMLViewerSettingsController.class.getName());
	
	private DIANAConfig config;
	private DianaGuiManager guiManager;
	private DianaIconFactory iconNodeFactory;

	@FXML private Label labelTitle;
	@FXML private TextField textFieldMaxErgebnisanzahl;
	@FXML private TextField textFieldMaxCacheSize;
	@FXML private Button buttonDefault;
	@FXML private Button buttonCancel;
	@FXML private Button buttonSave;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// init config:
		config = DIANAConfigFactory.getInstance().getConfig();
		guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
		initIcons();
		// Must follow the config lookup above, because the fields are filled from config.
		initTextFields();
	}
	
	private void initIcons() {
		iconNodeFactory = DianaIconFactory.getInstance();
		labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE, 32));
		buttonDefault.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ERASER));
		buttonCancel.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
		buttonSave.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FLOPPY_O));
	}
	
	private void initTextFields() {
		// Display number of max. results:
		textFieldMaxErgebnisanzahl.setText(String.valueOf(config.getViewerMaxErgebnisanzahl()));
		setMaxErgebnisanzahl(config.getViewerMaxErgebnisanzahl());
		// Fires on every focus change but acts only on focus loss (newValue false). The parsed
		// number is thrown away because parsing only validates here, so text such as "abc", "" or
		// "0" is replaced by the stored value.
		textFieldMaxErgebnisanzahl.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (! newValue) {
				try {
					getMaxErgebnisanzahl();
				}
				catch (NumberFormatException ex) {
					textFieldMaxErgebnisanzahl.setText(String.valueOf(config.getViewerMaxErgebnisanzahl()));
					setMaxErgebnisanzahl(config.getViewerMaxErgebnisanzahl());
				}
			}
		});
		
		// Display maximum size of image cache:
		setMaxCacheSize(config.getViewerMaxCacheSize());
		// Same check for the cache field. The revert goes through setMaxCacheSize, which turns the
		// stored bytes back into the shown unit.
		textFieldMaxCacheSize.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (! newValue) {
				try {
					getMaxCacheSize();
				}
				catch (NumberFormatException ex) {
					setMaxCacheSize(config.getViewerMaxCacheSize());
				}
			}
		});
	}

	@FXML
	private void handleButtonDefaultAction(ActionEvent event) {
		// Only refills the fields; the defaults reach the config only if save is pressed
		// afterwards.
		setMaxErgebnisanzahl(config.getViewerMaxErgebnisanzahlDefault());
		setMaxCacheSize(config.getViewerMaxCacheSizeDefault());
	}
	
	@FXML
	private void handleButtonCancelAction(ActionEvent event) {
		guiManager.closeViewerSettings();
	}
	
	@FXML
	private void handleButtonSaveAction(ActionEvent event) {
		// The two values are stored one after the other, so if the second one fails, the first one
		// stays saved.
		try {
			config.setViewerMaxErgebnisanzahl(getMaxErgebnisanzahl());
			config.setViewerMaxCacheSize(getMaxCacheSize());
		} catch (NumberFormatException | IOException ex) {
			LOG.log(Level.WARNING, "Error while trying to save viewer settings", ex);
			Dialogs.showError("Fehler", "Einstellungen konnten nicht gespeichert werden.", ex);
		}
		// Also runs after the catch block, so the window closes even when saving failed.
		guiManager.closeViewerSettings();
	}
	
	
	private int getMaxErgebnisanzahl() throws NumberFormatException {
		int maxErgebnisanzahl = Integer.valueOf(textFieldMaxErgebnisanzahl.getText());
		if (maxErgebnisanzahl < 1)
			throw new NumberFormatException("Maximum number of results to display must be larger than zero.");
		return maxErgebnisanzahl;
	}
	
	private void setMaxErgebnisanzahl(int maxErgebnisanzahl) {
		textFieldMaxErgebnisanzahl.setText(String.valueOf(maxErgebnisanzahl));
	}
	
	
	private long getMaxCacheSize() throws NumberFormatException {
		long maxCacheSize = Long.valueOf(textFieldMaxCacheSize.getText());
		if (maxCacheSize < 1)
			throw new NumberFormatException("Maximum viewer cache size must be larger than zero.");
		// The arithmetic is done in long because maxCacheSize is a long, so the text "4" gives
		// 4000000000 without int overflow.
		maxCacheSize = maxCacheSize * 1000 * 1000 * 1000; //value is in GB, so multiply by 1000 thrice
		return maxCacheSize;
	}
	
	private void setMaxCacheSize(long maxCacheSize) {
		// Integer division truncates, so 2500000000 bytes shows as "2". The divisor 1000000000
		// still fits in an int.
		maxCacheSize = maxCacheSize / (1000 * 1000 * 1000);
		textFieldMaxCacheSize.setText(String.valueOf(maxCacheSize));
	}
	
	
}
