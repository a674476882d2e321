/*
 * Configures the shared AaHomogenitaetRZ analysis as a daily biopsy check. It supplies only the
 * identifier, the display name, the daily interval and a constant export id, and leaves measuring
 * and display to the base class.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868163;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaHomogenitaetRZ;

public class AmTaeglBioDIN163 extends AaHomogenitaetRZ {

    @Override
    public String getAnalyzerID() {
        return "am_taeglich_din6868163";
    }

    @Override
    public String getAnalyzerName() {
        return "Tägl. Biopsie (DIN 6868-163)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Daily;
    }

    /**
     * Every result gets the same export id, because the argument is not read.
     */
    @Override
    public String getExportId(Result result) {
        return "TB_DIN163";
    }

}
