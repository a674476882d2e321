/*
 * Turns the main part of a split menu button into a toggle with its own selected and toggleGroup
 * properties. Both properties keep the group in step when they change. A click on the main part
 * flips the selection through fire, and the selected property then updates the ":selected" style
 * and tells the group. Joining a group adds the button to that group's toggles and leaves any
 * earlier group.
 */
package de.norraren.ikr.base.gui.elements;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.css.PseudoClass;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * SplitMenuButton whose main part works like a ToggleButton: each click flips the selected state,
 * and in a ToggleGroup at most one toggle is selected. The selected state is shown by the CSS
 * pseudo-class ":selected".
 */
public class ToggleSplitMenuButton extends SplitMenuButton implements Toggle {

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    /**
     * The style and the group are updated on each change, whether it comes from a click,
     * setSelected or the group itself.
     */
    private final BooleanProperty selected = new BooleanPropertyBase(false) {
        @Override
        protected void invalidated() {
            final boolean value = get();
            final ToggleGroup group = getToggleGroup();
            pseudoClassStateChanged(SELECTED, value);
            if (group != null) {
                if (value) {
                    // Selecting makes this the group's selected toggle, and the group can then
                    // deselect the toggle that was selected before.
                    group.selectToggle(ToggleSplitMenuButton.this);
                } else if (group.getSelectedToggle() == ToggleSplitMenuButton.this) {
                    // Deselecting clears the group only if this button was its selection, so
                    // another toggle's selection is kept.
                    group.selectToggle(null);
                }
            }
        }

        @Override
        public Object getBean() {
            return ToggleSplitMenuButton.this;
        }

        @Override
        public String getName() {
            return "selected";
        }
    };

    private final ObjectProperty<ToggleGroup> toggleGroup = new ObjectPropertyBase<ToggleGroup>() {
        // The previous group is remembered so the button can be removed from its toggles when the
        // group changes or is set to null.
        private ToggleGroup old;

        @Override
        protected void invalidated() {
            final ToggleGroup group = get();
            if (old != null && old != group) {
                old.getToggles().remove(ToggleSplitMenuButton.this);
            }
            old = group;
            // The contains check keeps the button from being added twice when the group is already
            // set, or set again to the same value.
            if (group != null && !group.getToggles().contains(ToggleSplitMenuButton.this)) {
                group.getToggles().add(ToggleSplitMenuButton.this);
            }
        }

        @Override
        public Object getBean() {
            return ToggleSplitMenuButton.this;
        }

        @Override
        public String getName() {
            return "toggleGroup";
        }
    };

    /**
     * Called for a click on the main part (not the arrow): flips the selected state, then fires
     * the action event.
     */
    @Override
    public void fire() {
        // Clicks on a disabled button change nothing and fire no action.
        if (!isDisabled()) {
            // The state flips before the action fires, so action handlers see the new state.
            setSelected(!isSelected());
            super.fire();
        }
    }

    @Override
    public final boolean isSelected() {
        return selected.get();
    }

    @Override
    public final void setSelected(boolean value) {
        selected.set(value);
    }

    @Override
    public final BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public final ToggleGroup getToggleGroup() {
        return toggleGroup.get();
    }

    @Override
    public final void setToggleGroup(ToggleGroup value) {
        toggleGroup.set(value);
    }

    @Override
    public final ObjectProperty<ToggleGroup> toggleGroupProperty() {
        return toggleGroup;
    }

}
