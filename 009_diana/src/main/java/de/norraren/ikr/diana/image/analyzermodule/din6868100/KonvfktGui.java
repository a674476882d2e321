/*
 * Provides the JavaFX dialogs for choosing, creating and showing a conversion function (Konvfkt),
 * which maps K_D values to PV values. ControllerChoose collects the distinct functions stored in
 * other results with the same MID and date, and offers three choices: use one of those, create a
 * new one, or use none (a dummy function). Creating a new one opens ControllerCreate with the same
 * KonvfktIf object. That dialog fits linear, logarithmic and power functions to the selected image
 * data sets and writes the picked one into that object, where ControllerChoose reads it back.
 * ControllerShow displays a finished function. ChartData turns a function into chart points,
 * either once or as a binding that recomputes whenever an observed function property changes.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.util.ListTools;
import de.norraren.ikr.base.util.Stats;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.main.FXMLAnalyzerModuleWithoutImageController;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.ListBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Only groups the nested controllers and the chart helper; it holds no state of its own.
 */
public class KonvfktGui
{







    ///////////////////////////////////////////////////////////////////////////
    protected static class ControllerChoose extends FXMLAnalyzerModuleWithoutImageController<NextActionAnalyze>
    {





        ///////////////////////////////////////////////////////////////////////////
        private static final Logger LOG = Logger.getLogger(ControllerChoose.class.getName());





        ///////////////////////////////////////////////////////////////////////////
        private final KonvfktIf conf;





        ///////////////////////////////////////////////////////////////////////////
        @FXML
        private ToggleGroup toggleGroupSelection;

        /**
         * Disabled when no existing function was found; while it is selected, the binding set in
         * initialize enables comboBoxExisting.
         */
        @FXML
        private RadioButton radioButtonUseExisting;
        /**
         * Items are the distinct, non-dummy functions read from MTF and NPS results with the same
         * MID and date as the current result.
         */
        @FXML
        private ComboBox<Konvfkt> comboBoxExisting;

        /**
         * Enabled only when at least two AmZusatzMamDQEKonvDIN100 data sets exist, since a fit
         * needs two support points.
         */
        @FXML
        private RadioButton radioButtonCreateNew;

        /**
         * Never disabled here, so it is the fallback choice; choosing it stores a dummy function
         * rather than null.
         */
        @FXML
        private RadioButton radioButtonUseNone;

        /**
         * Hidden when there are no info messages; initialize binds managed to visible so the
         * hidden box also gives up its layout space.
         */
        @FXML
        private VBox vBoxInfo;
        @FXML
        private Label labelInfo;

        @FXML
        private Button buttonAbort;
        @FXML
        private Button buttonContinue;





        ///////////////////////////////////////////////////////////////////////////
        ControllerChoose(Result result, KonvfktIf conf)
        {
            super("FXMLAaZusatzMamDQEDIN100KonvfktChoose", "Konversionsfunktion auswählen", result);
            // The same conf is handed on to ControllerCreate, which writes its new function into
            // it; onContinue then reads it from there and finally stores the chosen value.
            this.conf = conf;
        }





        ///////////////////////////////////////////////////////////////////////////
        @Override
        protected void initialize() throws Exception
        {
            ///////////////////////////////////////////////////////////////////////////
            initNextActionAnalyze(this, buttonContinue, null, this::onContinue, buttonAbort);


            ///////////////////////////////////////////////////////////////////////////
            List<String> infos = new ArrayList<>();


            ///////////////////////////////////////////////////////////////////////////
            Callback<ListView<Konvfkt>, ListCell<Konvfkt>> comboBoxExistingFactory = listView ->
            {
                // One factory serves both the popup list and the button cell, so each shows the
                // function's name.
                return new ListCell<Konvfkt>()
                {


                    @Override
                    protected void updateItem(Konvfkt item, boolean empty)
                    {
                        super.updateItem(item, empty);
                        if (item != null && !empty)
                        {
                            setText(item.getName());
                        }
                        else
                        {
                            // Reused cells must be cleared, otherwise an empty row would keep
                            // showing an earlier function's name.
                            setText(null);
                            setGraphic(null);
                        }
                    }


                };
            };

            comboBoxExisting.setCellFactory(comboBoxExistingFactory);
            // The factory ignores its ListView argument, so null is passed; this makes the closed
            // combo box show the same name text as the list.
            comboBoxExisting.setButtonCell(comboBoxExistingFactory.call(null));

            // getItems is the combo box's own list, so adding to existingFcts fills the combo box
            // directly.
            List<Konvfkt> existingFcts = comboBoxExisting.getItems();

            for (Result other : getResult().findResultsForSameMidAndDate(null, new AmZusatzMamDQEMTFDIN100(), new AmZusatzMamDQENPSDIN100()))
            {
                // A result whose function cannot be read (DQEException or IOException) is skipped
                // without logging.
                try
                {
                    Konvfkt fct = new Konvfkt(other);
                    // Dummy functions are never offered; whether a function found in both an MTF
                    // and an NPS result counts as a duplicate depends on Konvfkt.equals.
                    if (!fct.isDummyFct() && !existingFcts.contains(fct))
                    {
                        existingFcts.add(fct);
                    }
                }
                catch (DQEException | IOException ex)
                {
                    // ignore
                }
            }

            if (!existingFcts.isEmpty())
            {
                // Preselecting the first entry ensures the combo box has a value when use-existing
                // is the default choice.
                comboBoxExisting.getSelectionModel().selectFirst();
                comboBoxExisting.disableProperty().bind(radioButtonUseExisting.selectedProperty().not());
            }
            else
            {
                // With nothing to choose, the radio button and the combo box are both disabled,
                // and an info line explains why.
                radioButtonUseExisting.setDisable(true);
                comboBoxExisting.setDisable(true);
                infos.add("Keine existierenden Konversionsfunktionen gefunden.");
            }


            ///////////////////////////////////////////////////////////////////////////
            int imgResultCnt = getResult().findResultsForSameMidAndDate(null, new AmZusatzMamDQEKonvDIN100()).length;
            // Worked cases: 0 or 1 data sets disable create-new and add a message; 3 enables it
            // but warns that fewer than five are found; 7 warns that only linear functions are
            // sufficient; 12 adds no message.
            radioButtonCreateNew.setDisable(imgResultCnt < 2);
            if (imgResultCnt == 0)
            {
                infos.add("Keine Daten für neue Konversionsfunktionen gefunden.");
            }
            else if (imgResultCnt == 1)
            {
                infos.add("Nur einen Datensatz für neue Konversionsfunktionen gefunden (mindestens zwei notwendig).");
            }
            else if (imgResultCnt < 5)
            {
                infos.add("Weniger als fünf Datensätze für neue Konversionsfunktionen gefunden (nicht normgemäß).");
            }
            else if (imgResultCnt < 10)
            {
                infos.add("Mindestens fünf aber weniger als zehn Datensätze für Konversionsfunktion gefunden (laut Norm nur ausreichend für lineare Funktionen).");
            }


            ///////////////////////////////////////////////////////////////////////////
            if (!radioButtonUseExisting.isDisable())
            {
                // Default selection order is existing, then create new, then none, choosing the
                // first option that is enabled.
                radioButtonUseExisting.setSelected(true);
            }
            else if (!radioButtonCreateNew.isDisable())
            {
                radioButtonCreateNew.setSelected(true);
            }
            else
            {
                radioButtonUseNone.setSelected(true);
            }


            ///////////////////////////////////////////////////////////////////////////
            vBoxInfo.managedProperty().bind(vBoxInfo.visibleProperty());
            if (!infos.isEmpty())
            {
                // All collected messages share one label, one per line.
                labelInfo.setText(String.join("\n", infos));
            }
            else
            {
                vBoxInfo.setVisible(false);
            }
        }

        @Override
        protected void customize() throws Exception
        {

        }





        ///////////////////////////////////////////////////////////////////////////
        private boolean onContinue()
        {
            ///////////////////////////////////////////////////////////////////////////
            Konvfkt konvfkt = null;


            ///////////////////////////////////////////////////////////////////////////
            if (radioButtonUseExisting.isSelected())
            {
                // When the radio button is enabled, the combo box list is non-empty and its first
                // entry was preselected in initialize.
                konvfkt = comboBoxExisting.getValue();
            }
            else if (radioButtonCreateNew.isSelected())
            {
                // A null nextAction means the create dialog ended through continue; any other
                // value is the action taken there.
                NextActionAnalyze nextAction = null;
                try
                {
                    // The create dialog gets this dialog's window as owner and the same conf,
                    // through which its result comes back.
                    ControllerCreate controllerCreate = new ControllerCreate(getResult(), conf, getWindow());
                    nextAction = controllerCreate.showAndReturnNextAction();
                }
                catch (Exception ex)
                {
                    // A failure while opening or running the create dialog is logged and handled
                    // like aborting this step.
                    LOG.log(Level.WARNING, "failed to create new conversion function", ex);
                    nextAction = NextActionAnalyze.ABORT_THIS;
                }

                if (nextAction == null) // continue triggered
                {
                    konvfkt = conf.getKonvfkt(); // retrieve function from controller created above
                }
                else // other next action triggered
                {
                    // Passes the create dialog's action, such as an abort, on as this dialog's own
                    // next action.
                    setNextAction(nextAction);
                }
            }
            else
            {
                // Choosing none yields a dummy function, so conf receives a non-null value in this
                // case.
                konvfkt = Konvfkt.createDummyFct();
            }


            ///////////////////////////////////////////////////////////////////////////
            if (getNextAction() != null)
            {
                // Once any next action is set, no function is kept, and conf is overwritten with
                // null even if the create dialog stored one.
                konvfkt = null;
            }
            conf.setKonvfkt(konvfkt);
            // Returns true when a function was chosen or a next action was set, and false only
            // when neither holds.
            return konvfkt != null || getNextAction() != null;
        }

    }





    ///////////////////////////////////////////////////////////////////////////
    protected static class ControllerCreate extends FXMLAnalyzerModuleWithoutImageController<NextActionAnalyze>
    {





        ///////////////////////////////////////////////////////////////////////////
        private static final Logger LOG = Logger.getLogger(ControllerCreate.class.getName());




        ///////////////////////////////////////////////////////////////////////////
        private final KonvfktIf conf;




        ///////////////////////////////////////////////////////////////////////////
        private final ObjectProperty<Konvfkt> linFct;
        /**
         * logFct and powFct, like linFct, hold the fit for the current selection, or null while
         * fewer than two images are selected; the radio buttons, labels and chart series all bind
         * to these three properties.
         */
        private final ObjectProperty<Konvfkt> logFct;
        private final ObjectProperty<Konvfkt> powFct;





        ///////////////////////////////////////////////////////////////////////////
        @FXML
        private ListView<AmZusatzMamDQEKonvDIN100.Data> listViewImgs;

        /**
         * Prefilled with the MID and the ISO date of the image; an empty name becomes "unbenannt"
         * on continue.
         */
        @FXML
        private TextField textFieldFctName;

        @FXML
        private LineChart<Double, Double> lineChartFct;
        @FXML
        private NumberAxis numberAxisFctX;
        @FXML
        private NumberAxis numberAxisFctY;

        /**
         * Its selected toggle being non-null is the enable condition passed for the continue
         * button, so clearing the selection blocks continue.
         */
        @FXML
        private ToggleGroup toggleGroupFctType;
        @FXML
        private RadioButton radioButtonLinFct;
        @FXML
        private Label labelLinFct;
        @FXML
        private RadioButton radioButtonLogFct;
        @FXML
        private Label labelLogFct;
        @FXML
        private RadioButton radioButtonPowFct;
        @FXML
        private Label labelPowFct;
        /**
         * Never disabled; selecting it stores a dummy function.
         */
        @FXML
        private RadioButton radioButtonNoFct;

        @FXML
        private Button buttonAbort;
        @FXML
        private Button buttonContinue;





        ///////////////////////////////////////////////////////////////////////////
        ControllerCreate(Result result, KonvfktIf conf, Window owner)
        {
            super("FXMLAaZusatzMamDQEDIN100KonvfktCreate", "Konversionsfunktion erstellen", result, owner);
            this.conf = conf;
            // The properties start as null, so the three fit options stay disabled until two
            // images are selected.
            linFct = new SimpleObjectProperty<>();
            logFct = new SimpleObjectProperty<>();
            powFct = new SimpleObjectProperty<>();
        }





        ///////////////////////////////////////////////////////////////////////////
        @Override
        protected void initialize() throws Exception
        {
            ///////////////////////////////////////////////////////////////////////////
            initNextActionAnalyze(this, buttonContinue, toggleGroupFctType.selectedToggleProperty().isNotNull(), this::onContinue, buttonAbort);


            ///////////////////////////////////////////////////////////////////////////
            listViewImgs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            // Every change to the multi-selection rebuilds all three fits from scratch.
            listViewImgs.getSelectionModel().getSelectedItems().addListener(this::onImgSelectionChanged);
            listViewImgs.setCellFactory(listView -> new ImageListCell());

            List<AmZusatzMamDQEKonvDIN100.Data> imgs = new ArrayList<>();
            // One list entry is made per AmZusatzMamDQEKonvDIN100 result with the same MID and
            // date.
            for (Result other : getResult().findResultsForSameMidAndDate(null, new AmZusatzMamDQEKonvDIN100()))
            {
                try
                {
                    imgs.add(new AmZusatzMamDQEKonvDIN100.DataShow(other));
                }
                catch (DQEException | IOException ex)
                {
                    // Unreadable data sets are logged with their directory and left out of the
                    // list.
                    LOG.log(Level.WARNING, "ignoring invalid image data set {0}", other.getResultDir());
                }
            }

            // Sorts the entries by image date-time, oldest first.
            Collections.sort(imgs, (a, b) ->
            {
                LocalDateTime timeA = a.getResult().getImageDateTime();
                LocalDateTime timeB = b.getResult().getImageDateTime();
                return timeA.compareTo(timeB);
            });
            listViewImgs.getItems().addAll(imgs);


            ///////////////////////////////////////////////////////////////////////////
            textFieldFctName.setText(getResult().getMID() + " " + getResult().getImageDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE));


            ///////////////////////////////////////////////////////////////////////////
            ObservableList<XYChart.Series<Double, Double>> chartData = FXCollections.observableArrayList();
            // All three fits are built from the same selected images, so the support points read
            // through linFct match those of every fit.
            chartData.add(new XYChart.Series<>("Stützpunkte", ChartData.createForImages(linFct)));
            // Each series is a ListBinding on its property, so it redraws when the selection
            // changes and empties when the fit becomes null.
            chartData.add(new XYChart.Series<>("Lineare Funktion", ChartData.createForFct(linFct)));
            chartData.add(new XYChart.Series<>("Logarithmische Funktion", ChartData.createForFct(logFct)));
            chartData.add(new XYChart.Series<>("Potenzfunktion", ChartData.createForFct(powFct)));
            lineChartFct.setData(chartData);
            lineChartFct.getStylesheets().add(getClass().getResource("/css/AaZusatzMamDQEDIN100KonvfktCreateChart.css").toExternalForm());


            ///////////////////////////////////////////////////////////////////////////
            radioButtonLinFct.disableProperty().bind(linFct.isNull());
            // A fit option can only be chosen while its function exists.
            radioButtonLogFct.disableProperty().bind(logFct.isNull());
            radioButtonPowFct.disableProperty().bind(powFct.isNull());

            // Each radio button shows the fit's formula text through FxUtil.nonNullString, with
            // the plain type name as the fallback.
            radioButtonLinFct.textProperty().bind(FxUtil.nonNullString(linFct, f -> f.getFctText(), "lineare Funktion"));
            radioButtonLogFct.textProperty().bind(FxUtil.nonNullString(logFct, f -> f.getFctText(), "logarithmische Funktion"));
            radioButtonPowFct.textProperty().bind(FxUtil.nonNullString(powFct, f -> f.getFctText(), "Potenzfunktion"));

            // The detail labels fall back to a hint that two support points are required.
            labelLinFct.textProperty().bind(FxUtil.nonNullString(linFct, f -> f.getDetailText(), "(erfordert mindestens zwei Stützpunkte)"));
            labelLogFct.textProperty().bind(FxUtil.nonNullString(logFct, f -> f.getDetailText(), "(erfordert mindestens zwei Stützpunkte)"));
            labelPowFct.textProperty().bind(FxUtil.nonNullString(powFct, f -> f.getDetailText(), "(erfordert mindestens zwei Stützpunkte)"));

            // Only linFct is watched because all three fits are replaced together. When fits
            // appear or disappear the selection is cleared; replacing one fit with another keeps
            // it. For example, selecting a second image clears it, while selecting a third keeps
            // the chosen type.
            linFct.addListener((ChangeListener) (obsVal, oldVal, newVal) ->
            {
                if (oldVal == null || newVal == null)
                {
                    // With no toggle selected, continue stays blocked until the user chooses
                    // again.
                    toggleGroupFctType.selectToggle(null);
                }
            });
        }

        @Override
        protected void customize() throws Exception
        {

        }





        ///////////////////////////////////////////////////////////////////////////
        private synchronized void onImgSelectionChanged(ListChangeListener.Change<? extends AmZusatzMamDQEKonvDIN100.Data> change)
        {
            // The change event itself is not used; the full current selection is read again
            // instead.
            AmZusatzMamDQEKonvDIN100.Data[] selImgs = listViewImgs.getSelectionModel().getSelectedItems().toArray(new AmZusatzMamDQEKonvDIN100.Data[0]);
            boolean valid = selImgs.length >= 2;
            // Fits are created without a name; onContinue adds the name. Example: one image
            // selected gives three nulls, and two or more give three new fits.
            linFct.set(valid ? new Konvfkt(null, Konvfkt.TYPE.LIN, selImgs) : null);
            logFct.set(valid ? new Konvfkt(null, Konvfkt.TYPE.LOG, selImgs) : null);
            powFct.set(valid ? new Konvfkt(null, Konvfkt.TYPE.POW, selImgs) : null);
        }

        private boolean onContinue()
        {
            Konvfkt konvfkt;
            // Continue is only enabled with some toggle selected, so the final else covers the
            // no-function radio button.
            if (radioButtonLinFct.isSelected())
            {
                konvfkt = linFct.get();
            }
            else if (radioButtonLogFct.isSelected())
            {
                konvfkt = logFct.get();
            }
            else if (radioButtonPowFct.isSelected())
            {
                konvfkt = powFct.get();
            }
            else
            {
                konvfkt = Konvfkt.createDummyFct();
            }

            // Only a real fit gets a name; the dummy function is stored as created.
            if (konvfkt != null && !konvfkt.isDummyFct())
            {
                String name = textFieldFctName.getText();
                if (name == null || name.isEmpty())
                {
                    name = "unbenannt";
                }
                // The name goes onto the function returned by clone rather than onto the one held
                // in the property.
                konvfkt = konvfkt.clone(name);
            }

            // Writes into the shared conf, which ControllerChoose reads after this dialog ends
            // with continue.
            conf.setKonvfkt(konvfkt);
            // Returns false only when a fit radio button was selected while its function was null.
            return konvfkt != null;
        }





        ///////////////////////////////////////////////////////////////////////////
        private class ImageListCell extends ListCell<AmZusatzMamDQEKonvDIN100.Data>
        {


            /**
             * A double-click on a filled row opens that data set's result.
             */
            private ImageListCell()
            {
                setOnMouseClicked(event ->
                {
                    if (event.getClickCount() > 1)
                    {
                        AmZusatzMamDQEKonvDIN100.Data data = getItem();
                        if (data != null)
                        {
                            // Result.show runs on a separate thread instead of the JavaFX
                            // application thread.
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    data.getResult().show();
                                }
                            }.start();
                        }
                    }
                });
            }


            @Override
            protected void updateItem(AmZusatzMamDQEKonvDIN100.Data item, boolean empty)
            {
                super.updateItem(item, empty);
                if (item != null && !empty)
                {
                    // The row text comes from the data set's own getListEntry.
                    setText(item.getListEntry());
                }
                else
                {
                    // Clears reused cells so empty rows show nothing.
                    setText(null);
                    setGraphic(null);
                }
            }


        }


    }





    ///////////////////////////////////////////////////////////////////////////
    protected static class ControllerShow extends FXMLAnalyzerModuleWithoutImageController<Void>
    {






        ///////////////////////////////////////////////////////////////////////////
        private final Konvfkt konvfkt;





        ///////////////////////////////////////////////////////////////////////////
        @FXML
        private ListView<Konvfkt.Img> listViewImgs;

        /**
         * Shows the stored function name.
         */
        @FXML
        private Label labelFctName;


        @FXML
        private LineChart<Double, Double> lineChartFct;
        @FXML
        private NumberAxis numberAxisFctX;
        @FXML
        private NumberAxis numberAxisFctY;

        @FXML
        private Label labelFct;
        @FXML
        private Label labelFctDetails;





        ///////////////////////////////////////////////////////////////////////////
        ControllerShow(Konvfkt konvfkt)
        {
            // No Result is passed; the dialog only displays the given function.
            super("FXMLAaZusatzMamDQEDIN100KonvfktShow", "Konversionsfunktion", null);
            // Must not be null, because initialize dereferences it without a check.
            this.konvfkt = konvfkt;
        }





        ///////////////////////////////////////////////////////////////////////////
        @Override
        protected void initialize() throws Exception
        {
            ///////////////////////////////////////////////////////////////////////////
            listViewImgs.setCellFactory(listView -> new ImageListCell());
            // getItems is the view's own list; the loop copies the function's support images into
            // it by index.
            List<Konvfkt.Img> imgList = listViewImgs.getItems();
            for (int i = 0; i < konvfkt.getImgCount(); i++)
            {
                imgList.add(konvfkt.getImg(i));
            }


            ///////////////////////////////////////////////////////////////////////////
            labelFctName.setText(konvfkt.getName());


            ///////////////////////////////////////////////////////////////////////////
            ObservableList<XYChart.Series<Double, Double>> chartData = FXCollections.observableArrayList();
            // The non-observable overloads are used here, so both series are computed once from
            // the fixed function and carry no names.
            chartData.add(new XYChart.Series<>(ChartData.createForImages(konvfkt)));
            chartData.add(new XYChart.Series<>(ChartData.createForFct(konvfkt)));
            lineChartFct.setData(chartData);
            lineChartFct.getStylesheets().add(getClass().getResource("/css/AaZusatzMamDQEDIN100KonvfktShowChart.css").toExternalForm());


            ///////////////////////////////////////////////////////////////////////////
            labelFct.setText(konvfkt.getFctText());
            labelFctDetails.setText(konvfkt.getDetailText());
        }

        @Override
        protected void customize() throws Exception
        {

        }





        ///////////////////////////////////////////////////////////////////////////
        private class ImageListCell extends ListCell<Konvfkt.Img>
        {


            /**
             * Double-click opens the stored result for this support point, or reports that it is
             * unavailable.
             */
            private ImageListCell()
            {
                setOnMouseClicked(event ->
                {
                    if (event.getClickCount() > 1)
                    {
                        Konvfkt.Img img = getItem();
                        if (img == null) // empty cell
                        {
                            return;
                        }
                        // A null result means the data set is not present locally, so the user
                        // gets an error dialog instead.
                        if (img.result != null)
                        {
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    // Starts the result display for the stored timestamp on a
                                    // separate thread.
                                    new AmZusatzMamDQEKonvDIN100().startShowResults(img.result, img.resultTimestamp);
                                }
                            }.start();
                        }
                        else
                        {
                            Dialogs.showError("Anzeige nicht möglich", "Der zugehörige Stützpunkt-Ergebnisdatensatz ist aktuell nicht lokal verfügbar.");
                        }
                    }
                });
            }


            @Override
            protected void updateItem(Konvfkt.Img item, boolean empty)
            {
                super.updateItem(item, empty);
                if (item != null && !empty)
                {
                    Konvfkt.Img img = getItem();
                    // String.format uses the default locale; for example, kd 12.345 and pv 456.7
                    // give "K_D = 12.35 µGy; PV = 456.70", with the decimal separator following
                    // that locale.
                    setText(String.format("K_D = %.2f µGy; PV = %.2f", img.kd, img.pv));
                }
                else
                {
                    setText(null);
                    setGraphic(null);
                }
            }


        }


    }





    ///////////////////////////////////////////////////////////////////////////
    private static class ChartData
    {





        ///////////////////////////////////////////////////////////////////////////
        private static ObservableList<XYChart.Data<Double, Double>> createForImages(final ObservableValue<Konvfkt> obsFct)
        {
            // The binding listens to obsFct and rebuilds the point list through the overload below
            // whenever the function changes.
            return new ListBinding<XYChart.Data<Double, Double>>() {
                {
                    // Without this bind, computeValue would never run again after the function
                    // changes.
                    bind(obsFct);
                }

                @Override
                protected ObservableList<XYChart.Data<Double, Double>> computeValue()
                {
                    return createForImages(obsFct.getValue());
                }
            };
        }

        /**
         * Gives one point (K_D, PV) per support image; a null function gives an empty list.
         */
        private static ObservableList<XYChart.Data<Double, Double>> createForImages(Konvfkt fct)
        {
            ObservableList<XYChart.Data<Double, Double>> points = FXCollections.observableArrayList();
            if (fct != null)
            {
                // Indexes both arrays up to getImgCount, so their lengths must be at least that
                // count.
                double[] kds = fct.getImgKDs();
                double[] pvs = fct.getImgPVs();
                for (int i = 0; i < fct.getImgCount(); i++)
                {
                    points.add(new XYChart.Data<>(kds[i], pvs[i]));
                }
            }
            return points;
        }






        ///////////////////////////////////////////////////////////////////////////
        private static ObservableList<XYChart.Data<Double, Double>> createForFct(final ObservableValue<Konvfkt> obsFct)
        {
            // Same as createForImages, but plots the fitted curve instead of the support points.
            return new ListBinding<XYChart.Data<Double, Double>>() {
                {
                    bind(obsFct);
                }

                @Override
                protected ObservableList<XYChart.Data<Double, Double>> computeValue()
                {
                    return createForFct(obsFct.getValue());
                }
            };
        }

        /**
         * Samples the curve across the K_D range of the support points; a null function or fewer
         * than two K_D values give an empty list.
         */
        private static ObservableList<XYChart.Data<Double, Double>> createForFct(Konvfkt fct)
        {
            ObservableList<XYChart.Data<Double, Double>> points = FXCollections.observableArrayList();
            if (fct != null)
            {
                double[] kds = fct.getImgKDs();
                if (kds.length >= 2)
                {
                    // The curve is drawn only between the smallest and largest support K_D, not
                    // beyond them.
                    double minKD = Stats.min(ListTools.asList(kds));
                    double maxKD = Stats.max(ListTools.asList(kds));
                    if (fct.getType() == Konvfkt.TYPE.LIN)
                    {
                        // A straight line needs only its two end points.
                        points.add(new XYChart.Data<>(minKD, fct.calcPV(minKD)));
                        points.add(new XYChart.Data<>(maxKD, fct.calcPV(maxKD)));
                    }
                    else
                    {
                        int pointCnt = fct.getImgCount();
                        // Other types are sampled at 10 × n intervals, giving 10 × n + 1 points.
                        // Example: 3 images with K_D from 10 to 50 give dKD = 40 / 30 ≈ 1.33 and
                        // 31 points. Equal min and max give dKD 0, so every point is the same.
                        double dKD = (maxKD - minKD) / (10 * pointCnt);
                        for (int i = 0; i <= 10 * pointCnt; i++)
                        {
                            double kD = minKD + i * dKD;
                            points.add(new XYChart.Data<>(kD, fct.calcPV(kD)));
                        }
                    }
                }
            }
            return points;
        }





    }





}
