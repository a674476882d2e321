/*
 * Declares a daily AaTomoSharpSlice analyzer that requires a region of interest and supplies fixed
 * identity strings and the Daily interval.
 */
package de.norraren.ikr.diana.image.analyzermodule.tosyma;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaTomoSharpSlice;

public class AmTaeglTomoTOSYMA extends AaTomoSharpSlice {
	@Override
	public String getAnalyzerID() {
		return "am_taeglich_tosyma";
	}

	@Override
	public String getAnalyzerName() {
		return "Tägl. Tomo (TOSYMA)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Daily;
	}

	/**
	 * True makes the inherited analysis require a region of interest.
	 */
	@Override
	protected boolean needsRoi() {
		return true;
	}

	/**
	 * One fixed key for all results.
	 */
	@Override
	public String getExportId(Result result) {
		return "TT_TOSYMA";
	}
}
