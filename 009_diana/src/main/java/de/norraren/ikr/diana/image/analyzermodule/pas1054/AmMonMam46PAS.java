/*
 * Configures the single-ROI PAS measurement from AaMonMamBAPAS as a monthly check with its own
 * identifier, display name and constant export id, and it lets the user edit the ROI.
 */
package de.norraren.ikr.diana.image.analyzermodule.pas1054;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;

public class AmMonMam46PAS extends AaMonMamBAPAS {

    @Override
    public String getAnalyzerID() {
        return "am_monatlich_4640mm";
    }

    @Override
    public String getAnalyzerName() {
        return "Mon. Mammo 46(40) mm (PAS 1054)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Monthly;
    }

    /**
     * Editing is allowed, so the user can move and resize the ROI, and the saved values and ROI
     * reflect the final geometry.
     */
    @Override
    protected boolean hasModifiableRoi() {
        return true;
    }

    @Override
    public String getExportId(Result result) {
        return "MM_46_PAS";
    }

}
