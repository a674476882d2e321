package de.norraren.ikr.base.gui.elements;

import java.util.function.IntPredicate;

import javafx.scene.Node;

/**
 * The FrameOverlayWrapper is the standard implementation of the {@link FrameOverlay} interface.
 * It holds a {@link Node} and an {@link IntPredicate} that determines on which frames the Node appears.
 */
public class FrameOverlayWrapper implements FrameOverlay {

    /**
     * The same node instance is returned for every frame on which it appears.
     */
    private final Node node;
    private final IntPredicate appearsOnFrame;
    
    public FrameOverlayWrapper(Node node, IntPredicate appearsOnFrame) {
        this.node = node;
        // A null predicate hides the node on every frame.
        this.appearsOnFrame = appearsOnFrame;
    }

    /**
     * Creates a new FrameOverlayWrapper that displays the Node on all frames.
     * 
     * @param node The Node that will be displayed on the Frameset.
     * @return The new FrameOverlayWrapper object.
     */
    public static FrameOverlayWrapper onAllFrames(Node node) {
        return new FrameOverlayWrapper(node, frameIndex -> true);
    }
    
    /**
     * Creates a new FrameOverlayWrapper that displays the Node on the specified frames.
     * 
     * @param node The Node that will be displayed on the Frameset.
     * @param frameIndices The frame indices on which the node will be displayed.
     * @return The new FrameOverlayWrapper object.
     */
    public static FrameOverlayWrapper onFrames(Node node, int... frameIndices) {
        // Empty indices mean the node never appears. The varargs array is kept as given, so later
        // changes to a passed array change which frames match.
        return new FrameOverlayWrapper(node, frameIndex -> {
            for (int idx : frameIndices) { if (frameIndex == idx) return true; }
            return false;
        });
    }
    
    /**
     * Creates a new FrameOverlayWrapper that displays the Node on all frames except the specified frames.
     * 
     * @param node The Node that will be displayed on the Frameset.
     * @param frameIndices The frame indices on which the node will not be displayed.
     * @return The new FrameOverlayWrapper object.
     */
    public static FrameOverlayWrapper notOnFrames(Node node, int... frameIndices) {
        // Empty indices mean the node appears on every frame.
        return new FrameOverlayWrapper(node, frameIndex -> {
            for (int idx : frameIndices) { if (frameIndex == idx) return false; }
            return true;
        });
    }
    
    @Override
    public Node getNode(int frameIndex) {
        if (appearsOnFrame != null && appearsOnFrame.test(frameIndex)) {
            return node;
        } else {
            return null;
        }
    }
    
}
