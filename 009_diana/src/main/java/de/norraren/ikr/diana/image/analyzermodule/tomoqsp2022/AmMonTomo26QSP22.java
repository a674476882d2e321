/*
 * Concrete monthly module on top of the slice and ROI measurement of AaMonTomoBAQSP22; it fixes
 * only the analyzer id, display name, monthly interval and the export id "MT_26_QSP22".
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;

public class AmMonTomo26QSP22 extends AaMonTomoBAQSP22 {

    @Override
    public String getAnalyzerID() {
        return "am_monatlich_tomoqsp2022_26mm";
    }
    
    @Override
    public String getAnalyzerName() {
        return "Mon. Tomo 26 mm (QS-P 2022)";
    }
    
    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Monthly;
    }
    
    @Override
    public String getExportId(Result result) {
        return "MT_26_QSP22";
    }
    
}
