/*
 * Declares a monthly analyzer on the AaDynamik base, matching the yearly Dynamik analyzer apart
 * from its monthly interval and its own ID, name and export ID.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaDynamik;

public class AmMonMamDynamikDIN14 extends AaDynamik {

	@Override
	public String getAnalyzerID() {
		return "am_monatlich_dynamik_din686814";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Mammo Dynamik (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}
	
	/**
	 * Answers false for isModePAS, as the yearly Dynamik analyzer does.
	 */
	@Override
	protected boolean isModePAS() {
		return false;
	}
	
	/**
	 * The Result argument is not read, so the export ID is constant.
	 */
	@Override
	public String getExportId(Result r) {
		return "MM_DYN_DIN14";
	}
}
