/*
 * Declares a monthly analyzer on the AaSDNR base, set apart from its 46 and 66 siblings only by
 * ID, name and export ID.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaSDNR;

public class AmMonMamSDNR26DIN14 extends AaSDNR {

	@Override
	public String getAnalyzerID() {
		return "am_monatlich_sdnr_26mm";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Mammo SDNR 26 mm (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}

	/**
	 * The Result argument is not read, so the export ID is constant.
	 */
	@Override
	public String getExportId(Result r) {
		return "MM_SDNR26_DIN14";
	}

	/**
	 * Returns null instead of an array, unlike the yearly SDNR analyzer, which returns all
	 * Thickness constants.
	 */
	@Override
	protected Thickness[] getThicknessValues() {
		return null;
	}
}
