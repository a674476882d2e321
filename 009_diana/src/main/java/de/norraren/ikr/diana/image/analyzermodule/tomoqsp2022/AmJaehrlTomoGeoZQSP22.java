package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmZusatzTomoGeoZTOSYMA;

/**
 * Yearly tomosynthesis check of geometry and z-resolution (QS-P 2022). The analysis is the one of
 * the TOSYMA module; only identification and export ID differ.
 */
public class AmJaehrlTomoGeoZQSP22 extends AmZusatzTomoGeoZTOSYMA {

    @Override
    public String getAnalyzerID() {
        return "am_jaehrlich_tomoqsp2022_geoz";
    }

    @Override
    public String getAnalyzerName() {
        return "Jährl. Tomo Geometrie und z-Auflösung (QS-P 2022)";
    }

    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws ResultData.ResultDataException {
        super.exportResult(result, sheet);
        return "JT_GEOZ_QSP22";
    }
}
