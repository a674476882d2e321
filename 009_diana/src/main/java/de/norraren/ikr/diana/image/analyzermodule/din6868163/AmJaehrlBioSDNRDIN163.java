/*
 * Configures the shared SDNR analysis from AaSDNR as a yearly biopsy check. It supplies the
 * identifier, the display name, the yearly interval and a constant export id, and it gives the
 * base class a fixed list of thicknesses.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868163;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaSDNR;

/**
 * Signal difference to noise ratio
 */
public class AmJaehrlBioSDNRDIN163 extends AaSDNR {

    @Override
    public String getAnalyzerID() {
        return "am_jaehrlich_din6868163_sdnr";
    }

    @Override
    public String getAnalyzerName() {
        return "Jährl. Biopsie SDNR (DIN 6868-163)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Yearly;
    }

    @Override
    public String getExportId(Result result) {
        return "JB_SDNR_DIN163";
    }

    /**
     * Passes the four thickness constants MM30, MM46, MM50 and MM70 to the base class, in that
     * order.
     */
    @Override
    protected Thickness[] getThicknessValues() {
        return new Thickness[] {Thickness.MM30, Thickness.MM46, Thickness.MM50, Thickness.MM70};
    }

}
