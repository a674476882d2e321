/*
 * Both constructors give this JavaFX tooltip a 12-point, normal-weight font.
 */
package de.norraren.ikr.diana.gui.util;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class Tooltip extends javafx.scene.control.Tooltip {

	public Tooltip() {
		this(null);
	}

	public Tooltip(String text) {
		super(text);
		// A null family keeps the default font family.
		setFont(Font.font(null, FontWeight.NORMAL, 12.0d));
	}

}
