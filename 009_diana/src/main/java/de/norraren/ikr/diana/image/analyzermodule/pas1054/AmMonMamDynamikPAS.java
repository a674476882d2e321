/*
 * Configures the shared AaDynamik analysis as a monthly check, supplying its identifier, display
 * name, interval and constant export id, and switches the base class into PAS mode.
 */
package de.norraren.ikr.diana.image.analyzermodule.pas1054;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaDynamik;

public class AmMonMamDynamikPAS extends AaDynamik {

    @Override
    public String getAnalyzerID() {
        return "am_monatlich_dynamikumfang";
    }

    @Override
    public String getAnalyzerName() {
        return "Mon. Mammo Dynamik (PAS 1054)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Monthly;
    }

    /**
     * Returning true selects the PAS mode of the shared AaDynamik analysis.
     */
    @Override
    protected boolean isModePAS() {
        return true;
    }

    @Override
    public String getExportId(Result result) {
        return "MM_DYN_PAS";
    }

}
