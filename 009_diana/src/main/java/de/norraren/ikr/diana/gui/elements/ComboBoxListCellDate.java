/*
 * Renders combo box LocalDate items as day.month.year text, treating LocalDate.MAX as the all-days
 * entry.
 */
package de.norraren.ikr.diana.gui.elements;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.ListCell;

/**
 * Shows a date as "dd.MM.yyyy"; {@link LocalDate#MAX} stands for all dates.
 */
public class ComboBoxListCellDate extends ListCell<LocalDate> {

	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	@Override
	protected void updateItem(LocalDate item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells that become empty or hold null must drop the previous item's text.
		if (item == null || empty) {
			setText(null);
		} else if (LocalDate.MAX.equals(item)) {
			setText("Alle Tage");
		} else {
			setText(FORMATTER.format(item));
		}
	}
}
