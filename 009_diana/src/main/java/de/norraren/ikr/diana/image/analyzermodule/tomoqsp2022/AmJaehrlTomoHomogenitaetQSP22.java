package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomoHomogenitaetTOSYMA;

/**
 * Yearly tomosynthesis homogeneity check (QS-P 2022). The analysis is the one of the monthly
 * TOSYMA module, with the border widths from the presets; only identification, interval and
 * export ID differ.
 */
public class AmJaehrlTomoHomogenitaetQSP22 extends AmMonTomoHomogenitaetTOSYMA {

    @Override
    public String getAnalyzerID() {
        return "am_jaehrlich_tomoqsp2022_homogen";
    }

    @Override
    public String getAnalyzerName() {
        return "Jährl. Tomo Homogenität (QS-P 2022)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Yearly;
    }

    @Override
    public String getExportId(Result result) {
        return "JT_HOM_QSP22";
    }
}
