package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.GeometryRO;

import java.awt.Shape;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * An ROI whose geometry is held in a readable, bindable property. It also exposes a Shape and an
 * area.
 */
public interface GeometricRoi<G extends GeometryRO> {

	/**
	 * @return the geometry for this ROI
	 */
	public G getGeometry();

	public void setGeometry(G geometry);

	public ReadOnlyObjectProperty<G> geometryProperty();

	public void bindGeometry(ObservableValue<G> geometry);

	public void unbindGeometry();

	/**
	 * @return represenatation of this ROI as a {@link Shape}
	 */
	public Shape getShape();

	public double getArea();
}
