/*
 * Drives a JavaFX screen that browses a patient, study, series, image, readout and choice
 * hierarchy held by a RandomizerDicomRoot. From this screen the user can prepare, analyse, export,
 * import, reset, protect and delete entries. After FXML injection and initialize,
 * initWithMainController must be called once: it builds the root from the main controller's image
 * registry and a status file, then wires icons, tables, thumbnails, context menus, cascading
 * selection listeners, button bindings and the frequent-saving toggle. Selection flows downward,
 * since picking exactly one row in a level fills the level below and selects its first entry. The
 * thumbnail selection feeds two filtered lists shared by the prepare and analyse buttons and the
 * reset action, and defaultExImportDirectory is shared by the export and import file dialogs.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageId;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageLevel;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.DianaModule;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.SelectionHBox;
import de.norraren.ikr.diana.gui.elements.TableCellCheckBoxRO;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.DragAndDrop;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.gui.util.Tooltip;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.When;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import jiconfont.icons.font_awesome.FontAwesome;

import static de.norraren.ikr.diana.gui.util.FxUtil.filteredList;
import static de.norraren.ikr.diana.gui.util.FxUtil.uiBind;
import static javafx.beans.binding.Bindings.concat;
import static javafx.beans.binding.Bindings.isEmpty;
import static javafx.beans.binding.Bindings.isNotEmpty;
import static javafx.beans.binding.Bindings.when;

/**
 * Fields are filled in two stages: config and guiManager in initialize, everything else in
 * initWithMainController. Any handler that touches root, taskManager, thumbnailBox or the filtered
 * lists therefore depends on that second call having run.
 */
public class FXMLRandomizerController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLRandomizerController.class.getName());

    private DIANAConfig config;

    private DianaGuiManager guiManager;

    private TaskManager taskManager;

    /**
     * Model for the whole hierarchy, created in initWithMainController and registered with the
     * image registry. Every table and the thumbnail box display lists obtained from it or from its
     * descendants.
     */
    private RandomizerDicomRoot root;

    /**
     * Views of thumbnailBox's current selection, split by each image's prepared flag. They are
     * built in initButtons and stay null until then. The reset menu, the button enable bindings
     * and the prepare/analyse handlers all read them.
     */
    private FilteredList<RandomizerDicomRoot.Patient.Study.Series.Image> selectedUnpreparedImages;
    private FilteredList<RandomizerDicomRoot.Patient.Study.Series.Image> selectedPreparedImages;

    /**
     * Last folder used by an export or import dialog. It is null until the first file is chosen
     * and may later name a folder that no longer exists, which doExport and doImport handle by
     * walking up to an existing parent.
     */
    private File defaultExImportDirectory;

    /**
     * Horizontal strip of thumbnail nodes for the images of the single selected series. Its
     * selection drives the readouts table, the two filtered lists and every thumbnail context-menu
     * action.
     */
    private SelectionHBox<RandomizerDicomRoot.Patient.Study.Series.Image> thumbnailBox;

    @FXML
    private SplitPane splitPaneDicomHierarchy;

    @FXML
    private TableView<RandomizerDicomRoot.Patient> tablePatients;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient, String> columnPatientId;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient, String> columnPatientName;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient, String> columnPatientBirthDate;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient, Boolean> columnPatientProtected;

    @FXML
    private TableView<RandomizerDicomRoot.Patient.Study> tableStudies;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study, String> columnStudyId;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study, String> columnStudyDate;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study, String> columnStudyTime;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study, String> columnStudyDescription;

    @FXML
    private TableView<RandomizerDicomRoot.Patient.Study.Series> tableSeries;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series, String> columnSeriesId;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series, String> columnSeriesDate;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series, String> columnSeriesTime;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series, String> columnSeriesDescription;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series, String> columnSeriesModality;

    @FXML
    private ScrollPane thumbnailScrollPane;

    @FXML
    private TableView<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> tableReadouts;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series.Image.Readout, LocalDateTime> columnReadoutTimestamp;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series.Image.Readout, String> columnReadoutComment;

    @FXML
    private TableView<RandomizerDicomRoot.Patient.Study.Series.Image.Readout.Choice> tableChoices;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series.Image.Readout.Choice, RandomizerDicomRoot.RoiName> columnChoiceSignal;

    @FXML
    private TableColumn<RandomizerDicomRoot.Patient.Study.Series.Image.Readout.Choice, String> columnChoiceResult;

    @FXML
    private SplitMenuButton splitMenuButtonImportDicomDirectory;

    @FXML
    private MenuItem menuItemImportDicomFile;

    @FXML
    private Button buttonImportData;

    @FXML
    private CheckBox checkBoxFrequentSaving;

    @FXML
    private Button buttonPrepareAnalysis;

    @FXML
    private Button buttonAnalyse;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
    }

    /**
     * Must run once, after initialize. The order of the init calls matters: thumbnailBox is
     * created in initThumbnails before initTableContents and initButtons attach listeners to its
     * selection. Likewise, root exists before initTableContents and initFrequentSaving bind to it.
     * The declared ResultDataException is passed to the caller rather than handled here.
     */
    public void initWithMainController(FXMLMainController mainController) throws ResultData.ResultDataException {
        DicomImageRegistry dicomImageRegistry = mainController.getDicomImageRegistry();
        // The image status is kept in status.xml inside the module directory that config gives for
        // the Randomizer module.
        File statusFile = new File(config.getDianaModuleDirectory(DianaModule.Randomizer), "status.xml");
        taskManager = mainController.getTaskManager();

        root = new RandomizerDicomRoot(dicomImageRegistry, statusFile);
        initIcons();
        initTable();
        initThumbnails();
        initTableColumns();
        initTableRows();
        initTableContents();
        initButtons();
        initFrequentSaving();

        // Root is registered with the registry only after all tables and listeners are wired, so
        // changes it receives land in lists the UI already shows.
        dicomImageRegistry.addListener(root);

        // Files dropped onto the hierarchy split pane are handed to the task manager for import.
        DragAndDrop.importDraggedDicomFiles(splitPaneDicomHierarchy, taskManager);
        // On application close, root is asked to handle shutdown. An IOException there is only
        // logged, so the close sequence is not interrupted.
        mainController.addCloseListener(() -> {
            try {
                root.handleShutdown();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Shutdown of DIANA Randomizer has failed.", ex);
            }
        });
    }

    /**
     * Sets font icons on the toolbar controls: a download icon on all three import controls, a
     * marker for prepare and an eye for analyse.
     */
    private void initIcons() {
        DianaIconFactory iconFactory = DianaIconFactory.getInstance();
        splitMenuButtonImportDicomDirectory.setGraphic(iconFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        menuItemImportDicomFile.setGraphic(iconFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        buttonImportData.setGraphic(iconFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        buttonPrepareAnalysis.setGraphic(iconFactory.getFxIconNode(FontAwesome.MAP_MARKER));
        buttonAnalyse.setGraphic(iconFactory.getFxIconNode(FontAwesome.EYE));
    }

    /**
     * All five views allow multi-selection. The cascading listeners in initTableContents only fill
     * the next level when exactly one row is selected, so a multi-selection is mainly useful for
     * bulk menu actions.
     */
    private void initTable() {
        tablePatients.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableStudies.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableSeries.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableReadouts.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableChoices.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Creates thumbnailBox with a factory that builds one node per image. Each node is a StackPane
     * holding the thumbnail, a status label and a completeness warning, and it gets its own
     * context menu. Every action in that menu works on thumbnailBox's whole current selection, not
     * just on the image whose node was clicked.
     */
    private void initThumbnails() {
        thumbnailBox = new SelectionHBox<>(thisImage -> {

            ImageView iv = new ImageView();
            // Bound rather than set, so the view follows the image's thumbnail property whenever
            // it changes after the node is built.
            iv.imageProperty().bind(thisImage.getDicomImage().getThumbnail());
            iv.setPreserveRatio(true);
            // Only the height is fixed; preserveRatio lets the width follow the aspect ratio. For
            // example, a fit height of 100 on a 400x200 source gives a view 200 wide.
            iv.setFitHeight(config.getThumbnailSize());
            iv.setOnMouseClicked(event -> {
                // Only a primary-button double click opens the image; other clicks are ignored by
                // this handler.
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                    showImage(thisImage);
                }
            });

            ContextMenu contextMenu = new ContextMenu();
            MenuItem menuItemOpen = new MenuItem();
            MenuItem menuItemDicomHeader = new MenuItem();
            MenuItem menuItemExportPreparations = new MenuItem();
            MenuItem menuItemExportReadouts = new MenuItem();
            MenuItem menuItemReset = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            menuItemOpen.setText("Aufnahme anzeigen");
            menuItemDicomHeader.setText("DICOM-Header anzeigen");
            menuItemExportPreparations.setText("Vorbereitungen exportieren");
            menuItemExportReadouts.setText("Auswertungen exportieren");
            menuItemReset.setText("Auswertungen verwerfen");
            menuItemDelete.setText("Aufnahme löschen");
            DianaIconFactory iconFactory = DianaIconFactory.getInstance();
            menuItemOpen.setGraphic(iconFactory.getFxIconNode(FontAwesome.SEARCH));
            menuItemDicomHeader.setGraphic(iconFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemExportPreparations.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemExportReadouts.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemReset.setGraphic(iconFactory.getFxIconNode(FontAwesome.TIMES));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));

            menuItemOpen.setOnAction(event -> {
                // Opens one preparation view per selected image, in selection order.
                for (RandomizerDicomRoot.Patient.Study.Series.Image selectedImage : thumbnailBox.getSelectedItems()) {
                    showImage(selectedImage);
                }
            });
            menuItemDicomHeader.setOnAction(event -> {
                for (RandomizerDicomRoot.Patient.Study.Series.Image selectedImage : thumbnailBox.getSelectedItems()) {
                    guiManager.openDicomHeader(selectedImage.getDicomImage());
                }
            });
            menuItemExportPreparations.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study.Series.Image> selectedItems = thumbnailBox.getSelectedItems();
                    // All selected thumbnails come from the single series set as thumbnailBox's
                    // items, so the first image's series is the parent of every selected image.
                    // The boolean false is what separates this preparations export from the
                    // readouts export below, which passes true.
                    if (selectedItems.size() > 0) {
                        RandomizerDicomRoot.Patient.Study.Series parent = selectedItems.get(0).getSeries();
                        doExport(parent.buildStatusData(null, false, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study.Series.Image[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting image's preparations data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemExportReadouts.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study.Series.Image> selectedItems = thumbnailBox.getSelectedItems();
                    // Same flow as the preparations export, except that buildStatusData receives
                    // true.
                    if (selectedItems.size() > 0) {
                        RandomizerDicomRoot.Patient.Study.Series parent = selectedItems.get(0).getSeries();
                        doExport(parent.buildStatusData(null, true, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study.Series.Image[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting image's readouts data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemReset.setOnAction(event -> {
                // Resetting needs explicit confirmation. Only the selected images that are
                // currently prepared are reset; unprepared images in the selection are skipped.
                boolean confirmed = Dialogs.askForConfirmation("Auswertungen verwerfen", "Das Verwerfen von Auswertungen kann nicht wiederrufen werden. Möchten Sie die Auswertungen und die zugehörigen Vorbereitungen der ausgewählten Aufnahmen wirklich verwerfen?", thumbnailBox.getScene().getWindow());
                if (confirmed) {
                    // Copied first, because reset can change an image's prepared flag, which would
                    // remove it from the live filtered list while the loop is still walking that
                    // list.
                    List<RandomizerDicomRoot.Patient.Study.Series.Image> imagesToReset = new ArrayList<>(selectedPreparedImages);
                    for (RandomizerDicomRoot.Patient.Study.Series.Image image : imagesToReset) {
                        image.reset();
                    }
                }
            });
            menuItemDelete.setOnAction(event -> {
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", thumbnailBox.getScene().getWindow());
                if (confirmed) {
                    // Copied so the loop walks a fixed list even if the selection changes as
                    // images are deleted.
                    List<RandomizerDicomRoot.Patient.Study.Series.Image> imagesToDelete = new ArrayList<>(thumbnailBox.getSelectedItems());
                    for (RandomizerDicomRoot.Patient.Study.Series.Image image : imagesToDelete) {
                        try {
                            // Each image is deleted in its own try block. An IOException for one
                            // image is logged and the loop continues with the remaining images.
                            image.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete image " + image.toString(), ex);
                        }
                    }
                }
            });

            // The separators group the items as viewing, exporting, and then the two destructive
            // actions.
            contextMenu.getItems().addAll(
                    menuItemOpen,
                    menuItemDicomHeader,
                    new SeparatorMenuItem(),
                    menuItemExportPreparations,
                    menuItemExportReadouts,
                    new SeparatorMenuItem(),
                    menuItemReset,
                    menuItemDelete
            );
            iv.setOnContextMenuRequested(contextMenuEvent -> {
                // Right-clicking an image outside the current selection makes it the sole
                // selection, so the menu acts on what was clicked. Right-clicking inside a
                // multi-selection keeps that selection, so the menu acts on all of it.
                if (!thumbnailBox.getSelectedItems().contains(thisImage)) {
                    thumbnailBox.setSelectedItem(thisImage);
                }
                contextMenu.show(iv, contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
                // Consumed after the menu is shown, so parent nodes do not also react to the
                // request.
                contextMenuEvent.consume();
            });

            Label status = new Label();
            status.setTextFill(Color.AQUA);
            StackPane.setAlignment(status, Pos.BOTTOM_LEFT);
            // The text has two parts separated by a newline. For a prepared image the first part
            // is the phantom name, a space and the phantom layout, followed by a newline and the
            // image comment when that comment is not empty; for an unprepared image it is empty.
            // The second part is the time. An unprepared image thus shows an empty first line and
            // the time on the second line.
            uiBind(status.textProperty(), concat(
                    when(thisImage.preparedProperty())
                            .then(concat(
                                    thisImage.phantomNameProperty(),
                                    " ",
                                    thisImage.phantomLayoutProperty(),
                                    when(thisImage.imageCommentProperty().isNotEmpty())
                                            .then(concat("\n", thisImage.imageCommentProperty()))
                                            .otherwise("")
                            ))
                            .otherwise(""),
                    "\n",
                    thisImage.timeProperty()
            ));

            DicomImageSize imageSize = thisImage.getDicomImage().getImageSize();
            // The red top-left label shows the completeness string followed by " Schicht(en)" only
            // when the completeness is not COMPLETE; complete images get an empty label. The text
            // is computed once as a plain string when the node is built, not bound.
            Label completeness = new Label(
                    (imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE)
                            ? (DicomImageCompleteness.toCompletenessString(imageSize) + " Schicht(en)")
                            : ""
            );
            completeness.setTextFill(Color.RED);
            StackPane.setAlignment(completeness, Pos.TOP_LEFT);

            // Children are stacked in insertion order, so both labels are drawn over the
            // thumbnail.
            StackPane pane = new StackPane();
            pane.getChildren().add(iv);
            pane.getChildren().add(status);
            pane.getChildren().add(completeness);

            return pane;

        });

        // The box height is preset from the same thumbnail size used for each view's fit height.
        thumbnailBox.initPrefHeight(config.getThumbnailSize());
        thumbnailScrollPane.setContent(thumbnailBox);
    }

    /**
     * Each cell value factory returns a property of the row's model object rather than a copied
     * value, so the cells follow changes to that property.
     */
    private void initTableColumns() {

        columnPatientId.setCellValueFactory(x -> x.getValue().idProperty());
        columnPatientName.setCellValueFactory(x -> x.getValue().nameProperty());
        columnPatientBirthDate.setCellValueFactory(x -> x.getValue().birthDateProperty());
        columnPatientProtected.setCellValueFactory(x -> x.getValue().protectedProperty());
        // Uses a read-only checkbox cell whose tooltip follows the cell's item. An item of false
        // gets the tooltip about automatic deletion after the retention period. True, and also an
        // empty cell with a null item, get the "not deleted automatically" tooltip.
        columnPatientProtected.setCellFactory(column -> {

            TableCell<RandomizerDicomRoot.Patient, Boolean> cell = new TableCellCheckBoxRO<>();
            // The isNotNull guard keeps empty filler cells from showing the unprotected tooltip;
            // they fall through to the otherwise branch.
            When whenUnprotected = Bindings.when(cell.itemProperty().isNotNull().and(cell.itemProperty().isEqualTo(false)));
            Tooltip tooltipUnprotected = new Tooltip("Die Aufnahmen mit dieser Patienten-ID werden nach Ablauf der eingestellten Aufbewahrungsdauer automatisch gelöscht.");
            Tooltip tooltipProtected = new Tooltip("Die Aufnahmen mit dieser Patienten-ID werden nicht automatisch gelöscht.");
            cell.tooltipProperty().bind(
                    whenUnprotected.then(tooltipUnprotected).otherwise(tooltipProtected)
            );

            return cell;

        });

        columnStudyId.setCellValueFactory(x -> x.getValue().idProperty());
        columnStudyDate.setCellValueFactory(x -> x.getValue().dateProperty());
        columnStudyTime.setCellValueFactory(x -> x.getValue().timeProperty());
        columnStudyDescription.setCellValueFactory(x -> x.getValue().descriptionProperty());

        columnSeriesId.setCellValueFactory(x -> x.getValue().idProperty());
        columnSeriesDate.setCellValueFactory(x -> x.getValue().dateProperty());
        columnSeriesTime.setCellValueFactory(x -> x.getValue().timeProperty());
        columnSeriesDescription.setCellValueFactory(x -> x.getValue().descriptionProperty());
        columnSeriesModality.setCellValueFactory(x -> x.getValue().modalityProperty());

        columnReadoutTimestamp.setCellValueFactory(x -> x.getValue().timestampProperty());
        columnReadoutComment.setCellValueFactory(x -> x.getValue().commentProperty());

        columnChoiceSignal.setCellValueFactory(x -> x.getValue().signalProperty());
        columnChoiceResult.setCellValueFactory(x -> x.getValue().resultProperty());

    }

    /**
     * Installs a row factory on every view. Rows for patients, studies, series and readouts get a
     * context menu that appears only while the row holds an item. Choice rows instead open an
     * editor on double click. Each row creates its own menu, and every action reads the table's
     * current selection rather than the row's own item.
     */
    private void initTableRows() {

        DianaIconFactory iconFactory = DianaIconFactory.getInstance();

        tablePatients.setRowFactory(target -> {
            TableRow<RandomizerDicomRoot.Patient> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemExportPreparations = new MenuItem();
            MenuItem menuItemExportReadouts = new MenuItem();
            MenuItem menuItemToggleProtected = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            menuItemExportPreparations.setText("Vorbereitungen exportieren");
            menuItemExportReadouts.setText("Auswertungen exportieren");
            menuItemDelete.setText("Aufnahmen löschen");
            // The label and action of the protection toggle are decided anew each time the menu is
            // requested. If any selected patient is unprotected, the item protects all selected
            // patients; only when every selected patient is already protected does it unprotect
            // them. For example, one protected and one unprotected patient give "sperren", and
            // both end up protected.
            row.setOnContextMenuRequested(contextMenuEvent -> {
                ObservableList<RandomizerDicomRoot.Patient> selectedPatients = tablePatients.getSelectionModel().getSelectedItems();
                List<RandomizerDicomRoot.Patient> unprotectedPatients = selectedPatients.stream().filter(patient -> !patient.isProtected()).collect(Collectors.toList());
                boolean doProtect = !unprotectedPatients.isEmpty();
                menuItemToggleProtected.setText("Automatisches Löschen " + (doProtect ? "sperren" : "erlauben"));
                // doProtect is captured when the menu opens, so the click applies that decision to
                // the selection as it is at click time.
                menuItemToggleProtected.setOnAction(event -> {
                    for (RandomizerDicomRoot.Patient patient : tablePatients.getSelectionModel().getSelectedItems()) {
                        patient.setProtected(doProtect);
                    }
                });
            });
            menuItemExportPreparations.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemExportReadouts.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemToggleProtected.setGraphic(iconFactory.getFxIconNode(FontAwesome.SHIELD));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemExportPreparations.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient> selectedItems = tablePatients.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        // Root builds the status data for the selected patients. As in the
                        // thumbnail menu, false is used for preparations and true for readouts.
                        doExport(root.buildStatusData(null, false, selectedItems.toArray(new RandomizerDicomRoot.Patient[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting patient's preparations data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemExportReadouts.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient> selectedItems = tablePatients.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        doExport(root.buildStatusData(null, true, selectedItems.toArray(new RandomizerDicomRoot.Patient[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting patient's readouts data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemDelete.setOnAction(event -> {
                ObservableList<RandomizerDicomRoot.Patient> selectedItems = tablePatients.getSelectionModel().getSelectedItems();
                // Deletion needs confirmation. The selection is copied after the dialog, and each
                // patient is deleted in its own try block, so one failure is logged without
                // stopping the others.
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tablePatients.getScene().getWindow());
                if (confirmed) {
                    List<RandomizerDicomRoot.Patient> patientsToDelete = new ArrayList<>(selectedItems);
                    for (RandomizerDicomRoot.Patient patient : patientsToDelete) {
                        try {
                            patient.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete the images of patient " + patient.toString(), ex);
                        }
                    }
                }
            });
            rowMenu.getItems().addAll(
                    menuItemExportPreparations,
                    menuItemExportReadouts,
                    new SeparatorMenuItem(),
                    menuItemToggleProtected,
                    menuItemDelete
            );
            // The menu is bound only while the row has an item, so empty filler rows below the
            // data show no context menu.
            row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));
            return row;
        });
        tableStudies.setRowFactory(target -> {
            TableRow<RandomizerDicomRoot.Patient.Study> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemExportPreparations = new MenuItem();
            MenuItem menuItemExportReadouts = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            menuItemExportPreparations.setText("Vorbereitungen exportieren");
            menuItemExportReadouts.setText("Auswertungen exportieren");
            menuItemDelete.setText("Aufnahmen löschen");
            menuItemExportPreparations.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemExportReadouts.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemExportPreparations.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study> selectedItems = tableStudies.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        // tableStudies only ever lists the studies of one selected patient, so the
                        // first study's patient is the parent of every selected study.
                        RandomizerDicomRoot.Patient parent = selectedItems.get(0).getPatient();
                        doExport(parent.buildStatusData(null, false, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting study's preparations data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemExportReadouts.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study> selectedItems = tableStudies.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        RandomizerDicomRoot.Patient parent = selectedItems.get(0).getPatient();
                        doExport(parent.buildStatusData(null, true, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting study's readouts data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemDelete.setOnAction(event -> {
                ObservableList<RandomizerDicomRoot.Patient.Study> selectedItems = tableStudies.getSelectionModel().getSelectedItems();
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tablePatients.getScene().getWindow());
                if (confirmed) {
                    // Copied before deleting so the loop does not walk the live selection list.
                    // IOExceptions are logged per study.
                    List<RandomizerDicomRoot.Patient.Study> studiesToDelete = new ArrayList<>(selectedItems);
                    for (RandomizerDicomRoot.Patient.Study study : studiesToDelete) {
                        try {
                            study.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete the images of study " + study.toString(), ex);
                        }
                    }
                }
            });
            rowMenu.getItems().addAll(
                    menuItemExportPreparations,
                    menuItemExportReadouts,
                    new SeparatorMenuItem(),
                    menuItemDelete
            );
            row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));
            return row;
        });
        tableSeries.setRowFactory(target -> {
            TableRow<RandomizerDicomRoot.Patient.Study.Series> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemExportPreparations = new MenuItem();
            MenuItem menuItemExportReadouts = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            menuItemExportPreparations.setText("Vorbereitungen exportieren");
            menuItemExportReadouts.setText("Auswertungen exportieren");
            menuItemDelete.setText("Aufnahmen löschen");
            menuItemExportPreparations.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemExportReadouts.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemExportPreparations.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study.Series> selectedItems = tableSeries.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        // tableSeries is filled from a single selected study, so the first series'
                        // study is the parent of all selected series.
                        RandomizerDicomRoot.Patient.Study parent = selectedItems.get(0).getStudy();
                        doExport(parent.buildStatusData(null, false, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study.Series[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting series's preparations data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemExportReadouts.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study.Series> selectedItems = tableSeries.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        RandomizerDicomRoot.Patient.Study parent = selectedItems.get(0).getStudy();
                        doExport(parent.buildStatusData(null, true, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study.Series[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting series's readouts data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemDelete.setOnAction(event -> {
                ObservableList<RandomizerDicomRoot.Patient.Study.Series> selectedItems = tableSeries.getSelectionModel().getSelectedItems();
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tablePatients.getScene().getWindow());
                if (confirmed) {
                    // Copied before deleting, and each series is deleted in its own try block with
                    // IOExceptions logged.
                    List<RandomizerDicomRoot.Patient.Study.Series> seriesToDelete = new ArrayList<>(selectedItems);
                    for (RandomizerDicomRoot.Patient.Study.Series series : seriesToDelete) {
                        try {
                            series.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete the images of series " + series.toString(), ex);
                        }
                    }
                }
            });
            rowMenu.getItems().addAll(
                    menuItemExportPreparations,
                    menuItemExportReadouts,
                    new SeparatorMenuItem(),
                    menuItemDelete
            );
            row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));
            return row;
        });
        tableReadouts.setRowFactory(target -> {
            TableRow<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemExportReadouts = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            // Shared by both menu labels so they switch between singular and plural. Exactly one
            // selected readout gives "Auswertung ..."; zero or two or more give "Auswertungen
            // ...".
            IntegerBinding selectionSize = Bindings.size(tableReadouts.getSelectionModel().getSelectedItems());
            uiBind(menuItemExportReadouts.textProperty(), Bindings
                    .when(selectionSize.isEqualTo(1)).then("Auswertung exportieren")
                    .otherwise("Auswertungen exportieren")
            );
            uiBind(menuItemDelete.textProperty(), Bindings
                    .when(selectionSize.isEqualTo(1)).then("Auswertung löschen")
                    .otherwise("Auswertungen löschen")
            );
            menuItemExportReadouts.setGraphic(iconFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemExportReadouts.setOnAction(event -> {
                try {
                    ObservableList<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> selectedItems = tableReadouts.getSelectionModel().getSelectedItems();
                    if (selectedItems.size() > 0) {
                        // The readouts table lists one image's completed readouts, so the first
                        // readout's image is the parent of all selected readouts. This
                        // buildStatusData overload takes no boolean flag.
                        RandomizerDicomRoot.Patient.Study.Series.Image parent = selectedItems.get(0).getImage();
                        doExport(parent.buildStatusData(null, selectedItems.toArray(new RandomizerDicomRoot.Patient.Study.Series.Image.Readout[selectedItems.size()])));
                    }
                } catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while exporting readouts data.", ex);
                    Dialogs.showError("Export", "Fehler beim Exportieren.", ex);
                }
            });
            menuItemDelete.setOnAction(event -> {
                ObservableList<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> selectedItems = tableReadouts.getSelectionModel().getSelectedItems();
                boolean confirmed = Dialogs.askForConfirmation("Auswertungen löschen", "Das Löschen von Auswertungen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Auswertungen wirklich löschen?", tablePatients.getScene().getWindow());
                if (confirmed) {
                    // Copied after confirmation so remove() cannot disturb the list being
                    // iterated.
                    List<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> readoutsToDelete = new ArrayList<>(selectedItems);
                    for (RandomizerDicomRoot.Patient.Study.Series.Image.Readout readout : readoutsToDelete) {
                        readout.remove();
                    }
                }
            });
            rowMenu.getItems().addAll(
                    menuItemExportReadouts,
                    menuItemDelete
            );
            row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));
            return row;
        });

        tableChoices.setRowFactory(target -> {
            TableRow<RandomizerDicomRoot.Patient.Study.Series.Image.Readout.Choice> row = new TableRow<>();
            // A primary double click on a non-empty row opens an editor chosen by the runtime type
            // of the choice: 4AFC, TORMAM or CDMAM34. Any other subtype produces an error dialog
            // naming the image ID and its readout mode. The null check skips empty filler rows.
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && row.getItem() != null) {
                    RandomizerDicomRoot.Patient.Study.Series.Image.Readout.Choice choice = row.getItem();
                    if (choice instanceof RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC) {
                        // The editor call is wrapped in FxUtil.uiRun instead of being made
                        // directly inside the click handler.
                        FxUtil.uiRun(() -> guiManager.openRandomizer4AFC((RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC) choice));
                    } else if (choice instanceof RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceTORMAM) {
                        FxUtil.uiRun(() -> guiManager.openRandomizerTORMAM((RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceTORMAM) choice));
                    } else if (choice instanceof RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceCDMAM34) {
                        FxUtil.uiRun(() -> guiManager.openRandomizerCDMAM34((RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceCDMAM34) choice));
                    } else {
                        RandomizerDicomRoot.Patient.Study.Series.Image image = choice.getReadout().getImage();
                        Dialogs.showError("Fehler", "Nicht unterstützter Auswertungsmodus bei Bild " + image.getId() + ": " + image.getReadoutMode());
                    }
                }
            });
            return row;
        });

    }

    /**
     * Chains selection listeners down the hierarchy. Each level lists the children of the single
     * selected parent and selects its first child, which fires the next listener in turn. For
     * example, clicking one patient fills the studies, selects study 0, fills the series, selects
     * series 0, fills the thumbnails, selects image 0, fills the readouts, selects readout 0 and
     * finally fills the choices. Selecting zero or several items at a level replaces the level
     * below with an empty list, except for thumbnails, whose items are set to null.
     */
    private void initTableContents() {

        // The patients table shows root's own list, so patients added or removed by root appear
        // without further wiring.
        tablePatients.setItems(root.patientsProperty());
        tablePatients.getSelectionModel().getSelectedItems().addListener((ListChangeListener<RandomizerDicomRoot.Patient>) change -> {
            List<RandomizerDicomRoot.Patient> selectedPatients = tablePatients.getSelectionModel().getSelectedItems();
            if (selectedPatients.size() == 1) {
                tableStudies.setItems(selectedPatients.get(0).studiesProperty());
                // Selecting index 0 only when there are studies avoids selecting into an empty
                // table.
                if (!tableStudies.getItems().isEmpty()) {
                    tableStudies.getSelectionModel().select(0);
                }
            } else {
                tableStudies.setItems(FXCollections.observableArrayList());
            }
        });
        tableStudies.getSelectionModel().getSelectedItems().addListener((ListChangeListener<RandomizerDicomRoot.Patient.Study>) change -> {
            List<RandomizerDicomRoot.Patient.Study> selectedStudies = tableStudies.getSelectionModel().getSelectedItems();
            if (selectedStudies.size() == 1) {
                tableSeries.setItems(selectedStudies.get(0).seriesProperty());
                if (!tableSeries.getItems().isEmpty()) {
                    tableSeries.getSelectionModel().select(0);
                }
            } else {
                tableSeries.setItems(FXCollections.observableArrayList());
            }
        });
        tableSeries.getSelectionModel().getSelectedItems().addListener((ListChangeListener<RandomizerDicomRoot.Patient.Study.Series>) change -> {
            List<RandomizerDicomRoot.Patient.Study.Series> selectedSeries = tableSeries.getSelectionModel().getSelectedItems();
            if (selectedSeries.size() == 1) {
                // The thumbnail box receives the series' own image list, which is why every
                // selected thumbnail shares one series in the export actions above.
                thumbnailBox.setItems(selectedSeries.get(0).imagesProperty());
                if (!thumbnailBox.getItems().isEmpty()) {
                    thumbnailBox.setSelectedItem(thumbnailBox.getItems().get(0));
                }
            } else {
                thumbnailBox.setItems(null);
            }
        });
        thumbnailBox.getSelectedItems().addListener((ListChangeListener<RandomizerDicomRoot.Patient.Study.Series.Image>) change -> {
            List<RandomizerDicomRoot.Patient.Study.Series.Image> selectedImages = thumbnailBox.getSelectedItems();
            if (selectedImages.size() == 1) {
                // Only completed readouts are listed for the selected image.
                tableReadouts.setItems(selectedImages.get(0).completedReadoutsProperty());
                if (!tableReadouts.getItems().isEmpty()) {
                    tableReadouts.getSelectionModel().select(0);
                }
            } else {
                tableReadouts.setItems(FXCollections.observableArrayList());
            }
        });
        tableReadouts.getSelectionModel().getSelectedItems().addListener((ListChangeListener<RandomizerDicomRoot.Patient.Study.Series.Image.Readout>) change -> {
            List<RandomizerDicomRoot.Patient.Study.Series.Image.Readout> selectedReadouts = tableReadouts.getSelectionModel().getSelectedItems();
            if (selectedReadouts.size() == 1) {
                // Unlike the levels above, no choice is selected automatically.
                tableChoices.setItems(selectedReadouts.get(0).choicesProperty());
            } else {
                tableChoices.setItems(FXCollections.observableArrayList());
            }
        });

    }

    /**
     * Prepare is enabled only when the selection holds at least one unprepared image and no
     * prepared image. Analyse is enabled only when it holds at least one prepared image and no
     * unprepared image. An empty or mixed selection disables both buttons. The second argument
     * gives filteredList each image's preparedProperty as the observable to watch.
     */
    private void initButtons() {
        selectedUnpreparedImages = filteredList(
                thumbnailBox.getSelectedItems(),
                image -> new Observable[]{image.preparedProperty()},
                e -> !e.isPrepared()
        );
        selectedPreparedImages = filteredList(
                thumbnailBox.getSelectedItems(),
                image -> new Observable[]{image.preparedProperty()},
                e -> e.isPrepared()
        );
        uiBind(buttonPrepareAnalysis.disableProperty(), isEmpty(selectedUnpreparedImages).or(isNotEmpty(selectedPreparedImages)));
        uiBind(buttonAnalyse.disableProperty(), isEmpty(selectedPreparedImages).or(isNotEmpty(selectedUnpreparedImages)));
    }

    /**
     * Unchecking the box asks for confirmation. Declining re-checks the box, which fires this
     * listener again with true; that second call does nothing, so no dialog loop occurs.
     */
    private void initFrequentSaving() {
        checkBoxFrequentSaving.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (!newValue) {
                boolean confirmed = Dialogs.askForConfirmation("Häufiges Speichern wirklich deaktivieren?", "Wenn Sie das häufige Speichern deaktivieren, werden Vorbereitungen und Auswertungen von Bildern zunächst ausschließlich im Arbeitsspeicher gehalten und erst beim Beenden der DIANA dauerhaft gespeichert. Im Falle eines Absturzes gehen alle ungesicherten Änderungen verloren.\n\nMöchten Sie das häufige Speichern wirklich deaktivieren?", checkBoxFrequentSaving.getScene().getWindow());
                if (!confirmed) {
                    checkBoxFrequentSaving.setSelected(true);
                }
            }
        });
        // Root's frequentSaving follows the checkbox through a one-way binding, so root's own
        // property cannot be set directly while this binding holds.
        root.frequentSavingProperty().bind(checkBoxFrequentSaving.selectedProperty());
    }

    /**
     * Directory import passes false; the single-file menu item below passes true.
     */
    @FXML
    private void handleSplitMenuButtonImportDicomDirectoryAction(ActionEvent event) {
        taskManager.startCommonImportTask(false);
    }

    @FXML
    private void handleMenuItemImportDicomFileAction(ActionEvent event) {
        taskManager.startCommonImportTask(true);
    }

    /**
     * Failures that reach this handler from doImport are logged and shown in a dialog. Errors for
     * individual images are handled inside doImport and do not end up here.
     */
    @FXML
    private void handleButtonImportDataAction(ActionEvent event) {
        try {
            doImport();
        } catch (ResultData.ResultDataException ex) {
            LOG.log(Level.WARNING, "Error while trying to import data file", ex);
            Dialogs.showError("Datenimport", "Beim Importieren der Daten ist ein Fehler aufgetreten.", ex);
        }
    }

    @FXML
    private void handleButtonPrepareAnalysisAction(ActionEvent event) {
        // A snapshot of the unprepared selection, so the task gets a fixed list even though the
        // live filtered list shrinks as images become prepared.
        List<RandomizerDicomRoot.Patient.Study.Series.Image> imagesToPrepare = new ArrayList<>(selectedUnpreparedImages);
        taskManager.startRandomizerPreparationTask(imagesToPrepare);
    }

    @FXML
    private void handleButtonAnalyseAction(ActionEvent event) {
        // A snapshot of the prepared selection, taken for the same reason as the preparation
        // snapshot.
        List<RandomizerDicomRoot.Patient.Study.Series.Image> imagesToAnalyse = new ArrayList<>(selectedPreparedImages);
        taskManager.startRandomizerAnalyseTask(imagesToAnalyse);
    }

    /**
     * Both the thumbnail double click and the "Aufnahme anzeigen" menu item come through here and
     * pass true as the second argument.
     */
    private void showImage(RandomizerDicomRoot.Patient.Study.Series.Image image) {
        guiManager.openRandomizerPreparation(image, true);
    }

    /**
     * Rejects null or childless data with an error dialog. Otherwise it asks for a target file,
     * suggesting randomizer.xml in the last used folder, and writes the data there. Cancelling the
     * dialog does nothing. A ResultDataException from saveTo goes to the caller, whose menu
     * handlers log it and show an error.
     */
    private void doExport(ResultData statusData) throws ResultData.ResultDataException {

        if (statusData == null || statusData.getNumberOfChildren() < 1) {
            Dialogs.showError("Export", "Keine zu exportierenden Datensätze gefunden.", tablePatients.getScene().getWindow());
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export");
        fileChooser.setInitialFileName("randomizer.xml");

        // Walks up from the remembered path until it reaches an existing directory or runs out of
        // parents. For example, a remembered /data/exports/old that has since been deleted becomes
        // /data/exports if that folder exists; a path with no existing ancestor ends as null.
        while ((defaultExImportDirectory != null) && !defaultExImportDirectory.isDirectory()) {
            defaultExImportDirectory = defaultExImportDirectory.getParentFile();
        }

        // After the loop the field is either null or a directory. This check only guards the
        // initial-directory setter against null.
        if ((defaultExImportDirectory != null) && defaultExImportDirectory.isDirectory()) {
            fileChooser.setInitialDirectory(defaultExImportDirectory);
        }

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XML-Dateien", "*.xml"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File exportFile = fileChooser.showSaveDialog(tablePatients.getScene().getWindow());
        if (exportFile != null) {
            // Remembers the chosen folder for the next export or import. This happens only after
            // the user picks a file, not on cancel.
            defaultExImportDirectory = exportFile.getParentFile();
            statusData.saveTo(exportFile);
            Dialogs.showInfo("Export", "Export erfolgreich.");
        }

    }

    /**
     * Lets the user pick a status file, reads it with RandomizerDicomRoot.getStatusData and
     * applies each Image child to the matching image in root. Each entry is handled on its own, so
     * a missing image or a failure shows an error and the loop moves on. The final info dialog
     * appears after all entries, even when some of them failed. Cancelling the dialog does
     * nothing.
     */
    private void doImport() throws ResultData.ResultDataException {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Datenimport");

        // Same fallback as in doExport, so export and import share one remembered folder.
        while ((defaultExImportDirectory != null) && !defaultExImportDirectory.isDirectory()) {
            defaultExImportDirectory = defaultExImportDirectory.getParentFile();
        }

        if ((defaultExImportDirectory != null) && defaultExImportDirectory.isDirectory()) {
            fileChooser.setInitialDirectory(defaultExImportDirectory);
        }

        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XML-Dateien", "*.xml"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*")
        );
        File importFile = fileChooser.showOpenDialog(tablePatients.getScene().getWindow());
        if (importFile != null) {
            defaultExImportDirectory = importFile.getParentFile();
            ResultData statusData = RandomizerDicomRoot.getStatusData(importFile);
            for (ResultData imageData : statusData.getChildren("Image")) {
                DicomImageId imageId = null;
                try {
                    // The patterns limit the level to 1 to 64 ASCII letters and the UID to 1 to 64
                    // digits or dots.
                    String level = imageData.getAttributeString("DicomLevel", "^[A-Za-z]{1,64}$");
                    String uid = imageData.getAttributeString("UID", "^[0-9.]{1,64}$");
                    // "Image" denotes the SOP level
                    DicomImageLevel imageLevel = "Image".equals(level) ? DicomImageLevel.SOP : DicomImageLevel.valueOf(level);
                    imageId = DicomImageId.of(imageLevel, uid);
                    // A null from findImage means root has no image with this ID. That is reported
                    // for this entry without aborting the rest of the import.
                    RandomizerDicomRoot.Patient.Study.Series.Image image = root.findImage(imageId);
                    if (image != null) {
                        image.importDataFrom(imageData);
                    } else {
                        LOG.log(Level.WARNING, "Importing image status data for ID {0} failed (image not found).", imageId);
                        Dialogs.showError("Datenimport", "Kein Bild mit der ID " + imageId + " gefunden.");
                    }
                } catch (ResultData.ResultDataException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Error while importing image status data for ID " + imageId, ex);
                    Dialogs.showError("Datenimport", "Fehler beim Datenimport für das Bild mit der ID " + imageId, ex);
                }
            }
            // Shown once after the loop, whether or not individual entries reported errors.
            Dialogs.showInfo("Datenimport", "Datenimport abgeschlossen.");
        }

    }

}
