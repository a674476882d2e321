/*
 * Base for regions of interest drawn as shapes that the user can select, move, resize and delete
 * with the mouse. A subclass maps a mouse position to a mode through getMouseHandlerMode, and
 * getMouseHandler builds an inner MouseHandler for that mode. The handler records the geometry and
 * the clamped mouse position at construction and routes each event to an overridable hook per
 * event type. When it finishes, it keeps the new geometry or restores the recorded one, depending
 * on the mouse listener. While a handler runs it holds an active-modification count, which drives
 * isBeingModified and stops the stable geometry from following intermediate changes.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.gui.geometry.Circle;
import de.norraren.ikr.base.gui.geometry.GeometryRO;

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

public abstract class InteractiveShapeRoi<T extends InteractiveShapeRoi<T, U, V, G>,
											U extends InteractiveShapeRoi<T, U, V, G>.MouseHandler,
											V extends InteractiveShapeRoi.MouseHandlerMode,
											G extends GeometryRO>
extends ShapeRoi
implements GeometricRoi<G>
{
	/**
	 * A mode chosen from the mouse position; its cursor is set on the shape node when the press
	 * arrives and cleared again in finish.
	 */
	public static interface MouseHandlerMode
	{
		Cursor getCursor();
	}

	/**
	 * One mouse interaction on this roi, created per interaction so the initial geometry and mouse
	 * position stay fixed. Subclasses override the protected hooks, and a hook returning false
	 * ends the interaction.
	 */
	public abstract class MouseHandler extends FramesetViewInputHandlerStandard.MouseHandler
	{
		private final V mouseHandlerMode;
		private final G initGeometry;
		private final int initMouseX;
		private final int initMouseY;
		private final Rectangle bounds;
		private boolean isFinished;

		public MouseHandler(V mouseHandlerMode, MouseEvent event, Rectangle bounds)
		{
			this.mouseHandlerMode = mouseHandlerMode;
			// Taken at construction; finish restores this geometry when the interaction is
			// cancelled or the listener rejects the change.
			this.initGeometry = InteractiveShapeRoi.this.getGeometry();
			// Clamped with the same rule as later events, so drag deltas are measured between
			// clamped points; e.g. a press at x = -3 with bounds 0..100 records 0.
			this.initMouseX = constrainValue(event.getX(), bounds.getMinX(), bounds.getMaxX());
			this.initMouseY = constrainValue(event.getY(), bounds.getMinY(), bounds.getMaxY());
			this.bounds = bounds;
			this.isFinished = false;
		}

		public T getRoi()
		{
			// Unchecked cast; it relies on T being the concrete subclass of this roi.
			return (T) InteractiveShapeRoi.this;
		}

		public V getMouseHandlerMode()
		{
			return this.mouseHandlerMode;
		}

		public G getInitGeometry()
		{
			return this.initGeometry;
		}

		public int getInitMouseX()
		{
			return this.initMouseX;
		}

		public int getInitMouseY()
		{
			return this.initMouseY;
		}

		public Rectangle getBounds()
		{
			return this.bounds;
		}

		public boolean isFinished()
		{
			return this.isFinished;
		}

		/**
		 * Only the press takes an active modification and sets the cursor, while finish releases
		 * both, so the press is expected to be the first event this handler sees.
		 */
		@Override
		public final boolean handleMousePressed(MouseEvent event)
		{
			addActiveModification();
			setCursor(getMouseHandlerMode().getCursor());
			return handleMouseEvent(event);
		}

		@Override
		public final boolean handleMouseDragged(MouseEvent event)
		{
			return handleMouseEvent(event);
		}

		@Override
		public final boolean handleMouseReleased(MouseEvent event)
		{
			return handleMouseEvent(event);
		}

		@Override
		public final boolean handleMouseClicked(MouseEvent event)
		{
			return handleMouseEvent(event);
		}

		@Override
		public final boolean handleMouseMoved(MouseEvent event)
		{
			return handleMouseEvent(event);
		}

		/**
		 * Clamps the coordinates, dispatches on the event type, and finishes as not cancelled as
		 * soon as a hook returns false.
		 */
		private boolean handleMouseEvent(MouseEvent event)
		{
			boolean stayHandler = false;
			int mouseX = constrainValue(event.getX(), this.bounds.getMinX(), this.bounds.getMaxX());
			int mouseY = constrainValue(event.getY(), this.bounds.getMinY(), this.bounds.getMaxY());

			if (event.getEventType() == MouseEvent.MOUSE_PRESSED)
			{
				stayHandler = handleMousePressed(event, mouseX, mouseY);
			}
			else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED)
			{
				// Deltas are taken from the press position, not from the previous drag event, so
				// hooks apply them to the initial geometry; e.g. a press at (10,10) and a drag to
				// (25,4) give dX = 15, dY = -6.
				int dX = mouseX - getInitMouseX();
				int dY = mouseY - getInitMouseY();
				stayHandler = handleMouseDragged(event, mouseX, mouseY, dX, dY);
			}
			else if (event.getEventType() == MouseEvent.MOUSE_RELEASED)
			{
				stayHandler = handleMouseReleased(event, mouseX, mouseY);
			}
			else if (event.getEventType() == MouseEvent.MOUSE_CLICKED)
			{
				stayHandler = handleMouseClicked(event, mouseX, mouseY);
			}
			else if (event.getEventType() == MouseEvent.MOUSE_MOVED)
			{
				stayHandler = handleMouseMoved(event, mouseX, mouseY);
			}
			else
			{
				// Any other event type, such as entering or exiting, cancels the interaction.
				finish(true);
				return false;
			}

			if (!stayHandler) finish(false);

			return stayHandler;
		}

		/**
		 * By default press and drag keep the handler, while release, click and move end it, so a
		 * plain press-drag-release completes on the release.
		 */
		protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY)
		{
			return true;
		}

		protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY)
		{
			return true;
		}

		protected boolean handleMouseReleased(MouseEvent event, int mouseX, int mouseY)
		{
			return false;
		}

		protected boolean handleMouseClicked(MouseEvent event, int mouseX, int mouseY)
		{
			return false;
		}

		protected boolean handleMouseMoved(MouseEvent event, int mouseX, int mouseY)
		{
			return false;
		}

		/**
		 * Outside cancellation goes through finish(true), so the geometry is restored unless the
		 * listener returns true.
		 */
		@Override
		public final void handleAbortion()
		{
			finish(true);
		}

		/**
		 * Synchronized and guarded by isFinished, so the listener and removeActiveModification run
		 * at most once per handler even if an abortion and a final event both arrive.
		 */
		private synchronized void finish(boolean wasCancelled)
		{
			if (this.isFinished) return;
			this.isFinished = true;
			setCursor(null);

			BiFunction<U, Boolean, Boolean> listener = getMouseListener();
			// Without a listener, a completed change is kept and a cancelled one is reverted.
			if (listener != null)
			{
				// The listener gets this handler and the cancel flag; a null or false return
				// restores the initial geometry, so it can veto even a completed change.
				Boolean keepChanges = listener.apply((U) this, wasCancelled);
				if (keepChanges == null || !keepChanges) setGeometry(getInitGeometry());
			}
			else if (wasCancelled) setGeometry(getInitGeometry());

			// Released last, so isBeingModified turns false only after the final geometry is in
			// place, and the stable geometry updates once to that value.
			removeActiveModification();
		}
	}

	protected static final int MOUSE_CLICK_TOLERANCE = 5;

	/**
	 * Drives highlighted through the constructor binding; only subclasses can set it.
	 */
	protected final ReadOnlyBooleanWrapper selected = new ReadOnlyBooleanWrapper(false);
	protected final BooleanProperty selectable = new SimpleBooleanProperty(false);
	protected final BooleanProperty moveable = new SimpleBooleanProperty(false);
	protected final BooleanProperty resizeable = new SimpleBooleanProperty(false);
	protected final BooleanProperty deletable = new SimpleBooleanProperty(false);
	/**
	 * Consulted by finish; its return value decides whether a finished interaction's geometry is
	 * kept.
	 */
	protected final ObjectProperty<BiFunction<U, Boolean, Boolean>> mouseListener = new SimpleObjectProperty<>();
	/**
	 * Called by deleteFrom with the list, only after this roi was actually removed from it.
	 */
	protected final ObjectProperty<Consumer<ObservableList<? super InteractiveShapeRoi<T, U, V, G>>>> deletionListener = new SimpleObjectProperty<>();

	/**
	 * Bound lazily on first call to stableGeometryProperty.
	 */
	private final ReadOnlyObjectWrapper<G> stableGeometry = new ReadOnlyObjectWrapper<>();
	private final ReadOnlyBooleanWrapper isBeingModified = new ReadOnlyBooleanWrapper(false);

	/**
	 * Nesting depth of modifications. isBeingModified is true exactly while this is above zero,
	 * and both change only under the isBeingModified lock.
	 */
	private final AtomicInteger activeModifications = new AtomicInteger(0);


	/**
	 * Returns null for any shape that is none of these four types.
	 */
	public static InteractiveShapeRoi<?, ?, ?, ?> of(Shape shape)
	{
		if (shape instanceof Rectangle)
			return new RectangleRoi((Rectangle) shape);
		if (shape instanceof Circle)
			return new CircleRoi((Circle) shape);
		if (shape instanceof Polygon)
			return new PolygonRoi((Polygon) shape);
		if (shape instanceof Line2D)
			return new LineRoi((Line2D) shape);

		return null;
	}

	public static PointRoi of(Point point)
	{
		return new PointRoi(point);
	}


	public InteractiveShapeRoi(Color color, String label, IntPredicate appearsOnFrame)
	{
		super(color, label, appearsOnFrame);
		// After binding, highlighted follows selected and cannot be set directly, because JavaFX
		// rejects setting a bound property.
		this.highlighted.bind(this.selected);
	}


	public boolean isSelected()
	{
		return selected.get();
	}

	protected void setSelected(boolean selected)
	{
		this.selected.set(selected);
	}

	public ReadOnlyBooleanProperty selectedProperty()
	{
		return selected.getReadOnlyProperty();
	}

	public boolean isSelectable()
	{
		return this.selectable.get();
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable.set(selectable);
	}

	public BooleanProperty selectableProperty()
	{
		return this.selectable;
	}

	public boolean isMoveable()
	{
		return this.moveable.get();
	}

	public void setMoveable(boolean moveable)
	{
		this.moveable.set(moveable);
	}

	public BooleanProperty moveableProperty()
	{
		return this.moveable;
	}

	public boolean isResizeable()
	{
		return this.resizeable.get();
	}

	public void setResizeable(boolean resizeable)
	{
		this.resizeable.set(resizeable);
	}

	public BooleanProperty resizeableProperty()
	{
		return this.resizeable;
	}

	public boolean isDeletable()
	{
		return this.deletable.get();
	}

	public void setDeletable(boolean deletable)
	{
		this.deletable.set(deletable);
	}

	public BooleanProperty deletableProperty()
	{
		return this.deletable;
	}

	public BiFunction<U, Boolean, Boolean> getMouseListener()
	{
		return this.mouseListener.get();
	}

	public void setMouseListener(BiFunction<U, Boolean, Boolean> mouseListener)
	{
		this.mouseListener.set(mouseListener);
	}

	public void unsetMouseListener()
	{
		setMouseListener(null);
	}

	public ObjectProperty<BiFunction<U, Boolean, Boolean>> mouseListenerProperty()
	{
		return this.mouseListener;
	}

	public Consumer<ObservableList<? super InteractiveShapeRoi<T, U, V, G>>> getDeletionListener()
	{
		return this.deletionListener.get();
	}

	public void setDeletionListener(Consumer<ObservableList<? super InteractiveShapeRoi<T, U, V, G>>> deletionListener)
	{
		this.deletionListener.set(deletionListener);
	}

	public void unsetDeletionListener()
	{
		setDeletionListener(null);
	}

	public ObjectProperty<Consumer<ObservableList<? super InteractiveShapeRoi<T, U, V, G>>>> deletionListenerProperty()
	{
		return this.deletionListener;
	}

	/**
	 *
	 * The stable geometry is a cached copy of the current geometry that only changes when
	 * the geometry changes and the changed geometry is not part of an ongoing modification,
	 * i.e. when {@link #isBeingModified()} returns {@code false}.
	 *
	 * @return the stable geometry
	 */
	public G getStableGeometry()
	{
		return (G) stableGeometryProperty().get();
	}

	/**
	 *
	 * The stable geometry is a cached copy of the current geometry that only changes when
	 * the geometry changes and the changed geometry is not part of an ongoing modification,
	 * i.e. when {@link #isBeingModified()} returns {@code false}.
	 *
	 * @return the read-only property of the stable geometry
	 */
	public ReadOnlyObjectProperty<G> stableGeometryProperty()
	{
		// Double-checked under a lock so that only one binding, and one pair of listeners on
		// geometry and isBeingModified, is ever created.
		if (!this.stableGeometry.isBound())
		{
			synchronized (this.stableGeometry)
			{
				if (!this.stableGeometry.isBound())
				{
					// A custom ObjectBinding allows geometry changes to invalidate the
					// binding only while isBeingModified is false
					this.stableGeometry.bind(new ObjectBinding<G>()
					{
						{
							geometryProperty().addListener((obsVal, oldVal, newVal) -> geometryListener(obsVal, oldVal, newVal));
							isBeingModifiedProperty().addListener((obsVal, oldVal, newVal) -> isBeingModifiedListener(obsVal, oldVal, newVal));
						}

						private void geometryListener(ObservableValue<? extends G> obsVal, G oldVal, G newVal)
						{
							// Changes during a modification leave the binding valid, so it keeps
							// its old value; e.g. a drag that moves the geometry five times
							// changes the stable geometry once, when the modification ends.
							if (!isBeingModified()) invalidate();
						}

						private void isBeingModifiedListener(ObservableValue<? extends Boolean> obsVal, Boolean oldVal, Boolean newVal)
						{
							// Invalidates when the last modification ends, so the next read picks
							// up the geometry reached by then.
							if (!newVal) invalidate();
						}

						@Override
						protected G computeValue()
						{
							// Reads the geometry at the time of access, after an invalidation.
							return InteractiveShapeRoi.this.getGeometry();
						}
					});
				}
			}
		}
		return this.stableGeometry.getReadOnlyProperty();
	}

	public boolean isBeingModified()
	{
		return this.isBeingModified.get();
	}

	public ReadOnlyBooleanProperty isBeingModifiedProperty()
	{
		return this.isBeingModified.getReadOnlyProperty();
	}

	/**
	 * The first increment sets isBeingModified; the checks throw whenever the counter and the flag
	 * disagree, and a non-positive count means it was already negative or overflowed.
	 */
	protected void addActiveModification()
	{
		synchronized (this.isBeingModified)
		{
			int newCount = this.activeModifications.incrementAndGet();
			if (newCount <= 0) throw new IllegalStateException("addActiveModification was called with activeModifications being smaller than zero");
			if (newCount == 1)
			{
				if (this.isBeingModified.get()) throw new IllegalStateException("addActiveModification was called without any modification being already active but with isBeingModified set to true");
				this.isBeingModified.set(true);
			}
			else
			{
				if (!this.isBeingModified.get()) throw new IllegalStateException("addActiveModification was called with at least one modification being already active but with isBeingModified set to false");
			}
		}
	}

	/**
	 * Decrements with compareAndSet under the same lock as add; the last removal clears
	 * isBeingModified, which invalidates the stable geometry.
	 */
	protected void removeActiveModification()
	{
		synchronized (this.isBeingModified)
		{
			int oldCount = this.activeModifications.get();
			if (oldCount <= 0) throw new IllegalStateException("removeActiveModification was called without activeModifications being larger than zero");
			if (!this.activeModifications.compareAndSet(oldCount, oldCount - 1)) throw new ConcurrentModificationException("the value of activeModifications changed unexpectedly during the execution of removeActiveModification");
			if (!this.isBeingModified.get()) throw new IllegalStateException("removeActiveModification was called with at least one modification being active but with isBeingModified set to false");
			if (oldCount == 1) this.isBeingModified.set(false);
		}
	}

	/**
	 * The count is released in finally even if the task throws, so geometry changes inside the
	 * task reach the stable geometry once, at the end.
	 */
	protected void runAsModification(Runnable task)
	{
		addActiveModification();
		try
		{
			task.run();
		}
		finally
		{
			removeActiveModification();
		}
	}

	/**
	 * z is the frame tested with appearsOnFrame; the point must also map to a non-null mode.
	 */
	public boolean isSelectableAt(int x, int y, int z)
	{
		return isSelectable() && !isHidden() && appearsOnFrame(z) && getMouseHandlerMode(x, y) != null;
	}

	protected boolean isLabelSelectableAt(int x, int y)
	{
		// Label bounds are in the parent's coordinates of the text node, so x and y must be in
		// that space.
		Bounds labelBounds = this.text.getBoundsInParent();
		return labelBounds != null && labelBounds.contains(x, y);
	}

	public double getSelectionPriority()
	{
		return getArea();
	}

	/**
	 * Throws before touching the list if the roi is not deletable. removeAll with a one-element
	 * list removes every element equal to this roi.
	 */
	public boolean deleteFrom(ObservableList<? super InteractiveShapeRoi<T, U, V, G>> list)
	throws UnsupportedOperationException
	{
		if (!isDeletable()) throw new UnsupportedOperationException("roi is not deletable");

		boolean changed = list.removeAll(Arrays.asList(this));

		if (changed)
		{
			Consumer<ObservableList<? super InteractiveShapeRoi<T, U, V, G>>> listener = getDeletionListener();
			if (listener != null) listener.accept(list);
		}

		return changed;
	}

	protected MouseHandler getMouseHandler(MouseEvent event, Rectangle bounds)
	{
		// Clamped first, so the mode lookup uses the same coordinates the handler will record. A
		// null result means this roi does not take the event.
		int mouseX = constrainValue(event.getX(), bounds.getMinX(), bounds.getMaxX());
		int mouseY = constrainValue(event.getY(), bounds.getMinY(), bounds.getMaxY());

		V mouseHandlerMode = getMouseHandlerMode(mouseX, mouseY);

		return mouseHandlerMode != null ? getMouseHandler(event, bounds, mouseHandlerMode) : null;
	}

	protected MouseHandler getMouseCreationHandler(MouseEvent event, Rectangle bounds)
	{
		// Uses the fixed creation mode whatever the position; null when the subclass offers none.
		V mouseHandlerMode = getMouseHandlerCreationMode();

		return mouseHandlerMode != null ? getMouseHandler(event, bounds, mouseHandlerMode) : null;
	}

	protected abstract V getMouseHandlerMode(int x, int y);

	protected abstract V getMouseHandlerCreationMode();

	protected abstract MouseHandler getMouseHandler(MouseEvent event, Rectangle bounds, V mouseHandlerMode);

	protected int constrainValue(double value, double min, double max)
	{
		// Rounds the value and both limits to int, then clamps; e.g. 12.6 with limits 0..10.4
		// gives 13, then min(13, 10) = 10. If min exceeds max, min wins.
		return Math.max(Math.min((int) Math.round(value), (int) Math.round(max)), (int) Math.round(min));
	}

	protected boolean isApprox(double value, double target, double tolerance)
	{
		// Inclusive at both ends of target ± tolerance.
		return target - tolerance <= value && value <= target + tolerance;
	}

	protected boolean isBetween(double value, double min, double max, double tolerance)
	{
		// True when the value lies within tolerance of the interval; e.g. value 3, range 5..9,
		// tolerance 2: 5 <= 5 and 1 <= 9, so true.
		return (min <= value + tolerance) && (value - tolerance <= max);
	}

	private void setCursor(Cursor cursor)
	{
		// Does nothing while no shape node exists.
		javafx.scene.Node shape = getShapeNode();
		if (shape != null) shape.setCursor(cursor);
	}
}
