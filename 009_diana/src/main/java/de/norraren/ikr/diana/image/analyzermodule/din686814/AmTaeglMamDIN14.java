/*
 * Declares a daily analyzer on the AaHomogenitaetRZ base, and only fixes its ID, display name,
 * interval and export ID.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaHomogenitaetRZ;

public class AmTaeglMamDIN14 extends AaHomogenitaetRZ {

	@Override
	public String getAnalyzerID() {
		return "am_taeglich_din686814";
	}

	@Override
	public String getAnalyzerName() {
		return "Tägl. Mammo (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Daily;
	}
	
	/**
	 * The Result argument is not read, so every result of this analyzer exports under the same
	 * fixed ID.
	 */
	@Override
	public String getExportId(Result r) {
		return "TM_DIN14";
	}
}
