/*
 * Presents one DICOM image, optionally paired with one stored analysis Result, as a row of JavaFX
 * properties. The constructor reads the metadata once into read-only wrappers and derives date and
 * time from the image timestamp through bindings. Device, analyzer module, module choices,
 * analyzed and sent stay writable for the user interface. findDicomDataObjectsFor builds one
 * object for each result of an image, or a single object without a result. The result field and
 * the analyzed and sent flags are kept in step only by the constructor and deleteResults.
 */
package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageThumbnail;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DicomDataObject {

  private static final Logger LOG = Logger.getLogger(DicomDataObject.class.getName());

  public static final String RESULTS_DIRECTORY_NAME = "results";

  private final DicomImage dicomImage;
  /**
   * Null when the image has no analysis; setResult replaces it and deleteResults clears it.
   */
  private Result result = null;

  private final ReadOnlyObjectWrapper<DicomImageThumbnail> thumbnail;
  private final ReadOnlyObjectWrapper<LocalDateTime> datetime;
  private final ReadOnlyObjectWrapper<LocalDate> date;
  private final ReadOnlyObjectWrapper<LocalTime> time;
  private final ReadOnlyStringWrapper patientId;
  private final ReadOnlyStringWrapper patientName;
  private final ReadOnlyStringWrapper stationName;
  private final ReadOnlyStringWrapper seriesDescription;
  private final ReadOnlyStringWrapper studyDescription;
  private final ReadOnlyStringWrapper presentationIntentType;
  private final ReadOnlyStringWrapper anodeFilter;
  private final ReadOnlyDoubleWrapper kvp;
  private final ReadOnlyDoubleWrapper exposure;
  private final ReadOnlyDoubleWrapper bodyPartThickness;

  private final ReadOnlyObjectWrapper<DicomImageSize> size;
  private final ReadOnlyStringWrapper format;
  private final ReadOnlyDoubleWrapper instanceNumber;
  private final ReadOnlyDoubleWrapper imagesInAcquisition;

  /**
   * Start empty; in objects made with the copy constructor, device and analyzerModuleChoices are
   * bound to the template's properties.
   */
  private final StringProperty device;
  private final StringProperty analyzerModule;
  private final ListProperty<String> analyzerModuleChoices;

  /**
   * Set from the result at construction; after that they change only through their setters and
   * deleteResults.
   */
  private final BooleanProperty analyzed;
  private final BooleanProperty sent;


  public DicomDataObject(DicomImage image, Result result) {
    this.dicomImage = image;
    // Must be assigned before the flags below, because isAnalyzed and isSent read this field.
    this.result = result;
    this.thumbnail = new ReadOnlyObjectWrapper<>(image.getThumbnail());
    this.datetime = new ReadOnlyObjectWrapper<>(image.getMetadata().getImageDateTime());
    this.date = new ReadOnlyObjectWrapper<>();
    this.time = new ReadOnlyObjectWrapper<>();
    this.patientId = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.PatientID));
    this.patientName = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.PatientName));
    this.stationName = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.StationName));
    this.seriesDescription = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.SeriesDescription));
    this.studyDescription = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.StudyDescription));
    this.presentationIntentType = new ReadOnlyStringWrapper(image.getMetadata().getStringOrEmpty(DicomImageMetadata.StringField.PresentationIntentType));
    this.anodeFilter = new ReadOnlyStringWrapper(AnodeFilter.extractAnodeAndFilterMaterial(image.getMetadata()));
    this.kvp = new ReadOnlyDoubleWrapper(image.getMetadata().get2dOr3dDoubleOrNaN(DicomImageMetadata.DoubleField.KVP));
    this.exposure = new ReadOnlyDoubleWrapper(image.getMetadata().getExposureOrNaN());
    this.bodyPartThickness = new ReadOnlyDoubleWrapper(image.getMetadata().get2dOr3dDoubleOrNaN(DicomImageMetadata.DoubleField.BodyPartThickness));
    this.size = new ReadOnlyObjectWrapper<>(image.getImageSize());
    this.format = new ReadOnlyStringWrapper(image.getImageSize().getFormat());
    // Read only for single-file images, from the first file's attributes; with several files, or
    // when the tag cannot be read, the value is NaN.
    this.instanceNumber = new ReadOnlyDoubleWrapper(image.getFileCount() == 1 ? readIntOrNaN(image.getAttributes(0), Tag.InstanceNumber): Double.NaN);
    this.imagesInAcquisition = new ReadOnlyDoubleWrapper(image.getFileCount() == 1 ? readIntOrNaN(image.getAttributes(0), Tag.ImagesInAcquisition): Double.NaN);

    this.device = new SimpleStringProperty("");
    // Starts as the result description, or null without a result; deleteResults later sets it to
    // an empty string instead.
    this.analyzerModule = new SimpleStringProperty(result != null ? result.getResultDescription() : null);
    this.analyzerModuleChoices = new SimpleListProperty<>(FXCollections.observableArrayList());
    this.analyzed = new SimpleBooleanProperty(isAnalyzed());
    this.sent = new SimpleBooleanProperty(isSent());

    // Date and time follow datetime through bindings, so a missing timestamp gives null for both;
    // because they are bound, they cannot be set directly.
    this.date.bind(Bindings.createObjectBinding(() -> {
      LocalDateTime dt = datetime.get();
      return (dt != null ? dt.toLocalDate() : null);
    }, datetime));

    this.time.bind(Bindings.createObjectBinding(() -> {
      LocalDateTime dt = datetime.get();
      return (dt != null ? dt.toLocalTime() : null);
    }, datetime));
  }


  /**
   * Makes a second row for the same image, without a result. Its device and module choices are
   * bound one-way to the template's, and the choices list itself is shared, so entries added
   * through either object appear in both. Setting device or the choices on the copy throws,
   * because JavaFX forbids setting a bound property.
   */
  public DicomDataObject(DicomDataObject template) {
    this(template.getDicomImage(), null);
    this.analyzerModuleChoices.bind(template.analyzerModuleChoices);
    this.device.bind(template.device);
  }


  /**
   * Each image yields one object per result, or one object with a null result when there is none;
   * results whose construction throws are left out.
   */
  public static List<DicomDataObject> findDicomDataObjectsFor(DicomImage image) {
    List<DicomDataObject> ddos = new ArrayList<>();

    List<Result> results = Result.findResultsForImageInAnalyzer(image);
    // A null entry stands for "no result", so the loop below still builds one object for such an
    // image.
    if (results.isEmpty()) {
      results.add(null);
    }

    for (Result result : results) {
      // fehlerhafte Datenbank-Einträge ignorieren, 1 fehlerhafter Datensatz sollte nicht die komplette Analyzer-Anzeige zerschiessen
      try {
        ddos.add(new DicomDataObject(image, result));
      }
      catch (RuntimeException ex) {
        // The result timestamp identifies which entry failed; the remaining results are still
        // processed.
        LOG.log(Level.WARNING, "error while loading " + image + (result != null ? " with result " + result.getTimestamp() : " without result"), ex);
      }
    }

    return ddos;
  }


  public DicomImage getDicomImage() {
    return dicomImage;
  }


  public void setResult(Result result) {
    this.result = result;
  }


  public Result getResult() {
    return this.result;
  }


  /**
   * Deletes the result's files, detaches the result, and then resets the module text and both
   * flags even when there was no result, so the row shows as not analyzed.
   */
  public void deleteResults() {
    Result result = getResult();

    if (result != null) {
      result.deleteAllFiles();
      setResult(null);
    }

    analyzerModule.set("");
    analyzed.set(false);
    sent.set(false);
  }


  /**
   * Removes the image's own files, not the result files; force is passed on unchanged.
   */
  public void delete(boolean force) throws IOException {
    dicomImage.deleteFiles(force);
  }


  /**
   * Called only from the constructor, so analyzed is not a live view of the result field.
   */
  private Boolean isAnalyzed() {
    Result result = getResult();
    return (result != null);
  }


  /**
   * Sent requires both a result and that result's sent flag.
   */
  private Boolean isSent() {
    Result result = getResult();
    return (result != null && result.getSent());
  }

  public DicomImageThumbnail getThumbnail() {
    return thumbnail.get();
  }


  /**
   * Returns a read-only view: callers can observe the value but not change it.
   */
  public ReadOnlyObjectProperty<DicomImageThumbnail> thumbnailProperty() {
    return thumbnail.getReadOnlyProperty();
  }


  public LocalDateTime getDateTime() {
    return datetime.get();
  }


  public ReadOnlyObjectProperty<LocalDateTime> dateTimeProperty() {
    return datetime.getReadOnlyProperty();
  }


  public LocalDate getDate() {
    return date.get();
  }


  public ReadOnlyObjectProperty<LocalDate> dateProperty() {
    return date.getReadOnlyProperty();
  }


  public LocalTime getTime() {
    return time.get();
  }


  public ReadOnlyObjectProperty<LocalTime> timeProperty() {
    return time.getReadOnlyProperty();
  }


  public String getPatientId() {
    return patientId.get();
  }


  public ReadOnlyStringProperty patientIdProperty() {
    return patientId.getReadOnlyProperty();
  }


  public String getPatientName() {
    return patientName.get();
  }


  public ReadOnlyStringProperty patientNameProperty() {
    return patientName.getReadOnlyProperty();
  }


  public String getStationName() {
    return stationName.get();
  }


  public ReadOnlyStringProperty stationNameProperty() {
    return stationName.getReadOnlyProperty();
  }


  public String getSeriesDescription() {
    return seriesDescription.get();
  }


  public ReadOnlyStringProperty seriesDescriptionProperty() {
    return seriesDescription.getReadOnlyProperty();
  }


  public String getStudyDescription() {
    return studyDescription.get();
  }


  public ReadOnlyStringProperty studyDescriptionProperty() {
    return studyDescription.getReadOnlyProperty();
  }


  public String getPresentationIntentType() {
    return presentationIntentType.get();
  }


  public ReadOnlyStringProperty presentationIntentTypeProperty() {
    return presentationIntentType.getReadOnlyProperty();
  }

  public String getAnodeFilter() {
    return anodeFilter.get();
  }


  public ReadOnlyStringProperty anodeFilterProperty() {
    return anodeFilter.getReadOnlyProperty();
  }


  public double getKvp() {
    return kvp.get();
  }


  public ReadOnlyDoubleProperty kvpProperty() {
    return kvp.getReadOnlyProperty();
  }


  public double getExposure() {
    return exposure.get();
  }


  public ReadOnlyDoubleProperty exposureProperty() {
    return exposure.getReadOnlyProperty();
  }


  public double getBodyPartThickness() {
    return bodyPartThickness.get();
  }


  public ReadOnlyDoubleProperty bodyPartThicknessProperty() {
    return bodyPartThickness.getReadOnlyProperty();
  }


  public DicomImageSize getSize() {
    return size.get();
  }


  public ReadOnlyObjectProperty<DicomImageSize> sizeProperty() {
    return size.getReadOnlyProperty();
  }


  public String getFormat() {
    return format.get();
  }


  public ReadOnlyStringProperty formatProperty() {
    return format.getReadOnlyProperty();
  }


  public double getInstanceNumber() {
    return instanceNumber.get();
  }


  public ReadOnlyDoubleProperty instanceNumberProperty() {
    return instanceNumber.getReadOnlyProperty();
  }


  public double getImagesInAcquisition() {
    return imagesInAcquisition.get();
  }


  public ReadOnlyDoubleProperty imagesInAcquisitionProperty() {
    return imagesInAcquisition.getReadOnlyProperty();
  }


  public String getDevice() {
    return device.get();
  }


  /**
   * Throws on an object made by the copy constructor, because device is bound there.
   */
  public void setDevice(String device) {
      this.device.set(device);
  }


  public StringProperty deviceProperty() {
    return device;
  }


  public String getAnalyzerModule() {
    return analyzerModule.get();
  }


  public void setAnalyzerModule(String analyzerModule) {
      this.analyzerModule.set(analyzerModule);
  }


  public StringProperty analyzerModuleProperty() {
    return analyzerModule;
  }


  public ObservableList<String> getAnalyzerModuleChoices() {
    return analyzerModuleChoices.get();
  }


  /**
   * Replaces the whole list object; on a copy the property is bound, so this throws.
   */
  public void setAnalyzerModuleChoices(ObservableList<String> analyzerModuleChoices) {
      this.analyzerModuleChoices.set(analyzerModuleChoices);
  }


  public ListProperty<String> analyzerModuleChoicesProperty() {
    return analyzerModuleChoices;
  }


  public Boolean getAnalyzed() {
    return analyzed.get();
  }


  public void setAnalyzed(Boolean analyzed) {
      this.analyzed.set(analyzed);
  }


  public BooleanProperty analyzedProperty() {
    return analyzed;
  }


  public Boolean getSent() {
    return sent.get();
  }


  public void setSent(Boolean sent) {
      this.sent.set(sent);
  }


  public BooleanProperty sentProperty() {
    return sent;
  }


  /**
   * Catches IOException and any RuntimeException from AttrsUtils, so a missing or malformed tag
   * gives NaN instead of stopping construction.
   */
  private double readIntOrNaN(Attributes attrs, int tag)  {
    try {
      return AttrsUtils.readIntOrFail(attrs, tag);
    }
    catch (IOException | RuntimeException ex) {
      return Double.NaN;
    }
  }

}
