/*
 * Toggle button that stands for a stateful tool. It forwards the identity, the controller and the
 * action to the tool, and answers key-code checks from the codes given at construction. The
 * constructor wires the label, icon, disable binding and the two-way selection link.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;

public class ImageToolStatefulButton<C extends FXMLImageController<?>> extends ToggleButton
        implements ImageToolTypeStateful<C>, ImageToolTypeButton<C> {

    private final ImageToolStatefulBase<C> tool;
    private final List<KeyCode> keyCodes;

    public ImageToolStatefulButton(ImageToolStatefulBase<C> tool, String name, Node icon, String tooltip, KeyCode... keyCodes) {
        this.tool = tool;
        // The varargs array goes into a new list; with no codes given, the button reacts to no
        // key.
        this.keyCodes = new ArrayList<>(Arrays.asList(keyCodes));

        ImageToolGuiHelper.initButton(tool, this, name, icon, tooltip);
        ImageToolGuiHelper.initStatefulAction(tool, this);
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
        // A plain membership test; a code listed twice still only answers true.
        return keyCodes.contains(keyCode);
    }

    @Override
    public void action() {
        tool.action();
    }


}
