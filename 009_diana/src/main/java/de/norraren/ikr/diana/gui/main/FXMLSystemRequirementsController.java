package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.diana.core.util.SystemRequirements;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.javafx.IconNode;

/**
 * Shows the target and actual operating system and RAM side by side, each with a green check or a
 * red cross. All values are read once from SystemRequirements during initialize, so the dialog
 * does not refresh while open. Closing is handed to the GUI manager.
 */
public class FXMLSystemRequirementsController implements Initializable {

    private DianaGuiManager guiManager;
    private DianaIconFactory iconNodeFactory;

    @FXML
    private Label labelTitle;
    @FXML
    private Button buttonClose;
    @FXML
    private Label labelTargetOs;
    @FXML
    private Label labelTargetRam;
    @FXML
    private Label labelActualOs;
    @FXML
    private Label labelActualRam;
    @FXML
    private Label labelStatusOs;
    @FXML
    private Label labelStatusRam;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        initIcons();
        initRequirements();
    }

    private void initIcons() {
        iconNodeFactory = DianaIconFactory.getInstance();
        // The title icon uses the overload that takes a size of 32; the other icons use the
        // factory's default size.
        labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.CHECK, 32));
        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
    }

    private void initRequirements() {
        // Each target, actual and status label is filled from the matching SystemRequirements
        // getter, OS first, then RAM.
        labelTargetOs.setText(SystemRequirements.getTargetOs());
        labelActualOs.setText(SystemRequirements.getActualOs());
        labelStatusOs.setGraphic(mkStatusIcon(SystemRequirements.getStatusOs()));
        labelTargetRam.setText(SystemRequirements.getTargetRam());
        labelActualRam.setText(SystemRequirements.getActualRam());
        labelStatusRam.setGraphic(mkStatusIcon(SystemRequirements.getStatusRam()));
    }

    /**
     * true gives a green check and false a red cross, with the fill set on the node after the
     * factory creates it.
     */
    private IconNode mkStatusIcon(boolean status) {
        IconNode icon = iconNodeFactory.getFxIconNode(status ? FontAwesome.CHECK : FontAwesome.TIMES);
        icon.setFill(status ? Color.GREEN : Color.RED);
        return icon;
    }

    @FXML
    private void handleButtonCloseAction(ActionEvent event) {
        // Only asks the GUI manager to close this dialog; nothing here is stored.
        guiManager.closeSystemRequirements();
    }

}
