/*
 * A stateful tool that can only be switched on by its action, never toggled off. It leaves
 * deselection to its widgets, which drop the selection when they become disabled. It also ignores
 * the deselected callback.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public abstract class ImageToolSelectableBase<C extends FXMLImageController<?>> extends ImageToolStatefulBase<C> {

    public ImageToolSelectableBase(String toolId, C controller) {
        super(toolId, controller);
    }

    @Override
    public ImageToolSelectableButton<C> asButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
        ImageToolSelectableButton<C> impl = new ImageToolSelectableButton<>(this, name, icon, tooltip, keyCodes);
        // bind replaces any earlier binding, so the most recently created widget alone drives the
        // tool's disabled state.
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    @Override
    public ImageToolSelectableMenuButton<C> asMenuButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
        ImageToolSelectableMenuButton<C> impl = new ImageToolSelectableMenuButton<>(this, name, icon, tooltip,
                keyCodes);
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    @Override
    public ImageToolSelectableMenuItem<C> asMenuItem(String name, Node icon, KeyCode... keyCodes) {
        ImageToolSelectableMenuItem<C> impl = new ImageToolSelectableMenuItem<>(this, name, icon, keyCodes);
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    @Override
    public void action() {
        // Unlike the toggling parent, a second action keeps the tool selected; a disabled tool
        // stays unchanged.
        if (!isDisabled()) {
            setSelected(true);
        }
    }

    @Override
    public void deselected() {
        // ignore
    }
}
