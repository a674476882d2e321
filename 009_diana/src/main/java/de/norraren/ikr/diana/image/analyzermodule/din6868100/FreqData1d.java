/*
 * Holds one frequency/value pair plus a counter n that callers use to turn summed values into
 * averages. Static helpers convert between these objects and parallel arrays, and average the
 * values over a frequency band.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import java.util.List;

/**
 * Variablen für DataSeries der beiden zu einem Stellvertreter-DataSet
 * zusammengefassten Frequenzdaten.
 *
 */
public class FreqData1d {

    /**
     * Frequenz [1/mm].
     */
    public double f;
    /**
     * Korrespondierendes Datum.
     */
    public double d;
    /**
     * Anzahl korrespondierender Werte (für Mittelung)
     * (evtl.) bei geglaettetem NPS.
     */
    public int n;

    /**
     * Konstruktor.
     *
     * @param f_ Frequenz [1/mm].
     * @param d_ Korrespondierendes Datum.
     */
    public FreqData1d(double f_, double d_) {
        f = f_;
        d = d_;
        n = 0;
    }

    /**
     * Konstruktor.
     *
     * @param f_ Frequenz [1/mm].
     */
    public FreqData1d(double f_) {
        this(f_, 0);
    }

    public FreqData1d() {
        this(0, 0);
    }

    /**
     * Copies all three fields, including n, which the two-argument constructor would otherwise
     * reset to 0.
     */
    public FreqData1d(FreqData1d data) {
        this(data.f, data.d);
        n = data.n;
    }

    /**
     * Mean of d over entries whose f lies in the closed range [minFreq, maxFreq], returning 0 when
     * none match. For example, values 2 and 4 at 1.0 and 5.0 give 3.
     */
    public static double calcIndex(FreqData1d[] fd, double minFreq, double maxFreq) {
        int n = 0;
        double index = 0;
        for (FreqData1d fd1 : fd) {
            if (fd1.f >= minFreq && fd1.f <= maxFreq) {
                index += fd1.d;
                n++;
            }
        }
        if (n > 0) {
            index = index / (double) n;
        }

        return index;
    }

    public static double calcIndex(FreqData1d[] fd) {
        // Uses the band from Conf, 1.0 to 5.0 1/mm.
        return calcIndex(fd, Conf.shrIndexMinFreq, Conf.shrIndexMaxFreq);
    }

    public static double[] mkFreqArray(FreqData1d[] fd) {
        double[] f = new double[fd.length];
        for (int i = 0; i < fd.length; i++) {
            f[i] = fd[i].f;
        }
        return f;
    }

    public static double[] mkFreqArray(List<FreqData1d> fd) {
        return mkFreqArray(fd.toArray(new FreqData1d[fd.size()]));
    }

    public static double[] mkDataArray(FreqData1d[] fd) {
        double[] d = new double[fd.length];
        for (int i = 0; i < fd.length; i++) {
            d[i] = fd[i].d;
        }
        return d;
    }

    public static double[] mkDataArray(List<FreqData1d> fd) {
        return mkDataArray(fd.toArray(new FreqData1d[fd.size()]));
    }

    /**
     * Both arrays are read at the same index up to freq.length, so data must be at least as long
     * as freq.
     */
    public static FreqData1d[] mkFreqDataArray(double[] freq, double[] data) {
        FreqData1d[] fd = new FreqData1d[freq.length];
        for (int i = 0; i < freq.length; i++) {
            fd[i] = new FreqData1d(freq[i], data[i]);
        }
        return fd;
    }
}
