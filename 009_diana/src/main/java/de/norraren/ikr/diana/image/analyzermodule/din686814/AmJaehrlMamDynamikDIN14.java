/*
 * Declares a yearly analyzer on the AaDynamik base, configured like the monthly Dynamik analyzer
 * except for its yearly interval and its own ID, name and export ID.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaDynamik;

public class AmJaehrlMamDynamikDIN14 extends AaDynamik {

	@Override
	public String getAnalyzerID() {
		return "am_jaehrlich_din686814_dynamik";
	}

	@Override
	public String getAnalyzerName() {
		return "Jährl. Mammo Dynamik (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Yearly;
	}
	
	/**
	 * Answers false for isModePAS, as the monthly Dynamik analyzer does.
	 */
	@Override
	protected boolean isModePAS() {
		return false;
	}

	@Override
	public String getExportId(Result r) {
		return "JM_DYN_DIN14";
	}
}
