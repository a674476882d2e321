package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import java.io.IOException;
import java.util.List;

/**
 * Berechnet DQE und NEQ.
 *
 * - Es werden nur so viele Werte berechnet, wie MTF und NPS gemeinsam haben.
 * - Die Frequenzen von MTF und NPS müssen paarweise identisch sein.
 */
class CalcDQE extends Calc {
	/**
	 * All results are final and computed once in the constructor.
	 */
	public final DoseLevel doseLevel;
	public final long mtfTimestamp;
	public final long npsTimestamp;

	public final FreqData1d[]	dqePbw;
	public final FreqData1d[]	dqeSbw;
	public final FreqData1d[]	neqPbw;
	public final FreqData1d[]	neqSbw;
	public final double dqeIndexPbw;
	public final double neqIndexPbw;
	public final double dqeIndexSbw;
	public final double neqIndexSbw;

	private final CalcDQEIf  conf;

	CalcDQE (CalcDQEIf conf) throws DQEException, IOException {
		this.conf = conf;

		// MTF- and NPS-Results aufbereiten
		AmZusatzMamDQEMTFDIN100.Data mtfData =
				new AmZusatzMamDQEMTFDIN100.DataShow(conf.getMTFResult());
		AmZusatzMamDQENPSDIN100.Data npsData =
				new AmZusatzMamDQENPSDIN100.DataShow(conf.getNPSResult());

		// The dose level is taken from the NPS result, not the MTF result.
		doseLevel		= npsData.getDoseLevel();
		mtfTimestamp	= mtfData.getResultTimestamp();
		npsTimestamp	= npsData.getResultTimestamp();

		// DQE für beide Achsen und für alle Frequenzen bestimmen
		dqePbw = calcDqeArray (mtfData.getAxisData(Axis.PBW).getMTF(true), npsData.getNPS(Axis.PBW, true));
		// Curves are built per axis with getMTF(true) and getNPS(..., true). The single index
		// values below use getNPSIndex(..., false).
		neqPbw = calcNeqArray (mtfData.getAxisData(Axis.PBW).getMTF(true), npsData.getNPS(Axis.PBW, true));
		dqeSbw = calcDqeArray (mtfData.getAxisData(Axis.SBW).getMTF(true), npsData.getNPS(Axis.SBW, true));
		neqSbw = calcNeqArray (mtfData.getAxisData(Axis.SBW).getMTF(true), npsData.getNPS(Axis.SBW, true));

		dqeIndexPbw = calcDqeVal (mtfData.getAxisData(Axis.PBW).getMTFIndex(), npsData.getNPSIndex(Axis.PBW, false));
		neqIndexPbw = calcNeqVal (mtfData.getAxisData(Axis.PBW).getMTFIndex(), npsData.getNPSIndex(Axis.PBW, false));
		dqeIndexSbw = calcDqeVal (mtfData.getAxisData(Axis.SBW).getMTFIndex(), npsData.getNPSIndex(Axis.SBW, false));
		neqIndexSbw = calcNeqVal (mtfData.getAxisData(Axis.SBW).getMTFIndex(), npsData.getNPSIndex(Axis.SBW, false));
	}

	// DQE für alle gemeinsamen Frequenzen von MTF und NPS berechnen.
	private FreqData1d[] calcDqeArray (List<FreqData1d> mtfData, List<FreqData1d> npsData) throws DQEException {
		// Only the common prefix is used. For example, 40 MTF points and 35 NPS points give 35
		// values.
		int length = Math.min(mtfData.size(), npsData.size());
		FreqData1d[] dqeData  = new FreqData1d[length];

		for (int i = 0; i < length; i++) {
			// Exact double comparison, so frequencies must match bit for bit. The first mismatch
			// aborts the whole construction.
			if (mtfData.get(i).f != npsData.get(i).f)
				throw new DQEException ("Zur DQE-Berechnung müssen MTF- und NPS-Frequenzen identisch sein.");

			dqeData[i] = new FreqData1d(
					mtfData.get(i).f,
					calcDqeVal(mtfData.get(i).d, npsData.get(i).d)
			);
		}
		return dqeData;
	}

	private FreqData1d[] calcNeqArray (List<FreqData1d> mtfData, List<FreqData1d> npsData) throws DQEException {
		int length = Math.min(mtfData.size(), npsData.size());
		FreqData1d[] neqData  = new FreqData1d[length];

		for (int i = 0; i < length; i++) {
			if (mtfData.get(i).f != npsData.get(i).f)
				throw new DQEException ("Zur NEQ-Berechnung müssen MTF- und NPS-Frequenzen identisch sein.");

			neqData[i] = new FreqData1d(
					mtfData.get(i).f,
					calcNeqVal(mtfData.get(i).d, npsData.get(i).d)
			);
		}
		return neqData;
	}

	// Einzelne Werte einsetzen und mit allen Konstanten verrechnen
	private double calcDqeVal (double mtf, double nps) {
		double kD  = conf.getKD();
		double phi = conf.getPhi();

		// DQE = MTF² · kD / (NPS · phi). For example, mtf 0.5, nps 2, kD 1, phi 0.5 gives 0.25.
		// nps or phi of 0 gives Infinity or NaN.
		return mtf*mtf * (kD/(nps*phi));
	}

	// Die NEQ lässt sich direkt aus der DQE bestimmen.
	private double calcNeqVal (double mtf, double nps) {
		double kD  = conf.getKD();
		double phi = conf.getPhi();
		double dqe = calcDqeVal(mtf, nps);

		// phi cancels, so NEQ = MTF² · kD² / NPS.
		return dqe * (kD * phi);
	}
}
