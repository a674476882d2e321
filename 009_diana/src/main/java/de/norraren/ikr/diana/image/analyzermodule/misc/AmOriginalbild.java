/*
 * Provides an analyzer that takes no measurement and stores the original DICOM as its result.
 * Analysis and display each build a controller through one of two factories. The two differ only
 * in which next-action controls customize() installs. analyze() saves the original with progress
 * only when the controller returns no next action. Export writes nothing to the sheet and reports
 * a fixed marker.
 */
package de.norraren.ikr.diana.image.analyzermodule.misc;

import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.ArrayList;

public class AmOriginalbild extends AnalyzerModule {

    /**
     * The controller's initialize() is empty, so its view holds only the next-action controls that
     * customize() adds.
     */
    private static abstract class Controller<N> extends BaseController<N> {
        Controller(Result result) {
            super(result);
        }

        /**
         * Builds the analysis variant, whose customize() installs the controls that end an
         * analysis with a NextActionAnalyze.
         */
        public static Controller<NextActionAnalyze> getAnalyzeController(Result result) throws IOException {
            return new Controller<NextActionAnalyze>(result) {
                @Override
                protected void customize() {
                    initNextActionAnalyze(this);
                }
            };
        }

        /**
         * Builds the display variant, whose customize() installs the controls that return a
         * NextActionShow for an existing result.
         */
        public static Controller<NextActionShow> getShowController(Result result) throws IOException {
            return new Controller<NextActionShow>(result) {
                @Override
                protected void customize() {
                    initNextActionShow(this);
                }
            };
        }

        @Override
        protected void initialize() {

        }
    }

    @Override
    public String getAnalyzerID() {
        return "am_originalbild";
    }

    @Override
    public String getAnalyzerName() {
        return "Originalbild";
    }

    @Override
    public AnalysisInterval getInterval() {
        return null;
    }

    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        // Accepts every DICOM object, whereas the PAS measurement modules require a single slice.
        return true;
    }

    @Override
    protected NextActionShow showResults() throws Exception {
        return Controller.getShowController(getResult()).showAndReturnNextAction();
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception {
        NextActionAnalyze nextAction = Controller.getAnalyzeController(getResult()).showAndReturnNextAction();
        // A null next action counts as completion, so the original DICOM is stored only then; any
        // other action is passed back without saving.
        if (nextAction == null) {
            saveOriginalDicomResultWithProgress();
        }
        return nextAction;
    }

    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) {
        // Adds no rows to the sheet and returns the fixed id ORIGINAL.
        return "ORIGINAL";
    }

}
