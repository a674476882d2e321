/*
 * Study node exposing date, time and description as read-only JavaFX strings, fixed at
 * construction from the metadata of the image that created the study. Deleting a study cascades
 * through each of its series down to the image files.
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

public abstract class BaseStudy<PATIENT extends BasePatient, SERIES extends BaseSeries> extends RawStudy<PATIENT, SERIES> {

	private final static Logger LOG = Logger.getLogger(BaseStudy.class.getName());

	private final ReadOnlyStringWrapper date;
	private final ReadOnlyStringWrapper time;
	private final ReadOnlyStringWrapper description;

	protected BaseStudy(PATIENT patient, DicomImage dicomImage) {
		super(patient, dicomImage);
		// Uses the study-level date-time rather than any per-image value. A null value leaves both
		// the date and time strings empty, and the formats match those used for series and images.
		LocalDateTime dateTime = dicomImage.getMetadata().getStudyDateTime();
		this.date = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "");
		this.time = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")) : "");
		// Description falls back to the metadata helper's empty-string default.
		this.description = new ReadOnlyStringWrapper(dicomImage.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.StudyDescription));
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

	public void delete(boolean force) throws IOException {
		LOG.log(Level.INFO, "Deleting DICOM study {0}", this.toString());
		// Works on a copy, so the loop is unaffected if deleting a series changes the live series
		// list.
		List<SERIES> series = new ArrayList<>(getSeries());
		for (SERIES serie : series) {
			serie.delete(force);
		}
	}

}
