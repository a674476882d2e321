/*
 * Base image node that records its parent series, its id and the DicomImage it wraps, each in a
 * read-only JavaFX property set once at construction. Identity is by id: equals and hashCode use
 * only getId, and toString shows the class name and id.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageId;

import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

public abstract class RawImage<SERIES extends RawSeries> {

	private final ReadOnlyObjectWrapper<SERIES> series;
	private final ReadOnlyObjectWrapper<DicomImageId> id;
	private final ReadOnlyObjectWrapper<DicomImage> dicomImage;

	protected RawImage(SERIES series, DicomImage dicomImage) {
		super();
		this.series = new ReadOnlyObjectWrapper<>(series);
		// A null image id fails here with a NullPointerException, so equals can call
		// getId().equals without a null check.
		this.id = new ReadOnlyObjectWrapper<>(Objects.requireNonNull(dicomImage.getImageId()));
		this.dicomImage = new ReadOnlyObjectWrapper<>(dicomImage);
	}

	public SERIES getSeries() {
		return this.series.getValue();
	}

	public ReadOnlyObjectProperty<SERIES> seriesProperty() {
		return this.series.getReadOnlyProperty();
	}

	public DicomImageId getId() {
		return this.id.getValue();
	}

	public ReadOnlyObjectProperty<DicomImageId> idProperty() {
		return this.id.getReadOnlyProperty();
	}

	public DicomImage getDicomImage() {
		return this.dicomImage.getValue();
	}

	public ReadOnlyObjectProperty<DicomImage> dicomImageProperty() {
		return this.dicomImage.getReadOnlyProperty();
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[" + this.getId() + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Requires an exact class match rather than instanceof, so images of different subclasses
		// with the same id are unequal, and equals stays symmetric.
		if (!obj.getClass().equals(this.getClass())) {
			return false;
		}
		RawImage that = (RawImage) obj;
		return this.getId().equals(that.getId());
	}

	@Override
	public int hashCode() {
		// For an id hash h the result is 71*5 + h = 355 + h, which stays consistent with equals
		// because both use only the id.
		int hash = 5;
		hash = 71 * hash + Objects.hashCode(this.getId());
		return hash;
	}

}
