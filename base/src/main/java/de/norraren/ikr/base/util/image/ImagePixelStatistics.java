/*
 * Exposes summary figures for a set of pixels, as returned by ImagePixels.getStatistics.
 */
package de.norraren.ikr.base.util.image;

public interface ImagePixelStatistics {

    int getCount();

    int getMinPV();

    int getMaxPV();

    double getMeanPV();

    double getSD();

    double getSNR();

}
