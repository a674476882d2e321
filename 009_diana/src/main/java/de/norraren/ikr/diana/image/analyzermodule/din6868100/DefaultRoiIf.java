/*
 * Exposes a frameset, a slice and a frame rectangle, and accepts an automatically determined
 * region through setAutoRoi.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.util.RectangleRO;

interface DefaultRoiIf {

    DicomImageFrameset getDicomFrameset();

    int getSlice();

    RectangleRO getFrame();

    void setAutoRoi(RectangleRO autoRoi);
}
