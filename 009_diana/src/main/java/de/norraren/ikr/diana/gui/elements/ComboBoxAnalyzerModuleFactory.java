/*
 * Supplies list cells that label each AnalyzerModule with its analyzer name, for use as a ComboBox
 * cell factory. JavaFX calls call once per cell it needs, then reuses that cell through
 * updateItem.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Factory class to initialise {@link javafx.scene.control.ComboBox} with Analyzer Names
 *
 */
public class ComboBoxAnalyzerModuleFactory implements Callback<ListView<AnalyzerModule>, ListCell<AnalyzerModule>> {

	@Override
	public ListCell<AnalyzerModule> call(ListView<AnalyzerModule> list) {
		return new ListCell<AnalyzerModule>() {
			@Override
			protected void updateItem(AnalyzerModule item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused, so a null or empty slot must clear its text and graphic or it
				// keeps showing a module it held before.
				if (item == null || empty) {
					setText(null);
					setGraphic(null);
				} else {
					setText(item.getAnalyzerName());
				}
			}
		};
	}

}
