/*
 * Supplies CalcDQE with the MTF and NPS results and the constants kD and phi.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.diana.core.model.Result;

interface CalcDQEIf
{
	Result getMTFResult();
	Result getNPSResult();
	double getKD();
	double getPhi();
}
