/*
 * Opens the DICOM settings FXML headless, enters values into the port and AE title fields and
 * reads the result straight from DIANAConfig. Each entry is typed and then committed by moving the
 * focus to the other field, because that focus change is what triggers the save. The config is
 * seeded with 11500 and "STORED" first, so a refused entry shows up as the field going back to
 * these values.
 */
package de.norraren.ikr.diana.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.gui.manager.ImageStoreTasksTest;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DICOM settings dialog (headless JavaFX): a field is saved when it loses the focus; a port
 * outside 1024-65535 or an empty AE title is refused and the field shows the stored value again;
 * "Standard" saves the default values.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DicomSettingsTest {

	@TempDir
	Path tmp;

	@Test
	void checksPortAndAeTitleAndSavesDefaults() throws Exception {
		ImageStoreTasksTest.startFxHeadless();
		DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
		// The program directory goes to the temp folder, so the values saved here stay apart from
		// other tests.
		assertTrue(config.setProgramDirectory(tmp.resolve("program").toFile()));
		config.setDicomReceiverPort(11500);
		config.setDicomReceiverAetitle("STORED");

		Parent root = onFx(() -> {
			Parent view = new FXMLLoader(FXMLDicomSettingsController.class.getResource("/fxml/FXMLDicomSettings.fxml")).load();
			Stage stage = new Stage();
			stage.setScene(new Scene(view));
			stage.show();
			return view;
		});
		TextField port = (TextField) root.lookup("#textFieldPort");
		TextField aet = (TextField) root.lookup("#textFieldAet");
		try {
			// 80 is below 1024 and is refused; the field reads "11500" again.
			enter(port, "80", aet);
			assertEquals(11500, config.getDicomReceiverPort());
			assertEquals("11500", onFx(port::getText));
			// 65536 is one past the upper bound 65535 and is also refused.
			enter(port, "65536", aet);
			assertEquals(11500, config.getDicomReceiverPort());
			enter(port, "11555", aet);
			assertEquals(11555, config.getDicomReceiverPort());

			enter(aet, "", port);
			assertEquals("STORED", config.getDicomReceiverAetitle());
			assertEquals("STORED", onFx(aet::getText));
			enter(aet, "NEWAET", port);
			assertEquals("NEWAET", config.getDicomReceiverAetitle());

			// The default button is fired on the FX thread like any other scene change.
			onFx(() -> {
				((Button) root.lookup("#buttonDefault")).fire();
				return null;
			});
			assertEquals(config.getDicomReceiverPortDefault(), config.getDicomReceiverPort());
			assertEquals(config.getDicomReceiverAetitleDefault(), config.getDicomReceiverAetitle());
		} finally {
			onFx(() -> {
				((Stage) root.getScene().getWindow()).close();
				return null;
			});
		}
	}

	/** Types the text into the field and moves the focus on, as the user does. */
	private static void enter(TextField field, String text, TextField next) throws Exception {
		onFx(() -> {
			field.requestFocus();
			field.setText(text);
			next.requestFocus();
			return null;
		});
		// Waits until the work queued by the focus change, which includes the save, has run.
		onFx(() -> null);
	}

	/**
	 * Runs code on the FX thread and waits up to 20 s for its result.
	 */
	private static <T> T onFx(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
