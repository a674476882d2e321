/*
 * Saves the frames of a single-slice image as a JPEG result and, by default, shows a window from
 * which the next action is taken. analyze writes the JPEG before any window opens. showResults and
 * the analyze path each get a controller from a static factory, and the two controllers differ
 * only in how next-action handling is wired. Export adds nothing to the sheet and only returns the
 * subclass's export id.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.util.ArrayList;

public abstract class AaJpeg extends AnalyzerModule {

    /**
     * initialize is empty because there is no overlay or data to show. Each factory returns an
     * anonymous subclass whose customize wires either analyze or show next actions.
     */
    private static abstract class Controller<N> extends BaseController<N> {

        Controller(final Result result) {
            super(result);
        }

        public static Controller<NextActionAnalyze> getAnalyzeController(final Result result) {
            return new Controller<NextActionAnalyze>(result) {

                @Override
                protected void customize() {
                    initNextActionAnalyze(this);
                }

            };
        }

        public static Controller<NextActionShow> getShowController(final Result result) {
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
    public ArrayList<String> getPossibleResultIds() {
        final ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    @Override
    public boolean isSuitableFor(final DicomDataObject ddo) {
        return (ddo.getDicomImage().getImageSize().getSliceCount() == 1);
    }

    @Override
    protected NextActionShow showResults() throws Exception {
        return Controller.getShowController(getResult()).showAndReturnNextAction();
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception {
        // The JPEG is saved before the window opens, so it is stored even when no window is shown.
        // When showAnalyzeWindow is false, the method returns null.
        this.saveJpegResult(this.getDDO().getDicomImage().getFrames());
        return showAnalyzeWindow() ? Controller.getAnalyzeController(getResult()).showAndReturnNextAction() : null;
    }

    /**
     * Returning false skips the analyze window; this non-final method lets subclasses choose that.
     */
    protected boolean showAnalyzeWindow() {
        return true;
    }

    @Override
    public String exportResult(final Result result, final ExcelWorkbook.Sheet sheet) {
        return getExportId(result);
    }

    public abstract String getExportId(final Result result);
}
