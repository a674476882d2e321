/*
 * Series node exposing date, time, description and modality as read-only JavaFX strings. All four
 * are fixed at construction from the metadata of the image that created the series. Deleting a
 * series deletes the files of each of its images.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public abstract class BaseSeries<STUDY extends BaseStudy, IMAGE extends BaseImage> extends RawSeries<STUDY, IMAGE> {

	private final static Logger LOG = Logger.getLogger(BaseSeries.class.getName());

	private final ReadOnlyStringWrapper date;
	private final ReadOnlyStringWrapper time;
	private final ReadOnlyStringWrapper description;
	private final ReadOnlyStringWrapper modality;

	protected BaseSeries(STUDY study, DicomImage dicomImage) {
		super(study, dicomImage);
		// Date and time both come from one series date-time, so a null value leaves both strings
		// empty. Formats are day.month.four-digit-year and 24-hour time with seconds, for example
		// "14:07:09".
		LocalDateTime dateTime = dicomImage.getMetadata().getSeriesDateTime();
		this.date = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "");
		this.time = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")) : "");
		// Description and modality take the metadata helper's empty-string default when the field
		// is missing.
		this.description = new ReadOnlyStringWrapper(dicomImage.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.SeriesDescription));
		this.modality = new ReadOnlyStringWrapper(dicomImage.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.Modality));
	}

	public String getDate() {
		return this.date.getValue();
	}

	public ReadOnlyStringProperty dateProperty() {
		return this.date.getReadOnlyProperty();
	}

	public String getTime() {
		return this.time.getValue();
	}

	public ReadOnlyStringProperty timeProperty() {
		return this.time.getReadOnlyProperty();
	}

	public String getDescription() {
		return this.description.getValue();
	}

	public ReadOnlyStringProperty descriptionProperty() {
		return this.description.getReadOnlyProperty();
	}

	public String getModality() {
		return this.modality.getValue();
	}

	public ReadOnlyStringProperty modalityProperty() {
		return this.modality.getReadOnlyProperty();
	}

	public void delete(boolean force) throws IOException {
		LOG.log(Level.INFO, "Deleting DICOM series {0}", this.toString());
		// Works on a copy, so the loop is unaffected if deleting an image changes the live image
		// list.
		List<IMAGE> images = new ArrayList<>(getImages());
		for (IMAGE image : images) {
			image.delete(force);
		}
	}

}
