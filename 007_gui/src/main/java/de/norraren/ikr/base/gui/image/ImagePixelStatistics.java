/*
 * Summary values over a pixel set: count, min, max, mean, SD and SNR.
 */
package de.norraren.ikr.base.gui.image;

public interface ImagePixelStatistics {
	public int getCount();
	public int getMinPV();
	public int getMaxPV();
	public double getMeanPV();
	public double getSD();
	public double getSNR();
}
