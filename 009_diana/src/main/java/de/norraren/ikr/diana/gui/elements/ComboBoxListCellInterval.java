/*
 * Shows the interval keys of a string ComboBox as capitalised German labels with umlauts.
 */
package de.norraren.ikr.diana.gui.elements;

import javafx.scene.control.cell.ComboBoxListCell;

public class ComboBoxListCellInterval extends ComboBoxListCell<String> {

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (item != null && !empty) {
			switch (item) {
			case "taeglich":
				setText("Täglich");
				break;
			case "woechentlich":
				setText("Wöchentlich");
				break;
			case "monatlich":
				setText("Monatlich");
				break;
			case "vierteljaehrlich":
				setText("Vierteljährlich");
				break;
			case "halbjaehrlich":
				setText("Halbjährlich");
				break;
			case "jaehrlich":
				setText("Jährlich");
				break;
			// A key outside the six cases renders blank rather than as its raw value, and clearing
			// here also drops text left from a reused cell.
			default:
				setText(null);
				break;
			}
		} else {
			setText(null);
		}
	}
}
