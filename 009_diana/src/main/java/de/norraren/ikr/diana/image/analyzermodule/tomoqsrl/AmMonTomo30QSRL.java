/*
 * Declares a monthly AaTomoSharpSlice analyzer; it supplies fixed identity strings, the Monthly
 * interval and no region-of-interest requirement.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsrl;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaTomoSharpSlice;

public class AmMonTomo30QSRL extends AaTomoSharpSlice {
	@Override
	public String getAnalyzerID() {
		return "am_monatlich_tomo_30mm";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Tomo 30 mm (QS-RL)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}

	/**
	 * With false here the inherited analysis does not need a region of interest.
	 */
	@Override
	protected boolean needsRoi() {
		return false;
	}

	/**
	 * The key stays the same for any result, so the parameter goes unused.
	 */
	@Override
	public String getExportId(Result result) {
		return "MT_30_QSRL";
	}
}
