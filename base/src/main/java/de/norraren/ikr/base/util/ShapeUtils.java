/*
 * Pixel-grid tests on AWT shapes. Both methods sample every integer point inside the bounding
 * rectangle, so their cost grows with the area of the bounds.
 */
package de.norraren.ikr.base.util;

import java.awt.Rectangle;
import java.awt.Shape;

public class ShapeUtils {
    
    /**
     * A shape counts as empty when it contains none of the sampled integer points, so a sliver
     * that lies between grid points reports empty.
     */
    public static boolean isEmpty(Shape shape) {
        Rectangle bounds = shape.getBounds();
        for(int x = bounds.x; x < bounds.x + bounds.width; x++) {
            for(int y = bounds.y; y < bounds.y + bounds.height; y++) {
                if(shape.contains(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static boolean contains(Shape container, Shape content) {
        boolean isContentEmpty = true;
        Rectangle contentBounds = content.getBounds();
        for(int x = contentBounds.x; x < contentBounds.x + contentBounds.width; x++) {
            for(int y = contentBounds.y; y < contentBounds.y + contentBounds.height; y++) {
                if(content.contains(x, y)) {
                    isContentEmpty = false;
                    if(!container.contains(x, y)) {
                        return false;
                    }
                }
            }
        }
        // Empty content returns false and is contained nowhere. Otherwise every sampled content
        // point was found inside the container.
        return !isContentEmpty;
    }
    
}
