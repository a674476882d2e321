/*
 * Dialog with one text field per pair of label and initial value, returning all texts in field
 * order when OK is pressed and null otherwise. A grid in the center of a border pane holds the
 * bound content text in row 0 and the fields from row 1 on. Callers can place extra nodes on the
 * pane's sides, and listeners give those nodes margins.
 */
package de.norraren.ikr.base.gui.elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class MultiTextInputDialog extends Dialog<List<String>>
{
	private final BorderPane contentPane;
	private final List<TextField> textFields;


	public MultiTextInputDialog(List<? extends Pair<String, String>> fields)
	{
		super();

		this.contentPane = new BorderPane();
		// Each listener sets a 10-pixel margin on whatever node is placed on that side, facing the
		// central grid.
		this.contentPane.topProperty().addListener((obsVal, oldVal, newVal) -> setMargin(newVal, new Insets(0, 0, 10, 0)));
		this.contentPane.bottomProperty().addListener((obsVal, oldVal, newVal) -> setMargin(newVal, new Insets(10, 0, 0, 0)));
		this.contentPane.leftProperty().addListener((obsVal, oldVal, newVal) -> setMargin(newVal, new Insets(0, 10, 0, 0)));
		this.contentPane.rightProperty().addListener((obsVal, oldVal, newVal) -> setMargin(newVal, new Insets(0, 0, 0, 10)));

		getDialogPane().setContent(this.contentPane);

		GridPane grid = new GridPane();
		grid.setVgap(10);
		grid.setHgap(10);
		this.contentPane.setCenter(grid);

		Label contentLabel = new Label();
		// Shows the dialog's content text across both columns, which is why the fields start at
		// row i + 1.
		contentLabel.textProperty().bind(getDialogPane().contentTextProperty());
		GridPane.setColumnSpan(contentLabel, 2);
		grid.add(contentLabel, 0, 0);

		final int fieldCount = fields.size();
		this.textFields = new ArrayList<>(fieldCount);

		for (int i = 0; i < fieldCount; ++i)
		{
			final String labelText = fields.get(i).getKey();
			final String initialValue = fields.get(i).getValue();

			Label label = new Label(labelText);
			TextField textField = new TextField();

			if (initialValue != null)
			{
				textField.setText(initialValue);
			}
			this.textFields.add(textField);

			// With a null label the field spans both columns, and the created label is never
			// added.
			if (labelText != null)
			{
				grid.add(label, 0, i + 1);
				grid.add(textField, 1, i + 1);
			}
			else
			{
				GridPane.setColumnSpan(textField, 2);
				grid.add(textField, 0, i + 1);
			}
		}

		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		// Any button other than OK, including closing the dialog, yields null.
		setResultConverter(b ->
		{
			if (b == ButtonType.OK)
			{
				List<String> values = new ArrayList<>(fieldCount);
				for (int i = 0; i < fieldCount; ++i)
				{
					values.add(this.textFields.get(i).getText());
				}

				return values;
			}
			return null;
		});

		// Deferred with runLater so focus is requested after the constructor has finished building
		// the dialog.
		if (fieldCount > 0) Platform.runLater(() -> this.textFields.get(0).requestFocus());
	}

	public MultiTextInputDialog(Pair<String, String> field)
	{
		this(Arrays.asList(field));
	}

	public MultiTextInputDialog(String labelText, String initialValue)
	{
		this(new Pair<>(labelText, initialValue));
	}


	public BorderPane getContentPane()
	{
		return this.contentPane;
	}

	public int getFieldCount()
	{
		return this.textFields.size();
	}

	public TextField getEditor(int i)
	{
		return this.textFields.get(i);
	}

	private void setMargin(Node node, Insets margin)
	{
		if (node != null) BorderPane.setMargin(node, margin);
	}
}
