package de.norraren.ikr.base.gui;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Icon factory which provides methods to get ready-to-use icon nodes
 */
public class IconFactory {
    /**
     * GlyphFont instance from FontAwesome package
     */
    private GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

    /**
     * IconFactory instance
     */
    private static IconFactory iconFactory;


    /**
     * Singleton getter method
     *
     * @return IconFactory instance
     */
    public static IconFactory getInstance() {
        // Created on the first call and reused for later calls.
        if (iconFactory == null) {
            iconFactory = new IconFactory();
        }
        return iconFactory;
    }


    /**
     * Method to create a glyph node from font awesome package
     *
     * @param glyph Glyph value
     * @param color Color value
     * @return returns the Glyph node
     */
    public Glyph getFxIconNode(FontAwesome.Glyph glyph, Color color) {
        // Uses a default size of 22.
        return getFxIconNode(glyph, 22, color);
    }

    /**
     * Method to create a glyph node from font awesome package
     *
     * @param glyph Glyph value
     * @param iconSize IconSize value
     * @param color Color value
     * @return returns the Glyph node
     */
    public Glyph getFxIconNode(FontAwesome.Glyph glyph, Integer iconSize, Color color) {
        // Creates a new node on each call, since a JavaFX node can appear in only one place in a
        // scene graph.
        return fontAwesome.create(glyph).color(color).size(iconSize);
    }
}
