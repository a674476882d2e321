/*
 * The MenuItem form of a command tool. It has no tooltip, copies the key codes it answers to and
 * is set up by ImageToolGuiHelper with a name, an icon and command handling. Id, controller and
 * action are forwarded to the owning tool.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;

public class ImageToolCommandMenuItem<C extends FXMLImageController<?>> extends MenuItem implements ImageToolTypeCommand<C>, ImageToolTypeMenuItem<C> {

	private final ImageToolCommandBase<C> tool;
	private final List<KeyCode> keyCodes;

	public ImageToolCommandMenuItem(ImageToolCommandBase<C> tool, String name, Node icon, KeyCode... keyCodes) {
		this.tool = tool;
		this.keyCodes = new ArrayList<>(Arrays.asList(keyCodes));
		ImageToolGuiHelper.initMenuItem(tool, this, name, icon);
		ImageToolGuiHelper.initCommandAction(tool, this);
	}

	@Override
	public String getToolId() {
		return tool.getToolId();
	}

	@Override
	public C getController() {
		return tool.getController();
	}

	/**
	 * A MenuItem is not a Node and has no disabled property of its own, so its own disable flag is
	 * returned. The tool's disabled flag binds to it, and a disabled parent menu does not count.
	 */
	@Override
	public BooleanExpression disabledProperty() {
		return disableProperty();
	}

	@Override
	public boolean isSensitiveTo(KeyCode keyCode) {
		return keyCodes.contains(keyCode);
	}

	@Override
	public void action() {
		// Passing through the tool keeps its disabled check in force.
		tool.action();
	}

}
