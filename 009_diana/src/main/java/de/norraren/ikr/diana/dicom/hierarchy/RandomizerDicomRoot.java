/*
 * Keeps a patient, study, series and image tree over DICOM images, where each image holds
 * observable preparation data (phantom name, layout, readout mode, reference points, ROIs) and a
 * list of readouts whose numbered choices record a reader's answers. The status tree is loaded in
 * the constructor. Each Image constructor looks itself up in that tree and imports what it finds,
 * then registers listeners that call writeStatus. writeStatus rebuilds the whole tree from all
 * patients and saves it once initialization is complete and frequent saving is on, or when forced
 * at shutdown. The readout mode string picks the Choice subclass that turns answers into result
 * text, and CDMAM3.4 choices share one scheme owned by choice 0. The classes are nested as inner
 * classes, so every image, readout, choice and alternative reaches the root's statusData and
 * writeStatus directly.
 */
package de.norraren.ikr.diana.dicom.hierarchy;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageId;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageLevel;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.DiscoveryStatus;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.FieldOrientation;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.Part;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.core.model.ResultData.ResultDataException;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseImage;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BasePatient;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseRoot;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseSeries;
import de.norraren.ikr.diana.dicom.hierarchy.elements.BaseStudy;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;

public class RandomizerDicomRoot extends BaseRoot<RandomizerDicomRoot.Patient> {
	
	/**
	 * Matches 0 to 100 characters taken from letters, digits, space and . , _ + % -, so an empty
	 * comment passes, unlike the image's TEXT_RE. Used when reading image comments and readout
	 * comments.
	 */
	public final static String USER_COMMENT_RE = "^[A-Za-z0-9 .,_+%-]{0,100}$";
	
	private static final Logger LOG = Logger.getLogger(RandomizerDicomRoot.class.getName());
	
	/**
	 * Target of every save. writeStatus uses its parent directory and handleShutdown copies it, so
	 * both expect a non-null file.
	 */
	private final File statusFile;
	/**
	 * The "Images" node of the loaded or freshly built tree. writeStatus empties and refills this
	 * same node on each save, and Image constructors read their saved state from it.
	 */
	private final ResultData statusData;
	/**
	 * Starts true. Listeners only save while it is true, unless a save is forced.
	 */
	private final BooleanProperty frequentSaving;

	/**
	 * Image constructors read statusData, so it has to be assigned before any image is created
	 * through this root.
	 */
	public RandomizerDicomRoot(DicomImageRegistry dicomImageRegistry, File statusFile) throws ResultDataException {
		super(dicomImageRegistry);
		this.statusFile = statusFile;
		this.statusData = getStatusData(statusFile);
		this.frequentSaving = new SimpleBooleanProperty(true);
		// Only a switch to true writes at once, which catches up on changes skipped while saving
		// was off. Switching to false writes nothing.
		this.frequentSaving.addListener((ChangeListener<Boolean>) (obsValue, oldValue, newValue) -> {
			if (newValue) {
				writeStatus();
			}
		});
	}
	
	/**
	 * Returns the Images node, not the tree root. With a null or missing file it builds an empty
	 * Diana > Randomizer > Images path. Otherwise it parses the file and walks the same two child
	 * names down.
	 */
	public static ResultData getStatusData(File statusFile) throws ResultDataException {
		if (statusFile == null || !statusFile.exists()) {
			ResultData rootData = new ResultData("Diana");
			return rootData
					.addChild("Randomizer")
						.addChild("Images");
		} else {
			ResultData rootData = new ResultData(statusFile);
			return rootData.getChild("Randomizer")
							.getChild("Images");
		}
	}
	
	@Override
	protected Patient createPatient(DicomImage dicomImage) {
		return new Patient(this, dicomImage);
	}

	/**
	 * Appends one Image node per prepared image below the given patients. Existing children of
	 * imagesData are kept, so callers wanting a fresh result must clear it first, as writeStatus
	 * does. A null imagesData gets a new, empty Images node.
	 */
	public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts, Patient... patients) throws ResultDataException {
		if (imagesData == null) {
			imagesData = getStatusData(null);
		}
		for (Patient patient : patients) {
			patient.buildStatusData(imagesData, includeReadouts);
		}
		return imagesData;
	}

	/**
	 * Copies the patient list into an array before walking it.
	 */
	public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts) throws ResultDataException {
		return buildStatusData(imagesData, includeReadouts, getPatients().toArray(new Patient[0]));
	}
	
	public boolean isFrequentSaving() {
		return this.frequentSaving.get();
	}

	public void setFrequentSaving(boolean frequentSaving) {
		this.frequentSaving.set(frequentSaving);
	}
	
	public BooleanProperty frequentSavingProperty() {
		return this.frequentSaving;
	}
	
	/**
	 * Forces a save even with frequent saving off, though writeStatus still waits for
	 * initialization. It then copies the file to a sibling named path + "-" + yyyyMMdd-HHmmss +
	 * ".bak".
	 */
	public void handleShutdown() throws IOException {
		this.writeStatus(true);
		if (this.statusFile.exists()) {
			String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
			File backupFile = new File(this.statusFile.getAbsolutePath() + "-" + timestamp + ".bak");
			// Files.copy without options fails with FileAlreadyExistsException if a backup with
			// the same second-resolution name exists. Because writeStatus only logs its own
			// errors, the copy may be of an older file.
			Files.copy(this.statusFile.toPath(), backupFile.toPath());
		}
	}

	/**
	 * Searches patients, studies and series depth-first and returns the first image that
	 * Series.getImage reports for the id, or null if none does.
	 */
	public Patient.Study.Series.Image findImage(DicomImageId imageId) {
		for (Patient patient : this.getPatients()) {
			for (Patient.Study study : patient.getStudies()) {
				for (Patient.Study.Series series : study.getSeries()) {
					Patient.Study.Series.Image image = series.getImage(imageId);
					if (image != null) {
						return image;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Entry point for all property listeners. It saves only when frequent saving is on.
	 */
	private synchronized void writeStatus() {
		this.writeStatus(false);
	}
	
	/**
	 * Synchronized, so concurrent listener calls serialize their rebuild and save on this root.
	 * While the inherited initializationCompleted flag is false, nothing is written, however many
	 * properties change.
	 */
	private synchronized void writeStatus(boolean force) {
		if (this.initializationCompleted && (this.isFrequentSaving() || force)) {
			try {
				// The whole tree is rebuilt on every change rather than patched. Clearing first
				// prevents duplicate Image nodes from the append-only buildStatusData.
				this.statusData.removeAllChildren();
				this.buildStatusData(this.statusData, true);
				File statusDir = this.statusFile.getParentFile();
				// Creates missing parent directories. A failed mkdirs becomes an IOException that
				// reaches the same log-only handler.
				if (statusDir != null && !statusDir.exists()) {
					if (!statusDir.mkdirs()) {
						throw new IOException("Failed to create directory for status file: " + statusDir.getAbsolutePath());
					}
				}
				this.statusData.saveTo(this.statusFile);
			} catch (ResultDataException | IOException | RuntimeException ex) {
				LOG.log(Level.WARNING, "An error occured while trying to write the Randomizer status file " + this.statusFile.getAbsolutePath(), ex);
			}
		}
	}
	
	/**
	 * Patient level of the tree. It creates Study children, and its buildStatusData overloads
	 * forward to each study, mirroring the root.
	 */
	public class Patient extends BasePatient<RandomizerDicomRoot, Patient.Study> {
		
		protected Patient(RandomizerDicomRoot root, DicomImage dicomImage) {
			super(root, dicomImage);
		}
		
		@Override
		protected Study createStudy(DicomImage dicomImage) {
			return new Study(this, dicomImage);
		}

		/**
		 * Same contract as the root overload: appends to imagesData, or to a new Images node when
		 * it is null.
		 */
		public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts, Study... studies) throws ResultDataException {
			if (imagesData == null) {
				imagesData = getStatusData(null);
			}
			for (Study study : studies) {
				study.buildStatusData(imagesData, includeReadouts);
			}
			return imagesData;
		}

		public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts) throws ResultDataException {
			return buildStatusData(imagesData, includeReadouts, getStudies().toArray(new Study[0]));
		}

		/**
		 * Study level. It creates Series children and forwards status building to them.
		 */
		public class Study extends BaseStudy<Patient, Study.Series> {
			
			protected Study(Patient patient, DicomImage dicomImage) {
				super(patient, dicomImage);
			}
			
			@Override
			protected Series createSeries(DicomImage dicomImage) {
				return new Series(this, dicomImage);
			}
			
			/**
			 * Forwards to each given series and appends their prepared images to imagesData.
			 */
			public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts, Series... series) throws ResultDataException {
				if (imagesData == null) {
					imagesData = getStatusData(null);
				}
				for (Series serie : series) {
					serie.buildStatusData(imagesData, includeReadouts);
				}
				return imagesData;
			}
			
			public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts) throws ResultDataException {
				return buildStatusData(imagesData, includeReadouts, getSeries().toArray(new Series[0]));
			}

			/**
			 * Series level. It creates Image children and forwards status building to them.
			 */
			public class Series extends BaseSeries<Study, Series.Image> {
				
				protected Series(Study study, DicomImage dicomImage) {
					super(study, dicomImage);
				}
				
				@Override
				protected Image createImage(DicomImage dicomImage) {
					return new Image(this, dicomImage);
				}

				/**
				 * Forwards to each given image with readouts included or left out.
				 */
				public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts, Image... images) throws ResultDataException {
					if (imagesData == null) {
						imagesData = getStatusData(null);
					}
					for (Image image : images) {
						image.buildStatusData(imagesData, includeReadouts);
					}
					return imagesData;
				}

				public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts) throws ResultDataException {
					return buildStatusData(imagesData, includeReadouts, getImages().toArray(new Image[0]));
				}

				/**
				 * Image with its preparation data and readouts. The constructor imports any saved
				 * state for this image before it attaches the listeners that save on change.
				 */
				public class Image extends BaseImage<Series> {
					
					/**
					 * 1 to 100 characters of letters, digits, space and . , _ + -. Used for
					 * phantom name, layout and readout mode.
					 */
					private final static String TEXT_RE = "^[A-Za-z0-9 .,_+-]{1,100}$";
					/**
					 * 1 to 20 characters of letters, digits and . / _. Used for reference point
					 * ids, alternative display positions and TORMAM part ids.
					 */
					private final static String ID_RE = "^[A-Za-z0-9./_]{1,20}$";
					
					private final StringProperty phantomName;
					private final StringProperty phantomLayout;
					private final StringProperty readoutMode;
					private final StringProperty imageComment;
					private final IntegerProperty codeVersion;
					private final IntegerProperty sharpFrame;
					/**
					 * Reference points keyed by id. On import the points are read against the
					 * image's pixel rectangle.
					 */
					private final MapProperty<String,Point> refPoints;
					/**
					 * ROIs keyed by RoiName, which compares by type and id, so two names with
					 * equal parts address the same entry.
					 */
					private final MapProperty<RoiName,ResultData.Roi> rois;
					/**
					 * Bound to phantomName in the constructor, so it cannot be set directly.
					 */
					private final ReadOnlyBooleanWrapper prepared;
					/**
					 * The extractor makes the list report an update whenever a readout's completed
					 * flag changes. That update refreshes completedReadouts and triggers the list
					 * listener that saves.
					 */
					private final ReadOnlyListWrapper<Readout> readouts;
					/**
					 * Live filtered view over readouts that keeps only completed ones.
					 */
					private final ReadOnlyListWrapper<Readout> completedReadouts;
					
					protected Image(Series series, DicomImage dicomImage) {
						super(series, dicomImage);
						this.phantomName = new SimpleStringProperty();
						this.phantomLayout = new SimpleStringProperty();
						this.readoutMode = new SimpleStringProperty();
						this.imageComment = new SimpleStringProperty();
						this.codeVersion = new SimpleIntegerProperty();
						this.sharpFrame = new SimpleIntegerProperty();
						this.refPoints = new SimpleMapProperty<>(FXCollections.observableHashMap());
						this.rois = new SimpleMapProperty<>(FXCollections.observableHashMap());
						this.prepared = new ReadOnlyBooleanWrapper(false);
						this.readouts = new ReadOnlyListWrapper<>(FXCollections.observableArrayList(e -> new Observable[] { e.completedProperty() }));
						this.completedReadouts = new ReadOnlyListWrapper<>(new FilteredList<>(this.readouts.get(), e -> e.isCompleted()));
						// isNotEmpty treats null as empty, so an image counts as prepared only
						// with a non-empty phantom name. reset clears the name and so makes the
						// image unprepared again.
						this.prepared.bind(this.phantomName.isNotEmpty());
						// Registered before the import below, so loading saved data for this image
						// already marks its patient protected. Nothing here clears the flag when
						// prepared turns false.
						this.prepared.addListener((ChangeListener<Boolean>) (obsValue, oldValue, newValue) -> {
							if (newValue) {
								Patient.this.setProtected(true);
							}
						});
						try {
							// Finds the saved node whose DicomLevel equals this id's level name
							// and whose UID matches.
							ResultData imageData = statusData.getChildOrNull("Image", ResultData.Filter.of("DicomLevel", this.getId().getLevel().name()).and("UID", this.getId().getUID()));
							if (imageData == null) {
								// For SOP-level images, a node with the literal DicomLevel "Image"
								// and the same UID is accepted as well.
								if (DicomImageLevel.SOP.equals(this.getId().getLevel())) {
									imageData = statusData.getChildOrNull("Image", ResultData.Filter.of("DicomLevel", "Image").and("UID", this.getId().getUID()));
								}
							}
							if (imageData != null) {
								this.importDataFrom(imageData);
							}
						} catch (ResultDataException | RuntimeException ex) {
							LOG.log(Level.WARNING, "Error while trying to read image status data.", ex);
						}
						// Listeners are attached only after the import, so loading saved state
						// does not trigger one save per property. readoutMode has no listener of
						// its own and is saved when another change triggers a write.
						this.phantomName.addListener((ChangeListener<String>) (obsValue, oldValue, newValue) -> {
							writeStatus();
						});
						this.phantomLayout.addListener((ChangeListener<String>) (obsValue, oldValue, newValue) -> {
							writeStatus();
						});
						this.imageComment.addListener((ChangeListener<String>) (obsValue, oldValue, newValue) -> {
							writeStatus();
						});
						this.codeVersion.addListener((obsValue, oldValue, newValue) -> {
							writeStatus();
						});
						this.sharpFrame.addListener((obsValue, oldValue, newValue) -> {
							writeStatus();
						});
						this.refPoints.addListener((MapChangeListener<String, Point>) cl -> writeStatus());
						this.rois.addListener((MapChangeListener<RoiName, ResultData.Roi>) cl -> writeStatus());
						this.readouts.addListener((ListChangeListener<Readout>) cl -> writeStatus());
					}
					
					/**
					 * Has two modes. An unprepared image is reset and filled from imageData. An
					 * already prepared image is only compared against imageData, and any
					 * difference throws without changing anything. Readouts are merged afterwards
					 * in both modes.
					 */
					public final void importDataFrom(ResultData imageData) throws ResultDataException {
						boolean hasBeenPrepared = this.isPrepared();
						if (!hasBeenPrepared) {
							// reset also empties readouts, so an unprepared image starts the
							// readout merge with an empty list.
							this.reset();
							try {
								this.phantomName.setValue(imageData.getChild("PhantomName").getContentString(TEXT_RE));
								this.phantomLayout.setValue(imageData.getChild("PhantomLayout").getContentString(TEXT_RE));
								this.readoutMode.setValue(imageData.getChild("ReadoutMode").getContentString(TEXT_RE));
								this.imageComment.setValue(imageData.getChild("ImageComment").getContentString(USER_COMMENT_RE));
								// CodeVersion and SharpFrame must be at least 1. The 0 that reset
								// writes therefore never comes from a file.
								this.codeVersion.setValue(imageData.getChild("CodeVersion").getContentInteger(1, Integer.MAX_VALUE));
								this.sharpFrame.setValue(imageData.getChild("SharpFrame").getContentInteger(1, Integer.MAX_VALUE));
								DicomImageSize imageSize = this.getDicomImage().getImageSize();
								// Rectangle spanning the DICOM pixel grid from (0,0). It is handed
								// to getPoint and getRoi for every point and ROI read.
								Rectangle imageRect = new Rectangle(0, 0, imageSize.getPixelCountX(), imageSize.getPixelCountY());
								ResultData refPointsData = imageData.getChild("RefPoints");
								for (ResultData refPointData : refPointsData.getAllChildren()) {
									String id = refPointData.getAttributeString("id", ID_RE);
									Point point = refPointData.getPoint(imageRect);
									this.refPoints.put(id, point);
								}
								ResultData roisData = imageData.getChild("ROIs");
								for (ResultData roiData : roisData.getAllChildren()) {
									RoiName roiName = RoiName.readFrom(roiData);
									ResultData.Roi roi = roiData.getRoi(imageRect);
									this.rois.put(roiName, roi);
								}
							} catch (ResultDataException | RuntimeException ex) {
								this.reset();
								throw ex;
							}
						} else {
							// The prepared branch accepts data only if every scalar field equals
							// the current value, so importing the file an image came from passes
							// and a different preparation is refused.
							if (!imageData.getChild("PhantomName").getContentString(TEXT_RE).equals(this.getPhantomName())) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching phantom name.");
							}
							if (!imageData.getChild("PhantomLayout").getContentString(TEXT_RE).equals(this.getPhantomLayout())) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching phantom layout.");
							}
							if (!imageData.getChild("ReadoutMode").getContentString(TEXT_RE).equals(this.getReadoutMode())) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching readout mode.");
							}
							if (!imageData.getChild("ImageComment").getContentString(USER_COMMENT_RE).equals(this.getImageComment())) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching image comment.");
							}
							if (imageData.getChild("CodeVersion").getContentInteger(1, Integer.MAX_VALUE) != this.getCodeVersion()) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching code version.");
							}
							if (imageData.getChild("SharpFrame").getContentInteger(1, Integer.MAX_VALUE) != this.getSharpFrame()) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching sharp frame.");
							}
							DicomImageSize imageSize = this.getDicomImage().getImageSize();
							Rectangle imageRect = new Rectangle(0, 0, imageSize.getPixelCountX(), imageSize.getPixelCountY());
							ResultData refPointsData = imageData.getChild("RefPoints");
							// The count check runs before the per-id checks. For example, 3 saved
							// points against 4 current ones fail here without any id being
							// compared.
							if (refPointsData.getNumberOfChildren() != this.getRefPoints().size()) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching number of reference points.");
							}
							for (ResultData refPointData : refPointsData.getAllChildren()) {
								String id = refPointData.getAttributeString("id", ID_RE);
								Point point = refPointData.getPoint(imageRect);
								if (!this.getRefPoints().containsKey(id)) {
									throw new ResultDataException("Refusing to import data for already prepared image with missing reference point (id: " + id + ").");
								} else if (!this.getRefPoints().get(id).equals(point)) {
									throw new ResultDataException("Refusing to import data for already prepared image with non-matching reference point (id: " + id + ").");
								}
							}
							ResultData roisData = imageData.getChild("ROIs");
							if (roisData.getNumberOfChildren() != this.getRois().size()) {
								throw new ResultDataException("Refusing to import data for already prepared image with non-matching number of ROIs.");
							}
							for (ResultData roiData : roisData.getAllChildren()) {
								RoiName roiName = RoiName.readFrom(roiData);
								ResultData.Roi roi = roiData.getRoi(imageRect);
								if (!this.getRois().containsKey(roiName)) {
									throw new ResultDataException("Refusing to import data for already prepared image with missing ROI (name: " + roiName + ").");
								} else if (!this.getRois().get(roiName).equals(roi)) {
									throw new ResultDataException("Refusing to import data for already prepared image with non-matching ROI (name: " + roiName + ").");
								}
							}
						}
						// The Readouts node is optional, and a missing node leaves the readouts as
						// they are.
						ResultData readoutsData = imageData.getChildOrNull("Readouts");
						if (readoutsData != null) {
							for (ResultData readoutData : readoutsData.getAllChildren()) {
								// Timestamp, comment and completed flag are read before the
								// readout is created, so a malformed attribute fails before
								// anything is added.
								LocalDateTime timestamp = readoutData.getAttributeDateTime("timestamp", LocalDateTime.MIN, LocalDateTime.MAX);
								String comment = readoutData.getAttributeString("comment", USER_COMMENT_RE);
								boolean completed = readoutData.getAttributeBoolean("completed");
								// For a prepared image, a readout whose timestamp already exists
								// is skipped, so re-importing the same data is harmless. For a
								// freshly filled image, a repeated timestamp within imageData is
								// an error.
								if (this.getReadout(timestamp) != null) {
									if (hasBeenPrepared) {
										continue;
									} else {
										throw new ResultDataException("Duplicate readout timestamp: " + timestamp);
									}
								}
								Readout readout = null;
								try {
									// createReadout adds the readout to the list at once, which is
									// why a failure below has to remove it again.
									readout = this.createReadout(timestamp);
									readout.setComment(comment);
									readout.setCompleted(completed);
									ResultData choicesData = readoutData.getChildOrNull("Choices");
									if (choicesData != null) {
										for (ResultData choiceData : choicesData.getAllChildren()) {
											// Choice numbers and durations must be non-negative.
											// createChoice rejects a number already used in this
											// readout.
											int number = choiceData.getAttributeInteger("number", 0, Integer.MAX_VALUE);
											long duration = choiceData.getAttributeLong("duration", 0, Long.MAX_VALUE);
											// The readout mode must already be set, since
											// createChoice picks the subclass from it. Both
											// branches above guarantee that before this loop.
											Readout.Choice choice = readout.createChoice(number);
											choice.setDuration(duration);
											choice.importDataFrom(choiceData);
										}
									}
								} catch (ResultDataException | RuntimeException ex) {
									// Only the readout being read is rolled back. Readouts
									// imported earlier in the loop stay in the list when the
									// exception propagates.
									if (readout != null) {
										readout.remove();
									}
									throw ex;
								}
							}
						}
					}

					/**
					 * Produces nothing for an unprepared image. A null readouts array writes no
					 * Readouts node at all, while a non-null array writes the node even if it ends
					 * up empty.
					 */
					public ResultData buildStatusData(ResultData imagesData, Readout... readouts) throws ResultDataException {
						if (imagesData == null) {
							imagesData = getStatusData(null);
						}
						if (this.isPrepared()) {
							ResultData imageData = imagesData.addChild("Image");
							// DicomLevel and UID are the keys the constructor filters on when
							// reading this node back.
							imageData.setAttribute("DicomLevel", this.getId().getLevel().name());
							imageData.setAttribute("UID", this.getId().getUID());
							// The nullable setters let preparation strings that are still null be
							// written, although importDataFrom later requires them to match
							// TEXT_RE.
							imageData.addChild("PhantomName").setContentNullable(this.getPhantomName());
							imageData.addChild("PhantomLayout").setContentNullable(this.getPhantomLayout());
							imageData.addChild("ReadoutMode").setContentNullable(this.getReadoutMode());
							imageData.addChild("ImageComment").setContentNullable(this.getImageComment());
							imageData.addChild("CodeVersion").setContent(this.getCodeVersion());
							imageData.addChild("SharpFrame").setContent(this.getSharpFrame());
							ResultData refPointsData = imageData.addChild("RefPoints");
							for (Map.Entry<String,Point> refPoint : this.getRefPoints().entrySet()) {
								ResultData refPointData = refPointsData.addChild("Point");
								refPointData.setAttribute("id", refPoint.getKey());
								refPointData.setPoint(refPoint.getValue());
							}
							ResultData roisData = imageData.addChild("ROIs");
							for (Map.Entry<RoiName,ResultData.Roi> roi : this.getRois().entrySet()) {
								ResultData roiData = roisData.addChild("ROI");
								roi.getKey().writeTo(roiData);
								roiData.setRoi(roi.getValue());
							}
							if (readouts != null) {
								ResultData readoutsData = imageData.addChild("Readouts");
								for (Readout readout : readouts) {
									// Identity check: a readout from another image aborts the
									// whole build with an exception.
									if (readout.getImage() != this) {
										throw new ResultDataException("Refusing to save readout which does not belong to the current image");
									}
									// Readouts that are not completed are left out, so readouts
									// still in progress are not persisted.
									if (readout.isCompleted()) {
										ResultData readoutData = readoutsData.addChild("Readout");
										readoutData.setAttribute("timestamp", readout.getTimestamp());
										readoutData.setAttributeNullable("comment", readout.getComment());
										readoutData.setAttribute("completed", readout.isCompleted());
										ResultData choicesData = readoutData.addChild("Choices");
										for (Readout.Choice choice : readout.getChoices()) {
											ResultData choiceData = choicesData.addChild("Choice");
											choiceData.setAttribute("number", choice.getNumber());
											choiceData.setAttribute("duration", choice.getDuration());
											// The subclass adds its mode-specific attributes and
											// children after number and duration.
											choice.addDataTo(choiceData);
										}
									}
								}
							}
						}
						return imagesData;
					}

					/**
					 * With includeReadouts false, null is passed and no Readouts node is written.
					 * true passes a snapshot array of the current readouts.
					 */
					public ResultData buildStatusData(ResultData imagesData, boolean includeReadouts) throws ResultDataException {
						return buildStatusData(imagesData, (includeReadouts ? getReadouts().toArray(new Readout[0]) : null));
					}

					public String getPhantomName() {
						return this.phantomName.get();
					}

					public void setPhantomName(String phantomName) {
						this.phantomName.set(phantomName);
					}

					public StringProperty phantomNameProperty() {
						return this.phantomName;
					}

					public String getPhantomLayout() {
						return this.phantomLayout.get();
					}

					public void setPhantomLayout(String phantomLayout) {
						this.phantomLayout.set(phantomLayout);
					}

					public StringProperty phantomLayoutProperty() {
						return this.phantomLayout;
					}

					public String getReadoutMode() {
						return this.readoutMode.get();
					}

					public void setReadoutMode(String readoutMode) {
						this.readoutMode.set(readoutMode);
					}

					public StringProperty readoutModeProperty() {
						return this.readoutMode;
					}

					public String getImageComment() {
						return this.imageComment.get();
					}

					public void setImageComment(String imageComment) {
						this.imageComment.set(imageComment);
					}

					public StringProperty imageCommentProperty() {
						return this.imageComment;
					}

					public int getCodeVersion() {
						return this.codeVersion.get();
					}

					public void setCodeVersion(int codeVersion) {
						this.codeVersion.set(codeVersion);
					}

					public IntegerProperty codeVersionProperty() {
						return this.codeVersion;
					}

					public int getSharpFrame() {
						return this.sharpFrame.get();
					}

					public void setSharpFrame(int sharpFrame) {
						this.sharpFrame.set(sharpFrame);
					}

					public IntegerProperty sharpFrameProperty() {
						return this.sharpFrame;
					}

					public ObservableMap<String, Point> getRefPoints() {
						return this.refPoints.get();
					}

					/**
					 * Replaces the whole observable map held by the property, rather than copying
					 * entries into the existing one.
					 */
					public void setRefPoints(ObservableMap<String, Point> refPoints) {
						this.refPoints.set(refPoints);
					}

					public MapProperty<String, Point> refPointsProperty() {
						return this.refPoints;
					}

					public ObservableMap<RoiName, ResultData.Roi> getRois() {
						return this.rois.get();
					}

					public void setRois(ObservableMap<RoiName, ResultData.Roi> rois) {
						this.rois.set(rois);
					}

					public MapProperty<RoiName, ResultData.Roi> roisProperty() {
						return this.rois;
					}

					public boolean isPrepared() {
						return this.prepared.get();
					}

					public ReadOnlyBooleanProperty preparedProperty() {
						return this.prepared;
					}

					/**
					 * Linear search by equal timestamp. A null timestamp always yields null.
					 */
					public Readout getReadout(LocalDateTime timestamp) {
						if (timestamp != null) {
							for (Readout readout : getReadouts()) {
								if (timestamp.equals(readout.getTimestamp())) {
									return readout;
								}
							}
						}
						return null;
					}

					public ObservableList<Readout> getReadouts() {
						return this.readouts.getReadOnlyProperty().get();
					}

					public ReadOnlyListProperty<Readout> readoutsProperty() {
						return this.readouts.getReadOnlyProperty();
					}

					/**
					 * Rejects an equal timestamp that already exists. A null timestamp passes the
					 * check because getReadout(null) finds nothing, so several readouts with null
					 * timestamps can coexist.
					 */
					public Readout createReadout(LocalDateTime timestamp) {
						if (getReadout(timestamp) != null) {
							throw new IllegalArgumentException("Refusing to create readout with duplicate timestamp " + timestamp.toString());
						}
						Readout readout = new Readout(timestamp);
						// Adding fires the readouts list listener, which saves.
						this.readouts.add(readout);
						return readout;
					}

					public ObservableList<Readout> getCompletedReadouts() {
						return this.completedReadouts.getReadOnlyProperty().get();
					}

					public ReadOnlyListProperty<Readout> completedReadoutsProperty() {
						return this.completedReadouts.getReadOnlyProperty();
					}

					/**
					 * Each setter fires its own listener, so after construction a reset can
					 * trigger several saves in a row. Clearing phantomName makes prepared false.
					 */
					public void reset() {
						this.setPhantomName(null);
						this.setPhantomLayout(null);
						this.setReadoutMode(null);
						this.setImageComment(null);
						this.setCodeVersion(0);
						this.setSharpFrame(0);
						this.refPoints.clear();
						this.rois.clear();
						this.readouts.clear();
					}
					
					/**
					 * One reading session of the image, identified by its timestamp. It owns the
					 * numbered choices, and changes to comment, completed flag or choice list
					 * trigger a save.
					 */
					public class Readout {
						
						private final ReadOnlyObjectWrapper<LocalDateTime> timestamp;
						private final StringProperty comment;
						private final BooleanProperty completed;
						private final ReadOnlyListWrapper<Choice> choices;
						
						protected Readout(LocalDateTime timestamp) {
							this.timestamp = new ReadOnlyObjectWrapper<>(timestamp);
							this.comment = new SimpleStringProperty();
							// New readouts start incomplete. Only completed readouts are
							// persisted, and the image's completed view tracks this flag.
							this.completed = new SimpleBooleanProperty(false);
							this.choices = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
							this.timestamp.addListener((ChangeListener<LocalDateTime>) (obsValue, oldValue, newValue) -> {
								writeStatus();
							});
							this.comment.addListener((ChangeListener<String>) (obsValue, oldValue, newValue) -> {
								writeStatus();
							});
							this.completed.addListener((ChangeListener<Boolean>) (obsValue, oldValue, newValue) -> {
								writeStatus();
							});
							this.choices.addListener((ListChangeListener<Choice>) cl -> writeStatus());
						}
						
						public Image getImage() {
							return Image.this;
						}
						
						public LocalDateTime getTimestamp() {
							return this.timestamp.get();
						}

						public ReadOnlyObjectProperty<LocalDateTime> timestampProperty() {
							return this.timestamp.getReadOnlyProperty();
						}

						public String getComment() {
							return this.comment.get();
						}

						public void setComment(String comment) {
							this.comment.set(comment);
						}

						public StringProperty commentProperty() {
							return this.comment;
						}

						public boolean isCompleted() {
							return this.completed.get();
						}

						public void setCompleted(boolean completed) {
							this.completed.set(completed);
						}

						public BooleanProperty completedProperty() {
							return this.completed;
						}

						/**
						 * Linear search by choice number, null if absent.
						 */
						public Choice getChoice(int number) {
							for (Choice choice : getChoices()) {
								if (choice.getNumber() == number) {
									return choice;
								}
							}
							return null;
						}

						public ObservableList<Choice> getChoices() {
							return this.choices.getReadOnlyProperty().get();
						}

						public ReadOnlyListProperty<Choice> choicesProperty() {
							return this.choices.getReadOnlyProperty();
						}

						/**
						 * Duplicate numbers are refused. The subclass comes from the image's
						 * current readout mode: "4+1AFC 4ROI" gives ChoiceAFC, "TORMAM" gives
						 * ChoiceTORMAM and "4+1AFC CDMAM3.4" gives ChoiceCDMAM34. Any other mode,
						 * or null, throws and adds nothing.
						 */
						public Choice createChoice(int number) {
							if (getChoice(number) != null) {
								throw new IllegalArgumentException("Refusing to create choice with duplicate number " + number);
							}
							Choice choice = null;
							String readoutMode = getReadoutMode();
							if (readoutMode != null) {
								switch (readoutMode) {
									case "4+1AFC 4ROI":
										// The choice is constructed before it is added to the
										// list, so its constructor does not find itself in
										// getChoices.
										choice = new ChoiceAFC(number);
										break;
									case "TORMAM":
										choice = new ChoiceTORMAM(number);
										break;
									case "4+1AFC CDMAM3.4":
										choice = new ChoiceCDMAM34(number);
										break;
								}
							}
							if (choice != null) {
								this.choices.add(choice);
								return choice;
							} else {
								throw new UnsupportedOperationException("Cannot create choice for unsupported readout mode " + (readoutMode != null ? readoutMode : "NULL"));
							}
						}

						/**
						 * Uses the current count as the number, so choices 0, 1, 2 lead to number
						 * 3. Sparse imported numbers such as 0 and 2 lead to 2, which createChoice
						 * rejects as a duplicate.
						 */
						public Choice createNextChoice() {
							return createChoice(this.choices.size());
						}

						/**
						 * Removing from the image's list fires its listener, which saves.
						 */
						public void remove() {
							Image.this.readouts.remove(this);
						}

						/**
						 * Base for one answer in a readout. number is fixed at creation. signal
						 * and result are protected wrappers that only subclasses set, and outside
						 * code reads them through read-only properties.
						 */
						public abstract class Choice {
							
							private final ReadOnlyIntegerWrapper number;
							private final LongProperty duration;
							protected final ReadOnlyObjectWrapper<RoiName> signal;
							protected final ReadOnlyStringWrapper result;

							protected Choice(int number) {
								this.number = new ReadOnlyIntegerWrapper(number);
								this.duration = new SimpleLongProperty();
								this.signal = new ReadOnlyObjectWrapper<>();
								this.result = new ReadOnlyStringWrapper();
								this.number.addListener((obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								this.duration.addListener((obsValue, oldValue, newValue) -> {
									writeStatus();
								});
							}

							public abstract void importDataFrom(ResultData choiceData) throws ResultDataException;
							
							public abstract void addDataTo(ResultData choiceData) throws ResultDataException;

							public Readout getReadout() {
								return Readout.this;
							}

							public int getNumber() {
								return this.number.get();
							}

							public ReadOnlyIntegerProperty numberProperty() {
								return this.number.getReadOnlyProperty();
							}

							public long getDuration() {
								return this.duration.get();
							}

							public void setDuration(long duration) {
								this.duration.set(duration);
							}

							public LongProperty durationProperty() {
								return this.duration;
							}

							public RoiName getSignal() {
								return this.signal.get();
							}

							public ReadOnlyObjectProperty<RoiName> signalProperty() {
								return this.signal.getReadOnlyProperty();
							}

							public String getResult() {
								return this.result.get();
							}

							public ReadOnlyStringProperty resultProperty() {
								return this.result.getReadOnlyProperty();
							}
						}
						
						/**
						 * Alternative forced choice. The signal is derived from the alternatives,
						 * and the result compares the chosen alternative with that signal.
						 */
						public class ChoiceAFC extends Choice {
							
							private final ReadOnlyObjectWrapper<RoiName> chosen;
							private final ReadOnlyObjectWrapper<Integer> visibleParts;
							private final ReadOnlyListWrapper<Alternative> alternatives;
							
							protected ChoiceAFC(int number) {
								super(number);
								this.chosen = new ReadOnlyObjectWrapper<>();
								this.visibleParts = new ReadOnlyObjectWrapper<>();
								this.alternatives = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
								this.chosen.addListener((ChangeListener<RoiName>) (obsValue, oldValue, newValue) -> {
									updateResultProperty();
									writeStatus();
								});
								this.visibleParts.addListener((ChangeListener<Integer>) (obsValue, oldValue, newValue) -> {
									updateResultProperty();
									writeStatus();
								});
								this.alternatives.addListener((ListChangeListener<Alternative>) cl -> {
									updateSignalProperty();
									writeStatus();
								});
								// Changes to alternatives recompute signal, so this listener
								// carries that change on to the result text.
								this.signal.addListener((ChangeListener<RoiName>) (obsValue, oldValue, newValue) -> {
									updateResultProperty();
								});
							}
							
							/**
							 * The signal is the one alternative whose ROI type is present and not
							 * "bg". With alternatives bg_1, bg_2, sig_A, bg_3 it is sig_A. A
							 * second non-bg alternative, or none at all, leaves it null.
							 */
							private void updateSignalProperty() {
								RoiName signal = null;
								for (Alternative alternative : this.getAlternatives()) {
									RoiName roiName = alternative.getRoiName();
									if (roiName == null) {
										continue;
									}
									String roiType = roiName.getType();
									if (roiType == null) {
										continue;
									}
									if (roiType.equals("bg")) {
										continue;
									}
									if (signal != null) {
										signal = null;
										break;
									}
									signal = roiName;
								}
								this.signal.set(signal);
							}

							/**
							 * With signal sig_A, chosen sig_A and 2 visible parts the result is
							 * "richtig (2 Elemente gesehen)". Chosen bg_1 with 1 part gives
							 * "falsch (1 Element gesehen)", no choice gives "nicht erkennbar", and
							 * no signal gives an empty string.
							 */
							private void updateResultProperty() {
								RoiName signal = this.getSignal();
								RoiName chosen = this.getChosen();
								Integer visibleParts = this.getVisibleParts();
								if (signal != null) {
									if (chosen != null) {
										String suffix = "";
										if (visibleParts != null) {
											suffix = " (" + visibleParts + " " + (visibleParts > 1 ? "Elemente" : "Element") + " gesehen)";
										}
										if (signal.equals(chosen)) {
											this.result.set("richtig" + suffix);
										} else {
											this.result.set("falsch" + suffix);
										}
									} else {
										this.result.set("nicht erkennbar");
									}
								} else {
									this.result.set("");
								}
							}

							@Override
							public void importDataFrom(ResultData choiceData) throws ResultDataException {
								RoiName chosen = RoiName.readFromOrNull(choiceData, "chosen");
								// visibleParts is optional, but when present it must be at least
								// 1, which matches setVisibleParts.
								Integer visibleParts = choiceData.hasAttribute("visibleParts") ? choiceData.getAttributeInteger("visibleParts", 1, Integer.MAX_VALUE) : null;
								this.setVisibleParts(visibleParts);
								ResultData alternativesData = choiceData.getChildOrNull("Alternatives");
								if (alternativesData != null) {
									for (ResultData alternativeData : alternativesData.getAllChildren()) {
										RoiName roiName = RoiName.readFrom(alternativeData);
										String displayPosition = alternativeData.getAttributeString("displayPosition", ID_RE);
										this.createAlternative(roiName, displayPosition);
									}
								}
								this.setChosen(chosen);
							}
							
							@Override
							public void addDataTo(ResultData choiceData) throws ResultDataException {
								RoiName chosen = this.getChosen();
								if (chosen != null) {
									chosen.writeTo(choiceData, "chosen");
								}
								Integer visibleParts = this.getVisibleParts();
								if (visibleParts != null) {
									choiceData.setAttribute("visibleParts", visibleParts.intValue());
								}
								ResultData alternativesData = choiceData.addChild("Alternatives");
								for (Alternative alternative : this.getAlternatives()) {
									ResultData alternativeData = alternativesData.addChild("Alternative");
									alternative.getRoiName().writeTo(alternativeData);
									alternativeData.setAttribute("displayPosition", alternative.getDisplayPosition());
								}
							}

							public RoiName getChosen() {
								return this.chosen.get();
							}

							/**
							 * Null clears the choice. Any other value must equal an existing
							 * alternative's ROI name.
							 */
							public void setChosen(RoiName chosen) {
								if (chosen != null) {
									if (this.getAlternative(chosen) == null) {
										throw new IllegalArgumentException("Refusing to set chosen alternative to non-existent roi name " + chosen.toString());
									}
								}
								this.chosen.set(chosen);
							}

							public ReadOnlyObjectProperty<RoiName> chosenProperty() {
								return this.chosen.getReadOnlyProperty();
							}

							public Integer getVisibleParts() {
								return this.visibleParts.get();
							}

							/**
							 * Null means not recorded. Zero or negative values are rejected.
							 */
							public void setVisibleParts(Integer visibleParts) {
								if (visibleParts != null) {
									if (visibleParts <= 0) {
										throw new IllegalArgumentException("Refusing to set visible parts to zero or lower: " + visibleParts);
									}
								}
								this.visibleParts.set(visibleParts);
							}

							public ReadOnlyObjectProperty<Integer> visiblePartsProperty() {
								return this.visibleParts.getReadOnlyProperty();
							}
							
							/**
							 * Matches by RoiName equality, that is type and id. A null argument
							 * returns null.
							 */
							public Alternative getAlternative(RoiName roiName) {
								if (roiName != null) {
									for (Alternative alternative : this.getAlternatives()) {
										if (roiName.equals(alternative.getRoiName())) {
											return alternative;
										}
									}
								}
								return null;
							}
							
							public Alternative getAlternative(String displayPosition) {
								if (displayPosition != null) {
									for (Alternative alternative : this.getAlternatives()) {
										if (displayPosition.equals(alternative.getDisplayPosition())) {
											return alternative;
										}
									}
								}
								return null;
							}

							public ObservableList<Alternative> getAlternatives() {
								return this.alternatives.getReadOnlyProperty().get();
							}

							public ReadOnlyListProperty<Alternative> alternativesProperty() {
								return this.alternatives.getReadOnlyProperty();
							}
							
							/**
							 * Both the ROI name and the display position must be unique within
							 * this choice. A null for either skips its duplicate check, because
							 * the lookups return null for null.
							 */
							public Alternative createAlternative(RoiName roiName, String displayPosition) {
								if (this.getAlternative(roiName) != null) {
									throw new IllegalArgumentException("Refusing to create alternative with duplicate roi name " + roiName.toString());
								}
								if (this.getAlternative(displayPosition) != null) {
									throw new IllegalArgumentException("Refusing to create alternative with duplicate display position " + displayPosition);
								}
								Alternative alternative = new Alternative(roiName, displayPosition);
								// Adding fires the alternatives listener, which recomputes signal
								// and saves.
								this.alternatives.add(alternative);
								return alternative;
							}

							/**
							 * Pairs an ROI name with the display position where it was shown. Both
							 * are fixed at creation.
							 */
							public class Alternative {
								
								private final ReadOnlyObjectWrapper<RoiName> roiName;
								private final ReadOnlyStringWrapper displayPosition;
								
								protected Alternative(RoiName roiName, String displayPosition) {
									this.roiName = new ReadOnlyObjectWrapper<>(roiName);
									this.displayPosition = new ReadOnlyStringWrapper(displayPosition);
									this.roiName.addListener((ChangeListener<RoiName>) (obsValue, oldValue, newValue) -> {
										writeStatus();
									});
									this.displayPosition.addListener((ChangeListener<String>) (obsValue, oldValue, newValue) -> {
										writeStatus();
									});
								}
								
								public ChoiceAFC getChoice() {
									return ChoiceAFC.this;
								}
								
								public RoiName getRoiName() {
									return this.roiName.get();
								}

								public ReadOnlyObjectProperty<RoiName> roiNameProperty() {
									return this.roiName.getReadOnlyProperty();
								}

								public String getDisplayPosition() {
									return this.displayPosition.get();
								}

								public ReadOnlyStringProperty displayPositionProperty() {
									return this.displayPosition.getReadOnlyProperty();
								}
							}
						}
						
						/**
						 * Free reporting of the visible parts of a phantom. The result is the part
						 * ids joined by ", ", for example "A1, B2", or "<nichts sichtbar>" when
						 * the list is empty.
						 */
						public class ChoiceTORMAM extends Choice {
							
							private final ListProperty<String> visibleParts;
							
							protected ChoiceTORMAM(int number) {
								super(number);
								this.visibleParts = new SimpleListProperty<>(FXCollections.observableArrayList());
								this.signal.addListener((ChangeListener<RoiName>) (obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								this.visibleParts.addListener((ChangeListener<List<String>>) (obsValue, oldValue, newValue) -> {
									updateResultProperty();
									writeStatus();
								});
								// Computes the result once, so a new choice shows the empty-list
								// text before any change event.
								updateResultProperty();
							}
							
							private void updateResultProperty() {
								List<String> visibleParts = this.getVisibleParts();
								if (!visibleParts.isEmpty()) {
									this.result.set(String.join(", ", visibleParts));
								} else {
									this.result.set("<nichts sichtbar>");
								}
							}
							
							@Override
							public void importDataFrom(ResultData choiceData) throws ResultDataException {
								// signal is optional, but the VisibleParts node is required. Each
								// Part id is appended to the current list without clearing it
								// first.
								this.setSignal(RoiName.readFromOrNull(choiceData, "signal"));
								ResultData visiblePartsData = choiceData.getChild("VisibleParts");
								for (ResultData visiblePartData : visiblePartsData.getChildren("Part")) {
									String visiblePart = visiblePartData.getAttributeString("id", ID_RE);
									this.getVisibleParts().add(visiblePart);
								}
							}
							
							@Override
							public void addDataTo(ResultData choiceData) throws ResultDataException {
								RoiName signal = this.getSignal();
								if (signal != null) {
									signal.writeTo(choiceData, "signal");
								}
								// The VisibleParts node is always written, even when empty,
								// because importDataFrom requires it.
								ResultData visiblePartsData = choiceData.addChild("VisibleParts");
								for (String visiblePart : this.getVisibleParts()) {
									visiblePartsData.addChild("Part").setAttribute("id", visiblePart);
								}
							}
							
							public void setSignal(RoiName signal) {
								this.signal.set(signal);
							}
							
							public ObservableList<String> getVisibleParts() {
								return this.visibleParts.get();
							}

							public void setVisibleParts(ObservableList<String> visibleParts) {
								this.visibleParts.set(visibleParts);
							}

							public ListProperty<String> visiblePartsProperty() {
								return this.visibleParts;
							}
						}
						
						/**
						 * CDMAM 3.4 choice. Choice 0 owns a partial scheme that the other CDMAM
						 * choices of the readout share. From scheme, phantom part and signal it
						 * picks a scheme field and binds that field's discovery status to this
						 * choice's answer.
						 */
						public class ChoiceCDMAM34 extends Choice {
							
							private final ObjectProperty<Cdmam34PartialScheme.PartDef> phantomPart;
							private final IntegerProperty rotation;
							private final ObjectProperty<FieldOrientation> chosen;
							/**
							 * Settable only on choice 0. Other choices bind to choice 0's scheme.
							 */
							private final ReadOnlyObjectWrapper<Cdmam34PartialScheme> scheme;
							/**
							 * Derived field, recomputed by the binding below.
							 */
							private final ReadOnlyObjectWrapper<Part.Field> schemeField;
							
							protected ChoiceCDMAM34(int number) {
								super(number);
								this.phantomPart = new SimpleObjectProperty<>();
								this.rotation = new SimpleIntegerProperty();
								this.chosen = new SimpleObjectProperty<>();
								this.scheme = new ReadOnlyObjectWrapper<>();
								this.schemeField = new ReadOnlyObjectWrapper<>();
								this.signal.addListener((ChangeListener<RoiName>) (obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								this.phantomPart.addListener((ChangeListener<Cdmam34PartialScheme.PartDef>) (obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								this.rotation.addListener((obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								this.chosen.addListener((ChangeListener<Cdmam34PartialScheme.FieldOrientation>) (obsValue, oldValue, newValue) -> {
									writeStatus();
								});
								// Choice 0 may be created after later choices, as happens when
								// saved choices arrive out of order. It then binds every unbound
								// CDMAM choice numbered above 0 to its own scheme. A later choice
								// created after choice 0 binds to it right away. Without a choice
								// 0 the scheme stays null.
								if (number == 0) {
									for (Choice choice : getChoices()) {
										if (choice.getNumber() > 0) {
											if (choice instanceof ChoiceCDMAM34) {
												ChoiceCDMAM34 cdmamChoice = (ChoiceCDMAM34) choice;
												if (!cdmamChoice.scheme.isBound()) {
													cdmamChoice.scheme.bind(this.scheme);
												}
											}
										}
									}
								} else {
									Choice initialChoice = getChoice(0);
									if (initialChoice instanceof ChoiceCDMAM34) {
										this.scheme.bind(((ChoiceCDMAM34) initialChoice).scheme);
									}
								}
								// Recomputed whenever scheme, phantom part or signal changes. It
								// is null unless all three are set, the signal id parses into
								// diameter and thickness, and the scheme has the part.
								this.schemeField.bind(new ObjectBinding<Part.Field>() {
									{
										bind(ChoiceCDMAM34.this.scheme, ChoiceCDMAM34.this.phantomPart, ChoiceCDMAM34.this.signal);
									}
									@Override
									protected Part.Field computeValue() {
										Cdmam34PartialScheme scheme = ChoiceCDMAM34.this.getScheme();
										Cdmam34PartialScheme.PartDef partDef = ChoiceCDMAM34.this.getPhantomPart();
										String diameter = ChoiceCDMAM34.this.getDiameter();
										String thickness = ChoiceCDMAM34.this.getThickness();
										if (scheme != null && partDef != null && diameter != null && thickness != null) {
											Cdmam34PartialScheme.Part part = scheme.getPart(partDef);
											if (part != null) {
												return part.getField(diameter, thickness);
											}
										}
										return null;
									}
								});
								// Moving to a new field releases the old field's discovery status,
								// so the old field is no longer driven by this choice. The result
								// is unbound before it is bound again to the new field.
								this.schemeField.addListener((ChangeListener<Part.Field>) (obsValue, oldValue, newValue) -> {
									if (oldValue != null) {
										oldValue.discoveryStatusProperty().unbind();
									}
									this.result.unbind();
									if (newValue != null) {
										newValue.discoveryStatusProperty().bind(new ObjectBinding<DiscoveryStatus>() {
											{
												// Depends on rotation, chosen, the readout's
												// completed flag and the duration, so any of them
												// recomputes the field's status.
												bind(ChoiceCDMAM34.this.rotation, ChoiceCDMAM34.this.chosen, completedProperty(), ChoiceCDMAM34.this.durationProperty());
											}
											@Override
											protected DiscoveryStatus computeValue() {
												// UNREAD applies only while the readout is
												// incomplete and no time has been recorded.
												// Otherwise a missing answer gives UNDETECTABLE, and
												// an answer gives HIT when it equals the field's
												// orientation rotated by the rotation, MISS when
												// not.
												if (!isCompleted() && ChoiceCDMAM34.this.getDuration() <= 0) {
													return DiscoveryStatus.UNREAD;
												} else {
													FieldOrientation orientation = newValue.getOrientation();
													FieldOrientation chosen = ChoiceCDMAM34.this.getChosen();
													int rotation = ChoiceCDMAM34.this.getRotation();
													if (chosen != null) {
														if (orientation.rotate(rotation) == chosen) {
															return DiscoveryStatus.HIT;
														} else {
															return DiscoveryStatus.MISS;
														}
													} else {
														return DiscoveryStatus.UNDETECTABLE;
													}
												}
											}
										});
										// The result reads as discovery status, "/", visibility
										// status of the current field.
										this.result.bind(Bindings.concat(
												newValue.discoveryStatusProperty(), "/", newValue.visibilityStatusProperty()));
									}
								});
							}
							
							@Override
							public void importDataFrom(ResultData choiceData) throws ResultDataException {
								// Choice 0 starts a fresh scheme on import, and the choices bound
								// to it see the new scheme.
								if (this.getNumber() == 0) {
									this.setScheme(new Cdmam34PartialScheme());
								}
								this.setSignal(RoiName.readFromOrNull(choiceData, "signal"));
								// part must be "D" followed by three digits, and the matched name
								// is then looked up with valueOf on PartDef.
								this.setPhantomPart(Cdmam34PartialScheme.PartDef.valueOf(choiceData.getAttributeString("part", "^D[0-9]{3}$")));
								// Rotation is read within 0 to 270. chosen, when present, is a
								// single letter N, S, E or W mapped by valueOf, and when absent it
								// is cleared to null.
								this.setRotation(choiceData.getAttributeInteger("rotation", 0, 270));
								if (choiceData.hasAttribute("chosen")) {
									this.setChosen(Cdmam34PartialScheme.FieldOrientation.valueOf(choiceData.getAttributeString("chosen", "^[NSEW]$")));
								} else {
									this.setChosen(null);
								}
							}

							@Override
							public void addDataTo(ResultData choiceData) throws ResultDataException {
								RoiName signal = this.getSignal();
								if (signal != null) {
									signal.writeTo(choiceData, "signal");
								}
								Cdmam34PartialScheme.PartDef partDef = this.getPhantomPart();
								if (partDef != null) {
									choiceData.setAttribute("part", partDef.name());
								}
								choiceData.setAttribute("rotation", this.getRotation());
								FieldOrientation chosen = this.getChosen();
								if (chosen != null) {
									choiceData.setAttribute("chosen", chosen.name());
								}
								// Choice 0 also writes a Summary node two levels up.
								// Image.buildStatusData nests choice nodes under Choices under
								// Readout, so that node is the readout's. getScheme() is
								// dereferenced, so choice 0 needs a scheme at save time.
								if (this.getNumber() == 0) {
									ResultData readoutData = choiceData.getParent().getParent();
									ResultData summaryData = readoutData.addChild("Summary");
									for (Part part : this.getScheme().getParts()) {
										Part.Field firstField = part.getFirstField();
										if (firstField != null) {
											// One ThresholdThickness node per part that has a
											// first field. thickness is written only when the part
											// has a threshold field.
											ResultData partData = summaryData.addChild("ThresholdThickness");
											partData.setAttribute("diameter", firstField.getDiameter());
											Part.Field threshold = part.getThresholdField();
											if (threshold != null) {
												partData.setAttribute("thickness", threshold.getThickness());
											}
										}
									}
								}
							}

							public void setSignal(RoiName signal) {
								this.signal.set(signal);
							}

							/**
							 * The signal id must be numbers with dots on both sides of one slash.
							 * An id of "0.10/0.05" gives diameter "0.10" and thickness "0.05",
							 * while any other shape gives null.
							 */
							public String getDiameter() {
								RoiName roi = this.getSignal();
								if (roi != null) {
									String id = roi.getId();
									if (id != null) {
										if (id.matches("^[0-9.]+/[0-9.]+$")) {
											return id.split("/", 2)[0];
										}
									}
								}
								return null;
							}
							
							public String getThickness() {
								RoiName roi = this.getSignal();
								if (roi != null) {
									String id = roi.getId();
									if (id != null) {
										if (id.matches("^[0-9.]+/[0-9.]+$")) {
											return id.split("/", 2)[1];
										}
									}
								}
								return null;
							}
							
							public Cdmam34PartialScheme.PartDef getPhantomPart() {
								return this.phantomPart.get();
							}

							public void setPhantomPart(Cdmam34PartialScheme.PartDef phantomPart) {
								this.phantomPart.set(phantomPart);
							}

							public ObjectProperty<Cdmam34PartialScheme.PartDef> phantomPartProperty() {
								return this.phantomPart;
							}

							public int getRotation() {
								return this.rotation.get();
							}

							public void setRotation(int rotation) {
								this.rotation.set(rotation);
							}

							public IntegerProperty rotationProperty() {
								return this.rotation;
							}

							public FieldOrientation getChosen() {
								return this.chosen.get();
							}

							public void setChosen(FieldOrientation chosen) {
								this.chosen.set(chosen);
							}

							public ObjectProperty<FieldOrientation> chosenProperty() {
								return this.chosen;
							}

							public Cdmam34PartialScheme getScheme() {
								return this.scheme.get();
							}

							/**
							 * Throws for every choice except number 0. The other choices' scheme
							 * properties are bound and get their value from choice 0.
							 */
							public void setScheme(Cdmam34PartialScheme scheme) {
								if (this.getNumber() != 0) {
									throw new IllegalStateException("refusing to set phantom scheme for non-initial choice (number " + this.getNumber() + ")");
								}
								this.scheme.set(scheme);
							}

							public ReadOnlyObjectProperty<Cdmam34PartialScheme> schemeProperty() {
								return this.scheme.getReadOnlyProperty();
							}

							public Part.Field getSchemeField() {
								return this.schemeField.get();
							}

							public ReadOnlyObjectProperty<Part.Field> schemeFieldProperty() {
								return this.schemeField.getReadOnlyProperty();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Value object naming an ROI by type and id, with name derived as type_id. It serves as the
	 * key in an image's ROI map and as the identity of alternatives, so equality and hash cover
	 * only type and id.
	 */
	public static class RoiName {
		
		/**
		 * Same pattern as the image's ID_RE: 1 to 20 letters, digits or . / _.
		 */
		private final static String ID_RE = "^[A-Za-z0-9./_]{1,20}$";
		
		private final ReadOnlyStringWrapper type;
		private final ReadOnlyStringWrapper id;
		private final ReadOnlyStringWrapper name;
		
		public RoiName(String type, String id) {
			this.type = new ReadOnlyStringWrapper(type);
			this.id = new ReadOnlyStringWrapper(id);
			this.name = new ReadOnlyStringWrapper();
			// For type "sig" and id "A3", name is "sig_A3". Neither part changes after
			// construction, so name stays fixed as well.
			this.name.bind(Bindings.concat(this.type, "_", this.id));
		}
		
		public static RoiName of(String type, String id) {
			return new RoiName(type, id);
		}
		
		/**
		 * Both prefix.type and prefix.id must be present to get a name. If either is missing, the
		 * result is null instead of an exception.
		 */
		public static RoiName readFromOrNull(ResultData resultData, String prefix) throws ResultDataException {
			if (exists(resultData, prefix)) {
				return readFrom(resultData, prefix);
			}
			return null;
		}
		
		public static RoiName readFromOrNull(ResultData resultData) throws ResultDataException {
			return readFromOrNull(resultData, "roi");
		}
		
		/**
		 * With prefix "chosen" the attributes read are "chosen.type" and "chosen.id". The
		 * one-argument overloads use the prefix "roi".
		 */
		public static RoiName readFrom(ResultData resultData, String prefix) throws ResultDataException {
			String type = resultData.getAttributeString(prefix + ".type", ID_RE);
			String id = resultData.getAttributeString(prefix + ".id", ID_RE);
			return RoiName.of(type, id);
		}
		
		public static RoiName readFrom(ResultData resultData) throws ResultDataException {
			return readFrom(resultData, "roi");
		}
		
		public static boolean exists(ResultData resultData, String prefix) {
			return resultData.hasAttribute(prefix + ".type") && resultData.hasAttribute(prefix + ".id");
		}
		
		public static boolean exists(ResultData resultData) {
			return exists(resultData, "roi");
		}
		
		/**
		 * One RoiName per id, all sharing the type, in argument order.
		 */
		public static List<RoiName> listOf(String type, String... ids) {
			List<RoiName> roiNames = new ArrayList<>();
			for (String id : ids) {
				roiNames.add(of(type, id));
			}
			return roiNames;
		}

		public String getType() {
			return this.type.get();
		}

		public ReadOnlyStringProperty typeProperty() {
			return this.type.getReadOnlyProperty();
		}

		public String getId() {
			return this.id.get();
		}

		public ReadOnlyStringProperty idProperty() {
			return this.id.getReadOnlyProperty();
		}
		
		public String getName() {
			return this.name.get();
		}

		public ReadOnlyStringProperty nameProperty() {
			return this.name.getReadOnlyProperty();
		}

		/**
		 * Writes the same two prefixed attributes that readFrom reads.
		 */
		public void writeTo(ResultData resultData, String prefix) throws ResultDataException {
			resultData.setAttribute(prefix + ".type", this.getType());
			resultData.setAttribute(prefix + ".id", this.getId());
		}
		
		public void writeTo(ResultData resultData) throws ResultDataException {
			writeTo(resultData, "roi");
		}

		@Override
		public String toString() {
			return this.getName();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Requires the exact same class, so an instance of a subclass never equals a plain
			// RoiName.
			if (!obj.getClass().equals(this.getClass())) {
				return false;
			}
			RoiName that = (RoiName) obj;
			return Objects.equals(this.getType(), that.getType())
					&& Objects.equals(this.getId(), that.getId());
		}

		@Override
		public int hashCode() {
			int hash = 5;
			// Objects.hash of one value is 31 plus its hash, or 31 for null. Two null parts give
			// 67 * 5 + 31 + 31 = 397. The hash uses the same two fields as equals, so equal names
			// hash alike.
			hash = 67 * hash + Objects.hash(this.getType()) + Objects.hash(this.getId());
			return hash;
		}
	}
	
}
