/*
 * Enumerates four dose levels, each carrying a German display label that toString returns instead
 * of the constant name.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

public enum DoseLevel {

    HALF("Halbe Bezugsdosis"),
    REF("Bezugsdosis (46 mm PMMA)"),
    DOUBLE("Doppelte Bezugsdosis"),
    MISC("Sonstige Dosis");
    private final String text;

    private DoseLevel(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
