/*
 * Configures the shared SDNR analysis from AaSDNR as a monthly biopsy check, supplying its
 * identifier, display name, monthly interval and an export id that does not depend on the result.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868163;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaSDNR;

public class AmMonBioSDNRDIN163 extends AaSDNR {

    @Override
    public String getAnalyzerID() {
        return "am_monatlich_din6868163_sdnr";
    }

    @Override
    public String getAnalyzerName() {
        return "Mon. Biopsie SDNR (DIN 6868-163)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Monthly;
    }

    @Override
    public String getExportId(Result result) {
        return "MB_SDNR_DIN163";
    }

    /**
     * The yearly variant lists four thicknesses, but this one hands the base class null instead of
     * an array.
     */
    @Override
    protected Thickness[] getThicknessValues() {
        return null;
    }

}
