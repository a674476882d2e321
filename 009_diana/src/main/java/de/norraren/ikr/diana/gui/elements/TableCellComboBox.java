/*
 * Provides an abstract table cell that edits a value through a combo box configured per row.
 * Subclasses must supply the option list for a row object. They may override the tooltip, editable
 * flag, disable flag and display mapper, which default to none, false, false and toString. On each
 * updateItem, the cell binds its internal properties to what the row supplies and shows the item
 * as the combo value. A user selection is then written back into the column's cell observable when
 * that observable is writable.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.util.Tooltip;

import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

public abstract class TableCellComboBox<S, T> extends TableCell<S, T> {

    private final ComboBox<T> comboBox;
    private final ListProperty<T> comboBoxItems;
    private final StringProperty comboBoxTooltip;
    private final ObjectProperty<Boolean> comboBoxEditable;
    private final ObjectProperty<Boolean> comboBoxDisable;
    /**
     * Turns an item into the text shown both in the button cell and in the drop-down cells.
     */
    private final ObjectProperty<Function<T, String>> comboBoxDisplayMapper;
    /**
     * Kept as a field so that updateItem can detach and reattach this same listener instance.
     */
    private final ChangeListener<T> comboBoxListener;

    public TableCellComboBox() {
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        comboBoxItems = new SimpleListProperty<>(FXCollections.observableArrayList());
        comboBoxTooltip = new SimpleStringProperty(null);
        comboBoxEditable = new SimpleObjectProperty<>(false);
        comboBoxDisable = new SimpleObjectProperty<>(false);
        comboBoxDisplayMapper = new SimpleObjectProperty<>(getDefaultDisplayMapper());

        comboBoxListener = (obs, oldValue, newValue) -> {
            ObservableValue<T> property = getTableColumn().getCellObservableValue(getIndex());
            if (property instanceof WritableValue) {
                unsafeWritableCast(property).setValue(newValue);
            }
        };

        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(comboBoxTooltip);
        // An empty option list disables the box only while it is not editable, because an editable
        // box still accepts typed input.
        BooleanBinding hasNoContents = comboBoxItems.emptyProperty().and(comboBoxEditable.isEqualTo(false));

        comboBox = new ComboBox<>();
        comboBox.itemsProperty().bind(comboBoxItems);
        // A tooltip is attached only while its text is non-null. A null text from getTooltip
        // therefore removes the tooltip entirely.
        comboBox.tooltipProperty().bind(Bindings.when(comboBoxTooltip.isNotNull()).then(tooltip).otherwise((Tooltip) null));
        comboBox.editableProperty().bind(comboBoxEditable);
        // The box is disabled when it has nothing to offer or when the row asks for it to be
        // disabled.
        comboBox.disableProperty().bind(hasNoContents.or(comboBoxDisable.isEqualTo(true)));
        comboBox.setButtonCell(new ListCell<T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : comboBoxDisplayMapper.get().apply(item));
            }
        });
        comboBox.setCellFactory(listView -> new ListCell<T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : comboBoxDisplayMapper.get().apply(item));
            }
        });

        // Leaving editable mode clears any typed text, so stale input does not linger in the
        // editor.
        comboBoxEditable.addListener((obs, oldValue, newValue) -> {
            if (!newValue) {
                comboBox.getEditor().setText(null);
            }
        });
    }

    private WritableValue<T> unsafeWritableCast(ObservableValue<T> value) {
        return (WritableValue<T>) value;
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // The listener is detached before setValue, so programmatic value changes during cell
        // reuse are not written into the row's property.
        comboBox.valueProperty().removeListener(comboBoxListener);
        S rowObject = getRowObject();
        if (!empty && rowObject != null) {
            // Each binding replaces the one from the row this reused cell showed before.
            comboBoxItems.bind(getItems(rowObject));
            comboBoxTooltip.bind(getTooltip(rowObject));
            comboBoxEditable.bind(getEditable(rowObject));
            comboBoxDisable.bind(getDisable(rowObject));
            comboBoxDisplayMapper.bind(getDisplayMapper(rowObject));
            comboBox.setValue(item);
            // The listener is reattached only after the value is set, so from here on only user
            // changes reach the model.
            comboBox.valueProperty().addListener(comboBoxListener);
            setGraphic(comboBox);
        } else {
            // For empty cells every binding is released and the value is reset to null. Because
            // the listener is already detached, the reset writes nothing back.
            setGraphic(null);
            comboBoxItems.unbind();
            comboBoxTooltip.unbind();
            comboBoxEditable.unbind();
            comboBoxDisable.unbind();
            comboBoxDisplayMapper.unbind();
            comboBox.setValue(null);
        }
    }

    /**
     * Returns null when the cell has no table row yet, which updateItem treats like an empty cell.
     */
    private S getRowObject() {
        TableRow row = getTableRow();
        if (row != null) {
            return (S) row.getItem();
        }
        return null;
    }

    public abstract ObservableListValue<T> getItems(S rowObject);

    public ObservableStringValue getTooltip(S rowObject) {
        return new SimpleStringProperty(null);
    }

    public ObservableValue<Boolean> getEditable(S rowObject) {
        return new SimpleObjectProperty<Boolean>(false);
    }

    public ObservableValue<Boolean> getDisable(S rowObject) {
        return new SimpleObjectProperty<Boolean>(false);
    }

    public ObservableValue<Function<T, String>> getDisplayMapper(S rowObject) {
        return new SimpleObjectProperty<>(getDefaultDisplayMapper());
    }

    private Function<T, String> getDefaultDisplayMapper() {
        // Assumes a non-null item. Both list cells call the mapper only for non-null items.
        return x -> x.toString();
    }
}
