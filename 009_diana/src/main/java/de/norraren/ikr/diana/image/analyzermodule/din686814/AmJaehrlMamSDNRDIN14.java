/*
 * Declares a yearly analyzer on the AaSDNR base, identified by fixed ID, name and export strings.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaSDNR;

public class AmJaehrlMamSDNRDIN14 extends AaSDNR {

	@Override
	public String getAnalyzerID() {
		return "am_jaehrlich_din686814_sdnr";
	}

	@Override
	public String getAnalyzerName() {
		return "Jährl. Mammo SDNR (DIN 6868-14)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Yearly;
	}

	/**
	 * The Result argument is not read, so the export ID is constant.
	 */
	@Override
	public String getExportId(Result r) {
		return "JM_SDNR_DIN14";
	}

	/**
	 * Returns every Thickness constant in declaration order, whereas the three monthly SDNR
	 * analyzers return null here.
	 */
	@Override
	protected Thickness[] getThicknessValues() {
		return Thickness.values();
	}
}
