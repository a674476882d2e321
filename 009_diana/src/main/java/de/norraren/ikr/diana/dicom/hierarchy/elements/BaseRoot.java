/*
 * Root of the hierarchy that receives image events as a DicomImageRegistry listener and forwards
 * each one to the inherited add or remove method. Each image is handled on its own: a
 * RuntimeException is logged and does not stop the rest of a batch. Patients read the registry
 * reference for their protection state.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseRoot<PATIENT extends BasePatient> extends RawRoot<PATIENT> implements DicomImageRegistry.Listener {

	private final static Logger LOG = Logger.getLogger(BaseRoot.class.getName());

	protected final DicomImageRegistry dicomImageRegistry;
	/**
	 * Turns true only after the whole initial batch has been processed, including images that
	 * failed to add.
	 */
	protected boolean initializationCompleted;

	protected BaseRoot(DicomImageRegistry dicomImageRegistry) {
		super();
		this.dicomImageRegistry = dicomImageRegistry;
		this.initializationCompleted = false;
	}

	@Override
	public void handleInitialDicomImages(List<DicomImage> dicomImages) {
		LOG.log(Level.INFO, "Initializing with {0} images...", dicomImages.size());
		for (DicomImage dicomImage : dicomImages) {
			try {
				LOG.log(Level.INFO, "Adding image {0}...", dicomImage);
				this.addDicomImage(dicomImage);
			} catch (RuntimeException ex) {
				LOG.log(Level.WARNING, "Failed to add image " + dicomImage, ex);
			}
		}
		LOG.log(Level.INFO, "Initialization completed.");
		this.initializationCompleted = true;
	}

	@Override
	public void handleAddedDicomImage(DicomImage dicomImage) {
		try {
			LOG.log(Level.INFO, "Adding image {0}...", dicomImage);
			this.addDicomImage(dicomImage);
		} catch (RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to add image " + dicomImage, ex);
		}
	}

	@Override
	public void handleRemovedDicomImage(DicomImage dicomImage) {
		try {
			LOG.log(Level.INFO, "Removing image {0}...", dicomImage);
			this.removeDicomImage(dicomImage);
		} catch (RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to remove image " + dicomImage, ex);
		}
	}

}
