package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.Circle;
import de.norraren.ikr.base.util.GeometryRO;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Represents an interactive shape selection area on the {@link FramesetView}.
 *
 * @param <T> the class of the implementing {@code InteractiveShapeRoi}
 * @param <U> the class of the {@code MouseHandler} for the implementing {@code InteractiveShapeRoi}
 * @param <V> the class of the {@code MouseHandlerMode} for the implementing {@code InteractiveShapeRoi}
 * @param <G> the class of the geometrical representation of the shape
 */
public abstract class InteractiveShapeRoi<T extends InteractiveShapeRoi, U extends InteractiveShapeRoi.MouseHandler, V extends InteractiveShapeRoi.MouseHandlerMode, G extends GeometryRO>
        extends ShapeRoi
        implements GeometricRoi<G> {

    protected static final int MOUSE_CLICK_TOLERANCE = 5;

    protected final ReadOnlyBooleanWrapper selected = new ReadOnlyBooleanWrapper(false);

    protected final BooleanProperty selectable = new SimpleBooleanProperty(false);

    protected final BooleanProperty moveable = new SimpleBooleanProperty(false);

    protected final BooleanProperty resizeable = new SimpleBooleanProperty(false);

    protected final BooleanProperty deletable = new SimpleBooleanProperty(false);

    protected final ObjectProperty<BiFunction<U, Boolean, Boolean>> mouseListener = new SimpleObjectProperty<>();

    protected final ObjectProperty<Consumer<ObservableList<? super InteractiveShapeRoi>>> deletionListener = new SimpleObjectProperty<>();

    /**
     * This stays unbound until stableGeometryProperty() is first called.
     */
    private final ReadOnlyObjectWrapper<G> stableGeometry = new ReadOnlyObjectWrapper<>();

    private final ReadOnlyBooleanWrapper isBeingModified = new ReadOnlyBooleanWrapper(false);

    /**
     * This counts nested modifications. isBeingModified is true exactly while it is above zero,
     * and both are changed only inside blocks synchronized on isBeingModified.
     */
    private final AtomicInteger activeModifications = new AtomicInteger(0);

    /**
     * Create a new {@code InteractiveShapeRoi}.
     *
     * @param color        color of the Roi
     * @param label        label of the Roi
     * @param appearsOnFrame a function that returns {@code true} if the Roi should be drawn for a given z-index
     */
    public InteractiveShapeRoi(Color color, String label, IntPredicate appearsOnFrame) {
        super(color, label, appearsOnFrame);

        // highlighted now follows selected. Because it is bound, JavaFX throws if it is set
        // directly.
        highlighted.bind(selected);
    }

    /**
     * Return a new {@code InteractiveShapeRoi} from a specified AWT {@code Shape}.
     *
     * @param shape dummy roi as AWT {@code Shape}
     * @return equivalent roi, or {@code null} if the type of the shape is not supported
     */
    public static InteractiveShapeRoi of(Shape shape) {
        // Only the listed types are converted. A Rectangle2D.Double, for example, is not an AWT
        // Rectangle and gives null, as does any other unlisted Shape.
        if (shape instanceof Rectangle) {
            return new RectangleRoi((Rectangle) shape);
        } else if (shape instanceof Circle) {
            return new CircleRoi((Circle) shape);
        } else if (shape instanceof Polygon) {
            return new PolygonRoi((Polygon) shape);
        } else if (shape instanceof Line2D) {
            return new LineRoi((Line2D) shape);
        } else {
            return null;
        }
    }

    /**
     * Return a new {@code PointRoi} from a specified AWT {@code Point}.
     *
     * @param point dummy roi as AWT {@code Point}
     * @return equivalent roi
     */
    public static PointRoi of(Point point) {
        return new PointRoi(point);
    }

    /**
     * Whether the {@code Roi} is selected.
     *
     * @return {@code true} if the {@code Roi} is currently selected, otherwise {@code false}
     * @see #selectedProperty()
     */
    public boolean isSelected() {
        return selected.get();
    }

    /**
     * Set whether the {@code Roi} is selected.
     *
     * @param selected whether the {@code Roi} should be selected
     * @see #selectedProperty()
     */
    protected void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    /**
     * Property which represents whether the {@code Roi} is selected.
     *
     * @return property which represents whether the {@code Roi} is selected
     * @see #isSelected()
     * @see #setSelected(boolean)
     */
    public ReadOnlyBooleanProperty selectedProperty() {
        return selected.getReadOnlyProperty();
    }

    /**
     * Whether the {@code Roi} is selectable.
     *
     * @return {@code true} if the {@code Roi} is selectable, otherwise {@code false}
     * @see #selectableProperty()
     */
    public boolean isSelectable() {
        return selectable.get();
    }

    /**
     * Set whether the {@code Roi} is selectable.
     *
     * @param selectable whether the {@code Roi} should be selectable
     * @see #selectableProperty()
     */
    public void setSelectable(boolean selectable) {
        this.selectable.set(selectable);
    }

    /**
     * Property which represents whether the {@code Roi} is selectable.
     *
     * @return property which represents whether the {@code Roi} is selectable
     * @see #isSelectable()
     * @see #setSelectable(boolean)
     */
    public BooleanProperty selectableProperty() {
        return selectable;
    }

    /**
     * Whether the {@code Roi} is moveable.
     *
     * @return {@code true} if the {@code Roi} is moveable, otherwise {@code false}
     * @see #moveableProperty()
     */
    public boolean isMoveable() {
        return moveable.get();
    }

    /**
     * Set whether the {@code Roi} is moveable.
     *
     * @param moveable whether the {@code Roi} should be moveable
     * @see #moveableProperty()
     */
    public void setMoveable(boolean moveable) {
        this.moveable.set(moveable);
    }

    /**
     * Property which represents whether the {@code Roi} is moveable.
     *
     * @return property which represents whether the {@code Roi} is moveable
     * @see #isMoveable()
     * @see #setMoveable(boolean)
     */
    public BooleanProperty moveableProperty() {
        return moveable;
    }

    /**
     * Whether the {@code Roi} is resizeable.
     *
     * @return {@code true} if the {@code Roi} is resizeable, otherwise {@code false}
     * @see #resizeableProperty()
     */
    public boolean isResizeable() {
        return resizeable.get();
    }

    /**
     * Set whether the {@code Roi} is resizeable.
     *
     * @param resizeable whether the {@code Roi} should be resizeable
     * @see #resizeableProperty()
     */
    public void setResizeable(boolean resizeable) {
        this.resizeable.set(resizeable);
    }

    /**
     * Property which represents whether the {@code Roi} is resizeable.
     *
     * @return property which represents whether the {@code Roi} is resizeable
     * @see #isResizeable()
     * @see #setResizeable(boolean)
     */
    public BooleanProperty resizeableProperty() {
        return resizeable;
    }

    /**
     * Whether the {@code Roi} is deletable.
     *
     * @return {@code true} if the {@code Roi} is deletable, otherwise {@code false}
     * @see #deletableProperty()
     */
    public boolean isDeletable() {
        return deletable.get();
    }

    /**
     * Set whether the {@code Roi} is deletable.
     *
     * @param deletable whether the {@code Roi} should be deletable
     * @see #deletableProperty()
     */
    public void setDeletable(boolean deletable) {
        this.deletable.set(deletable);
    }

    /**
     * Property which represents whether the {@code Roi} is deletable.
     *
     * @return property which represents whether the {@code Roi} is deletable
     * @see #isDeletable()
     * @see #setDeletable(boolean)
     */
    public BooleanProperty deletableProperty() {
        return deletable;
    }

    /**
     * The currently set {@code MouseListener}.
     *
     * The {@code MouseListener} is called once when a {@code MouseHandler} finishes. Its first argument is the finished
     * {@code MouseHandler}, its second argument indicates whether the {@code MouseHandler} was cancelled.
     *
     * It returns whether the changes made by the {@code MouseHandler} should be kept. If it returns {@code false} or
     * {@code null}, the geometry is reset to its state from before the {@code MouseHandler} was created.
     *
     * @return the currently set {@code MouseListener}
     */
    public BiFunction<U, Boolean, Boolean> getMouseListener() {
        return mouseListener.get();
    }

    /**
     * Set a new {@code MouseListener}.
     *
     * The {@code MouseListener} is called once when a {@code MouseHandler} finishes. Its first argument is the finished
     * {@code MouseHandler}, its second argument indicates whether the {@code MouseHandler} was cancelled.
     *
     * It returns whether the changes made by the {@code MouseHandler} should be kept. If it returns {@code false} or
     * {@code null}, the geometry is reset to its state from before the {@code MouseHandler} was created.
     *
     * @param mouseListener the new {@code MouseListener}
     */
    public void setMouseListener(BiFunction<U, Boolean, Boolean> mouseListener) {
        this.mouseListener.set(mouseListener);
    }

    /**
     * Unset the current {@code MouseListener}.
     *
     * @see #setMouseListener(BiFunction)
     */
    public void unsetMouseListener() {
        setMouseListener(null);
    }

    /**
     * Property which represents the currently set {@code MouseListener}.
     *
     * @return property which represents the currently set {@code MouseListener}
     * @see #getMouseListener()
     * @see #setMouseListener(BiFunction)
     */
    public ObjectProperty<BiFunction<U, Boolean, Boolean>> mouseListenerProperty() {
        return mouseListener;
    }

    /**
     * The currently set {@code DeletionListener}.
     *
     * @return the currently set {@code DeletionListener}
     */
    public Consumer<ObservableList<? super InteractiveShapeRoi>> getDeletionListener() {
        return deletionListener.get();
    }

    /**
     * Set a new {@code DeletionListener}.
     *
     * The {@code DeletionListener} is called with the list from which the {@code Roi} was removed.
     *
     * @param deletionListener the new {@code DeletionListener}
     */
    public void setDeletionListener(Consumer<ObservableList<? super InteractiveShapeRoi>> deletionListener) {
        this.deletionListener.set(deletionListener);
    }

    /**
     * Unset the current {@code DeletionListener}.
     *
     * @see #setDeletionListener(Consumer)
     */
    public void unsetDeletionListener() {
        setDeletionListener(null);
    }

    /**
     * Property which represents the currently set {@code DeletionListener}.
     *
     * @return property which represents the currently set {@code DeletionListener}
     * @see #getDeletionListener()
     * @see #setDeletionListener(Consumer)
     */
    public ObjectProperty<Consumer<ObservableList<? super InteractiveShapeRoi>>> deletionListenerProperty() {
        return deletionListener;
    }

    /**
     * Return the current geometry of the {@code ShapeRoi}.
     *
     * While the {@code ShapeRoi} is not currently modified, this method returns the same result as {@link #getGeometry()}. Otherwise, this method returns the
     * geometry the shape had before the modification started.
     *
     * @return the current (stable) geometry of the {@code ShapeRoi}
     * @see #getGeometry()
     */
    public G getStableGeometry() {
        return stableGeometryProperty().get();
    }

    /**
     * Read-only property which represents the current (stable) geometry of the {@code ShapeRoi}.
     *
     * While the {@code ShapeRoi} is not currently modified, this property holds the same value as {@link #geometryProperty()}. Otherwise, this property
     * holds the geometry the shape had before the modification started.
     *
     * @return a read-only property which represents the current (stable) geometry of the {@code ShapeRoi}
     * @see #getStableGeometry()
     * @see #geometryProperty()
     */
    public ReadOnlyObjectProperty<G> stableGeometryProperty() {
        if (!stableGeometry.isBound()) {
            synchronized (stableGeometry) {
                if (!stableGeometry.isBound()) {
                    // The binding is created on first access and only once; the second isBound
                    // check inside the lock stops two concurrent first callers from each
                    // installing a binding. Its value is cached and only recomputed after
                    // invalidate(), so it keeps the last computed geometry until one of the two
                    // listeners below invalidates it.
                    stableGeometry.bind(new ObjectBinding<G>() {
                        {
                            geometryProperty()
                                    .addListener(
                                            (final ObservableValue<? extends G> observable, final G oldValue,
                                                    final G newValue) -> geometryListener(observable, oldValue, newValue));

                            isBeingModifiedProperty().addListener(
                                    (final ObservableValue<? extends Boolean> observable, final Boolean oldValue,
                                            final Boolean newValue) -> isBeingModifiedListener(observable, oldValue, newValue));
                        }

                        private void geometryListener(final ObservableValue<? extends G> observable, final G oldValue,
                                final G newValue) {
                            // Geometry changes during a modification are ignored, so the cached
                            // value keeps the geometry from before the modification started.
                            // Calling invalidate() on an already invalid binding does nothing, so
                            // several changes outside a modification still cost only one
                            // recomputation on the next read.
                            if (!InteractiveShapeRoi.this.isBeingModified()) {
                                invalidate();
                            }
                        }

                        private void isBeingModifiedListener(final ObservableValue<? extends Boolean> observable,
                                final Boolean oldValue,
                                final Boolean newValue) {
                            // Only the change to false matters. Once the last modification ends,
                            // the binding recomputes from the geometry current at that moment,
                            // including a geometry that finish(boolean) has just reset.
                            if (!newValue) {
                                invalidate();
                            }
                        }

                        @Override
                        protected G computeValue() {
                            return InteractiveShapeRoi.this.getGeometry();
                        }
                    });
                }
            }
        }
        return stableGeometry.getReadOnlyProperty();
    }

    /**
     * Whether the {@code Roi} is currently being modified.
     *
     * @return {@code true} if the {@code Roi} is currently being modified, otherwise {@code false}
     * @see #isBeingModifiedProperty()
     */
    public boolean isBeingModified() {
        return isBeingModified.get();
    }

    /**
     * Property which represents whether the {@code Roi} is currently being modified.
     *
     * @return property which represents whether the {@code Roi} is currently being modified
     * @see #isBeingModified()
     */
    public ReadOnlyBooleanProperty isBeingModifiedProperty() {
        return isBeingModified.getReadOnlyProperty();
    }

    /**
     * Increase the number of active modifications and (if necessary) set {@link #isBeingModified} to {@code true}.
     *
     * @see #isBeingModified
     * @see #removeActiveModification()
     */
    protected void addActiveModification() {
        synchronized (isBeingModified) {
            final int newCount = activeModifications.incrementAndGet();
            // After the increment, the count can only be zero or negative if it was already
            // negative, or if it wrapped past Integer.MAX_VALUE.
            if (newCount <= 0) {
                throw new IllegalStateException("addActiveModification was called with " +
                        "activeModifications being smaller than zero");
            }
            // The flag must mirror a count above zero. It turns true only on the change from 0 to
            // 1, and any mismatch found here throws instead of being repaired.
            if (newCount == 1) {
                if (isBeingModified.get()) {
                    throw new IllegalStateException("addActiveModification was called without any modification " +
                            "being already active but with isBeingModified set to true");
                }
                // Listeners of isBeingModified run here synchronously while the lock is still
                // held.
                isBeingModified.set(true);
            } else {
                if (!isBeingModified.get()) {
                    throw new IllegalStateException("addActiveModification was called with at least one " +
                            "modification being already active but with isBeingModified set to false");
                }
            }
        }
    }

    /**
     * Decrease the number of active modifications and (if necessary) set {@link #isBeingModified} to {@code false}.
     *
     * @see #isBeingModified
     * @see #addActiveModification()
     */
    protected void removeActiveModification() {
        synchronized (isBeingModified) {
            final int oldCount = activeModifications.get();
            if (oldCount <= 0) {
                throw new IllegalStateException("removeActiveModification was called without " +
                        "activeModifications being larger than zero");
            }
            // The count is read and updated under the same lock, so this compareAndSet fails only
            // if the counter was changed by code that does not take this lock.
            if (!activeModifications.compareAndSet(oldCount, oldCount - 1)) {
                throw new ConcurrentModificationException("the value of activeModifications changed unexpectedly " +
                        "during the execution of removeActiveModification");
            }
            if (!isBeingModified.get()) {
                throw new IllegalStateException("removeActiveModification was called with at least one " +
                        "modification being active but with isBeingModified set to false");
            }
            // Only the change from 1 to 0 clears the flag, and that is what lets
            // stableGeometryProperty() recompute. Nested modifications keep the flag true.
            if (oldCount == 1) {
                isBeingModified.set(false);
            }
        }
    }

    /**
     * Run a {@code Runnable} as a modification by calling {@link #addActiveModification()} and {@link #removeActiveModification()} around the execution.
     *
     * @param task the {@code Runnable} which will be run as a modification
     */
    protected void runAsModification(final Runnable task) {
        // The count is raised outside the try, so a failing addActiveModification() is not
        // followed by an unmatched removeActiveModification(). The finally releases the count even
        // if the task throws, and calls may nest.
        addActiveModification();
        try {
            task.run();
        } finally {
            removeActiveModification();
        }
    }

    public boolean isSelectableAt(int x, int y, int z) {
        // The cheap flag checks run first, and the hit test through getMouseHandlerMode runs only
        // when they pass. z is used only for appearsOnFrame.
        return isSelectable() && !isHidden() && appearsOnFrame(z) && getMouseHandlerMode(x, y) != null;
    }

    protected boolean isLabelSelectableAt(int x, int y) {
        // These bounds are in the parent's coordinates, so x and y are compared in that space.
        Bounds labelBounds = text.getBoundsInParent();
        return labelBounds != null && labelBounds.contains(x, y);
    }

    public double getSelectionPriority() {
        return getArea();
    }

    public boolean deleteFrom(final ObservableList<? super InteractiveShapeRoi> list)
            throws UnsupportedOperationException {
        // This is checked before the list is touched, so a non-deletable Roi leaves the list
        // unchanged.
        if (!isDeletable()) {
            throw new UnsupportedOperationException("roi is not deletable");
        }

        // removeAll drops every element equal to this Roi, not only the first. The listener is
        // told only if the list actually changed.
        boolean changed = list.removeAll(Arrays.asList(this));
        if (changed) {
            Consumer<ObservableList<? super InteractiveShapeRoi>> listener = getDeletionListener();
            if (listener != null) {
                listener.accept(list);
            }
        }
        return changed;
    }

    /**
     * Return a {@code MouseHandler} for the current mouse position.
     *
     * @param event  the MouseEvent which started the {@code MouseHandler}
     * @param bounds the bounds in which the {@code MouseHandler} should operate
     * @return a {@code MouseHandler} for the current mouse position, or {@code null} if there is no mode for that position
     */
    protected MouseHandler getMouseHandler(final MouseEvent event, final Rectangle bounds) {
        // Clamping comes before the hit test, so a press outside the bounds is tested at the
        // nearest point on their edge.
        int mouseX = constrainValue(event.getX(), bounds.getMinX(), bounds.getMaxX());
        int mouseY = constrainValue(event.getY(), bounds.getMinY(), bounds.getMaxY());
        V mouseHandlerMode = getMouseHandlerMode(mouseX, mouseY);
        return mouseHandlerMode != null ? getMouseHandler(event, bounds, mouseHandlerMode) : null;
    }

    /**
     * Return a {@code MouseHandler} for the current mouse position while the {@code Roi} is still under construction.
     *
     * @param event  the {@code MouseEvent} which started this {@code MouseHandler}.
     * @param bounds the bounding rectangle within which the {@code MouseHandler} should operate.
     * @return a {@code MouseHandler} for the active creation mode, or {@code null} if there is no creation mode
     */
    protected MouseHandler getMouseCreationHandler(MouseEvent event, Rectangle bounds) {
        // Here the mode does not depend on the mouse position; only whether the Roi is under
        // construction decides it.
        V mouseHandlerMode = getMouseHandlerCreationMode();
        return mouseHandlerMode != null ? getMouseHandler(event, bounds, mouseHandlerMode) : null;
    }

    /**
     * Return the {@code MouseHandlerMode} for the current mouse position.
     *
     * @param mouseX the x position of the mouse
     * @param mouseY the y position of the mouse
     * @return the {@code MouseHandlerMode} for the current mouse position
     */
    protected abstract V getMouseHandlerMode(int mouseX, int mouseY);

    /**
     * Return the {@code MouseHandlerMode} for the active creation of the {@code Roi} or {@code null} if the {@code Roi} is not currently under construction.
     *
     * @return the {@code MouseHandlerMode} for the active creation of the {@code Roi} or {@code null} if the {@code Roi} is not currently under construction
     */
    protected abstract V getMouseHandlerCreationMode();

    /**
     * Return the corresponding {@code MouseHandler} for a given {@code MouseHandlerMode}.
     *
     * @param event           the {@code MouseEvent} which started the {@code MouseHandler}
     * @param bounds          the bounds in which the {@code MouseHandler} should operate
     * @param mouseHandlerMode the {@code MouseHandlerMode} for which a {@code MouseHandler} should be returned
     * @return the corresponding {@code MouseHandler} for a given {@code MouseHandlerMode}
     */
    protected abstract MouseHandler getMouseHandler(MouseEvent event, Rectangle bounds, V mouseHandlerMode);

    /**
     * Return a constrained integer representation of a value.
     *
     * @param value the value which should be converted
     * @param min   minimum allowed returned value
     * @param max   maximum allowed returned value
     * @return a constrained integer representation of the value
     */
    protected int constrainValue(final double value, final double min, final double max) {
        // The value is rounded first, then clamped to the range from round(min) to round(max); if
        // min exceeds max, round(min) wins. Example: with min 0 and max 10, a value of 12.6 gives
        // 10, -0.4 gives 0 and 4.5 gives 5. For an AWT Rectangle, getMaxX() is x + width, so
        // bounds at x 0 with width 100 allow 0 to 100 inclusive.
        return Math.max(Math.min((int) Math.round(value), (int) Math.round(max)), (int) Math.round(min));
    }

    /**
     * Return whether a value is within a given delta to a target value.
     *
     * @param value the value to be compared
     * @param target the target value
     * @param tolerance the absolute difference which is still allowed between the two values
     * @return whether a value is within a given delta to a target value
     */
    protected boolean isApprox(double value, double target, double tolerance) {
        // Both ends are inclusive. Example: target 10 with tolerance 5 accepts 5 through 15.
        return target - tolerance <= value && value <= target + tolerance;
    }

    /**
     * Return whether a value is between two other values while applying a given offset to the range check.
     *
     * @param value the value to be compared
     * @param min the minimum of the range of allowed values
     * @param max the maximum of the range of allowed values
     * @param offset the offset to be applied for the range check (i.e. the range check will yield the true result if <code>min&minus;offset &le; value &le;
     *               max+offset</code>)
     * @return whether a value is between two other values
     */
    protected boolean isBetween(double value, double min, double max, double offset) {
        // This is the same as min - offset <= value <= max + offset, with both ends inclusive.
        // Example: min 10, max 20 and offset 5 accept 5 through 25, so 26 is rejected.
        return min <= value + offset && value - offset <= max;
    }

    /**
     * Set the {@code Cursor} of the associated shape.
     *
     * @param cursor the cursor to set
     */
    private void setCursor(Cursor cursor) {
        // Without a shape node, the cursor is left unchanged and no error is raised.
        Node shape = getShapeNode();
        if (shape != null) {
            shape.setCursor(cursor);
        }
    }

    /**
     * Interface for values describing different {@code MouseHandler} modes.
     */
    public interface MouseHandlerMode {

        /**
         * Return the {@code Cursor} associated with this mode.
         *
         * The {@code MouseHandler} will temporarily set its associated {@code shapeNode}'s {@code Cursor} to this {@code Cursor} when the mouse is pressed.
         *
         * The {@code Cursor} of the {@code shapeNode} will be reset whenever the {@code MouseHandler} finishes.
         *
         * @return the {@code Cursor} associated with this mode or {@code null} if no special cursor is set for this mode
         */
        Cursor getCursor();
    }

    /**
     * The {@code MouseHandler} is responsible for interactively modifying the {@code ShapeRoi} based on mouse events.
     *
     * The {@code MouseHandler} is intended to be active for the full period between mouse pressed and released events.
     *
     * If one of the handle methods returns {@code false} (i.e. indicating that it should be terminated), the {@code MouseHandler} is finished.
     * Events of an unhandled type and {@link #handleAbortion()} finish it as cancelled.
     *
     * When the {@code MouseHandler} finishes, the provided {@code MouseListener} (if any) is called and decides whether the changes are kept.
     * Without a {@code MouseListener}, the changes are kept unless the {@code MouseHandler} was cancelled.
     *
     * A {@code MouseHandler} is nonreusable; once it is finished, it cannot be reused.
     *
     * Subclasses can overwrite {@link #handleMousePressed(MouseEvent, int, int)}, {@link #handleMouseDragged(MouseEvent, int, int, int, int)} and
     * the other handle methods to provide their functionality.
     *
     * @see #getMouseHandler(MouseEvent, Rectangle, MouseHandlerMode)
     */
    @SuppressWarnings({"unchecked", "unused", "BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    public abstract class MouseHandler extends FramesetViewInputHandlerStandard.MouseHandler {

        private final V mouseHandlerMode;

        private final G initGeometry;

        private final int initMouseX;

        private final int initMouseY;

        private final Rectangle bounds;

        private boolean isFinished;

        /**
         * Create a new {@code MouseHandler}.
         *
         * @param mouseHandlerMode the mode of the MouseHandler
         * @param event  the MouseEvent which started MouseHandler
         * @param bounds the bounds in which the MouseHandler should operate
         */
        public MouseHandler(V mouseHandlerMode, MouseEvent event, Rectangle bounds) {
            this.mouseHandlerMode = mouseHandlerMode;
            // The reset target is the geometry when this handler was constructed, not when the
            // press arrived. A reset also undoes any geometry change made in between.
            this.initGeometry = InteractiveShapeRoi.this.getGeometry();
            this.initMouseX = InteractiveShapeRoi.this.constrainValue(event.getX(), bounds.getMinX(), bounds.getMaxX());
            this.initMouseY = InteractiveShapeRoi.this.constrainValue(event.getY(), bounds.getMinY(), bounds.getMaxY());
            this.bounds = bounds;
            this.isFinished = false;
        }

        /**
         * Get the (outer) {@code InteractiveShapeRoi} of this {@code MouseHandler}.
         *
         * @return the {@code InteractiveShapeRoi} of this {@code MouseHandler}
         */
        public T getRoi() {
            return (T) InteractiveShapeRoi.this;
        }

        /**
         * Get the {@code MouseHandlerMode} of this {@code MouseHandler}.
         *
         * @return the {@code MouseHandlerMode} of this {@code MouseHandler}
         */
        public V getMouseHandlerMode() {
            return mouseHandlerMode;
        }

        /**
         * Get the initial geometry at the point of the MouseHandler creation.
         *
         * @return the initial geometry
         */
        public G getInitGeometry() {
            return initGeometry;
        }

        /**
         * Initial x position of the MouseEvent which started the MouseHandler.
         *
         * @return the initial x position
         */
        public int getInitMouseX() {
            return initMouseX;
        }

        /**
         * Initial y position of the MouseEvent which started the MouseHandler.
         *
         * @return the initial y position
         */
        public int getInitMouseY() {
            return initMouseY;
        }

        /**
         * Bounds in which the MouseHandler should operate.
         *
         * @return the bounds in which the MouseHandler should operate
         */
        public Rectangle getBounds() {
            return bounds;
        }

        /**
         * Whether the {@code MouseHandler} has finished handling all MouseEvents (and is possibly reset).
         *
         * @return {@code true} if the {@code MouseHandler} is already finished
         */
        public boolean isFinished() {
            return isFinished;
        }

        /**
         * Handle a {@code MouseEvent} for this {@code MouseHandler} when the mouse was pressed.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        @Override
        public final boolean handleMousePressed(final MouseEvent event) {
            // The count is raised before any subclass code runs. It is released exactly once by
            // finish(boolean), which may already run inside this call if the press handler returns
            // false.
            InteractiveShapeRoi.this.addActiveModification();

            // A mode whose cursor is null keeps the default cursor. finish(boolean) resets the
            // cursor to null either way.
            InteractiveShapeRoi.this.setCursor(getMouseHandlerMode().getCursor());

            return handleMouseEvent(event);
        }

        /**
         * Handle a {@code MouseEvent} for this {@code MouseHandler} when the mouse was dragged.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        @Override
        public final boolean handleMouseDragged(final MouseEvent event) {
            return handleMouseEvent(event);
        }

        /**
         * Handle a {@code MouseEvent} for this {@code MouseHandler} when the mouse was released.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        @Override
        public final boolean handleMouseReleased(final MouseEvent event) {
            return handleMouseEvent(event);
        }

        /**
         * Handle a {@code MouseEvent} for this {@code MouseHandler} when the mouse was clicked.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        @Override
        public final boolean handleMouseClicked(final MouseEvent event) {
            return handleMouseEvent(event);
        }

        /**
         * Handle a {@code MouseEvent} for this {@code MouseHandler} when the mouse was moved.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        @Override
        public final boolean handleMouseMoved(final MouseEvent event) {
            return handleMouseEvent(event);
        }

        /**
         * Handle the mouse event by calling {@link #handleMousePressed(MouseEvent, int, int)}, {@link #handleMouseDragged(MouseEvent, int, int, int, int)},
         * {@link #handleMouseReleased(MouseEvent, int, int)}, {@link #handleMouseClicked(MouseEvent, int, int)},
         * or {@link #handleMouseMoved(MouseEvent, int, int)} depending on the type of the MouseEvent.
         * Any other event type finishes the {@code MouseHandler} as cancelled.
         *
         * @param event the corresponding {@code MouseEvent}
         * @return whether the {@code MouseHandler} should stay active
         */
        private boolean handleMouseEvent(final MouseEvent event) {
            final int mouseX = InteractiveShapeRoi.this.constrainValue(event.getX(), bounds.getMinX(), bounds.getMaxX());
            final int mouseY = InteractiveShapeRoi.this.constrainValue(event.getY(), bounds.getMinY(), bounds.getMaxY());
            boolean stayHandler = false;
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                stayHandler = handleMousePressed(event, mouseX, mouseY);
            } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                // Deltas are measured from the press position, not from the previous event, so
                // they accumulate over the drag. Example: pressed at (10, 20) and dragged to (15,
                // 18) gives dX = 5 and dY = -2. Both positions are clamped to the bounds first, so
                // the deltas stop growing once the mouse leaves them.
                final int dX = mouseX - getInitMouseX();
                final int dY = mouseY - getInitMouseY();
                stayHandler = handleMouseDragged(event, mouseX, mouseY, dX, dY);
            } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                stayHandler = handleMouseReleased(event, mouseX, mouseY);
            } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
                stayHandler = handleMouseClicked(event, mouseX, mouseY);
            } else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
                stayHandler = handleMouseMoved(event, mouseX, mouseY);
            } else {
                // Any other type, such as MOUSE_ENTERED or MOUSE_EXITED, ends the handler as
                // cancelled and never reaches a subclass.
                finish(true);
                return false;
            }
            // A false result from any handler method finishes the handler as not cancelled. The
            // listener, if any, still decides whether the changes stay.
            if (!stayHandler) {
                finish(false);
            }
            return stayHandler;
        }

        /**
         * Handle a MouseEvent for this {@code MouseHandler} when the mouse was pressed.
         *
         * @param event          the corresponding {@code MouseEvent}
         * @param mouseX         the X position of the mouse
         * @param mouseY         the Y position of the mouse
         * @return whether the {@code MouseHandler} should stay active
         */
        protected boolean handleMousePressed(final MouseEvent event, final int mouseX, final int mouseY) {
            // With the defaults, pressing and dragging keep the handler active, while release,
            // click and move end it.
            return true;
        }

        /**
         * Handle a MouseEvent for this {@code MouseHandler} when the mouse was dragged.
         *
         * @param event          the corresponding {@code MouseEvent}
         * @param mouseX         the X position of the mouse
         * @param mouseY         the Y position of the mouse
         * @param dX             the difference between the X position of the mouse and its initial X position when the MouseHandler
         *                       started
         * @param dY             the difference between the Y position of the mouse and its initial Y position when the MouseHandler
         *                       started
         * @return whether the {@code MouseHandler} should stay active
         */
        protected boolean handleMouseDragged(final MouseEvent event, final int mouseX, final int mouseY,
                                             final int dX, final int dY) {
            return true;
        }

        /**
         * Handle a MouseEvent for this {@code MouseHandler} when the mouse was released.
         *
         * @param event          the corresponding {@code MouseEvent}
         * @param mouseX         the X position of the mouse
         * @param mouseY         the Y position of the mouse
         * @return whether the {@code MouseHandler} should stay active
         */
        protected boolean handleMouseReleased(final MouseEvent event, final int mouseX, final int mouseY) {
            return false;
        }

        /**
         * Handle a MouseEvent for this {@code MouseHandler} when the mouse was clicked.
         *
         * @param event          the corresponding {@code MouseEvent}
         * @param mouseX         the X position of the mouse
         * @param mouseY         the Y position of the mouse
         * @return whether the {@code MouseHandler} should stay active
         */
        protected boolean handleMouseClicked(final MouseEvent event, final int mouseX, final int mouseY) {
            return false;
        }

        /**
         * Handle a MouseEvent for this {@code MouseHandler} when the mouse was moved.
         *
         * @param event          the corresponding {@code MouseEvent}
         * @param mouseX         the X position of the mouse
         * @param mouseY         the Y position of the mouse
         * @return whether the {@code MouseHandler} should stay active
         */
        protected boolean handleMouseMoved(final MouseEvent event, final int mouseX, final int mouseY) {
            // Returning false here means a plain move without a button ends the handler, so
            // overriders that track hovering must return true.
            return false;
        }

        @Override
        public final void handleAbortion() {
            finish(true);
        }

        /**
         * Finish the {@code MouseHandler} and call the provided {@code MouseListener} (if any exists).
         *
         * @param wasCancelled whether the {@code MouseHandler} was cancelled; it is passed on to the {@code MouseListener}, and without a
         *                     {@code MouseListener} a cancelled {@code MouseHandler} resets the geometry
         */
        private synchronized void finish(boolean wasCancelled) {
            // This guard makes finish idempotent. An abortion after a release has already finished
            // the handler neither calls the listener twice nor releases a second modification.
            if (!isFinished) {
                isFinished = true;
                InteractiveShapeRoi.this.setCursor(null);
                BiFunction<U, Boolean, Boolean> listener = InteractiveShapeRoi.this.getMouseListener();
                if (listener != null) {
                    Boolean keepChanges = listener.apply(unsafeUCast(this), wasCancelled);
                    // A null result counts as discard, so a listener must return true explicitly
                    // to keep the changes.
                    if (keepChanges == null || !keepChanges) {
                        InteractiveShapeRoi.this.setGeometry(getInitGeometry());
                    }
                } else if (wasCancelled) {
                    InteractiveShapeRoi.this.setGeometry(getInitGeometry());
                }
                // This must stay after the setGeometry calls above. The reset then happens while
                // the modification is still active, so the stable geometry never exposes the
                // discarded state, and the final invalidation picks up the restored geometry. It
                // pairs with the addActiveModification call in handleMousePressed(MouseEvent). A
                // handler finished before it received a press has no count of its own to release.
                InteractiveShapeRoi.this.removeActiveModification();
            }
        }

        @SuppressWarnings("unchecked")
        private U unsafeUCast(final InteractiveShapeRoi<T, U, V, G>.MouseHandler value) {
            return (U) value;
        }
    }
}
