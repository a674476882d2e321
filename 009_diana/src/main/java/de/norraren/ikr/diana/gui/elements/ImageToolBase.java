/*
 * Base for an image tool that holds an id, a controller and two flags, and lets subclasses wrap
 * the tool as a button, a split menu button or a menu item. The disable flag is a plain writable
 * property. Subclasses bind disabled to the control they create, and outside code can only read it
 * through disabledProperty. What action does is left to subclasses.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public abstract class ImageToolBase<C extends FXMLImageController<?>> {

	private final String toolId;
	private final C controller;
	private final BooleanProperty disable;
	/**
	 * Protected so that subclasses can bind it to a created control; it starts false until such a
	 * binding exists.
	 */
	protected final ReadOnlyBooleanWrapper disabled;

	protected ImageToolBase(String toolId, C controller) {
		this.toolId = toolId;
		this.controller = controller;
		this.disable = new SimpleBooleanProperty(false);
		this.disabled = new ReadOnlyBooleanWrapper(false);
	}

	/**
	 * The key codes passed here are the ones the created control reports as sensitive.
	 */
	public abstract ImageToolTypeButton<C> asButton(String name, Node icon, String tooltip, KeyCode... keyCodes);

	public abstract ImageToolTypeMenuButton<C> asMenuButton(String name, Node icon, String tooltip, KeyCode... keyCodes);

	public abstract ImageToolTypeMenuItem<C> asMenuItem(String name, Node icon, KeyCode... keyCodes);

	public String getToolId() {
		return toolId;
	}

	public C getController() {
		return controller;
	}

	public boolean isDisable() {
		return disable.get();
	}

	public void setDisable(boolean disable) {
		this.disable.set(disable);
	}

	public BooleanProperty disableProperty() {
		return disable;
	}

	public boolean isDisabled() {
		return disabled.get();
	}

	public ReadOnlyBooleanProperty disabledProperty() {
		return disabled.getReadOnlyProperty();
	}

	public abstract void action();

}
