/*
 * Declares a monthly AaTomoSharpSlice analyzer that requires a region of interest and supplies
 * fixed identity strings and the Monthly interval.
 */
package de.norraren.ikr.diana.image.analyzermodule.tosyma;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaTomoSharpSlice;

public class AmMonTomo50TOSYMA extends AaTomoSharpSlice {
	@Override
	public String getAnalyzerID() {
		return "am_monatlich_tosyma_50mm";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Tomo 50 mm (TOSYMA)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}

	/**
	 * True here means the inherited analysis needs a region of interest.
	 */
	@Override
	protected boolean needsRoi() {
		return true;
	}

	/**
	 * Constant key; the result parameter is not consulted.
	 */
	@Override
	public String getExportId(Result result) {
		return "MT_50_TOSYMA";
	}
}
