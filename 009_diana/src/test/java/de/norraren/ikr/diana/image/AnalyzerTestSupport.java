package de.norraren.ikr.diana.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Synthetic DICOM images, a headless JavaFX toolkit that confirms every module window, and the
 * export of results read back from the workbook.
 */
final class AnalyzerTestSupport {

	/** Pixel value of frame z at (x, y). */
	interface PixelFunction {
		int value(int z, int x, int y);
	}

	private static final String MG_FOR_PRESENTATION = "1.2.840.10008.5.1.4.1.1.1.2";
	private static final String BREAST_TOMOSYNTHESIS = "1.2.840.10008.5.1.4.1.1.13.1.3";
	private static final String UID_ROOT = "1.2.826.0.1.3680043.10.777.";
	private static final AtomicInteger UID_COUNTER = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	private static File workDir;
	private static final Set<Window> seenWindows = new HashSet<>();
	/** Called on the FX thread for each shown window before its default button is pressed (every 150 ms). */
	static volatile Consumer<Stage> windowHook;
	/** Titles and texts of the windows seen, for failure messages. */
	static final List<String> windowLog = new ArrayList<>();

	private AnalyzerTestSupport() {
	}

	/**
	 * Program directory in a temporary folder, headless JavaFX, and a poller that presses the
	 * enabled default button of every module window (Fortfahren / OK).
	 */
	static synchronized void init() throws IOException {
		if (workDir != null) {
			return;
		}
		workDir = Files.createTempDirectory("h7-analyzer").toFile();
		assertTrue(DIANAConfigFactory.getInstance().getConfig().setProgramDirectory(new File(workDir, "program")));
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// started by another test class
		}
		Platform.setImplicitExit(false);
		Thread poller = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException ex) {
					return;
				}
				Platform.runLater(AnalyzerTestSupport::confirmWindows);
			}
		}, "confirm module windows");
		poller.setDaemon(true);
		poller.start();
	}

	private static void confirmWindows() {
		for (Window window : new ArrayList<>(Window.getWindows())) {
			if (!(window instanceof Stage) || !window.isShowing() || window.getScene() == null) {
				continue;
			}
			Stage stage = (Stage) window;
			if (seenWindows.add(stage)) {
				windowLog.add(stage.getTitle() + ": " + texts(stage.getScene().getRoot()));
				continue;
			}
			if (windowHook != null) {
				windowHook.accept(stage);
			}
			for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
				if (node instanceof Button && ((Button) node).isDefaultButton() && !node.isDisabled() && node.isVisible()) {
					((Button) node).fire();
					break;
				}
			}
		}
	}

	private static String texts(Node root) {
		List<String> texts = new ArrayList<>();
		for (Node node : root.lookupAll(".label")) {
			if (node instanceof javafx.scene.control.Labeled) {
				texts.add(((javafx.scene.control.Labeled) node).getText());
			}
		}
		return texts.toString();
	}

	/** Runs the code on the FX thread and returns its value. */
	static <T> T onFx(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static File workDir() {
		return workDir;
	}

	/** The image view of a module window, or null for other windows. */
	static FramesetView<?> framesetView(Stage stage) {
		Node node = stage.getScene().getRoot().lookup("#framesetViewImage");
		return (node instanceof FramesetView) ? (FramesetView<?>) node : null;
	}

	private static boolean shown(Node node) {
		for (Node n = node; n != null; n = n.getParent()) {
			if (!n.isVisible()) {
				return false;
			}
		}
		return true;
	}

	/** Selects the toggle with the fx:id if it is shown and nothing of its group is selected yet. */
	static void select(Stage stage, String fxId) {
		Node node = stage.getScene().getRoot().lookup(fxId);
		if (node instanceof ToggleButton && shown(node) && ((ToggleButton) node).getToggleGroup().getSelectedToggle() == null) {
			((ToggleButton) node).setSelected(true);
		}
	}

	/** Enters the number into the text field with the fx:id if it is shown and editable. */
	@SuppressWarnings("unchecked")
	static void enter(Stage stage, String fxId, double value) {
		Node node = stage.getScene().getRoot().lookup(fxId);
		if (node instanceof TextField && shown(node) && ((TextField) node).isEditable()) {
			((TextFormatter<Double>) ((TextField) node).getTextFormatter()).setValue(value);
		}
	}

	/** Chooses the item in the combo box with the fx:id if nothing (or the empty item) is chosen yet. */
	@SuppressWarnings("unchecked")
	static void choose(Stage stage, String fxId, Object item) {
		Node node = stage.getScene().getRoot().lookup(fxId);
		if (node instanceof ComboBox && String.valueOf(((ComboBox<?>) node).getValue()).matches("|null")) {
			((ComboBox<Object>) node).getSelectionModel().select(item);
		}
	}

	/**
	 * Writes a 16 bit MONOCHROME2 image: a plain mammogram for one frame, a tomosynthesis image
	 * with slice thickness 1 mm otherwise.
	 */
	static DicomDataObject image(String name, int columns, int rows, int frames, double spacingMM, String acquisitionTime, PixelFunction pixels) throws IOException {
		String uid = UID_ROOT + UID_COUNTER.incrementAndGet();
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, frames > 1 ? BREAST_TOMOSYNTHESIS : MG_FOR_PRESENTATION);
		a.setString(Tag.SOPInstanceUID, VR.UI, uid);
		a.setString(Tag.StudyInstanceUID, VR.UI, uid + ".1");
		a.setString(Tag.SeriesInstanceUID, VR.UI, uid + ".2");
		a.setString(Tag.Modality, VR.CS, "MG");
		a.setString(Tag.PatientID, VR.LO, "PHANTOM");
		a.setString(Tag.PatientName, VR.PN, "Phantom^" + name);
		a.setString(Tag.StudyDate, VR.DA, "20260105");
		a.setString(Tag.AcquisitionDate, VR.DA, "20260105");
		a.setString(Tag.AcquisitionTime, VR.TM, acquisitionTime);
		a.setString(Tag.InstanceNumber, VR.IS, "1");
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.Rows, VR.US, rows);
		a.setInt(Tag.Columns, VR.US, columns);
		a.setInt(Tag.BitsAllocated, VR.US, 16);
		a.setInt(Tag.BitsStored, VR.US, 16);
		a.setInt(Tag.HighBit, VR.US, 15);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		if (frames > 1) {
			a.setString(Tag.NumberOfFrames, VR.IS, Integer.toString(frames));
			Attributes measures = new Attributes();
			measures.setDouble(Tag.PixelSpacing, VR.DS, spacingMM, spacingMM);
			measures.setDouble(Tag.SliceThickness, VR.DS, 1.0);
			Attributes shared = new Attributes();
			shared.newSequence(Tag.PixelMeasuresSequence, 1).add(measures);
			Sequence sharedGroups = a.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
			sharedGroups.add(shared);
		} else {
			a.setDouble(Tag.ImagerPixelSpacing, VR.DS, spacingMM, spacingMM);
		}
		byte[] data = new byte[columns * rows * frames * 2];
		int i = 0;
		for (int z = 0; z < frames; z++) {
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					int v = pixels.value(z, x, y);
					data[i++] = (byte) v;
					data[i++] = (byte) (v >> 8);
				}
			}
		}
		a.setBytes(Tag.PixelData, VR.OW, data);
		File file = new File(new File(workDir, "images"), name + "-" + uid + ".dcm");
		file.getParentFile().mkdirs();
		try (DicomOutputStream dos = new DicomOutputStream(file)) {
			dos.writeDataset(a.createFileMetaInformation("1.2.840.10008.1.2.1"), a);
		}
		return new DicomDataObject(new DicomImage(file), null);
	}

	/**
	 * 11 slices of 1400 x 1400 px, 1000 with noise σ 3: 1 mm spheres (radius 5 px) on a 3 x 3
	 * grid of 55 mm from (150, 150), +800 in slice 6 with a Gaussian z-profile of σ 2 slices.
	 */
	static DicomDataObject sphereGrid(String name, String time) throws IOException {
		Random random = new Random(17);
		return image(name, 1400, 1400, 11, 0.1, time, (z, x, y) -> {
			int dx = x - 150 - 550 * Math.round((x - 150) / 550f), dy = y - 150 - 550 * Math.round((y - 150) / 550f);
			return (int) Math.round(1000 + 3 * random.nextGaussian() + (dx * dx + dy * dy <= 25 ? 800 * Math.exp(-(z - 5) * (z - 5) / 8.0) : 0));
		});
	}

	/**
	 * Edge plate of 45 x 42 mm (1000) rotated by 3° in the middle of 800 x 1000 px (3000), noise
	 * σ 5; the edges are a logistic step of scale s = 1.5 / 1.702 px (close to a Gaussian σ 1.5 px).
	 */
	static DicomDataObject edgePlate(String name, String time) throws IOException {
		Random random = new Random(13);
		double c = Math.cos(Math.toRadians(3)), s = Math.sin(Math.toRadians(3));
		return image(name, 800, 1000, 1, 0.1, time, (z, x, y) -> {
			double u = Math.abs((x - 400) * c + (y - 500) * s), v = Math.abs((y - 500) * c - (x - 400) * s);
			double d = (u < 225 && v < 210) ? Math.min(225 - u, 210 - v) : -Math.hypot(Math.max(u - 225, 0), Math.max(v - 210, 0));
			return (int) Math.round(3000 - 2000 / (1 + Math.exp(-1.702 * d / 1.5)) + 5 * random.nextGaussian());
		});
	}

	/** Checkerboard around v: v + d where x + y is even, else v - d. */
	static int checker(int v, int d, int x, int y) {
		return ((x + y) % 2 == 0) ? v + d : v - d;
	}

	/**
	 * Analyzes the image with the module, confirming its windows, and returns the finished
	 * result.
	 */
	static Result analyze(AnalyzerModule module, DicomDataObject ddo) {
		return analyze(module, ddo, "MID-H7");
	}

	/** As {@link #analyze(AnalyzerModule, DicomDataObject)} for the device with the MID. */
	static Result analyze(AnalyzerModule module, DicomDataObject ddo, String mid) {
		windowLog.clear();
		NextActionAnalyze nextAction = module.startAnalyze(ddo, mid, "18x24");
		assertEquals(null, nextAction, () -> module.getAnalyzerID() + " did not finish; windows: " + windowLog);
		Result result = ddo.getResult();
		assertNotNull(result);
		assertTrue(result.isFinished());
		return result;
	}

	/**
	 * Exports the results into a workbook and reads it back: sheet name → key → values of the
	 * row (numbers as Double, text as String, empty cells as null).
	 */
	static Map<String, Map<String, List<Object>>> export(Result... results) throws Exception {
		File file = new File(workDir, "DIANA-Ergebnisse-" + UID_COUNTER.incrementAndGet() + ".xlsx");
		AnalyzerModule.exportResults(Arrays.asList(results), file);
		Map<String, Map<String, List<Object>>> sheets = new LinkedHashMap<>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
			for (Sheet sheet : workbook) {
				Map<String, List<Object>> rows = new HashMap<>();
				for (Row row : sheet) {
					if (row.getCell(0) == null) {
						continue;
					}
					List<Object> values = new ArrayList<>();
					for (int c = 1; c < row.getLastCellNum(); c++) {
						Cell cell = row.getCell(c);
						values.add(cell == null ? null : cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue()
								: cell.getCellType() == CellType.BOOLEAN ? (Object) cell.getBooleanCellValue() : cell.getStringCellValue());
					}
					rows.put(row.getCell(0).getStringCellValue(), values);
				}
				sheets.put(sheet.getSheetName(), rows);
			}
		}
		return sheets;
	}

	/** The single sheet of an export of one result. */
	static Map<String, List<Object>> exportOne(Result result, String expectedSheet) throws Exception {
		Map<String, Map<String, List<Object>>> sheets = export(result);
		assertEquals(List.of(expectedSheet), new ArrayList<>(sheets.keySet()));
		return sheets.get(expectedSheet);
	}

	static double number(Map<String, List<Object>> rows, String key) {
		List<Object> values = rows.get(key);
		assertNotNull(values, () -> "missing row " + key + " in " + rows.keySet());
		return ((Number) values.get(0)).doubleValue();
	}
}
