package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomObject;
import de.norraren.ikr.diana.core.model.DicomTagPairs;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.converter.IntegerStringConverter;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Shows the DICOM header of one object, or of two objects side by side. In the two-object case,
 * rows are coloured by their diff status. One tag tree exists per dataset, and a spinner picks
 * which tree is displayed.
 */
public class FXMLDicomHeaderController implements Initializable {

	private final ObservableList<TreeItem<DicomTagPairs.DicomTagPair>> tagLists = FXCollections.observableArrayList();

	@FXML
	private Label labelTitle;
	@FXML
	private TreeTableView<DicomTagPairs.DicomTagPair> tableDicomHeader;
	@FXML
	private TreeTableColumn<DicomTagPairs.DicomTagPair,String> columnName;
	@FXML
	private TreeTableColumn<DicomTagPairs.DicomTagPair,String> columnTag;
	@FXML
	private TreeTableColumn<DicomTagPairs.DicomTagPair,String> columnValueA;
	@FXML
	private TreeTableColumn<DicomTagPairs.DicomTagPair,String>  columnValueB;
	@FXML
	private VBox vbThumbnailBoxA;
	@FXML
	private VBox vbLabelsA;
	@FXML
	private VBox vbThumbnailBoxB;
	@FXML
	private VBox vbLabelsB;
	@FXML
	private VBox vbLegend;
	@FXML
	private HBox hbDataset;
	@FXML
	private Spinner<Integer> spinnerDataset;
	@FXML
	private Label labelDatasetCount;
	@FXML
	private TextField textFieldSearch;
	@FXML
	private Button buttonClose;

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initIcons();
		initDatasetSelection();
		initTable();
		initSearch();
	}

	private void initIcons() {
		DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
		labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.HEADER, 32));
		buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
	}

	private void initDatasetSelection() {
		// Show dataset selection if more than one dataset is displayed
		IntegerBinding datasetCount = Bindings.size(tagLists);
		// Binding managed to visible makes the hidden box also give up its layout space. With 0 or
		// 1 dataset the row disappears completely.
		hbDataset.visibleProperty().bind(Bindings.greaterThan(datasetCount, 1));
		hbDataset.managedProperty().bind(hbDataset.visibleProperty());

		// Initialize dataset number spinner
		SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1);
		valueFactory.setConverter(new IntegerStringConverter() {

			@Override
			public Integer fromString(String value) {
				try {
					// Text that cannot be parsed falls back to dataset 1 instead of leaving the
					// spinner in an error state.
					return super.fromString(value);
				} catch (RuntimeException ex) {
					// Catch conversion exceptions and fall back to the first dataset
					return 1;
				}
			}
		});
		valueFactory.maxProperty().bind(Bindings.max(datasetCount, 1));
		spinnerDataset.setValueFactory(valueFactory);

		// Initialize label showing the number of datasets
		labelDatasetCount.textProperty().bind(datasetCount.asString());
	}

	private void initTable() {
		// Set cell data factories for every column so the data is retrieved from the observable properties of the
		// DicomTagPair class
		columnTag.setCellValueFactory(x -> x.getValue().getValue().displayTagProperty());
		columnName.setCellValueFactory(x -> x.getValue().getValue().displayNameProperty());
		columnValueA.setCellValueFactory(x -> x.getValue().getValue().valueAProperty());
		columnValueB.setCellValueFactory(x -> x.getValue().getValue().valueBProperty());

		// Set row factory to be able to change the text color of the rows
		tableDicomHeader.setRowFactory(target -> new TreeTableRow<DicomTagPairs.DicomTagPair>() {

			@Override
			protected void updateItem(DicomTagPairs.DicomTagPair item, boolean empty) {
				super.updateItem(item, empty);

				// Select row color based on diff status in two-DICOMs mode
				if (empty || item == null || !columnValueB.isVisible()) {
					setStyle("");
				} else {
					switch (item.getDiffStatus()) {
						case EQUALS:
							setStyle("");
							break;
						case DELETE:
							setStyle("-fx-text-background-color: red;");
							break;
						case MODIFY:
							setStyle("-fx-text-background-color: blue;");
							break;
						case INSERT:
							setStyle("-fx-text-background-color: green;");
							break;
						default:
							setStyle("");
							break;
					}
				}
			}
		});

		// Connect TreeTable root to tagLists list. The concrete root element to be displayed depends on the integer
		// value of the spinner selecting the dataset to display
		tableDicomHeader.rootProperty().bind(Bindings.createObjectBinding(() -> {
			// The spinner is 1-based and the list is 0-based, so value 3 selects tagLists index 2.
			// A null or out-of-range value shows no root.
			Integer idx = spinnerDataset.getValue();
			if (idx != null) {
				idx--;
				if (idx >= 0 && idx < tagLists.size()) {
					return tagLists.get(idx);
				}
			}
			return null;
		}, spinnerDataset.valueProperty(), tagLists));
	}

	private void initSearch() {
		// Search text field changed?
		textFieldSearch.textProperty().addListener((obsVal, oldVal, newVal) -> search(newVal, false));

		// Enter pressed?
		textFieldSearch.setOnAction(event -> search(textFieldSearch.getText(), true));
	}

	private void search(String query, boolean findNext) {
		TreeItem<DicomTagPairs.DicomTagPair> match = null;
		// Query and cell text are both uppercased with Locale.ENGLISH, so matching is
		// case-insensitive regardless of the default locale.
		String cleanQuery = (query != null ? query.toUpperCase(Locale.ENGLISH).trim() : "");

		if (!cleanQuery.isEmpty()) {
			// Does the current row match the query and has searching for the next match not been requested?
			if (!findNext) {
				TreeItem<DicomTagPairs.DicomTagPair> selected = tableDicomHeader.getSelectionModel().getSelectedItem();
				if (selected != null && matches(selected, cleanQuery)) {
					match = selected;
				}
			}

			// Try to find a match by searching through all rows
			if (match == null) {
				// This gives a wrap-around: if nothing matches after the selected row, the search
				// restarts from the top.
				boolean hadSelection = (tableDicomHeader.getSelectionModel().getSelectedItem() != null);
				match = search(tableDicomHeader.getRoot(), cleanQuery);
				if (match == null && hadSelection) {
					// No next match was found starting from the currently selected row. Deselect the current row and try
					// to find a match starting from the first row.
					tableDicomHeader.getSelectionModel().clearSelection();
					match = search(tableDicomHeader.getRoot(), cleanQuery);
				}
			}
		}

		if (match != null) {
			// Expand all parents of the found match and then select it and scroll it into the visible part of the table
			TreeItem<DicomTagPairs.DicomTagPair> parent = match;
			// All ancestors are expanded so the match becomes a visible row. Only then does
			// getSelectedIndex give a row index that scrollTo can use.
			while ((parent = parent.getParent()) != null) {
				parent.setExpanded(true);
			}

			tableDicomHeader.getSelectionModel().select(match);
			tableDicomHeader.scrollTo(tableDicomHeader.getSelectionModel().getSelectedIndex());
		} else {
			// No match has been found
			tableDicomHeader.getSelectionModel().clearSelection();
		}
	}

	/**
	 * Performs a depth-first pre-order search that uses the selection as a cursor. Rows up to and
	 * including the selected one are skipped. Reaching the selected row clears the selection, so
	 * only later rows are tested. The selection is therefore cleared as a side effect.
	 */
	private TreeItem<DicomTagPairs.DicomTagPair> search(TreeItem<DicomTagPairs.DicomTagPair> item, String cleanQuery) {
		if (item != null) {
			// Skip all rows already checked for a search match
			TreeItem<DicomTagPairs.DicomTagPair> selected = tableDicomHeader.getSelectionModel().getSelectedItem();
			if (selected != null) {
				if (item == selected) {
					tableDicomHeader.getSelectionModel().clearSelection();
				}
			} else if (matches(item, cleanQuery)) {
				return item;
			}

			// Check children of the current row for a search match
			for (TreeItem<DicomTagPairs.DicomTagPair> child : item.getChildren()) {
				TreeItem<DicomTagPairs.DicomTagPair> match = search(child, cleanQuery);
				if (match != null) {
					return match;
				}
			}
		}

		return null;
	}

	private boolean matches(TreeItem<DicomTagPairs.DicomTagPair> item, String cleanQuery) {
		if (item.getValue() != null) {
			// Row matches if the data of any column (including hidden ones) contains the query string
			for (TreeTableColumn<DicomTagPairs.DicomTagPair, ?> column : tableDicomHeader.getColumns()) {
				Object rawData = column.getCellData(item);
				String stringData = rawData != null ? rawData.toString() : null;
				String upperCaseData = stringData != null ? stringData.toUpperCase(Locale.ENGLISH) : "";

				if (upperCaseData.contains(cleanQuery)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Use before showing the stage/scene containing this controller's view.
	 * @param dicom
	 */
	public void displayDicomHeader(DicomObject dicom) throws IOException {
		// Diff mode must be switched off before the trees are built, because the row factory reads
		// column B's visibility.
		disableDiffMode();
		initTagPairs(DicomTagPairs.createFromAttributes(dicom.getAttributes()));
		initThumbnailA(dicom);
		initLabelsA(makeLabels(dicom, null));
		textFieldSearch.requestFocus();
	}

	/**
	 * Use before showing the stage/scene containing this controller's view.
	 * @param dicomA
	 * @param dicomB
	 * @param titleA
	 * @param titleB
	 * @throws IOException
	 */
	public void displayDicomHeader(DicomObject dicomA, DicomObject dicomB, String titleA, String titleB) throws IOException {
		// Column titles and visibility are set before the trees, so rows are styled for diff mode
		// from the start.
		enableDiffMode(titleA, titleB);
		initTagPairs(DicomTagPairs.createFromAttributes(dicomA.getAttributes(), dicomB.getAttributes()));
		initThumbnailA(dicomA);
		initThumbnailB(dicomB);
		initLabelsA(makeLabels(dicomA, titleA));
		initLabelsB(makeLabels(dicomB, titleB));
		textFieldSearch.requestFocus();
	}

	private void enableDiffMode(String titleA, String titleB) {
		columnValueA.setText(titleA);
		columnValueB.setText(titleB);
		columnValueB.setVisible(true);
		vbLegend.setVisible(true);
	}

	private void disableDiffMode() {
		columnValueA.setText("Wert");
		columnValueB.setText("");
		columnValueB.setVisible(false);
		vbLegend.setVisible(false);
	}

	private void initTagPairs(List<DicomTagPairs> tagPairsList) {
		// Replacing the list resets the displayed trees and the dataset count.
		tagLists.clear();
		// Create one tag tree per entry; the dataset spinner selects which one is displayed
		for (DicomTagPairs tagPairs : tagPairsList) {
			tagLists.add(tagPairs.makeTreeItem());
		}
	}

	private void initThumbnailA(DicomObject dicom) {
		ImageView iv = new ImageView();
		iv.imageProperty().bind(dicom.getThumbnail());
		vbThumbnailBoxA.getChildren().add(iv);
	}

	private void initThumbnailB(DicomObject dicom) {
		ImageView iv = new ImageView();
		iv.imageProperty().bind(dicom.getThumbnail());
		vbThumbnailBoxB.getChildren().add(iv);
	}

	private void initLabelsA(List<Label> labels) {
		vbLabelsA.getChildren().addAll(labels);
	}

	private void initLabelsB(List<Label> labels) {
		vbLabelsB.getChildren().addAll(labels);
	}

	private List<Label> makeLabels(DicomObject dicom, String title) throws IOException {
		List<String> values = new ArrayList<>();
		// A null title yields an empty first label. Since only the first entry can be bold,
		// single-object mode shows no bold label.
		values.add(title);
		values.addAll(Arrays.asList(dicom.getDicomObjectTitleParts(false)));
		values.add(DicomImageCompleteness.toCompletenessString(dicom.getImageSize()) + " Schicht(en)");
		return makeLabels(values);
	}

	private List<Label> makeLabels(List<String> values) {
		List<Label> labels = new ArrayList<>();
		// Create a label per entry. If an entry is null, create a label without text. A non-null first entry gets a
		// bold font.
		for (String value : values) {
			Label label = new Label();
			if (value != null) {
				label.setText(value);
				if (labels.isEmpty()) {
					label.setFont(Font.font(null, FontWeight.BOLD, 12));
				}
			}
			labels.add(label);
		}
		return labels;
	}

	@FXML
	private void handleButtonCloseAction(ActionEvent event) {
		// Firing a close request lets close handlers and filters run as they would for the
		// window's own close control. The window closes unless the event is consumed.
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

}
