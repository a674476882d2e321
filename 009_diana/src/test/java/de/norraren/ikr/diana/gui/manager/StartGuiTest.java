/*
 * Drives DIANA's start-up end to end under headless JavaFX. The first test runs a
 * MammoControlStandIn server on the port of the configured MammoControl URL and signs in through
 * the login window. It then picks a program directory and checks the tabs of the main window. The
 * second test checks that closing the program directory window leads back to the login window and
 * that it is asked for again. Both tests share the config and GUI manager singletons. They touch
 * every window only through onFx and find windows by title with waitForStage.
 */
package de.norraren.ikr.diana.gui.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.StartDianaGui;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.gui.main.FXMLMainController;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.mammocontrol.MammoControlStandIn;

/**
 * DIANA's start (headless JavaFX) against the MammoControl stand-in on the port of the tests'
 * config.properties: the login window, signing in as admin (type UID), then without a program
 * directory the program directory window; after "Standard" and a chosen folder, "Speichern" opens
 * the main window with the tabs of that user.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class StartGuiTest {

	/**
	 * Fresh JUnit temporary folder per test, holding the server's store and the program directory
	 * chosen in the first test.
	 */
	@TempDir
	Path tmp;

	@Test
	void loginThenProgramDirectoryThenMainWindowWithTabsOfUser() throws Exception {
		ImageStoreTasksTest.startFxHeadless();
		DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
		// The port comes from the configured main URL, so DIANA's requests reach the server
		// started here.
		MammoControlStandIn standIn = new MammoControlStandIn(URI.create(config.getMammoControlMainUrl()).getPort(),
				tmp.resolve("store"), null, "/mc", 1440, null, "standin".toCharArray());
		standIn.start();
		try {
			// The config is shared, so clearing the directory makes the program directory window
			// appear after login whatever earlier tests set.
			config.unsetProgramDirectory();
			StartDianaGui starter = new StartDianaGui(new DIANA());
			onFx(() -> {
				starter.start(null);
				return null;
			});
			Stage login = waitForStage("DIANA Anmeldung");
			onFx(() -> {
				((TextField) login.getScene().lookup("#textFieldUser")).setText("admin");
				((PasswordField) login.getScene().lookup("#passwordFieldPassword")).setText("admin-2026");
				((Button) login.getScene().lookup("#loginButton")).fire();
				return null;
			});

			Stage programDirectory = waitForStage("Programmverzeichnis");
			File chosen = tmp.resolve("program").toFile();
			// The text is read right after "Standard" and before it is overwritten, so the
			// assertion below checks what "Standard" filled in.
			String defaultText = onFx(() -> {
				TextField field = (TextField) programDirectory.getScene().lookup("#textFieldProgramDirectory");
				((Button) programDirectory.getScene().lookup("#buttonStandard")).fire();
				String text = field.getText();
				field.setText(chosen.getPath());
				((Button) programDirectory.getScene().lookup("#buttonSave")).fire();
				return text;
			});
			assertEquals(config.getProgramDirectoryDefault().getAbsolutePath(), defaultText);

			Stage main = waitForStage("DIANA");
			assertEquals(chosen, config.getProgramDirectory());
			List<String> tabs = onFx(() -> ((TabPane) main.getScene().lookup("#tabPane")).getTabs().stream()
					.map(Tab::getText).collect(Collectors.toList()));
			assertEquals(List.of("Analyzer", "De-Identifier", "Randomizer", "Web"), tabs);

			DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
			// Closes the windows this test opened, so later waitForStage scans do not find them
			// still showing under the same titles.
			onFx(() -> {
				guiManager.closeDicomSettings();
				guiManager.getMainController().close(FXMLMainController.CLOSE_MODE.HIDE, false);
				return null;
			});
		} finally {
			// Runs in finally so the server stops even when an assertion above fails.
			standIn.stop();
			// the web tab put the session into the JVM's cookie jar, which every later connection sends
			CookieHandler.setDefault(null);
		}
	}

	@Test
	void programDirectoryWindowClosedByItsButtonShowsAgainAtTheNextLogin() throws Exception {
		ImageStoreTasksTest.startFxHeadless();
		// Without a program directory, switchToMain shows the directory window instead of the main
		// window.
		DIANAConfigFactory.getInstance().getConfig().unsetProgramDirectory();
		DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
		onFx(() -> {
			guiManager.switchToMain();
			return null;
		});
		Stage programDirectory = waitForStage("Programmverzeichnis");
		// the window's close button leads back to the login window; signing in asks again
		onFx(() -> {
			// Fires the same close request the window's title-bar button sends, so the window's
			// own close handler runs rather than a plain close().
			programDirectory.fireEvent(new WindowEvent(programDirectory, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		waitForStage("DIANA Anmeldung");
		onFx(() -> {
			guiManager.switchToMain();
			return null;
		});
		waitForStage("Programmverzeichnis");

		onFx(() -> {
			guiManager.closeProgramDirectory();
			return null;
		});
		Stage login = waitForStage("DIANA Anmeldung");
		onFx(() -> {
			login.close();
			return null;
		});
	}

	/**
	 * Polls every 200 ms for up to 30 s. Each scan runs on the FX thread and returns the first
	 * showing Stage whose title equals the given one exactly, so "DIANA" does not match "DIANA
	 * Anmeldung".
	 */
	private static Stage waitForStage(String title) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			Stage stage = onFx(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
						return (Stage) window;
					}
				}
				return null;
			});
			if (stage != null) {
				return stage;
			}
			Thread.sleep(200);
		}
		// Always fails with the message, so the return below is never reached.
		assertNotNull(null, "window " + title + " not shown");
		return null;
	}

	/**
	 * Must not be called from the FX thread. The task queued by runLater would wait behind the
	 * blocked caller, and get would time out after 20 s. An exception from the code reaches the
	 * caller wrapped in an ExecutionException.
	 */
	private static <T> T onFx(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
