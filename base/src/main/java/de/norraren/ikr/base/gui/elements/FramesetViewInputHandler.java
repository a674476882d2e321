/*
 * Receives a frameset view's mouse and scroll events, each through a filter and a handle method,
 * and reports through an observable boolean whether panning is enabled.
 */
package de.norraren.ikr.base.gui.elements;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public interface FramesetViewInputHandler {
    
    // Handle mouse events
    
    public void filterMouseEvent(MouseEvent event);
    
    public void handleMouseEvent(MouseEvent event);
    
    // Handle scroll events
    
    public void filterScrollEvent(ScrollEvent event);
    
    public void handleScrollEvent(ScrollEvent event);
    
    // Allow view panning
    
    public ObservableBooleanValue panningEnabled();
    
}
