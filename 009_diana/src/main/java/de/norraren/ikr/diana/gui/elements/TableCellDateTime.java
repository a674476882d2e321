package de.norraren.ikr.diana.gui.elements;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.TableCell;

/**
 * Shows a date and time in the given pattern, e.g. "dd.MM.yyyy HH:mm:ss".
 */
public class TableCellDateTime<S> extends TableCell<S, LocalDateTime> {

	private final DateTimeFormatter formatter;

	public TableCellDateTime(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	@Override
	protected void updateItem(LocalDateTime item, boolean empty) {
		super.updateItem(item, empty);
		setText(item != null && !empty ? formatter.format(item) : null);
	}
}
