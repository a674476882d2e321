/*
 * Shows the imported DICOM images as table rows and drives their analysis from that table. Images
 * arrive through the registry listener methods, which append rows to masterData on the JavaFX
 * thread. The rows then pass a date, a device and a text filter and a sort before the table shows
 * them. The device, interval and format combo boxes cascade: each selection rebuilds the next
 * box's choices from the remote interface, and the shared analyzerModuleChoices list feeds every
 * row's module drop-down. Context menu and button actions hand the selected or shown rows to the
 * TaskManager. The FXML initialize must run first, then initWithMainController, before any
 * listener callback or handler.
 */
package de.norraren.ikr.diana.gui.analyzer;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageId;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageThumbnail;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DeviceIdentification;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;
import de.norraren.ikr.diana.gui.elements.ComboBoxListCellDate;
import de.norraren.ikr.diana.gui.elements.ComboBoxListCellInterval;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.TableCellAnalyzerModuleChoice;
import de.norraren.ikr.diana.gui.elements.TableCellThumbnail;
import de.norraren.ikr.diana.gui.elements.TableCellWrapping;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.DragAndDrop;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLAnalyzerController implements Initializable, DicomImageRegistry.Listener {
    
    private final static Logger LOG = Logger.getLogger(FXMLAnalyzerController.class.getName());
    
    /**
     * Fetched from singleton factories in initialize. The remote interface is queried throughout
     * for user type, user name, devices, intervals, formats and modules, and each call site
     * catches its exception itself, so a failed query only degrades one control or list.
     */
    private DIANAConfig config;
    private DianaGuiManager guiManager;
    private MammoControlInterface mammoControlInterface;
            
    /**
     * Comes from the main controller, so it is null until initWithMainController has run;
     * handleInitialDicomImages and handleRemovedDicomImage depend on it.
     */
    private DicomImageRegistry dicomImageRegistry;
    
    /**
     * Holds each distinct image date once, plus the LocalDate.MAX sentinel added in
     * initComboBoxes. The sentinel means "no date chosen": the date filter lets every row through
     * for it, and the start button treats it like null.
     */
    private final ObservableList<LocalDate> dateChoices = FXCollections.observableArrayList();
    /**
     * The first entry is an empty string, followed by the device ids from the interface;
     * isValidDevice checks non-empty values against this list, so it also decides which devices
     * count as valid.
     */
    private final ObservableList<String> deviceChoices = FXCollections.observableArrayList();
    /**
     * Rebuilt by updateIntervals for each device change and always starts with an empty entry;
     * formatChoices has no such leading entry.
     */
    private final ObservableList<String> intervalChoices = FXCollections.observableArrayList();
    private final ObservableList<String> formatChoices = FXCollections.observableArrayList();
    /**
     * Shared source for the per-row FilteredList views made in handleAddedDicomImage; replacing
     * its contents refreshes every row's module drop-down at once.
     */
    private final ObservableList<String> analyzerModuleChoices = FXCollections.observableArrayList();
    /**
     * Every row the view knows of, including copies made by the duplicate action; it is changed on
     * the JavaFX thread, because the filter chain, the table and the status label observe it.
     */
    private final ObservableList<DicomDataObject> masterData = FXCollections.observableArrayList();
    
    /**
     * Chain built in initTableFilter: masterData → dateFilteredData → deviceFilteredData →
     * textFilteredData → sortedData → table items. Each stage filters the one before it, so a row
     * is shown only if all three predicates accept it.
     */
    private FilteredList<DicomDataObject> dateFilteredData;
    private FilteredList<DicomDataObject> deviceFilteredData;
    private FilteredList<DicomDataObject> textFilteredData;
    private SortedList<DicomDataObject> sortedData;
    
    /**
     * Set through disableControls and ORed into the disable binding of every input control, so a
     * single flag locks the whole view while tasks run.
     */
    private final BooleanProperty guiDisabled = new SimpleBooleanProperty(false);
    
    private TaskManager taskManager;
    private DianaIconFactory iconNodeFactory;
    
    /**
     * Pending selections requested by the daily, monthly and yearly context actions. A wish stays
     * set until a later rebuild of the matching list contains its value. While it is set, it also
     * suppresses the automatic selection of a single remaining choice.
     */
    private String intervalWish = null;
    private String formatWish = null;

    @FXML private ComboBox<LocalDate> comboBoxDate;
    @FXML private ComboBox<String> comboBoxDevice;
    @FXML private ComboBox<String> comboBoxInterval;
    @FXML private ComboBox<String> comboBoxFormat;
    
    @FXML private HBox hBoxTextFilter;
    @FXML private TextField textFieldTextFilter;
    
    @FXML private TableView<DicomDataObject> tableDicomFiles;
    @FXML private TableColumn<DicomDataObject, DicomImageThumbnail> columnThumbnail;
    @FXML private TableColumn<DicomDataObject, LocalDateTime> columnDateTime;
    @FXML private TableColumn<DicomDataObject, String> columnPatientId;
    @FXML private TableColumn<DicomDataObject, String> columnPatientName;
    @FXML private TableColumn<DicomDataObject, String> columnStudyDescription;
    @FXML private TableColumn<DicomDataObject, String> columnSeriesDescription;
    @FXML private TableColumn<DicomDataObject, String> columnPresentationIntentType;
    @FXML private TableColumn<DicomDataObject, DicomImageSize> columnSliceCount;
    @FXML private TableColumn<DicomDataObject, String> columnStationName;
    @FXML private TableColumn<DicomDataObject, String> columnAnodeFilter;
    @FXML private TableColumn<DicomDataObject, Number> columnKvp;
    @FXML private TableColumn<DicomDataObject, Number> columnExposure;
    @FXML private TableColumn<DicomDataObject, Number> columnBodyPartThickness;
    @FXML private TableColumn<DicomDataObject, String> columnDevice;
    @FXML private TableColumn<DicomDataObject, String> columnFormat;
    @FXML private TableColumn<DicomDataObject, Number> columnInstanceNumber;
    @FXML private TableColumn<DicomDataObject, Number> columnImagesInAcquisition;
    @FXML private TableColumn<DicomDataObject, String> columnAnalyzerModule;
    @FXML private TableColumn<DicomDataObject, Boolean> columnAnalyzed;
    @FXML private TableColumn<DicomDataObject, Boolean> columnSent;
    
    @FXML private Label labelStatus;
    @FXML private SplitMenuButton splitMenuButtonImportDicomDirectory;
    @FXML private MenuItem menuItemImportDicomFile;
    @FXML private Button buttonStart;
        
    @FXML private CheckBox checkBoxAutoSend;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // initialize data references from factories
        this.config = DIANAConfigFactory.getInstance().getConfig();
        // initialize only fetches shared services; every control setup waits for
        // initWithMainController, because it needs the main controller's task manager and
        // registry.
        this.guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        this.mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
    }
    
    /**
     * Second setup phase, to be called once after FXML loading. It wires the controls, then
     * registers for image events, then installs drag and drop that imports through the task
     * manager.
     */
    public void initWithMainController(FXMLMainController mainController) {
        
        // initialize data references from controller
        this.taskManager = mainController.getTaskManager();
        this.dicomImageRegistry = mainController.getDicomImageRegistry();
        
        // initialize gui and logic
        this.initIcons();
        // initIcons must run before initTableRows, because the row factory reads iconNodeFactory
        // for its menu items.
        this.initAutoSend();
        this.initDisabled();
        this.initComboBoxes();
        // initTable must run before initTableFilter, because the text filter reads the converters
        // of the cell factories installed here.
        this.initTable();
        this.initTableRows();
        this.initTableFilter();
        // The status label binds to the table's current items list object, which becomes
        // sortedData only in initTableFilter; run earlier, it would observe the table's initial
        // list and never count the filtered rows.
        this.initStatusLabel();
        this.showUpdateInfo();
        
        // register listener
        this.dicomImageRegistry.addListener(this);
        
        // install drag and drop
        DragAndDrop.importDraggedDicomFiles(this.tableDicomFiles, taskManager);
        
    }
    
    /**
     * Replaces the graphics of the start and import controls with font icons from the shared icon
     * factory.
     */
    private void initIcons() {
        
        this.iconNodeFactory = DianaIconFactory.getInstance();
        
        this.buttonStart.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.PLAY_CIRCLE_O));
        this.splitMenuButtonImportDicomDirectory.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        this.menuItemImportDicomFile.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.DOWNLOAD));
        
    }
    
    /**
     * Decides by user type whether the auto-send checkbox appears; it always starts unchecked, and
     * its value is passed to the analyze task.
     */
    private void initAutoSend() {
        
        // Binding managed to visible makes a hidden checkbox give up its layout space instead of
        // leaving a gap.
        this.checkBoxAutoSend.managedProperty().bind(this.checkBoxAutoSend.visibleProperty());
        
        try {
            // UID users see the box and LOCAL users don't; any other user type keeps whatever
            // visibility the FXML declares.
            switch (this.mammoControlInterface.getUserType()) {
                case UID:
                    this.checkBoxAutoSend.setVisible(true);
                    this.checkBoxAutoSend.setSelected(false);
                    break;
                case LOCAL:
                    this.checkBoxAutoSend.setVisible(false);
                    this.checkBoxAutoSend.setSelected(false);
                    break;
                default:
                    // do nothing for other user types
                    break;
            }
            // hide auto-send checkbox for users whose name starts with "TK-"
            if (this.mammoControlInterface.getUsername().startsWith("TK-")) {
                // This check runs after the switch, so it hides the box even for a UID user whose
                // name has this prefix.
                this.checkBoxAutoSend.setVisible(false);
                this.checkBoxAutoSend.setSelected(false);
            }
        } catch (MammoControlInterfaceException ex) {
            // If the user type or name can't be fetched, the box is shown but unchecked, so
            // auto-send stays off unless the user ticks it.
            LOG.log(Level.SEVERE, "Error while trying to initialize auto send.", ex);
            this.checkBoxAutoSend.setVisible(true);
            this.checkBoxAutoSend.setSelected(false);
        }
        
    }
    
    /**
     * Combo boxes are disabled while their list has no usable entry, and the start button is
     * disabled until all four selections are complete; guiDisabled overrides both.
     */
    private void initDisabled() {
        
        // tests for emptiness of available choices
        BooleanExpression dateChoicesEmpty = Bindings.isEmpty(dateChoices.filtered(d -> (d != null  && !LocalDate.MAX.equals(d))));
        // Counts only entries isValidDevice accepts, so the leading "" keeps the box enabled only
        // for UID and LOCAL users. Example: for another user type with no fetched devices, the
        // list is [""], the filtered view is empty and the box is disabled.
        BooleanExpression deviceChoicesEmpty = Bindings.isEmpty(deviceChoices.filtered(obj -> isValidDevice(obj)));
        BooleanExpression intervalChoicesEmpty = Bindings.isEmpty(intervalChoices.filtered(obj -> (obj != null && obj != "")));
        BooleanExpression formatChoicesEmpty = Bindings.isEmpty(formatChoices.filtered(obj -> (obj != null && obj != "")));
        
        // tests for incomplete user selections
        BooleanExpression dateEmpty = comboBoxDate.valueProperty().isNull().or(
                comboBoxDate.valueProperty().isEqualTo(LocalDate.MAX));
        // Re-evaluated only when the device value changes; the user type and deviceChoices that
        // isValidDevice also reads are not dependencies of this binding.
        BooleanExpression deviceEmpty = Bindings.createBooleanBinding(() -> !isValidDevice(comboBoxDevice.getValue()), comboBoxDevice.valueProperty());
        BooleanExpression intervalEmpty = comboBoxInterval.valueProperty().isNull();
        BooleanExpression formatEmpty = comboBoxFormat.valueProperty().isNull();
        // Start needs a real date (not null and not the MAX sentinel), a valid device and non-null
        // interval and format; the empty interval entry is not null and counts as chosen here.
        BooleanExpression inputIncomplete = dateEmpty.or(deviceEmpty).or(intervalEmpty).or(formatEmpty);
        
        // combine test expressions and disable GUI if disabled
        this.comboBoxDate.disableProperty().bind(dateChoicesEmpty.or(guiDisabled));
        this.comboBoxDevice.disableProperty().bind(deviceChoicesEmpty.or(guiDisabled));
        this.comboBoxInterval.disableProperty().bind(intervalChoicesEmpty.or(guiDisabled));
        this.comboBoxFormat.disableProperty().bind(formatChoicesEmpty.or(guiDisabled));
        // The start button combines the completeness test with the global lock.
        this.buttonStart.disableProperty().bind(inputIncomplete.or(guiDisabled));
        this.textFieldTextFilter.disableProperty().bind(guiDisabled);
        this.splitMenuButtonImportDicomDirectory.disableProperty().bind(guiDisabled);
        this.menuItemImportDicomFile.disableProperty().bind(guiDisabled);
        this.tableDicomFiles.disableProperty().bind(guiDisabled);
        this.checkBoxAutoSend.disableProperty().bind(guiDisabled);
        
    }
    
    /**
     * Wires the selection cascade: device rebuilds intervals, interval rebuilds formats, and
     * format or date recomputes analyzer modules. Each listener passes the current values of the
     * other boxes.
     */
    private void initComboBoxes() {
                
        // handle date selection
        Callback<ListView<LocalDate>, ListCell<LocalDate>> cellFactoryDate = (ListView<LocalDate> param) -> new ComboBoxListCellDate();
        // The button cell comes from the same factory as the list cells, so the closed box renders
        // its value like the drop-down entries.
        this.comboBoxDate.setButtonCell(cellFactoryDate.call(null));
        this.comboBoxDate.setCellFactory(cellFactoryDate);
        // Shows a newest-first sorted view, in which LocalDate.MAX sorts to the top; dateChoices
        // itself stays in insertion order.
        this.comboBoxDate.setItems(this.dateChoices.sorted((ld1, ld2) -> { return ld2.compareTo(ld1); }));
        // A date change alone can make a full device, interval and format selection eligible, so
        // module choices are recomputed here too.
        this.comboBoxDate.getSelectionModel().selectedItemProperty().addListener( // update analyzer module choices if date has been changed
                (observable, oldValue, newValue) -> { this.updateAnalyzerModuleChoices(this.comboBoxDevice.getValue(), this.comboBoxInterval.getValue(), this.comboBoxFormat.getValue(), newValue); }
        );
        
        // handle device selection
        this.comboBoxDevice.setItems(this.deviceChoices.sorted());
        // Rebuilding intervals can auto-select one, which in turn fires the interval listener and
        // so rebuilds formats.
        this.comboBoxDevice.getSelectionModel().selectedItemProperty().addListener( // create specific interval choices if device has been changed
                (observable, oldValue, newValue) -> { this.updateIntervals(this.comboBoxDevice.getValue()); }
        );
        
        // handle interval selection
        Callback<ListView<String>, ListCell<String>> cellFactoryInterval = (ListView<String> param) -> new ComboBoxListCellInterval();
        this.comboBoxInterval.setButtonCell(cellFactoryInterval.call(null));
        this.comboBoxInterval.setCellFactory(cellFactoryInterval);
        this.comboBoxInterval.setItems(this.intervalChoices);
        // The new interval comes from the event, while the device is read from its box.
        this.comboBoxInterval.getSelectionModel().selectedItemProperty().addListener( // create specific format choices if interval has been changed
                (observable, oldValue, newValue) -> { this.updateFormats(this.comboBoxDevice.getValue(), newValue); }
        );
        
        // handle format selection
        this.comboBoxFormat.setItems(this.formatChoices);
        // The last step of the cascade: module choices need a device, interval, format and date,
        // so they are recomputed on every format change.
        this.comboBoxFormat.getSelectionModel().selectedItemProperty().addListener( // create specific analyzer module if format has been changed
                (observable, oldValue, newValue) -> { this.updateAnalyzerModuleChoices(this.comboBoxDevice.getValue(), this.comboBoxInterval.getValue(), newValue, this.comboBoxDate.getValue()); }
        );
        
        // initialize combo boxes with default options (if any)
        this.dateChoices.add(LocalDate.MAX);
        // The MAX sentinel is added first, so the date box starts with its "no date" entry;
        // loadDevices then fills deviceChoices without selecting anything.
        this.loadDevices();
        
    }
    
    /**
     * Puts the four boxes into the state of a clicked image. The wishes are stored before any
     * value is set, so the interval and format rebuilds triggered below can consume them.
     */
    private void selectAllComboBoxesByImageValues( LocalDate date, String device, String interval, String format ) {
        
        this.intervalWish = interval;
        this.formatWish = format;
        
        // Setting the date fires the date listener (module recalculation) and the date filter.
        this.comboBoxDate.setValue(date);
        
        // If the image's device is not offered, the device stays as is and the wishes remain
        // pending for a later rebuild.
        if( this.comboBoxDevice.getItems().contains(device) ) {
            String oldDevive = this.comboBoxDevice.getValue();
            if ( oldDevive != null && oldDevive.equals(device) ) {
                // Setting an equal value fires no change event, so the listener would not run; the
                // rebuild is called directly instead.
                this.updateIntervals(device); // device unchanged, so update intervals directly
            } else {
                this.comboBoxDevice.setValue(device); // device listener updates the interval box
            }
        }
                    
    }
    
    /**
     * Fills deviceChoices once at startup. The empty entry goes in before the query, so the list
     * holds it even when the query fails. Example: ids ["A","B"] give ["", "A", "B"].
     */
    private void loadDevices() {
        deviceChoices.add("");
        try {
            String[] mids = this.mammoControlInterface.getMids();
            LOG.log(Level.INFO, "Got available devices: {0}", Arrays.toString(mids));
            if( mids != null && mids.length > 0 ) {
                deviceChoices.addAll(mids);
            }
        } catch( MammoControlInterfaceException ex ) {
            LOG.log(Level.SEVERE, "Error while fetching available devices.", ex);
        }
    }
    
    /**
     * Rebuilds intervalChoices for the device; for a null or invalid device the server is not
     * asked and the list becomes just [""].
     */
    private void updateIntervals(String device) {
        
        String[] availableIntervals = null;
        if (this.isValidDevice(device)) {
            try {
                availableIntervals = this.mammoControlInterface.getIntervals(device);
                LOG.log(Level.INFO, "Got available intervals [mid: ''{0}'']: {1}", new Object[]{device, Arrays.toString(availableIntervals)});
            } catch (MammoControlInterfaceException ex) {
                LOG.log(Level.SEVERE, "Error while fetching available intervals [mid: '" + device + "'].", ex);
            }
        }

        // build list of interval names from server's interval list
        ArrayList<String> intervalnames = new ArrayList<>();
        // The leading empty entry lets the user deselect and keeps the list non-empty when the
        // server returns nothing.
        intervalnames.add(""); // add an empty interval
        if (availableIntervals != null && availableIntervals.length > 0) {
            for (String intervallname : availableIntervals) {
                intervalnames.add(intervallname);
            }
        }

        // create interval choices as observable list
        if (intervalnames != null && !intervalnames.isEmpty()) {
            this.intervalChoices.setAll(intervalnames);
        } else {
            this.intervalChoices.clear();
        }

        // select available interval if wish is present
        if (this.intervalWish != null) {

            // The wish is consumed only when the rebuilt list holds it; otherwise it stays for a
            // later call, and the current selection is left unchanged.
            if (this.comboBoxInterval.getItems().contains(this.intervalWish)) {
                this.comboBoxInterval.getSelectionModel().select(this.intervalWish);
                this.intervalWish = null;
            }

            // select interval if only one selectable choice is available
        } else {
            
            // Two entries means the empty one plus exactly one server interval. Example: ["", "x"]
            // selects "x", which fires the interval listener and fills the formats. With any other
            // count the value is cleared, and the user has to pick.
            if (this.intervalChoices.size() == 2) {
                this.comboBoxInterval.getSelectionModel().select(1);
            } else {
                this.comboBoxInterval.setValue(null);
            }
            
        }

    }
    
    /**
     * Asks the server only for a valid device with a non-empty interval; choosing the empty
     * interval therefore empties formatChoices, and the binding in initDisabled disables the
     * format box.
     */
    private void updateFormats(String device, String interval) {
        
        String[] availableFormats = null;
        if (this.isValidDevice(device) && interval != null && !interval.isEmpty()) {
            try {
                availableFormats = this.mammoControlInterface.getFormatsByInterval(device, interval);
                LOG.log(Level.INFO, "Got available formats [mid: ''{0}'', interval: ''{1}'']: {2}", new Object[]{device, interval, Arrays.toString(availableFormats)});
            } catch (MammoControlInterfaceException ex) {
                LOG.log(Level.SEVERE, "Error while fetching available formats [mid: '" + device + "', interval: '" + interval + "'].", ex);
            }
        }

        // Formats are taken exactly as the server returns them, with no empty entry added.
        if (availableFormats != null && availableFormats.length > 0) {
            this.formatChoices.setAll(availableFormats);
        } else {
            this.formatChoices.clear();
        }

        // select available format if wish is present
        if (this.formatWish != null) {
            
            // As with intervals, the format wish survives until a rebuild contains it.
            if (this.comboBoxFormat.getItems().contains(this.formatWish)) {
                this.comboBoxFormat.getSelectionModel().select(this.formatWish);
                this.formatWish = null;
            }

        // select format if only one selectable choice is available
        } else {
            
            // Without a leading empty entry, one item means a single format. Example: ["F"]
            // selects "F" and triggers the module recalculation.
            if (this.formatChoices.size() == 1) {
                this.comboBoxFormat.getSelectionModel().select(0);
            } else {
                this.comboBoxFormat.setValue(null);
            }
            
        }

    }
    
    /**
     * Rebuilds the shared module list from the server's module ids for the full selection. It also
     * resets module picks of rows that are not yet analyzed, because their old choice may not
     * exist in the new list.
     */
    private void updateAnalyzerModuleChoices(String mid, String interval, String format, LocalDate date) {
        
        String[] availableAnalyzerModules = null;
        // The server is not asked until all four parameters are set and the date is a real date;
        // otherwise only the empty entry remains.
        if (this.isValidDevice(mid) && interval != null && date != null && format != null && !LocalDate.MAX.equals(date)) {
            try {
                availableAnalyzerModules = this.mammoControlInterface.getAvailableAnalyzerModules(mid, interval, format, date.toString());
                LOG.log(Level.INFO, "Got available analyzer modules [mid: ''{0}'', interval: ''{1}'', format: ''{2}'', date: ''{3}'']: {4}", new Object[]{mid, interval, format, date.toString(), Arrays.toString(availableAnalyzerModules)});
            } catch (MammoControlInterfaceException ex) {
                LOG.log(Level.SEVERE, "Error while fetching available analyzer modules [mid: '" + mid + "', interval: '" + interval + "', format: '" + format + "', date: '" + date.toString() + "'].", ex);
            }
        }
        
        // filter non-analyzable analyzer modules defined in server's module list
        String analyzerName;
        ArrayList<String> modulenames = new ArrayList<>();
        // The empty entry gives every row a "no module" choice; rows left empty are skipped by the
        // analyze action.
        modulenames.add(""); // add an empty analyzer module
        if( availableAnalyzerModules != null && availableAnalyzerModules.length > 0 ) {
            for (String module : availableAnalyzerModules) {
                // Server ids are mapped to local modules. Ids without a local module, or whose
                // module has no name, are dropped, so the list holds display names rather than
                // ids.
                AnalyzerModule analyzer = AnalyzerModule.getAnalyzerById(module);
                if (analyzer != null) {
                    analyzerName = analyzer.getAnalyzerName();
                    if (analyzerName != null) {
                        modulenames.add(analyzerName);
                    }
                }
            }
        }
        
        // reset analyzer module of all entries not yet analyzed
        for( DicomDataObject ddo : this.masterData ) {
            // Analyzed rows keep their module, because it belongs to an existing result.
            if( ddo != null && !ddo.getAnalyzed() ) {
                ddo.setAnalyzerModule(null);
            }
        }

        // create analyzer module choices as observable list (each DDO has a FilteredList referencing this)
        if( modulenames != null && !modulenames.isEmpty() ) {
            // The list always holds at least the empty entry, so setAll runs. Each row's filtered
            // view re-evaluates against the new contents.
            this.analyzerModuleChoices.setAll(modulenames);
        } else {
            this.analyzerModuleChoices.clear();
        }
        
    }
    
    /**
     * Binds each column to a row property and picks a cell type. The converters given to
     * TableCellWrapping set both the text shown and the text that the text filter searches.
     */
    private void initTable() {
        
        // Placeholder shown while the filtered table has no rows.
        Label label = new Label( "Es sind keine Aufnahmen vorhanden!" );
        this.tableDicomFiles.setPlaceholder(label);
        
        // Multiple selection is what the context menu actions and the status label's selected
        // count work with.
        this.tableDicomFiles.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // Cast through the raw ObservableValue because the property's static type does not match
        // the column's generic type.
        this.columnThumbnail.setCellValueFactory(x -> (ObservableValue<DicomImageThumbnail>) (ObservableValue) x.getValue().thumbnailProperty());
        this.columnThumbnail.setCellFactory((TableColumn<DicomDataObject, DicomImageThumbnail> column) -> { return TableCellThumbnail.identity(); });
        
        this.columnDateTime.setCellValueFactory(x -> (ObservableValue<LocalDateTime>) (ObservableValue) x.getValue().dateTimeProperty());
        // Shown as day.month.year with time to the second; cellMatches searches the same string,
        // so date text typed in that form can match.
        this.columnDateTime.setCellFactory((TableColumn<DicomDataObject, LocalDateTime> column) -> { return new TableCellWrapping<>(x -> DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").format(x)); });
        
        this.columnPatientId.setCellValueFactory(x -> x.getValue().patientIdProperty());
        this.columnPatientId.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnPatientName.setCellValueFactory(x -> x.getValue().patientNameProperty());
        this.columnPatientName.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnStudyDescription.setCellValueFactory(x -> x.getValue().studyDescriptionProperty());
        this.columnStudyDescription.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnSeriesDescription.setCellValueFactory(x -> x.getValue().seriesDescriptionProperty());
        this.columnSeriesDescription.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnPresentationIntentType.setCellValueFactory(x -> x.getValue().presentationIntentTypeProperty());
        this.columnPresentationIntentType.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnStationName.setCellValueFactory(x -> x.getValue().stationNameProperty());
        this.columnStationName.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnAnodeFilter.setCellValueFactory(x -> x.getValue().anodeFilterProperty());
        this.columnAnodeFilter.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnKvp.setCellValueFactory(x -> x.getValue().kvpProperty());
        // String.format uses the default locale, so the decimal separator may be a comma. Example:
        // 28 becomes "28.0 kV" under an English locale.
        this.columnKvp.setCellFactory((TableColumn<DicomDataObject, Number> column) -> { return new TableCellWrapping<DicomDataObject, Number>(x -> String.format("%.1f kV", x.doubleValue())); });
        
        this.columnExposure.setCellValueFactory(x -> x.getValue().exposureProperty());
        this.columnExposure.setCellFactory((TableColumn<DicomDataObject, Number> column) -> { return new TableCellWrapping<DicomDataObject, Number>(x -> String.format("%.1f mAs", x.doubleValue())); });
        
        this.columnBodyPartThickness.setCellValueFactory(x -> x.getValue().bodyPartThicknessProperty());
        // Rounded to whole millimetres, without decimals.
        this.columnBodyPartThickness.setCellFactory((TableColumn<DicomDataObject, Number> column) -> { return new TableCellWrapping<DicomDataObject, Number>(x -> String.format("%.0f mm", x.doubleValue())); });
        
        this.columnSliceCount.setCellValueFactory(x -> x.getValue().sizeProperty());
        // Sorts by slice count alone, since DicomImageSize is not compared directly.
        this.columnSliceCount.setComparator((o1, o2) -> Integer.compare(o1.getSliceCount(), o2.getSliceCount()));
        // Shows the completeness text for the image size; this cell's converter also makes that
        // text searchable.
        this.columnSliceCount.setCellFactory((TableColumn<DicomDataObject, DicomImageSize> column) -> { return new TableCellWrapping<>(x -> DicomImageCompleteness.toCompletenessString(x)); });
        
        this.columnFormat.setCellValueFactory(x -> x.getValue().formatProperty());
        this.columnFormat.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnInstanceNumber.setCellValueFactory(x -> x.getValue().instanceNumberProperty());
        this.columnInstanceNumber.setCellFactory((TableColumn<DicomDataObject, Number> column) -> { return new TableCellWrapping<DicomDataObject, Number>(x -> String.format("%.0f", x.doubleValue())); });
        
        this.columnImagesInAcquisition.setCellValueFactory(x -> x.getValue().imagesInAcquisitionProperty());
        this.columnImagesInAcquisition.setCellFactory((TableColumn<DicomDataObject, Number> column) -> { return new TableCellWrapping<DicomDataObject, Number>(x -> String.format("%.0f", x.doubleValue())); });
        
        this.columnDevice.setCellValueFactory(x -> x.getValue().deviceProperty());
        this.columnDevice.setCellFactory((TableColumn<DicomDataObject, String> column) -> { return new TableCellWrapping<>(); });
        
        this.columnAnalyzerModule.setCellValueFactory(x -> x.getValue().analyzerModuleProperty());
        // Editable choice cell; its entries come from the row's filtered view of
        // analyzerModuleChoices.
        this.columnAnalyzerModule.setCellFactory((TableColumn<DicomDataObject, String> table) -> new TableCellAnalyzerModuleChoice());
        // Writes the picked name back into the row; handleButtonAnalyzeAction reads this value for
        // rows without a result.
        this.columnAnalyzerModule.setOnEditCommit(
                (TableColumn.CellEditEvent<DicomDataObject, String> t) -> t.getRowValue().setAnalyzerModule(t.getNewValue())
        );
        
        this.columnAnalyzed.setCellValueFactory(x -> x.getValue().analyzedProperty());
        // Checkbox cells show the row's analyzed and sent flags; these columns do not use
        // TableCellWrapping, so the text filter skips them.
        this.columnAnalyzed.setCellFactory(CheckBoxTableCell.forTableColumn(columnAnalyzed));
        
        this.columnSent.setCellValueFactory(x -> x.getValue().sentProperty());
        this.columnSent.setCellFactory(CheckBoxTableCell.forTableColumn(columnSent));
        
    }
    
    /**
     * Each table row gets a double-click handler and its own context menu. The menu items are
     * built once per row, and their enabled state and texts are recalculated each time the menu is
     * requested.
     */
    private void initTableRows() {
        
        this.tableDicomFiles.setRowFactory((TableView<DicomDataObject> tableView) -> {
            
            // define row
            final TableRow<DicomDataObject> row = new TableRow<>();
            
            // show image by double click
            row.setOnMouseClicked((MouseEvent event) -> {
                // A double click on an empty filler row does nothing.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    this.showImage(row.getItem());
                }
            });
            
            // create context menu
            final ContextMenu rowMenu = new ContextMenu();
            
            // create menu items
            final MenuItem menuItemOpen = new MenuItem();
            // These items are local to this row, so each row's menu and handlers work on their own
            // instances, while all actions read the table's shared selection.
            final MenuItem menuItemDicomHeader = new MenuItem();
            final MenuItem menuItemDicomHeaderCompare = new MenuItem();
            final MenuItem menuItemDaily = new MenuItem();
            final MenuItem menuItemMonthly = new MenuItem();
            final MenuItem menuItemYearly = new MenuItem();
            final MenuItem menuItemDuplicate = new MenuItem();
            final MenuItem menuItemDelete = new MenuItem();
            final MenuItem menuItemDeleteResult = new MenuItem();
            final MenuItem menuItemSetMID = new MenuItem();
            final MenuItem menuItemClearMID = new MenuItem();
            final MenuItem menuItemSendResult = new MenuItem();
            final MenuItem menuItemExportResult = new MenuItem();
            final MenuItem menuItemOpenResultDir = new MenuItem();
            
            // set menu item texts
            menuItemDicomHeader.setText("DICOM-Header anzeigen");
            menuItemDicomHeaderCompare.setText("DICOM-Header vergleichen");
            menuItemDaily.setText("Tägliche Prüfung (auf Basis dieser Aufnahme)");
            menuItemMonthly.setText("Monatliche Prüfung (auf Basis dieser Aufnahme)");
            menuItemYearly.setText("Jährliche Prüfung (auf Basis dieser Aufnahme)");
            menuItemSetMID.setText("Gerät zuordnen");
            menuItemClearMID.setText("Gerätezuordnung aufheben");
            menuItemOpenResultDir.setText("Ergebnisverzeichnis anzeigen");
            
            // show right context menu depending on operating state
            row.setOnContextMenuRequested((ContextMenuEvent contextMenuEvent) -> {
                
                // Enablement depends on the whole selection, not only on the row that was
                // right-clicked.
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                            
                // Analyzed rows are the base for every result-related item below.
                List<DicomDataObject> analyzedItems = selectedItems.stream().filter((ddo) -> (ddo != null && ddo.getAnalyzed())).collect(Collectors.toList());
                // Analyzed, unsent rows whose result has an empty device id; only these can take a
                // device.
                List<DicomDataObject> unsentItemsWithoutMID = analyzedItems.stream().filter((DicomDataObject ddo) -> {
                    Result result = ddo.getResult();
                    return (!ddo.getSent() && result != null && "".equals(result.getMID()));
                }).collect(Collectors.toList());
                // Analyzed, unsent rows whose result already has a device id; only these can be
                // cleared or sent.
                List<DicomDataObject> unsentItemsWithMID = analyzedItems.stream().filter((DicomDataObject ddo) -> {
                    Result result = ddo.getResult();
                    return (!ddo.getSent() && result != null && !"".equals(result.getMID()));
                }).collect(Collectors.toList());
                // Real device ids, without the empty entry; assigning needs at least one.
                List<String> nonEmptyDeviceChoices = deviceChoices.stream().filter((String id) -> (id != null && !id.isEmpty())).collect(Collectors.toList());
                // Comparing headers needs exactly two selected rows.
                menuItemDicomHeaderCompare.setDisable(selectedItems.size() != 2);
                // Assigning needs every selected row to qualify. Example: three selected rows, two
                // without a device id: 2 != 3, so the item is disabled.
                menuItemSetMID.setDisable(unsentItemsWithoutMID.isEmpty() || unsentItemsWithoutMID.size() != selectedItems.size() || nonEmptyDeviceChoices.isEmpty());
                // Clearing likewise needs every selected row to be unsent with a device id.
                menuItemClearMID.setDisable(unsentItemsWithMID.isEmpty() || unsentItemsWithMID.size() != selectedItems.size());
                // Sending and exporting need only one qualifying row; the action then filters the
                // selection again.
                menuItemSendResult.setDisable(unsentItemsWithMID.isEmpty());
                menuItemExportResult.setDisable(analyzedItems.isEmpty());
                // Opening the result folder needs exactly one analyzed row in the selection.
                menuItemOpenResultDir.setDisable(analyzedItems.size() != 1);
                
                // Plural texts for multiple selections. The interval actions are disabled then,
                // because they use the clicked row, not the selection.
                if( selectedItems.size() > 1 ) {
                    
                    // set text for multiple selection
                    menuItemOpen.setText("Aufnahmen anzeigen");
                    menuItemDuplicate.setText("Aufnahmen duplizieren");
                    menuItemDelete.setText("Aufnahmen löschen");
                    menuItemDeleteResult.setText("Analyseergebnisse löschen");
                    menuItemSendResult.setText("Analyseergebnisse versenden");
                    menuItemExportResult.setText("Analyseergebnisse exportieren");
                    menuItemDaily.setDisable(true);
                    menuItemMonthly.setDisable(true);
                    menuItemYearly.setDisable(true);
                    
                } else {
                    
                    // set text for single selection
                    menuItemOpen.setText("Aufnahme anzeigen");
                    menuItemDuplicate.setText("Aufnahme duplizieren");
                    menuItemDelete.setText("Aufnahme löschen");
                    menuItemDeleteResult.setText("Analyseergebnis löschen");
                    menuItemSendResult.setText("Analyseergebnis versenden");
                    menuItemExportResult.setText("Analyseergebnis exportieren");
                    menuItemDaily.setDisable(false);
                    menuItemMonthly.setDisable(false);
                    menuItemYearly.setDisable(false);
                    
                }
                
            });
            
            // set icons
            menuItemOpen.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.SEARCH));
            menuItemDicomHeader.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemDicomHeaderCompare.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.HEADER));
            menuItemDaily.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.WRENCH));
            menuItemMonthly.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.WRENCH));
            menuItemYearly.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.WRENCH));
            menuItemDuplicate.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.FILES_O));
            menuItemDelete.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemDeleteResult.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.TRASH_O));
            menuItemSetMID.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.LINK));
            menuItemClearMID.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.CHAIN_BROKEN));
            menuItemSendResult.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.UPLOAD));
            menuItemExportResult.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.FLOPPY_O));
            menuItemOpenResultDir.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
            
            // set actions
            menuItemOpen.setOnAction((ActionEvent event) -> {
                // One show task per selected row.
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                selectedItems.stream().forEach((ddo) -> {
                    this.showImage(ddo);
                });
            });
            // Shows the result's header when one exists, otherwise the image's header.
            menuItemDicomHeader.setOnAction((ActionEvent event) -> {
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                selectedItems.stream().forEach(ddo -> {
                    Result result = ddo.getResult();
                    this.guiManager.openDicomHeader(result != null ? result : ddo.getDicomImage());
                });
            });
            // Uses the first two selected rows; the item is enabled only when exactly two are
            // selected.
            menuItemDicomHeaderCompare.setOnAction((ActionEvent event) -> {
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                DicomDataObject ddoA = selectedItems.get(0), ddoB = selectedItems.get(1);
                if (ddoA != null && ddoB != null) {
                    Result resultA = ddoA.getResult(), resultB = ddoB.getResult();
                    this.guiManager.openDicomHeader(resultA != null ? resultA : ddoA.getDicomImage(), resultB != null ? resultB : ddoB.getDicomImage());
                }
            });
            // Copies the clicked row's date, device and format into the boxes and requests this
            // interval name as a wish. If the device's interval list lacks this exact string, the
            // wish stays pending.
            menuItemDaily.setOnAction((ActionEvent event) -> {
                this.selectAllComboBoxesByImageValues(row.getItem().getDate(), row.getItem().getDevice(), "taeglich", row.getItem().getFormat());
            });
            menuItemMonthly.setOnAction((ActionEvent event) -> {
                this.selectAllComboBoxesByImageValues(row.getItem().getDate(), row.getItem().getDevice(), "monatlich", row.getItem().getFormat());
            });
            menuItemYearly.setOnAction((ActionEvent event) -> {
                this.selectAllComboBoxesByImageValues(row.getItem().getDate(), row.getItem().getDevice(), "jaehrlich", row.getItem().getFormat());
            });
            // Copies go straight into masterData, not through the registry, so they appear in the
            // table and filters like other rows.
            menuItemDuplicate.setOnAction((ActionEvent event) -> {
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                selectedItems.stream().forEach((ddo) -> {
                    this.masterData.add(new DicomDataObject(ddo));
                });
            });
            // Asks for confirmation first; the dialog wording depends on how many rows are
            // selected.
            menuItemDelete.setOnAction((ActionEvent event) -> {
                    
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                
                boolean confirmed;
                if (selectedItems.size() > 1) {
                    confirmed = Dialogs.askForConfirmation("Aufnahmen löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählten Aufnahmen wirklich löschen?", tableDicomFiles.getScene().getWindow());
                } else {
                    confirmed = Dialogs.askForConfirmation("Aufnahme löschen", "Das Löschen von Aufnahmen kann nicht wiederrufen werden. Möchten Sie die ausgewählte Aufnahme wirklich löschen?", tableDicomFiles.getScene().getWindow());
                }

                // Iterates a snapshot, not the live selection list, which can change while rows
                // are deleted. A failed delete is logged, and the loop continues with the next
                // row.
                if (confirmed) {
                    // delete selected dicom data objects
                    List<DicomDataObject> ddosToDelete = new ArrayList<>(selectedItems);
                    for (DicomDataObject ddo : ddosToDelete) {
                        try {
                            ddo.delete(true);
                        } catch (IOException ex) {
                            LOG.log(Level.WARNING, "An error occured while trying to delete " + ddo.getDicomImage().toString(), ex);
                        }
                    }
                }
                
            });
            // Deletes the results of each selected row without a confirmation dialog.
            menuItemDeleteResult.setOnAction((ActionEvent event) -> {
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                selectedItems.stream().forEach(ddo -> {
                    ddo.deleteResults();
                });
            });
            // First pass: each qualifying row without a device id takes the device its image was
            // identified with. Rows that can't be mapped that way are collected for one shared
            // manual choice.
            menuItemSetMID.setOnAction((ActionEvent event) -> {
                
                // Snapshot of the selection, because assignments and their dialogs can change the
                // live selection.
                List<DicomDataObject> selectedItems = new ArrayList<>(tableDicomFiles.getSelectionModel().getSelectedItems());
                List<DicomDataObject> ddosWithoutAutoMID = new ArrayList<>();
                
                // scan through selected dicom data objects
                for (DicomDataObject ddo : selectedItems) {
                    
                    // get result
                    Result result = ddo.getResult();
                    
                    // skip dicom data objects without a suitable result
                    if (!ddo.getAnalyzed() || result == null || ddo.getSent()) {
                        // Rows that are not analyzed, have no result or were already sent are left
                        // alone.
                        continue;
                    }
                    
                    // get old MID
                    String oldMID = result.getMID();
                    
                    // try to automatically assign a MID if none exists
                    if ("".equals(oldMID)) {
                        // Rows whose identified device is empty or not in deviceChoices go to the
                        // manual list.
                        String autoMID = ddo.getDevice();
                        if (isValidDevice(autoMID) && !autoMID.isEmpty()) {
                            setResultMID(ddo, autoMID);
                        } else {
                            ddosWithoutAutoMID.add(ddo);
                        }
                    }
                    
                }
                
                // ask for user input if some images could not be mapped automatically
                if (!ddosWithoutAutoMID.isEmpty()) {
                    
                    // get sorted list of available devices without empty entry
                    List<String> devices = deviceChoices.stream().filter(mid -> mid != null && !mid.isEmpty()).sorted().collect(Collectors.toList());
                    
                    // prepare dialog strings
                    int count = ddosWithoutAutoMID.size();
                    // One dialog covers all unmapped rows, with singular or plural wording. If the
                    // answer is not a known non-empty device id, nothing is assigned.
                    String newMID = Dialogs.askForChoice("Gerät zuordnen",
                            (count == 1 ? "Ein Analyseergebnis konnte" : count + " Analyseergebnisse konnten") + " nicht automatisch einem Gerät zugeordnet werden.\n\n"
                            + "Bitte wählen Sie das Gerät, dem " + (count == 1 ? "dieses Analyseergebnis" : "diese Analyseergebnisse") + " zugeordnet werden " + (count == 1 ? "soll" : "sollen") + ":",
                            null, tableDicomFiles.getScene().getWindow(), null, devices);
                    
                    // assign selected device id to dicom data objects without device id
                    if (isValidDevice(newMID) && !newMID.isEmpty()) {
                        // Each row is checked again before assigning, since its state may have
                        // changed while the dialogs were open.
                        for (DicomDataObject ddo : ddosWithoutAutoMID) {
                            Result result = ddo.getResult();
                            if (ddo.getAnalyzed() && result != null && !ddo.getSent()) {
                                String oldMID = result.getMID();
                                if ("".equals(oldMID)) {
                                    setResultMID(ddo, newMID);
                                }
                            }
                        }
                    }
                    
                }
                
            });
            // Clears the device id of each selected unsent result that has one. Each failure is
            // reported in its own error dialog, and the loop continues.
            menuItemClearMID.setOnAction((ActionEvent event) -> {
                
                List<DicomDataObject> selectedItems = new ArrayList<>(tableDicomFiles.getSelectionModel().getSelectedItems());
                
                // scan through selected dicom data objects
                for (DicomDataObject ddo : selectedItems) {
                    
                    // get result
                    Result result = ddo.getResult();
                    
                    // skip dicom data objects without a suitable result
                    if (!ddo.getAnalyzed() || result == null || ddo.getSent()) {
                        continue;
                    }
                    
                    // get old MID
                    String oldMID = result.getMID();
                    
                    // clear MID if it exists
                    if (!"".equals(oldMID)) {
                        // IOException and RuntimeException are both caught, so one failed result
                        // does not stop the remaining rows.
                        try {
                            result.clearMID();
                        } catch (IOException | RuntimeException ex) {
                            LOG.log(Level.WARNING, "failed to clear device id (" + oldMID + ") of result " + result.getResultDir().getAbsolutePath(), ex);
                            Dialogs.showError("Gerätezuordnung aufheben", "Die Zuordnung des Analyseergebnisses\n\n"
                                    + result.getResultDescription()
                                    + "\n\nzum Gerät " + oldMID + " konnte nicht aufgehoben werden.", ex);
                        } finally {
                            // Runs even after a failure, so the module cell is refreshed from the
                            // result description either way.
                            ddo.setAnalyzerModule(result.getResultDescription()); // force an analyzer module column update
                        }
                    }
                    
                }
                
            });
            // Sends analyzed, unsent results that have a device id, after clearing their
            // don't-send flags.
            menuItemSendResult.setOnAction((ActionEvent event) -> {
                // Stays true if the user name can't be fetched, so sending goes ahead in that
                // case.
                Boolean send = true;
                try {
                    // Users whose name has this prefix can't send by hand; the menu item still
                    // shows, but the action does nothing.
                    if (mammoControlInterface.getUsername().startsWith("TK-")) {
                        send = false; // no manual sending for users whose name starts with "TK-"
                    }
                } catch (MammoControlInterfaceException ex) {
                    LOG.log(Level.SEVERE, "Error while trying to fetch username.", ex);
                }

                if (send) {
                    ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                    // The same test as the menu enablement, applied again to the current
                    // selection.
                    List<DicomDataObject> unsentItems = selectedItems.stream().filter((DicomDataObject ddo) -> {
                        Result result = ddo.getResult();
                        return (ddo.getAnalyzed() && !ddo.getSent() && result != null && !"".equals(result.getMID()));
                    }).collect(Collectors.toList());

                    // remove eventual dontsend files from selected dicom data objects
                    for (DicomDataObject ddo : unsentItems) {
                        // A don't-send flag left on a result the user chose to send is removed
                        // before the send task starts.
                        Result result = ddo.getResult();
                        if (result != null && result.getDontSend()) {
                            result.setDontSend(false);
                            LOG.log(Level.INFO, "Removed dontsend file for dicom file {0} and analyzermodule {1}.", new Object[]{ddo.getDicomImage(), result.getAnalyzerID()});
                        }
                    }

                    // Starts one send task for all remaining rows; an empty list is passed on as
                    // is.
                    this.taskManager.startAnalyzerSendTask(unsentItems, null);
                }
            });
            // Collects the results of all analyzed selected rows and exports them in one task.
            menuItemExportResult.setOnAction((ActionEvent event) -> {
                List<Result> results = new ArrayList<>();
                List<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                for( DicomDataObject ddo : selectedItems ) {
                    if( ddo.getAnalyzed() ) {
                        Result result = ddo.getResult();
                        if( result != null ) {
                            results.add(result);
                        }
                    }
                }
                this.taskManager.startAnalyzerViewerExportResultTask(results);
            });
            // Opens the result directory of each analyzed selected row; the menu enables this item
            // only when there is exactly one.
            menuItemOpenResultDir.setOnAction((ActionEvent event) -> {
                ObservableList<DicomDataObject> selectedItems = tableDicomFiles.getSelectionModel().getSelectedItems();
                for (DicomDataObject ddo : selectedItems) {
                    if (ddo.getAnalyzed()) {
                        Result result = ddo.getResult();
                        if (result != null) {
                            DirectoryFunctions.show(result.getResultDir());
                        }
                    }
                }
            });
            
            // enable or disable menu items according to user type
            try {
                // The user type is queried for every new row, so a failing interface leaves that
                // row's menu empty.
                UserType userType = this.mammoControlInterface.getUserType();
                // UID users get every item, including device assignment and sending.
                if( UserType.UID.equals(userType) ) { // enable all
                    rowMenu.getItems().addAll(menuItemOpen, menuItemDicomHeader, menuItemDicomHeaderCompare,
                                                new SeparatorMenuItem(),
                                                    menuItemDaily, menuItemMonthly, menuItemYearly,
                                                new SeparatorMenuItem(),
                                                    menuItemDuplicate, menuItemDelete, menuItemDeleteResult,
                                                new SeparatorMenuItem(),
                                                    menuItemSetMID, menuItemClearMID,
                                                new SeparatorMenuItem(),
                                                    menuItemSendResult, menuItemExportResult, menuItemOpenResultDir);
                } else if( UserType.LOCAL.equals(userType) ) { // disable send option
                    // LOCAL users get no device assignment and no sending.
                    rowMenu.getItems().addAll(menuItemOpen, menuItemDicomHeader, menuItemDicomHeaderCompare,
                                                new SeparatorMenuItem(),
                                                    menuItemDaily, menuItemMonthly, menuItemYearly,
                                                new SeparatorMenuItem(),
                                                    menuItemDuplicate, menuItemDelete, menuItemDeleteResult,
                                                new SeparatorMenuItem(),
                                                    menuItemExportResult, menuItemOpenResultDir);
                } else { // allow only display and deletion
                    // Other user types get viewing, daily and monthly setup, and deletion only.
                    rowMenu.getItems().addAll(menuItemOpen, menuItemDicomHeader, menuItemDicomHeaderCompare,
                                                new SeparatorMenuItem(),
                                                    menuItemDaily, menuItemMonthly,
                                                new SeparatorMenuItem(),
                                                    menuItemDelete, menuItemDeleteResult);
                }
            } catch( MammoControlInterfaceException ex ) {
                // After a failure no item was added, so the row's menu is empty; the binding below
                // still attaches it.
                LOG.log(Level.SEVERE, "Error while initializing context menu.", ex);
            }
            
            // hide context menu for empty rows
            row.contextMenuProperty().bind(
                Bindings.when(row.itemProperty().isNotNull())
                    .then(rowMenu)
                    .otherwise((ContextMenu) null)
            );
            
            // Below, the menu is bound to the row's item, so empty filler rows show no context
            // menu.
            return row;
        });
    }
    
    /**
     * Builds the filter and sort chain and puts its end into the table. The combo box listeners
     * swap predicates, and a binding rebuilds the text predicate.
     */
    private void initTableFilter() {
        
        // show text filter only for UID and LOCAL users
        try {
            UserType userType = this.mammoControlInterface.getUserType();
            // The text filter is shown only for UID and LOCAL users; the predicate is still
            // installed for all users.
            this.hBoxTextFilter.setVisible(userType == UserType.UID || userType == UserType.LOCAL);
        } catch (MammoControlInterfaceException | RuntimeException ex) {
            LOG.log(Level.WARNING, "error while trying to initialize table filter", ex);
            // On any error the text filter is hidden.
            this.hBoxTextFilter.setVisible(false);
        }
        
        // listeners that accept (or filter out) each new comboBox value
        this.comboBoxDate.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // This listener is added before dateFilteredData exists. That works because it
                    // reads the field only when the date changes, after setup. A null or MAX value
                    // lets every row through; otherwise a row needs exactly the chosen date.
                    this.dateFilteredData.setPredicate( param -> {
                        if (newValue == null || newValue.equals(LocalDate.MAX) || newValue.equals(param.getDate())) {
                            return true;
                        }
                        return false;
                    });
                }
        );
        
        // Starts by accepting every row, until the first date change installs a real predicate.
        this.dateFilteredData = new FilteredList<>(this.masterData, p -> true);
        // Each device change replaces the predicate; the new value is captured in it.
        this.comboBoxDevice.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    this.deviceFilteredData.setPredicate( param -> {
                        // Rows with an empty device pass under any selection, so unidentified
                        // images stay visible. Example: with "A" chosen, rows "A" and "" are shown
                        // and row "B" is hidden.
                        if (newValue == null || newValue.isEmpty() || param.getDevice().isEmpty() || param.getDevice().equals(newValue)) {
                            return true;
                        }
                        return false;
                    });
                }
        );
        
        // Filters the date-filtered rows further by device.
        this.deviceFilteredData = new FilteredList<>(this.dateFilteredData, p -> true);
        // Created without a predicate, because the next statement binds one.
        this.textFilteredData = new FilteredList<>(this.deviceFilteredData);
        // The binding creates a new predicate whenever the filter text or the set of visible
        // columns changes, and the filtered list then re-evaluates every row.
        this.textFilteredData.predicateProperty().bind(
                Bindings.createObjectBinding(
                        () -> (DicomDataObject ddo) -> {
                            // The text is read inside the predicate, but the binding's
                            // dependencies make sure a new predicate is installed on each change.
                            String filter = this.textFieldTextFilter.getText();
                            // Upper-casing with a fixed locale and trimming make the match
                            // case-insensitive and ignore surrounding spaces. Null text counts as
                            // empty.
                            String cleanFilter = filter != null ? filter.toUpperCase(Locale.ENGLISH).trim() : "";
                            if (!cleanFilter.isEmpty()) {
                                // Only visible leaf columns are searched, so hiding a column also
                                // takes it out of the search.
                                for (TableColumn<DicomDataObject, ?> column : tableDicomFiles.getVisibleLeafColumns()) {
                                    if (cellMatches(column, ddo, cleanFilter)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                            return true;
                        },
                        this.textFieldTextFilter.textProperty(),
                        this.tableDicomFiles.getVisibleLeafColumns()
                )
        );
        
        // The sorted view is the table's item list, so indexes from the table selection refer to
        // sortedData.
        this.sortedData = new SortedList<>(this.textFilteredData);
        // Binding the comparator keeps header-click sorting working on the filtered data.
        this.sortedData.comparatorProperty().bind(this.tableDicomFiles.comparatorProperty());
        this.tableDicomFiles.setItems(this.sortedData);
        // Adds the date/time column to the sort order, so the rows start out sorted by it.
        this.tableDicomFiles.getSortOrder().add(this.columnDateTime);
        
    }
    
    /**
     * Makes a throwaway cell from the column's factory just to reach its converter. Columns whose
     * cells are not TableCellWrapping never match. Example: a kVp of 28 converts to "28.0 kV",
     * which upper-cases to "28.0 KV" and matches the filter "KV".
     */
    private <T> boolean cellMatches( TableColumn<DicomDataObject, T> column, DicomDataObject ddo, String filter ) {
        
        TableCell<DicomDataObject, T> cell = column.getCellFactory().call(column);
        if (cell instanceof TableCellWrapping) {
            TableCellWrapping<DicomDataObject, T> wrappingCell = (TableCellWrapping<DicomDataObject, T>) cell;
            T rawData = column.getCellData(ddo);
            // A null cell value is matched as an empty string, so it can't contain the non-empty
            // filter.
            String stringData = rawData != null ? wrappingCell.getConverter().apply(rawData) : null;
            String upperCaseData = stringData != null ? stringData.toUpperCase(Locale.ENGLISH) : "";
            return upperCaseData.contains(filter);
        }
        
        return false;
        
    }
    
    /**
     * Builds the status text from the loaded, shown and selected counts, with singular wording for
     * exactly one. Example: 5 loaded, 1 shown and none selected gives "5 Bilder geladen | 1 Bild
     * angezeigt".
     */
    private void initStatusLabel() {
        
        this.labelStatus.textProperty().bind(
            Bindings.createStringBinding(
                () -> {
                    int loadedCount = this.masterData.size();
                    int shownCount = this.tableDicomFiles.getItems().size();
                    int selectedCount = this.tableDicomFiles.getSelectionModel().getSelectedItems().size();
                    return loadedCount+" Bild"+(loadedCount != 1 ? "er" : "")+" geladen | "+shownCount+" Bild"+(shownCount != 1 ? "er" : "")+" angezeigt"
                        + ((selectedCount > 0) ? " | "+selectedCount+" Bild"+(selectedCount != 1 ? "er" : "")+" ausgewählt" : "");
                },
                this.masterData,
                this.tableDicomFiles.getItems(),
                this.tableDicomFiles.getSelectionModel().getSelectedItems()
            )
        );
        
    }
    
    /**
     * Bulk start-up load: every image goes through handleAddedDicomImage, then the newest date is
     * selected on the JavaFX thread, then stale result directories are removed on the calling
     * thread.
     */
    public void handleInitialDicomImages(List<DicomImage> dicomImages) {

        // add images to model
        LOG.log(Level.INFO, "Adding {0} images to Analyzer...", dicomImages.size());
        for (DicomImage dicomImage : dicomImages) {
            this.handleAddedDicomImage(dicomImage);
        }
        LOG.log(Level.INFO, "Adding images to Analyzer completed", dicomImages.size());

        // choose maximum date from records
        // Deferred with runLater so it runs after the row and date insertions queued by
        // handleAddedDicomImage. Selecting the newest date then filters the table to that day.
        Platform.runLater( () -> {
            LOG.log(Level.INFO, "Searching for max date...");
            // MIN is the starting value, and the MAX sentinel is skipped. Example: with {MAX, d1,
            // d2} and d2 later than d1, d2 is chosen.
            LocalDate maxdate = LocalDate.MIN;
            for (LocalDate date : this.dateChoices) {
                if (date.isAfter(maxdate) && !date.isEqual(LocalDate.MAX)) {
                    maxdate = date;
                }
            }
            // If no real date was queued, maxdate is still MIN and nothing is selected.
            if (maxdate != LocalDate.MIN) {
                LocalDate datetoset = maxdate;
                this.comboBoxDate.setValue(datetoset);
                LOG.log(Level.INFO, "Max date {0} selected in comboBoxDate", datetoset);
            }
        });

        // cleanup analyzer results (delete orphaned and empty result directories)
        LOG.log(Level.INFO, "Checking for orphaned result directories...");
        // The cleanup does not wait for the queued UI updates; it relies only on the registry's
        // view of which images exist.
        File analyzerResultsDir = this.config.getAnalyzerResultsDirectory();
        if (analyzerResultsDir != null && analyzerResultsDir.isDirectory()) {

            // get all child directories which match image uid dirs
            File[] imageDirs = analyzerResultsDir.listFiles(child -> child.isDirectory() && child.getName().matches("^[0-9.]+$"));
            // listFiles returns null on an I/O error, and then no directory is touched.
            if (imageDirs != null) {
                for (File imageDir : imageDirs) {

                    // get image uid
                    String imageUID = imageDir.getName();

                    // if dicom image no longer exists -> delete result dir recursively
                    if (!this.dicomImageRegistry.hasDicomImage(imageUID)) {
                        // A result directory named after an image the registry no longer holds is
                        // deleted with all its contents.
                        LOG.log(Level.INFO, "Deleting orphaned result directory {0}", imageDir.getAbsolutePath());
                        DirectoryFunctions.delete(imageDir);

                    // if dicom image exists and has no child dirs -> just delete empty result dir
                    } else {
                        // A directory of an existing image is deleted only if it is empty; a null
                        // listing (I/O error) keeps it.
                        File[] childDirs = imageDir.listFiles();
                        if (childDirs != null && childDirs.length == 0) {
                            LOG.log(Level.INFO, "Deleting empty result directory {0}", imageDir.getAbsolutePath());
                            DirectoryFunctions.delete(imageDir);
                        }
                    }

                }
            }
        }

    }
    
    /**
     * One image can give several rows, as returned by findDicomDataObjectsFor. Each row gets its
     * module choices and device on the calling thread, and is then queued for insertion on the
     * JavaFX thread.
     */
    public void handleAddedDicomImage(DicomImage dicomImage) {

        LOG.log(Level.INFO, "Adding image {0}...", dicomImage);
        for (DicomDataObject ddo : DicomDataObject.findDicomDataObjectsFor(dicomImage)) {

            // build a list of dates for the date filter
            LocalDate ddoDate = ddo.getDate();

            // set analyzer choices
            if (this.analyzerModuleChoices != null) {
                // Each row sees a filtered view of the shared module list: the empty entry is
                // always kept, and any other name only if a module by that name exists and reports
                // itself suitable for this row.
                ddo.setAnalyzerModuleChoices(
                    new FilteredList<>(this.analyzerModuleChoices, amName -> {
                        AnalyzerModule am = AnalyzerModule.getAnalyzerByName(amName);
                        return amName.isEmpty() || am != null && am.isSuitableFor(ddo);
                    })
                );
            }

            // update mids
            DeviceIdentification deviceIdentification;
            try {
                // The device is identified once per row, so an image that gives several rows is
                // queried several times.
                deviceIdentification = mammoControlInterface.getDeviceFor(dicomImage);
                if (deviceIdentification != null) {
                    // Only SUCCESS stores a real device id; the other outcomes store a fixed
                    // status text, which is not in deviceChoices unless the interface returned the
                    // same text as a device id.
                    switch (deviceIdentification.getIdentStatus()) {
                        case SUCCESS:
                            ddo.setDevice(deviceIdentification.getDevice());
                            break;
                        case AMBIGUOUS:
                            ddo.setDevice("Uneindeutig");
                            break;
                        case FAILURE:
                            ddo.setDevice("Fehler");
                            break;
                        case FORBIDDEN:
                            ddo.setDevice("Anderer Standort");
                            break;
                        default:
                            ddo.setDevice("");
                            break;
                    }
                } else {
                    LOG.log(Level.WARNING, "Error during device identification for {0}", dicomImage);
                    // With no identification at all, an empty device keeps the row visible under
                    // every device filter.
                    ddo.setDevice("");
                }
            } catch (MammoControlInterfaceException ex) {
                LOG.log(Level.SEVERE, "Error during device identification for " + dicomImage, ex);
                ddo.setDevice("");
            }

            // add element to master data list
            Platform.runLater(() -> {
                // Rows are appended on the JavaFX application thread because masterData feeds the
                // table and the status label. The date list is updated on the same thread.
                if (ddoDate != null && !dateChoices.contains(ddoDate)) {
                    // Each date enters the list once, however many rows share it.
                    dateChoices.add(ddoDate);
                }
                masterData.add(ddo);
            });

        }
    }

    /**
     * Removes an image: its result directory at once, then on the JavaFX thread its rows and any
     * dates no other row still uses.
     */
    public void handleRemovedDicomImage(DicomImage dicomImage) {
        
        LOG.log(Level.INFO, "Removing image {0}...", dicomImage);

        // get image id and uid
        DicomImageId imageId = dicomImage.getImageId();
        String imageUID = imageId.getUID();
        // Without a UID, nothing is removed, neither files nor rows.
        if( imageUID == null || imageUID.isEmpty() ) {
            return;
        }
        
        // delete corresponding result directory
        File analyzerResultsDir = config.getAnalyzerResultsDirectory();
        // The result directory is deleted on the calling thread, before the rows leave the table.
        if( analyzerResultsDir != null && analyzerResultsDir.isDirectory() ) {
            File imageResultDir = new File(analyzerResultsDir, imageUID);
            if( imageResultDir.exists() ) {
                LOG.log(Level.INFO, "Removing image result dir {0}...", imageResultDir);
                DirectoryFunctions.delete(imageResultDir);
            }
        }
        
        // get arrays of masterdata and dates to remove
        Platform.runLater( () -> {
            
            // Rows are matched by image id, so copies made by the duplicate action are removed
            // too.
            ArrayList<DicomDataObject> ddosToRemove = new ArrayList<>();
            ArrayList<LocalDate> datesToRemove = new ArrayList<>();
            for( DicomDataObject ddo : masterData ) {
                if( imageId.equals(ddo.getDicomImage().getImageId()) ) {
                    datesToRemove.add(ddo.getDate());
                    ddosToRemove.add(ddo);
                }
            }

            // remove data objects of the image
            masterData.removeAll(ddosToRemove);

            // keep dates which still exist after removal
            ArrayList<LocalDate> datesToKeep = new ArrayList<>();
            // A date stays while any remaining row still has it. Example: removing the only image
            // dated D drops D, but if another row is dated D, D stays.
            for( LocalDate localDate : datesToRemove ) {    
                for( DicomDataObject ddo : masterData ) {
                    if( ddo.getDate().equals(localDate) ) {
                        datesToKeep.add(ddo.getDate());
                    }
                }
            }
            // Leaves only the dates that no remaining row uses.
            datesToRemove.removeAll(datesToKeep);

            // remove dates
            dateChoices.removeAll(datesToRemove);
            
        });
        
    }
    
    /**
     * Starts the shared import task with false; the file menu item below passes true.
     */
    @FXML private void handleSplitMenuButtonImportDicomDirectoryAction(ActionEvent event) {
        this.taskManager.startCommonImportTask(false);
    }
    
    @FXML private void handleMenuItemImportDicomFileAction(ActionEvent event) {
        this.taskManager.startCommonImportTask(true);
    }
    
    /**
     * Collects every row currently shown in the table (not just the selection) that has a result
     * or a chosen module. It checks that each module's dependencies are among the chosen modules
     * and starts the analysis ordered by priority.
     */
    @FXML private void handleButtonAnalyzeAction(ActionEvent event) {

        // check that all selected analyzer modules have their dependencies in the list
        List<DicomDataObject> selectedDicomDataObjects = new ArrayList<>();
        HashSet<String> selectedAnalyzerNames = new HashSet<>();
        HashSet<String> dependentAnalyzerNames = new HashSet<>();
        
        for( DicomDataObject ddo : tableDicomFiles.getItems() ) {
            if (ddo != null) {
                // A row that already has a result counts with the module of that result, not the
                // one currently picked in its cell.
                Result result = ddo.getResult();
                String selectedAnalyzerModule;
                if (result != null) {
                    selectedAnalyzerModule = result.getAnalyzerName();
                } else {
                    selectedAnalyzerModule = ddo.getAnalyzerModule();
                }
                if( selectedAnalyzerModule != null && !selectedAnalyzerModule.isEmpty() ) {
                    selectedDicomDataObjects.add(ddo);
                    selectedAnalyzerNames.add(selectedAnalyzerModule);
                    // Dependency names are collected across all chosen rows and checked once
                    // below.
                    String[] dependencies = AnalyzerModule.getDependenciesByName(selectedAnalyzerModule);
                    if( dependencies != null ) {
                        dependentAnalyzerNames.addAll(Arrays.asList(dependencies));
                    }
                }
            }
        }
        
        // find missing dependencies
        Boolean missingDependencies = false;
        String missingModules = "";
        // Dependencies must be met by other rows in the same shown set; rows hidden by the filters
        // don't count. Example: rows use {X}, X needs Y, so Y is reported and no task starts.
        for( String dependentAnalyzerName : dependentAnalyzerNames ) {
            if( !selectedAnalyzerNames.contains(dependentAnalyzerName) ) {
                missingDependencies = true;
                missingModules += "\n"+dependentAnalyzerName;
            }
        }
        
        // output missing dependencies (if any)
        if( missingDependencies ) {
            // Each missing module name is on its own line in the error text.
            Dialogs.showError("Ungelöste Abhängigkeiten", "Die Auswahl ist nicht vollständig. Die gewählten Analysemodule benötigen noch folgende weitere Analysemodule für die korrekte Ausführung:\n"+missingModules, this.tableDicomFiles.getScene().getWindow());
        }
        
        Boolean notMatchingRequirements = false;
        if( notMatchingRequirements ) {
            Dialogs.showError("Unvollständige Auswahl", "dsffomfwieofm", this.tableDicomFiles.getScene().getWindow());
        }
        
        // run analysis by given priority
        if( !missingDependencies && !notMatchingRequirements ) {
            // Sorted in place before starting, so the task gets the rows in priority order. The
            // box values and the auto-send flag are passed along.
            sortByPriority(selectedDicomDataObjects);
            this.taskManager.startAnalyzerAnalyzeTask( selectedDicomDataObjects,
                                                       this.comboBoxDate.getValue(),
                                                       this.comboBoxDevice.getValue(),
                                                       this.comboBoxInterval.getValue(),
                                                       this.comboBoxFormat.getValue(),
                                                       this.checkBoxAutoSend.isSelected()
                    );
        }
        
    }
    
    /**
     * Locks or unlocks every control bound to guiDisabled in initDisabled.
     */
    public void disableControls( boolean disabled ) {
        this.guiDisabled.set(disabled);
    }
    
    /**
     * Finds the given row's image in the current visible order and opens the row that lies
     * distance places away. Example: found at index 4 with distance -1, index 3 is selected and
     * shown; an index outside the list, or an image not found, does nothing.
     */
    public void openNeighbour(DicomDataObject ddo, int distance) {
        
        for ( int i = 0; i < this.sortedData.size(); i++ ) {
            // Compared by image, so for duplicated rows the first match in sorted order is used.
            if (this.sortedData.get(i).getDicomImage().equals(ddo.getDicomImage())) {
                i += distance;
                if (i >= 0 && i < this.sortedData.size()) {
                    this.tableDicomFiles.getSelectionModel().clearAndSelect(i);
                    this.showImage(this.sortedData.get(i));
                }
                return;
            }
        }

    }
    
    /**
     * Sorts by ascending module priority, with earlier acquisition time breaking ties. Example: Z
     * (priority 0), Y (priority 1, earlier time) and X (priority 1, later time) sort as Z, Y, X.
     */
    private void sortByPriority( List<DicomDataObject> ddos ) {
        ddos.sort((ddox, ddoy) -> {
            // The module name is resolved just as in the analyze action: the result's module
            // first, otherwise the chosen one.
            int xPriority = AnalyzerModule.getPriorityByName(analyzerNameOf(ddox));
            int yPriority = AnalyzerModule.getPriorityByName(analyzerNameOf(ddoy));
            LocalTime xTime = ddox.getTime();
            LocalTime yTime = ddoy.getTime();
            if( xPriority < yPriority ) {
                return -1;
            } else if( xPriority > yPriority ) {
                return 1;
            } else if ( xPriority == yPriority ) {
                if( xTime.isBefore(yTime) ) {
                    return -1;
                } else if( xTime.isAfter(yTime) ) {
                    return 1;
                }
                return 0;
            }
            return 0;
        });
    }
    
    /**
     * Every display path (double click, open item, neighbour navigation) goes through this one
     * show task.
     */
    private void showImage( DicomDataObject ddo ) {
        this.taskManager.startAnalyzerShowDDOTask(ddo);
    }
    
    /**
     * Prefers the analyzer of an existing result over the module picked in the row.
     */
    private static String analyzerNameOf( DicomDataObject ddo ) {
        Result result = ddo.getResult();
        return result != null ? result.getAnalyzerName() : ddo.getAnalyzerModule();
    }
    
    /**
     * Picks a cutoff date by the configured database name, with a default for other names, and
     * opens the update info while today is still before that cutoff.
     */
    private void showUpdateInfo() {
        
        String toDate = "2017-01-01";
        switch(config.getDatabase()) {
            case "qs_muenster":
                toDate = "2017-09-01";
                break;
            case "qs_muenster_test":
                toDate = "2017-09-01";
                break;
            case "qs_muenchen":
                toDate = "2017-10-01";
                break;
            case "qs_muenchen_test":
                toDate = "2017-10-01";
                break;
            case "qs_berlin":
                toDate = "2017-10-01";
                break;
            case "qs_berlin_test":
                toDate = "2017-10-01";
                break;
            case "qs_bremen":
                toDate = "2017-10-01";
                break;
            case "qs_bremen_test":
                toDate = "2017-10-01";
                break;
            case "qs_suedwest":
                toDate = "2017-10-01";
                break;
            case "qs_suedwest_test":
                toDate = "2017-10-01";
                break;
            default:
                break;
                
        }
        // The cutoff string is parsed in ISO format and compared with today in the system's
        // default time zone.
        LocalDate localDate = LocalDate.parse(toDate);
        if (localDate.isAfter(LocalDate.now())) {
            this.guiManager.openUpdateInfo();
        }
        
    }
    
    /**
     * Null is invalid. A non-empty id must be in deviceChoices. The empty device counts as valid
     * only for UID and LOCAL users, and it is invalid if the user type can't be fetched. Example:
     * "" is valid for a LOCAL user, "B" only if fetched.
     */
    private boolean isValidDevice( String device ) {
        if( device == null ) {
            return false;
        }
        if( !device.isEmpty() ) {
            return deviceChoices.contains(device);
        }
        try {
            UserType userType = this.mammoControlInterface.getUserType();
            return (UserType.UID.equals(userType) || UserType.LOCAL.equals(userType));
        } catch( MammoControlInterfaceException | RuntimeException ex ) {
            LOG.log(Level.WARNING, "error while checking for valid device id", ex);
            return false;
        }
    }

    /**
     * Assigns a device id to a row's result. It first checks whether the result's interval, format
     * and module fit that device, and asks the user to confirm if they don't. It then refreshes
     * the row's module cell.
     */
    private void setResultMID(DicomDataObject ddo, String newMID) {
        
        // early check for valid parameters
        Result result = ddo != null ? ddo.getResult() : null;
        String analyzerId = result != null ? result.getAnalyzerID() : null;
        // The interval comes from the result's analyzer; without one, the parameter check below is
        // skipped entirely.
        AnalysisInterval interval = result != null ? result.getAnalyzer().getInterval() : null;
        String format = result != null ? result.getFormat() : null;
        LocalDate date = result != null ? result.getImageDateTime().toLocalDate() : null;
        // If a required value is missing, it returns quietly without assigning anything.
        if (ddo == null || newMID == null || newMID.isEmpty() || result == null || analyzerId == null || analyzerId.isEmpty() || format == null || date == null) {
            return;
        }

        // check and confirm parameter validity for new MID if possible
        if (interval != null) {
            // Each list that the server returns and that lacks the result's value adds a hint
            // naming the mismatched parameter.
            try {
                List<String> hints = new ArrayList<>();

                String[] validIntervals = this.mammoControlInterface.getIntervals(newMID);
                if (validIntervals != null) {
                    // Intervals are compared by their ASCII string, the same form used for the
                    // format and module queries below.
                    if (!Arrays.asList(validIntervals).contains(interval.toAsciiString())) {
                        hints.add("Intervall");
                    }
                } else {
                    // A null list from the server is only logged and does not add a hint.
                    LOG.log(Level.WARNING, "failed to get valid intervals while assigning device id {0} to result {1}", new Object[] {newMID, result.getResultDir().getAbsolutePath()});
                }

                String[] validFormats = this.mammoControlInterface.getFormatsByInterval(newMID, interval.toAsciiString());
                if (validFormats != null) {
                    if (!Arrays.asList(validFormats).contains(format)) {
                        hints.add("Format");
                    }
                } else {
                    LOG.log(Level.WARNING, "failed to get valid formats for interval \"{0}\" while assigning device id {1} to result {2}", new Object[] {interval.toAsciiString(), newMID, result.getResultDir().getAbsolutePath()});
                }

                String[] validAnalyzerIds = this.mammoControlInterface.getAvailableAnalyzerModules(newMID, interval.toAsciiString(), format, date.toString());
                if (validAnalyzerIds != null) {
                    if (!Arrays.asList(validAnalyzerIds).contains(analyzerId)) {
                        hints.add("Analysemodul");
                    }
                } else {
                    LOG.log(Level.WARNING, "failed to get valid analyzer modules for interval \"{0}\" and format \"{1}\" while assigning device id {2} to result {3}", new Object[] {interval.toAsciiString(), format, newMID, result.getResultDir().getAbsolutePath()});
                }

                // Example: a wrong interval and format give hints joined as "Intervall, Format" in
                // the warning text.
                if (!hints.isEmpty()) {
                    boolean confirmed = Dialogs.askForConfirmation("Gerät zuordnen", "Achtung: Das Analyseergebnis\n\n"
                            + result.getResultDescription()
                            + "\n\nwurde mit Parametern erstellt, die nicht für das Gerät " + newMID + " vorgesehen sind "
                            + "(auffällig: " + String.join(", ", hints) + ").\n\n"
                            + "Möchten Sie das Analyseergebnis trotzdem diesem Gerät zuordnen?",
                            this.tableDicomFiles.getScene().getWindow());
                    // If the user declines, nothing is assigned and the module cell is not
                    // refreshed.
                    if (!confirmed) {
                        return;
                    }
                }
            } catch (MammoControlInterfaceException | RuntimeException ex) {
                // If the check itself fails, this is logged and the assignment goes ahead without
                // asking.
                LOG.log(Level.WARNING, "failed to check for valid parameters while assigning device id " + newMID + " to result " + result.getResultDir().getAbsolutePath(), ex);
            }
        }

        // perform actual device id assignment
        try {
            // Only this call changes the result's device id; a failure shows an error dialog
            // naming the result and the device.
            result.setMID(newMID);
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "failed to assign device id " + newMID + " to result " + result.getResultDir().getAbsolutePath(), ex);
            Dialogs.showError("Gerät zuordnen", "Die Zuordnung des Analyseergebnisses\n\n"
                    + result.getResultDescription()
                    + "\n\nzum Gerät " + newMID + " ist fehlgeschlagen.", ex);
        } finally {
            // Runs even if assignment failed, so the module cell always redraws from the result
            // description.
            ddo.setAnalyzerModule(result.getResultDescription()); // force an analyzer module column update
        }

    }
    
}
