/*
 * Builds a dialog that shows its own content text in a label above a progress bar that follows the
 * given observable. Its only button is Cancel, and it produces no result value.
 */
package de.norraren.ikr.base.gui.elements;

import javafx.beans.value.ObservableDoubleValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

public class ProgressBarDialog extends Dialog<Void>
{
	public ProgressBarDialog(ObservableDoubleValue progress)
	{
		VBox contentBox = new VBox();
		contentBox.setSpacing(10);

		Label messageLabel = new Label();
		messageLabel.textProperty().bind(contentTextProperty());
		contentBox.getChildren().add(messageLabel);

		ProgressBar progressBar = new ProgressBar();
		progressBar.setPrefWidth(200);
		// A maximum width of Double.MAX_VALUE lets the VBox stretch the bar past its preferred 200
		// to the content's full width.
		progressBar.setMaxWidth(Double.MAX_VALUE);
		progressBar.progressProperty().bind(progress);
		contentBox.getChildren().add(progressBar);

		getDialogPane().setContent(contentBox);
		getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
	}
}
