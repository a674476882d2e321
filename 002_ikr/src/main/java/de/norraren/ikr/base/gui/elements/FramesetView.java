/*
 * A JavaFX view that shows one frame at a time from an observable list of images, scaled inside a
 * scroll pane without scroll bars, with overlay nodes for that frame drawn on top. Changes to the
 * frameset, the target frame index or the overlays call updateGui. updateGui clamps the index,
 * sets currentImage, rebuilds the overlay nodes and writes frameIndex. The shown scale is
 * targetScale raised to a floor taken from optimumScale, and optimumScale is recomputed after
 * layout changes. When the frameset is a CachedImage, a background Preloader warms frames around
 * the shown one, and CacheManager turns the cache on and off as the hosting window shows and
 * hides.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.gui.image.CachedImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ListBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * T is the frame type; currentImage and frameView display a single T, while the frameset holds
 * them all.
 */
public class FramesetView<T extends Image> extends BorderPane {
	private static final Logger LOG = Logger.getLogger(FramesetView.class.getName());
	
	/**
	 * A replaced list and any change inside the current list both reach updateGui through the
	 * listener registered in initPropertiesAndListeners.
	 */
	private final ListProperty<T> frameset = new SimpleListProperty<>();
	/**
	 * Written only by updateGui and bound to frameView's image, so the view shows whatever
	 * updateGui last chose.
	 */
	private final ReadOnlyObjectWrapper<T> currentImage = new ReadOnlyObjectWrapper<>();
	/**
	 * The index actually on screen, as opposed to the requested targetFrameIndex; updateGui sets
	 * it as its last step.
	 */
	private final ReadOnlyIntegerWrapper frameIndex = new ReadOnlyIntegerWrapper();
	/**
	 * May be set directly through targetFrameIndexProperty without clamping, so updateGui clamps
	 * it again before use.
	 */
	private final IntegerProperty targetFrameIndex = new SimpleIntegerProperty(0);
	/**
	 * Bound to size minus one, so an empty or null frameset gives -1.
	 */
	private final ReadOnlyIntegerWrapper maximumFrameIndex = new ReadOnlyIntegerWrapper();
	/**
	 * Equals max(targetScale, minimumScale): with minimumScale 0.4, a target of 0.2 still shows at
	 * 0.4.
	 */
	private final ReadOnlyDoubleWrapper scale = new ReadOnlyDoubleWrapper();
	private final ReadOnlyDoubleWrapper inverseScale = new ReadOnlyDoubleWrapper();
	private final DoubleProperty targetScale = new SimpleDoubleProperty(1);
	/**
	 * Equals min(optimumScale, 1): an optimum of 2.5 gives a floor of 1, so small images can still
	 * be shown at their natural size.
	 */
	private final ReadOnlyDoubleWrapper minimumScale = new ReadOnlyDoubleWrapper();
	private final ReadOnlyDoubleWrapper optimumScale = new ReadOnlyDoubleWrapper();
	private final BooleanProperty autoScaleUp = new SimpleBooleanProperty(true);
	private final BooleanProperty autoScaleDown = new SimpleBooleanProperty(false);
	private final ObservableList<FrameOverlay> overlays = FXCollections.observableArrayList();
	private final ObservableList<ObservableList<? extends FrameOverlay>> includedOverlays = FXCollections.observableArrayList();
	/**
	 * Must be declared after overlays and includedOverlays, because the initializer block in
	 * aggregateOverlays reads both fields; declared earlier, they would still be null.
	 */
	private final ObservableList<FrameOverlay> allOverlays = aggregateOverlays();
	private final BooleanProperty inverseScaleRoiStroke = new SimpleBooleanProperty(true);
	private final BooleanProperty overlaysVisible = new SimpleBooleanProperty(true);
	private final ObjectProperty<FramesetViewInputHandler> inputHandler = new SimpleObjectProperty<>();
	private final ObjectProperty<InteractiveShapeRoi<?, ?, ?, ?>> selectedRoi = new SimpleObjectProperty<>();
	private final ReadOnlyStringWrapper selectedRoiStats = new ReadOnlyStringWrapper();
	private final ObjectProperty<Function<InteractiveShapeRoi<?, ?, ?, ?>, ObservableStringValue>> roiStatsGenerator = new SimpleObjectProperty<>();
	/**
	 * NaN means the pointer is outside scalePane; otherwise the value is in scalePane's local,
	 * unscaled coordinates.
	 */
	private final ReadOnlyDoubleWrapper mousePositionX = new ReadOnlyDoubleWrapper(Double.NaN);
	private final ReadOnlyDoubleWrapper mousePositionY = new ReadOnlyDoubleWrapper(Double.NaN);
	private final ReadOnlyObjectWrapper<Bounds> viewportBounds = new ReadOnlyObjectWrapper<>();
	private final ScrollPane scrollPane = new ScrollPane();
	private final Group contentGroup = new Group();
	private final Pane scalePane = new Pane();
	private final ImageView frameView = new ImageView();
	/**
	 * A counter rather than a flag, so calls to runWithPausedGuiUpdate can nest and updateGui
	 * stays suppressed until the outermost one ends.
	 */
	private final AtomicInteger pauseUpdateGui = new AtomicInteger(0);
	private final CacheManager cacheManager = new CacheManager();
	/**
	 * Shared by every Preloader, so a newly started one waits until a cancelled one leaves its
	 * synchronized block; at most one preloads at a time.
	 */
	private final Object preloaderLock = new Object();
	/**
	 * Read and replaced only inside the synchronized start and stop methods.
	 */
	private Preloader preloader;
	
	/**
	 * The node tree is built before the listeners, because several bindings reference scalePane,
	 * scrollPane and frameView. The final two calls set the initial scale floor and the first
	 * frame state; with no frameset the index clamps to 0 and the image stays null.
	 */
	public FramesetView() {
		// layout
		initContentAndLayout();
		
		// properties and listeners
		initPropertiesAndListeners();
		
		// finish
		updateOptimumScale();
		updateGui();
	}
	
	public static Background createColorBackground(Color backgroundColor) {
		return new Background(new BackgroundFill(backgroundColor, CornerRadii.EMPTY, Insets.EMPTY));
	}
	
	/**
	 * A ListBinding whose value is the concatenation of its source lists in the order they were
	 * added: overlays first, then each included list. Every recomputation returns a new
	 * unmodifiable list, so listeners see a wholesale replacement; this is why the listener on
	 * allOverlays nets out the change with ListChangeFilter.
	 */
	private ObservableList<FrameOverlay> aggregateOverlays() {
		return new ListBinding<FrameOverlay>() {
			// Holds the source lists both for computeValue and for getDependencies, since
			// ListBinding does not expose the observables passed to bind.
			private final ObservableList<ObservableList<? extends FrameOverlay>> dependencies = FXCollections.observableArrayList();
			{
				depend(overlays);
				includedOverlays.addListener(this::includedOverlaysChangeListener);
			}

			@Override
			protected ObservableList<FrameOverlay> computeValue() {
				ObservableList<FrameOverlay> aggregate = FXCollections.observableArrayList();
				for (ObservableList<? extends FrameOverlay> dependency : dependencies) {
					aggregate.addAll(dependency);
				}
				// Wrapping the new list keeps callers from editing the aggregate directly; edits
				// must go through clear or removeAll below.
				return FXCollections.unmodifiableObservableList(aggregate);
			}
			
			@Override
			public ObservableList<? extends Observable> getDependencies() {
				return FXCollections.unmodifiableObservableList(dependencies);
			}
			
			// Clears the source lists instead of the computed value. Each cleared source
			// invalidates the binding through bind, and the next read recomputes an empty
			// aggregate.
			@Override
			public void clear() throws UnsupportedOperationException {
				for (ObservableList<? extends FrameOverlay> dependency : dependencies) {
					if (!dependency.isEmpty()) {
						dependency.clear();
					}
				}
			}
			
			@Override
			public boolean removeAll(Collection<?> elements) throws UnsupportedOperationException {
				boolean changed = false;
				for (Object element : elements) {
					if (element instanceof FrameOverlay) {
						FrameOverlay overlay = (FrameOverlay) element;
						for (ObservableList<? extends FrameOverlay> dependency : dependencies) {
							if (dependency.contains(overlay)) {
								if (dependency.removeAll(Arrays.asList(overlay))) {
									changed = true;
								}
							}
						}
					}
				}
				return changed;
			}
			
			@Override
			public boolean removeAll(FrameOverlay... elements) throws UnsupportedOperationException {
				return removeAll(Arrays.asList(elements));
			}
			
			// Only the net added and removed lists matter, so a pure reordering of
			// includedOverlays causes no rebinding and no recomputation. Removals are processed
			// before additions.
			private void includedOverlaysChangeListener(ListChangeListener.Change<? extends ObservableList<? extends FrameOverlay>> change) {
				ListChangeFilter<ObservableList<? extends FrameOverlay>> filter = new ListChangeFilter<>(change);
				if (!filter.getAdded().isEmpty() || !filter.getRemoved().isEmpty()) {
					for (ObservableList<? extends FrameOverlay> dependency : filter.getRemoved()) {
						undepend(dependency);
					}
					for (ObservableList<? extends FrameOverlay> dependency : filter.getAdded()) {
						depend(dependency);
					}
					invalidate();
				}
			}
			
			// bind makes the binding invalidate whenever the list changes, and adding the list to
			// dependencies makes computeValue include its elements.
			private void depend(ObservableList<? extends FrameOverlay> dependency) {
				bind(dependency);
				dependencies.add(dependency);
			}
			
			private void undepend(ObservableList<? extends FrameOverlay> dependency) {
				unbind(dependency);
				dependencies.remove(dependency);
			}
		};
	}
	
	/**
	 * The node tree is BorderPane center, then ScrollPane, then Group, then scalePane, which holds
	 * frameView and the overlay nodes. A Group's bounds include its children's transforms, so the
	 * scrollable content grows and shrinks with scalePane's scale.
	 */
	private void initContentAndLayout() {
		setCenter(scrollPane);
		scrollPane.setContent(contentGroup);
		
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the scroll pane does not stretch to fill
		// the BorderPane. updateOptimumScale counts the space left over as room the viewport could
		// use.
		scrollPane.setMaxWidth(Double.NEGATIVE_INFINITY);
		scrollPane.setMaxHeight(Double.NEGATIVE_INFINITY);
		// Without scroll bars, scrolling comes from panning, enabled by the input handler, and
		// from the scroll values set in setTargetScale.
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
		
		contentGroup.getChildren().add(scalePane);
		// frameView must stay child 0, because updateGui removes every child from index 1 onward
		// when it rebuilds the overlays.
		scalePane.getChildren().add(frameView);
		// Scaling is applied to scalePane around its own center, so image and overlays scale
		// together while their local coordinates stay in image pixels.
		scalePane.scaleXProperty().bind(scale);
		scalePane.scaleYProperty().bind(scale);
		frameView.imageProperty().bind(currentImage);
	}
	
	private void initPropertiesAndListeners() {
		frameset.addListener((ListChangeListener.Change<? extends T> change) -> updateGui());
		
		frameIndex.addListener(new PropertySync<>(targetFrameIndex));
		targetFrameIndex.addListener((ObservableValue<? extends Number> obsVal, Number oldVal, Number newVal) -> updateGui());
		maximumFrameIndex.addListener((ObservableValue<? extends Number> obsVal, Number oldVal, Number newVal) -> updateGui());
		// Empty list: size 0 gives a maximum of -1.
		maximumFrameIndex.bind(Bindings.subtract(Bindings.size(frameset), 1));
		
		scale.addListener(new PropertySync<>(targetScale));
		scale.bind(Bindings.max(targetScale, minimumScale));
		inverseScale.bind(Bindings.divide(1, scale));
		minimumScale.bind(Bindings.min(optimumScale, 1));
		// Follows the optimum only when it moves past the current scale in the enabled direction.
		// Example with autoScaleUp: an optimum rising from 0.5 to 0.8 while the scale is 0.5 sets
		// the target to 0.8. If the user has zoomed to 2, the rise to 0.8 changes nothing.
		optimumScale.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			double oldOptimumScale = oldValue.doubleValue();
			double newOptimumScale = newValue.doubleValue();
			double currentScale = getScale();
			if ((isAutoScaleUp() && newOptimumScale > oldOptimumScale && newOptimumScale > currentScale) ||
					(isAutoScaleDown() && newOptimumScale < oldOptimumScale && newOptimumScale < currentScale)) {
				setTargetScale(newOptimumScale);
			}
		});
		// The change is first reduced to its net difference. Newly added ROIs get a stroke factor
		// of 1/scale (0.5 at scale 2) when inverse scaling is on. Removed overlays lose any
		// selection and stroke binding, and updateGui then redraws the overlay nodes.
		allOverlays.addListener((ListChangeListener.Change<? extends FrameOverlay> change) -> {
			ListChangeFilter<FrameOverlay> filter = new ListChangeFilter<>(change);
			if (isInverseScaleRoiStroke()) {
				for (FrameOverlay overlay : filter.getAdded()) {
					if (overlay instanceof ShapeRoi) {
						ShapeRoi<?, ?, ?> roi = (ShapeRoi<?, ?, ?>) overlay;
						// Unbinding first lets a ROI that is already bound elsewhere be rebound
						// without an exception.
						roi.strokeScalingFactorProperty().unbind();
						roi.strokeScalingFactorProperty().bind(inverseScale);
					}
				}
			}
			for (FrameOverlay overlay : filter.getRemoved()) {
				if (overlay == getSelectedRoi()) {
					setSelectedRoi(null);
				}
				if (overlay instanceof ShapeRoi) {
					ShapeRoi<?, ?, ?> roi = (ShapeRoi<?, ?, ?>) overlay;
					roi.strokeScalingFactorProperty().unbind();
				}
			}
			updateGui();
		});
		// Rebinds all current ROIs; when switched off they are only unbound and keep their last
		// stroke factor.
		inverseScaleRoiStroke.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			for (FrameOverlay overlay : getAllOverlays()) {
				if (overlay instanceof ShapeRoi) {
					ShapeRoi<?, ?, ?> roi = (ShapeRoi<?, ?, ?>) overlay;
					roi.strokeScalingFactorProperty().unbind();
					if (newValue) {
						roi.strokeScalingFactorProperty().bind(inverseScale);
					}
				}
			}
		});
		overlaysVisible.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			// Hiding the overlays also drops the selection, so nothing remains selected while it
			// cannot be seen.
			if (!newValue) {
				setSelectedRoi(null);
			}
		});
		inputHandler.addListener((
				ObservableValue<? extends FramesetViewInputHandler> observable, 
				FramesetViewInputHandler oldValue, 
				FramesetViewInputHandler newValue) -> {
			// After unbind the property keeps its last value, so clearing the handler leaves
			// panning as it was.
			scrollPane.pannableProperty().unbind();
			if (newValue != null) {
				scrollPane.pannableProperty().bind(newValue.panningEnabled());
			}
		});
		// Pushes the selection state into the ROIs themselves and refreshes the stats string for
		// the new selection.
		selectedRoi.addListener((ObservableValue<? extends InteractiveShapeRoi<?, ?, ?, ?>> observable, InteractiveShapeRoi<?, ?, ?, ?> oldValue, InteractiveShapeRoi<?, ?, ?, ?> newValue) -> {
			if (oldValue != null) {
				oldValue.setSelected(false);
			}
			if (newValue != null) {
				newValue.setSelected(true);
			}
			rebindSelectedRoiStats();
		});
		roiStatsGenerator.addListener((observable, oldValue, newValue) -> rebindSelectedRoiStats());
		
		viewportBounds.bind(scrollPane.viewportBoundsProperty());
		
		// A filter runs before the handlers, so the mouse position is recorded before the input
		// handler sees the event. Its coordinates are relative to scalePane, which means image
		// pixels regardless of scale.
		scalePane.addEventFilter(MouseEvent.ANY, event -> {
			if (event.getEventType() == MouseEvent.MOUSE_MOVED ||
					event.getEventType() == MouseEvent.MOUSE_DRAGGED ||
					event.getEventType() == MouseEvent.MOUSE_ENTERED_TARGET) {
				mousePositionX.set(event.getX());
				mousePositionY.set(event.getY());
			} else if (event.getEventType() == MouseEvent.MOUSE_EXITED_TARGET) {
				mousePositionX.set(Double.NaN);
				mousePositionY.set(Double.NaN);
			}
			FramesetViewInputHandler inputHandler = getInputHandler();
			if (inputHandler != null) {
				inputHandler.filterMouseEvent(event);
			}
		});
		scalePane.addEventHandler(MouseEvent.ANY, event -> {
			FramesetViewInputHandler inputHandler = getInputHandler();
			if (inputHandler != null) {
				inputHandler.handleMouseEvent(event);
			}
		});
		scalePane.addEventFilter(ScrollEvent.ANY, event -> {
			FramesetViewInputHandler inputHandler = getInputHandler();
			if (inputHandler != null) {
				inputHandler.filterScrollEvent(event);
			}
		});
		scalePane.addEventHandler(ScrollEvent.ANY, event -> {
			FramesetViewInputHandler inputHandler = getInputHandler();
			if (inputHandler != null) {
				inputHandler.handleScrollEvent(event);
			}
		});
		
		// Any change that alters the image size, the space given to the view or the viewport
		// recomputes the optimum scale.
		currentImageProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		boundsInLocalProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		insetsProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		scrollPane.boundsInLocalProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		scrollPane.viewportBoundsProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		scalePane.boundsInLocalProperty()
				.addListener((obsVal, oldVal, newVal) -> updateOptimumScale());
		
		// Started last, after framesetProperty already has its updateGui listener.
		cacheManager.start();
	}
	
	/**
	 * Deferred with runLater so the bounds read below come from a finished layout on the FX
	 * thread. The viewport could grow by the BorderPane space the scroll pane leaves unused.
	 * Example: view 800x600 with no insets, scroll pane and viewport 400x300, image 1600x900 gives
	 * 800/1600 = 0.5 and 600/900 ≈ 0.67, so 0.5. Without an image the optimum is 1.
	 */
	private void updateOptimumScale() {
		Platform.runLater(() -> {
			double optScale = 1;
			if (getCurrentImage() != null) {
				// available space
				Bounds allocatedSpace = getBoundsInLocal();
				Bounds usedSpace = scrollPane.getBoundsInLocal();
				Insets insets = getInsets();
				double unusedWidth = allocatedSpace.getWidth() -
						usedSpace.getWidth() -
						insets.getLeft() -
						insets.getRight();
				double unusedHeight = allocatedSpace.getHeight() -
						usedSpace.getHeight() -
						insets.getTop() -
						insets.getBottom();
				Bounds viewportSize = scrollPane.getViewportBounds();
				double optViewportWidth = viewportSize.getWidth() + unusedWidth;
				double optViewportHeight = viewportSize.getHeight() + unusedHeight;
				
				// require whole image fitting in space
				Bounds imageSize = scalePane.getBoundsInLocal();
				double optScaleForWidth = optViewportWidth / imageSize.getWidth();
				double optScaleForHeight = optViewportHeight / imageSize.getHeight();
				optScale = Math.min(optScaleForWidth, optScaleForHeight);
			}
			optimumScale.set(optScale);
		});
	}
	
	/**
	 * Synchronized, and it returns at once while a pause is active. Example of the clamp: a target
	 * of 7 with a maximum of 4 shows frame 4. An empty list clamps to index 0, which fails the
	 * size check, so the frame stays null and no overlays are added. Failures are logged and then
	 * rethrown to the caller.
	 */
	private synchronized void updateGui() {
		try {
			if (pauseUpdateGui.get() > 0) {
				return;
			}

			int index = Math.max(Math.min(getTargetFrameIndex(), getMaximumFrameIndex()), 0);
			T frame = null;
			if (index < frameset.size()) {
				try {
					// A frame that cannot be fetched is logged and treated as missing, so the view
					// goes blank instead of failing.
					frame = frameset.get(index);
					if (frame != null) {
						// Each frame change restarts preloading around the new index.
						startPreloader(index);
					}
				} catch (RuntimeException ex) {
					LOG.log(Level.WARNING, "Error while fetching image frame " + index, ex);
				}
			}
			currentImage.set(frame);
			// Removes the previous frame's overlay nodes, keeping frameView at index 0.
			while (scalePane.getChildren().size() > 1) {
				scalePane.getChildren().remove(1);
			}
			if (frame != null) {
				for (FrameOverlay overlay : getAllOverlays()) {
					if (overlay != null) {
						// Each overlay supplies its node for the given frame; a null node means
						// nothing to draw on this frame.
						Node overlayNode = overlay.getNode(index);
						if (overlayNode != null) {
							if (overlay instanceof ShapeRoi) {
								ShapeRoi<?, ?, ?> roi = (ShapeRoi<?, ?, ?>) overlay;
								// A ROI node is visible only while overlays are shown and that ROI
								// is not hidden.
								overlayNode.visibleProperty().bind(overlaysVisible.and(roi.hiddenProperty().not()));
							} else {
								overlayNode.visibleProperty().bind(overlaysVisible);
							}
							scalePane.getChildren().add(overlayNode);
						}
					}
				}
			}
			// Written last, so listeners on frameIndex already see the new image and overlays.
			frameIndex.set(index);
		} catch (RuntimeException | Error ex) {
			LOG.log(Level.WARNING, "FramesetView.updateGui() failed", ex);
			throw ex;
		}
	}
	
	/**
	 * cancel only flags the task; the running thread stops at its next isCancelled check.
	 */
	private synchronized void stopPreloader() {
		if (preloader != null) {
			preloader.cancel();
			preloader = null;
		}
	}
	
	/**
	 * A fresh thread is started on every call; preloaderLock makes it wait for any earlier
	 * preloader to finish or leave its loop.
	 */
	private synchronized void startPreloader(int baseIndex) {
		stopPreloader();
		
		// start new preloader if required
		ObservableList<T> image = getFrameset();
		// Only a frameset list that is itself a CachedImage with caching enabled is preloaded.
		if (image instanceof CachedImage) {
			CachedImage cachedImage = (CachedImage) image;
			if (cachedImage.isCacheEnabled()) {
				preloader = new Preloader(cachedImage, baseIndex, preloaderLock);
				Thread preloaderThread = new Thread(preloader);
				preloaderThread.start();
			}
		}
	}
	
	private synchronized void startPreloader() {
		startPreloader(frameIndex.get());
	}
	
	/**
	 * Unbinds before setting, because a bound property cannot be set. A missing ROI, a missing
	 * generator, a null result or a generator exception all yield an empty string.
	 */
	private void rebindSelectedRoiStats() {
		ObservableStringValue stats = null;
		InteractiveShapeRoi<?, ?, ?, ?> roi = getSelectedRoi();
		if (roi != null) {
			Function<InteractiveShapeRoi<?, ?, ?, ?>, ObservableStringValue> generator = getRoiStatsGenerator();
			if (generator != null) {
				try {
					stats = generator.apply(roi);
				} catch (RuntimeException ex) {
					LOG.log(Level.WARNING, "failed to generate ROI stats for " + roi, ex);
				}
			}
		}
		selectedRoiStats.unbind();
		if (stats != null) {
			selectedRoiStats.bind(stats);
		} else {
			selectedRoiStats.set("");
		}
	}

	public ObservableList<T> getFrameset() {
		return frameset.get();
	}
	
	public void setFrameset(ObservableList<T> frameset) {
		this.frameset.set(frameset);
	}
	
	public ListProperty<T> framesetProperty() {
		return frameset;
	}
	
	public T getCurrentImage() {
		return currentImage.get();
	}
	
	public ReadOnlyObjectProperty<T> currentImageProperty() {
		return currentImage.getReadOnlyProperty();
	}
	
	public int getFrameIndex() {
		return frameIndex.get();
	}
	
	public ReadOnlyIntegerProperty frameIndexProperty() {
		return frameIndex.getReadOnlyProperty();
	}
	
	public int getTargetFrameIndex() {
		return targetFrameIndex.get();
	}
	
	/**
	 * Clamps into [0, maximum], and returns whether the shown index equals the unclamped request.
	 * Example with maximum 4: a request of 7 shows frame 4 and returns false, while a request of 3
	 * returns true, unless a pause has deferred updateGui.
	 */
	public boolean setTargetFrameIndex(int targetFrameIndex) {
		this.targetFrameIndex.set(Math.max(Math.min(targetFrameIndex, getMaximumFrameIndex()), 0));
		return (getFrameIndex() == targetFrameIndex);
	}
	
	/**
	 * Steps from the shown frame, not from the pending target.
	 */
	public boolean increaseFrameIndexBy(int steps) {
		return setTargetFrameIndex(getFrameIndex() + steps);
	}
	
	public IntegerProperty targetFrameIndexProperty() {
		return targetFrameIndex;
	}
	
	public int getMaximumFrameIndex() {
		return maximumFrameIndex.get();
	}
	
	public ReadOnlyIntegerProperty maximumFrameIndexProperty() {
		return maximumFrameIndex.getReadOnlyProperty();
	}
	
	public double getScale() {
		return scale.get();
	}
	
	public ReadOnlyDoubleProperty scaleProperty() {
		return scale.getReadOnlyProperty();
	}
	
	public double getInverseScale() {
		return inverseScale.get();
	}
	
	public ReadOnlyDoubleProperty inverseScaleProperty() {
		return inverseScale.getReadOnlyProperty();
	}
	
	public double getTargetScale() {
		return targetScale.get();
	}
	
	public void setTargetScale(double targetScale) {
		setTargetScale(targetScale, null);
	}
	
	/**
	 * The pivot is in scalePane coordinates and defaults to the point under the scroll pane's
	 * center. The method records the pivot's scene position, applies the scale, forces a layout so
	 * the new bounds exist, then scrolls by the pivot's shift divided by the scrollable range.
	 * Example: content 2000 wide and viewport 500 give a range of 1500, so a 300 px shift adds 0.2
	 * to hvalue. The result is clamped to [0, 1]. A target below the floor is stored as given, but
	 * the floor still applies to the shown scale.
	 */
	public void setTargetScale(double targetScale, Point2D pivot) {
		if (pivot == null) {
			Bounds bounds = scrollPane.getBoundsInLocal();
			double centerX = 0.5 * (bounds.getMinX() + bounds.getMaxX());
			double centerY = 0.5 * (bounds.getMinY() + bounds.getMaxY());
			pivot = scalePane.sceneToLocal(scrollPane.localToScene(centerX, centerY));
		}
		Point2D initialScenePivot = scalePane.localToScene(pivot);
		this.targetScale.set(targetScale);
		
		scrollPane.layout();
		Point2D shiftedScenePivot = scalePane.localToScene(pivot);
		Bounds contentBounds = contentGroup.getLayoutBounds();
		Bounds viewportBounds = scrollPane.getViewportBounds();
		double maxScrollH = contentBounds.getWidth() - viewportBounds.getWidth();
		double maxScrollV = contentBounds.getHeight() - viewportBounds.getHeight();
		double deltaH = (maxScrollH > 0) ? (shiftedScenePivot.getX() - initialScenePivot.getX()) / maxScrollH : 0;
		double deltaV = (maxScrollV > 0) ? (shiftedScenePivot.getY() - initialScenePivot.getY()) / maxScrollV : 0;
		double hValue = Math.min(Math.max(scrollPane.getHvalue() + deltaH, 0), 1);
		double vValue = Math.min(Math.max(scrollPane.getVvalue() + deltaV, 0), 1);
		scrollPane.setHvalue(hValue);
		scrollPane.setVvalue(vValue);
	}
	
	/**
	 * Moves by tenths of a whole scale, using the same pivot default as setTargetScale.
	 */
	public void increaseScaleBy(int steps) {
		increaseScaleBy(steps, null);
	}
	
	/**
	 * Snaps to the grid of tenths before stepping. Example at scale 1.23: one step up floors 12.3
	 * to 12 and gives 1.3, while one step down ceils to 13 and gives 1.2.
	 */
	public void increaseScaleBy(int steps, Point2D pivot) {
		int baseScale = (steps > 0) ? (int) Math.floor(getScale() * 10) : (int) Math.ceil(getScale() * 10);
		setTargetScale((baseScale + steps) / 10.0, pivot);
	}
	
	public void scaleToOptimum() {
		setTargetScale(getOptimumScale());
	}
	
	public DoubleProperty targetScaleProperty() {
		return targetScale;
	}
	
	public double getMinimumScale() {
		return minimumScale.get();
	}
	
	public ReadOnlyDoubleProperty minimumScaleProperty() {
		return minimumScale.getReadOnlyProperty();
	}
	
	public double getOptimumScale() {
		return optimumScale.get();
	}
	
	public ReadOnlyDoubleProperty optimumScaleProperty() {
		return optimumScale.getReadOnlyProperty();
	}
	
	public boolean isAutoScaleUp() {
		return autoScaleUp.get();
	}
	
	public void setAutoScaleUp(boolean autoScaleUp) {
		this.autoScaleUp.set(autoScaleUp);
	}
	
	public BooleanProperty autoScaleUpProperty() {
		return autoScaleUp;
	}
	
	public boolean isAutoScaleDown() {
		return autoScaleDown.get();
	}
	
	public void setAutoScaleDown(boolean autoScaleDown) {
		this.autoScaleDown.set(autoScaleDown);
	}
	
	public BooleanProperty autoScaleDownProperty() {
		return autoScaleDown;
	}
	
	public ObservableList<FrameOverlay> getOverlays() {
		return overlays;
	}
	
	public ObservableList<ObservableList<? extends FrameOverlay>> getIncludedOverlays() {
		return includedOverlays;
	}
	
	public ObservableList<FrameOverlay> getAllOverlays() {
		return allOverlays;
	}
	
	public boolean isInverseScaleRoiStroke() {
		return inverseScaleRoiStroke.get();
	}
	
	public void setInverseScaleRoiStroke(boolean inverseScaleRoiStroke) {
		this.inverseScaleRoiStroke.set(inverseScaleRoiStroke);
	}
	
	public BooleanProperty inverseScaleRoiStrokeProperty() {
		return inverseScaleRoiStroke;
	}
	
	public boolean areOverlaysVisible() {
		return overlaysVisible.get();
	}
	
	public void setOverlaysVisible(boolean overlaysVisible) {
		this.overlaysVisible.set(overlaysVisible);
	}
	
	public BooleanProperty overlaysVisibleProperty() {
		return overlaysVisible;
	}
	
	public FramesetViewInputHandler getInputHandler() {
		return inputHandler.get();
	}
	
	public void setInputHandler(FramesetViewInputHandler inputHandler) {
		this.inputHandler.set(inputHandler);
	}
	
	public ObjectProperty<FramesetViewInputHandler> inputHandlerProperty() {
		return inputHandler;
	}
	
	public InteractiveShapeRoi<?, ?, ?, ?> getSelectedRoi() {
		return selectedRoi.get();
	}
	
	public void setSelectedRoi(InteractiveShapeRoi<?, ?, ?, ?> selectedRoi) {
		this.selectedRoi.set(selectedRoi);
	}
	
	public ObjectProperty<InteractiveShapeRoi<?, ?, ?, ?>> selectedRoiProperty() {
		return selectedRoi;
	}
	
	public String getSelectedRoiStats() {
		return selectedRoiStats.get();
	}
	
	public ReadOnlyStringProperty selectedRoiStatsProperty() {
		return selectedRoiStats;
	}
	
	public Function<InteractiveShapeRoi<?, ?, ?, ?>, ObservableStringValue> getRoiStatsGenerator() {
		return roiStatsGenerator.get();
	}
	
	public void setRoiStatsGenerator(Function<InteractiveShapeRoi<?, ?, ?, ?>, ObservableStringValue> roiStatsGenerator) {
		this.roiStatsGenerator.set(roiStatsGenerator);
	}
	
	public ObjectProperty<Function<InteractiveShapeRoi<?, ?, ?, ?>, ObservableStringValue>> roiStatsGeneratorProperty() {
		return roiStatsGenerator;
	}
	
	public double getMousePositionX() {
		return mousePositionX.get();
	}
	
	public ReadOnlyDoubleProperty mousePositionXProperty() {
		return mousePositionX.getReadOnlyProperty();
	}
	
	public double getMousePositionY() {
		return mousePositionY.get();
	}
	
	public ReadOnlyDoubleProperty mousePositionYProperty() {
		return mousePositionY.getReadOnlyProperty();
	}
	
	public void setBackgroundColor(Color backgroundColor) {
		setBackground((backgroundColor != null) ? createColorBackground(backgroundColor) : Background.EMPTY);
	}
	
	public void setImageBorder(Border border) {
		scrollPane.setBorder(border);
	}
	
	public double getScrollHvalue() {
		return scrollPane.getHvalue();
	}
	
	public DoubleProperty scrollHvalueProperty() {
		return scrollPane.hvalueProperty();
	}
	
	public double getScrollVvalue() {
		return scrollPane.getVvalue();
	}
	
	public DoubleProperty scrollVvalueProperty() {
		return scrollPane.vvalueProperty();
	}
	
	public Bounds getScrollViewportBounds() {
		return viewportBounds.get();
	}
	
	public ReadOnlyObjectProperty<Bounds> scrollViewportBoundsProperty() {
		return viewportBounds.getReadOnlyProperty();
	}
	
	public Bounds getScrollContentBounds() {
		return contentGroup.getLayoutBounds();
	}
	
	public ReadOnlyObjectProperty<Bounds> scrollContentBoundsProperty() {
		return contentGroup.layoutBoundsProperty();
	}
	
	/**
	 * The finally block undoes the pause and runs one updateGui even when the task throws. An
	 * inner nested call's updateGui returns early because the outer pause is still counted.
	 */
	public void runWithPausedGuiUpdate(Runnable task) {
		pauseUpdateGui.incrementAndGet();
		try {
			task.run();
		} finally {
			pauseUpdateGui.decrementAndGet();
			updateGui();
		}
	}
	
	/**
	 * Preloads frames moving outward from baseIndex, alternating forward and back. Example with
	 * base 5 and 8 frames: 6, 4, 7, 3, 2, 1, 0. Before each new frame, it reloads any earlier one
	 * that has left the cache, so the nearest frames keep priority. The shared lock is held for
	 * the whole run.
	 */
	private static class Preloader extends Task<Void> {
		private static final int[] SIGNS = {+1, -1};
		
		private final CachedImage image;
		private final int baseIndex;
		private final Object lock;
		
		private Preloader(CachedImage image, int baseIndex, Object lock) {
			this.image = image;
			this.baseIndex = baseIndex;
			this.lock = lock;
		}
		
		@Override
		protected Void call() {
			synchronized (lock) {
				int frameCount = image.size();
				List<Integer> alreadyLoaded = new ArrayList<>();
				// Runs while at least one side still has frames; the side that has run out is
				// skipped by the range check below.
				for (int delta = 1; (baseIndex - delta >= 0) || (baseIndex + delta < frameCount); delta++) {
					for (int sign : SIGNS) {
						int index = baseIndex + sign * delta;
						
						if (index >= 0 && index < frameCount) {
							for (Integer oldIndex : alreadyLoaded) {
								if (!image.isInCache(oldIndex)) {
									// Checked before every preload, so cancellation takes effect
									// after at most one more frame load.
									if (isCancelled()) {
										return null;
									}
									image.preload(oldIndex);
								}
							}
							if (isCancelled()) {
								return null;
							}
							image.preload(index);
							alreadyLoaded.add(index);
						}
					}
				}
				return null;
			}
		}
	}
	
	/**
	 * Reduces a change to the net difference of its parts. Example: removing [a, b] and adding [b,
	 * c] leaves added [c] and removed [a]. removeAll drops every equal entry, so an overlay
	 * removed and re-added in one change appears in neither list.
	 */
	private static class ListChangeFilter<T> {
		private final List<T> added;
		private final List<T> removed;
		
		private ListChangeFilter(ListChangeListener.Change<? extends T> change) {
			List<T> rawAdded = new ArrayList<>();
			List<T> rawRemoved = new ArrayList<>();
			while (change.next()) {
				if (change.wasAdded()) {
					rawAdded.addAll(change.getAddedSubList());
				}
				if (change.wasRemoved()) {
					rawRemoved.addAll(change.getRemoved());
				}
			}
			List<T> added = new ArrayList<>();
			added.addAll(rawAdded);
			added.removeAll(rawRemoved);
			List<T> removed = new ArrayList<>();
			removed.addAll(rawRemoved);
			removed.removeAll(rawAdded);
			this.added = Collections.unmodifiableList(added);
			this.removed = Collections.unmodifiableList(removed);
		}
		
		private List<T> getAdded() {
			return Collections.unmodifiableList(added);
		}
		
		private List<T> getRemoved() {
			return Collections.unmodifiableList(removed);
		}
	}
	
	/**
	 * Keeps the frameset's cache enabled only while the window that shows this view is showing. It
	 * follows the chain from the scene property to the scene's window property to that window's
	 * showing and hidden events.
	 */
	private class CacheManager {
		// kept as single instances so that they can be removed again
		private final ChangeListener<Window> windowListener = this::windowChangeListener;
		private final EventHandler<WindowEvent> windowShowingListener = this::windowShowingHandler;
		private final EventHandler<WindowEvent> windowHiddenListener = this::windowHiddenHandler;
		
		private void start() {
			sceneProperty().addListener(this::sceneChangeListener);
			framesetProperty().addListener(this::framesetChangeListener);
		}
		
		/**
		 * Moves the window listener from the old scene to the new one, so only the current scene's
		 * window is tracked.
		 */
		private void sceneChangeListener(ObservableValue<? extends Scene> obsVal, Scene oldVal, Scene newVal) {
			if (oldVal != null) {
				oldVal.windowProperty().removeListener(windowListener);
			}
			if (newVal != null) {
				newVal.windowProperty().addListener(windowListener);
			}
		}
		
		private void windowChangeListener(ObservableValue<? extends Window> obsVal, Window oldVal, Window newVal) {
			if (oldVal != null) {
				oldVal.removeEventHandler(WindowEvent.WINDOW_SHOWING, windowShowingListener);
				oldVal.removeEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenListener);
			}
			if (newVal != null) {
				newVal.addEventHandler(WindowEvent.WINDOW_SHOWING, windowShowingListener);
				newVal.addEventHandler(WindowEvent.WINDOW_HIDDEN, windowHiddenListener);
			}
		}
		
		private void windowShowingHandler(WindowEvent event) {
			ObservableList<T> image = getFrameset();
			if (image instanceof CachedImage) {
				enableCache((CachedImage) image);
			}
		}
		
		private void windowHiddenHandler(WindowEvent event) {
			ObservableList<T> image = getFrameset();
			if (image instanceof CachedImage) {
				disableCache((CachedImage) image);
			}
		}
		
		/**
		 * The old list loses its cache when replaced. The new list is enabled at once only if the
		 * window is already showing; otherwise the showing handler enables it later.
		 */
		private void framesetChangeListener(ObservableValue<? extends ObservableList<T>> obsVal, ObservableList<T> oldVal, ObservableList<T> newVal) {
			if (oldVal != newVal) {
				if (oldVal instanceof CachedImage) {
					disableCache((CachedImage) oldVal);
				}
				if (newVal instanceof CachedImage) {
					Scene scene = getScene();
					if (scene != null) {
						Window window = scene.getWindow();
						if (window != null && window.isShowing()) {
							enableCache((CachedImage) newVal);
						}
					}
				}
			}
		}
		
		/**
		 * Preloading starts from the frame currently shown.
		 */
		private void enableCache(CachedImage image) {
			image.setCacheEnabled(true);
			startPreloader();
		}
		
		/**
		 * Also cancels any running preloader, because the cache is no longer in use.
		 */
		private void disableCache(CachedImage image) {
			image.setCacheEnabled(false);
			stopPreloader();
		}
	}
}
