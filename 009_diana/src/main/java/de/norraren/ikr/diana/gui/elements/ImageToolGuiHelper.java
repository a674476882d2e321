/*
 * Static wiring shared by the tool widgets. It puts the label, icon and tooltip on a control and
 * ties the control's disable flag to the tool. It also links the control's selection with the
 * tool's, so a change on either side reaches the other. The widget constructors call
 * initStatefulAction before initSelectableAction, and the second relies on the first.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

public class ImageToolGuiHelper {

    /**
     * Used as the minimum height of each button set up here, whatever its text or icon.
     */
    private static final double MIN_BUTTON_HEIGHT = 40;

    protected static void initButton(ImageToolBase<?> tool, ButtonBase button, String name, Node icon, String tooltip) {
        if (name != null) {
            button.setText(name);
        }
        if (icon != null) {
            button.setGraphic(icon);
        }
        if (tooltip != null) {
            button.setTooltip(new Tooltip(tooltip));
        }

        button.setMinHeight(MIN_BUTTON_HEIGHT);

        // Bound rather than copied, so the button follows the tool's disable flag and can no
        // longer be set on its own.
        button.disableProperty().bind(tool.disableProperty());
    }

    protected static void initMenuItem(ImageToolBase<?> tool, MenuItem item, String name, Node icon) {
        if (name != null) {
            item.setText(name);
        }
        if (icon != null) {
            item.setGraphic(icon);
        }
        item.disableProperty().bind(tool.disableProperty());
    }

    protected static <C extends FXMLImageController<?>> void initCommandAction(ImageToolCommandBase<C> tool,
            ImageToolTypeCommand<C> gui) {
        // A command has no selection state, so each action event just runs the tool once.
        gui.setOnAction(event -> {
            tool.execute();
        });
    }

    protected static void initStatefulAction(ImageToolStatefulBase tool, ImageToolTypeStateful gui) {
        // The inequality checks stop a value from being set back on the side it came from.
        gui.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (tool.isSelected() != newValue) {
                tool.setSelected(newValue);
            }
        });
        tool.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (gui.isSelected() != newValue) {
                gui.setSelected(newValue);
            }
            // Only a real change of the tool's property calls selected() or deselected(), so the
            // initial sync below calls neither.
            if (newValue) {
                tool.selected();
            }
            else {
                tool.deselected();
            }
        });
        gui.setSelected(tool.isSelected());
    }

    protected static void initSelectableAction(ImageToolSelectableBase tool, ImageToolTypeSelectable gui) {
        // Disabling a selected widget unselects it, and the stateful listeners then deselect the
        // tool as well.
        gui.disabledProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && gui.isSelected()) {
                gui.setSelected(false);
            }
        });
    }
}
