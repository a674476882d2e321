/*
 * Configures the shared AaJpeg analysis as a daily Mammo/biopsy check. It supplies the identifier,
 * the display name, the daily interval and a constant export id.
 */
package de.norraren.ikr.diana.image.analyzermodule.pas1054;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaJpeg;

public class AmTaeglMamBioPAS extends AaJpeg {

    @Override
    public String getAnalyzerID() {
        return "am_taeglich_pas1054";
    }

    @Override
    public String getAnalyzerName() {
        return "Tägl. Mammo/Biopsie (PAS 1054)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Daily;
    }

    /**
     * The result argument is not read, so every export of this check is labelled the same.
     */
    @Override
    public String getExportId(Result result) {
        return "TMB_PAS";
    }

}
