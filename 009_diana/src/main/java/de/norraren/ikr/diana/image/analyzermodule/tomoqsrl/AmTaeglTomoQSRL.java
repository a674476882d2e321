/*
 * Declares a daily analyzer whose analysis is inherited from AaTomoSharpSlice, adding fixed
 * identity strings, the Daily interval and a run without a region of interest.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsrl;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaTomoSharpSlice;

public class AmTaeglTomoQSRL extends AaTomoSharpSlice {
	@Override
	public String getAnalyzerID() {
		return "am_taeglich_tomo";
	}

	@Override
	public String getAnalyzerName() {
		return "Tägl. Tomo (QS-RL)";
	}

	/**
	 * Daily is the one schedule difference from the monthly variants in this package.
	 */
	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Daily;
	}

	@Override
	protected boolean needsRoi() {
		return false;
	}

	/**
	 * Constant export key, independent of the result.
	 */
	@Override
	public String getExportId(Result result) {
		return "TT_QSRL";
	}
}
