/*
 * Supplies the node to draw for a given frame index.
 */
package de.norraren.ikr.base.gui.elements;

import javafx.scene.Node;

public interface FrameOverlay {

    public Node getNode(int frameIndex);
    
}
