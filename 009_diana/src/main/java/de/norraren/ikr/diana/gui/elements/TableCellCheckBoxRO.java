/*
 * Shows a Boolean column value as a disabled check box that mirrors the cell's observable value.
 * The box is shown only for non-null, non-empty items.
 */
package de.norraren.ikr.diana.gui.elements;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

public class TableCellCheckBoxRO<S> extends TableCell<S, Boolean> {

    private final CheckBox checkBox;

    public TableCellCheckBoxRO() {
        checkBox = new CheckBox();
        checkBox.setDisable(true);
        getStyleClass().add("check-box-table-cell");
        setText(null);
        setGraphic(null);
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
            setGraphic(checkBox);
            // Unbinding first matters when the column returns no observable. Without it, the box
            // would keep following the row this reused cell showed before.
            checkBox.selectedProperty().unbind();
            ObservableValue<Boolean> obsValue = getTableColumn().getCellObservableValue(getIndex());
            if (obsValue != null) {
                checkBox.selectedProperty().bind(obsValue);
            }
        } else {
            setGraphic(null);
        }
    }
}
