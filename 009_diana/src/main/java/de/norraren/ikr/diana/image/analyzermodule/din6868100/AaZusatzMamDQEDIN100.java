/*
 * Provides shared helpers for the DQE analyzer variants. The nested controller base adds a button
 * that shows a conversion function on a background thread. The nested data helper checks the
 * stored result format version, writes and reads frequency curves as two-column CSV result files,
 * reads a square pixel size and derives the Nyquist frequency from it. At module level, the code
 * picks a result by its stored timestamp before showing it, rejects landscape images, accepts
 * every DICOM object and sets a yearly interval.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generische Methoden, die bei verschiedenen Bildtests gebraucht werden.
 */
public abstract class AaZusatzMamDQEDIN100 extends AnalyzerModule
{
    /**
     * Base controller (analyzer logic) used by all variants of this module.
     */
    protected abstract static class DQEBaseController<N> extends AnalyzerModule.BaseController<N>
    {
        /**
         * Used only to report failures from the background display thread; the module-level checks
         * use the outer logger.
         */
        private static final Logger LOG = Logger.getLogger(DQEBaseController.class.getName());

        protected DQEBaseController(Result result)
        {
            super(result);
        }

        /**
         * The final parameter is captured by the tool and only used when the button is executed,
         * so the conversion function must stay valid for as long as the tool exists. The button is
         * placed at the top of the main tool area.
         */
        protected void addToolShowKonvfkt(final Konvfkt konvfkt)
        {
            // add tool to display conversion function
            addTool(new ImageToolCommandBase<DQEBaseController<?>>(
                /* command id */ "_SHOW_KONVFKT_",
                /* controller */ this)
            {
                @Override
                public void execute()
                {
                    // Showing runs on a new thread so that execute() returns at once. Any
                    // exception from building or showing the view is logged as a warning rather
                    // than propagated, since nothing waits on this thread.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                KonvfktGui.ControllerShow konvfktController =
                                    new KonvfktGui.ControllerShow(konvfkt);
                                
                                konvfktController.show();
                            }
                            catch (Exception ex)
                            {
                                LOG.log(Level.WARNING, "failed to display conversion function", ex);
                            }
                        }
                    }.start();
                }
            }.asButton(
                /* long caption */ "Konversionsfunktion anzeigen",
                /* short caption */ null,
                /* icon */ null), ImageToolPosition.Main.TOP);
        }
    }
    
    /**
     * Contains data and logic shared by all variants of Rfs.
     */
    abstract static class DQEData
    {
        /**
         * Checks if the format version of the result data is supported.
         */
        protected static void assureValidResultVersion(Result result, int... validResultVersions) throws DQEException, IOException
        {
            // An IOException from loading the result data propagates to the caller unchanged.
            int actualRfsVersion = AnalyzerModule.loadDataResult(result).getAsInt("ResultVersion");
            
            // If no valid versions are passed, the loop never returns and the method always
            // throws.
            for (int v: validResultVersions)
            {
                if (actualRfsVersion == v) return;
            }
            
            throw new DQEException("Format des Ergebnisdatensatzes in " + result.getResultDir() + " wird durch diese Version des Analysemoduls nicht unterst\u00fctzt (Format des Datensatzes: Version " + actualRfsVersion + ").");
        }
        
        /**
         * Calculates the Nyquist frequency from the physical pixel size.<br>
         * If pixelSize is not finite, NaN is returned.
         */
        protected double calcNyqFreq(double pixelSize)
        {
            // Infinite or NaN input gives NaN. A pixel size of 0.05 gives 1/(2*0.05) = 10 in the
            // inverse of the pixel size unit. A zero pixel size is finite and yields Infinity.
            if (!Double.isFinite(pixelSize)) return Double.NaN;
            
            // both horizontal and vertical nyquist frequency
            return 1/2. * (1/pixelSize);
        }
        
        
        /**
         * Writes one row per entry, in list order, to the result file named by resultId with kind
         * "data". The columns are "f" and resultId, which is the layout readFreqData expects. An
         * empty list adds no rows.
         */
        protected void saveFreqResult(List<FreqData1d> data, Result result, final String resultId) throws IOException
        {
            final CsvDataStructure csv = new CsvDataStructure();
            csv.setColumnnames("f", resultId);
            
            for (final FreqData1d data1: data)
            {
                csv.addRow(data1.f, data1.d);
            }
            
            Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            // Storing reports failure only through its return value, which is turned into an
            // IOException below.
            final boolean success = csv.storeAsCSV(resultFile);

            
            if (!success) throw new IOException("failed to store data in " + resultFile);
        }
        
        /**
         * Reads column 0 as the frequency and column 1 as the value of each row. A missing file or
         * an unparsable number ends in a DQEException, and the parse error's cause is not
         * attached.
         */
        protected List<FreqData1d> readFreqData(Result result, final String resultId) throws DQEException, IOException
        {
            final ArrayList<FreqData1d> freqData = new ArrayList<>();
            final Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            
            if (resultFile.exists())
            {
                final CsvDataStructure csv = new CsvDataStructure();
                csv.loadFromCSV(resultFile);
                ArrayList<String[]> csvData = csv.getRows();
                
                for (int j = 0; j < csvData.size(); j++)
                {
                    String freq = csvData.get(j)[0];
                    String data = csvData.get(j)[1];
                    
                    try
                    {
                        // Double.valueOf also accepts "NaN" and "Infinity", so such entries are
                        // read without error.
                        freqData.add(new FreqData1d(Double.valueOf(freq), Double.valueOf(data)));
                    }
                    catch (final NumberFormatException ex)
                    {
                        throw new DQEException("Fehler beim Einlesen von " + resultFile.getPath() + ": ung\u00fcltiges Zahlenformat.");
                    }
                }

                return freqData;
            }

            throw new DQEException("Ergebnisdatei " + resultFile.getPath() + " existiert nicht.");
        }
        
        /**
         * The slice is 1-based and is shifted to the 0-based index the spacing lookup takes. For
         * example, slice 1 reads index 0.
         */
        protected double readPixelSize(final DicomImageSize imageSize, int slice) throws DQEException
        {
            double pixelWidth, pixelHeight;
            try
            {
                pixelWidth = imageSize.getPixelSpacingX(slice - 1);
                pixelHeight = imageSize.getPixelSpacingY(slice - 1);
            }
            catch (DicomImageSize.ValueException ex)
            {
                throw new DQEException("Kann Pixelgr\u00f6\u00dfe nicht ermitteln: " + ex.getMessage());
            }

            // The comparison is exact with no tolerance, so 0.05 and 0.0500001 are rejected. The
            // returned width then serves as the single pixel size, for example for calcNyqFreq.
            if (pixelWidth != pixelHeight) throw new DQEException("Pixel m\u00fcssen quadratisch sein.");
            return pixelWidth;
        }
    }
    
    /**
     * Logs duplicate and unreadable results during timestamp lookup.
     */
    private static final Logger LOG = Logger.getLogger(AaZusatzMamDQEDIN100.class.getName());

    /**
     * Gets the result with matching timestamp.
     * Returns null if no or multiple results were found.
     */
    public static Result filterResultsForTimestamp(long requestedTimestamp, Result... results)
    {
        // Stays null if the array is empty or nothing matches. Results whose data cannot be read
        // are logged and skipped, so they never count as a match. On a second match the method
        // returns null at once without checking the remaining results.
        Result match = null;
        
        for (Result result: results)
        {
            try
            {
                long realTimestamp = loadDataResult(result).getAsLong("ResultTimestamp");
                
                if (realTimestamp != requestedTimestamp) continue;
                
                if (match == null)
                {
                    match = result;
                }
                else
                {
                    LOG.log(Level.WARNING, "found multiple results with timestamp {0}: [{1}] and [{2}]",
                        new Object[]{requestedTimestamp, match.getResultDir(), result.getResultDir()});
                    
                    // multiple results with matching timestamp!
                    return null;
                }
            }
            catch (IOException | RuntimeException ex)
            {
                LOG.log(Level.WARNING, "error while checking result timestamp", ex);
            }
        }
        
        return match;
    }
    
    
    @Override
    public boolean isSuitableFor(DicomDataObject ddo)
    {
        // Every DICOM object is accepted.
        return true;
    }

    @Override
    public AnalysisInterval getInterval()
    {
        // Analyses of this module are scheduled once a year.
        return AnalysisInterval.Yearly;
    }

    public NextActionShow startShowResults(Result result, long requestedTimestamp)
    {
        // With one result passed, this is non-null only if its stored timestamp equals the
        // requested one.
        final Result actualResult = filterResultsForTimestamp(requestedTimestamp, result);
        
        if (actualResult == null)
        {
            Dialogs.showError("Fehler", "Ergebnisdatensatz hat falschen Zeitstempel.");
            return null;
        }
        
        // Delegates with the original argument, which is the same object as actualResult when it
        // matched.
        return startShowResults(result);
    }
    
    protected void assureValidImg(final DicomImage img) throws DQEException
    {
        // Only width greater than height is rejected, so square images pass. For example,
        // 3000x4000 passes and 4000x3000 throws.
        if (img.getImageSize().getPixelCountX() > img.getImageSize().getPixelCountY())
        {
            throw new DQEException("Bild muss im Hochformat vorliegen.");
        }
    }
}
