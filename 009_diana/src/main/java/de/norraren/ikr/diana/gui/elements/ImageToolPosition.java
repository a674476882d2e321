/*
 * Marker type for where a tool is placed; Main offers top and bottom.
 */
package de.norraren.ikr.diana.gui.elements;

public interface ImageToolPosition {

    enum Main implements ImageToolPosition {

        TOP, BOTTOM;
    }
}
