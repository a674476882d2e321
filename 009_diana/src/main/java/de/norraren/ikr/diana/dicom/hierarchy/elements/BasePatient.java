/*
 * Patient node holding name and birth date strings plus a protected flag that is kept in step with
 * the registry's observable set of protected patient ids. Sync runs both ways: setting the flag
 * adds or removes this patient's id in the registry, and any change to that set re-reads
 * membership for this id. Deleting a patient cascades to each of its studies.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.SetChangeListener;
import javafx.collections.WeakSetChangeListener;

public abstract class BasePatient<ROOT extends BaseRoot, STUDY extends BaseStudy> extends RawPatient<ROOT, STUDY> {

	private final static Logger LOG = Logger.getLogger(BasePatient.class.getName());

	private final ReadOnlyStringWrapper name;
	private final ReadOnlyStringWrapper birthDate;
	private final BooleanProperty isProtected;
	private final SetChangeListener protectedPatIdsListener;

	protected BasePatient(ROOT root, DicomImage dicomImage) {
		super(root, dicomImage);
		this.name = new ReadOnlyStringWrapper(dicomImage.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.PatientName));
		this.birthDate = new ReadOnlyStringWrapper(dicomImage.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.PatientBirthDate));
		this.isProtected = new SimpleBooleanProperty(false);
		// If the id is already protected, the initial setValue below switches the flag to true and
		// fires this listener, which adds the id again; because the registry holds a set, the id
		// still appears only once.
		this.isProtected.addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			if (newValue) {
				root.dicomImageRegistry.addProtectedPatId(BasePatient.this.getId());
			} else {
				root.dicomImageRegistry.removeProtectedPatId(BasePatient.this.getId());
			}
		});
		// Any change to the set, even one for another patient, recomputes this flag. A set() with
		// an unchanged value fires no change event, so this listener does not bounce back into the
		// registry.
		this.protectedPatIdsListener = (SetChangeListener) change -> {
			BasePatient.this.isProtected.set(root.dicomImageRegistry.isProtectedPatId(BasePatient.this.getId()));
		};
		// A weak wrapper keeps the registry's set from holding this patient reachable. The strong
		// reference lives in the field, which must remain or the listener can be collected.
		root.dicomImageRegistry.getProtectedPatIds().addListener(new WeakSetChangeListener(this.protectedPatIdsListener));
		this.isProtected.setValue(root.dicomImageRegistry.isProtectedPatId(BasePatient.this.getId()));
	}

	public String getName() {
		return this.name.getValue();
	}

	public ReadOnlyStringProperty nameProperty() {
		return this.name.getReadOnlyProperty();
	}

	public String getBirthDate() {
		return this.birthDate.getValue();
	}

	public ReadOnlyStringProperty birthDateProperty() {
		return this.birthDate.getReadOnlyProperty();
	}

	public boolean isProtected() {
		return this.isProtected.getValue();
	}

	public void setProtected(boolean isProtected) {
		this.isProtected.setValue(isProtected);
	}

	public BooleanProperty protectedProperty() {
		return this.isProtected;
	}

	/**
	 * Works on a copy, so the loop is unaffected if deleting a study changes the live study list.
	 */
	public void delete(boolean force) throws IOException {
		LOG.log(Level.INFO, "Deleting DICOM patient {0}", this.toString());
		List<STUDY> studies = new ArrayList<>(this.getStudies());
		for (STUDY study : studies) {
			study.delete(force);
		}
	}

}
