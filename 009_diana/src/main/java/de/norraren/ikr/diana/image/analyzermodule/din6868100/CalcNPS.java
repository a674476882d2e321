/*
 * Computes a noise power spectrum from a rectangular region of one image frame, entirely within
 * the constructor, and exposes the results as final fields. Raw pixels are converted through the
 * supplied conversion function. Overlapping square sub-regions of edge Conf.npsIRoiSize are then
 * each detrended with a biquadratic least-squares fit, Fourier transformed, and their squared
 * magnitudes summed into a 2D spectrum. That spectrum is reduced to a radially averaged curve and
 * to two curves taken along its axes, each resampled onto a fixed frequency grid and summarized by
 * FreqData1d.calcIndex. A log-scaled, center-shifted image of the 2D spectrum is built last, and
 * the static helpers divide spectra by the squared mean value.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import Jama.Matrix;

import de.norraren.ikr.base.util.image.PixelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import org.jtransforms.fft.DoubleFFT_2D;

class CalcNPS extends Calc {

    private final boolean doDebug = false;

    public final FreqData1d[] NPS1dPbw;
    public final FreqData1d[] NPS1dSbw;
    public final FreqData1d[] NPS1dIso;

    public final FreqData1d[] NPS1dSmoothPbw, NPS1dSmoothSbw, NPS1dSmoothIso;

    public final double npsIndexPbw, npsIndexSbw, npsIndexIso;

    /**
     * Mean of the converted values over the whole outer region, not just the sub-regions; it is
     * the value callers pass to normalizeNPS.
     */
    public final double meanPV;

    public final Image NPS2dImgLin, NPS2dImgLog;

    CalcNPS(CalcNPSIf conf) throws DQEException, IOException {

        int[][] rawPV;
        // Slice numbers are treated as 1-based, hence the minus one. The returned matrix is
        // indexed [x][y], so its first length is the width.
        rawPV = conf.getDicomFrameset().getPixels(conf.getSlice() - 1).get(conf.getRoi().toRectangle());

        final int oRoiWidth = rawPV.length;
        final int oRoiHeight = rawPV[0].length;

        // At least one full sub-region must fit in each direction, otherwise the offsets below
        // would read past the matrix.
        if (oRoiWidth < Conf.npsIRoiSize || oRoiHeight < Conf.npsIRoiSize) {
            throw new DQEException("Äußere ROI ist zu klein für innere ROI.");
        }

        double[][] linPV = new double[oRoiWidth][oRoiHeight];
        double sumPV = 0;

        for (int x = 0; x < oRoiWidth; x++) {
            for (int y = 0; y < oRoiHeight; y++) {

                linPV[x][y] = conf.getKonvfkt().calcKD(rawPV[x][y]);

                sumPV += linPV[x][y];
            }
        }

        meanPV = sumPV / (oRoiWidth * oRoiHeight);

        FreqData2d[][] NPS2d = new FreqData2d[Conf.npsIRoiSize][Conf.npsIRoiSize];
        for (int u = 0; u < NPS2d.length; u++) {
            for (int v = 0; v < NPS2d[u].length; v++) {
                NPS2d[u][v] = new FreqData2d();
                // Bin index k maps to frequency k/(N*pixelSize); with N = 256 and pixel size 0.1
                // mm, index 128 lands at 5.0 1/mm. Indices above N/2 hold the FFT's negative
                // frequencies but keep these positive values.
                NPS2d[u][v].u = (1.0 / conf.getPixelSize()) * ((double) u / Conf.npsIRoiSize);
                NPS2d[u][v].v = (1.0 / conf.getPixelSize()) * ((double) v / Conf.npsIRoiSize);
            }
        }

        // Innere ROIs ueberlappen sich jeweils um die halbe Kantenlaenge
        int iRoiCountH = oRoiWidth / Conf.npsIRoiSize + (oRoiWidth - Conf.npsIRoiSize / 2) / Conf.npsIRoiSize;
        // Sub-regions step by half their edge. For width 512 and N = 256 this gives 512/256 +
        // (512-128)/256 = 2 + 1 = 3 positions, at offsets 0, 128 and 256, the last ending exactly
        // at pixel 511.
        int iRoiCountV = oRoiHeight / Conf.npsIRoiSize + (oRoiHeight - Conf.npsIRoiSize / 2) / Conf.npsIRoiSize;
        int iRoiCount = iRoiCountH * iRoiCountV;

        DoubleFFT_2D fft2d = new DoubleFFT_2D(Conf.npsIRoiSize, Conf.npsIRoiSize);

        // JTransforms realForwardFull needs rows of length 2N to hold interleaved real and
        // imaginary parts; the buffer is reused and fully overwritten for each sub-region.
        double[][] FFT = new double[Conf.npsIRoiSize][Conf.npsIRoiSize * 2];

        for (int roiX = 0; roiX < iRoiCountH; roiX++) {
            for (int roiY = 0; roiY < iRoiCountV; roiY++) {

                int offsetX = roiX * (Conf.npsIRoiSize / 2);
                int offsetY = roiY * (Conf.npsIRoiSize / 2);

                // Least-Squares-Fit eines biquadratischen Trends
                double[][] A = new double[Conf.npsIRoiSize * Conf.npsIRoiSize][9];
                double[] b = new double[Conf.npsIRoiSize * Conf.npsIRoiSize];

                for (int x = 0; x < Conf.npsIRoiSize; x++) {
                    for (int y = 0; y < Conf.npsIRoiSize; y++) {

                        // Rows of the design matrix are ordered with x varying fastest; the nine
                        // columns are the products of 1, x, x² with 1, y, y².
                        final int i = x + y * Conf.npsIRoiSize;

                        A[i][0] = 1;
                        A[i][1] = x;
                        A[i][2] = x * x;
                        A[i][3] = y;
                        A[i][4] = x * y;
                        A[i][5] = x * x * y;
                        A[i][6] = y * y;
                        A[i][7] = x * y * y;
                        // The cast avoids int overflow, since 255^4 exceeds Integer.MAX_VALUE.
                        A[i][8] = (double) x * x * y * y;

                        b[i] = linPV[x + offsetX][y + offsetY];
                    }
                }

                Matrix mA = new Matrix(A);
                Matrix mb = new Matrix(b, b.length);
                Matrix mAt = mA.transpose();
                Matrix mAtA = mAt.times(mA);
                Matrix mAtb = mAt.times(mb);
                // Solves the normal equations A^T A c = A^T b for the nine trend coefficients;
                // Jama solves a square system by LU decomposition.
                Matrix mc = mAtA.solve(mAtb);
                double[] c = mc.getColumnPackedCopy();

                double trendSum = 0;

                for (int x = 0; x < Conf.npsIRoiSize; x++) {
                    for (int y = 0; y < Conf.npsIRoiSize; y++) {
                        double trend = (c[0]
                                + (c[1] * x)
                                + (c[2] * x * x)
                                + (c[3] * y)
                                + (c[4] * x * y)
                                + (c[5] * x * x * y)
                                + (c[6] * y * y)
                                + (c[7] * x * y * y)
                                + (c[8] * x * x * y * y));

                        trendSum += trend;

                        // The buffer is written as [y][x], so FFT rows correspond to image rows.
                        FFT[y][x] = linPV[x + offsetX][y + offsetY] - trend;

                    }
                }

                // Adding back the mean of the fitted trend keeps the sub-region's average level in
                // the zero-frequency bin while the trend's spatial variation stays removed.
                double offset = trendSum / (Conf.npsIRoiSize * Conf.npsIRoiSize);

                for (int x = 0; x < Conf.npsIRoiSize; x++) {
                    for (int y = 0; y < Conf.npsIRoiSize; y++) {
                        FFT[y][x] += offset;
                    }
                }

                fft2d.realForwardFull(FFT);

                for (int u = 0; u < NPS2d.length; u++) {
                    for (int v = 0; v < NPS2d[u].length; v++) {
                        // Columns 2u and 2u+1 of row v hold the real and imaginary parts at (u,
                        // v); their squared sum accumulates over all sub-regions.
                        NPS2d[u][v].d += (Math.pow(FFT[v][2 * u], 2) + Math.pow(FFT[v][2 * u + 1], 2));
                    }
                }
            }
        }

        // Averages over the sub-regions and scales by pixel area over N². For example, 3x3
        // sub-regions with pixel size 0.1 mm give 0.01/(9*65536).
        double scale = conf.getPixelSize() * conf.getPixelSize() / (iRoiCount * Conf.npsIRoiSize * Conf.npsIRoiSize);
        for (FreqData2d[] NPS2d1 : NPS2d) {
            for (FreqData2d item : NPS2d1) {
                item.d = scale * item.d;
            }
        }

        // Calc isotropic 1D-NPS
        int rawIsoNPSLength = 2 * (NPS2d.length - 1) * (NPS2d.length - 1) + 1;
        // Bins are keyed by the squared integer radius u²+v², whose maximum 2(N-1)² fixes the
        // array length. Only v >= u is visited, and the symmetric entries are folded in below.
        FreqData1d[] rawIsoNPS = new FreqData1d[rawIsoNPSLength];
        int rCount = 0;
        for (int u = 0; u < NPS2d.length; u++) {
            for (int v = u; v < NPS2d[u].length; v++) {
                int rSqu = (u * u + v * v);
                if (rawIsoNPS[rSqu] == null) {
                    double f = Math.sqrt(Math.pow(NPS2d[u][v].u, 2) + Math.pow(NPS2d[u][v].v, 2));
                    // Radii beyond the Nyquist limit get no bin and are skipped.
                    if (f > conf.getNyqFreq()) {
                        continue;
                    }
                    rawIsoNPS[rSqu] = new FreqData1d(f);
                    rCount++;
                }
                // The origin contributes once and axis points add the (0,v) and (v,0) entries.
                // Other points add four entries, including those at the mirrored index N-u. n
                // counts the contributions for the average below.
                if (u == 0 && v == 0) {
                    rawIsoNPS[rSqu].d += NPS2d[u][v].d;
                    rawIsoNPS[rSqu].n++;
                } else if (u == 0) {
                    rawIsoNPS[rSqu].d += NPS2d[u][v].d + NPS2d[v][u].d;
                    rawIsoNPS[rSqu].n += 2;
                } else {
                    int u2 = NPS2d.length - u;
                    rawIsoNPS[rSqu].d += (NPS2d[u][v].d + NPS2d[v][u].d + NPS2d[u2][v].d + NPS2d[v][u2].d);
                    rawIsoNPS[rSqu].n += 4;
                }
            }
        }
        // Compacts the non-null bins in increasing squared-radius order, so NPS1dIso is sorted by
        // frequency, and turns each sum into a mean.
        NPS1dIso = new FreqData1d[rCount];
        int i = 0;
        for (FreqData1d rawIsoNPS1 : rawIsoNPS) {
            if (rawIsoNPS1 != null) {
                NPS1dIso[i] = rawIsoNPS1;
                NPS1dIso[i].d = NPS1dIso[i].d / NPS1dIso[i].n;
                i++;
            }
        }

        npsIndexIso = FreqData1d.calcIndex(NPS1dIso);

        debugPlot(NPS1dIso, "isotropes 1D-NPS");

        // Calc non-isotropic 1D-NPS
        int nonIsoNPSLength = NPS2d.length / 2 + 1;

        // Only indices 0..N/2 are kept, which is 129 points for N = 256.
        NPS1dPbw = new FreqData1d[nonIsoNPSLength];
        NPS1dSbw = new FreqData1d[nonIsoNPSLength];

        for (int i1 = 0; i1 < nonIsoNPSLength; i1++) {
            NPS1dPbw[i1] = new FreqData1d(NPS2d[0][i1].v);
            NPS1dSbw[i1] = new FreqData1d(NPS2d[i1][0].u);

            // Averages Conf.npsLinesPerSideFor1d lines on each side of the axis, using index
            // N-delta for the negative side. The axis line itself (index 0) is left out, so the
            // divisor is 2*7 = 14.
            for (int delta = 1; delta <= Conf.npsLinesPerSideFor1d; delta++) {
                NPS1dPbw[i1].d += NPS2d[0 + delta][i1].d + NPS2d[NPS2d.length - delta][i1].d;
                NPS1dSbw[i1].d += NPS2d[i1][0 + delta].d + NPS2d[i1][NPS2d[i1].length - delta].d;
            }

            NPS1dPbw[i1].d = NPS1dPbw[i1].d / (2 * Conf.npsLinesPerSideFor1d);
            NPS1dSbw[i1].d = NPS1dSbw[i1].d / (2 * Conf.npsLinesPerSideFor1d);
        }

        npsIndexPbw = FreqData1d.calcIndex(NPS1dPbw);
        npsIndexSbw = FreqData1d.calcIndex(NPS1dSbw);

        debugPlot(NPS1dPbw, "1D-NPS parallel zur Brustwandseite");

        debugPlot(NPS1dSbw, "1D-NPS senkrecht zur Brustwandseite");

        // One bin per Conf.shrSmoothStep up to the Nyquist limit, truncated; a limit of 5.0 1/mm
        // gives 20 bins at 0.25, 0.5, ..., 5.0.
        int smoothNPSlength = (int) (conf.getNyqFreq() / Conf.shrSmoothStep);

        NPS1dSmoothIso = new FreqData1d[smoothNPSlength];
        NPS1dSmoothPbw = new FreqData1d[smoothNPSlength];
        NPS1dSmoothSbw = new FreqData1d[smoothNPSlength];

        // Glaettung der 1D-NPS
        double fInt = Conf.shrSmoothFIntFac / conf.getPixelSize();

        // Each bin averages all points whose frequency lies within ±fInt of its center. With pixel
        // size 0.1 mm, fInt = 0.01/0.1 = 0.1 1/mm.
        for (int i1 = 0; i1 < smoothNPSlength; i1++) {
            double f = (Conf.shrSmoothStep * (i1 + 1));
            NPS1dSmoothIso[i1] = new FreqData1d(f);
            NPS1dSmoothPbw[i1] = new FreqData1d(f);
            NPS1dSmoothSbw[i1] = new FreqData1d(f);
            for (FreqData1d NPS1dIso1 : NPS1dIso) {
                if (NPS1dSmoothIso[i1].f - fInt <= NPS1dIso1.f
                        && NPS1dSmoothIso[i1].f + fInt >= NPS1dIso1.f) {

                    NPS1dSmoothIso[i1].d += NPS1dIso1.d;
                    NPS1dSmoothIso[i1].n++;
                }
            }
            for (int j = 0; j < NPS1dPbw.length; j++) {
                if (NPS1dSmoothPbw[i1].f - fInt <= NPS1dPbw[j].f
                        && NPS1dSmoothPbw[i1].f + fInt >= NPS1dPbw[j].f) {

                    NPS1dSmoothPbw[i1].d += NPS1dPbw[j].d;
                    // Both axis curves share one frequency grid, so the parallel curve's window
                    // test also selects the matching points of the other curve.
                    NPS1dSmoothSbw[i1].d += NPS1dSbw[j].d;
                    NPS1dSmoothPbw[i1].n++;
                    NPS1dSmoothSbw[i1].n++;
                }
            }

            // An empty window would divide by zero, so any bin without points aborts the whole
            // calculation.
            if (NPS1dSmoothIso[i1].n == 0) {
                throw new DQEException("Geglättetes isotropes NPS kann nicht berechnet werden. Kein Wert für f = " + 
                        NPS1dSmoothIso[i1].f + " LP/mm vorhanden.");
            }
            if (NPS1dSmoothPbw[i1].n == 0) {
                throw new DQEException("Geglättetes NPS parallel zur Brustwandseite kann nicht berechnet werden. Kein Wert für f = " + 
                        NPS1dSmoothPbw[i1].f + " LP/mm vorhanden.");
            }
            if (NPS1dSmoothSbw[i1].n == 0) {
                throw new DQEException("Geglättetes NPS senkrecht zur Brustwandseite kann nicht berechnet werden. Kein Wert für f = " + 
                        NPS1dSmoothSbw[i1].f + " LP/mm vorhanden.");
            }
            NPS1dSmoothIso[i1].d = NPS1dSmoothIso[i1].d / NPS1dSmoothIso[i1].n;
            NPS1dSmoothPbw[i1].d = NPS1dSmoothPbw[i1].d / NPS1dSmoothPbw[i1].n;
            NPS1dSmoothSbw[i1].d = NPS1dSmoothSbw[i1].d / NPS1dSmoothSbw[i1].n;

        }
        debugPlot(NPS1dSmoothIso, "isotropes 1D-NPS (geglättet)");
        debugPlot(NPS1dSmoothPbw, "1D-NPS parallel zur Brustwandseite (geglättet)");
        debugPlot(NPS1dSmoothSbw, "1D-NPS senkrecht zur Brustwandseite (geglättet)");

        double[][] NPS2dDisp = new double[Conf.npsIRoiSize][Conf.npsIRoiSize];

        int center = Conf.npsIRoiSize / 2;

        // Quadranten tauschen, damit die Nullfrequenz in der Bildmitte liegt
        for (int u = 0; u < NPS2d.length; u++) {
            // Shifts each index by half the size so that zero frequency moves to the image center;
            // index 0 maps to 128, and 128 maps to 0.
            int swapU = u < center ? u + center : u - center;
            for (int v = 0; v < NPS2d[u].length; v++) {
                int swapV = v < center ? v + center : v - center;
                // The zero-frequency entry is shown as 0 instead of its logarithm, because it
                // holds the added-back mean level.
                if (u == 0 && v == 0) {
                    NPS2dDisp[swapU][swapV] = 0;
                } else {
                    NPS2dDisp[swapU][swapV] = Math.log(NPS2d[u][v].d);
                }
            }
        }

        NPS2dImgLog = PixelUtils.makeImageFromPixelMatrix(NPS2dDisp);
        NPS2dImgLin = null;
    }

    /**
     * Divides by the squared mean value; for example, nps 8 with meanPV 2 gives 2.
     */
    public static double normalizeNPS(double nps, double meanPV) {
        return (nps / (meanPV * meanPV));
    }

    /**
     * Returns new FreqData1d objects with the same frequencies and normalized values, leaving the
     * input list unchanged. n is not carried over.
     */
    public static List<FreqData1d> normalizeNPS(List<FreqData1d> nps, double meanPV) {
        final int count = nps.size();
        List<FreqData1d> nnps = new ArrayList<FreqData1d>(count);
        for (int i = 0; i < count; i++) {
            FreqData1d fd = new FreqData1d(nps.get(i).f);
            fd.d = normalizeNPS(nps.get(i).d, meanPV);
            nnps.add(i, fd);
        }
        return nnps;
    }

    private void debugPlot(FreqData1d[] nps, String title) {
    }
}
