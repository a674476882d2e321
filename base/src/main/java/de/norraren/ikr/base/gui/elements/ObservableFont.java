/*
 * Presents a font as one observable value built from four separate properties, family, weight,
 * posture and size, so callers can edit or bind each part and still be told when the combined font
 * changes. A listener on each property fires the value-changed event, and getValue then builds the
 * Font from the current parts.
 */
package de.norraren.ikr.base.gui.elements;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class ObservableFont extends ObservableValueBase<Font> {

    private final StringProperty family;
    private final ObjectProperty<FontWeight> weight;
    private final ObjectProperty<FontPosture> posture;
    private final DoubleProperty size;

    /**
     * Every other constructor delegates here. Parts that are not given default to NORMAL weight,
     * REGULAR posture, and the family and size of Font.getDefault().
     */
    public ObservableFont(String family, FontWeight weight, FontPosture posture, double size) {
        this.family = new SimpleStringProperty(family);
        this.weight = new SimpleObjectProperty<>(weight);
        this.posture = new SimpleObjectProperty<>(posture);
        this.size = new SimpleDoubleProperty(size);
        // A property notifies its change listener only when its value actually differs, so setting
        // the same value again fires no event, while each real change fires one.
        this.family.addListener((observable, oldValue, newValue) -> fireValueChangedEvent());
        this.weight.addListener((observable, oldValue, newValue) -> fireValueChangedEvent());
        this.posture.addListener((observable, oldValue, newValue) -> fireValueChangedEvent());
        this.size.addListener((observable, oldValue, newValue) -> fireValueChangedEvent());
    }

    public ObservableFont(String family, FontWeight weight, double size) {
        this(family, weight, FontPosture.REGULAR, size);
    }

    public ObservableFont(String family, FontPosture posture, double size) {
        this(family, FontWeight.NORMAL, posture, size);
    }

    public ObservableFont(String family, double size) {
        this(family, FontWeight.NORMAL, FontPosture.REGULAR, size);
    }

    public ObservableFont(String family) {
        this(family, FontWeight.NORMAL, FontPosture.REGULAR, Font.getDefault().getSize());
    }

    public ObservableFont(double size) {
        this(Font.getDefault().getFamily(), FontWeight.NORMAL, FontPosture.REGULAR, size);
    }

    public ObservableFont() {
        this(Font.getDefault().getFamily(), FontWeight.NORMAL, FontPosture.REGULAR, Font.getDefault().getSize());
    }

    public String getFamily() {
        return family.get();
    }

    public void setFamily(String family) {
        this.family.set(family);
    }

    public StringProperty familyProperty() {
        return family;
    }

    public FontWeight getWeight() {
        return weight.get();
    }

    public void setWeight(FontWeight weight) {
        this.weight.set(weight);
    }

    public ObjectProperty<FontWeight> weightProperty() {
        return weight;
    }

    public FontPosture getPosture() {
        return posture.get();
    }

    public void setPosture(FontPosture posture) {
        this.posture.set(posture);
    }

    public ObjectProperty<FontPosture> postureProperty() {
        return posture;
    }

    public double getSize() {
        return size.get();
    }

    public void setSize(double size) {
        this.size.set(size);
    }

    public DoubleProperty sizeProperty() {
        return size;
    }

    /**
     * Builds a new Font on every call instead of caching one.
     */
    @Override
    public Font getValue() {
        return Font.font(getFamily(), getWeight(), getPosture(), getSize());
    }

}
