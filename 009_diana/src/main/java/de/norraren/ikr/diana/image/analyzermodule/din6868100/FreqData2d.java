package de.norraren.ikr.diana.image.analyzermodule.din6868100;

/**
 * Variablen für DataSeries der beiden zu einem Stellvertreter-DataSet
 * zusammengefassten Frequenzdaten.
 *
 */
public class FreqData2d {

    /**
     * Frequenz [1/mm].
     */
    public double u, v;
    /**
     * Korrespondierendes Datum.
     */
    public double d;
    /**
     * Anzahl korrespondierender Werte (fuer Mittelung).
     */
    public int n;

    /**
     * Konstruktor.
     *
     * @param u_ Frequenz (x-Richtung) [1/mm].
     * @param v_ Frequenz (y-Richtung) [1/mm].
     * @param d_ Korrespondierendes Datum.
     */
    public FreqData2d(double u_, double v_, double d_) {
        u = u_;
        v = v_;
        d = d_;
        n = 0;
    }

    /**
     * Konstruktor.
     *
     * @param u_ Frequenz (x-Richtung) [1/mm].
     * @param v_ Frequenz (y-Richtung) [1/mm].
     */
    public FreqData2d(double u_, double v_) {
        this(u_, v_, 0);
    }

    /**
     * CalcNPS uses this constructor, then sets u and v and sums squared spectrum magnitudes into
     * d; n stays 0 there.
     */
    public FreqData2d() {
        this(0, 0, 0);
    }
}
