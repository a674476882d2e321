/*
 * Drives the main window: it collects a source directory, a destination, a conversion option, a
 * unit and e-mail notification details, then runs a DicomFindProcessSendWorkflow task on a
 * background thread. After initialize, init wires the controls in a fixed order: texts and icons,
 * preferences, import directory, menu, each input group, and last the Start button binding.
 * Choosing a destination or conversion option loads that named configuration into the shared
 * preferencesMap and refreshes the dependent lists, validators, CSV maps and tag extract file.
 * Listeners copy user input into plain fields that handleStartAction passes to the workflow, while
 * runningProperty locks the inputs during a run.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.gui.text.MessageConsumer;
import de.norraren.ikr.base.util.EmailAddressValidator;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.config.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import jiconfont.icons.font_awesome.FontAwesome;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class.
 */
public class FXMLMainController implements Initializable, FxBaseController {

    /**
     * Only used by the task handlers in handleStartAction to log how each send task ended.
     */
    private static final Logger LOG = Logger.getLogger(FXMLMainController.class.getName());

    // gui
    private Color color;
    /**
     * Singleton from IconFactory.getInstance(), set in initGraphics and used there to build the
     * menu and button icons tinted with color.
     */
    private IconFactory iconNodeFactory;
    private Stage stage;

    // config
    private XPipeClientConfig config;
    /**
     * Per-user properties that back the presets: init reads the saved destination, convert option,
     * names and e-mail selections from them, and the save and delete handlers write the same seven
     * keys and persist them with saveProperties.
     */
    private ConfigProperties userProperties;

    /**
     * Shared with the workflow; loadConfig calls on it follow the destination and convert option
     * choices, and every refresh method reads the currently loaded values, so what they see
     * depends on the last loadConfig call.
     */
    private PreferencesMap preferencesMap;

    /**
     * Maps unit code to unit name from the current unit selection file; refreshChoiceBoxUnit
     * replaces it, and the unit choice listener reads it to set unitName.
     */
    private CsvMap unitMap;
    /**
     * Taken from the current option's patientidsfile entry and handed to the workflow at start.
     */
    private CsvMap newPatientIdsMap;

    /**
     * Null when the loaded convert option names no tagextractfile; otherwise refreshTagExtractFile
     * resolves it through config.
     */
    private File tagExtractFile;

    /**
     * Opens the About and Terms of Use windows from the Help menu handlers.
     */
    private GuiManager guiManager;

    // read/write
    private BooleanProperty runningProperty;

    // translations, validatons etc.
    ResourceBundle tl;  // translation bundle lib
    /**
     * tl supplies the shared labels and validation messages; tli supplies only the subtitle and
     * the two receiver list labels.
     */
    ResourceBundle tli; // translation bundle indiv

    /**
     * Supplies the regex patterns for the sender address and for the receiver address limited to
     * the allowed domains.
     */
    private EmailAddressValidator emailAddressValidator;
    /**
     * A single ValidationSupport covers every input, and its invalidProperty feeds the Start
     * button binding; registering a control again replaces its earlier rule, which the refresh
     * methods rely on.
     */
    private ValidationSupport validationSupport;

    // ui data
    private String unit;
    /**
     * Name for the selected unit code, looked up in unitMap at selection time.
     */
    private String unitName;
    private String senderName;
    private String senderEmail;
    private String receiverEmail;
    /**
     * Holds the resolved e-mail address for the first receiver list, not the label shown; it is
     * null when nothing, the blank entry or an unmapped label is selected.
     */
    private String receiverEmailList1Selection;
    private String receiverEmailList2Selection;
    /**
     * Mirrors textAreaMessage; it stays null until the text first changes, because no initial text
     * is set.
     */
    private String message;

    // gui elements: menu
    @FXML
    private Label labelTitle;
    @FXML
    private Label labelSubtitle;
    @FXML
    private ImageView imageViewLogo;
    @FXML
    private Label labelFooter;
    @FXML
    private MenuBar menuBar;
    @FXML
    private Menu menuFile;
    @FXML
    private Menu menuEdit;
    @FXML
    private Menu menuHelp;
    @FXML
    private MenuItem menuItemSource;
    @FXML
    private MenuItem menuItemExit;
    @FXML
    private MenuItem menuItemSavePresets;
    @FXML
    private MenuItem menuItemDeletePresets;
    @FXML
    private MenuItem menuItemAbout;
    @FXML
    private MenuItem menuItemTermsOfUse;

    // gui elements: main
    @FXML
    private VBox vBoxMain;

    @FXML
    private Label labelSource;
    @FXML
    private Button buttonSource;
    @FXML
    private TextField textFieldSource;
    @FXML
    private Label labelDestination;
    @FXML
    private ChoiceBox<String> choiceBoxDestination;

    @FXML
    private Label labelConvertoption;
    @FXML
    private ChoiceBox<String> choiceBoxConvertoption;

    @FXML
    private Label labelUnit;
    @FXML
    private ChoiceBox<String> choiceBoxUnit;
    @FXML
    private Label labelSenderName;
    @FXML
    private TextField textFieldSenderName;
    @FXML
    private Label labelSenderEmail;
    @FXML
    private TextField textFieldSenderEmail;
    @FXML
    private Label labelReceiverEmail;
    @FXML
    private TextField textFieldReceiverEmail;
    @FXML
    private Label labelReceiverEmailList1;
    @FXML
    private ChoiceBox<String> choiceBoxReceiverEmailList1;
    @FXML
    private Label labelReceiverEmailList2;
    @FXML
    private ChoiceBox<String> choiceBoxReceiverEmailList2;
    @FXML
    private Label labelMessage;
    @FXML
    private TextArea textAreaMessage;
    @FXML
    private Label labelStart;
    @FXML
    private Button buttonStart;
    @FXML
    private Label labelState;
    @FXML
    private TextArea textAreaState;
    @FXML
    private ProgressBar progressBar;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Created here because FXMLLoader calls initialize while loading, before init runs, and
        // every bind in the init methods needs this property. False means no send task is running.
        runningProperty = new SimpleBooleanProperty(false);
    }

    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {
        this.stage = stage;
        // The cast requires the caller to pass an XPipeClientConfig; any other Config fails here
        // with ClassCastException.
        this.config = (XPipeClientConfig) config;
        this.guiManager = guiManager;

        tl = ResourceBundle.getBundle("translations/xpipeclient-lib");
        tli = ResourceBundle.getBundle("translations/individual");
        validationSupport = new ValidationSupport();
        userProperties = config.getUserProperties();

        // Full opacity; the colour string must be a form Color.web accepts, or it throws
        // IllegalArgumentException.
        color = Color.web(config.getMainColor(), 1.0);
        emailAddressValidator = new EmailAddressValidator();

        // Order matters: initPreferences must run before the steps that read preferencesMap, and
        // initChoiceBoxDestination fills the receiver lists before initNotificationElements
        // selects the saved entries in them.
        initText();
        initGraphics();
        initPreferences();
        initImportDirectory();

        // menu
        initMenu();

        // main
        initSourceElements();
        initChoiceBoxDestination();
        initChoiceBoxConvertoption();
        initChoiceBoxUnit();
        initNotificationElements();
        // Runs last. Its bindings are live, so they also follow later control removals and
        // validator changes.
        initButtonStart();

    }

    /**
     * Initialises the text.
     */
    private void initText() {

        stage.setTitle(config.getAppName());
        labelTitle.setText(config.getAppName());
        labelTitle.setTextFill(color);

        labelSubtitle.setText(tli.getString("labelSubtitle"));
        labelSubtitle.setTextFill(color);

        labelFooter.setText("© " + config.getAppManufacturer());

        // menu
        menuFile.setText(tl.getString("menuFile"));
        menuEdit.setText(tl.getString("menuEdit"));
        menuHelp.setText(tl.getString("menuHelp"));

        menuItemSource.setText(tl.getString("menuItemSource"));
        menuItemExit.setText(tl.getString("menuItemExit"));

        menuItemSavePresets.setText(tl.getString("menuItemSavePresets"));
        menuItemDeletePresets.setText(tl.getString("menuItemDeletePresets"));

        menuItemAbout.setText(tl.getString("menuItemAbout") + " " + config.getAppName());
        menuItemTermsOfUse.setText(tl.getString("menuItemTermsOfUse"));

        // main
        labelSenderName.setText(tl.getString("labelSenderName"));
        labelSenderEmail.setText(tl.getString("labelSenderEmail"));
        labelReceiverEmail.setText(tl.getString("labelReceiverEmail"));
        labelReceiverEmailList1.setText(tli.getString("labelReceiverEmailList1"));
        labelReceiverEmailList2.setText(tli.getString("labelReceiverEmailList2"));
        labelMessage.setText(tl.getString("labelMessage"));

        labelSource.setText(tl.getString("labelSource"));
        buttonSource.setText(tl.getString("buttonSource"));

        labelDestination.setText(tl.getString("labelDestination"));
        labelConvertoption.setText(tl.getString("labelConvertoption"));
        labelUnit.setText(tl.getString("labelUnit"));
        labelStart.setText(tl.getString("labelStart"));
        buttonStart.setText(tl.getString("buttonStart"));
        labelState.setText(tl.getString("labelState"));
    }

    /**
     * Initialises the graphics.
     */
    private void initGraphics() {
        // The logo is read from the classpath root. The IOException caught here can only come from
        // closing the stream, and it is rethrown unchecked so init fails.
        try (InputStream in = getClass().getResourceAsStream("/images/logo.png")) {
            imageViewLogo.setImage(new Image(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        imageViewLogo.setFitHeight(Integer.valueOf(config.getLogoHeight()));

        iconNodeFactory = IconFactory.getInstance();

        menuItemSource.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O, 16, color));

        menuItemExit.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.POWER_OFF, 16, color));

        menuItemSavePresets.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FLOPPY_O, 16, color));
        menuItemDeletePresets.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TRASH_O, 16, color));

        menuItemAbout.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.QUESTION_CIRCLE_O, 16, color));
        menuItemTermsOfUse.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FILE_TEXT_O, 16, color));

        buttonSource.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O, 16, color));
        // The Start icon uses the factory's default size, unlike the 16-pixel icons above.
        buttonStart.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.PLAY_CIRCLE_O, color));
    }

    /**
     * Initialises the preferences.
     */
    private void initPreferences() {
        preferencesMap = config.getPreferencesMap();
    }

    /**
     * Initialises the import directory.
     */
    private void initImportDirectory() {
        File importDirectory = config.getImportDirectory();
        if (importDirectory != null) {
            // A non-empty path here already satisfies the source check in the Start button
            // binding.
            textFieldSource.setText(importDirectory.getAbsolutePath());
        } else {
            // Empty text keeps the source validator failing and sourceOk false, so Start stays
            // disabled until a directory is chosen.
            textFieldSource.setText("");
            config.setImportDirectory(null);
        }
    }

    /**
     * Initialises the menu.
     */
    private void initMenu() {
        // The config flags remove menu items outright rather than hiding them.
        if (!config.getShowTermsOfUseWindow()) {
            menuHelp.getItems().remove(menuItemTermsOfUse);
        }

        if (!config.getPresetsFeature()) {
            menuEdit.getItems().remove(menuItemSavePresets);
            menuEdit.getItems().remove(menuItemDeletePresets);
        }

        // The Edit menu is dropped only when nothing is left in it, for example when the presets
        // feature is off and no other Edit items exist.
        if (menuEdit.getItems().isEmpty()) {
            menuBar.getMenus().remove(menuEdit);
        }
    }

    /**
     * Initialises the source elements.
     */
    private void initSourceElements() {

        // Both ways of changing the source are locked while a task runs.
        menuItemSource.disableProperty().bind(runningProperty);
        buttonSource.disableProperty().bind(runningProperty);

        validationSupport.registerValidator(textFieldSource, Validator.createEmptyValidator(tl.getString("validationSenderName")));
        textFieldSource.disableProperty().bind(runningProperty);
    }

    /**
     * Initialises the destination choicebox.
     */
    private void initChoiceBoxDestination() {

        // A null or empty list leaves the box visible, empty and without a validator, so
        // destinationOk stays false and Start stays disabled.
        ArrayList<String> list = preferencesMap.getLoadableConfigs("destination");
        if (list != null && !list.isEmpty()) {
            // With exactly one destination there is nothing to choose: the controls are removed,
            // which makes destinationOk true through the null parent, and that single config is
            // loaded at once.
            if (list.size() == 1) {
                vBoxMain.getChildren().remove(labelDestination);
                vBoxMain.getChildren().remove(choiceBoxDestination);

                // The three refreshes read what loadConfig just placed in preferencesMap, so they
                // must follow it.
                preferencesMap.loadConfig("destination", list.get(0));
                refreshValidationReceiverEmail();
                refeshChoiceBoxReceiverEmailList1();
                refeshChoiceBoxReceiverEmailList2();
            } else {
                choiceBoxDestination.getItems().addAll(list);
                choiceBoxDestination.disableProperty().bind(runningProperty);
                validationSupport.registerValidator(choiceBoxDestination, Validator.createEmptyValidator(tl.getString("validationDestination")));
                // Each new selection reloads the destination config and rebuilds the receiver
                // validator and both receiver lists. The isEmpty guard keeps an empty name from
                // being loaded as a config.
                choiceBoxDestination.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    String destination = newValue;
                    if (!destination.isEmpty()) {
                        preferencesMap.loadConfig("destination", newValue);
                        refreshValidationReceiverEmail();
                        refeshChoiceBoxReceiverEmailList1();
                        refeshChoiceBoxReceiverEmailList2();
                    }
                });
                // Selecting the saved name fires the listener above, so a stored preset is applied
                // during init.
                choiceBoxDestination.getSelectionModel().select(userProperties.getProperty("destination", ""));
            }
        }
    }

    /**
     * Initialises the convertoption choicebox.
     */
    private void initChoiceBoxConvertoption() {

        // Follows the destination pattern, but the single-option path and the listener refresh the
        // unit list, the patient ids map and the tag extract file instead.
        ArrayList<String> list = preferencesMap.getLoadableConfigs("convertoption");
        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                preferencesMap.loadConfig("convertoption", list.get(0));
                refreshChoiceBoxUnit();
                refreshPatientIdsMap();
                refreshTagExtractFile();
                vBoxMain.getChildren().remove(labelConvertoption);
                vBoxMain.getChildren().remove(choiceBoxConvertoption);
            } else {
                choiceBoxConvertoption.getItems().addAll(list);
                choiceBoxConvertoption.disableProperty().bind(runningProperty);
                validationSupport.registerValidator(choiceBoxConvertoption, Validator.createEmptyValidator(tl.getString("validationConvertoption")));
                choiceBoxConvertoption.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    preferencesMap.loadConfig("convertoption", newValue);
                    refreshChoiceBoxUnit();
                    refreshPatientIdsMap();
                    refreshTagExtractFile();
                });
                choiceBoxConvertoption.getSelectionModel().select(userProperties.getProperty("convertoption", ""));
            }
        }
    }

    /**
     * Initialises the unit choice box.
     */
    private void initChoiceBoxUnit() {

        // The unit controls stay only when at least one convert option config defines a
        // unitselectionfile; otherwise they are removed, and unitOk holds through the null parent.
        if (preferencesMap.isElementInAnyConfig("convertoption", "unitselectionfile")) {
            // The box is disabled while running and also while its list is empty; being disabled
            // makes unitOk true, so an option without units does not block Start.
            choiceBoxUnit.disableProperty().bind(runningProperty.or(
                    Bindings.isEmpty(choiceBoxUnit.getItems()))
            );

            choiceBoxUnit.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                // unitName comes from whichever unitMap is current when the selection changes.
                unit = newValue;
                unitName = unitMap.get(unit);
            });
        } else {
            vBoxMain.getChildren().remove(labelUnit);
            vBoxMain.getChildren().remove(choiceBoxUnit);
        }
    }

    /**
     * Initialises the notification elements.
     */
    private void initNotificationElements() {

        // Every e-mail control depends on some destination config defining alloweddomains. Without
        // it they are all removed, and the workflow gets null sender and message fields and an
        // empty receiver set.
        if (preferencesMap.isElementInAnyConfig("destination", "alloweddomains")) {

            textFieldSenderName.disableProperty().bind(runningProperty);
            textFieldSenderName.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                senderName = newValue;
            });
            validationSupport.registerValidator(textFieldSenderName, Validator.createEmptyValidator(tl.getString("validationSenderName")));
            // The saved text is set after the listener is added, so a non-empty saved value is
            // copied into senderName; in the reverse order the field would stay null until the
            // user typed.
            textFieldSenderName.setText(userProperties.getProperty("name", ""));

            textFieldSenderEmail.disableProperty().bind(runningProperty);
            textFieldSenderEmail.textProperty().addListener((ChangeListener<String>) (ev, oldValue, newValue) -> {
                senderEmail = newValue;
            });
            // The sender address must match the full e-mail pattern. The receiver rule is set per
            // destination by refreshValidationReceiverEmail.
            validationSupport.registerValidator(textFieldSenderEmail, Validator.createRegexValidator(tl.getString("validationSenderEmail"), emailAddressValidator.getEmailPattern(), Severity.ERROR));
            textFieldSenderEmail.setText(userProperties.getProperty("emailSender", ""));

            textFieldReceiverEmail.disableProperty().bind(runningProperty);
            textFieldReceiverEmail.textProperty().addListener((ChangeListener<String>) (ev, oldValue, newValue) -> {
                receiverEmail = newValue;
            });
            // No validator is registered here; when a destination was loaded,
            // initChoiceBoxDestination has already set the receiver rule.
            textFieldReceiverEmail.setText(userProperties.getProperty("emailReceiver", ""));

            if (preferencesMap.isElementInAnyConfig("destination", "emailreceiver")) {

                choiceBoxReceiverEmailList1.disableProperty().bind(runningProperty.or(
                        Bindings.isEmpty(choiceBoxReceiverEmailList1.getItems()))
                );
                // Resolves the shown label to an address through the loaded destination's
                // emailreceiver map; the blank first entry or a label missing from the map leaves
                // the field null.
                choiceBoxReceiverEmailList1.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver");
                    receiverEmailList1Selection = null;
                    if (newValue != null && hm != null && !hm.isEmpty()) {
                        receiverEmailList1Selection = hm.get(newValue);
                    }
                });
                // initChoiceBoxDestination has already filled the items, so the saved label can be
                // matched.
                choiceBoxReceiverEmailList1.getSelectionModel().select(userProperties.getProperty("receiverEmailList1Selection", ""));
            } else {
                vBoxMain.getChildren().remove(labelReceiverEmailList1);
                vBoxMain.getChildren().remove(choiceBoxReceiverEmailList1);
            }

            // Same as the first list, but driven by the emailreceiver2 entry.
            if (preferencesMap.isElementInAnyConfig("destination", "emailreceiver2")) {
                choiceBoxReceiverEmailList2.disableProperty().bind(runningProperty.or(
                        Bindings.isEmpty(choiceBoxReceiverEmailList2.getItems()))
                );
                choiceBoxReceiverEmailList2.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver2");
                    receiverEmailList2Selection = null;
                    if (newValue != null && hm != null && !hm.isEmpty()) {
                        receiverEmailList2Selection = hm.get(newValue);
                    }
                });
                choiceBoxReceiverEmailList2.getSelectionModel().select(userProperties.getProperty("receiverEmailList2Selection", ""));
            } else {
                vBoxMain.getChildren().remove(labelReceiverEmailList2);
                vBoxMain.getChildren().remove(choiceBoxReceiverEmailList2);
            }

            textAreaMessage.disableProperty().bind(runningProperty);
            textAreaMessage.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                message = newValue;
            });
        } else {
            vBoxMain.getChildren().remove(labelSenderName);
            vBoxMain.getChildren().remove(textFieldSenderName);

            vBoxMain.getChildren().remove(labelSenderEmail);
            vBoxMain.getChildren().remove(textFieldSenderEmail);

            vBoxMain.getChildren().remove(labelReceiverEmail);
            vBoxMain.getChildren().remove(textFieldReceiverEmail);
            vBoxMain.getChildren().remove(labelReceiverEmailList1);
            vBoxMain.getChildren().remove(labelReceiverEmailList2);
            vBoxMain.getChildren().remove(choiceBoxReceiverEmailList1);
            vBoxMain.getChildren().remove(choiceBoxReceiverEmailList2);
            vBoxMain.getChildren().remove(labelMessage);
            vBoxMain.getChildren().remove(textAreaMessage);
        }
    }

    /**
     * Initialises the start button.
     */
    private void initButtonStart() {
        // Each check is true when its control was removed from the layout (null parent), is
        // disabled, or holds a value. For example, a removed destination box counts as satisfied,
        // while a visible, enabled box with no selection blocks Start.
        BooleanBinding sourceOk = textFieldSource.parentProperty().isNull().or(
                textFieldSource.disabledProperty().or(
                        textFieldSource.textProperty().isNotEmpty()));

        BooleanBinding destinationOk = choiceBoxDestination.parentProperty().isNull().or(
                choiceBoxDestination.disabledProperty().or(
                        choiceBoxDestination.valueProperty().isNotNull()));

        BooleanBinding convertoptionOk = choiceBoxConvertoption.parentProperty().isNull().or(
                choiceBoxConvertoption.disabledProperty().or(
                        choiceBoxConvertoption.valueProperty().isNotNull()));
        BooleanBinding unitOk = choiceBoxUnit.parentProperty().isNull().or(
                choiceBoxUnit.disabledProperty().or(
                        choiceBoxUnit.valueProperty().isNotNull()));

        // Fails while any registered validator reports an error, including the source, sender and
        // receiver e-mail rules.
        BooleanBinding validationsOk = validationSupport.invalidProperty().not();

        // Start needs all four checks and the validators to pass, and it is also disabled whenever
        // a task is running.
        BooleanBinding inputNotOK = sourceOk.and(
                destinationOk.and(
                        convertoptionOk.and(
                                unitOk.and(validationsOk)))).not();

        buttonStart.disableProperty().bind(runningProperty.or(inputNotOK));
    }

    /**
     * Refresh the unit choicebox for a new unit selection file.
     */
    private void refreshChoiceBoxUnit() {
        // The items are cleared first so units from the previous convert option never remain
        // selectable.
        if (unitMap != null) {
            unitMap.clear();
        }
        choiceBoxUnit.getItems().clear();

        // Reads the unitselectionfile entry of the convert option that was just loaded.
        unitMap = config.getCsvHashMap(preferencesMap.get("unitselectionfile"));

        if (unitMap != null && !unitMap.isEmpty()) {
            // Keys are shown in natural String order, which is lexical: 'B10' sorts before 'B2'
            // because '1' comes before '2'.
            SortedList<String> sortedData = new SortedList<>(FXCollections.observableArrayList(unitMap.keySet()), Comparator.naturalOrder());

            choiceBoxUnit.getItems().addAll(sortedData);
            validationSupport.registerValidator(choiceBoxUnit, Validator.createEmptyValidator(tl.getString("validationUnit")));
        } else {
            // Registered as not required, with a rule that never reports an error. It replaces the
            // empty check from a previous option, so an option without units does not keep the
            // form invalid.
            validationSupport.registerValidator(choiceBoxUnit, false, (Control c, String newValue) -> ValidationResult.fromErrorIf(c, "", false));
        }
    }

    /**
     * Refresh the receiver validation.
     */
    private void refreshValidationReceiverEmail() {
        // Builds the domain hint for the error text: alloweddomains a.org and b.org become
        // '@a.org, @b.org', and an empty list gives an empty hint.
        ArrayList<String> list = preferencesMap.getNewlineSplittedItemsList("alloweddomains");

        String allowedDomains = "";
        for (String s : list) {
            if (!allowedDomains.isEmpty()) {
                allowedDomains += ", ";
            }
            allowedDomains += "@" + s;
        }

        // Registered as not required; the pattern is built from the same allowed domain list, so
        // the rule changes with each loaded destination.
        validationSupport.registerValidator(textFieldReceiverEmail, false, Validator.createRegexValidator(tl.getString("validationReceiverEmail") + " " + allowedDomains, emailAddressValidator.getEmailWithDomainsOrNullPattern(preferencesMap.getNewlineSplittedItemsList("alloweddomains")), Severity.ERROR));
    }

    /**
     * Refresh the receiver email list 1.
     */
    private void refeshChoiceBoxReceiverEmailList1() {
        // Items are rebuilt from the loaded destination. When it has no alloweddomains the list
        // stays empty, and its binding disables it.
        choiceBoxReceiverEmailList1.getItems().clear();
        if (!preferencesMap.get("alloweddomains").isEmpty()) {
            // The leading empty entry lets the user pick no receiver from this list; the labels
            // follow in TreeMap key order.
            choiceBoxReceiverEmailList1.getItems().add("");
            TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver");
            for (Map.Entry<String, String> me : hm.entrySet()) {
                choiceBoxReceiverEmailList1.getItems().add(me.getKey());
            }
        }
    }

    /**
     * Refresh the receiver email list 2.
     */
    private void refeshChoiceBoxReceiverEmailList2() {
        choiceBoxReceiverEmailList2.getItems().clear();
        if (!preferencesMap.get("alloweddomains").isEmpty()) {
            choiceBoxReceiverEmailList2.getItems().add("");
            TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver2");
            for (Map.Entry<String, String> me : hm.entrySet()) {
                choiceBoxReceiverEmailList2.getItems().add(me.getKey());
            }
        }
    }

    /**
     * Refresh the patient ids for a new patien ids file.
     */
    private void refreshPatientIdsMap() {
        // The workflow receives whichever map is current when Start is pressed.
        if (newPatientIdsMap != null) {
            newPatientIdsMap.clear();
        }
        newPatientIdsMap = config.getCsvHashMap(preferencesMap.get("patientidsfile"));
    }

    /**
     * Refresh the tag extract file for a new tag extract file.
     */
    private void refreshTagExtractFile() {
        String tagExtractFileString = preferencesMap.get("tagextractfile");
        // A null or empty entry both leave no tag extract file.
        if (tagExtractFileString != null && !tagExtractFileString.isEmpty()) {
            tagExtractFile = config.getTagExtractFile(tagExtractFileString);
        } else {
            tagExtractFile = null;
        }
    }

    @FXML
    private void handleExitAction(ActionEvent event) {
        // System.exit follows Platform.exit so the JVM stops even if a workflow thread is still
        // running.
        Platform.exit();
        System.exit(0);
    }

    @FXML
    private void handleSavePresetsAction(ActionEvent event
    ) {
        // The raw field texts are saved rather than the mirrored fields, so values are stored
        // exactly as shown.
        userProperties.put("name", textFieldSenderName.getText());
        userProperties.put("emailSender", textFieldSenderEmail.getText());
        userProperties.put("emailReceiver", textFieldReceiverEmail.getText());

        // A list label is stored only when it resolved to a non-empty address; the blank entry or
        // an unmapped label saves an empty string instead.
        if (receiverEmailList1Selection != null && !receiverEmailList1Selection.isEmpty()) {
            userProperties.put("receiverEmailList1Selection", choiceBoxReceiverEmailList1.getValue());
        } else {
            userProperties.put("receiverEmailList1Selection", "");
        }

        if (receiverEmailList2Selection != null && !receiverEmailList2Selection.isEmpty()) {
            userProperties.put("receiverEmailList2Selection", choiceBoxReceiverEmailList2.getValue());
        } else {
            userProperties.put("receiverEmailList2Selection", "");
        }

        // This reads the selection model, so a removed single-destination box saves an empty name;
        // init loads the single config anyway.
        if (!choiceBoxDestination.getSelectionModel().isEmpty()) {
            userProperties.put("destination", choiceBoxDestination.getSelectionModel().getSelectedItem()
            );
        } else {
            userProperties.put("destination", "");
        }

        if (!choiceBoxConvertoption.getSelectionModel().isEmpty()) {
            userProperties.put("convertoption", choiceBoxConvertoption.getSelectionModel().getSelectedItem()
            );
        } else {
            userProperties.put("convertoption", "");
        }
        // Nothing is persisted until saveProperties, and the values are read back only at the next
        // init.
        userProperties.saveProperties();

    }

    @FXML
    private void handleDeletePresetsAction(ActionEvent event
    ) {
        // Clears the same seven keys the save handler writes and leaves the current form contents
        // as they are.
        userProperties.put("name", "");
        userProperties.put("emailSender", "");
        userProperties.put("emailReceiver", "");
        userProperties.put("receiverEmailList1Selection", "");
        userProperties.put("receiverEmailList2Selection", "");
        userProperties.put("destination", "");
        userProperties.put("convertoption", "");
        userProperties.saveProperties();

    }

    @FXML
    private void handleAboutAction(ActionEvent event
    ) {
        guiManager.loadAboutGui();
    }

    @FXML
    private void handleTermsOfUseAction(ActionEvent event) {
        guiManager.loadTermsOfUseGui();
    }

    @FXML
    private void handleSourceAction(ActionEvent event) {
        File importDirectory = config.getImportDirectory();
        DirectoryChooser directoryChooser = new DirectoryChooser();

        // A stored directory that no longer exists is not used as the starting point.
        if (importDirectory != null && importDirectory.exists()) {
            directoryChooser.setInitialDirectory(importDirectory);
        }
        File newImportDirectory = directoryChooser.showDialog(buttonSource.getScene().getWindow());
        // Cancelling the dialog returns null and keeps the previous directory.
        if (newImportDirectory != null) {
            config.setImportDirectory(newImportDirectory);
            textFieldSource.setText(newImportDirectory.getAbsolutePath());
        }
    }

    @FXML
    private void handleStartAction(ActionEvent event) {
        // Clears the log shown from any earlier run.
        textAreaState.setText("");

        // Set before the task is built, so every input and the Start button are disabled at once
        // and a second start cannot begin.
        runningProperty.setValue(true);

        // build set for email receivers.
        HashSet<String> emailReceiverSet = new HashSet<>();
        // A set removes duplicates: if the typed address equals the one list 1 resolves to, the
        // workflow receives it once.
        if (receiverEmail != null && !receiverEmail.isEmpty()) {
            emailReceiverSet.add(receiverEmail);
        }
        if (receiverEmailList1Selection != null && !receiverEmailList1Selection.isEmpty()) {
            emailReceiverSet.add(receiverEmailList1Selection);
        }
        if (receiverEmailList2Selection != null && !receiverEmailList2Selection.isEmpty()) {
            emailReceiverSet.add(receiverEmailList2Selection);
        }

        // Unbounded queue handed to both the workflow and a MessageConsumer that is given
        // textAreaState.
        BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
        Platform.runLater(() -> new MessageConsumer(messageQueue, textAreaState).start());

        // Values come from the mirrored fields, so they reflect the last listener updates; unit
        // and unitName are null when no unit was selected.
        Task<Void> task = new DicomFindProcessSendWorkflow(
                config.getImportDirectory(),
                config.getTempDirectory(),
                config.getFailedDirectory(),
                config.getBlockRetries(),
                tagExtractFile,
                preferencesMap,
                newPatientIdsMap,
                unit,
                unitName,
                senderName,
                senderEmail,
                emailReceiverSet,
                message, config.getAppManufacturer(),
                messageQueue);

        // Task handlers run on the JavaFX application thread, so runningProperty can be reset
        // here; each of the three outcomes re-enables the inputs.
        task.setOnCancelled(e -> {
            LOG.log(Level.WARNING, "Send task canceled.");

            runningProperty.setValue(false);
        });

        task.setOnFailed(e -> {
            LOG.log(Level.WARNING, "Send task failed.");
            // getException can return null, so it is checked before the stack trace is logged.
            Throwable throwable = task.getException();
            if (throwable != null) {
                LOG.log(Level.WARNING, "", throwable);
            }
            runningProperty.setValue(false);
        });

        task.setOnSucceeded(e -> {
            LOG.log(Level.INFO, "Send task succeeded.");
            runningProperty.setValue(false);
        });

        // The progress bar stays bound to this task after it ends, until the next start rebinds
        // it.
        progressBar.progressProperty().bind(task.progressProperty());

        // The task runs on its own thread, off the JavaFX application thread, so the window stays
        // responsive during the run.
        new Thread(task).start();
    }

}
