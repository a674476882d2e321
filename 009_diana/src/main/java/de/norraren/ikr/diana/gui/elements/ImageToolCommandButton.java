/*
 * The Button form of a command tool. It copies the key codes it answers to and lets
 * ImageToolGuiHelper set up its label, icon, tooltip and command handling. Id, controller and
 * action are forwarded to the tool, and the tool's disabled flag follows this button's
 * disabledProperty inherited from Node.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;

public class ImageToolCommandButton<C extends FXMLImageController<?>> extends Button implements ImageToolTypeCommand<C>, ImageToolTypeButton<C> {

	private final ImageToolCommandBase<C> tool;
	private final List<KeyCode> keyCodes;

	public ImageToolCommandButton(ImageToolCommandBase<C> tool, String name, Node icon, String tooltip, KeyCode... keyCodes) {
		this.tool = tool;
		// Copied into a new list, so later writes to the passed array do not change it; with no
		// key codes given, the button reacts to no key.
		this.keyCodes = new ArrayList<>(Arrays.asList(keyCodes));
		ImageToolGuiHelper.initButton(tool, this, name, icon, tooltip);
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

	@Override
	public boolean isSensitiveTo(KeyCode keyCode) {
		return keyCodes.contains(keyCode);
	}

	@Override
	public void action() {
		// Goes through the tool so that its disabled check applies.
		tool.action();
	}

}
