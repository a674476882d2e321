/*
 * A JavaFX pane that shows one frame of an observable image list at a time, zoomed inside a scroll
 * pane, with overlay nodes drawn on top of the frame. Callers write the target frame index and
 * target scale; listeners clamp them into the frame index and scale that are actually shown, and
 * updateGui rebuilds the frame image and overlay children. The optimum scale is recomputed after
 * layout changes so that the view can zoom to fit. When the frameset is a CachedImage, a nested
 * cache manager ties its cache to the visibility of the hosting window. While that cache is on,
 * each frame change restarts a background preloader that loads nearby frames.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.image.CachedImage;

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

public class FramesetView<T extends Image> extends BorderPane {
    private static final Logger LOG = Logger.getLogger(FramesetView.class.getName());
    
    /**
     * The source of frames; updateGui reads frames from it by index and rebuilds the view on every
     * list change. maximumFrameIndex is derived from its size.
     */
    private final ListProperty<T> frameset = new SimpleListProperty<>();
    private final ReadOnlyObjectWrapper<T> currentImage = new ReadOnlyObjectWrapper<>();
    
    // dynamic properties are prefixed with "target"
    
    private final ReadOnlyIntegerWrapper frameIndex = new ReadOnlyIntegerWrapper();
    /**
     * Requested frame index, written by callers; updateGui clamps it to 0..maximumFrameIndex and
     * publishes the result in frameIndex.
     */
    private final IntegerProperty targetFrameIndex = new SimpleIntegerProperty(0);
    private final ReadOnlyIntegerWrapper maximumFrameIndex = new ReadOnlyIntegerWrapper();
    
    /**
     * Effective zoom factor, bound to max(targetScale, minimumScale) and applied to scalePane, so
     * the frame and its overlays are zoomed together.
     */
    private final ReadOnlyDoubleWrapper scale = new ReadOnlyDoubleWrapper();
    /**
     * Reciprocal of scale; ShapeRoi strokes can be bound to it so that their stroke width on
     * screen stays about the same at any zoom.
     */
    private final ReadOnlyDoubleWrapper inverseScale = new ReadOnlyDoubleWrapper();
    private final DoubleProperty targetScale = new SimpleDoubleProperty(1.0);
    /**
     * Lower limit for scale, bound to min(optimumScale, 1): a frame that fits unzoomed may never
     * be shrunk below 1, and a larger one may never be shrunk below the size at which it fits.
     */
    private final ReadOnlyDoubleWrapper minimumScale = new ReadOnlyDoubleWrapper();
    private final ReadOnlyDoubleWrapper optimumScale = new ReadOnlyDoubleWrapper();
    /**
     * When set, a growing optimum scale that passes the current scale zooms in to it;
     * autoScaleDown does the same for a shrinking optimum scale.
     */
    private final BooleanProperty autoScaleUp = new SimpleBooleanProperty(true);
    private final BooleanProperty autoScaleDown = new SimpleBooleanProperty(false);
    
    private final ObservableList<FrameOverlay> overlays = FXCollections.observableArrayList();
    /**
     * Further overlay lists whose contents are shown after the view's own overlays; adding or
     * removing a list here rewires the aggregate.
     */
    private final ObservableList<ObservableList<? extends FrameOverlay>> includedOverlays = FXCollections.observableArrayList();
    /**
     * Must be declared after overlays and includedOverlays, because the aggregate binding reads
     * both while it is built during field initialisation.
     */
    private final ObservableList<FrameOverlay> allOverlays = aggregateOverlays();
    
    private final BooleanProperty inverseScaleRoiStroke = new SimpleBooleanProperty(true);
    private final BooleanProperty overlaysVisible = new SimpleBooleanProperty(true);
    
    
    private final ObjectProperty<FramesetViewInputHandler> inputHandler = new SimpleObjectProperty<>();
    private final ObjectProperty<InteractiveShapeRoi> selectedRoi = new SimpleObjectProperty<>();
    /**
     * Text from the stats generator for the selected ROI, or an empty string when no ROI, no
     * generator or no result is present.
     */
    private final ReadOnlyStringWrapper selectedRoiStats = new ReadOnlyStringWrapper();
    private final ObjectProperty<Function<InteractiveShapeRoi, ObservableStringValue>> roiStatsGenerator = new SimpleObjectProperty<>();
    
    /**
     * Pointer position in scalePane local coordinates, and so in unzoomed image pixels; NaN while
     * the pointer is outside the frame.
     */
    private final ReadOnlyDoubleWrapper mousePositionX = new ReadOnlyDoubleWrapper(Double.NaN);
    private final ReadOnlyDoubleWrapper mousePositionY = new ReadOnlyDoubleWrapper(Double.NaN);
    private final ReadOnlyObjectWrapper<Bounds> viewportBounds = new ReadOnlyObjectWrapper<>();
    
    private final ScrollPane scrollPane = new ScrollPane();
    private final Group contentGroup = new Group();
    /**
     * Carries the scale transform; child 0 is always frameView and any further children are the
     * overlay nodes of the current frame.
     */
    private final Pane scalePane = new Pane();
    private final ImageView frameView = new ImageView();
    
    /**
     * Nesting counter for runWithPausedGuiUpdate; updateGui does nothing while it is above zero.
     */
    private final AtomicInteger pauseUpdateGui = new AtomicInteger(0);
    
    
    private final FramesetView<T>.CacheManager cacheManager = new CacheManager();
    /**
     * One lock shared by every preloader of this view, so that a new preloader waits until a
     * cancelled one has left its loop.
     */
    private final Object preloaderLock = new Object();
    private Preloader preloader;

    /**
     * Layout comes first so that the bindings and listeners set up next find the nodes they attach
     * to; the initial optimum scale and frame are then computed once.
     */
    public FramesetView() {
        initContentAndLayout();
        initPropertiesAndListeners();
        updateOptimumScale();
        updateGui();
    }
    
    public static Background createColorBackground(Color backgroundColor) {
        return new Background(new BackgroundFill(backgroundColor, CornerRadii.EMPTY, Insets.EMPTY));
    }
    
    /**
     * Returns a read-only list built from its source lists in order: the own overlays first, then
     * each included list in the order it was added. Every change of any source list rebuilds the
     * whole list.
     */
    private ObservableList<FrameOverlay> aggregateOverlays() {
        // live concatenation of the own overlays and all included overlay lists
        return new ListBinding<FrameOverlay>() {
            // Source lists in concatenation order; kept separately because ListBinding does not
            // expose what has been bound.
            private final ObservableList<ObservableList<? extends FrameOverlay>> dependencies = FXCollections.observableArrayList();
    
            {
                depend(overlays);
                includedOverlays.addListener(this::includedOverlaysChangeListener);
            }
            
            @Override
            protected ObservableList<FrameOverlay> computeValue() {
                ObservableList<FrameOverlay> aggregate = FXCollections.observableArrayList();
                for ( ObservableList<? extends FrameOverlay> dependency : dependencies ) {
                    aggregate.addAll(dependency);
                }
                return FXCollections.unmodifiableObservableList(aggregate);
            }
            
            @Override
            public ObservableList<? extends Observable> getDependencies() {
                return FXCollections.unmodifiableObservableList(dependencies);
            }
            
            // Clears the source lists instead of the aggregate, so clearing the aggregate removes
            // every overlay from the lists that own it.
            @Override
            public void clear() throws UnsupportedOperationException {
                for ( ObservableList<? extends FrameOverlay> dependency : dependencies ) {
                    if (!dependency.isEmpty()) {
                        dependency.clear();
                    }
                }
            }
            
            @Override
            public boolean removeAll(Collection<?> elements) throws UnsupportedOperationException {
                boolean changed = false;
                for ( Object element : elements ) {
                    if (element instanceof FrameOverlay) {
                        FrameOverlay overlay = (FrameOverlay)element;
                        for ( ObservableList<? extends FrameOverlay> dependency : dependencies ) {
                            if (dependency.contains(overlay) && dependency.removeAll(Arrays.asList(overlay))) {
                                changed = true;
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
            
            // Only net additions and removals matter; a change that moves or replaces a list with
            // itself leaves the dependencies as they are.
            private void includedOverlaysChangeListener(ListChangeListener.Change<? extends ObservableList<? extends FrameOverlay>> change) {
                ListChangeFilter<ObservableList<? extends FrameOverlay>> filter = new ListChangeFilter<>(change);
                if (!filter.getAdded().isEmpty() || !filter.getRemoved().isEmpty()) {
                    for ( ObservableList<? extends FrameOverlay> dependency : filter.getRemoved() ) {
                        undepend(dependency);
                    }
                    for ( ObservableList<? extends FrameOverlay> dependency : filter.getAdded() ) {
                        depend(dependency);
                    }
                    // Required because changing the set of bound lists does not by itself mark the
                    // binding as outdated.
                    invalidate();
                }
            }
            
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
    
    private void initContentAndLayout() {
        setCenter(scrollPane);
        scrollPane.setContent(contentGroup);
        // A negative maximum makes the scroll pane report its preferred size as its maximum, so it
        // shrinks to the zoomed frame instead of filling the border pane; updateOptimumScale
        // counts the space left over as available.
        scrollPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        scrollPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Makes the scroll pane show this pane's own background, which setBackgroundColor
        // controls.
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        
        contentGroup.getChildren().add(scalePane);
        scalePane.getChildren().add(frameView);
        scalePane.scaleXProperty().bind(scale);
        scalePane.scaleYProperty().bind(scale);
        frameView.imageProperty().bind(currentImage);
    }
    
    private void initPropertiesAndListeners() {
        frameset.addListener((ListChangeListener<T>)(change -> updateGui()));
        frameIndex.addListener(new PropertySync<>(targetFrameIndex));
        targetFrameIndex.addListener((observable, oldValue, newValue) -> updateGui());
        maximumFrameIndex.addListener((observable, oldValue, newValue) -> updateGui());
        // An empty frameset gives -1 here, which updateGui clamps to index 0 and then shows no
        // frame.
        maximumFrameIndex.bind(Bindings.subtract(Bindings.size(frameset), 1));

        scale.addListener(new PropertySync<>(targetScale));
        scale.bind(Bindings.max(targetScale, minimumScale));
        inverseScale.bind(Bindings.divide(1.0, scale));
        minimumScale.bind(Bindings.min(optimumScale, 1));
        // Auto-scaling reacts only to the direction of change. Example with autoScaleUp on: the
        // window grows, optimum goes from 0.8 to 1.3 with scale 1.0, so the view zooms to 1.3. If
        // the user had zoomed to 2.0, nothing happens.
        optimumScale.addListener((observable, oldValue, newValue) -> {
            double oldOptimumScale = oldValue.doubleValue();
            double newOptimumScale = newValue.doubleValue();
            double currentScale = getScale();
            // auto-scale only if the new optimum scale moves away from the current zoom factor
            if (( isAutoScaleUp() && newOptimumScale > oldOptimumScale && newOptimumScale > currentScale)
             || (isAutoScaleDown() && newOptimumScale < oldOptimumScale && newOptimumScale < currentScale)) {
                setTargetScale(newOptimumScale);
            }
        });
    
        // New ShapeRoi overlays get their stroke bound to inverseScale when that option is on.
        // Removed ones are unbound and deselected so that they keep no link to this view. The
        // overlay children are then rebuilt.
        allOverlays.addListener((ListChangeListener.Change<? extends FrameOverlay> change) -> {
            ListChangeFilter<FrameOverlay> filter = new ListChangeFilter<>(change);
            if (isInverseScaleRoiStroke()) {
                for ( FrameOverlay overlay : filter.getAdded() ) {
                    if (overlay instanceof ShapeRoi) {
                        ShapeRoi roi = (ShapeRoi)overlay;
                        roi.strokeScalingFactorProperty().unbind();
                        roi.strokeScalingFactorProperty().bind(inverseScale);
                    }
                }
            }
            for ( FrameOverlay overlay : filter.getRemoved() ) {
                if (overlay == getSelectedRoi()) {
                    setSelectedRoi(null);
                }
                if (overlay instanceof ShapeRoi) {
                    ShapeRoi roi = (ShapeRoi)overlay;
                    roi.strokeScalingFactorProperty().unbind();
                }
            }
            updateGui();
        });
        // Every ShapeRoi is first unbound, so switching the option off leaves strokes at the last
        // inverse scale rather than bound to the view.
        inverseScaleRoiStroke.addListener((observable, oldValue, newValue) -> {
            for ( FrameOverlay overlay : getAllOverlays() ) {
                if (overlay instanceof ShapeRoi) {
                    ShapeRoi roi = (ShapeRoi)overlay;
                    roi.strokeScalingFactorProperty().unbind();
                    if (newValue) {
                        roi.strokeScalingFactorProperty().bind(inverseScale);
                    }
                }
            }
        });
        // Hidden overlays cannot be selected, so the selection is dropped.
        overlaysVisible.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                setSelectedRoi(null);
            }
        });
    
        inputHandler.addListener((observable, oldValue, newValue) -> {
            // Panning follows the flag of the current handler; without a handler the last pannable
            // value is kept.
            scrollPane.pannableProperty().unbind();
            if (newValue != null) {
                scrollPane.pannableProperty().bind(newValue.panningEnabled());
            }
        });
        // Exactly one ROI carries the selected flag: the old one is cleared before the new one is
        // set, and the stats are rebound to the new ROI.
        selectedRoi.addListener((observable, oldValue, newValue) -> {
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
        
        // Filters run before the handlers of child nodes such as overlay shapes, so the mouse
        // position is tracked even when an overlay consumes the event.
        scalePane.addEventFilter(MouseEvent.ANY, (MouseEvent event) -> {
            if (  event.getEventType() == MouseEvent.MOUSE_MOVED
               || event.getEventType() == MouseEvent.MOUSE_DRAGGED
               || event.getEventType() == MouseEvent.MOUSE_ENTERED_TARGET) {
                mousePositionX.set(event.getX());
                mousePositionY.set(event.getY());
            } else if (event.getEventType() ==  MouseEvent.MOUSE_EXITED_TARGET) {
                mousePositionX.set(Double.NaN);
                mousePositionY.set(Double.NaN);
            }
            FramesetViewInputHandler handler = getInputHandler();
            if (handler != null) {
                handler.filterMouseEvent(event);
            }
        });
        scalePane.addEventHandler(MouseEvent.ANY, (MouseEvent event) -> {
            FramesetViewInputHandler handler = getInputHandler();
            if (handler != null) {
                handler.handleMouseEvent(event);
            }
        });
        scalePane.addEventFilter(ScrollEvent.ANY, (ScrollEvent event) -> {
            FramesetViewInputHandler handler = getInputHandler();
            if (handler != null) {
                handler.filterScrollEvent(event);
            }
        });
        scalePane.addEventHandler(ScrollEvent.ANY, (ScrollEvent event) -> {
            FramesetViewInputHandler handler = getInputHandler();
            if (handler != null) {
                handler.handleScrollEvent(event);
            }
        });
        
        // recompute the optimum scale whenever the image or any of the involved layout sizes change
        currentImageProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        boundsInLocalProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        insetsProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        scrollPane.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        scrollPane.viewportBoundsProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        scalePane.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> updateOptimumScale());
        
        cacheManager.start();
    }
    
    /**
     * The computation is deferred with runLater because it reads the viewport bounds, which the
     * listeners that call this method may see before the layout pass has updated them.
     */
    private void updateOptimumScale() {
        // postpone updating the optimum scale to after the viewport bounds were updated
        Platform.runLater(() -> {
            // optimum scale: the largest scale at which the whole image fits into the available space
            double optScale = 1.0;
            if (getCurrentImage() != null) {
                // available space: current viewport plus the space not taken by the scroll pane
                Bounds allocatedSpace = getBoundsInLocal();
                Bounds usedSpace = scrollPane.getBoundsInLocal();
                Insets insets = getInsets();
                // Space the border pane allocates but the shrunk scroll pane does not use, minus
                // the insets; the viewport could grow into it.
                double unusedWidth = allocatedSpace.getWidth() - usedSpace.getWidth() - insets.getLeft() - insets.getRight();
                double unusedHeight = allocatedSpace.getHeight() - usedSpace.getHeight() - insets.getTop() - insets.getBottom();
                Bounds viewportSize = scrollPane.getViewportBounds();
                double optViewportWidth = viewportSize.getWidth() + unusedWidth;
                double optViewportHeight = viewportSize.getHeight() + unusedHeight;
                Bounds imageSize = scalePane.getBoundsInLocal();
                // Example: viewport 800x600 with no unused space and a 1600x900 frame give 0.5 for
                // the width and 0.667 for the height, so the optimum is 0.5 and the whole frame
                // fits.
                double optScaleForWidth = optViewportWidth / imageSize.getWidth();
                double optScaleForHeight = optViewportHeight / imageSize.getHeight();
                optScale = Math.min(optScaleForWidth, optScaleForHeight);
            }
            optimumScale.set(optScale);
        });
    }

    /**
     * Synchronized because the preloader methods share this monitor; the method itself changes
     * scene graph nodes and so belongs on the FX thread.
     */
    private synchronized void updateGui() {
        try {
            if (pauseUpdateGui.get() > 0) {
                return;
            }
            // Clamps the requested index into the frameset. Example: 12 requested with 10 frames
            // gives 9; a negative value gives 0.
            int index = Math.max(Math.min(getTargetFrameIndex(), getMaximumFrameIndex()), 0);
            T frame = null;
            if (index < frameset.size()) {
                // A failing frame lookup is logged and shown as an empty frame instead of stopping
                // the update.
                try {
                    frame = frameset.get(index);
                    if (frame != null) {
                        startPreloader(index);
                    }
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "Error while fetching image frame " + index, ex);
                }
            }
            currentImage.set(frame);
            // Removes the overlay nodes of the previous frame while keeping frameView at child
            // index 0.
            while (scalePane.getChildren().size() > 1) {
                scalePane.getChildren().remove(1);
            }
            if (frame != null) {
                for ( FrameOverlay overlay : getAllOverlays() ) {
                    if (overlay != null) {
                        // Each overlay may supply a different node per frame index, or none for
                        // frames it does not cover.
                        Node overlayNode = overlay.getNode(index);
                        if (overlayNode != null) {
                            if (overlay instanceof ShapeRoi) {
                                ShapeRoi roi = (ShapeRoi)overlay;
                                // A ShapeRoi is visible only if overlays are shown and the ROI is
                                // not hidden; any earlier visibility binding of the node is
                                // replaced.
                                overlayNode.visibleProperty().bind(overlaysVisible.and(roi.hiddenProperty().not()));
                            } else {
                                overlayNode.visibleProperty().bind(overlaysVisible);
                            }
                            scalePane.getChildren().add(overlayNode);
                        }
                    }
                }
            }
            // Set last, so listeners of frameIndex see the new image and overlays already in
            // place.
            frameIndex.set(index);
        } catch (RuntimeException | Error ex) {
            LOG.log(Level.WARNING, "FramesetView.updateGui() failed", ex);
            throw ex;
        }
    }
    
    /**
     * Cancels the running preloader; its loop notices the cancellation before the next frame it
     * loads.
     */
    private synchronized void stopPreloader() {
        if (preloader != null) {
            preloader.cancel();
            preloader = null;
        }
    }
    
    /**
     * Replaces any running preloader with one that starts at baseIndex, but only when the frameset
     * is a CachedImage with its cache turned on. Each run uses a new thread.
     */
    private synchronized void startPreloader(int baseIndex) {
        stopPreloader();
        ObservableList<T> image = getFrameset();
        if (image instanceof CachedImage) {
            CachedImage cachedImage = (CachedImage)image;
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
     * Unbinds first so that the stats property can be set or bound again. A null or failing
     * generator result leaves an empty string.
     */
    private void rebindSelectedRoiStats() {
        ObservableStringValue stats = null;
        InteractiveShapeRoi roi = getSelectedRoi();
        if (roi != null) {
            Function<InteractiveShapeRoi, ObservableStringValue> generator = getRoiStatsGenerator();
            if (generator != null) {
                // user hook: may throw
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
    
    
    // access
    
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
     * Sets the currently shown frame index as close to the given index as possible.
     * @param targetFrameIndex the new target index; the actual index may be different (eg.
     *                         for large values, due to the number of frames in the animation)
     * @return if the actual index is the same
     */
    public boolean setTargetFrameIndex(int targetFrameIndex) {
        // updateGui will be called by the property listener, which will change the frame index property
        this.targetFrameIndex.set(Math.max(Math.min(targetFrameIndex, getMaximumFrameIndex()), 0));
        return getFrameIndex() == targetFrameIndex;
    }

    /**
     * Offsets the current frame index by a number of steps.
     * @param steps number of steps to increase the index by
     * @return if the target index is hit
     */
    public boolean increaseFrameIndexBy(int steps) {
        // Steps from the frame that is shown, not from the stored target.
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
     * @param targetScale the new target scale; the actual scale may differ (eg. if it is set
     *                    to a value below optimal scaling)
     * @param pivot the pivot region to preserve; null to preserve the center of the current
     *              viewport
     */
    public void setTargetScale(double targetScale, Point2D pivot) {
        // the pivot is meant to be the point in the image (in LOCAL image coordinates) around
        // which the scrolling should zoom: if there was such a point when scrolling with the
        // mouse wheel, it may now be somewhere else

        // use the current center by default
        if (pivot == null) {
            // Without a pivot, the centre of the scroll pane is mapped into scalePane coordinates
            // and used as the pivot.
            Bounds bounds = scrollPane.getBoundsInLocal();
            double centerX = 0.5 * (bounds.getMinX() + bounds.getMaxX());
            double centerY = 0.5 * (bounds.getMinY() + bounds.getMaxY());
            pivot = scalePane.sceneToLocal(scrollPane.localToScene(centerX, centerY));
        }
        
        // transform the local pivot point to the current scene
        Point2D initialScenePivot = scalePane.localToScene(pivot);
        
        // force new layout
        this.targetScale.set(targetScale);
        // Forces the layout pass at once so that the new scale is in the scene transforms and
        // content bounds read below.
        scrollPane.layout();
        
        // transform the (possibly changed) local pivot point to the NEW scene
        Point2D shiftedScenePivot = scalePane.localToScene(pivot);
        
        // get viewport and content movement space sizes in PIXELS
        Bounds contentBounds = contentGroup.getLayoutBounds();
        Bounds viewportBounds = scrollPane.getViewportBounds();
        // Pixels the content can scroll in each direction; zero or less means it fits and that
        // axis is not scrolled.
        double maxScrollH = contentBounds.getWidth() - viewportBounds.getWidth();
        double maxScrollV = contentBounds.getHeight() - viewportBounds.getHeight();

        // compute the shift of the pivot by subtracting the old scene coordinates from the new
        // scene coordinates and normalizing the shift to a scroll pane value
        double deltaH = maxScrollH > 0 ? (shiftedScenePivot.getX() - initialScenePivot.getX()) / maxScrollH : 0;
        double deltaV = maxScrollV > 0 ? (shiftedScenePivot.getY() - initialScenePivot.getY()) / maxScrollV : 0;

        // adjust the pivot point by moving the scroll pane by the pivot shift all the while
        // limiting the displacement to the scrollable ranges (which is done by min(max(0, _), 1))
        double hValue = Math.min(Math.max(scrollPane.getHvalue() + deltaH, 0), 1);
        double vValue = Math.min(Math.max(scrollPane.getVvalue() + deltaV, 0), 1);

        scrollPane.setHvalue(hValue);
        scrollPane.setVvalue(vValue);
    }
    
    public void increaseScaleBy(int steps) {
        increaseScaleBy(steps, null);
    }
    
    /**
     * Changes the scale in steps of 0.1, starting from the current scale rounded to a multiple
     * of 0.1 in the direction of the change. An integer step count is used to keep the
     * resulting scales aligned to these multiples.
     * @param steps The number of 0.1 steps to increase the current scale by; negative values
     *              decrease the scale
     * @param pivot the pivot region to preserve; null to preserve the center of the current
     *              viewport
     */
    public void increaseScaleBy(int steps, Point2D pivot) {
        // Rounds towards the direction of change before stepping. Example: scale 1.23 with +2 uses
        // floor(12.3)=12 and gives 1.4; with -1 it uses ceil(12.3)=13 and gives 1.2.
        int baseScale = steps > 0
                ? (int)Math.floor(getScale() * 10)
                : (int)Math.ceil(getScale() * 10);
        setTargetScale((baseScale + steps) / 10d, pivot);
    }
    
    /**
     * The optimum scale may still be raised to the minimum scale, and it is taken as computed by
     * the last deferred update.
     */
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
    
    public InteractiveShapeRoi getSelectedRoi() {
        return selectedRoi.get();
    }

    public void setSelectedRoi(InteractiveShapeRoi selectedRoi) {
        this.selectedRoi.set(selectedRoi);
    }

    public ObjectProperty<InteractiveShapeRoi> selectedRoiProperty() {
        return selectedRoi;
    }
    
    public String getSelectedRoiStats() {
        return selectedRoiStats.get();
    }
    
    public ReadOnlyStringProperty selectedRoiStatsProperty() {
        return selectedRoiStats;
    }

    public Function<InteractiveShapeRoi, ObservableStringValue> getRoiStatsGenerator() {
        return roiStatsGenerator.get();
    }

    public void setRoiStatsGenerator(Function<InteractiveShapeRoi, ObservableStringValue> roiStatsGenerator) {
        this.roiStatsGenerator.set(roiStatsGenerator);
    }

    public ObjectProperty<Function<InteractiveShapeRoi, ObservableStringValue>> roiStatsGeneratorProperty() {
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
    
    /**
     * Sets the background of the whole view; the transparent scroll pane lets it show around the
     * frame.
     */
    public void setBackgroundColor(Color backgroundColor) {
        // null removes the background
        setBackground(backgroundColor != null
                      ? createColorBackground(backgroundColor)
                      : Background.EMPTY);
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


    // internal behavior

    /**
     * Changes in the frameset or in view parameters will cause the gui to be updated with
     * potentially high workload; in this case, updates can be paused through this method and then
     * happen exactly once afterwards.
     * @param task the task to run with paused gui updates
     */
    public void runWithPausedGuiUpdate(Runnable task) {
        // Counts up so that nested calls stack; the finally block makes sure the count drops even
        // when the task throws.
        pauseUpdateGui.incrementAndGet();
        try {
            task.run();
        } finally {
            pauseUpdateGui.decrementAndGet();
            // Called on every exit, but it returns at once while an outer call still holds the
            // count, so only the outermost exit rebuilds the view.
            updateGui();
        }
    }


    /**
     * Enables the cache of a cached frameset while the containing window is shown and disables
     * it again once the window is hidden or the frameset is replaced.
     */
    private class CacheManager {
        // kept as fields so that the very same instances can be removed again
        private final ChangeListener<Window> windowListener = this::windowChangeListener;
        private final EventHandler<WindowEvent> windowShowingListener = this::windowShowingHandler;
        private final EventHandler<WindowEvent> windowHiddenListener = this::windowHiddenHandler;

        private void start() {
            sceneProperty().addListener(this::sceneChangeListener);
            framesetProperty().addListener(this::framesetChangeListener);
        }
        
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
                enableCache((CachedImage)image);
            }
        }
        
        private void windowHiddenHandler(WindowEvent event) {
            ObservableList<T> image = getFrameset();
            if (image instanceof CachedImage) {
                disableCache((CachedImage)image);
            }
        }
        
        /**
         * On replacement the old frameset loses its cache at once. The new one gets a cache only
         * if the window is already showing; otherwise the next showing event turns it on.
         */
        private void framesetChangeListener(ObservableValue<? extends ObservableList<T>> obsVal, ObservableList<T> oldVal, ObservableList<T> newVal) {
            if (oldVal != newVal) {
                if (oldVal instanceof CachedImage) {
                    disableCache((CachedImage)oldVal);
                }
                if (newVal instanceof CachedImage) {
                    Scene scene = getScene();
                    if (scene != null) {
                        Window window = scene.getWindow();
                        if (window != null && window.isShowing()) {
                            enableCache((CachedImage)newVal);
                        }
                    }
                }
            }
        }
        
        /**
         * Turning the cache on also starts preloading around the frame being shown.
         */
        private void enableCache(CachedImage image) {
            image.setCacheEnabled(true);
            startPreloader();
        }
        
        private void disableCache(CachedImage image) {
            image.setCacheEnabled(false);
            stopPreloader();
        }
    }
    
    /**
     * Reduces a list change to its net effect: items that appear both as added and as removed are
     * dropped from both lists. Example: replacing an element with itself yields two empty lists.
     */
    private static class ListChangeFilter<T> {
        private final List<T> added;
        private final List<T> removed;
        
        private ListChangeFilter(ListChangeListener.Change<? extends T> change) {
            List<T> rawAdded = new ArrayList<>();
            List<T> rawRemoved = new ArrayList<>();
            // Consumes the change, so the same change object has to be reset before anyone else
            // reads it.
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
            // removeAll drops every copy of a matching item, so duplicates that were both added
            // and removed vanish entirely.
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
     * Runs on its own thread and preloads frames in order of distance from baseIndex, trying the
     * later frame first.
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
        
        /**
         * Example with base 5 and 8 frames: 6, 4, 7, 3, then 2, 1, 0. The loop ends once both
         * directions have run past the ends.
         */
        @Override
        protected Void call() {
            // the shared lock lets only one preloader of this view work at a time
            synchronized (lock) {
                // preload frames alternating outwards from the base index
                int frameCount = image.size();
                List<Integer> alreadyLoaded = new ArrayList<>();
                // The loop continues while at least one side still has frames left, so a base near
                // one end keeps loading the other side.
                for ( int delta = 1; baseIndex - delta >= 0 || baseIndex + delta < frameCount; delta++ ) {
                    for ( int sign : SIGNS ) {
                        int index = baseIndex + sign * delta;
                        if (index >= 0 && index < frameCount) {
                            // Before each new frame, frames that were loaded earlier and have been
                            // evicted since are loaded again, so frames near the base take
                            // priority.
                            for ( Integer oldIndex : alreadyLoaded ) {
                                // reload closer frames that were evicted from the cache in the meantime
                                if (!image.isInCache(oldIndex)) {
                                    // Cancellation is checked before each load, so a replaced
                                    // preloader stops after at most the load already in progress.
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
}
