/*
 * Declares a monthly analyzer on the AaJpeg base; unlike the two yearly AaJpeg analyzers it keeps
 * the inherited showAnalyzeWindow.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaJpeg;

public class AmMonMamKugelnDIN14 extends AaJpeg {

	@Override
	public String getAnalyzerID() {
		return "am_monatlich_kugeln";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Mammo Kugeln (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}
	
	/**
	 * The Result argument is not read, so every result exports under one fixed ID.
	 */
	@Override
	public String getExportId(Result r) {
		return "MM_KUGELN_DIN14";
	}
}
