/*
 * Shows one text field for each label and initial-value pair in a two-column grid, beneath a label
 * bound to the dialog's content text. When OK is pressed it returns the fields' texts in input
 * order; for any other button it returns null. contentPane is exposed so callers can place nodes
 * around the grid, and any node set into its top, bottom, left or right region gets a 10-unit
 * margin on the side facing the centre.
 */
package de.norraren.ikr.base.gui.elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class MultiTextInputDialog extends Dialog<List<String>> {

    private final BorderPane contentPane = new BorderPane();
    private final List<TextField> textFields;

    public MultiTextInputDialog(List<? extends Pair<String, String>> fields) {
        // These listeners also react when a region's node is replaced later; a null node, as after
        // removal, is skipped by setMargin.
        contentPane.topProperty().addListener((observable, oldValue, newValue) -> setMargin(newValue, new Insets(0.0, 0.0, 10.0, 0.0)));
        contentPane.bottomProperty().addListener((observable, oldValue, newValue) -> setMargin(newValue, new Insets(10.0, 0.0, 0.0, 0.0)));
        contentPane.leftProperty().addListener((observable, oldValue, newValue) -> setMargin(newValue, new Insets(0.0, 10.0, 0.0, 0.0)));
        contentPane.rightProperty().addListener((observable, oldValue, newValue) -> setMargin(newValue, new Insets(0.0, 0.0, 0.0, 10.0)));
        getDialogPane().setContent(contentPane);
        GridPane grid = new GridPane();
        grid.setVgap(10.0);
        grid.setHgap(10.0);
        contentPane.setCenter(grid);
        Label contentLabel = new Label();
        contentLabel.textProperty().bind(getDialogPane().contentTextProperty());
        GridPane.setColumnSpan(contentLabel, 2);
        grid.add(contentLabel, 0, 0);
        int fieldCount = fields.size();
        textFields = new ArrayList<>(fieldCount);
        // Rows start at 1 because row 0 holds the content label. A null label puts the field alone
        // across both columns, and a null initial value leaves the field empty.
        for(int i = 0; i < fieldCount; i++) {
            String labelText = fields.get(i).getKey();
            String initialValue = fields.get(i).getValue();
            Label label = new Label(labelText);
            TextField textField = new TextField();
            if(initialValue != null) {
                textField.setText(initialValue);
            }
            textFields.add(textField);
            if(labelText != null) {
                grid.add(label, 0, i + 1);
                grid.add(textField, 1, i + 1);
            } else {
                GridPane.setColumnSpan(textField, 2);
                grid.add(textField, 0, i + 1);
            }
        }
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The fields are read only when the dialog closes with OK, so every edit made until then
        // is included; any other button type gives a null result.
        setResultConverter(buttonType -> {
            if(buttonType == ButtonType.OK) {
                List<String> values = new ArrayList<>(fieldCount);
                for(int i = 0; i < fieldCount; i++) {
                    values.add(textFields.get(i).getText());
                }
                return values;
            }
            return null;
        });
        // Focus is requested on a later FX-thread turn rather than during construction, and only
        // when a first field exists.
        if(fieldCount > 0) {
            Platform.runLater(() -> textFields.get(0).requestFocus());
        }
    }

    public MultiTextInputDialog(Pair<String, String> field) {
        this(Arrays.asList(field));
    }

    public MultiTextInputDialog(String labelText, String initialValue) {
        this(new Pair<>(labelText, initialValue));
    }

    public BorderPane getContentPane() {
        return contentPane;
    }

    public int getFieldCount() {
        return textFields.size();
    }

    /**
     * The index follows the order of the constructor's list; an index outside 0 to getFieldCount()
     * - 1 throws IndexOutOfBoundsException.
     */
    public TextField getEditor(int i) {
        return textFields.get(i);
    }

    private void setMargin(Node node, Insets margin) {
        if(node != null) {
            BorderPane.setMargin(node, margin);
        }
    }

}
