/*
 * Shows a DICOM image without measuring anything and, when the user continues, stores it either as
 * the original DICOM file or as a JPEG stack. analyze() reads the presets, shows a controller
 * whose right pane comes from the subclass's getInfoFxml(), and only when no next action is
 * returned asks getFileType() how to save; a DICOM or JPG type picks the save path, any other
 * value throws. Both controllers switch the viewer into artifact mode in initialize();
 * showResults() only displays the stored result, and exportResult() returns the export id.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.FileType;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AaTaeglTomoQSP22 extends AnalyzerModule {
    
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }
    
    @Override
    protected NextActionShow showResults() throws Exception {
        ControllerShow controller = new ControllerShow(getResult());
        return controller.showAndReturnNextAction();
    }
    
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        // Presets are read before the controller is shown, yet are used only after it closes, to
        // choose the file type.
        Presets presets = getPresetsAndWarnAboutDefaults();
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), getInfoFxml());
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();
        // No next action means the user continued, so the image is saved; any other action is
        // returned without saving.
        if (nextAction == null) {
            FileType fileType = getFileType(presets);
            if (FileType.DICOM.equals(fileType)) {
                saveOriginalDicomResultWithProgress();
            } else if (FileType.JPG.equals(fileType)) {
                saveJpegStackResultWithProgress(getDDO().getDicomImage().getFrames(true));
            } else {
                // A null file type is reported as "NULL" in the message.
                throw new RuntimeException("cannot save image due to unknown file type: "+ (fileType!=null ? fileType : "NULL"));
            }
        }
        return nextAction;
    }
    
    protected abstract String getInfoFxml();
    
    protected abstract FileType getFileType(Presets presets);
    
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) {
        return getExportId(result);
    }
    
    public abstract String getExportId(Result result);
    
    private static abstract class Controller<N> extends BaseController<N> {
        
        Controller(Result result) {
            super(result);
        }
        
        @Override
        protected void initialize() throws IOException {
            enableArtifactMode();
        }
        
    }
    
    private static class ControllerAnalyze extends Controller<NextActionAnalyze> {
        
        private final String infoFxml;
        
        ControllerAnalyze(Result result, String infoFxml) {
            super(result);
            this.infoFxml = infoFxml;
        }
        
        @Override
        protected void customize() throws IOException {
            initNextActionAnalyze(this);
            // The right pane is chosen by the subclass, so each concrete module shows its own info
            // pane during analysis.
            setRightNode(infoFxml);
        }
        
    }
    
    private static class ControllerShow extends Controller<NextActionShow> {
        
        ControllerShow(Result result) {
            super(result);
        }
        
        @Override
        protected void customize() throws IOException {
            initNextActionShow(this);
        }
        
    }
    
}
