/*
 * Declares a monthly homogeneity analyzer on top of AaHomogenitaetEPQC whose four border widths
 * come from presets loaded at the start of each analysis. It accepts only images with more than
 * one slice and exports under a fixed key.
 */
package de.norraren.ikr.diana.image.analyzermodule.tosyma;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.shared.AaHomogenitaetEPQC;

public class AmMonTomoHomogenitaetTOSYMA extends AaHomogenitaetEPQC {
	/**
	 * Filled by analyze; the border getters read it, so they depend on analyze having stored it
	 * first.
	 */
	private Presets presets;

	@Override
	protected NextActionAnalyze analyze() throws Exception {
		// Loading before delegating means any border getter called during the inherited analysis
		// sees the presets of this run.
		presets = getPresetsAndWarnAboutDefaults();
		return super.analyze();
	}

	@Override
	public String getAnalyzerID() {
		return "am_monatlich_tosyma_homogen";
	}

	@Override
	public String getAnalyzerName() {
		return "Mon. Tomo Homogenität (TOSYMA)";
	}

	@Override
	public AnalysisInterval getInterval() {
		return AnalysisInterval.Monthly;
	}

	@Override
	public boolean isSuitableFor(DicomDataObject dicomDataObject) {
		// A slice count of 1 or 0 returns false, so only multi-slice images qualify.
		return dicomDataObject.getDicomImage().getImageSize().getSliceCount() > 1;
	}

	@Override
	protected int getBorderLeft() {
		return presets.getTosymaHomogenBorderLeft();
	}

	@Override
	protected int getBorderRight() {
		return presets.getTosymaHomogenBorderRight();
	}

	@Override
	protected int getBorderTop() {
		return presets.getTosymaHomogenBorderTop();
	}

	@Override
	protected int getBorderBottom() {
		return presets.getTosymaHomogenBorderBottom();
	}

	@Override
	public String getExportId(Result result) {
		return "MT_HOM_TOSYMA";
	}
}
