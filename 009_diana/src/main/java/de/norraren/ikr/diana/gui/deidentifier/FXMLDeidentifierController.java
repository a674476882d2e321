/*
 * JavaFX controller for a screen that lists patients, their studies and the studies' image
 * thumbnails, and lets the user import, pseudonymize, send, open, delete and protect them. The
 * Patients model is built in initData, registered with the shared image registry, and shown in the
 * patient table. Selecting exactly one patient fills the study table, and selecting exactly one
 * study fills the thumbnail box. Two shared flags gate the controls: guiDisabled locks the whole
 * screen, and isCtpConfigInvalid disables every send action. FXML must call initialize first, and
 * then initWithMainController must run once before the screen is used.
 */
package de.norraren.ikr.diana.gui.deidentifier;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.directorywatcher.DirectoryWatcher;
import de.norraren.ikr.diana.core.directorywatcher.DirectoryWatcherEvent;
import de.norraren.ikr.diana.core.model.CtpConfig;
import de.norraren.ikr.diana.core.model.DianaModule;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.core.model.deidentifier.Patients;
import de.norraren.ikr.diana.core.model.deidentifier.PseudonymizationProtocol;
import de.norraren.ikr.diana.core.model.deidentifier.PseudonymizationProtocolFactory;
import de.norraren.ikr.diana.core.model.deidentifier.StudyOrigin;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.SelectionHBox;
import de.norraren.ikr.diana.gui.elements.TableCellCheckBoxRO;
import de.norraren.ikr.diana.gui.elements.TableCellComboBox;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.DragAndDrop;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.gui.util.Tooltip;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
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
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * FXML Controller for the deidentifier view.
 */
public class FXMLDeidentifierController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLDeidentifierController.class.getName());
    private DIANAConfig config;
    /**
     * Set only through disableControls; initDisabled binds the disable state of nearly every
     * control to it, so one call locks or unlocks the screen.
     */
    private final BooleanProperty guiDisabled = new SimpleBooleanProperty(false);
    /**
     * Starts as true so that every send action stays disabled until initData has fetched a config
     * and found it valid; the toolbar button and each context-menu send item bind to it.
     */
    private final ReadOnlyBooleanWrapper isCtpConfigInvalid = new ReadOnlyBooleanWrapper(true);
    private DianaGuiManager guiManager;
    private TaskManager taskManager;
    private MammoControlInterface mammoControlInterface;
    private DicomImageRegistry dicomImageRegistry;
    /**
     * Created in initData; null until initWithMainController has run, so no handler that reads it
     * may fire before then.
     */
    private Patients patients;
    /**
     * Created in initThumbnails; its selection drives the header button and the thumbnail context
     * menu, and its items are replaced whenever the study selection changes.
     */
    private SelectionHBox<Patients.Patient.Study.Image> thumbnailBox;

    // FXML code
    @FXML
    private SplitPane splitPaneDicomHierarchy;
    @FXML
    private TableView<Patients.Patient> tablePatients;
    @FXML
    private TableColumn<Patients.Patient, String> columnPatientId;
    @FXML
    private TableColumn<Patients.Patient, String> columnPatientName;
    @FXML
    private TableColumn<Patients.Patient, String> columnPatientBirthDate;
    @FXML
    private TableColumn<Patients.Patient, PseudonymizationProtocol> columnPatientPseudonymizationProtocol;
    @FXML
    private TableColumn<Patients.Patient, String> columnPatientPseudonymId;
    @FXML
    private TableColumn<Patients.Patient, Boolean> columnPatientProtected;
    @FXML
    private TableColumn<Patients.Patient, Boolean> columnPatientPseudonymized;
    @FXML
    private TableColumn<Patients.Patient, Boolean> columnPatientSent;
    @FXML
    private TableView<Patients.Patient.Study> tableStudies;
    @FXML
    private TableColumn<Patients.Patient.Study, String> columnStudyDate;
    @FXML
    private TableColumn<Patients.Patient.Study, String> columnStudyTime;
    @FXML
    private TableColumn<Patients.Patient.Study, String> columnStudyDescription;
    @FXML
    private TableColumn<Patients.Patient.Study, String> columnStudyModality;
    @FXML
    private TableColumn<Patients.Patient.Study, StudyOrigin> columnStudyOrigin;
    @FXML
    private TableColumn<Patients.Patient.Study, Boolean> columnStudyPseudonymized;
    @FXML
    private TableColumn<Patients.Patient.Study, Boolean> columnStudySent;
    @FXML
    private ScrollPane thumbnailScrollPane;
    @FXML
    private SplitMenuButton splitMenuButtonImportDicomDirectory;
    @FXML
    private MenuItem menuItemImportDicomFile;
    @FXML
    private Button buttonPseudonymise;
    @FXML
    private Button buttonShowDicomHeader;
    @FXML
    private Button buttonSend;
    @FXML
    private Button buttonOpenOutputDir;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        config = DIANAConfigFactory.getInstance().getConfig();
        guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
    }

    /**
     * Completes setup in a fixed order: the model must exist before the watcher, the tables and
     * the registry listener use it, and the thumbnail box must exist before initDisabled and
     * initTableContents bind to it. Any exception from building the model propagates before any UI
     * wiring is done.
     */
    public void initWithMainController(FXMLMainController mainContoller) throws ResultData.ResultDataException {
        taskManager = mainContoller.getTaskManager();
        dicomImageRegistry = mainContoller.getDicomImageRegistry();
        initData();
        initIcons();
        initOutputDirectoryWatcher(mainContoller);
        initTable();
        // Must precede initDisabled, which binds the header button to this box's selection, and
        // initTableContents, which sets the box's items.
        initThumbnails();
        initDisabled();
        initTableColumns();
        initTableRows();
        initTableContents();
        // Registered last, after the tables are bound to the model, so the model is attached to
        // the shared registry only once its views exist.
        dicomImageRegistry.addListener(patients);
        // Files dropped onto the hierarchy split pane are passed to the same task manager that the
        // import buttons use.
        DragAndDrop.importDraggedDicomFiles(splitPaneDicomHierarchy, taskManager);
    }

    /**
     * Builds the model from every pseudonymization protocol and a status.xml file in the module's
     * directory, then asks the remote interface for its CTP config. A failed request is logged and
     * not rethrown; the config then stays null and counts as invalid.
     */
    private void initData() throws ResultData.ResultDataException {
        List<PseudonymizationProtocol> protocols = PseudonymizationProtocolFactory.createAll();
        File statusFile = new File(config.getDianaModuleDirectory(DianaModule.Deidentifier), "status.xml");
        patients = new Patients(protocols, statusFile, dicomImageRegistry);
        CtpConfig ctpConf = null;
        try {
            ctpConf = mammoControlInterface.getCtpConfig();
        } catch (MammoControlInterfaceException ex) {
            LOG.log(Level.WARNING, "An error occured while trying to get CTP config data.", ex);
        }
        // Invalid when the config could not be fetched or reports itself invalid; for example, an
        // exception above leaves ctpConf null, so the flag becomes true and all send controls stay
        // disabled.
        isCtpConfigInvalid.set(ctpConf == null || !ctpConf.isValid());
        LOG.log(Level.INFO, "CTP config is {0}.", (isCtpConfigInvalid.get() ? "invalid" : "valid"));
    }

    private void initIcons() {
        DianaIconFactory iconFactory = DianaIconFactory.getInstance();
        splitMenuButtonImportDicomDirectory.setGraphic(iconFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        menuItemImportDicomFile.setGraphic(iconFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        buttonPseudonymise.setGraphic(iconFactory.getFxIconNode(FontAwesome.USER));
        buttonShowDicomHeader.setGraphic(iconFactory.getFxIconNode(FontAwesome.HEADER));
        buttonSend.setGraphic(iconFactory.getFxIconNode(FontAwesome.CLOUD_UPLOAD));
        buttonOpenOutputDir.setGraphic(iconFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
    }

    /**
     * Watches the configured output directory so the model can react when pseudonymized files are
     * removed outside the application. With no directory configured the watcher is skipped and
     * only a warning is logged; a missing directory is created first so there is something to
     * watch. The watcher is stopped through the main controller's close listener.
     */
    private void initOutputDirectoryWatcher(FXMLMainController mainContoller) {
        File outputDir = config.getDeidentifierOutputDirectory();
        if (outputDir == null) {
            LOG.log(Level.WARNING, "Cannot initialize DirectoryWatcher due to undefined output directory.");
            return;
        }
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        LOG.log(Level.INFO, "Initializing DirectoryWatcher for directory {0}", outputDir.getAbsolutePath());
        DirectoryWatcher watcher = new DirectoryWatcher(outputDir);
        watcher.addDirectoryWatcherListener((DirectoryWatcherEvent event) -> {
            // Only deletions trigger a recheck; added or changed files are ignored, because only a
            // removed file can make a pseudonymized flag stale.
            if (!event.getDeletedFileSet().isEmpty()) {
                patients.verifyPseudonymized();
            }
        });
        watcher.addDirectoryWatcherInterruptor(taskManager);
        mainContoller.addCloseListener(() -> {
            watcher.stop();
        });
        watcher.start();
    }

    private void initTable() {
        // Multi-selection is allowed, but the selection listeners in initTableContents show child
        // rows only when exactly one row is selected; larger selections serve the bulk
        // context-menu actions.
        tablePatients.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableStudies.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void initThumbnails() {
        // Factory run by the box for each image: it builds a StackPane holding the thumbnail, a
        // status label and a completeness label, plus a per-image context menu whose actions work
        // on the box's whole current selection, not just this image.
        thumbnailBox = new SelectionHBox<>((Patients.Patient.Study.Image thisImage) -> {
            // Create thumbnail image view
            ImageView iv = new ImageView();
            // Bound rather than set, so a thumbnail that changes after the node is built still
            // appears.
            iv.imageProperty().bind(thisImage.getDicomImage().getThumbnail());
            iv.setPreserveRatio(true);
            // Only the height is fixed from the config; preserveRatio scales the width to match,
            // so wide and tall images keep their shape.
            iv.setFitHeight(config.getThumbnailSize());
            iv.setOnMouseClicked(event -> {
                // Only a primary-button double click opens the viewer; single clicks are left to
                // the box's own selection handling.
                if (event.getButton() == MouseButton.PRIMARY) {
                    if (event.getClickCount() == 2) {
                        openDicomImage(thisImage);
                    }
                }
            });

            // Create context menu
            ContextMenu contextMenu = new ContextMenu();
            MenuItem menuItemOpen = new MenuItem();
            MenuItem menuItemDicomHeader = new MenuItem();
            MenuItem menuItemSend = new MenuItem();
            MenuItem menuItemOpenOutputDir = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            MenuItem menuItemDeletePseudonymized = new MenuItem();
            // Counts the box's current selection; with more than one selected image, the open and
            // delete items switch to their plural wording.
            IntegerBinding selectCount = Bindings.size(thumbnailBox.getSelectedItems());
            BooleanBinding multiSelect = selectCount.greaterThan(1);
            menuItemOpen.textProperty().bind(Bindings.when(multiSelect).then("Aufnahmen anzeigen").otherwise("Aufnahme anzeigen"));
            menuItemDicomHeader.setText("DICOM-Header anzeigen");
            menuItemSend.setText("Online versenden");
            menuItemOpenOutputDir.setText("Offline versenden");
            menuItemDelete.textProperty().bind(Bindings.when(multiSelect).then("Aufnahmen löschen").otherwise("Aufnahme löschen"));
            menuItemDeletePseudonymized.setText("Pseudonymisierung löschen");
            DianaIconFactory iconFactory = DianaIconFactory.getInstance();
            menuItemOpen.setGraphic(iconFactory.getFxIconNode(FontAwesome.SEARCH));
            menuItemDicomHeader.setGraphic(iconFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemSend.setGraphic(iconFactory.getFxIconNode(FontAwesome.CLOUD_UPLOAD));
            menuItemOpenOutputDir.setGraphic(iconFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemDeletePseudonymized.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            // Online sending needs a valid CTP config, so this item is disabled for as long as the
            // flag set in initData is true.
            menuItemSend.disableProperty().bind(isCtpConfigInvalid);
            menuItemOpen.setOnAction(event -> {
                for (Patients.Patient.Study.Image image : thumbnailBox.getSelectedItems()) {
                    openDicomImage(image);
                }
            });
            menuItemDicomHeader.setOnAction(event -> {
                for (Patients.Patient.Study.Image image : thumbnailBox.getSelectedItems()) {
                    showDicomHeader(image);
                }
            });
            // After confirmation, sends only the selected images that are already pseudonymized;
            // others are skipped without notice. An image marked as sent has that flag cleared
            // first, so it is sent again. If nothing qualifies, an empty list is still passed to
            // the task manager.
            menuItemSend.setOnAction(event -> {
                boolean confirmed = Dialogs.askForConfirmation("Online versenden", "Bitte prüfen Sie vor dem Senden erneut die Vollständigkeit und Korrektheit aller Angaben. Eine nachträgliche Korrektur erfordert die telefonische Rücksprache mit Ihrem Referenzzentrum Mammographie.\n\nSollen die pseudonymisierten Aufnahmen jetzt an Ihr Referenzzentrum Mammographie gesendet werden?", thumbnailBox.getScene().getWindow());
                if (!confirmed) {
                    return;
                }
                List<Patients.Patient.Study.Image> imagesToSend = new ArrayList<>();
                for (Patients.Patient.Study.Image image : thumbnailBox.getSelectedItems()) {
                    if (image.getPseudonymized()) {
                        if (image.getSent()) {
                            image.setSent(false);
                        }
                        imagesToSend.add(image);
                    }
                }
                taskManager.startDeidentifierSendTask(imagesToSend);
            });
            // Uses all items in the box, not the selection, and opens the output directory of the
            // first item's study. The box is only ever filled from a single study's images, so
            // that is the study shown. Nothing happens when the box is empty or has no list.
            menuItemOpenOutputDir.setOnAction(event -> {
                List<Patients.Patient.Study.Image> images = thumbnailBox.getItems();
                if (images != null && !images.isEmpty()) {
                    DirectoryFunctions.show(images.get(0).getStudy().determineOutputDir());
                }
            });
            // The dialog wording depends on whether more than one image is selected. The selection
            // is copied before the loop because deleting images can change the live selected list
            // while it is being iterated. A failed delete is logged and the loop moves on to the
            // next image.
            menuItemDelete.setOnAction(event -> {
                boolean confirmed;
                if (thumbnailBox.getSelectedItems().size() > 1) {
                    confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", thumbnailBox.getScene().getWindow());
                } else {
                    confirmed = Dialogs.askForConfirmation("Aufnahme löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählte Aufnahme wirklich löschen?", thumbnailBox.getScene().getWindow());
                }
                if (confirmed) {
                    List<Patients.Patient.Study.Image> imagesToDelete = new ArrayList<>(thumbnailBox.getSelectedItems());
                    for (Patients.Patient.Study.Image image : imagesToDelete) {
                        try {
                            image.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete " + image, ex);
                        }
                    }
                }
            });
            // Clears the pseudonymized flag on each selected image without asking for
            // confirmation.
            menuItemDeletePseudonymized.setOnAction(event -> {
                for (Patients.Patient.Study.Image image : thumbnailBox.getSelectedItems()) {
                    image.setPseudonymized(false);
                }
            });
            contextMenu.getItems().addAll(menuItemOpen, menuItemDicomHeader,
                    new SeparatorMenuItem(), menuItemSend, menuItemOpenOutputDir,
                    new SeparatorMenuItem(), menuItemDelete, menuItemDeletePseudonymized);

            // A right-click on an image outside the current selection makes it the only selected
            // image, so the menu acts on what was clicked; a right-click inside a multi-selection
            // keeps that selection. The event is consumed so no parent handler reacts to the same
            // right-click.
            iv.setOnContextMenuRequested(contextMenuEvent -> {
                if (!thumbnailBox.getSelectedItems().contains(thisImage)) {
                    thumbnailBox.setSelectedItem(thisImage);
                }
                contextMenu.show(iv, contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
                contextMenuEvent.consume();
            });

            // Create status label
            Label status = new Label();
            status.setTextFill(Color.AQUA);
            StackPane.setAlignment(status, Pos.BOTTOM_LEFT);
            // Two-line overlay that stays in step with the image: the first line shows the
            // pseudonymized marker, the second the sent marker, and each line is empty while its
            // flag is false.
            FxUtil.uiBind(status.textProperty(), Bindings.concat(Bindings.when(thisImage.pseudonymizedProperty()).then("PSEUDONYMISIERT").otherwise(""), "\n", Bindings.when(thisImage.sentProperty()).then("GESENDET").otherwise("")));

            // Create completeness label
            DicomImageSize imageSize = thisImage.getDicomImage().getImageSize();
            // Computed once when the node is built; it is empty for a complete image, and
            // otherwise shows the completeness string from the image size followed by the slice
            // unit.
            Label completeness = new Label(imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE ? DicomImageCompleteness.toCompletenessString(imageSize) + " Schicht(en)" : "");
            completeness.setTextFill(Color.RED);
            StackPane.setAlignment(completeness, Pos.TOP_LEFT);

            // Put it all together....
            StackPane pane = new StackPane();
            pane.getChildren().add(iv);
            pane.getChildren().add(status);
            pane.getChildren().add(completeness);
            return pane;
        });
        // The box's preferred height comes from the same configured size as each thumbnail's fit
        // height, so the row fits the thumbnails.
        thumbnailBox.initPrefHeight(config.getThumbnailSize());
        thumbnailScrollPane.setContent(thumbnailBox);
    }

    /**
     * The header button also needs at least one selected thumbnail, and the send button also needs
     * a valid CTP config; every other control here depends on guiDisabled alone. The pseudonymize
     * and import controls are not gated by the CTP flag.
     */
    private void initDisabled() {
        buttonShowDicomHeader.disableProperty().bind(Bindings.isEmpty(thumbnailBox.getSelectedItems()).or(guiDisabled));
        buttonSend.disableProperty().bind(isCtpConfigInvalid.or(guiDisabled));
        tablePatients.disableProperty().bind(guiDisabled);
        tableStudies.disableProperty().bind(guiDisabled);
        thumbnailScrollPane.disableProperty().bind(guiDisabled);
        splitMenuButtonImportDicomDirectory.disableProperty().bind(guiDisabled);
        menuItemImportDicomFile.disableProperty().bind(guiDisabled);
        buttonPseudonymise.disableProperty().bind(guiDisabled);
        buttonOpenOutputDir.disableProperty().bind(guiDisabled);
    }

    /**
     * Binds each column directly to a model property, so cells update when the model changes. The
     * protocol, pseudonym-ID and origin columns use combo-box cells that are disabled once the row
     * is partly pseudonymized, which keeps those choices fixed after processing has begun.
     */
    private void initTableColumns() {
        columnPatientId.setCellValueFactory((CellDataFeatures<Patients.Patient, String> x) -> x.getValue().idProperty());
        columnPatientName.setCellValueFactory((CellDataFeatures<Patients.Patient, String> x) -> x.getValue().nameProperty());
        columnPatientBirthDate.setCellValueFactory((CellDataFeatures<Patients.Patient, String> x) -> x.getValue().birthDateProperty());
        columnPatientPseudonymizationProtocol.setCellValueFactory((CellDataFeatures<Patients.Patient, PseudonymizationProtocol> x) -> x.getValue().pseudonymizationProtocolProperty());

        columnPatientPseudonymizationProtocol.setCellFactory((TableColumn<Patients.Patient, PseudonymizationProtocol> param) -> new TableCellComboBox<Patients.Patient, PseudonymizationProtocol>() {
            @Override
            public ObservableListValue<PseudonymizationProtocol> getItems(Patients.Patient patient) {
                return patient.pseudonymizationProtocolChoicesProperty();
            }

            @Override
            public ObservableStringValue getTooltip(Patients.Patient patient) {
                return patient.pseudonymizationProtocolTooltipProperty();
            }

            @Override
            public ObservableValue<Boolean> getDisable(Patients.Patient patient) {
                return patient.partlyPseudonymizedProperty();
            }

        });
        columnPatientPseudonymId.setCellValueFactory((CellDataFeatures<Patients.Patient, String> x) -> x.getValue().pseudonymIdProperty());
        // Choices come from the patient; the combo box is editable only while
        // userDefinedPseudonymIds is true, and the patient's display mapper controls how each ID
        // is shown.
        columnPatientPseudonymId.setCellFactory(param -> new TableCellComboBox<Patients.Patient, String>() {
            @Override
            public ObservableListValue<String> getItems(Patients.Patient patient) {
                return patient.pseudonymIdChoicesProperty();
            }

            @Override
            public ObservableValue<Boolean> getEditable(Patients.Patient patient) {
                return patient.userDefinedPseudonymIdsProperty();
            }

            @Override
            public ObservableValue<Boolean> getDisable(Patients.Patient patient) {
                return patient.partlyPseudonymizedProperty();
            }

            @Override
            public ObservableValue<Function<String, String>> getDisplayMapper(Patients.Patient patient) {
                return patient.pseudonymIdDisplayMapperProperty();
            }
        });
        columnPatientProtected.setCellValueFactory((TableColumn.CellDataFeatures<Patients.Patient, Boolean> x) -> x.getValue().protectedProperty());
        columnPatientProtected.setCellFactory((TableColumn<Patients.Patient, Boolean> c) -> {
            TableCell<Patients.Patient, Boolean> cell = new TableCellCheckBoxRO<>();
            // The unprotected tooltip applies only when the cell holds a non-null false. Empty
            // cells (null item) and protected rows both get the protected tooltip.
            When whenUnprotected = Bindings.when(cell.itemProperty().isNotNull().and(cell.itemProperty().isEqualTo(false)));
            Tooltip tooltipUnprotected = new Tooltip("Die Aufnahmen mit dieser Patienten-ID werden nach Ablauf der eingestellten Aufbewahrungsdauer automatisch gelöscht.");
            Tooltip tooltipProtected = new Tooltip("Die Aufnahmen mit dieser Patienten-ID werden nicht automatisch gelöscht.");
            cell.tooltipProperty().bind(whenUnprotected.then(tooltipUnprotected).otherwise(tooltipProtected));
            return cell;
        });
        columnPatientPseudonymized.setCellValueFactory((CellDataFeatures<Patients.Patient, Boolean> x) -> x.getValue().pseudonymizedProperty());
        columnPatientPseudonymized.setCellFactory((k) -> new TableCellCheckBoxRO<>());
        columnPatientSent.setCellValueFactory((CellDataFeatures<Patients.Patient, Boolean> x) -> x.getValue().sentProperty());
        columnPatientSent.setCellFactory((k) -> new TableCellCheckBoxRO<>());
        columnStudyDate.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, String> x) -> x.getValue().dateProperty());
        columnStudyTime.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, String> x) -> x.getValue().timeProperty());
        columnStudyDescription.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, String> x) -> x.getValue().descriptionProperty());
        columnStudyModality.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, String> x) -> x.getValue().modalityProperty());
        columnStudyOrigin.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, StudyOrigin> x) -> x.getValue().originProperty());
        columnStudyOrigin.setCellFactory((TableColumn<Patients.Patient.Study, StudyOrigin> param) -> new TableCellComboBox<Patients.Patient.Study, StudyOrigin>() {
            @Override
            public ObservableListValue<StudyOrigin> getItems(Patients.Patient.Study study) {
                return study.originChoicesProperty();
            }

            @Override
            public ObservableValue<Boolean> getDisable(Patients.Patient.Study study) {
                return study.partlyPseudonymizedProperty();
            }
        });
        columnStudyPseudonymized.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, Boolean> x) -> x.getValue().pseudonymizedProperty());
        columnStudyPseudonymized.setCellFactory((k) -> new TableCellCheckBoxRO<>());
        columnStudySent.setCellValueFactory((CellDataFeatures<Patients.Patient.Study, Boolean> x) -> x.getValue().sentProperty());
        columnStudySent.setCellFactory((k) -> new TableCellCheckBoxRO<>());
    }

    /**
     * Builds one context menu per table row; because rows are reused, the menus act on the table's
     * current selection rather than on the row's item. Each row binds its menu so that empty
     * filler rows get no menu.
     */
    private void initTableRows() {
        DianaIconFactory iconFactory = DianaIconFactory.getInstance();

        // Set patient table rows...
        tablePatients.setRowFactory(table -> {
            TableRow<Patients.Patient> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemSend = new MenuItem();
            MenuItem menuItemOpenOutputDir = new MenuItem();
            MenuItem menuItemToggleProtected = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            MenuItem menuItemDeletePseudonymized = new MenuItem();
            menuItemSend.setText("Online versenden");
            menuItemOpenOutputDir.setText("Offline versenden");
            menuItemDelete.setText("Aufnahmen löschen");
            menuItemDeletePseudonymized.setText("Pseudonymisierung löschen");
            menuItemSend.disableProperty().bind(isCtpConfigInvalid);

            // Recomputed on each right-click: the output-directory item is enabled only for
            // exactly one selected patient. If any selected patient is unprotected, the toggle
            // protects all of them; otherwise it unprotects all. Example: three selected, one
            // unprotected gives doProtect true, and all three become protected.
            row.setOnContextMenuRequested(contextMenuEvent -> {
                ObservableList<Patients.Patient> selectedPatients = tablePatients.getSelectionModel().getSelectedItems();
                List<Patients.Patient> unprotectedPatients = selectedPatients.stream().filter(patient -> !patient.getProtected()).collect(Collectors.toList());
                menuItemOpenOutputDir.setDisable(selectedPatients.size() != 1);
                boolean doProtect = !unprotectedPatients.isEmpty();
                menuItemToggleProtected.setText("Automatisches Löschen " + (doProtect ? "sperren" : "erlauben"));
                // The handler is replaced on every request so that it captures the doProtect just
                // computed; the selection itself is read again when the item is clicked.
                menuItemToggleProtected.setOnAction((event) -> {
                    for (Patients.Patient patient : tablePatients.getSelectionModel().getSelectedItems()) {
                        patient.setProtected(doProtect);
                    }
                });
            });
            menuItemSend.setGraphic(iconFactory.getFxIconNode(FontAwesome.CLOUD_UPLOAD));
            menuItemOpenOutputDir.setGraphic(iconFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
            menuItemToggleProtected.setGraphic(iconFactory.getFxIconNode(FontAwesome.SHIELD));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemDeletePseudonymized.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));

            // Same send rule as the thumbnail menu, but applied to every image of every study of
            // each selected patient: only pseudonymized images are sent, and any sent flag is
            // cleared first.
            menuItemSend.setOnAction(event -> {
                boolean confirmed = Dialogs.askForConfirmation("Online versenden", "Bitte prüfen Sie vor dem Senden erneut die Vollständigkeit und Korrektheit aller Angaben. Eine nachträgliche Korrektur erfordert die telefonische Rücksprache mit Ihrem Referenzzentrum Mammographie.\n\nSollen die pseudonymisierten Aufnahmen jetzt an Ihr Referenzzentrum Mammographie gesendet werden?", tablePatients.getScene().getWindow());
                if (!confirmed) {
                    return;
                }
                List<Patients.Patient.Study.Image> imagesToSend = new ArrayList<>();
                ObservableList<Patients.Patient> selectedPatients = tablePatients.getSelectionModel().getSelectedItems();
                for (Patients.Patient patient : selectedPatients) {
                    for (Patients.Patient.Study study : patient.getStudies()) {
                        for (Patients.Patient.Study.Image image : study.getImages()) {
                            if (image.getPseudonymized()) {
                                if (image.getSent()) {
                                    image.setSent(false);
                                }
                                imagesToSend.add(image);
                            }
                        }
                    }
                }
                taskManager.startDeidentifierSendTask(imagesToSend);
            });
            // Opens each selected patient's output directory; the request handler above keeps this
            // enabled only when exactly one patient is selected.
            menuItemOpenOutputDir.setOnAction(event -> {
                List<Patients.Patient> selectedPatients = tablePatients.getSelectionModel().getSelectedItems();
                for (Patients.Patient patient : selectedPatients) {
                    DirectoryFunctions.show(patient.determineOutputDir());
                }
            });
            // Confirms once for the whole selection, then deletes each patient from a copy of that
            // selection, because deleting can change the live selected list. A failure is logged
            // per patient and the rest continue.
            menuItemDelete.setOnAction(event -> {
                ObservableList<Patients.Patient> selectedItems = tablePatients.getSelectionModel().getSelectedItems();
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tablePatients.getScene().getWindow());
                if (confirmed) {
                    List<Patients.Patient> patientsToDelete = new ArrayList<>(selectedItems);
                    for (Patients.Patient patient : patientsToDelete) {
                        try {
                            patient.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete the images of patient " + patient.toString(), ex);
                        }
                    }
                }
            });
            // Clears the pseudonymized state of each selected patient without asking for
            // confirmation.
            menuItemDeletePseudonymized.setOnAction(event -> {
                ObservableList<Patients.Patient> selectedItems = tablePatients.getSelectionModel().getSelectedItems();
                for (Patients.Patient patient : selectedItems) {
                    patient.setPseudonymized(false);
                }
            });
            rowMenu.getItems().addAll(menuItemSend, menuItemOpenOutputDir, new SeparatorMenuItem(), menuItemToggleProtected, menuItemDelete, menuItemDeletePseudonymized);

            // Binding to the row's item means empty rows below the data show no menu, and reused
            // rows pick the menu up or drop it as their item changes.
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(rowMenu)
                            .otherwise((ContextMenu) null));
            return row;
        });

        // Set studies table rows...
        tableStudies.setRowFactory(table -> {
            TableRow<Patients.Patient.Study> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem menuItemSend = new MenuItem();
            MenuItem menuItemOpenOutputDir = new MenuItem();
            MenuItem menuItemDelete = new MenuItem();
            MenuItem menuItemDeletePseudonymized = new MenuItem();
            menuItemSend.setText("Online versenden");
            menuItemOpenOutputDir.setText("Offline versenden");
            menuItemDelete.setText("Aufnahmen löschen");
            menuItemDeletePseudonymized.setText("Pseudonymisierung löschen");
            menuItemSend.disableProperty().bind(isCtpConfigInvalid);

            // Only the output-directory item depends on the selection, and it is enabled only when
            // exactly one study is selected.
            row.setOnContextMenuRequested(contextMenuEvent -> {
                List<Patients.Patient.Study> selectedStudies = tableStudies.getSelectionModel().getSelectedItems();
                menuItemOpenOutputDir.setDisable(selectedStudies.size() != 1);
            });
            menuItemSend.setGraphic(iconFactory.getFxIconNode(FontAwesome.CLOUD_UPLOAD));
            menuItemOpenOutputDir.setGraphic(iconFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
            menuItemDelete.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemDeletePseudonymized.setGraphic(iconFactory.getFxIconNode(FontAwesome.TRASH_O));

            // Sends the pseudonymized images of every selected study; each image's sent flag is
            // cleared first so already sent images are sent again.
            menuItemSend.setOnAction(event -> {
                boolean confirmed = Dialogs.askForConfirmation("Online versenden", "Bitte prüfen Sie vor dem Senden erneut die Vollständigkeit und Korrektheit aller Angaben. Eine nachträgliche Korrektur erfordert die telefonische Rücksprache mit Ihrem Referenzzentrum Mammographie.\n\nSollen die pseudonymisierten Aufnahmen jetzt an Ihr Referenzzentrum Mammographie gesendet werden?", tableStudies.getScene().getWindow());
                if (!confirmed) {
                    return;
                }
                List<Patients.Patient.Study.Image> imagesToSend = new ArrayList<>();
                List<Patients.Patient.Study> selectedStudies = tableStudies.getSelectionModel().getSelectedItems();
                for (Patients.Patient.Study study : selectedStudies) {
                    for (Patients.Patient.Study.Image image : study.getImages()) {
                        if (image.getPseudonymized()) {
                            if (image.getSent()) {
                                image.setSent(false);
                            }
                            imagesToSend.add(image);
                        }
                    }
                }
                taskManager.startDeidentifierSendTask(imagesToSend);
            });
            menuItemOpenOutputDir.setOnAction(event -> {
                List<Patients.Patient.Study> selectedStudies = tableStudies.getSelectionModel().getSelectedItems();
                for (Patients.Patient.Study study : selectedStudies) {
                    DirectoryFunctions.show(study.determineOutputDir());
                }
            });
            // Deletes each study from a copy of the selection, because deleting can change the
            // live selected list. A failed delete is logged and the loop continues with the next
            // study.
            menuItemDelete.setOnAction(event -> {
                ObservableList<Patients.Patient.Study> selectedItems = tableStudies.getSelectionModel().getSelectedItems();
                boolean confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tableStudies.getScene().getWindow());
                if (confirmed) {
                    List<Patients.Patient.Study> studiesToDelete = new ArrayList<>(selectedItems);
                    for (Patients.Patient.Study study : studiesToDelete) {
                        try {
                            study.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete the images of study " + study.toString(), ex);
                        }
                    }
                }
            });
            menuItemDeletePseudonymized.setOnAction(event -> {
                ObservableList<Patients.Patient.Study> selectedItems = tableStudies.getSelectionModel().getSelectedItems();
                for (Patients.Patient.Study study : selectedItems) {
                    study.setPseudonymized(false);
                }
            });
            rowMenu.getItems().addAll(menuItemSend, menuItemOpenOutputDir, new SeparatorMenuItem(), menuItemDelete, menuItemDeletePseudonymized);

            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(rowMenu)
                            .otherwise((ContextMenu) null));
            return row;
        });
    }

    /**
     * Wires the selection cascade: one selected patient shows its studies and preselects the first
     * one, which in turn fills the thumbnails; zero or several selected patients replace the
     * studies with a fresh empty list. Thumbnails likewise appear only when exactly one study is
     * selected.
     */
    private void initTableContents() {
        tablePatients.setItems(patients.patientsProperty());
        tablePatients.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends Patients.Patient> change) -> {
            List<Patients.Patient> selected = tablePatients.getSelectionModel().getSelectedItems();
            if (selected.size() == 1) {
                tableStudies.setItems(selected.get(0).studiesProperty());
                // Preselect the first study of the selected patient
                if (!tableStudies.getItems().isEmpty()) {
                    // Selecting index 0 fires the study listener below, so choosing a patient also
                    // shows the thumbnails of its first study.
                    tableStudies.getSelectionModel().select(0);
                }
            } else {
                tableStudies.setItems(FXCollections.observableArrayList());
            }
        });
        tableStudies.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends Patients.Patient.Study> change) -> {
            List<Patients.Patient.Study> selected = tableStudies.getSelectionModel().getSelectedItems();
            if (selected.size() == 1) {
                thumbnailBox.setItems(selected.get(0).imagesProperty());
            } else {
                // Null rather than an empty list; openNeighbour and the thumbnail output-directory
                // item both check for it.
                thumbnailBox.setItems(null);
            }
        });
    }

    /**
     * Both import controls start the same common import task; this one passes false, and the file
     * menu item passes true.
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
     * Hands the whole model to the pseudonymization task, not the current selection.
     */
    @FXML
    private void handleButtonPseudonymiseAction(ActionEvent event) {
        taskManager.startDeidentifierPseudonymizationTask(patients);
    }

    /**
     * Opens one header view per selected thumbnail; the button is disabled while nothing is
     * selected.
     */
    @FXML
    private void handleButtonShowDicomHeaderAction(ActionEvent event) {
        for (Patients.Patient.Study.Image image : thumbnailBox.getSelectedItems()) {
            showDicomHeader(image);
        }
    }

    /**
     * Unlike the context-menu sends, this covers every patient in the model and skips images
     * already marked as sent, so nothing is sent twice and only pseudonymized images go out.
     */
    @FXML
    private void handleButtonSendAction(ActionEvent event) {
        boolean confirmed = Dialogs.askForConfirmation("Online versenden", "Bitte prüfen Sie vor dem Senden erneut die Vollständigkeit und Korrektheit aller Angaben. Eine nachträgliche Korrektur erfordert die telefonische Rücksprache mit Ihrem Referenzzentrum Mammographie.\n\nSollen die pseudonymisierten Aufnahmen jetzt an Ihr Referenzzentrum Mammographie gesendet werden?", buttonSend.getScene().getWindow());
        if (!confirmed) {
            return;
        }
        List<Patients.Patient.Study.Image> imagesToSend = new ArrayList<>();
        for (Patients.Patient patient : patients.getPatients()) {
            for (Patients.Patient.Study study : patient.getStudies()) {
                for (Patients.Patient.Study.Image image : study.getImages()) {
                    if (image.getPseudonymized() && !image.getSent()) {
                        imagesToSend.add(image);
                    }
                }
            }
        }
        taskManager.startDeidentifierSendTask(imagesToSend);
    }

    /**
     * Opens the model-level output directory, whatever the current selection.
     */
    @FXML
    private void handleButtonOpenOutputDirAction(ActionEvent event) {
        DirectoryFunctions.show(patients.determineOutputDir());
    }

    /**
     * Flipping guiDisabled locks or unlocks every control bound in initDisabled at once.
     */
    public void disableControls(boolean disabled) {
        guiDisabled.set(disabled);
    }

    /**
     * Finds the image by equals in the current thumbnail list and moves distance positions from
     * it. A target out of range does nothing, and the loop ends at the first match. Example: five
     * images, image at index 2, distance -1 selects and opens index 1; image at index 4 with
     * distance 1 gives 5, so nothing happens.
     */
    public void openNeighbour(Patients.Patient.Study.Image image, int distance) {
        List<Patients.Patient.Study.Image> images = thumbnailBox.getItems();
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).equals(image)) {
                    i += distance;
                    if (i >= 0 && i < images.size()) {
                        Patients.Patient.Study.Image neighbour = images.get(i);
                        thumbnailBox.setSelectedItem(neighbour);
                        openDicomImage(neighbour);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the viewer and, when it returns previous or next, steps to that neighbour, which opens
     * the viewer again; browsing therefore chains until another result is returned or the list
     * ends. Any exception is logged and shown in an error dialog.
     */
    private void openDicomImage(Patients.Patient.Study.Image image) {
        try {
            NextActionShow nextAction = FxUtil.uiRunBlocking(() -> guiManager.openDicomImage(image.getDicomImage()));
            if (nextAction == NextActionShow.SHOW_PREV) {
                openNeighbour(image, -1);
            } else if (nextAction == NextActionShow.SHOW_NEXT) {
                openNeighbour(image, 1);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to show DICOM image " + image, ex);
            Dialogs.showError("Fehler", "Fehler beim Anzeigen des DICOM-Bildes " + image, ex, thumbnailBox.getScene().getWindow());
        }
    }

    /**
     * When the image is pseudonymized and a pseudonymized copy exists, the original and the copy
     * are passed to the header view together; otherwise only the original header is shown.
     */
    private void showDicomHeader(Patients.Patient.Study.Image image) {
        Patients.Patient.Study.Image.PseudonymizedImage pseudonymizedImage = image.getPseudonymizedImage();
        if (image.getPseudonymized() && pseudonymizedImage != null) {
            guiManager.openDicomHeader(image.getDicomImage(), pseudonymizedImage.getDicomImage(), true);
        } else {
            guiManager.openDicomHeader(image.getDicomImage());
        }
    }
}
