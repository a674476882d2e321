/*
 * Shows the analyzer module choice of a DicomDataObject row, either as a read-only label or as a
 * combo box whose options follow that row's analyzerModuleChoicesProperty. A value containing a
 * line break is shown as the label. Any other value gets the combo box, but only if the cell's
 * table row holds an item. When the user picks an entry, it is written back to the column's cell
 * value if that value is writable. The combo box is disabled while the row offers no choices.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.core.model.DicomDataObject;

import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

public class TableCellAnalyzerModuleChoice extends TableCell<DicomDataObject, String> {

    private final ComboBox<String> comboBox;
    private final SimpleListProperty<String> comboBoxItems;
    private final Label label;

    public TableCellAnalyzerModuleChoice() {
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        comboBox = new ComboBox<>();
        comboBox.setMinWidth(290);
        comboBox.setPrefWidth(290);
        comboBox.setMinHeight(40);
        comboBox.setPrefHeight(40);
        comboBoxItems = new SimpleListProperty<>(FXCollections.observableArrayList());
        // The combo box never gets its own list; it follows comboBoxItems, which bindComboBoxItems
        // re-points to each row's choices.
        comboBox.itemsProperty().bind(comboBoxItems);
        comboBox.disableProperty().bind(comboBoxItems.emptyProperty());
        // A selection is written back only if the column's observable is writable and the stored
        // value is not multi-line. This keeps text shown in the label from being replaced by a
        // combo value.
        comboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            ObservableValue<String> property = getTableColumn().getCellObservableValue(getIndex());
            if (property instanceof WritableValue) {
                String existingValue = property.getValue();
                if (existingValue == null || !existingValue.contains("\n")) {
                    unsafeWritableCast(property).setValue(newValue);
                }
            }
        });

        label = new Label();
    }

    private WritableValue<String> unsafeWritableCast(ObservableValue<String> value) {
        return (WritableValue<String>) value;
    }


    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if(empty) {
            setGraphic(null);
        } else if (item != null && item.contains("\n")) {
            label.setText(item);
            setGraphic(label);
        } else if (bindComboBoxItems()) {
            comboBox.setValue(item);
            setGraphic(comboBox);
        } else {
            setGraphic(null);
        }
    }

    /**
     * Binds the option list to the choices of the row's DicomDataObject and returns true. If there
     * is no row or row item, it unbinds so the list no longer follows a row the cell showed
     * earlier, and returns false.
     */
    private boolean bindComboBoxItems() {
        TableRow row = getTableRow();
        if (row != null) {
            DicomDataObject ddo = (DicomDataObject) row.getItem();
            if (ddo != null) {
                comboBoxItems.bind(ddo.analyzerModuleChoicesProperty());
                return true;
            }
        }
        comboBoxItems.unbind();
        return false;
    }
}
