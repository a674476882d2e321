/*
 * Declares a yearly image analyzer on the AaJpeg base that differs from the A variant only in its
 * analyzer ID, display name and export ID, and also reports false for showAnalyzeWindow.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaJpeg;

public class AmJaehrlMamAbklingBDIN14 extends AaJpeg {

	@Override
	public String getAnalyzerID() {
		return "am_jaehrlich_din686814_abkling_b";
	}

	@Override
	public String getAnalyzerName() {
		return "Jährl. Mammo Abklingeffekte Bild B (DIN 6868-14)";
	}



	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Yearly;
	}
	
	@Override
	protected boolean showAnalyzeWindow() {
		return false;
	}
	
	@Override
	public String getExportId(Result r) {
		return "JM_ABKLINGB_DIN14";
	}

}
