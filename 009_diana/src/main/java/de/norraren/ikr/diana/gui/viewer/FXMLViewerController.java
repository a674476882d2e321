package de.norraren.ikr.diana.gui.viewer;

import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.ViewerDatabaseEntry;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;
import de.norraren.ikr.diana.gui.elements.ComboBoxAnalyzerModuleFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.TableCellAnalyzerModule;
import de.norraren.ikr.diana.gui.elements.TableCellBooleanIcon;
import de.norraren.ikr.diana.gui.elements.TableCellDateTime;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * FXML Controller class.
 *
 * FXML-Controller for the viewer module
 *
 */
public class FXMLViewerController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLViewerController.class.getName());

    // Viewer configuration
    private DIANAConfig config;

    // Observable lists
    private final ObservableList<ViewerDatabaseEntry> results = FXCollections.observableArrayList();
    private SortedList<ViewerDatabaseEntry> sortedResults;

    // Observable lists for the filter choice boxes
    private final ObservableList<AnalyzerModule> filterAnalyzerChoices = FXCollections.observableArrayList();
    private final ObservableList<String> filterBetrachtetChoices = FXCollections.observableArrayList();
    private final ObservableList<String> filterAuffaelligChoices = FXCollections.observableArrayList();

    private DianaGuiManager guiManager;
    private TaskManager taskManager;
    /**
     * A counter rather than a boolean, so suppressions can nest. setDefaultTableFilter holds it
     * while clearing a start picker, and that fires the picker listener, which takes it again.
     * With a flag, the inner reset would re-enable updates before the outer change finishes.
     * updateResultList does nothing while this is non-zero.
     */
    private final AtomicInteger ignoreTableFilterUpdate = new AtomicInteger(0);
    private final Label tablePlaceholderLabel = new Label();

    @FXML
    private TableView<ViewerDatabaseEntry> tableResults;
    @FXML
    private TableColumn<ViewerDatabaseEntry, String> columnDevice;
    @FXML
    private TableColumn<ViewerDatabaseEntry, String> columnAnalyzer;
    @FXML
    private TableColumn<ViewerDatabaseEntry, LocalDateTime> columnBildzeit;
    @FXML
    private TableColumn<ViewerDatabaseEntry, LocalDateTime> columnAnalysezeit;
    @FXML
    private TableColumn<ViewerDatabaseEntry, LocalDateTime> columnUebermittlungszeit;
    @FXML
    private TableColumn<ViewerDatabaseEntry, Boolean> columnBetrachtet;
    @FXML
    private TableColumn<ViewerDatabaseEntry, Boolean> columnAuffaellig;
    @FXML
    private TableColumn<ViewerDatabaseEntry, Boolean> columnGeoeffnet;
    @FXML
    private TextField filterDevice;
    @FXML
    private ComboBox<AnalyzerModule> filterAnalyzer;
    @FXML
    private DatePicker filterBildzeitVon;
    @FXML
    private DatePicker filterBildzeitBis;
    @FXML
    private DatePicker filterAnalysezeitVon;
    @FXML
    private DatePicker filterAnalysezeitBis;
    @FXML
    private DatePicker filterUebermittlungszeitVon;
    @FXML
    private DatePicker filterUebermittlungszeitBis;
    @FXML
    private ComboBox<String> filterBetrachtet;
    @FXML
    private ComboBox<String> filterAuffaellig;
    @FXML
    private Button buttonUpdateResultList;
    @FXML
    private Button buttonResetTableFilter;
    @FXML
    private Label labelStatus;

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXML calls this before initWithMainController, so config is available to everything that
        // method sets up.
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
    }

    /**
     * Initializes the main controller components aside from initialize(URL,
     * ResourceBundle) which may require a main controller as parameter.
     *
     * @param mainController The controller of the main window
     */
    public void initWithMainController(FXMLMainController mainController) {
        taskManager = mainController.getTaskManager();

        // The order matters. taskManager must be set before any handler can start a task.
        // initTableFilter pairs the pickers and fills the choices before setDefaultTableFilter
        // sets values on them. initTableContents and initStatus wire the result list before
        // updateResultList runs the first query.
        initIcons();
        initTable();
        initTableColumns();
        initTableRows();
        initTableFilter();
        initTableContents();
        initStatus();

        // The defaults are applied with updates suppressed, so the one updateResultList call below
        // runs the only initial query.
        setDefaultTableFilter();
        updateResultList();

        // A new cache clean task is started on each call, so this method is meant to run once per
        // controller.
        taskManager.startViewerAutoCleanCacheTask();
    }

    /**
     * Initializes the font-awesome icons for various components.
     */
    private void initIcons() {
        DianaIconFactory iconFactory = DianaIconFactory.getInstance();

        buttonUpdateResultList.setGraphic(iconFactory.getFxIconNode(FontAwesome.REFRESH));
        buttonResetTableFilter.setGraphic(iconFactory.getFxIconNode(FontAwesome.UNDO));
    }

    /**
     * Initializes the area of the table view.
     */
    private void initTable() {
        // Multiple selection is what the compare, export, preload and import actions work on.
        tableResults.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tablePlaceholderLabel.setTextAlignment(TextAlignment.CENTER);
        tablePlaceholderLabel.setFont(Font.font(null, FontWeight.BOLD, 12));
        tableResults.setPlaceholder(tablePlaceholderLabel);
    }

    /**
     * Initializes the table columns within the table view.
     */
    private void initTableColumns() {
        columnDevice.setCellValueFactory(cellData -> cellData.getValue().deviceProperty());
        columnAnalyzer.setCellValueFactory(cellData -> cellData.getValue().analyzerIdProperty());
        columnAnalyzer.setCellFactory(param -> new TableCellAnalyzerModule());
        columnBildzeit.setCellValueFactory(cellData -> cellData.getValue().bildzeitpunktProperty());
        columnBildzeit.setCellFactory(param -> new TableCellDateTime("dd.MM.yyyy HH:mm:ss"));
        columnAnalysezeit.setCellValueFactory(cellData -> cellData.getValue().analysezeitpunktProperty());
        columnAnalysezeit.setCellFactory(param -> new TableCellDateTime("dd.MM.yyyy HH:mm:ss"));
        columnUebermittlungszeit.setCellValueFactory(cellData -> cellData.getValue().uebermittlungszeitpunktProperty());
        columnUebermittlungszeit.setCellFactory(param -> new TableCellDateTime("dd.MM.yyyy HH:mm:ss"));
        columnBetrachtet.setCellValueFactory(cellData -> cellData.getValue().betrachtetProperty());
        columnBetrachtet.setCellFactory(CheckBoxTableCell.forTableColumn(columnBetrachtet));
        columnAuffaellig.setCellValueFactory(cellData -> cellData.getValue().auffaelligProperty());
        columnAuffaellig.setCellFactory(CheckBoxTableCell.forTableColumn(columnAuffaellig));
        columnGeoeffnet.setCellValueFactory(cellData -> cellData.getValue().geoeffnetProperty());
        columnGeoeffnet.setCellFactory(param -> new TableCellBooleanIcon<>(FontAwesome.EYE, 18));
    }

    /**
     * Initializes the table rows within the table view.
     */
    private void initTableRows() {
        final DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();

        tableResults.setRowFactory(target -> {
            TableRow<ViewerDatabaseEntry> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                // Only a double click on a row that holds an entry opens it.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    showResult(row.getItem());
                }
            });

            // Each row builds its own menu and items, but the handlers act on the table's whole
            // selection, not only on the clicked row.
            final ContextMenu rowMenu = new ContextMenu();

            final MenuItem menuItemOpen = new MenuItem();
            final MenuItem menuItemDicomHeader = new MenuItem();
            final MenuItem menuItemDicomHeaderCompare = new MenuItem();
            final MenuItem menuItemTickets = new MenuItem();
            final MenuItem menuItemCache = new MenuItem();
            final MenuItem menuItemExportResult = new MenuItem();
            final MenuItem menuItemOpenResultDir = new MenuItem();
            final MenuItem menuItemImportImage = new MenuItem();

            menuItemDicomHeader.setText("DICOM-Header anzeigen");
            menuItemDicomHeaderCompare.setText("DICOM-Header vergleichen");
            menuItemTickets.setText("Gerätetickets anzeigen");
            menuItemCache.setText("Daten in den Cache laden");
            menuItemOpenResultDir.setText("Ergebnisverzeichnis anzeigen");

            row.setOnContextMenuRequested((ContextMenuEvent contextMenuEvent) -> {
                ObservableList<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();

                // The enabling rules are re-evaluated on every request from the current selection
                // size. Compare needs exactly two entries, and tickets and the result directory
                // need exactly one.
                menuItemDicomHeaderCompare.setDisable(selectedItems.size() != 2);
                menuItemTickets.setDisable(selectedItems.size() != 1);
                menuItemOpenResultDir.setDisable(selectedItems.size() != 1);

                if (selectedItems.size() > 1) {
                    menuItemOpen.setText("Ergebnisse anzeigen");
                    menuItemExportResult.setText("Analyseergebnisse exportieren");
                    menuItemImportImage.setText("Bilder in Analyzer übernehmen");
                } else {
                    menuItemOpen.setText("Ergebnis anzeigen");
                    menuItemExportResult.setText("Analyseergebnis exportieren");
                    menuItemImportImage.setText("Bild in Analyzer übernehmen");
                }
            });

            menuItemOpen.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE));
            menuItemDicomHeader.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemDicomHeaderCompare.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemTickets.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.LIST));
            menuItemCache.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.DOWNLOAD));
            menuItemExportResult.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemOpenResultDir.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
            menuItemImportImage.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.WRENCH));

            menuItemOpen.setOnAction((ActionEvent event) -> {
                ObservableList<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();

                selectedItems.stream()
                        .forEach((vdbEntry) -> showResult(vdbEntry));
            });

            menuItemDicomHeader.setOnAction((ActionEvent event) -> {
                ObservableList<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();

                selectedItems.stream()
                        .forEach((vdbEntry) -> taskManager.startViewerShowDicomHeaderTask(vdbEntry, null));
            });

            menuItemDicomHeaderCompare.setOnAction((ActionEvent event) -> {
                ObservableList<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();
                // The indexes 0 and 1 rely on the menu item being disabled unless exactly two
                // entries are selected.
                ViewerDatabaseEntry vdbEntryA = selectedItems.get(0);
                ViewerDatabaseEntry vdbEntryB = selectedItems.get(1);

                if (vdbEntryA != null && vdbEntryB != null) {
                    taskManager.startViewerShowDicomHeaderTask(vdbEntryA, vdbEntryB);
                }
            });

            menuItemTickets.setOnAction((ActionEvent event) -> showDeviceTickets());

            menuItemCache.setOnAction((ActionEvent event) -> taskManager.startViewerPreloadResultsTask(tableResults.getSelectionModel().getSelectedItems()));

            menuItemExportResult.setOnAction((ActionEvent event) -> {
                try {
                    List<Result> results = new ArrayList<>();
                    List<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();

                    // Entries without a result are skipped silently. An exception from any entry
                    // aborts the whole export and shows one error dialog.
                    for (ViewerDatabaseEntry vdbEntry : selectedItems) {
                        Result result = vdbEntry.getResult();
                        if (result != null) {
                            results.add(result);
                        }
                    }

                    taskManager.startAnalyzerViewerExportResultTask(results);
                } catch (IOException | Result.NoSuchResultException | MammoControlInterfaceException ex) {
                    LOG.log(Level.WARNING, "Exporting analysis result data failed.", ex);
                    Dialogs.showError("Fehler", "Während des Exports ist ein Fehler aufgetreten.", ex);
                }
            });

            menuItemOpenResultDir.setOnAction((ActionEvent event) -> {
                try {
                    ObservableList<ViewerDatabaseEntry> selectedItems = tableResults.getSelectionModel().getSelectedItems();

                    // The loop covers the selection, but the menu item is enabled only when
                    // exactly one entry is selected.
                    for (ViewerDatabaseEntry vdbEntry : selectedItems) {
                        Result result = vdbEntry.getResult();
                        if (result != null) {
                            DirectoryFunctions.show(result.getResultDir());
                        }
                    }
                } catch (IOException | Result.NoSuchResultException | MammoControlInterfaceException ex) {
                    LOG.log(Level.WARNING, "Showing analysis result directory failed.", ex);
                    Dialogs.showError("Fehler", "Während des Anzeigens ist ein Fehler aufgetreten.", ex);
                }
            });

            menuItemImportImage.setOnAction((ActionEvent event) -> taskManager.startViewerImportImageTask(tableResults.getSelectionModel().getSelectedItems()));

            rowMenu.getItems().addAll(menuItemOpen,
                    menuItemDicomHeader,
                    menuItemDicomHeaderCompare,
                    menuItemTickets,
                    new SeparatorMenuItem(),
                    menuItemCache,
                    menuItemExportResult,
                    menuItemOpenResultDir,
                    menuItemImportImage);

            // Empty rows get no context menu, so every handler can assume a selection exists
            // behind an actual entry.
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(rowMenu)
                            .otherwise((ContextMenu) null));

            return row;
        });
    }

    /**
     * Initializes the table filter area.
     */
    private void initTableFilter() {
        Callback<ListView<AnalyzerModule>, ListCell<AnalyzerModule>> filterAnalyzerFactory = new ComboBoxAnalyzerModuleFactory();

        // The button cell comes from the same factory as the list cells, so the selected module
        // renders like the drop-down entries.
        filterAnalyzer.setButtonCell(filterAnalyzerFactory.call(null));
        filterAnalyzer.setCellFactory(filterAnalyzerFactory);

        // The leading null choice stands for "no analyzer filter". queryInsertAnalyzerModule adds
        // nothing for it.
        filterAnalyzerChoices.add(null);

        for (AnalyzerModule am : AnalyzerModule.getAnalyzers()) {
            filterAnalyzerChoices.add(am);
        }

        filterAnalyzer.setItems(filterAnalyzerChoices);

        pairDatePickers(filterBildzeitVon, filterBildzeitBis);
        pairDatePickers(filterAnalysezeitVon, filterAnalysezeitBis);
        pairDatePickers(filterUebermittlungszeitVon, filterUebermittlungszeitBis);

        // The empty string stands for "no filter". queryInsertBoolean only adds a condition for
        // "ja" or "nein".
        filterBetrachtetChoices.add("");
        filterBetrachtetChoices.add("ja");
        filterBetrachtetChoices.add("nein");

        filterBetrachtet.setItems(filterBetrachtetChoices);

        filterAuffaelligChoices.add("");
        filterAuffaelligChoices.add("ja");
        filterAuffaelligChoices.add("nein");

        filterAuffaellig.setItems(filterAuffaelligChoices);
    }

    /**
     * Sets the default table filter conditions.
     */
    private void setDefaultTableFilter() {
        // Disable filter updates while changing the default filter values
        ignoreTableFilterUpdate.incrementAndGet();

        try {
            String db = config.getDatabase();

            // Default values for the quality assurance databases
            if (db != null && db.startsWith("qs_muenster")) {
                // The "Bis" pickers are cleared indirectly. Setting a "Von" picker to null makes
                // its pairDatePickers listener reset the paired end date. If "Von" was already
                // null, the end date is already null by the same rule.
                filterDevice.setText("");
                filterAnalyzer.setValue(null);
                filterBildzeitVon.setValue(null);
                filterAnalysezeitVon.setValue(null);
                filterUebermittlungszeitVon.setValue(null);

                filterBetrachtet.setValue("nein");
                filterAuffaellig.setValue("");
            } // Default values for the regular viewer operation
            else {
                filterDevice.setText("");
                filterAnalyzer.setValue(null);
                filterBildzeitVon.setValue(null);
                filterAnalysezeitVon.setValue(null);
                filterUebermittlungszeitVon.setValue(LocalDate.now());
                // Needed here because the start date becomes today rather than null, so the
                // pairing listener would not clear the end date.
                filterUebermittlungszeitBis.setValue(null);

                filterBetrachtet.setValue("");
                filterAuffaellig.setValue("");
            }
        } finally {
            ignoreTableFilterUpdate.decrementAndGet();
        }
    }

    /**
     * Initializes the table view contents.
     */
    private void initTableContents() {
        // The task fills the unsorted results list, and the table shows this sorted view. Because
        // its comparator is bound to the table, clicking a header re-sorts locally without a new
        // query.
        sortedResults = new SortedList<>(results);

        sortedResults.comparatorProperty().bind(tableResults.comparatorProperty());
        tableResults.setItems(sortedResults);

        // By default the newest transmission comes first. openNeighbour walks this same displayed
        // order.
        tableResults.getSortOrder().add(columnUebermittlungszeit);
        columnUebermittlungszeit.setSortType(TableColumn.SortType.DESCENDING);
    }

    /**
     * Initializes the result list status.
     */
    private void initStatus() {
        // Update status message when the list of results has been changed
        results.addListener((ListChangeListener.Change<? extends ViewerDatabaseEntry> c) -> Platform.runLater(() -> {
            // Runs later on the FX application thread and reads the list size when it runs, so a
            // burst of changes ends with the final count.
            if (!results.isEmpty()) {
                labelStatus.setText(results.size() + " Ergebnisse gefunden");
            } else {
                labelStatus.setText("");
            }
        }));
    }

    /**
     * Listener: User requested to update the list of results.
     *
     * @param event
     */
    @FXML
    private void handleButtonUpdateResultListAction(ActionEvent event) {
        updateResultList();
    }

    /**
     * Listener: User requested to reset the table filter to its default values
     * and update the list of results.
     *
     * @param event
     */
    @FXML
    private void handleButtonResetTableFilterAction(ActionEvent event) {
        setDefaultTableFilter();
        updateResultList();
    }

    /**
     * Updates the list of results.
     */
    @FXML
    private void updateResultList() {
        // Don't update the list of results while filter values are being changed programmatically.
        if (ignoreTableFilterUpdate.get() == 0) {
            // Keys are database column names, and a missing key means no condition on that column.
            // Values are a trimmed String, a Boolean, a single LocalDate (from that day on) or a
            // LocalDate[2] holding {from, to}.
            Map<String, Object> query = new HashMap<>();

            queryInsertString(query, "mid", filterDevice.getText());
            queryInsertAnalyzerModule(query, "analyse_modul", filterAnalyzer.getValue());
            queryInsertDate(query, "bildzeitpunkt", filterBildzeitVon.getValue(), filterBildzeitBis.getValue());
            queryInsertDate(query, "analysezeitpunkt", filterAnalysezeitVon.getValue(), filterAnalysezeitBis.getValue());
            queryInsertDate(query, "zeitpunkt", filterUebermittlungszeitVon.getValue(), filterUebermittlungszeitBis.getValue());
            queryInsertBoolean(query, "betrachtet", filterBetrachtet.getValue());
            queryInsertBoolean(query, "auffaellig", filterAuffaellig.getValue());

            // The placeholder label's text property is handed to the task, so the task decides
            // what the empty table shows.
            taskManager.startViewerUpdateListTask(query, results, config.getViewerMaxErgebnisanzahl(), tablePlaceholderLabel.textProperty());
        }
    }

    /**
     * Disables or enables the buttons and filter controls of the viewer
     * module.
     *
     * @param disabled Disables all corresponding components if true, otherwise
     * enables them.
     */
    public void disableControls(boolean disabled) {
        buttonUpdateResultList.setDisable(disabled);
        buttonResetTableFilter.setDisable(disabled);

        filterDevice.setDisable(disabled);
        filterAnalyzer.setDisable(disabled);
        filterBildzeitVon.setDisable(disabled);
        // The "Bis" pickers are not listed because pairDatePickers binds their disable property.
        // Calling setDisable on a bound property throws, so they follow their "Von" picker through
        // the binding instead.
        filterAnalysezeitVon.setDisable(disabled);
        filterUebermittlungszeitVon.setDisable(disabled);
        filterBetrachtet.setDisable(disabled);
        filterAuffaellig.setDisable(disabled);
    }

    /**
     * Searches for the analysis result of a specific distance from the current
     * one and opens the other analysis result.
     *
     * @param vdbEntry Current viewer database entry
     * @param distance Offset to the other analysis result
     */
    public void openNeighbour(ViewerDatabaseEntry vdbEntry, int distance) {
        // Entries are matched by getDeid, and distance is an offset in the displayed sort order.
        // With distance -1 on row 5, row 4 opens. If the target is out of range, or the entry is
        // not in the list, nothing happens.
        for (int i = 0; i < sortedResults.size(); i++) {
            if (sortedResults.get(i).getDeid().equals(vdbEntry.getDeid())) {
                i += distance;

                if (i >= 0 && i < sortedResults.size()) {
                    // The selection is cleared so it does not keep pointing at the previous entry.
                    tableResults.getSelectionModel().clearSelection();
                    showResult(sortedResults.get(i));
                }
                return;
            }
        }
    }

    /**
     * Starts a viewer task to show an analysis result.
     *
     * @param vdbEntry The correspondending database entry for the viewer
     */
    private void showResult(ViewerDatabaseEntry vdbEntry) {
        taskManager.startViewerShowResultTask(vdbEntry);
    }

    /**
     * Opens the ticket view of the corresponding device.
     */
    private void showDeviceTickets() {
        List<ViewerDatabaseEntry> vdbEntries = tableResults.getSelectionModel().getSelectedItems();

        // This checks the selection again rather than trusting the menu's enabled state.
        if (vdbEntries.size() == 1) {
            ViewerDatabaseEntry vdbEntry = vdbEntries.get(0);

            if (vdbEntry != null) {

                // For a device value M, the result is the configured ticket URL followed by
                // "?view=geraet&mid=M".
                StringBuilder url = new StringBuilder(config.getTicketUrl());
                url.append("?view=geraet");
                url.append("&mid=").append(vdbEntry.getDevice());

                taskManager.startMCWebFormTask(url.toString());
            }
        }
    }

    /**
     * Pairs two DatePickers together. The second is disabled if there is an
     * empty value in the first. An error dialog is shown and the second value
     * is cleared if the end date does not lie after the start date.
     *
     * @param startPicker First given temporal value
     * @param endPicker Second given temporal value
     */
    private void pairDatePickers(DatePicker startPicker, DatePicker endPicker) {

        // Disable the second date picker whenever the first one is disabled or its value is null
        endPicker.disableProperty().bind(Bindings.or(startPicker.disableProperty(), startPicker.valueProperty().isNull()));

        // If the first date picker is cleared, the second one will be reset to empty as well.
        startPicker.valueProperty().addListener(c -> {
            if (startPicker.getValue() == null) {
                // Suppressed so that clearing the end date as a side effect does not trigger its
                // own list update.
                ignoreTableFilterUpdate.incrementAndGet();
                try {
                    endPicker.setValue(null);
                } finally {
                    ignoreTableFilterUpdate.decrementAndGet();
                }
            } else if (ignoreTableFilterUpdate.get() == 0 && endPicker.getValue() != null && !endPicker.getValue().isAfter(startPicker.getValue())) {
                Dialogs.showError("Datumsauswahl", "Das Enddatum muss nach dem Startdatum liegen.");
                endPicker.setValue(null);
            }
        });

        // Check that the end date lies after the start date
        endPicker.valueProperty().addListener(c -> {
            LocalDate startDate = startPicker.getValue();
            LocalDate endDate = endPicker.getValue();

            if (startDate != null && endDate != null) {
                // The end must lie strictly after the start, so picking the same day as the start
                // is rejected. Resetting the end to null fires this listener again, but it then
                // passes because endDate is null.
                if (!endDate.isAfter(startDate)) {
                    Dialogs.showError("Datumsauswahl", "Das Enddatum muss nach dem Startdatum liegen.");
                    endPicker.setValue(null);
                }
            }
        });
    }

    /**
     * Inserts a string value into the query.
     *
     * @param query Filter conditions
     * @param column Name of the corresponding column within the database table
     * @param filter String value to insert
     */
    private void queryInsertString(Map<String, Object> query, String column, String filter) {
        // Input that is blank or only whitespace adds no condition. Other input is stored trimmed,
        // so "  X1 " is stored as "X1".
        if (filter != null && !filter.trim().isEmpty()) {
            query.put(column, filter.trim());
        }
    }

    /**
     * Inserts a boolean value into the query.
     *
     * @param query Filter conditions
     * @param column Name of the corresponding column within the database table
     * @param filter Selected choice ("ja", "nein" or empty)
     */
    private void queryInsertBoolean(Map<String, Object> query, String column, String filter) {
        // If there was selected "ja" for "Betrachtet" or "Auffaellig", the filter will be set to true, otherwise to false
        // If the field was not selected, the database is not asked in that way.
        if (filter != null) {
            // The match is exact and case-sensitive. "ja" maps to true and "nein" to false. Any
            // other value, including "" and null, leaves the column unfiltered.
            if (filter.equals("ja")) {
                query.put(column, true);
            } else if (filter.equals("nein")) {
                query.put(column, false);
            }
        }
    }

    /**
     * Inserts filter for a temporal condition into the query.
     *
     * @param query Filter conditions
     * @param column Name of the corresponding column within the database table
     * @param startDate Not before the given start date
     * @param endDate Not after the given end date
     */
    private void queryInsertDate(Map<String, Object> query, String column, LocalDate startDate, LocalDate endDate) {
        // An end date without a start date is ignored. The pickers already prevent that state.
        if (startDate != null) {
            if (endDate != null) {
                query.put(column, new LocalDate[]{startDate, endDate});
            } else {
                query.put(column, startDate);
            }
        }
    }

    /**
     * Inserts an analyzer module into the query.
     *
     * @param query Filter conditions
     * @param column Name of the corresponding column within the database table
     * @param filter Selected analyzer module
     */
    private void queryInsertAnalyzerModule(Map<String, Object> query, String column, AnalyzerModule filter) {
        if (filter != null) {
            // This delegates so the analyzer ID gets the same trimming and blank check as a typed
            // string.
            queryInsertString(query, column, filter.getAnalyzerID());
        }
    }
}
