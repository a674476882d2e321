/*
 * Daily module built on AaTaeglTomoQSP22 for multi-slice images: it accepts only images with more
 * than one slice, shows the pane "FXMLAmTaeglTomo3dQSP22" during analysis and always stores the
 * frames as a JPEG stack.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.FileType;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;

public class AmTaeglTomo3dQSP22 extends AaTaeglTomoQSP22 {
    
    @Override
    public String getAnalyzerID() {
        return "am_taeglich_tomoqsp2022_3d";
    }
    
    @Override
    public String getAnalyzerName() {
        return "Tägl. Tomo 3D (QS-P 2022)";
    }
    
    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Daily;
    }
    
    /**
     * The counterpart of AmTaeglTomoS2dQSP22, which accepts exactly one slice, so no image suits
     * both modules.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return (ddo.getDicomImage().getImageSize().getSliceCount() > 1);
    }
    
    @Override
    protected String getInfoFxml() {
        return "FXMLAmTaeglTomo3dQSP22";
    }
    
    @Override
    protected FileType getFileType(Presets presets) {
        // Fixed type, so the presets passed in are ignored and the DICOM save path is never taken
        // here.
        return FileType.JPG;
    }
    
    @Override
    public String getExportId(Result result) {
        return "TT_3D_QSP22";
    }
    
}
