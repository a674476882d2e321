/*
 * Adds display strings to a raw image: a date and a time read from the image's first attributes
 * block. It also provides a delete that removes the files of the wrapped DicomImage.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public abstract class BaseImage<SERIES extends BaseSeries> extends RawImage<SERIES> {

	private final static Logger LOG = Logger.getLogger(BaseImage.class.getName());

	private final ReadOnlyStringWrapper date;
	private final ReadOnlyStringWrapper time;

	protected BaseImage(SERIES series, DicomImage dicomImage) {
		super(series, dicomImage);
		// The date and time arrays are paired by position (content, acquisition, instance
		// creation) and passed together to the lookup helper, so keep them the same length and
		// order.
		final int[] dateTags = new int[]{
			0x00080023, // Content Date
			0x00080022, // Acquisition Date
			0x00080012,}; // Instance Creation Date
		final int[] timeTags = new int[]{
			0x00080033, // Content Time
			0x00080032, // Acquisition Time
			0x00080013,}; // Instance Creation Time
		LocalDateTime dateTime = AttrsUtils.readDateTimeOrNull(dicomImage.getAttributes(0), dateTags, timeTags);
		// When no date-time is found, both strings are empty rather than null. Otherwise they read
		// as day.month.four-digit-year and 24-hour time with seconds, for example "14:07:09".
		this.date = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "");
		this.time = new ReadOnlyStringWrapper(dateTime != null ? dateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")) : "");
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

	/**
	 * Only this image's files are touched, and the force flag is passed through unchanged.
	 */
	public void delete(boolean force) throws IOException {
		LOG.log(Level.INFO, "Deleting DICOM image {0}", this.toString());
		getDicomImage().deleteFiles(force);
	}

}
