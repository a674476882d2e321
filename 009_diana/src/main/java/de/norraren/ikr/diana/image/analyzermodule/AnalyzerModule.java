package de.norraren.ikr.diana.image.analyzermodule;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.elements.GeometricRoi;
import de.norraren.ikr.base.gui.elements.ProgressBarDialog;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.base.util.GeometryRO;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.config.ConfigProperties;
import de.norraren.ikr.base.util.image.ImageUtils;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.DQEException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Base class of all analyzer modules.
 *
 * <p>
 * A module analyzes one DICOM image ({@link #startAnalyze}) and stores the outcome as a {@link Result}, or shows a
 * stored result again ({@link #startShowResults}). The modules are registered in {@link AnalyzerModuleRegistry}; the
 * static methods of this class look them up by ID or display name and hand out a new instance on each call, because
 * modules keep the state of one run in their fields.
 *
 * <p>
 * The static helpers store and load the files shared by many modules: ROIs ("roi" → CSV), data ("data" → CSV) and
 * images ("jpeg", "jpegstack", "dicom").
 */
public abstract class AnalyzerModule {

	private static final Logger LOG = Logger.getLogger(AnalyzerModule.class.getName());
	private static final DianaIconFactory ICON_FACTORY = DianaIconFactory.getInstance();

	/** Written in a ROI CSV row instead of the coordinates of a missing ROI. */
	private static final String ROI_NULL = "NULL";
	/** Prefix of the user property keys holding ROIs saved with {@link #saveRoi}. */
	private static final String ROI_PROPERTY_PREFIX = "analyzerModuleRoi.";

	/** One instance per registered class, used for lookups only. */
	private static List<AnalyzerModule> registeredModules;

	private DicomDataObject ddo;
	private Result result;

	// Description of the module

	public abstract String getAnalyzerID();

	public abstract String getAnalyzerName();

	/**
	 * Returns the interval of the quality check, or {@code null} if the module belongs to none.
	 */
	public abstract AnalysisInterval getInterval();

	/**
	 * Returns the result IDs of all files the module may write; only those files are part of a result.
	 */
	public abstract ArrayList<String> getPossibleResultIds();

	public abstract boolean isSuitableFor(DicomDataObject ddo);

	/**
	 * Performs the analysis of {@link #getDDO()} into {@link #getResult()}.
	 *
	 * @return {@code null} if the result is complete and is to be kept, else how to go on.
	 */
	protected abstract NextActionAnalyze analyze() throws Exception;

	/**
	 * Shows {@link #getResult()}.
	 *
	 * @return {@code null} or the neighbour to show next.
	 */
	protected abstract NextActionShow showResults() throws Exception;

	/**
	 * Writes the values of a result to a sheet.
	 *
	 * @return The export ID, used as the name of the sheet.
	 */
	public abstract String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws Exception;

	/**
	 * Whether results carry a tag that distinguishes them, e.g. a phantom thickness.
	 */
	public boolean hasResultTag() {
		return false;
	}

	/**
	 * Returns the tag of a result, readable for humans or as stored name.
	 */
	public String getResultTag(Result result, boolean humanReadable) throws Exception {
		return null;
	}

	@Override
	public String toString() {
		return getAnalyzerName();
	}

	// Running the module

	/**
	 * Analyzes the image of a data object: creates a new result, lets the module analyze it and finishes the result
	 * if the module returned {@code null}. Only a finished result is set to the data object; anything else is removed.
	 *
	 * @param ddo    The image to analyze.
	 * @param mid    The device (MID) the image belongs to.
	 * @param format The format chosen by the user.
	 * @return {@code null} on success, else how to go on; {@link NextActionAnalyze#ABORT_THIS} after an error.
	 */
	public NextActionAnalyze startAnalyze(DicomDataObject ddo, String mid, String format) {
		this.ddo = ddo;
		this.result = Result.createNewResultForImageInAnalyzer(ddo.getDicomImage());
		NextActionAnalyze nextAction = NextActionAnalyze.ABORT_THIS;
		try {
			result.createResultDir();
			result.writeStdData(ddo, mid, format, this);
			result.writeDicomHeader(ddo.getDicomImage().getAttributes());
			nextAction = analyze();
			if (nextAction == null) {
				result.finish();
			}
		} catch (CancellationException ex) {
			LOG.log(Level.INFO, "Analysis of {0} with {1} cancelled by the user.", new Object[]{ddo.getDicomImage(), getAnalyzerID()});
			nextAction = NextActionAnalyze.ABORT_THIS;
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Analysis of " + ddo.getDicomImage() + " with " + getAnalyzerID() + " failed.", ex);
			Dialogs.showError("Fehler bei der Analyse", "Das Bild " + ddo.getDicomImage().getDicomObjectTitle(true) + " konnte nicht mit dem Analysemodul \"" + getAnalyzerName() + "\" analysiert werden."
					+ (ex instanceof DQEException ? "\n\n" + ex.getMessage() : ""), ex);
			nextAction = NextActionAnalyze.ABORT_THIS;
		}
		if (nextAction == null && result.isFinished()) {
			ddo.setResult(result);
		} else {
			result.deleteAllFiles();
			if (nextAction == null) {
				nextAction = NextActionAnalyze.ABORT_THIS;
			}
		}
		return nextAction;
	}

	/**
	 * Shows a stored result.
	 *
	 * @return {@code null} or the neighbour to show next; {@code null} after an error.
	 */
	public NextActionShow startShowResults(Result result) {
		this.ddo = null;
		this.result = result;
		try {
			return showResults();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Showing result " + result + " with " + getAnalyzerID() + " failed.", ex);
			Dialogs.showError("Fehler bei der Anzeige", "Das Ergebnis konnte nicht angezeigt werden.", ex);
			return null;
		}
	}

	/**
	 * The data object being analyzed; {@code null} while a result is shown.
	 */
	protected DicomDataObject getDDO() {
		return ddo;
	}

	/**
	 * The result being created or shown.
	 */
	protected Result getResult() {
		return result;
	}

	/**
	 * Returns the presets of the current device. If they cannot be had, the user is warned and the default presets
	 * are returned.
	 */
	protected Presets getPresetsAndWarnAboutDefaults() {
		try {
			return MammoControlInterfaceFactory.getInstance().getMammoControlInterface().getAnalyzerModulePresets(getResult().getMID());
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "Failed to get analyzer module presets for MID " + getResult().getMID() + ", using defaults.", ex);
			Dialogs.showWarning("Voreinstellungen", "Die Voreinstellungen des Geräts konnten nicht abgerufen werden. Die Analyse verwendet die Standardwerte.", (Window) null);
			return Presets.getDefault();
		}
	}

	// Saving images of the result

	/**
	 * Saves the first frame, as displayed, as JPEG ("std", "jpeg").
	 */
	protected void saveJpegResult(DicomImageFrameset frames) throws IOException {
		saveJpeg(frames, 0, getResult().getResultFile("std", "jpeg"));
	}

	/**
	 * Saves all frames, as displayed, as JPEG stack ("std", "jpegstack", 0..n-1) while showing the progress.
	 */
	protected void saveJpegStackResultWithProgress(DicomImageFrameset frames) throws Exception {
		runWithProgress("Speichere Schichtbilder...", frames.size(),
			i -> saveJpeg(frames, i, getResult().getResultFile("std", "jpegstack", i)));
	}

	/**
	 * Saves the DICOM files of the analyzed image zipped ("std", "dicom" for one file, else "std", "dicom", 0..n-1)
	 * while showing the progress.
	 */
	protected void saveOriginalDicomResultWithProgress() throws Exception {
		final List<File> files = getDDO().getDicomImage().getFiles();
		runWithProgress("Speichere Originalbild...", files.size(), i -> {
			Result.ResultFile resultFile = (files.size() == 1) ? getResult().getResultFile("std", "dicom") : getResult().getResultFile("std", "dicom", i);
			resultFile.makeZip(files.get(i));
		});
	}

	private static void saveJpeg(DicomImageFrameset frames, int index, File file) throws IOException {
		BufferedImage image = ImageUtils.convertImageType(frames.getBufferedImage(index), BufferedImage.TYPE_INT_RGB, Color.BLACK);
		ImageUtils.saveAsJpeg(image, Float.NaN, file, FileSystemHelper.OverwritePolicy.ALWAYS);
	}

	private interface Step {
		void run(int index) throws Exception;
	}

	/**
	 * Runs the steps one after another on the calling thread while a progress dialog is shown. Closing the dialog
	 * cancels the remaining steps with a {@link CancellationException}.
	 */
	private static void runWithProgress(String message, int stepCount, Step step) throws Exception {
		final DoubleProperty progress = new SimpleDoubleProperty(0);
		final AtomicBoolean done = new AtomicBoolean(false);
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		final ProgressBarDialog dialog = FxUtil.uiRunBlocking(() -> {
			ProgressBarDialog progressDialog = new ProgressBarDialog(progress);
			progressDialog.setTitle("Speichern");
			progressDialog.setHeaderText(null);
			progressDialog.setContentText(message);
			progressDialog.setOnHidden(event -> cancelled.set(!done.get()));
			progressDialog.show();
			return progressDialog;
		});
		try {
			for (int i = 0; i < stepCount; i++) {
				if (cancelled.get()) {
					throw new CancellationException("Speichern abgebrochen");
				}
				step.run(i);
				final double value = (i + 1.0) / stepCount;
				Platform.runLater(() -> progress.set(value));
			}
		} finally {
			done.set(true);
			FxUtil.uiRun(() -> dialog.close());
		}
	}

	// ROIs kept between analyses

	/**
	 * Returns the ROI saved under the key with {@link #saveRoi}, or an empty ROI (0, 0, 0, 0) if there is none.
	 */
	protected RectangleRO loadRoi(String key) {
		String value = getUserProperties().getProperty(ROI_PROPERTY_PREFIX + key);
		if (value != null) {
			try {
				RectangleRO roi = parseRoi(value.split(";"));
				if (roi != null) {
					return roi;
				}
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "Ignoring invalid ROI saved under " + key + ": " + value, ex);
			}
		}
		return new RectangleRO(0, 0, 0, 0);
	}

	/**
	 * Saves a ROI under the key in the user settings, for later analyses.
	 */
	protected void saveRoi(String key, RectangleRO roi) {
		ConfigProperties properties = getUserProperties();
		properties.setProperty(ROI_PROPERTY_PREFIX + key, String.join(";", formatRoi(roi)));
		properties.saveProperties();
	}

	private static ConfigProperties getUserProperties() {
		return DIANAConfigFactory.getInstance().getConfig().getUserProperties();
	}

	// Result files shared by the modules

	/**
	 * Loads the data file ("std", "data") of a result.
	 */
	public static CsvDataStructure loadDataResult(Result result) throws IOException {
		return loadDataResult(result, "std");
	}

	/**
	 * Loads the data file (resultId, "data") of a result.
	 */
	public static CsvDataStructure loadDataResult(Result result, String resultId) throws IOException {
		CsvDataStructure csv = new CsvDataStructure();
		csv.loadFromCSV(result.getResultFile(resultId, "data"));
		return csv;
	}

	/**
	 * Whether the result holds a ROI file ("std").
	 */
	public static boolean hasRoiResult(Result result) {
		return result.getResultFile("std", "roi").exists() || result.getResultFile("std", "rois").exists();
	}

	/**
	 * Loads the ROIs ("std") of a result in the order they were saved; missing ROIs are {@code null}.
	 */
	public static List<RectangleRO> loadRoiResult(Result result) throws IOException {
		return loadRoiResult(result, "std");
	}

	/**
	 * Loads the ROIs (resultId) of a result in the order they were saved; missing ROIs are {@code null}. Results
	 * holding an ImageJ ROI set ("rois") instead of a ROI file are read as well.
	 */
	public static List<RectangleRO> loadRoiResult(Result result, String resultId) throws IOException {
		File roiFile = result.getResultFile(resultId, "roi");
		if (!roiFile.exists()) {
			File roiSetFile = result.getResultFile(resultId, "rois");
			if (roiSetFile.exists()) {
				return ImageJRoiReader.read(roiSetFile);
			}
		}
		CsvDataStructure csv = new CsvDataStructure();
		csv.loadFromCSV(roiFile);
		List<RectangleRO> rois = new ArrayList<>();
		for (String[] row : csv.getRows()) {
			rois.add(parseRoi(row));
		}
		return rois;
	}

	public static void saveRoiResult(Result result, RectangleRO... rois) throws IOException {
		saveRoiResult(result, "std", rois);
	}

	public static void saveRoiResult(Result result, List<? extends RectangleRO> rois) throws IOException {
		saveRoiResult(result, "std", rois.toArray(new RectangleRO[0]));
	}

	/**
	 * Saves ROIs (resultId, "roi") of a result; {@code null} elements are kept as missing ROIs.
	 */
	public static void saveRoiResult(Result result, String resultId, RectangleRO... rois) throws IOException {
		CsvDataStructure csv = new CsvDataStructure();
		csv.setColumnnames("x", "y", "width", "height");
		for (RectangleRO roi : rois) {
			csv.addRow(formatRoi(roi));
		}
		File roiFile = result.getResultFile(resultId, "roi");
		if (!csv.storeAsCSV(roiFile)) {
			throw new IOException("failed to store ROIs in " + roiFile);
		}
	}

	private static String[] formatRoi(RectangleRO roi) {
		if (roi == null) {
			return new String[]{ROI_NULL};
		}
		return new String[]{
			Integer.toString(roi.getX()), Integer.toString(roi.getY()),
			Integer.toString(roi.getWidth()), Integer.toString(roi.getHeight())
		};
	}

	private static RectangleRO parseRoi(String[] fields) throws IOException {
		if (fields.length == 1 && ROI_NULL.equals(fields[0])) {
			return null;
		}
		if (fields.length != 4) {
			throw new IOException("invalid ROI: " + String.join(";", fields));
		}
		try {
			return new RectangleRO(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
		} catch (NumberFormatException ex) {
			throw new IOException("invalid ROI: " + String.join(";", fields), ex);
		}
	}

	// Export

	/**
	 * Exports the results to an Excel workbook, one sheet per result, named after the export ID of the module. Each
	 * sheet starts with the identification of the result, followed by the rows of the module.
	 */
	public static void exportResults(List<Result> results, File file) throws Exception {
		ExcelWorkbook workbook = new ExcelWorkbook();
		for (Result result : results) {
			AnalyzerModule analyzer = result.getAnalyzer();
			ExcelWorkbook.Sheet sheet = workbook.createSheet(analyzer.getAnalyzerID());
			sheet.addRow("ANALYZER_ID", analyzer.getAnalyzerID());
			sheet.addRow("ANALYZER_NAME", analyzer.getAnalyzerName());
			sheet.addRow("MID", result.getMID());
			sheet.addRow("FORMAT", result.getFormat());
			sheet.addRow("IMAGE_UID", result.getImageUID());
			sheet.addRow("IMAGE_DATETIME", String.valueOf(result.getImageDateTime()));
			sheet.addRow("ANALYSIS_TIMESTAMP", String.valueOf(result.getTimestamp()));
			if (analyzer.hasResultTag()) {
				sheet.addRow("RESULT_TAG", analyzer.getResultTag(result, false));
			}
			sheet.addRow();
			sheet.setName(analyzer.exportResult(result, sheet));
		}
		workbook.saveTo(file);
	}

	// Registry

	private static synchronized List<AnalyzerModule> getRegisteredModules() {
		if (registeredModules == null) {
			List<AnalyzerModule> modules = new ArrayList<>();
			for (Class<?> analyzerClass : AnalyzerModuleRegistry.analyzerClasses) {
				modules.add(newInstance(analyzerClass));
			}
			registeredModules = modules;
		}
		return registeredModules;
	}

	private static AnalyzerModule newInstance(Class<?> analyzerClass) {
		try {
			return (AnalyzerModule) analyzerClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException ex) {
			throw new IllegalStateException("Cannot create analyzer module " + analyzerClass.getName(), ex);
		}
	}

	private static int indexOfName(String name) {
		List<AnalyzerModule> modules = getRegisteredModules();
		for (int i = 0; i < modules.size(); i++) {
			if (modules.get(i).getAnalyzerName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new instance of every registered module, in the order of the registry.
	 */
	public static List<AnalyzerModule> getAnalyzers() {
		List<AnalyzerModule> analyzers = new ArrayList<>();
		for (AnalyzerModule module : getRegisteredModules()) {
			analyzers.add(newInstance(module.getClass()));
		}
		return analyzers;
	}

	/**
	 * Returns a new instance of the module with the ID, or {@code null} if there is none.
	 */
	public static AnalyzerModule getAnalyzerById(String id) {
		for (AnalyzerModule module : getRegisteredModules()) {
			if (module.getAnalyzerID().equals(id)) {
				return newInstance(module.getClass());
			}
		}
		return null;
	}

	/**
	 * Returns a new instance of the module with the display name, or {@code null} if there is none.
	 */
	public static AnalyzerModule getAnalyzerByName(String name) {
		int index = indexOfName(name);
		return (index >= 0) ? newInstance(getRegisteredModules().get(index).getClass()) : null;
	}

	/**
	 * Returns new instances of the modules of an interval; with onlyActive, only those active in the configuration.
	 */
	public static List<AnalyzerModule> getAnalyzersByInterval(AnalysisInterval interval, boolean onlyActive) {
		List<AnalyzerModule> analyzers = new ArrayList<>();
		for (AnalyzerModule module : getAnalyzers()) {
			if (module.getInterval() == interval && (!onlyActive || DIANAConfigFactory.getInstance().getConfig().isActiveAnalyzerModule(module))) {
				analyzers.add(module);
			}
		}
		return analyzers;
	}

	/**
	 * Returns the intervals at least one module belongs to, in the order of the registry.
	 */
	public static Collection<AnalysisInterval> getIntervalsWithAnalyzerModule() {
		Collection<AnalysisInterval> intervals = new LinkedHashSet<>();
		for (AnalyzerModule module : getRegisteredModules()) {
			if (module.getInterval() != null) {
				intervals.add(module.getInterval());
			}
		}
		return intervals;
	}

	/**
	 * Returns the names of the modules that must be analyzed together with the named one, or {@code null} if there are
	 * none.
	 */
	public static String[] getDependenciesByName(String name) {
		int index = indexOfName(name);
		for (int[] group : AnalyzerModuleRegistry.analyzerDependencies) {
			if (Arrays.stream(group).anyMatch(member -> member == index)) {
				return Arrays.stream(group).filter(member -> member != index)
					.mapToObj(member -> getRegisteredModules().get(member).getAnalyzerName())
					.toArray(String[]::new);
			}
		}
		return null;
	}

	/**
	 * Returns the priority of the named module (lower runs first); unknown names come last.
	 */
	public static int getPriorityByName(String name) {
		int index = indexOfName(name);
		return (index >= 0) ? AnalyzerModuleRegistry.analyzerPriorities[index] : Integer.MAX_VALUE;
	}

	/**
	 * Base class of the controllers of the module windows: an image window showing the result (during an analysis
	 * the analyzed image) with the controls of the module.
	 *
	 * <p>
	 * The window is set up by {@link #initialize} and {@link #customize} once it is on its stage.
	 *
	 * @param <N> The type of next action.
	 */
	public static abstract class BaseController<N> extends FXMLImageController<N> {

		private final Result result;

		public BaseController(Result result) {
			super(result);
			this.result = result;
		}

		/**
		 * Called by {@link #init}; sets up the view.
		 */
		protected abstract void initialize() throws Exception;

		/**
		 * Called by {@link #init} after {@link #initialize}; adds the controls for going on.
		 */
		protected abstract void customize() throws Exception;

		/**
		 * Called when the window has been shown.
		 */
		protected void onWindowShown(WindowEvent event) {
		}

		@Override
		public void init(Stage stage, Config config, GuiManager guiManager) {
			super.init(stage, config, guiManager);
			try {
				initialize();
				customize();
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> onWindowShown(event));
		}

		public Result getResult() {
			return result;
		}

		/**
		 * Opens the window and blocks until it is closed. Must not be called on the FX thread.
		 */
		public void show() throws Exception {
			FxUtil.uiRunBlocking(() -> {
				DianaGuiManagerFactory.getInstance().getGuiManager().openAnalyzerModule(this);
				return null;
			});
		}

		/**
		 * Calls {@link #show} and returns the next action chosen in the window.
		 */
		public N showAndReturnNextAction() throws Exception {
			show();
			return getNextAction();
		}

		/**
		 * Shows the displayed frames windowed from their pixel values instead of the window of the DICOM header, which
		 * makes artifacts in homogeneous images visible.
		 */
		protected void enableArtifactMode() {
			ObservableList<?> frameset = getFramesetView().getFrameset();
			if (frameset instanceof DicomImageFrameset) {
				DicomImageFrameset dicomFrameset = (DicomImageFrameset) frameset;
				dicomFrameset.setIgnoreDicomHeaderForAutoWindow(true);
				dicomFrameset.activateAutoWindow();
			}
		}

		/**
		 * Adds a button that resets the ROI to its current geometry.
		 */
		protected void addToolRoiReset(RectangleRoi roi) {
			addToolRoiReset(roi, roi.getGeometry());
		}

		/**
		 * Adds a button that resets the ROI to the geometry.
		 */
		protected <G extends GeometryRO> void addToolRoiReset(GeometricRoi<G> roi, G geometry) {
			addTool(new ImageToolFactory(this).roiReset(roi, geometry).asButton(
				"ROI zurücksetzen",
				ICON_FACTORY.getFxCombinedNode(FontAwesome.OBJECT_UNGROUP, FontAwesome.UNDO),
				null
			), ImageToolPosition.Main.BOTTOM, 0);
		}

		/**
		 * Adds the buttons to continue and to abort the analysis. Continue is always enabled.
		 */
		public static void initNextActionAnalyze(BaseController<NextActionAnalyze> controller) {
			initNextActionAnalyze(controller, null, null);
		}

		/**
		 * Adds the buttons to continue (default button) and to abort (cancel button) the analysis. Continue closes the
		 * window without next action; abort and closing the window ask whether to abort this or all analyses.
		 *
		 * @param controller     The controller of the window; must be on its stage.
		 * @param enableContinue Enables the continue button, or {@code null} to keep it always enabled.
		 * @param onContinue     Called when the user continues; the window is closed only if it returns {@code true}.
		 *                       {@code null} always closes it.
		 */
		public static void initNextActionAnalyze(BaseController<NextActionAnalyze> controller, ObservableBooleanValue enableContinue, BooleanSupplier onContinue) {
			controller.addTool(new ImageToolCommandBase<BaseController<NextActionAnalyze>>("__CONTINUE__", controller) {
				{
					if (enableContinue != null) {
						disableProperty().bind(Bindings.not(enableContinue));
					}
				}

				@Override
				public void execute() {
					if ((enableContinue == null || enableContinue.get()) && (onContinue == null || onContinue.getAsBoolean())) {
						FxUtil.uiRun(() -> controller.getWindow().hide());
					}
				}
			}.asDefaultButton("Fortfahren", ICON_FACTORY.getFxIconNode(FontAwesome.ANGLE_DOUBLE_RIGHT), "Analyse fortsetzen"), ImageToolPosition.Main.BOTTOM);

			controller.addTool(new ImageToolCommandBase<BaseController<NextActionAnalyze>>("__ABORT__", controller) {
				@Override
				public void execute() {
					FxUtil.uiRun(() -> controller.getWindow().fireEvent(new WindowEvent(controller.getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST)));
				}
			}.asCancelButton("Abbrechen", ICON_FACTORY.getFxIconNode(FontAwesome.TIMES), "Analyse abbrechen"), ImageToolPosition.Main.BOTTOM);

			// Closing the window (abort button or window control) asks how to go on; consuming
			// the event keeps the window open.
			controller.getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
				NextActionAnalyze nextAction = askForAbort();
				if (nextAction != null) {
					controller.setNextAction(nextAction);
				} else {
					event.consume();
				}
			});
		}

		/**
		 * The order of the choices must match the switch; "do not abort" gives {@code null}.
		 */
		private static NextActionAnalyze askForAbort() {
			ButtonType[] choices = new ButtonType[]{
				new ButtonType("Nicht abbrechen"),
				new ButtonType("Alle Analysen abbrechen"),
				new ButtonType("Aktuelle Analyse abbrechen"),
			};
			int decision = Dialogs.askForDecision("Abbruch der Analyse", "Möchten Sie nur die aktuelle Analyse oder auch alle folgenden Analysen abbrechen?", null, choices, null);
			switch (decision) {
				case 1: return NextActionAnalyze.ABORT_ALL;
				case 2: return NextActionAnalyze.ABORT_THIS;
				default: return null;
			}
		}
	}
}
