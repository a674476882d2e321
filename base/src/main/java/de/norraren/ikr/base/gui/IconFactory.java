/*
 * Builds FontAwesome icon nodes for JavaFX with a given fill, size and gray font smoothing. Every
 * constructor call registers the FontAwesome font with IconFontFX, and getInstance lazily keeps
 * one shared instance so callers using it register only once.
 */
package de.norraren.ikr.base.gui;

import javafx.scene.paint.Color;
import javafx.scene.text.FontSmoothingType;

import jiconfont.IconCode;
import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.javafx.IconFontFX;
import jiconfont.javafx.IconNode;

public class IconFactory {
    
    private static IconFactory iconFactory;
    
    public IconFactory() {
        IconFontFX.register(FontAwesome.getIconFont());
    }
    
    public static IconFactory getInstance() {
        if(iconFactory == null) {
            iconFactory = new IconFactory();
        }
        return iconFactory;
    }
    
    public IconNode getFxIconNode(IconCode iconCode, Color color) {
        // Default icon size of 24.
        return getFxIconNode(iconCode, 24, color);
    }
    
    public IconNode getFxIconNode(IconCode iconCode, Integer iconSize, Color color) {
        IconNode iconNode = new IconNode(iconCode);
        iconNode.setFill(color);
        iconNode.setIconSize(iconSize);
        iconNode.setFontSmoothingType(FontSmoothingType.GRAY);
        return iconNode;
    }
}
