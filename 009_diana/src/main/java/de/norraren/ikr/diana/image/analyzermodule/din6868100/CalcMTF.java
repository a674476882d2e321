/*
 * Measures a modulation transfer function from a slightly tilted edge in a DICOM image and,
 * separately, proposes a region for that measurement. The constructor reads the ROI pixels and
 * linearises them through the conversion function. It then fits the edge line, interleaves rows
 * into oversampled edge profiles, aligns and averages them, and differentiates, windows and
 * transforms the result. It stores the normalised spectrum, its 50% frequency and a version
 * averaged onto 0.25 steps in final fields. findDefaultRoi finds the edge by Sobel filtering,
 * binarising and tracing candidate lines with findLineFrom, then writes the chosen region and a
 * found flag back into the configuration.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.image.ImageFilterFactory;
import de.norraren.ikr.base.util.image.PixelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.jtransforms.fft.DoubleFFT_1D;

class CalcMTF extends Calc {
    
    /**
     * Spectrum magnitudes divided by the bin-0 magnitude, so the first entry is exactly 1; the
     * array ends at the first frequency reaching twice getNyqFreq().
     */
    public final FreqData1d[]   MTF;
    public final FreqData1d[]   smoothMTF;
    /**
     * Angle between edge and vertical in degrees; only magnitudes from 1.5 to 4.5 are accepted.
     */
    public final double         edgeAngle;
    public final double         mtfIndex;
    /**
     * Frequency where the MTF first falls to 0.5, linearly interpolated between neighbouring
     * samples.
     */
    public final double         u50;
    

    private final boolean       doDebug = false;
    
    
    /**
     * The ROI must be at least 100 pixels each way; each step feeds the next, and the first failed
     * check throws DQEException. PBW ROIs are rotated first so that in both axes the edge crosses
     * every row after transposition.
     */
    CalcMTF(CalcMTFIf conf) throws DQEException, IOException {
        
        int[][]         PV;             // Rohdaten ROI
        int[][]         rawPV;          // Rohdaten (transponiert)
        double[][]      linPV;          // Linearisierte Rohdaten (transponiert)
        double          slope;
        WeightedObservedPoints
                        points;
        PolynomialCurveFitter
                        fitter;
        double[]        params;
        int             OSHeight;
        int             OSBlocks;
        int             OSLen;
        int             x;
        int             y;
        int             b;
        double[][]      aESFs;
        double[][]      ESFs;
        double[]        ESF;
        double[]        cESF;
        int             shift;
        double[]        LSF;
        double[]        wLSF;
        double          w;
        double[]        FFT;
        DoubleFFT_1D    fft1d;
        List<FreqData1d> MTFList;
        FreqData1d      mtf;
        double          magn;
        double          u;
        FreqData1d[]    roughMTF;
        double          dn;
        double          m;
        double          fInt;
        
        
        // Pixelwerte ROI
        PV = conf.getDicomFrameset().getPixels(conf.getSlice() - 1).get(conf.getRoi().toRectangle());

        // Rotation für vertikale Messanordnung
        if (conf.getAxis() == Axis.PBW) {
            PV = PixelUtils.rotateCCW(PV);
        }

        // Rohdaten transponieren
        int roiWidth = PV.length;
        // PV is indexed [x][y], so its first dimension is the width; the copy below transposes it
        // into rows.
        int roiHeight = PV[0].length;
        if ((roiWidth < 100) || (roiHeight < 100)) {
            throw new DQEException("Zu kleine ROI.");
        }
        rawPV = new int[roiHeight][roiWidth];
        for (y = 0; y < roiHeight; y++) {
            for (x = 0; x < roiWidth; x++) {
                rawPV[y][x] = PV[x][y];
            }
        }
        PV = null;

        // Linearisierte Rohdaten 
        linPV = new double[roiHeight][roiWidth];
        for (y = 0; y < roiHeight; y++) {
            for (x = 0; x < roiWidth; x++) {
                linPV[y][x] = conf.getKonvfkt().calcKD(rawPV[y][x]);
            }
        }
        rawPV = null;

        //  Lineare Regression zur Bestimmung der Steigung der Kante
        points = new WeightedObservedPoints();
        for (y = 0; y < roiHeight; y++) {
            // Each row contributes the column of its steepest gradient as x with the row index as
            // y, so the fitted slope is rows per column. Example: an edge moving one column every
            // 20 rows gives slope 20 and an angle of atan(1/20) ≈ 2.86 degrees.
            points.add(findEdgePosition(linPV[y]), (double) y);
        }
        fitter = PolynomialCurveFitter.create(1);
        params = fitter.fit(points.toList());
        slope = params[1];
        
        // Kantenwinkel zu vertikal in Grad
        edgeAngle = Math.toDegrees(Math.atan(1.0 / slope));
        if ((Math.abs(edgeAngle) < 1.5) || (Math.abs(edgeAngle) > 4.5)) {
            throw new DQEException("Kantenwinkel außerhalb des erlaubten Bereichs.");
        }
        
        // Oversampling: Kantenprofile je Block (ESFs)
        OSHeight = (int) Math.round(Math.abs(slope));
        if (OSHeight < 1) {
            throw new DQEException("Oversampling-Blockgröße darf nicht Null sein.");
        }
        OSBlocks = roiHeight / OSHeight;
        if (OSBlocks < 1) {
            throw new DQEException("ROI zu klein für Oversampling-Blockgröße.");
        }
        // Example: 20 rows per block and a 120-pixel wide ROI give 2400 samples, enough for the
        // 2048 minimum.
        OSLen = OSHeight * roiWidth;
        if ((OSLen < 1) || (OSLen < 2048)) {
            throw new DQEException("Zu kurzes Kantenprofil nach Oversampling.");
        }
        ESFs = new double[OSBlocks][OSLen];
        for (b = 0; b < OSBlocks; b++) {
            x = 0;
            for (int xx = 0; xx < roiWidth; xx++) {
                for (int yy = 0; yy < OSHeight; yy++) {
                    int realY = b * OSHeight;
                    // The sign of the angle decides whether the block's rows are read top-down or
                    // bottom-up, fixing the order in which their sub-pixel positions are
                    // interleaved.
                    if (edgeAngle < 0) {
                        realY += yy;
                    } 
                    else {
                        realY += OSHeight - (yy + 1);
                    }
                    ESFs[b][x++] = linPV[realY][xx];
                }
            }
        }
        debugPlot("ESF 0", ESFs[0]);
        debugPlot("ESF n", ESFs[OSBlocks - 1]);
        linPV = null;
        
        // Winkelkorrektur
        aESFs = new double[OSBlocks][OSLen];
        for (b = 0; b < OSBlocks; b++) {
            // Blocks are shifted relative to the middle block so the edge lies at the same place
            // in every profile. Example: 6 blocks, 20 rows per block, tan ≈ 0.05: block 0 has
            // offset -3, so -3 × 20 × 0.05 = -3 pixels, scaled by 20 to -60 oversampled samples.
            double blockOffset = (double) b - (double) OSBlocks / 2d;
            double pixelOffset = blockOffset * (double) OSHeight * Math.tan(Math.toRadians(edgeAngle));
            double osPixelOffset = pixelOffset * (double) OSHeight;
            int shift2 = (int) Math.round(osPixelOffset);
            for (x = 0; x < OSLen; x++) {
                // Indices that fall outside the profile repeat its first or last value instead of
                // wrapping.
                if (x + shift2 < 0) {
                    aESFs[b][x] = ESFs[b][0];
                }
                else if (x + shift2 >= OSLen) {
                    aESFs[b][x] = ESFs[b][OSLen - 1];
                }
                else {
                    aESFs[b][x] = ESFs[b][x + shift2];
                }
            }
        }
        debugPlot("aESF 0", aESFs[0]);
        debugPlot("aESF n", aESFs[OSBlocks - 1]);

         // Mittlere ESF
        ESF = new double[OSLen];
        for (x = 0; x < OSLen; x++) {
            ESF[x] = 0d;
            for (b = 0; b < OSBlocks; b++) {
                ESF[x] += aESFs[b][x];
            }
            ESF[x] /= (double) OSBlocks;
        }
        debugPlot("ESF", ESF);

        // Kantenzentrierung
        cESF = new double[OSLen];
        // Moves the steepest point of the averaged profile to the middle. Example: 2400 samples
        // with the edge at 1300 give shift 100, so cESF[1200] takes ESF[1300].
        shift = findEdgePosition(ESF) - OSLen / 2;
        for (x = 0; x < OSLen; x++) {
            if (x + shift < 0) {
                cESF[x] = ESF[0];
            } 
            else if (x + shift >= OSLen) {
                cESF[x] = ESF[OSLen - 1];
            } 
            else {
                cESF[x] = ESF[x + shift];
            }
        }
        debugPlot("cESF", cESF);
        
        // LSF durch zentrale Differenzen
        LSF = new double[OSLen];
        // The central difference needs both neighbours, so the two end samples are set to zero.
        LSF[0] = 0d;
        LSF[OSLen - 1] = 0d;
        for (x = 1; x + 1 < OSLen; x++) {
            LSF[x] = 0.5 * (cESF[x + 1] - cESF[x - 1]);
        }
        debugPlot("LSF", LSF);
        
        // Hanning-Window
        wLSF = new double[OSLen];
        for (x = 0; x < OSLen; x++) {
            // Hann weight, 0 at both ends and 1 in the middle where the edge was centred, damping
            // the profile far from it.
            w = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * (double) x / (double) (OSLen - 1)));
            wLSF[x] = w * LSF[x];
        }
        debugPlot("wLSF", wLSF);

        // FFT
        FFT = new double[2 * OSLen];
        System.arraycopy(wLSF, 0, FFT, 0, OSLen);
        fft1d = new DoubleFFT_1D(OSLen);
        fft1d.realForwardFull(FFT);
 
        // MTF erzeugen
        MTFList = new ArrayList<>();
        // Ratio (FOA + ODA) / FOA; every frequency below is multiplied by it.
        magn = (conf.getFOA() + conf.getODA()) / conf.getFOA();
        for (int i = 0; i < OSLen; i++) {
            mtf = new FreqData1d();
            mtf.d = ComplexAbs(FFT[2 * i], FFT[2 * i + 1]) / ComplexAbs(FFT[0], FFT[1]);
            // The oversampled spacing is getPixelSize() / OSHeight, so bin i lies at i / (OSLen ×
            // spacing). Example: pixel size 0.1, 20 rows per block and 2400 samples give a step of
            // about 0.083 before the factor above.
            mtf.f = ((double) OSHeight / conf.getPixelSize()) * ((double) i / (double) OSLen) * magn;
            MTFList.add(mtf);

            // The bin that first reaches twice the Nyquist frequency is kept, then the loop stops.
            if (mtf.f >= 2d * conf.getNyqFreq())
                break;
        }
        MTF = MTFList.toArray(new FreqData1d[MTFList.size()]);
        mtfIndex = FreqData1d.calcIndex(MTF);
        debugPlot("MTF", MTF);
        
        // u50 durch lineare Interpolation
        u = Double.NaN;
        // Takes the first sample at or below 0.5 from index 1 on. Example: (f 1.0, d 0.6) then (f
        // 1.2, d 0.4) gives dn = -0.2, m = -1 and u = -1 × (0.5 - 0.6) + 1.0 = 1.1.
        for (int i = 1; i < MTF.length; i++) {
            if (MTF[i].d == 0.5d) {
                u = MTF[i].f;
                break;
            } 
            else if (MTF[i].d < 0.5d) {
                dn = MTF[i].d - MTF[i - 1].d;
                m = (MTF[i].f - MTF[i - 1].f) / dn;
                u = m * (0.5 - MTF[i - 1].d) + MTF[i - 1].f;
                break;
            }
        }
        // No stored sample drops to 0.5, so u50 cannot be set.
        if (Double.isNaN(u)) {
            throw new DQEException("Ortsfrequenz zu MTF=50% kann nicht ermittelt werden.");
        }
        u50 = u;
        
        // geglättete MTF
        roughMTF = new FreqData1d[(int) (1.0 / (conf.getPixelSize() * 0.25))];
        // Half-width of the averaging window: 0.01 / getPixelSize(), for example ±0.1 at a pixel
        // size of 0.1.
        fInt = 0.01 / conf.getPixelSize();
        for (int i = 0; i < roughMTF.length; i++) {
            roughMTF[i] = new FreqData1d(0.25 * (double) (i + 1));
            for (FreqData1d m1: MTF) {
                if (roughMTF[i].f - fInt <= m1.f && roughMTF[i].f + fInt >= m1.f) {
                    roughMTF[i].d += m1.d;
                    roughMTF[i].n++;
                }
            }
            // A frequency with no MTF sample in its window would divide by zero, so the whole
            // calculation fails instead.
            if (roughMTF[i].n == 0) {
                throw new DQEException("Geglättete MTF kann nicht berechnet werden. Kein Wert für f = " + String.valueOf(roughMTF[i].f) + " Lp/mm vorhanden.");
            }
            roughMTF[i].d /= roughMTF[i].n;
        }

        smoothMTF = roughMTF;
        debugPlot("sMTF", smoothMTF);
        
    }
    

    /**
     * Searches the frame for the best edge and always sets an auto ROI: 35 × 12 mm for PBW or 12 ×
     * 35 mm otherwise, centred on the edge when one was found, else on the frame. Every set pixel
     * starts a trace. A candidate is kept if its length is within 10% of 45 mm (PBW) or 40 mm with
     * an angle of 0.5 to 5.5. After 2 mm are trimmed from each end, it must still be at least 36
     * mm long with an angle of 1.5 to 4.5. Among those, the angle nearest 3 wins.
     */
    public static void findDefaultRoi(CalcMTFIf conf) throws DicomImageSize.ValueException, IOException {

        int[][]                 PV;
        LinePath                line;
        LinePath                edge;
        double                  newDelta;
        double                  rawEdgeLength;
        double                  curDelta;
        DicomImageSize          imgSize;
        int                     roiWidthPix;
        int                     roiHeightPix;
        int                     roiX;
        int                     roiY;

        // Pixelwerte ROI
        PV = conf.getDicomFrameset().getPixels(conf.getSlice() - 1).get(conf.getFrame().toRectangle());

        // Kantenerkennung per Sobel
        ImageFilterFactory.sobel2d().filterInPlace(PV);
        ImageFilterFactory.binarizeByMaximum(0.3).filterInPlace(PV);
 
        // evtl. Drehung für vertikale Achsanordnung
        if (conf.getAxis() == Axis.PBW) {
            PV = PixelUtils.rotateCW(PV);
        }

        // Suche nach Kante(n)
        conf.setFoundEdge(false);
        edge = null;
        curDelta = 0;
        imgSize = conf.getDicomFrameset().getDicomImage().getImageSize();
        for (int x = 0; x < PV.length; x++) {
            for (int y = 0; y < PV[0].length; y++) {
                if (PV[x][y] > 0) {
                    line = findLineFrom(PV, x, y);
                    if (conf.getAxis() == Axis.PBW) {
                        // The traced line is rotated back with the rotated array's dimensions
                        // before its length and angle are checked and before its coordinates set
                        // the ROI.
                        line.rotateLeft(PV.length, PV[0].length);
                    }
                    rawEdgeLength = (conf.getAxis() == Axis.PBW) ? 45d : 40d;
                    if (imgSize.convPixelXToMM((int) Math.round(line.length()), conf.getSlice() - 1) < 0.9 * rawEdgeLength || 
                        imgSize.convPixelXToMM((int) Math.round(line.length()), conf.getSlice() - 1) > 1.1 * rawEdgeLength ||
                        Math.abs(line.angle()) < 0.5 || Math.abs(line.angle()) > 5.5) {
                        continue;
                    }
                    line.trimToLength(line.length() - 2 * imgSize.convMMToPixelX(2.0, conf.getSlice() - 1)); // 2mm am Anfang und am Ende ignorieren
                    if (imgSize.convPixelXToMM((int) Math.round(line.length()), conf.getSlice() - 1) < 36 || Math.abs(line.angle()) < 1.5 || Math.abs(line.angle()) > 4.5) {
                        continue;
                    }
                    newDelta = Math.abs(Math.abs(line.angle()) - 3.0);
                    // The first accepted line is taken unconditionally; later ones replace it only
                    // when strictly closer to 3 degrees, so ties keep the earlier line.
                    if (newDelta < curDelta || !conf.isFoundEdge()) {
                        edge = line;
                        conf.setFoundEdge(true);
                        curDelta = newDelta;
                    }
                }
            }
        }

        // MTF-ROI setzen
        if (conf.getAxis() == Axis.PBW) {
            roiWidthPix = imgSize.convMMToPixelX(35.0, conf.getSlice() - 1);
            roiHeightPix = imgSize.convMMToPixelY(12.0, conf.getSlice() - 1);
        }
        else {
            roiWidthPix = imgSize.convMMToPixelX(12.0, conf.getSlice() - 1);
            roiHeightPix = imgSize.convMMToPixelY(35.0, conf.getSlice() - 1);
        }
        if (conf.isFoundEdge()) {
            if (conf.getAxis() == Axis.PBW) {
                // Edge coordinates are relative to the frame, hence the frame origin is added; the
                // ROI is centred on the edge's midpoint.
                roiX = conf.getFrame().getX() + edge.getAX() + (edge.deltaX() - roiWidthPix) / 2;
                roiY = conf.getFrame().getY() + (edge.getAY() + edge.deltaY() / 2) - roiHeightPix / 2;
            }
            else {
                roiX = conf.getFrame().getX() + (edge.getAX() + edge.deltaX() / 2) - roiWidthPix / 2;
                roiY = conf.getFrame().getY() + edge.getAY() + (edge.deltaY() - roiHeightPix) / 2;
            }
        }
        else {
            roiX = conf.getFrame().getX() + (conf.getFrame().getWidth() - roiWidthPix) / 2;
            roiY = conf.getFrame().getY() + (conf.getFrame().getHeight() - roiHeightPix) / 2;
        }
        conf.setAutoRoi(new RectangleRO(roiX, roiY, roiWidthPix, roiHeightPix));
        
    }
    

    /**
     * Follows a narrow band of set pixels downwards from the start pixel, one row at a time, and
     * returns the line traced so far. In each row it looks outward from the current getBX(),
     * alternating left and right, but only within getB1X() to getB2X(); the first set pixel found
     * becomes the row's point. The band is then widened over neighbouring set pixels. A row
     * without a hit, or a band reaching width 9, calls revert() and ends the trace; otherwise
     * commit() accepts the row.
     */
    private static LinePath findLineFrom(int[][] pixels, int srcX, int srcY) {
        
        LinePath            line;
        boolean             doLeft;
        boolean             doRight;
        boolean             doLeftEdge;
        boolean             doRightEdge;
        int                 offset;
        boolean             tooWide;
        
        
        line = new LinePath(srcX, srcY, true);
        for (int y = srcY; y < pixels[0].length; y++) {
            doLeft = true;
            doRight = true;
            offset = 0;
            while (doLeft || doRight) {
                if (doLeft) {
                    if (line.getB1X() <= (line.getBX() - offset)) {
                        if (pixels[line.getBX() - offset][y] > 0) {
                            line.set(line.getBX() - offset, y);
                            break;
                        }
                    } 
                    else {
                        doLeft = false;
                    }
                }
                if (doRight) {
                    if (line.getB2X() >= (line.getBX() + offset)) {
                        if (pixels[line.getBX() + offset][y] > 0) {
                            line.set(line.getBX() + offset, y);
                            break;
                        }
                    } 
                    else {
                        doRight = false;
                    }
                }
                offset++;
            }
            // set() was not reached in this row, so the band is lost.
            if (line.getBY() != y) {
                line.revert();
                return line;
            }
            tooWide = false;
            doLeftEdge = true;
            doRightEdge = true;
            while (!((!doLeftEdge) && (!doRightEdge)) && !tooWide) {
                if (doLeftEdge) {
                    if (line.getB1X() > 0 && pixels[line.getB1X() - 1][y] > 0) {
                        // Widening is allowed only while widthAtB() is below 9.
                        if (line.widthAtB() < 9.0) {
                            line.setP1X(line.getB1X() - 1);
                        }
                        else {
                            tooWide = true;
                        }
                    } 
                    else {
                        doLeftEdge = false;
                    }
                }
                if (doRightEdge) {
                    if (line.getB2X() < pixels.length - 1 && pixels[line.getB2X() + 1][y] > 0) {
                        if (line.widthAtB() < 9.0) {
                            line.setP2X(line.getB2X() + 1);
                        }
                        else {
                            tooWide = true;
                        }
                    } 
                    else {
                        doRightEdge = false;
                    }
                }
            }
            if (tooWide) {
                line.revert();
                return line;
            }
            line.commit();
        }
        
        return line;
        
    }
    
    /**
     * Returns the index with the largest absolute central difference |line[i-1] - line[i+1]|,
     * checking 1 to length-2. The first maximum wins on ties, and arrays shorter than 3 give -1.
     */
    private int findEdgePosition(double[] line) {
        
        double          curDerivVal;
        double          maxDerivVal;
        int             maxDerivPos;

        maxDerivVal = -1.0;
        maxDerivPos = -1;
        for (int i = 1; i + 1 < line.length; i++) {
            curDerivVal = Math.abs(line[i - 1] - line[i + 1]);
            if (curDerivVal > maxDerivVal || maxDerivPos < 0) {
                maxDerivPos = i;
                maxDerivVal = curDerivVal;
            }
        }
        return maxDerivPos;
        
    }
    
    private double ComplexAbs(double re, double im) {
        return Math.sqrt(Math.pow(re, 2) + Math.pow(im, 2));
    }
    
    private void debugPlot(String title, double[] data) {
        
        if (!doDebug) {
            return;
        }
        
    }

    private void debugPlot(String title, FreqData1d[] data) {
        
        if (!doDebug) {
            return;
        }
        
    }
    
}
