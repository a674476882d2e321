/*
 * Daily module built on AaTaeglTomoQSP22 for single-slice images: it shows the pane
 * "FXMLAmTaeglTomoS2dQSP22" and saves the image in whatever file type the presets name for it.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.FileType;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;

public class AmTaeglTomoS2dQSP22 extends AaTaeglTomoQSP22 {
    
    @Override
    public String getAnalyzerID() {
        return "am_taeglich_tomoqsp2022_s2d";
    }
    
    @Override
    public String getAnalyzerName() {
        return "Tägl. Tomo s2D (QS-P 2022)";
    }
    
    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Daily;
    }
    
    /**
     * Accepts exactly one slice; multi-slice images go to AmTaeglTomo3dQSP22 instead.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return (ddo.getDicomImage().getImageSize().getSliceCount() == 1);
    }
    
    @Override
    protected String getInfoFxml() {
        return "FXMLAmTaeglTomoS2dQSP22";
    }
    
    @Override
    protected FileType getFileType(Presets presets) {
        // Taken from the presets, so any type other than DICOM or JPG makes analyze() throw when
        // saving.
        return presets.getHomogenFileType();
    }
    
    @Override
    public String getExportId(Result result) {
        return "TT_S2D_QSP22";
    }
    
}
