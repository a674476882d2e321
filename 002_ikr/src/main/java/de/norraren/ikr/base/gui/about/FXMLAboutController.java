/*
 * Builds the about dialog's text, icons and third-party library list from the Config passed to
 * init, with labels taken from a translation bundle. init stores the config and derives the icon
 * colour first, then fills the text, the icons and the library list, because the later steps read
 * those fields. init must run after the FXML controls are in a scene shown in a Stage, since the
 * window title is set through labelTitle's scene. The close button asks the window to close
 * through a close-request event rather than closing it directly.
 */
package de.norraren.ikr.base.gui.about;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.util.Config;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.glyphfont.FontAwesome;

public class FXMLAboutController implements Initializable, FxBaseController {

	private Config config;
	private Color color;
	private IconFactory iconNodeFactory;
	
    @FXML
    private Label labelTitle;

    @FXML
    private Tab tabTitleInfo;

    @FXML
    private Tab tabTitleLibs;

    @FXML
    private Label labelInfo;

    @FXML
    private TextArea textAreaLibrarys;

    @FXML
    private Button buttonClose;
    
    public void initialize(URL url, ResourceBundle rb) {}

	@Override
	public void init(Stage stage, Config config, GuiManager guiManager) {
		this.config = config;
		// The config's main colour string is parsed at full opacity and must be set before
		// initGraphics, which tints both icons with it.
		this.color = Color.web(config.getMainColor(), 1.0);
		this.initText();
		this.initGraphics();
		this.initLibTxt();
	}

	private void initText() {
		ResourceBundle translation = ResourceBundle.getBundle("de.norraren.ikr.base.gui.translations.translations");
		// The stage is taken from the label's scene window, so this fails unless the label is
		// already attached to a scene shown in a Stage.
		Stage stage = (Stage) labelTitle.getScene().getWindow();
		
		stage.setTitle(translation.getString("labelAboutTitle") + " " + config.getAppName());
		labelTitle.setText(translation.getString("labelAboutTitle") + " " + config.getAppName());
		
		tabTitleInfo.setText(translation.getString("tabTitleInfo"));
		tabTitleLibs.setText(translation.getString("tabTitleLibs"));
		
		labelInfo.setText(
				config.getAppName() + " "
						+ translation.getString("labelInfoVersion") + " "
						+ config.getAppVersion() + "\n" + "\u00A9 "
						+ config.getAppManufacturer() + "\n"
						+ translation.getString("labelInfoContactDevelopment") + ": \n"
						+ config.getAppAuthor() + "\n"
						+ config.getAppAuthorEmail());
		
		buttonClose.setText(translation.getString("buttonClose"));
	}

	private void initGraphics() {
		iconNodeFactory = IconFactory.getInstance();

		labelTitle.setGraphic(
				iconNodeFactory.getFxIconNode(FontAwesome.Glyph.QUESTION, 32, color));
		buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.TIMES, color));
	}
	
	private void initLibTxt(){
		textAreaLibrarys.appendText(config.getThirdPartyLibs());
		// The scroll reset is queued to run later on the FX thread, after the current call
		// finishes, so the area ends up at the top once the appended text is laid out;
		// Double.MIN_VALUE is the smallest positive double, effectively zero.
		Platform.runLater(() -> textAreaLibrarys.setScrollTop(Double.MIN_VALUE));
	}
	
	@FXML
	private void handleCloseAction(ActionEvent event) {
		Stage stage = (Stage) buttonClose.getScene().getWindow();
		// Firing WINDOW_CLOSE_REQUEST instead of calling stage.close() lets any close-request
		// handler on the stage run and possibly consume the event.
		Platform.runLater(() -> 
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST))
		);
	}
}
