/*
 * Configures the single-ROI PAS measurement from AaMonMamBAPAS as a monthly check with its own
 * identifier, display name and constant export id, and it keeps the ROI fixed.
 */
package de.norraren.ikr.diana.image.analyzermodule.pas1054;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;

public class AmMonMam20PAS extends AaMonMamBAPAS {

    @Override
    public String getAnalyzerID() {
        return "am_monatlich_20mm";
    }

    @Override
    public String getAnalyzerName() {
        return "Mon. Mammo 20 mm (PAS 1054)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Monthly;
    }

    /**
     * The ROI cannot be edited, so the analysis measures the restored or default centered ROI as
     * it is.
     */
    @Override
    protected boolean hasModifiableRoi() {
        return false;
    }

    @Override
    public String getExportId(Result result) {
        return "MM_20_PAS";
    }

}
