/*
 * Shows the image-tools help: the static show method creates a controller, loads the help FXML
 * with it, and places the loaded node inside an information dialog. During loading, initialize
 * puts an icon on each of the five labels and clears their texts, so the labels show icons only.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Window;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Controller class for showing the info dialog for help of image tools.
 *
 */
public class FXMLImageToolsHelpController implements Initializable {
    
    @FXML
    private Label labelIconScale;
    
    @FXML
    private Label labelIconPan;
    
    @FXML
    private Label labelIconScrollStack;
    
    @FXML
    private Label labelIconWindowLevel;
    
    @FXML
    private Label labelIconRoiEdit;
    
    /**
     * Shows the image tools help dialog.
     * 
     * @param owner owner window
     */
    public static void show(Window owner) {
        try {
            FXMLImageToolsHelpController controller = new FXMLImageToolsHelpController();
            FXMLLoader fxmlLoader = new FXMLLoader(controller.getClass().getResource("/fxml/FXMLImageToolsHelp.fxml"));
            // Set before load(), so the loader injects the labels into this instance and calls its
            // initialize.
            fxmlLoader.setController(controller);
            Node content = fxmlLoader.load();
            
            Dialogs.showInfo("Hilfe", content, owner);

        } catch (IOException ex) {
            // A load failure is passed on as an unchecked exception, so callers need no
            // IOException handling.
            throw new RuntimeException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
        labelIconScale.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.SEARCH));
        labelIconPan.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ARROWS));
        // The scroll-stack label combines two icons into one graphic.
        labelIconScrollStack.setGraphic(iconNodeFactory.getFxCombinedNode(FontAwesome.BARS, FontAwesome.ARROWS_V));
        labelIconWindowLevel.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ADJUST));
        labelIconRoiEdit.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.OBJECT_UNGROUP));
        
        // Clears every label text, leaving only the icon graphics visible.
        for (Label label : new Label[]{labelIconScale, labelIconPan, labelIconScrollStack, labelIconWindowLevel, labelIconRoiEdit}) {
            label.setText("");
        }
    }
}
