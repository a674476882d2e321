/*
 * Supplies CalcNPS with the frameset, the 1-based slice, the region, the value conversion, the
 * pixel size and the Nyquist limit.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.util.RectangleRO;

interface CalcNPSIf {

    DicomImageFrameset getDicomFrameset();

    RectangleRO getRoi();

    Konvfkt getKonvfkt();

    double getPixelSize();

    double getNyqFreq();

    int getSlice();
}
