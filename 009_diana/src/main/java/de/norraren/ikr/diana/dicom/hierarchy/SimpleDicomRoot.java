/*
 * Binds the generic patient, study, series and image bases to concrete nested classes. Each
 * factory override creates the next level's inner class and passes itself as the parent, so every
 * image belongs to a series, study and patient under this one root. The classes are non-static
 * inner classes, so each object also holds an implicit reference to the object that created it.
 */
package de.norraren.ikr.diana.dicom.hierarchy;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseImage;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BasePatient;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseRoot;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseSeries;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseStudy;

public class SimpleDicomRoot extends BaseRoot<SimpleDicomRoot.Patient> {

	@Override
	protected Patient createPatient(DicomImage dicomImage) {
		return new Patient(this, dicomImage);
	}

	public class Patient extends BasePatient<SimpleDicomRoot, Patient.Study> {

		protected Patient(SimpleDicomRoot root, DicomImage dicomImage) {
			super(root, dicomImage);
		}

		@Override
		protected Patient.Study createStudy(DicomImage dicomImage) {
			return new Study(this, dicomImage);
		}

		public class Study extends BaseStudy<Patient, Study.Series> {

			protected Study(Patient patient, DicomImage dicomImage) {
				super(patient, dicomImage);
			}

			@Override
			protected Series createSeries(DicomImage dicomImage) {
				return new Series(this, dicomImage);
			}

			public class Series extends BaseSeries<Study, Series.Image> {

				protected Series(Study study, DicomImage dicomImage) {
					super(study, dicomImage);
				}

				@Override
				protected Image createImage(DicomImage dicomImage) {
					return new Image(this, dicomImage);
				}

				public class Image extends BaseImage<Series> {

					protected Image(Series series, DicomImage dicomImage) {
						super(series, dicomImage);
					}

				}
			}
		}
	}

	/**
	 * The registry is kept by BaseRoot and read by every patient to track protected patient ids.
	 */
	public SimpleDicomRoot(DicomImageRegistry dicomImageRegistry) {
		super(dicomImageRegistry);
	}

}
