/*
 * A change listener that copies each new value of the observed value into one target property. It
 * skips the copy while the target is bound or while a copy it started is still running, and it
 * logs any runtime failure of the copy instead of passing it on.
 */
package de.norraren.ikr.base.gui.elements;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class PropertySync<T> implements ChangeListener<T> {

    private static final Logger LOG = Logger.getLogger(PropertySync.class.getName());

    private final Property<T> target;
    private boolean recursion;

    PropertySync(Property<T> target) {
        this.target = target;
        this.recursion = false;
    }

    @Override
    public synchronized void changed(ObservableValue<? extends T> obsValue, T oldValue, T newValue) {
        // JavaFX bound properties reject setValue, so a bound target is left alone. The flag stops
        // a change that echoes back to this listener during the set from starting a second copy.
        if (!target.isBound() && !recursion) {
            try {
                recursion = true;
                target.setValue(newValue);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while setting target to new value", ex);
            } finally {
                // Cleared in finally so that a failed set does not leave the listener disabled for
                // good.
                recursion = false;
            }
        }
    }
}
