package de.norraren.ikr.diana.core;

import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The main application class.
 */
public class DIANA extends Application {

	/**
	 * The main method of DIANA.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Try to exit DIANA gracefully.
	 */
	public static void exitDiana() {
		Platform.exit();
		// System.exit runs after Platform.exit so that threads still running, such as a receiver
		// or a shutdown listener, cannot keep the process alive.
		System.exit(0);
	}

	@Override
	public void start(Stage stage) {
		DianaStarter starter = null;
		List<String> unnamedParameters = getParameters().getUnnamed();
		// With no unnamed parameter the GUI starts, and a first parameter of "DicomReceiver"
		// starts the receiver. Any other first parameter leaves starter null, and the program
		// exits.
		if (unnamedParameters.isEmpty()) {
			starter = new StartDianaGui(this);
		} else {
			String mode = unnamedParameters.get(0);
			if ("DicomReceiver".equals(mode)) {
				starter = new StartDicomReceiver(this);
			}
		}
		if (starter != null) {
			starter.start(stage);
		} else {
			exitDiana();
		}
	}
}
