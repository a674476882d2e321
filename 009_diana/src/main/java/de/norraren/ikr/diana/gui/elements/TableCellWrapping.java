/*
 * Shows a cell value as word-wrapped text, converting items to strings through a supplied function
 * or through toString by default. The wrapping width follows the cell width minus a small margin.
 * For example, a 200-pixel cell wraps at 195.
 */
package de.norraren.ikr.diana.gui.elements;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.text.Text;

public class TableCellWrapping<S, T> extends TableCell<S, T> {

    private static final int MARGIN = 5;

    private final Function<T, String> converter;
    private final Text textDisplay;

    public TableCellWrapping(Function<T, String> converter) {
        super();
        this.converter = converter;
        textDisplay = new Text();
        // Bound rather than set once, so wrapping keeps up when the column is resized.
        textDisplay.wrappingWidthProperty().bind(widthProperty().subtract(MARGIN));
    }

    public TableCellWrapping() {
        this(x -> x.toString());
    }

    public Function<T, String> getConverter() {
        return converter;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null && !empty) {
            // The converter is called only for non-null items, so the default toString converter
            // needs no null check.
            textDisplay.setText(converter.apply(item));
            setText(null);
            setGraphic(textDisplay);
        } else {
            textDisplay.setText(null);
            setText(null);
            setGraphic(null);
        }
    }
}
