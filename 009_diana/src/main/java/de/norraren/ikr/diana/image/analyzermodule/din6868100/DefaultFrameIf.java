/*
 * Implementors provide a frameset and slice, and receive through the setters whether a frame was
 * found and its rectangle.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.util.RectangleRO;

interface DefaultFrameIf {

    DicomImageFrameset getDicomFrameset();

    int getSlice();

    void setFoundFrame(boolean foundFrame);

    void setAutoFrame(RectangleRO autoFrame);
}
