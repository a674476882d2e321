/*
 * Reads the mean pixel value and standard deviation inside the ROI of one slice, and offers a
 * static formula for kD.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;

import java.io.IOException;

class CalcKonvpkt extends Calc
{

//==================================================================================================
// Daten
//__________________________________________________________________________________________________

	public final double  meanPV;
	public final double	 stdDev;

//==================================================================================================
// Methoden
//__________________________________________________________________________________________________

	/**
	 * @param conf configuration instance
	 */
	CalcKonvpkt(CalcKonvpktIf conf) throws IOException
	{
		// Statistik lesen
		DicomImagePixels.Statistics stats =
				conf.getDicomFrameset().getPixels(conf.getSlice()-1).getStatistics(conf.getRoi().toRectangle());

		meanPV = stats.getMeanPV();
		stdDev = stats.getSD();
	}

	/**
	 * Multiplies kE by the squared ratio foa/(foa+oda) and divides by sgf; e.g. kE=10, foa=600,
	 * oda=0, sgf=2 gives 10*1*0.5 = 5; sgf 0 gives an infinite or NaN result.
	 */
	public static double calcKD(double kE, double foa, double oda, double sgf) {
		return  kE * Math.pow(foa / (foa+oda), 2) * (1/sgf);
	}
}
