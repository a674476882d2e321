/*
 * Table cell showing the configured icon at the given size only for a true value; false, null and
 * empty rows show nothing.
 */
package de.norraren.ikr.diana.gui.elements;

import javafx.scene.control.TableCell;

import jiconfont.IconCode;

/**
 * Shows an icon if the value is true and nothing otherwise.
 */
public class TableCellBooleanIcon<S> extends TableCell<S, Boolean> {

	private final IconCode icon;
	private final int size;

	public TableCellBooleanIcon(IconCode icon, int size) {
		this.icon = icon;
		this.size = size;
	}

	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		// Text stays null; the cell shows at most the icon.
		setText(null);
		setGraphic(!empty && Boolean.TRUE.equals(item) ? DianaIconFactory.getInstance().getFxIconNode(icon, size) : null);
	}
}
