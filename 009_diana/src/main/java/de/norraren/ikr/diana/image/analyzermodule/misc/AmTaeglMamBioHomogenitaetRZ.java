/*
 * Configures the shared AaHomogenitaetRZ analysis as a daily Mammo/biopsy homogeneity check. It
 * supplies the identifier, the display name, the daily interval and an export id that is the same
 * for every result.
 */
package de.norraren.ikr.diana.image.analyzermodule.misc;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaHomogenitaetRZ;

public class AmTaeglMamBioHomogenitaetRZ extends AaHomogenitaetRZ {

    @Override
    public String getAnalyzerID() {
        return "am_homogenitaet";
    }

    @Override
    public String getAnalyzerName() {
        return "Tägl. Mammo/Biopsie Homogenität (RZ)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Daily;
    }

    /**
     * The result argument is not read; the id is constant.
     */
    @Override
    public String getExportId(Result result) {
        return "TMB_HOM_RZ";
    }

}
