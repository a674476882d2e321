package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.core.model.ViewerDatabaseEntry;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import javafx.scene.control.TableCell;

/**
 * Shows the name of the analyzer module whose ID is the cell value; an unknown ID is shown as it
 * is.
 */
public class TableCellAnalyzerModule extends TableCell<ViewerDatabaseEntry, String> {

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (item == null || empty) {
			setText(null);
		} else {
			AnalyzerModule am = AnalyzerModule.getAnalyzerById(item);
			setText(am != null ? am.getAnalyzerName() : item);
		}
	}
}
