package de.norraren.ikr.diana.image;

import static de.norraren.ikr.diana.image.AnalyzerTestSupport.analyze;
import static de.norraren.ikr.diana.image.AnalyzerTestSupport.checker;
import static de.norraren.ikr.diana.image.AnalyzerTestSupport.exportOne;
import static de.norraren.ikr.diana.image.AnalyzerTestSupport.image;
import static de.norraren.ikr.diana.image.AnalyzerTestSupport.number;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQEKonvDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQEMTFDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQENEQDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.AmZusatzMamDQENPSDIN100;
import de.norraren.ikr.diana.image.analyzermodule.din6868100.DoseLevel;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingADIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingBDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmJaehrlMamAbklingCDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamDynamikDIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmMonMamSDNR46DIN14;
import de.norraren.ikr.diana.image.analyzermodule.din686814.AmTaeglMamDIN14;
import de.norraren.ikr.diana.image.analyzermodule.misc.AmOriginalbild;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMam20PAS;
import de.norraren.ikr.diana.image.analyzermodule.pas1054.AmMonMam46PAS;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmTaeglTomo3dQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmJaehrlTomoGeoZQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmJaehrlTomoSDNRQSP22;
import de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022.AmMonTomo46QSP22;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomo10TOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmMonTomoHomogenitaetTOSYMA;
import de.norraren.ikr.diana.image.analyzermodule.tosyma.AmZusatzTomoGeoZTOSYMA;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each module family analyzes a synthetic image whose numbers are known by hand (pixel spacing
 * 0.1 mm unless noted, checkerboards v ± d have mean v and SD d in every even-sized ROI); the
 * window of the module is confirmed as the user would, the result is saved, exported to a
 * workbook and read back.
 */
@Timeout(120)
class AnalyzerModulesTest {

	@BeforeAll
	static void init() throws Exception {
		AnalyzerTestSupport.init();
	}

	@Test
	void storeOnlyModulesKeepTheImage() throws Exception {
		// AaJpeg (image A of the decay test, no window): JPEG of the image
		Result jpeg = analyze(new AmJaehrlMamAbklingADIN14(), image("abklingA", 64, 64, 1, 0.1, "100000", (z, x, y) -> 1000 + x));
		assertTrue(jpeg.getResultFile("std", "jpeg").isFile());
		Map<String, List<Object>> rows = exportOne(jpeg, "JM_ABKLINGA_DIN14");
		assertEquals(List.of("am_jaehrlich_din686814_abkling_a"), rows.get("ANALYZER_ID"));
		assertEquals(List.of("MID-H7"), rows.get("MID"));

		// AaTaeglTomoQSP22 (3D): JPEG stack, one file per slice
		Result stack = analyze(new AmTaeglTomo3dQSP22(), image("tomo3d", 64, 64, 3, 0.1, "100100", (z, x, y) -> 1000 + 10 * z));
		assertEquals(3, stack.getStackResultFiles("std", "jpegstack").size());
		exportOne(stack, "TT_3D_QSP22");

		// original image: the DICOM file zipped, shown again from it
		Result original = analyze(new AmOriginalbild(), image("original", 64, 64, 1, 0.1, "100200", (z, x, y) -> 1000 + y));
		assertTrue(original.getResultFile("std", "dicom").isFile());
		assertEquals(1, original.getFrames().size());
		exportOne(original, "ORIGINAL");

		// shown again (double-click): the window opens on the stored image and is closed
		AnalyzerTestSupport.windowLog.clear();
		AnalyzerTestSupport.windowHook = Stage::hide;
		try {
			assertNull(original.show());
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
		assertEquals(1, AnalyzerTestSupport.windowLog.size());
		assertTrue(AnalyzerTestSupport.windowLog.get(0).contains("Originalbild"), AnalyzerTestSupport.windowLog::toString);
	}

	@Test
	void homogeneityRZFlagsTheBrightField() throws Exception {
		// presets: no borders, ROIs of 2 x 5 mm = 100 px every 50 px (19 x 19), flagged beyond 10 %
		Result uniform = analyze(new AmTaeglMamDIN14(), image("rz-uniform", 1000, 1000, 1, 0.1, "101000", (z, x, y) -> checker(2000, 10, x, y)));

		// +300 in [500, 600)²: the ROIs with grid index 8..12 in x and y differ from their neighbours
		DicomDataObject spot = image("rz-spot", 1000, 1000, 1, 0.1, "101100",
				(z, x, y) -> checker(2000, 10, x, y) + (x >= 500 && x < 600 && y >= 500 && y < 600 ? 300 : 0));
		Result flagged = analyze(new AmTaeglMamDIN14(), spot);

		// both in one workbook: one sheet per result, named after the export ID
		Map<String, Map<String, List<Object>>> sheets = AnalyzerTestSupport.export(uniform, flagged);
		assertEquals(List.of("TM_DIN14", "TM_DIN14 (2)"), new ArrayList<>(sheets.keySet()));
		assertEquals(0, number(sheets.get("TM_DIN14"), "SUSPICIOUS_ROI_COUNT"));
		assertEquals(25, number(sheets.get("TM_DIN14 (2)"), "SUSPICIOUS_ROI_COUNT"));
		assertEquals(25, AnalyzerModule.loadRoiResult(flagged).size());
		assertTrue(flagged.getResultFile("std", "dicom").isFile());
	}

	@Test
	void pasThicknessModulesShareTheRoi() throws Exception {
		// 17 mm = 170 px, centred: (415, 415); 46(40) mm stores it, 20 mm reuses it
		Result pas46 = analyze(new AmMonMam46PAS(), image("pas46", 1000, 1000, 1, 0.1, "102000", (z, x, y) -> checker(2000, 25, x, y)));
		Map<String, List<Object>> rows = exportOne(pas46, "MM_46_PAS");
		assertEquals(2000.0, number(rows, "MPV"), 1e-9);
		assertEquals(25.0, number(rows, "SD"), 1e-9);
		assertEquals(List.of(new RectangleRO(415, 415, 170, 170)), AnalyzerModule.loadRoiResult(pas46));

		Result pas20 = analyze(new AmMonMam20PAS(), image("pas20", 1000, 1000, 1, 0.1, "102100",
				(z, x, y) -> (x >= 415 && x < 585 && y >= 415 && y < 585) ? checker(3000, 5, x, y) : 0));
		rows = exportOne(pas20, "MM_20_PAS");
		assertEquals(3000.0, number(rows, "MPV"), 1e-9);
		assertEquals(5.0, number(rows, "SD"), 1e-9);
	}

	@Test
	void sdnrOfAluminiumOnPmma() throws Exception {
		// 1200 x 800 px of 0.085 mm: ROIs of 200 px; left half Al 800 ± 20, right half PMMA 1000 ± 10
		DicomDataObject ddo = image("sdnr", 1200, 800, 1, 0.085, "103000", (z, x, y) -> x < 600 ? checker(800, 20, x, y) : checker(1000, 10, x, y));
		Map<String, List<Object>> rows = exportOne(analyze(new AmMonMamSDNR46DIN14(), ddo), "MM_SDNR46_DIN14");
		assertEquals(200 / Math.sqrt((10 * 10 + 20 * 20) / 2.0), number(rows, "USER_SDNR"), 1e-9);
		assertEquals(800.0, number(rows, "USER_MPV_AL"), 1e-9);
		assertEquals(20.0, number(rows, "USER_SD_AL"), 1e-9);
		assertEquals(1000.0, number(rows, "USER_MPV_PMMA"), 1e-9);
		assertEquals(10.0, number(rows, "USER_SD_PMMA"), 1e-9);
	}

	@Test
	void tomoHomogeneityCategorisesTheGrid() throws Exception {
		// 500 x 500 x 2, checkerboard 1000 ± 10, one coarse 10 mm cell [200, 300)² at +200
		DicomDataObject ddo = image("epqc", 500, 500, 2, 0.1, "104000",
				(z, x, y) -> checker(1000, 10, x, y) + (x >= 200 && x < 300 && y >= 200 && y < 300 ? 200 : 0));
		Map<String, List<Object>> rows = exportOne(analyze(new AmMonTomoHomogenitaetTOSYMA(), ddo), "MT_HOM_TOSYMA");
		assertEquals(List.of(1.0, 1.0), rows.get("GLOBAL_MPV_SLICES_ROI_COUNT_ERROR"));
		assertEquals(List.of(24.0, 24.0), rows.get("GLOBAL_MPV_SLICES_ROI_COUNT_NORMAL"));
		assertEquals(List.of(1.0, 1.0), rows.get("GLOBAL_SNR_SLICES_ROI_COUNT_ERROR"));
		assertEquals(List.of(625.0, 625.0), rows.get("LOCAL_VAR_SLICES_ROI_COUNT_NORMAL"));
	}

	@Test
	void tomoSharpSliceWithBoundarySlicesAndRoi() throws Exception {
		// 20 slices of 1 mm, slice k (1-based) = 990 + 10 k ± 10; the user picks slice 10, the
		// boundary slices 5 mm away (5 and 15) show no structures, the 15 mm ROI gives 1090 / 10
		Set<Stage> scrolled = new HashSet<>();
		AnalyzerTestSupport.windowHook = stage -> {
			FramesetView<?> view = AnalyzerTestSupport.framesetView(stage);
			if (view != null && !scrolled.contains(stage) && view.setTargetFrameIndex(9)) {
				scrolled.add(stage);
			}
			AnalyzerTestSupport.select(stage, "#radioButtonVisualOkay");
		};
		try {
			Map<String, List<Object>> rows = exportOne(analyze(new AmMonTomo10TOSYMA(), tomoStack("sharpslice", "105000")), "MT_10_TOSYMA");
			assertEquals(10, number(rows, "SHARP_SLICE"));
			assertEquals(5, number(rows, "SLICE_BELOW"));
			assertEquals(15, number(rows, "SLICE_ABOVE"));
			assertEquals(List.of(true), rows.get("SLICE_BELOW_OKAY"));
			assertEquals(List.of(true), rows.get("SLICE_ABOVE_OKAY"));
			assertEquals(1090.0, number(rows, "MPV"), 1e-9);
			assertEquals(10.0, number(rows, "SD"), 1e-9);
			assertEquals(109.0, number(rows, "SNR"), 1e-9);

			rows = exportOne(analyze(new AmMonTomo46QSP22(), tomoStack("baqsp22", "105100")), "MT_46_QSP22");
			assertEquals(10, number(rows, "SHARP_SLICE"));
			assertEquals(1090.0, number(rows, "MPV"), 1e-9);
			assertEquals(109.0, number(rows, "SNR"), 1e-9);
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
	}

	private static DicomDataObject tomoStack(String name, String time) throws Exception {
		return image(name, 512, 512, 20, 0.1, time, (z, x, y) -> checker(1000 + 10 * z, 10, x, y));
	}

	@Test
	void tomoSdnrWithTwoPmmaRois() throws Exception {
		// 1000 x 800 (wider than high: PMMA ROIs above and below): Al ROI 100 px at (450, 350)
		// 800 ± 20, the PMMA ROIs 300 px away 1000 ± 10; the user picks the thickness
		AnalyzerTestSupport.windowHook = stage -> {
			Node combo = stage.getScene().getRoot().lookup("#comboBoxThickness");
			if (combo instanceof ComboBox && ((ComboBox<?>) combo).getValue() == null) {
				((ComboBox<?>) combo).getSelectionModel().select(2);
			}
		};
		try {
			DicomDataObject ddo = image("sdnrqsp22", 1000, 800, 1, 0.1, "110000",
					(z, x, y) -> (x >= 450 && x < 550 && y >= 350 && y < 450) ? checker(800, 20, x, y) : checker(1000, 10, x, y));
			Map<String, List<Object>> rows = exportOne(analyze(new AmJaehrlTomoSDNRQSP22(), ddo), "JT_SDNR_QSP22");
			assertEquals(List.of("MM40"), rows.get("THICKNESS"));
			assertEquals(200 / Math.sqrt((10 * 10 + 20 * 20) / 2.0), number(rows, "SDNR"), 1e-9);
			assertEquals(800.0, number(rows, "MPV_AL"), 1e-9);
			assertEquals(1000.0, number(rows, "MPV_PMMA1"), 1e-9);
			assertEquals(10.0, number(rows, "SD_PMMA2"), 1e-9);
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
	}

	@Test
	void noisePowerSpectrumOfWhiteNoise() throws Exception {
		// portrait 800 x 1000, white Gaussian noise σ = 10 on 1000, no conversion function: the
		// NPS is flat at σ² · Δx² = 100 · 0.01 mm² = 1 PV² mm², normalised 1 / 1000²
		Random random = new Random(7);
		AnalyzerTestSupport.windowHook = stage -> AnalyzerTestSupport.select(stage, "#radioButtonUseNone");
		try {
			DicomDataObject ddo = image("nps", 800, 1000, 1, 0.1, "111000", (z, x, y) -> (int) Math.round(1000 + 10 * random.nextGaussian()));
			Map<String, List<Object>> rows = exportOne(analyze(new AmZusatzMamDQENPSDIN100(), ddo), "ZM_DQENPS_DIN100");
			assertEquals(1000.0, number(rows, "MEAN_PV"), 1.0);
			assertEquals(1.0, number(rows, "ISO_NPS_INDEX"), 0.05);
			assertEquals(1.0, number(rows, "PBW_NPS_INDEX"), 0.1);
			assertEquals(1e-6, number(rows, "ISO_NNPS_INDEX"), 0.05e-6);
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
	}

	@Test
	void stepWedgeDynamicRange() throws Exception {
		// 2000 x 800: the default box 1400 x 200 at (300, 300) holds 8 x 2 cells of 175 x 100 px,
		// cell (i, j) = 1000 + 50 (2 i + j) ± 5; every step is measured in the middle of one cell
		DicomDataObject ddo = image("dynamik", 2000, 800, 1, 0.1, "112000", (z, x, y) -> {
			if (x < 300 || x >= 1700 || y < 300 || y >= 500) {
				return checker(500, 5, x, y);
			}
			return checker(1000 + 50 * (2 * ((x - 300) / 175) + (y - 300) / 100), 5, x, y);
		});
		Map<String, List<Object>> rows = exportOne(analyze(new AmMonMamDynamikDIN14(), ddo), "MM_DYN_DIN14");
		Set<Double> cells = new HashSet<>();
		for (int k = 0; k < 16; k++) {
			cells.add(1000.0 + 50 * k);
		}
		Set<Double> measured = new HashSet<>();
		String[] steps = {"STUFE_0", "STUFE_1", "STUFE_2", "STUFE_3", "STUFE_4", "STUFE_5", "STUFE_6", "STUFE_7",
			"STUFE_8", "STUFE_9", "STUFE_10", "STUFE_11", "STUFE_12", "STUFE_13", "OFFSET"};
		for (String step : steps) {
			assertTrue(cells.contains(number(rows, "USER_" + step + "_MPV")), step);
			assertTrue(measured.add(number(rows, "USER_" + step + "_MPV")), step);
			assertEquals(5.0, number(rows, "USER_" + step + "_SD"), 1e-9, step);
		}
		assertEquals(number(rows, "USER_STUFE_0_MPV") - number(rows, "USER_STUFE_1_MPV"), number(rows, "USER_DELTA_1"), 1e-9);
		assertEquals(number(rows, "USER_STUFE_13_MPV") - number(rows, "USER_OFFSET_MPV"), number(rows, "USER_DELTA_4"), 1e-9);
	}

	@Test
	void tomoGeometryAndZResolutionOfSphereGrid() throws Exception {
		// 3 x 3 spheres 55 mm apart, peak 800 · exp(-(z - 6)² / 8) per 1 mm slice z: half maximum
		// crossed (linear between 2 and 3 slices off the peak) at 6 ± 2.378 -> FWHM 4.76 mm,
		// quarter maximum (3|4) at 6 ± 3.394 -> FWQM 6.79 mm; the user picks the position 30 mm
		Set<Boolean> continueWithoutPosition = new HashSet<>();
		AnalyzerTestSupport.windowHook = stage -> {
			for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
				if (node instanceof Button && ((Button) node).isDefaultButton()) {
					continueWithoutPosition.add(!node.isDisabled());
				}
			}
			AnalyzerTestSupport.choose(stage, "#comboBoxPosition", AmZusatzTomoGeoZTOSYMA.Position.MM30);
		};
		try {
			Map<String, List<Object>> rows = exportOne(analyze(new AmJaehrlTomoGeoZQSP22(), AnalyzerTestSupport.sphereGrid("geoz", "113000")), "JT_GEOZ_QSP22");
			// "Fortfahren" waits for the position (the empty entry is none)
			assertEquals(Set.of(false), continueWithoutPosition);
			assertEquals(List.of("MM30"), rows.get("POSITION"));
			assertEquals(9, number(rows, "SPHERES_COUNT"));
			assertEquals(List.of(6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0), rows.get("SPHERES_SHARP_SLICE"));
			// spheres by column: the first two columns have a right neighbour 55 mm away
			assertEquals(List.of(55.0, 55.0, 55.0, 55.0, 55.0, 55.0), rows.get("SPHERES_GRID_DIST_X_MM").subList(0, 6));
			assertEquals(0.0, number(rows, "GEOXY_DELTA_Y_MAX_MM"), 1e-9);
			// the sphere maximum also holds the noise maximum (≈ +7 of 800), widening by ≈ 0.03 / 0.07 mm
			assertEquals(4.76, number(rows, "FWHM_MEDIAN_MM"), 0.1);
			assertEquals(6.79, number(rows, "FWQM_MEDIAN_MM"), 0.1);
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
	}

	@Test
	void dqeConversionPointMtfAndNeq() throws Exception {
		// one device for the chain: NPS and conversion point of a flat field 1000 ± 10 (white
		// noise), MTF of an edge plate, then DQE/NEQ of the flat field with the MTF; no
		// conversion function (1:1), K_E 100, FOA 600, ODA 60, SGF 2, φ 5000 entered by the user
		AnalyzerTestSupport.windowHook = stage -> {
			AnalyzerTestSupport.select(stage, "#radioButtonUseNone");
			AnalyzerTestSupport.choose(stage, "#comboBoxDoseLevel", DoseLevel.REF);
			AnalyzerTestSupport.enter(stage, "#textFieldKE", 100);
			AnalyzerTestSupport.enter(stage, "#textFieldFOA", 600);
			AnalyzerTestSupport.enter(stage, "#textFieldODA", 60);
			AnalyzerTestSupport.enter(stage, "#textFieldSGF", 2);
			AnalyzerTestSupport.enter(stage, "#textFieldPhi", 5000);
		};
		try {
			Random random = new Random(7);
			DicomDataObject flat = image("dqe-flat", 800, 1000, 1, 0.1, "114000", (z, x, y) -> (int) Math.round(1000 + 10 * random.nextGaussian()));
			Map<String, List<Object>> nps = exportOne(analyze(new AmZusatzMamDQENPSDIN100(), flat, "MID-DQE"), "ZM_DQENPS_DIN100");

			// K_D = K_E · (FOA / (FOA + ODA))² / SGF; the 50 mm ROI (500² px) gives 1000 and 10 within
			// σ / √N = 0.02 and σ / √(2N) = 0.014
			Map<String, List<Object>> konv = exportOne(analyze(new AmZusatzMamDQEKonvDIN100(), flat, "MID-DQE"), "ZM_DQEKONV_DIN100");
			double kD = 100 * Math.pow(600 / 660.0, 2) / 2;
			assertEquals(kD, number(konv, "DETECTOR_DOSE"), 1e-9);
			assertEquals(1000.0, number(konv, "MEAN_PV"), 0.1);
			assertEquals(10.0, number(konv, "STDDEV_PV"), 0.1);

			// logistic edge of scale s = 0.0881 mm: MTF = x / sinh x with x = 2π² s f, ½ at
			// f = 1.252 mm⁻¹ on the detector, times the magnification (600 + 60) / 600 = 1.1 in the
			// object plane -> u50 1.377; ± 0.03 for the oversampling bins (0.09 mm⁻¹) and the noise
			Map<String, List<Object>> mtf = exportOne(analyze(new AmZusatzMamDQEMTFDIN100(), AnalyzerTestSupport.edgePlate("dqe-edge", "114100"), "MID-DQE"), "ZM_DQEMTF_DIN100");
			for (String axis : new String[] {"PBW", "SBW"}) {
				// the plate turned by 3°; ± 0.05° for the edge line fitted through the noisy ROI rows
				assertEquals(-3.0, number(mtf, axis + "_EDGE_ANGLE"), 0.05);
				assertEquals(1.377, number(mtf, axis + "_MTF_U50"), 0.03);
			}

			// DQE = MTF² · K_D / (NPS · φ), NEQ = DQE · K_D · φ, from the indices of the MTF and NPS
			// (rounding only)
			Map<String, List<Object>> neq = exportOne(analyze(new AmZusatzMamDQENEQDIN100(), flat, "MID-DQE"), "ZM_DQENEQ_DIN100");
			assertEquals(kD, number(neq, "DETECTOR_DOSE"), 1e-9);
			for (String axis : new String[] {"PBW", "SBW"}) {
				double dqe = Math.pow(number(mtf, axis + "_MTF_INDEX"), 2) * kD / (number(nps, axis + "_NPS_INDEX") * 5000);
				assertEquals(dqe, number(neq, axis + "_DQE_INDEX"), dqe * 1e-9);
				assertEquals(dqe * kD * 5000, number(neq, axis + "_NEQ_INDEX"), dqe * kD * 5000 * 1e-9);
			}
		} finally {
			AnalyzerTestSupport.windowHook = null;
		}
	}

	@Test
	void decayImageCAgainstImagesAAndB() throws Exception {
		// images A, B and C of one device, taken in this order and already in DIANA's image
		// registry; C1 / C2 are 10 mm ROIs at x 350 / 550, y 450: A1 = 1004, A2 = 1000, C1 = 1010,
		// C2 = 1000 (± 5) -> |(A1 - A2) - (C1 - C2)| / (0.5 (A2 + C2)) = 6 / 1000, exact on
		// checkerboards
		DicomDataObject a = image("abkling-a", 1000, 1000, 1, 0.1, "120000", (z, x, y) -> checker(1000 + (x >= 350 && x < 450 && y >= 450 && y < 550 ? 4 : 0), 5, x, y));
		DicomDataObject b = image("abkling-b", 1000, 1000, 1, 0.1, "120100", (z, x, y) -> x >= 300 && x < 500 ? 3000 : 1000);
		DicomDataObject c = image("abkling-c", 1000, 1000, 1, 0.1, "120200", (z, x, y) -> checker(1000 + (x >= 350 && x < 450 && y >= 450 && y < 550 ? 10 : 0), 5, x, y));
		DianaGuiManager gui = DianaGuiManagerFactory.getInstance().getGuiManager();
		FXMLMainController main = AnalyzerTestSupport.onFx(() -> {
			gui.switchToMain();
			return gui.getMainController();
		});
		try {
			main.getDicomImageRegistry().addDicomFile(a.getDicomImage().getFile(0));
			main.getDicomImageRegistry().addDicomFile(b.getDicomImage().getFile(0));
			analyze(new AmJaehrlMamAbklingADIN14(), a, "MID-ABKLING");
			analyze(new AmJaehrlMamAbklingBDIN14(), b, "MID-ABKLING");
			Map<String, List<Object>> rows = exportOne(analyze(new AmJaehrlMamAbklingCDIN14(), c, "MID-ABKLING"), "JM_ABKLINGC_DIN14");
			assertEquals(0.006, number(rows, "MEASURE"), 1e-9);
			assertEquals(1004.0, number(rows, "MPV_IMAGE_A_ROI_1"), 1e-9);
			assertEquals(1000.0, number(rows, "MPV_IMAGE_C_ROI_2"), 1e-9);
			assertEquals(List.of(a.getDicomImage().getSOPInstanceUID(0)), rows.get("IMAGE_A_UID"));
		} finally {
			AnalyzerTestSupport.onFx(() -> main.close(FXMLMainController.CLOSE_MODE.HIDE, false));
			// the main window closes in a later turn of the FX thread
			assertNull(AnalyzerTestSupport.onFx(gui::getRootWindow));
		}
	}
}
