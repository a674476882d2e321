/*
 * Gives CalcKonvpkt the frameset, a slice number (used minus one as index) and the ROI to measure.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.util.RectangleRO;

interface CalcKonvpktIf
{
	DicomImageFrameset	getDicomFrameset();
	int					getSlice();
	RectangleRO			getRoi();
}
