package de.norraren.ikr.diana.gui.util;

import de.norraren.ikr.diana.gui.manager.TaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Drag and drop of files onto DIANA.
 */
public class DragAndDrop {

	/**
	 * Files and directories dropped on the target are imported as DICOM files.
	 */
	public static void importDraggedDicomFiles(Node target, TaskManager taskManager) {
		target.setOnDragOver(event -> {
			if (event.getGestureSource() == null && event.getDragboard().hasFiles()) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			event.consume();
		});
		target.setOnDragDropped(event -> {
			Dragboard dragboard = event.getDragboard();
			boolean success = false;
			if (dragboard.hasFiles()) {
				List<File> files = new ArrayList<>(dragboard.getFiles());
				taskManager.startCommonImportTask(files);
				success = true;
			}
			event.setDropCompleted(success);
			event.consume();
		});
	}
}
