/*
 * Base of the tools that keep an on/off state. The state is held in a boolean property that its
 * widgets mirror in both directions. Each as* factory builds a matching widget and binds the
 * tool's disabled flag to that widget's effective disabled state. Subclasses react to state
 * changes through selected() and deselected(), which the widget wiring calls.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public abstract class ImageToolStatefulBase<C extends FXMLImageController<?>> extends ImageToolBase<C> {

    /**
     * Starts unselected; the widgets copy this value when they are created.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public ImageToolStatefulBase(String toolId, C controller) {
        super(toolId, controller);
    }

    @Override
    public ImageToolStatefulButton<C> asButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
        ImageToolStatefulButton<C> impl = new ImageToolStatefulButton<>(this, name, icon, tooltip, keyCodes);
        // Because bind replaces an earlier binding, only the last widget made by any factory here
        // drives the tool's disabled flag.
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    @Override
    public ImageToolStatefulMenuButton<C> asMenuButton(String name, Node icon, String tooltip, KeyCode... keyCodes) {
        ImageToolStatefulMenuButton<C> impl = new ImageToolStatefulMenuButton<>(this, name, icon, tooltip, keyCodes);
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    @Override
    public ImageToolStatefulMenuItem<C> asMenuItem(String name, Node icon, KeyCode... keyCodes) {
        ImageToolStatefulMenuItem<C> impl = new ImageToolStatefulMenuItem<>(this, name, icon, keyCodes);
        disabled.bind(impl.disabledProperty());
        return impl;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public void action() {
        // Flips the state, for example false to true, unless the tool is disabled.
        if (!isDisabled()) {
            setSelected(!isSelected());
        }
    }

    /**
     * Called when the property turns true; the matching call below runs when it turns false.
     */
    public abstract void selected();

    public abstract void deselected();
}
