/*
 * Main-window controller that lets the user pick a source directory, a destination and conversion
 * setup, an optional unit and e-mail notification details, and then runs a send workflow on a
 * background thread. FXMLLoader calls initialize first, which creates the running flag that every
 * later binding uses. init then applies texts and icons, loads the preferences map, and fills or
 * removes each group of controls depending on which elements the loaded configs contain. Selection
 * listeners reload the chosen config and mirror control values into plain fields, which
 * handleStartAction passes to the workflow task. While the task runs, the running flag disables
 * the inputs, and the task's completion handlers clear the flag again.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.util.Config;
import de.norraren.ikr.base.util.ConfigProperties;
import de.norraren.ikr.base.util.EmailAddressValidator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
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
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * FXML Controller class
 */
public class FXMLMainController implements Initializable, FxBaseController {
   
   /**
    * Receives the outcome of the background send task: a warning on cancel or failure, and info on
    * success.
    */
   private final static Logger LOG = Logger.getLogger(FXMLMainController.class.getName());
   /**
    * Main colour from the config, fully opaque (alpha 1.0); it tints the title, the subtitle and
    * every menu and button icon.
    */
   private Color color;
   private IconFactory iconNodeFactory;
   private Stage stage;
   private XPipeConfig config;
   private ConfigProperties userProperties;
   private PreferencesMap preferencesMap;
   private CsvMap unitMap;
   /**
    * Filled by refreshPatientIdsMap whenever a convert option is loaded, and passed unchanged to
    * the workflow in handleStartAction.
    */
   private CsvMap newPatientIdsMap;
   /**
    * Null when the loaded convert option has no "tagextractfile" entry or it is empty; otherwise
    * the path resolved by the config.
    */
   private Path tagExtractFile;
   private XPipeGuiManager guiManager;
   /**
    * True only while a send task runs; disable bindings on inputs, menu items and the start button
    * all derive from it.
    */
   private BooleanProperty runningProperty;
   ResourceBundle translations;
   private EmailAddressValidator emailAddressValidator;
   /**
    * Collects the validators registered on the inputs; its invalid property is one term of the
    * start button's enable condition.
    */
   private ValidationSupport validationSupport;

   /**
    * Key chosen in the unit choice box; unitName is that key looked up in unitMap.
    */
   private String unit;
   private String unitName;
   
   private String senderName;
   private String senderEmail;
   
   private String receiverEmail;
   /**
    * Holds the value that the "emailreceiver" map assigns to the chosen key, not the displayed
    * key; null when nothing is chosen or the map is empty.
    */
   private String receiverEmailList1Selection;
   private String receiverEmailList2Selection;
   
   /**
    * Stays null until the user types in the message area, because no saved preset is loaded into
    * it.
    */
   private String message;
   
   @FXML private Label labelTitle;
   @FXML private Label labelSubtitle;
   @FXML private ImageView imageViewLogo;
   @FXML private Label labelFooter;
   
   @FXML private MenuBar menuBar;
   @FXML private Menu menuFile;
   @FXML private Menu menuEdit;
   @FXML private Menu menuHelp;
   @FXML private MenuItem menuItemSource;
   @FXML private MenuItem menuItemExit;
   @FXML private MenuItem menuItemSavePresets;
   @FXML private MenuItem menuItemDeletePresets;
   @FXML private MenuItem menuItemAbout;
   @FXML private MenuItem menuItemTermsOfUse;

   @FXML private VBox vBoxMain;
   
   @FXML private Label labelSource;
   @FXML private Button buttonSource;
   @FXML private TextField textFieldSource;
   @FXML private Label labelDestination;
   @FXML private ChoiceBox<String> choiceBoxDestination;
   @FXML private Label labelConvertoption;
   @FXML private ChoiceBox<String> choiceBoxConvertoption;
   @FXML private Label labelUnit;
   @FXML private ChoiceBox<String> choiceBoxUnit;
   
   @FXML private Label labelSenderName;
   @FXML private TextField textFieldSenderName;
   @FXML private Label labelSenderEmail;
   @FXML private TextField textFieldSenderEmail;
   @FXML private Label labelReceiverEmail;
   @FXML private TextField textFieldReceiverEmail;
   @FXML private Label labelReceiverEmailList1;
   @FXML private ChoiceBox<String> choiceBoxReceiverEmailList1;
   @FXML private Label labelReceiverEmailList2;
   @FXML private ChoiceBox<String> choiceBoxReceiverEmailList2;
   @FXML private Label labelMessage;
   @FXML private TextArea textAreaMessage;
      
   @FXML private Label labelStart;
   @FXML private Button buttonStart;
   @FXML private Label labelState;
   @FXML private TextArea textAreaState;
   @FXML private ProgressBar progressBar;

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb) {
      // Created here rather than in init because FXMLLoader calls initialize first, and the
      // bindings set up in init need the property to exist.
      runningProperty = new SimpleBooleanProperty(false);
   }
   
   @Override
   public void init(Stage stage, Config config, GuiManager guiManager) {
      // The casts require the caller to pass the xpipe-specific config and GUI manager; other
      // implementations throw ClassCastException here.
      this.stage = stage;
      this.config = (XPipeConfig)config;
      this.guiManager = (XPipeGuiManager)guiManager;
      translations = this.config.getTranslations();
      validationSupport = new ValidationSupport();
      userProperties = config.getUserProperties();
      color = Color.web(config.getMainColor(), 1.0);
      emailAddressValidator = new EmailAddressValidator();
      
      // Order matters: preferencesMap must be loaded before the choice-box steps, and loading the
      // destination fills the receiver lists before initNotificationElements selects saved presets
      // in them.
      initText();
      initGraphics();
      initPreferences();
      initImportDirectory();
      initMenu();
      initSourceElements();
      initChoiceBoxDestination();
      initChoiceBoxConvertoption();
      initChoiceBoxUnit();
      initNotificationElements();
      initButtonStart();
   }
   
   private void initText() {
      stage.setTitle(config.getAppName());
      
      labelTitle.setText(config.getAppName());
      labelTitle.setTextFill(color);
      labelSubtitle.setText(translations.getString("labelSubtitle"));
      labelSubtitle.setTextFill(color);
      labelFooter.setText("© " + config.getAppManufacturer());
       
      menuFile.setText(translations.getString("menuFile"));
      menuEdit.setText(translations.getString("menuEdit"));
      menuHelp.setText(translations.getString("menuHelp"));
      menuItemSource.setText(translations.getString("menuItemSource"));
      menuItemExit.setText(translations.getString("menuItemExit"));
      menuItemSavePresets.setText(translations.getString("menuItemSavePresets"));
      menuItemDeletePresets.setText(translations.getString("menuItemDeletePresets"));
      menuItemAbout.setText(translations.getString("menuItemAbout") + " "  + config.getAppName());
      menuItemTermsOfUse.setText(translations.getString("menuItemTermsOfUse"));
      
      labelSenderName.setText(translations.getString("labelSenderName"));
      labelSenderEmail.setText(translations.getString("labelSenderEmail"));
      labelReceiverEmail.setText(translations.getString("labelReceiverEmail"));
      labelReceiverEmailList1.setText(translations.getString("labelReceiverEmailList1"));
      labelReceiverEmailList2.setText(translations.getString("labelReceiverEmailList2"));
      labelMessage.setText(translations.getString("labelMessage"));
      
      labelSource.setText(translations.getString("labelSource"));
      buttonSource.setText(translations.getString("buttonSource"));
      labelDestination.setText(translations.getString("labelDestination"));
      labelConvertoption.setText(translations.getString("labelConvertoption"));
      labelUnit.setText(translations.getString("labelUnit"));
      labelStart.setText(translations.getString("labelStart"));
      buttonStart.setText(translations.getString("buttonStart"));
      labelState.setText(translations.getString("labelState"));
   }
    
   private void initGraphics() {
      imageViewLogo.setImage(config.getLogo());
      imageViewLogo.setFitHeight(Integer.valueOf(config.getLogoHeight()));
      
      // Every icon except the start button's uses a 16-pixel size and the main colour; the start
      // icon uses the factory's default size.
      iconNodeFactory = IconFactory.getInstance();
      menuItemSource.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.FOLDER_OPEN_ALT, Integer.valueOf(16), color));
      menuItemExit.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.POWER_OFF, Integer.valueOf(16), color));
      menuItemSavePresets.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.FLOPPY_ALT, Integer.valueOf(16), color));
      menuItemDeletePresets.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.TRASH_ALT, Integer.valueOf(16), color));
      menuItemAbout.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.QUESTION, Integer.valueOf(16), color));
      menuItemTermsOfUse.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.FILE_TEXT, Integer.valueOf(16), color));
      
      buttonSource.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.FOLDER_OPEN_ALT, Integer.valueOf(16), color));
      buttonStart.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.PLAY_CIRCLE_ALT, color));
   }
   
   private void initPreferences() {
      preferencesMap = config.getPreferencesMap();
   }
   
   /**
    * Puts the configured import directory's absolute path in the source field; when none is
    * configured, the field stays empty, and its empty validator keeps the start button disabled
    * until a directory is chosen.
    */
   private void initImportDirectory() {
      Path importDirectory = config.getImportDirectory();
      if (importDirectory != null) {
         textFieldSource.setText(importDirectory.toAbsolutePath().toString());
      } else {
         textFieldSource.setText("");
         config.setImportDirectory(null);
      }
   }
   
   /**
    * Trims the menus to the features the config enables; the Edit menu is dropped entirely once
    * both preset items are gone.
    */
   private void initMenu() {
      //If the terms of use window is disabled, remove the menu item for terms of use.
      if (config.getShowTermsOfUseWindow() == false) {
         menuHelp.getItems().remove(menuItemTermsOfUse);
      }
      //If no Preset Feature allowed, remove the menu items for preset.
      if (config.getPresetsFeature() == false) {
         menuEdit.getItems().remove(menuItemSavePresets);
         menuEdit.getItems().remove(menuItemDeletePresets);
      }
      //If no items are left in the Edit menu, remove the Edit menu
      if (menuEdit.getItems().isEmpty()) {
         menuBar.getMenus().remove(menuEdit);
      }
   }
   
   private void initSourceElements() {
      
      // The source menu item, button and field are all locked while a send is running, so the
      // import directory cannot change mid-run.
      menuItemSource.disableProperty().bind(runningProperty);
      buttonSource.disableProperty().bind(runningProperty);
      validationSupport.registerValidator(textFieldSource, Validator.createEmptyValidator(translations.getString("validationSenderName")));
      textFieldSource.disableProperty().bind(runningProperty);
   }
   
   /**
    * Offers the destination configs for choice. With exactly one, the row is hidden and that
    * config is loaded directly. With several, the last saved destination is preselected. With
    * none, nothing is loaded.
    */
   private void initChoiceBoxDestination() {
      ArrayList<String> list = preferencesMap.getLoadableConfigs("destination");

      if (list != null && !list.isEmpty()) {
         // A hidden control has no parent, which initButtonStart treats as satisfied, so the start
         // button does not wait for this choice box.
         if (list.size() == 1) {
            vBoxMain.getChildren().remove(labelDestination);
            vBoxMain.getChildren().remove(choiceBoxDestination);
            preferencesMap.loadConfig("destination", list.get(0));
            refreshValidationReceiverEmail();
            refeshChoiceBoxReceiverEmailList1();
            refeshChoiceBoxReceiverEmailList2();
         } else {
            choiceBoxDestination.getItems().addAll(list);
            choiceBoxDestination.disableProperty().bind(runningProperty);
            validationSupport.registerValidator(choiceBoxDestination, Validator.createEmptyValidator(translations.getString("validationDestination")));
            // Each new destination reloads that config and then rebuilds the receiver-address
            // validator and both receiver lists, because they depend on the destination's allowed
            // domains and address maps.
            choiceBoxDestination.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> { 
               String destination = (String)newV;
               // Skips loading for an empty value, such as the blank default that the select call
               // below passes when no destination preset was saved.
               if (!destination.isEmpty()) {
                  preferencesMap.loadConfig("destination", (String)newV);
                  refreshValidationReceiverEmail();
                  refeshChoiceBoxReceiverEmailList1();
                  refeshChoiceBoxReceiverEmailList2();
               }
            });
            // Runs after the listener is attached, so a saved destination that matches is loaded
            // as if the user had picked it.
            choiceBoxDestination.getSelectionModel().select(userProperties.getProperty("destination", ""));
         }
      }
   }
   
   /**
    * Same pattern as the destination box, but loading a convert option refreshes the unit list,
    * the patient-id map and the tag-extract file.
    */
   private void initChoiceBoxConvertoption() {
      ArrayList<String> list = preferencesMap.getLoadableConfigs("convertoption");
      
      if (list != null && !list.isEmpty()) {
         if (list.size() == 1) {
            // Loaded before the unit listener exists (initChoiceBoxUnit runs later), so only the
            // unit list is filled here and no unit is selected.
            preferencesMap.loadConfig("convertoption", list.get(0));
            refreshChoiceBoxUnit();
            refreshPatientIdsMap();
            refreshTagExtractFile();
            vBoxMain.getChildren().remove(labelConvertoption);
            vBoxMain.getChildren().remove(choiceBoxConvertoption);
         } else {
            choiceBoxConvertoption.getItems().addAll(list);
            choiceBoxConvertoption.disableProperty().bind(runningProperty);
            validationSupport.registerValidator(choiceBoxConvertoption, Validator.createEmptyValidator(translations.getString("validationConvertoption")));
            choiceBoxConvertoption.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> { 
               preferencesMap.loadConfig("convertoption", (String)newV);
               refreshChoiceBoxUnit();
               refreshPatientIdsMap();
               refreshTagExtractFile();
            });
            choiceBoxConvertoption.getSelectionModel().select(userProperties.getProperty("convertoption", ""));
         }
      }
   }
   
   /**
    * The unit row appears only if at least one convert option config defines "unitselectionfile".
    */
   private void initChoiceBoxUnit() {
      if (!preferencesMap.isElementInAnyConfig("convertoption", "unitselectionfile")) {
         vBoxMain.getChildren().remove(labelUnit);
         vBoxMain.getChildren().remove(choiceBoxUnit);
      } else {
         // Disabled while running or while the list is empty; in both cases the start button
         // treats the unit as satisfied.
         choiceBoxUnit.disableProperty().bind(runningProperty.or(Bindings.isEmpty(choiceBoxUnit.getItems())));
         choiceBoxUnit.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> { 
            unit = (String)newV;
            // Assumes unitMap was set by an earlier refreshChoiceBoxUnit call; that call clears
            // the items first, which can fire this listener with a null key.
            unitName = unitMap.get(unit);
         });
      }
   }
   
   /**
    * The notification fields exist only when some destination config defines "alloweddomains";
    * otherwise the whole sender, receiver and message block is removed.
    */
   private void initNotificationElements() {
      if (!preferencesMap.isElementInAnyConfig("destination", "alloweddomains")) {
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
      } else {
         textFieldSenderName.disableProperty().bind(runningProperty);
         // Each listener is attached before setText loads the saved preset, so the mirrored field
         // already holds that preset without any user edit.
         textFieldSenderName.textProperty().addListener((obs, oldV, newV) -> {
            senderName = newV;
         });
         validationSupport.registerValidator(textFieldSenderName, Validator.createEmptyValidator(translations.getString("validationSenderName")));
         textFieldSenderName.setText(userProperties.getProperty("name",""));
         
         textFieldSenderEmail.disableProperty().bind(runningProperty);
         textFieldSenderEmail.textProperty().addListener((obs, oldV, newV) -> {
            senderEmail = newV;
         });
         // The sender address must match the validator's general e-mail pattern, reported as an
         // error.
         validationSupport.registerValidator(textFieldSenderEmail, Validator.createRegexValidator(translations.getString("validationSenderEmail"), emailAddressValidator.getEmailPattern(), Severity.ERROR));
         textFieldSenderEmail.setText(userProperties.getProperty("emailSender",""));
         
         textFieldReceiverEmail.disableProperty().bind(runningProperty);
         textFieldReceiverEmail.textProperty().addListener((obs, oldV, newV) -> {
            receiverEmail = newV;
         });
         // No validator is registered here; refreshValidationReceiverEmail adds the
         // domain-restricted one whenever a destination is loaded.
         textFieldReceiverEmail.setText(userProperties.getProperty("emailReceiver",""));
         
         if (preferencesMap.isElementInAnyConfig("destination", "emailreceiver")) {
            choiceBoxReceiverEmailList1.disableProperty().bind(runningProperty.or(Bindings.isEmpty(choiceBoxReceiverEmailList1.getItems())));
            // Looks the displayed key up in the destination's "emailreceiver" map each time, so
            // the stored address follows the currently loaded destination.
            choiceBoxReceiverEmailList1.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> { 
               TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver");
               receiverEmailList1Selection = null;
               if (newV != null && hm != null && !hm.isEmpty()) {
                  receiverEmailList1Selection = hm.get(newV);
               }
            });
            // Preselects the saved key; the items were already filled by
            // refeshChoiceBoxReceiverEmailList1 when the destination was loaded.
            choiceBoxReceiverEmailList1.getSelectionModel().select(userProperties.getProperty("receiverEmailList1Selection", ""));
         } else {
            vBoxMain.getChildren().remove(labelReceiverEmailList1);
            vBoxMain.getChildren().remove(choiceBoxReceiverEmailList1);
         }
         if (preferencesMap.isElementInAnyConfig("destination", "emailreceiver2")) {
            choiceBoxReceiverEmailList2.disableProperty().bind(runningProperty.or(Bindings.isEmpty(choiceBoxReceiverEmailList2.getItems())));
            choiceBoxReceiverEmailList2.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> { 
               TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver2");
               receiverEmailList2Selection = null;
               if (newV != null && hm != null && !hm.isEmpty()) {
                  receiverEmailList2Selection = hm.get(newV);
               }
            });
            choiceBoxReceiverEmailList2.getSelectionModel().select(userProperties.getProperty("receiverEmailList2Selection", ""));
         } else {
            vBoxMain.getChildren().remove(labelReceiverEmailList2);
            vBoxMain.getChildren().remove(choiceBoxReceiverEmailList2);
         }
         
         textAreaMessage.disableProperty().bind(runningProperty);
         textAreaMessage.textProperty().addListener((obs, oldV, newV) -> {
            message = newV;
         });
      }
   }
   
   /**
    * Enables start only when every required input is satisfied and nothing is running.
    */
   private void initButtonStart() {
      // Each term reads "removed from the scene, or disabled, or filled". A hidden destination box
      // has a null parent, so destinationOk is true. A unit box with no items is disabled, so
      // unitOk is true.
      BooleanBinding sourceOk = Bindings.isNull(textFieldSource.parentProperty()).or(textFieldSource.disabledProperty().or(textFieldSource.textProperty().isNotEmpty()));
      BooleanBinding destinationOk = Bindings.isNull(choiceBoxDestination.parentProperty()).or(choiceBoxDestination.disabledProperty().or(choiceBoxDestination.valueProperty().isNotNull()));
      BooleanBinding convertoptionOk = Bindings.isNull(choiceBoxConvertoption.parentProperty()).or(choiceBoxConvertoption.disabledProperty().or(choiceBoxConvertoption.valueProperty().isNotNull()));
      BooleanBinding unitOk = Bindings.isNull(choiceBoxUnit.parentProperty()).or(choiceBoxUnit.disabledProperty().or(choiceBoxUnit.valueProperty().isNotNull()));
      BooleanBinding validationsOk = validationSupport.invalidProperty().not();
      // The and-chain needs all five terms true. For example, a visible convert option box with no
      // value makes inputNotOK true and keeps the button disabled.
      BooleanBinding inputNotOK  = sourceOk.and(destinationOk.and(convertoptionOk.and(unitOk.and(validationsOk)))).not();
      buttonStart.disableProperty().bind(runningProperty.or(inputNotOK));
   }
   
/*******************************************************************************
 * Refresh Methods                                                             *
 ******************************************************************************/
  
   private void refreshChoiceBoxUnit() {
      if (unitMap != null ) {
         unitMap.clear();
      }
      choiceBoxUnit.getItems().clear();
      
      unitMap = config.getCsvHashMap(preferencesMap.get("unitselectionfile"));
      if (unitMap == null || unitMap.isEmpty()) {
         // With no units, an optional validator that never reports an error replaces any earlier
         // required one, so a previously registered empty-unit error no longer blocks start.
         validationSupport.registerValidator(choiceBoxUnit, false, (Control c, String newValue) -> ValidationResult.fromErrorIf( c, "", false ) );
      } else {
         // Keys are shown in natural order; for example, keys "B2" and "A1" appear as "A1", "B2".
         SortedList<String> sortedData = new SortedList<>(FXCollections.observableArrayList(unitMap.keySet()), Comparator.naturalOrder());
         choiceBoxUnit.getItems().addAll(sortedData);
         // With units available, choosing one is required, and the start button stays disabled
         // until a unit is picked.
         validationSupport.registerValidator(choiceBoxUnit, Validator.createEmptyValidator(translations.getString("validationUnit")));
      }
   }
   
   private void refreshValidationReceiverEmail() {
      ArrayList<String> domains = preferencesMap.getNewlineSplittedItemsList("alloweddomains");
      String allowedDomains = "";
      for (String domain : domains) {
         if (!allowedDomains.isEmpty()) {
            allowedDomains += ", ";
         }
         allowedDomains += "@" + domain; 
      }
      // Registered as not required, so an empty receiver field passes, matching the "OrNull"
      // pattern the validator builds.
      validationSupport.registerValidator(textFieldReceiverEmail, false, Validator.createRegexValidator(translations.getString("validationReceiverEmail") + " " + allowedDomains, emailAddressValidator.getEmailWithDomainsOrNullPattern(preferencesMap.getNewlineSplittedItemsList("alloweddomains")), Severity.ERROR));
   }
   
   private void refeshChoiceBoxReceiverEmailList1() {
      choiceBoxReceiverEmailList1.getItems().clear();
      // Fills the list only when the loaded destination has allowed domains; otherwise it stays
      // empty and is disabled by its binding.
      if (!preferencesMap.get("alloweddomains").isEmpty()) {
         // The leading blank entry lets the user choose no receiver from this list.
         choiceBoxReceiverEmailList1.getItems().add("");
         TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver");
         // TreeMap iteration yields the keys in sorted order, so the list is alphabetical after
         // the blank entry.
         for(Map.Entry<String, String> me : hm.entrySet())  {
            choiceBoxReceiverEmailList1.getItems().add(me.getKey());
         }
      }
   }
   
   private void refeshChoiceBoxReceiverEmailList2() {
      choiceBoxReceiverEmailList2.getItems().clear();
      // Same as list 1, but built from the destination's "emailreceiver2" map.
      if (!preferencesMap.get("alloweddomains").isEmpty()) {
         choiceBoxReceiverEmailList2.getItems().add("");
         TreeMap<String, String> hm = preferencesMap.getNewLineSplittedItemsMap("emailreceiver2");
         for(Map.Entry<String, String> me : hm.entrySet())  {
            choiceBoxReceiverEmailList2.getItems().add(me.getKey());
         }
      }
   }
   
   /**
    * Replaces the patient-id map with the one from the loaded convert option's "patientidsfile";
    * the old map is cleared first.
    */
   private void refreshPatientIdsMap() {
      if (newPatientIdsMap != null ) {
         newPatientIdsMap.clear();
      }
      newPatientIdsMap = config.getCsvHashMap(preferencesMap.get("patientidsfile"));
   }
   
   /**
    * Re-resolved on each convert option change, so a missing or empty entry resets the path to
    * null instead of keeping the previous option's file.
    */
   private void refreshTagExtractFile() {
      String tagExtractFileString = preferencesMap.get("tagextractfile");
      if (tagExtractFileString == null || tagExtractFileString.isEmpty()) {
         tagExtractFile = null;
      } else {
         tagExtractFile = config.getTagExtractFile(tagExtractFileString);
      }
   }

/*******************************************************************************
 * GUI Events                                                                  *
 ******************************************************************************/
    
   @FXML
   private void handleExitAction(ActionEvent event) {
      // System.exit ends the JVM even if the send thread is still running, since that thread is
      // not marked as a daemon.
      Platform.exit();
      System.exit(0);
   }
   
   /**
    * Saves the current inputs as presets that init reloads on the next start. A receiver list's
    * key is stored only when it maps to a non-empty address, otherwise a blank is stored.
    */
   @FXML
   private void handleSavePresetsAction(ActionEvent event) {
      userProperties.put("name", textFieldSenderName.getText());
      userProperties.put("emailSender", textFieldSenderEmail.getText());
      userProperties.put("emailReceiver", textFieldReceiverEmail.getText());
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
      // An empty selection model, as with a hidden single-config box, is stored as a blank.
      if (!choiceBoxDestination.getSelectionModel().isEmpty()) {
         userProperties.put("destination", choiceBoxDestination.getSelectionModel().getSelectedItem());
      } else {
         userProperties.put("destination","");
      }
      if (!choiceBoxConvertoption.getSelectionModel().isEmpty()) {
         userProperties.put("convertoption", choiceBoxConvertoption.getSelectionModel().getSelectedItem());
      } else {
         userProperties.put("convertoption", "");
      }
      userProperties.saveProperties();
   }
   
   /**
    * Blanks every preset key and saves; the controls keep their current values until the next
    * start.
    */
   @FXML
   private void handleDeletePresetsAction(ActionEvent event) {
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
   private void handleAboutAction(ActionEvent event) {
      guiManager.loadAboutGui();
   }
   
   @FXML
   private void handleTermsOfUseAction(ActionEvent event) {
      guiManager.loadTermsOfUseGui();
   }
   
   /**
    * The chooser starts in the current import directory only if that path still exists. Cancelling
    * returns null and leaves both the config and the field unchanged.
    */
   @FXML
   private void handleSourceAction(ActionEvent event) {
      Path importDirectory = config.getImportDirectory();
      DirectoryChooser directoryChooser = new DirectoryChooser();
      if (importDirectory != null && Files.exists(importDirectory)) {
         directoryChooser.setInitialDirectory(importDirectory.toFile());
      }
      File newImportDirectory = directoryChooser.showDialog(buttonSource.getScene().getWindow());
      if (newImportDirectory != null) {
         // Stored in the config as well as the field, because handleStartAction reads the import
         // directory from the config.
         config.setImportDirectory(newImportDirectory.toPath());
         textFieldSource.setText(newImportDirectory.getAbsolutePath());
      }
   }
   
   @FXML
   private void handleStartAction(ActionEvent event) {
      // Clears the previous run's log before the new messages arrive.
      textAreaState.setText("");
      
      // Set before the task starts, so every bound input and the start button lock at once.
      runningProperty.setValue(true);
      //Add all given receiver emails.
      HashSet<String> emailReceiverSet = new HashSet<>();
         if (receiverEmail != null && !receiverEmail.isEmpty()) emailReceiverSet.add(receiverEmail);
         if (receiverEmailList1Selection != null && !receiverEmailList1Selection.isEmpty()) emailReceiverSet.add(receiverEmailList1Selection);
         if (receiverEmailList2Selection != null && !receiverEmailList2Selection.isEmpty()) emailReceiverSet.add(receiverEmailList2Selection);
      // Message Consumer to handle the log messages from the export workflow.
      BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
      Platform.runLater(() -> new MessageConsumer(messageQueue, textAreaState).start());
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
         message,
         config.getAppManufacturer(),
         messageQueue,
         translations);
      // Every completion path (cancel, fail and success) resets the running flag; without this,
      // the inputs would stay locked after a run.
      task.setOnCancelled((e) -> {
         LOG.log(Level.WARNING, "Send task canceled.");
         runningProperty.setValue(false);
      });
      task.setOnFailed((e) -> {
         LOG.log(Level.WARNING, "Send task failed.");
         // The failure cause is logged with its stack trace only when the task recorded one.
         Throwable throwable = task.getException();
         if (throwable != null) {
            LOG.log(Level.WARNING, "", throwable);
         }
         runningProperty.setValue(false);
      });
      task.setOnSucceeded((e) -> {
         LOG.log(Level.INFO, "Send task succeeded.");
         runningProperty.setValue(false);
      });
      // The bar follows the task's progress; the binding is replaced on the next start.
      progressBar.progressProperty().bind(task.progressProperty());
      // Runs on its own thread so the JavaFX application thread stays responsive while the
      // workflow runs.
      Thread sendThread = new Thread(task);
      sendThread.start();
   }
}
