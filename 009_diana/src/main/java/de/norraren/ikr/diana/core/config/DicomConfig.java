package de.norraren.ikr.diana.core.config;

/**
 * The DICOM SOP classes and transfer syntaxes DIANA accepts, both for the DICOM receiver and for
 * the import of DICOM files.
 */
public class DicomConfig {

	private static final String[] SUPPORTED_SOP_CLASSES = {
		"1.2.840.10008.1.1",                // Verification
		"1.2.840.10008.5.1.4.1.1.1",        // Computed Radiography Image Storage
		"1.2.840.10008.5.1.4.1.1.1.1",      // Digital X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.1.1.1",    // Digital X-Ray Image Storage - For Processing
		"1.2.840.10008.5.1.4.1.1.1.2",      // Digital Mammography X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.1.2.1",    // Digital Mammography X-Ray Image Storage - For Processing
		"1.2.840.10008.5.1.4.1.1.7",        // Secondary Capture Image Storage
		"1.2.840.10008.5.1.4.1.1.13.1.3",   // Breast Tomosynthesis Image Storage
		"1.2.840.10008.5.1.4.1.1.13.1.4",   // Breast Projection X-Ray Image Storage - For Presentation
		"1.2.840.10008.5.1.4.1.1.13.1.5",   // Breast Projection X-Ray Image Storage - For Processing
	};

	private static final String[] SUPPORTED_TRANSFER_SYNTAXES = {
		"1.2.840.10008.1.2",                // Implicit VR Little Endian
		"1.2.840.10008.1.2.1",              // Explicit VR Little Endian
		"1.2.840.10008.1.2.2",              // Explicit VR Big Endian
		"1.2.840.10008.1.2.4.50",           // JPEG Baseline (Process 1)
		"1.2.840.10008.1.2.4.51",           // JPEG Extended (Process 2 & 4)
		"1.2.840.10008.1.2.4.57",           // JPEG Lossless, Non-Hierarchical (Process 14)
		"1.2.840.10008.1.2.4.70",           // JPEG Lossless, First-Order Prediction (Process 14, SV1)
		"1.2.840.10008.1.2.4.80",           // JPEG-LS Lossless
		"1.2.840.10008.1.2.4.81",           // JPEG-LS Lossy (Near-Lossless)
		"1.2.840.10008.1.2.4.90",           // JPEG 2000 (Lossless Only)
		"1.2.840.10008.1.2.4.91",           // JPEG 2000
	};

	/** @return UIDs of the accepted SOP classes (a copy) */
	public static String[] getSupportedSopClasses() {
		return SUPPORTED_SOP_CLASSES.clone();
	}

	/** @return UIDs of the accepted transfer syntaxes (a copy) */
	public static String[] getSupportedTransferSyntaxes() {
		return SUPPORTED_TRANSFER_SYNTAXES.clone();
	}
}
