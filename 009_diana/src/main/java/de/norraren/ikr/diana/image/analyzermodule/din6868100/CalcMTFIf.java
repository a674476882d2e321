/*
 * Supplies the MTF code with image, geometry and conversion settings and receives the result of
 * the automatic ROI search through setFoundEdge and setAutoRoi. getSlice() is one-based, since
 * both callers subtract 1 before reading pixels.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.Result;

interface CalcMTFIf {
    
    DicomImageFrameset  getDicomFrameset();
    Axis                getAxis();
    RectangleRO         getRoi();
    Konvfkt             getKonvfkt();
    double              getPixelSize();
    double              getNyqFreq();
    double              getFOA();
    double              getODA();
    RectangleRO         getFrame();
    Result              getResult();
    int                 getSlice();

    boolean             isFoundEdge();
    void                setFoundEdge(boolean foundEdge);
    
    void                setAutoRoi(RectangleRO autoRoi);

}
