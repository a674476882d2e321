/*
 * Turns mouse and scroll events on a frameset view into panning, frame-stack scrolling, zooming,
 * window/level changes, and ROI creation, editing or point picking. For each event the active
 * flavour comes from the modifier keys, and otherwise from the configured flavour. A mouse press
 * chooses a MouseHandler, which then gets drag, release, click and move events until one of its
 * methods returns false and it is dropped; changing the flavour aborts it. Drag and scroll updates
 * are deferred through FxActuatorManager onto the FX thread, so a burst of events ends in one
 * update.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.image.WindowableImage;
import de.norraren.ikr.base.util.image.WindowedImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class FramesetViewInputHandlerStandard implements FramesetViewInputHandler {
	/**
	 * Used when no modifier key is held and the configured flavour is null.
	 */
	public final static Flavour DEFAULT_FLAVOUR = Flavour.Simple.PAN;

	private final FramesetView<?> framesetView;
	private final ObjectProperty<Flavour> flavour;
	private final BooleanProperty scrollStackPermitted;

	/**
	 * Scroll deltas build up here between queued updates; the update that runs reads and resets
	 * them with getAndSet(0), so deltas from skipped updates are not lost.
	 */
	private final AtomicInteger scrollEventAccumulatedScaleDelta;
	private final AtomicInteger scrollEventAccumulatedScrollStackDelta;
	/**
	 * Zoom and stack scrolling use separate managers so that a pending update of one cannot
	 * suppress the other.
	 */
	private final FxActuatorManager scrollEventActuatorManagerScale;
	private final FxActuatorManager scrollEventActuatorManagerScrollStack;

	/**
	 * Holds the handler between the press that acquired it and the first handler call that returns
	 * false; null while no gesture is active.
	 */
	private MouseHandler mouseHandler;

	public FramesetViewInputHandlerStandard(FramesetView<?> framesetView, Flavour flavour) {
		scrollEventAccumulatedScaleDelta = new AtomicInteger();
		scrollEventAccumulatedScrollStackDelta = new AtomicInteger();
		scrollEventActuatorManagerScale = new FxActuatorManager();
		scrollEventActuatorManagerScrollStack = new FxActuatorManager();

		this.framesetView = framesetView;
		this.flavour = new SimpleObjectProperty<>(flavour);
		// A mid-gesture flavour change aborts the running handler, so its remaining events are not
		// sent to a handler chosen under the old flavour.
		this.flavour.addListener((obsVal, oldVal, newVal) -> {
			// Cancel current mouse handler when flavour changes
			if (mouseHandler != null) {
				mouseHandler.handleAbortion();
				mouseHandler = null;
			}
		});
		// Stack scrolling is allowed by default.
		scrollStackPermitted = new SimpleBooleanProperty(true);
	}

	public FramesetViewInputHandlerStandard(FramesetView<?> framesetView) {
		this(framesetView, DEFAULT_FLAVOUR);
	}

	public FramesetView<?> getFramesetView() {
		return framesetView;
	}

	public Flavour getFlavour() {
		return flavour.get();
	}

	public void setFlavour(Flavour flavour) {
		this.flavour.set(flavour);
	}

	public ObjectProperty<Flavour> flavourProperty() {
		return flavour;
	}

	public boolean isScrollStackPermitted() {
		return scrollStackPermitted.get();
	}

	public void setScrollStackPermitted(boolean scrollStackPermitted) {
		this.scrollStackPermitted.set(scrollStackPermitted);
	}

	public BooleanProperty scrollStackPermittedProperty() {
		return scrollStackPermitted;
	}

	/**
	 * A null event counts as having no modifier keys held.
	 */
	public Flavour getActiveFlavour(MouseEvent event) {
		return event != null
				? getActiveFlavour(event.isShiftDown(), event.isControlDown(), event.isAltDown(),
						event.isMetaDown())
				: getActiveFlavour(false, false, false, false);
	}

	public Flavour getActiveFlavour(ScrollEvent event) {
		return event != null
				? getActiveFlavour(event.isShiftDown(), event.isControlDown(), event.isAltDown(),
						event.isMetaDown())
				: getActiveFlavour(false, false, false, false);
	}

	/**
	 * Modifier precedence is Alt, then Control, then Shift, so Control+Shift gives SCALE and
	 * Alt+Control gives PAN.
	 */
	private Flavour getActiveFlavour(boolean shiftDown, boolean controlDown, boolean altDown,
			boolean metaDown) {
		if (altDown) {
			return Flavour.Simple.PAN;
		}
		if (controlDown) {
			return Flavour.Simple.SCALE;
		}
		if (shiftDown) {
			return Flavour.Simple.SCROLL_STACK;
		}
		Flavour flavour = getFlavour();
		if (flavour != null) {
			return flavour;
		}
		return DEFAULT_FLAVOUR;
	}

	@Override
	public void filterMouseEvent(MouseEvent event) {
		// Mouse press - Acquire mouse handler
		if (event.getEventType() == MouseEvent.MOUSE_PRESSED && mouseHandler == null) {
			// A null handler leaves the press unconsumed, for example primary PAN, so later
			// handlers can still see it.
			mouseHandler = getMouseHandler(event, getActiveFlavour(event));
			if (mouseHandler != null) {
				boolean stayActive = mouseHandler.handleMousePressed(event);
				if (!stayActive) {
					mouseHandler = null;
				}
				event.consume();
			}
		}

		// Mouse drag - Validate/invalidate mouse handler
		if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && mouseHandler != null) {
			// Drags that have not left the press position are not forwarded, but they are still
			// consumed while a handler is active.
			if (!event.isStillSincePress()) {
				boolean stayActive = mouseHandler.handleMouseDragged(event);
				if (!stayActive) {
					mouseHandler = null;
				}
			}
			event.consume();
		}

		// Mouse release - Release mouse handler
		if (event.getEventType() == MouseEvent.MOUSE_RELEASED && mouseHandler != null) {
			boolean stayActive = mouseHandler.handleMouseReleased(event);
			if (!stayActive) {
				mouseHandler = null;
			}
			event.consume();
		}

		// Mouse click - Pass to mouse handler or handle as plain click
		if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
			if (mouseHandler != null) {
				boolean stayActive = mouseHandler.handleMouseClicked(event);
				if (!stayActive) {
					mouseHandler = null;
				}
				event.consume();
			} else if (event.isStillSincePress()) {
				boolean handled = handleClick(event, getActiveFlavour(event));
				// Consume event only when flavour was not 'IGNORE_...'
				if (handled) {
					event.consume();
				}
			}
		}

		// Mouse move - Validate/invalidate mouse handler
		if (event.getEventType() == MouseEvent.MOUSE_MOVED && mouseHandler != null) {
			boolean stayActive = mouseHandler.handleMouseMoved(event);
			if (!stayActive) {
				mouseHandler = null;
			}
			event.consume();
		}
	}

	/**
	 * Returns null for primary PAN or IGNORE_PRIMARY_BUTTON_CLICK, for unrecognised flavour types
	 * and for other buttons. The secondary button gets a no-op handler that swallows its gesture.
	 */
	private MouseHandler getMouseHandler(MouseEvent event, Flavour flavour) {
		switch (event.getButton()) {
			case PRIMARY: {
				if (flavour instanceof Flavour.Simple) {
					switch ((Flavour.Simple) flavour) {
						case PAN:
						case IGNORE_PRIMARY_BUTTON_CLICK:
							return null;
						case SCROLL_STACK:
							return scrollStack(event);
						case SCALE:
							return scale(event);
						case WINDOW_LEVEL:
							return modifyWindowLevel(event);
						case EDIT_ROI:
							return editRoi(event);
					}
				}
				if (flavour instanceof Flavour.NewRoi) {
					return addNewRoi(event, (Flavour.NewRoi<?>) flavour);
				}
				if (flavour instanceof Flavour.SelectPoint) {
					return selectPoint(event, (Flavour.SelectPoint) flavour);
				}
				// Any other Flavour implementation falls through to return null.
				break;
			}
			case MIDDLE: {
				return modifyWindowLevel(event);
			}
			case SECONDARY: {
				return MouseHandler.noOp();
			}
		}
		return null;
	}

	private MouseHandler scrollStack(MouseEvent event) {
		if (!isScrollStackPermitted()) {
			// A no-op handler still consumes the gesture, so a press in this flavour does nothing
			// rather than falling through.
			return MouseHandler.noOp();
		}
		// Stack scrolling clears any ROI selection before the drag starts.
		framesetView.setSelectedRoi(null);
		return new SimpleMouseDragHandler() {
			private final double initY = event.getScreenY();
			private final int initFrameIndex = framesetView.getFrameIndex();
			private final FxActuatorManager actuatorManager = new FxActuatorManager();

			@Override
			public boolean handleMouseDragged(MouseEvent event) {
				// Permission is checked on every drag, so turning the property off mid-drag stops
				// further frame changes.
				if (isScrollStackPermitted()) {
					actuatorManager.addActuator(() -> {
						// Every 10 screen pixels move one frame; e.g. start frame 10 and a drag 30
						// px down gives round(10 - 3) = 7, and dragging up raises the index.
						int newFrameIndex = (int) Math.round(initFrameIndex
								- 0.1 * (event.getScreenY() - initY));
						framesetView.setTargetFrameIndex(newFrameIndex);
					});
				}
				return true;
			}
		};
	}

	private MouseHandler scale(MouseEvent event) {
		return new SimpleMouseDragHandler() {
			private final double initY = event.getScreenY();
			private final double initScale = framesetView.getScale();
			private final Point2D pivot = new Point2D(event.getX(), event.getY());
			private final FxActuatorManager actuatorManager = new FxActuatorManager();

			@Override
			public boolean handleMouseDragged(MouseEvent event) {
				actuatorManager.addActuator(() -> {
					// Scale changes by 0.01 per screen pixel relative to the press; e.g. start 1.0
					// and a drag 50 px down gives 0.5. The pivot stays at the press position.
					double newScale = initScale - 0.01 * (event.getScreenY() - initY);
					framesetView.setTargetScale(newScale, pivot);
				});
				return true;
			}
		};
	}

	/**
	 * The left/right drag distance moves the window center and the up/down drag distance changes
	 * the window width, both relative to their values at the press.
	 */
	private MouseHandler modifyWindowLevel(MouseEvent event) {
		// NB:
		// - Note that the coordinates given during mouse events are relative to the top-left corner
		//   of the node, whereas the screen coordinates of the mouse event are anchored in the
		//   top left corner of the screen
		Image image = framesetView.getCurrentImage();
		final WindowedImage initialWindowedImage = image instanceof WindowedImage
				? (WindowedImage) image
				: null;
		final WindowableImage windowableImage = initialWindowedImage != null
				? initialWindowedImage.getWindowableImage()
				: null;
		// If the current image is not windowable, a no-op handler swallows the gesture.
		if (initialWindowedImage != null && windowableImage != null) {
			return new SimpleMouseDragHandler() {
				private final double initX = event.getScreenX();
				private final double initY = event.getScreenY();
				private final double initCenter = initialWindowedImage.getWindowCenter();
				private final double initWidth = initialWindowedImage.getWindowWidth();
				// The steps scale with the starting values; e.g. center 400 over an 800 px wide
				// view gives -0.5 per pixel, so 100 px right gives 350. Width 1000 over a 500 px
				// high view gives -2, so 50 px down gives 900.
				private final double centerStep = -1.0 * initCenter / framesetView.getWidth();
				private final double widthStep = -1.0 * initWidth / framesetView.getHeight();
				private final FxActuatorManager actuatorManager = new FxActuatorManager();

				@Override
				public boolean handleMouseDragged(MouseEvent event) {
					actuatorManager.addActuator(() -> {
						double newCenter = initCenter + centerStep * (event.getScreenX() - initX);
						double newWidth = initWidth + widthStep * (event.getScreenY() - initY);
						// The width is kept at least 1 however far the mouse is dragged.
						newWidth = Math.max(newWidth, 1);
						windowableImage.setWindow((float) newCenter, (float) newWidth);
					});
					return true;
				}
			};
		}
		return MouseHandler.noOp();
	}

	private <T extends InteractiveShapeRoi> MouseHandler addNewRoi(MouseEvent event,
			Flavour.NewRoi<T> flavour) {

		Image frame = framesetView.getCurrentImage();
		BiFunction<Point, Rectangle, T> roiSupplier = flavour.getRoiSupplier();
		if (frame != null && roiSupplier != null) {
			// The press position is rounded to integer coordinates, and the bounds cover the full
			// frame size, rounded.
			Point initPos = new Point((int) Math.round(event.getX()),
					(int) Math.round(event.getY()));
			Rectangle bounds = new Rectangle(0, 0, (int) Math.round(frame.getWidth()),
					(int) Math.round(frame.getHeight()));
			T roi = roiSupplier.apply(initPos, bounds);
			// If the supplier declines by returning null, or no frame is shown, the gesture is
			// swallowed by a no-op handler.
			if (roi != null) {
				return roi.getMouseCreationHandler(event, bounds);
			}
		}
		return MouseHandler.noOp();
	}

	private MouseHandler editRoi(MouseEvent event) {
		Image frame = framesetView.getCurrentImage();
		if (frame != null) {
			int x = (int) Math.round(event.getX());
			int y = (int) Math.round(event.getY());
			int z = framesetView.getFrameIndex();
			List<InteractiveShapeRoi> selectableRois = new ArrayList<>();
			for (FrameOverlay overlay : framesetView.getAllOverlays()) {
				if (overlay instanceof InteractiveShapeRoi) {
					InteractiveShapeRoi roi = (InteractiveShapeRoi) overlay;
					if (roi.isSelectableAt(x, y, z)) {
						selectableRois.add(roi);
					}
				}
			}
			// Sorted in ascending order, so the lowest selection priority wins. The sort is
			// stable, so equal priorities keep overlay order.
			selectableRois.sort(
					(roiA, roiB) -> Double.compare(roiA.getSelectionPriority(),
							roiB.getSelectionPriority()));
			if (selectableRois.size() > 0) {
				InteractiveShapeRoi selectedRoi = selectableRois.get(0);
				Rectangle bounds = new Rectangle(0, 0, (int) Math.round(frame.getWidth()),
						(int) Math.round(frame.getHeight()));
				framesetView.setSelectedRoi(selectedRoi);
				return selectedRoi.getMouseHandler(event, bounds);
			}
		}
		// If nothing is selectable, the selection is cleared and null is returned, leaving the
		// press unconsumed.
		framesetView.setSelectedRoi(null);
		return null;
	}

	private MouseHandler selectPoint(MouseEvent event, Flavour.SelectPoint flavour) {
		Consumer<Point> pointConsumer = flavour.getPointConsumer();
		if (pointConsumer != null) {
			Point point = new Point((int) Math.round(event.getX()),
					(int) Math.round(event.getY()));
			// The point is reported once, at the press; the no-op handler then swallows the rest
			// of the gesture.
			pointConsumer.accept(point);
		}
		return MouseHandler.noOp();
	}

	/**
	 * Handles a plain mouse click according to the pressed button and the active flavour.
	 * Returns false only if the click is to be ignored.
	 */
	private boolean handleClick(MouseEvent event, Flavour flavour) {
		// Only a click count of exactly 2 is a double click; a triple click is not.
		boolean doubleClick = event.getClickCount() == 2;
		switch (event.getButton()) {
			case PRIMARY: {
				if (flavour instanceof Flavour.Simple) {
					switch ((Flavour.Simple) flavour) {
						case PAN:
							if (doubleClick) {
								return toggleZoom(event);
							}
							break;
						case IGNORE_PRIMARY_BUTTON_CLICK:
							return false;
						case SCALE:
							// In SCALE, any primary click zooms in one step at the pointer, and a
							// secondary click zooms out one step.
							return zoom(event, 1);
						case WINDOW_LEVEL:
							if (doubleClick) {
								return autoWindowLevel(event);
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			case MIDDLE: {
				if (doubleClick) {
					return autoWindowLevel(event);
				}
				break;
			}
			case SECONDARY: {
				if (flavour instanceof Flavour.Simple) {
					switch ((Flavour.Simple) flavour) {
						case SCALE:
							return zoom(event, -1);
						default:
							break;
					}
				}
				break;
			}
		}
		// Every other button and flavour combination counts as handled, even when nothing happens,
		// so the click is consumed.
		return true;
	}

	private boolean toggleZoom(MouseEvent event) {
		// If the scale is not the optimum, it snaps to the optimum; otherwise it goes to 1.0
		// around the pointer. The exact double comparison means a scale only close to the optimum
		// still counts as not optimum.
		if (framesetView.getScale() != framesetView.getOptimumScale()) {
			framesetView.scaleToOptimum();
		} else {
			final Point2D pivot = new Point2D(event.getX(), event.getY());
			framesetView.setTargetScale(1.0, pivot);
		}
		return true;
	}

	private boolean zoom(MouseEvent event, int steps) {
		final Point2D pivot = new Point2D(event.getX(), event.getY());
		framesetView.increaseScaleBy(steps, pivot);
		return true;
	}

	/**
	 * Returns true even when the current image has no windowable source, so the click is consumed
	 * anyway.
	 */
	private boolean autoWindowLevel(MouseEvent event) {
		Image image = framesetView.getCurrentImage();
		WindowedImage windowedImage = image instanceof WindowedImage ? (WindowedImage) image : null;
		WindowableImage windowableImage = windowedImage != null ? windowedImage.getWindowableImage()
				: null;
		if (windowableImage != null) {
			windowableImage.activateAutoWindow();
		}
		return true;
	}

	@Override
	public void handleMouseEvent(MouseEvent event) {
		// No-op
	}

	@Override
	public void filterScrollEvent(ScrollEvent event) {
		// Determine delta
		int delta = 0;
		// Dividing by the multiplier turns pixel deltas into notches; e.g. deltaY 80 with
		// multiplier 40 gives 2. Vertical delta is used first, and horizontal delta only when no
		// vertical delta exists.
		if (event.getDeltaY() != 0 && event.getMultiplierY() != 0) {
			delta = (int) Math.round(event.getDeltaY() / event.getMultiplierY());
		} else if (event.getDeltaX() != 0 && event.getMultiplierX() != 0) {
			delta = (int) Math.round(event.getDeltaX() / event.getMultiplierX());
		}

		// Scrolling zooms only when the active flavour is SCALE; every other flavour scrolls the
		// stack, if that is permitted.
		if (getActiveFlavour(event) == Flavour.Simple.SCALE) {

			scrollEventAccumulatedScaleDelta.addAndGet(delta);
			scrollEventActuatorManagerScale.addActuator(() -> {
				// The pivot comes from the event whose queued update finally runs.
				Point2D pivot = new Point2D(event.getX(), event.getY());
				framesetView.increaseScaleBy(scrollEventAccumulatedScaleDelta.getAndSet(0), pivot);
			});

		} else if (isScrollStackPermitted()) {

			scrollEventAccumulatedScrollStackDelta.addAndGet(delta);
			scrollEventActuatorManagerScrollStack.addActuator(() -> {
				framesetView.setSelectedRoi(null);
				framesetView.increaseFrameIndexBy(
						scrollEventAccumulatedScrollStackDelta.getAndSet(0));
			});

		}

		// Scroll events are always consumed, even when neither action applies.
		event.consume();
	}

	@Override
	public void handleScrollEvent(ScrollEvent event) {
		// No-op
	}

	/*
	 * Panning is enabled in this handler
	 */
	@Override
	public ObservableBooleanValue panningEnabled() {
		// A new, always-true property is returned on each call.
		return new SimpleBooleanProperty(true);
	}

	/**
	 * Coalesces bursts of updates: each call bumps a counter and queues a runnable, and only the
	 * runnable that brings the counter back to zero runs its actuator. E.g. three queued calls
	 * decrement to 2, then 1, then 0, so only the third actuator runs.
	 */
	private static class FxActuatorManager {
		private final AtomicInteger waiting;

		{
			waiting = new AtomicInteger();
		}

		private void addActuator(Runnable actuator) {
			waiting.incrementAndGet();
			Platform.runLater(() -> {
				if (waiting.decrementAndGet() == 0) {
					actuator.run();
				}
			});
		}
	}

	/**
	 * Base for plain drag gestures: the press keeps the handler active, and release, click or move
	 * ends it. Subclasses supply only handleMouseDragged, and aborting does nothing.
	 */
	private static abstract class SimpleMouseDragHandler extends MouseHandler {
		@Override
		public final boolean handleMousePressed(MouseEvent event) {
			return true;
		}
		@Override
		public final boolean handleMouseReleased(MouseEvent event) {
			return false;
		}
		@Override
		public final boolean handleMouseClicked(MouseEvent event) {
			return false;
		}
		@Override
		public final boolean handleMouseMoved(MouseEvent event) {
			return false;
		}
		@Override
		public final void handleAbortion() {}
	}

	/**
	 * Each handle method returns whether the handler stays active for the rest of the gesture.
	 */
	public static abstract class MouseHandler {
		/**
		 * Stays active through the press and drags and ends on release, so the whole gesture is
		 * consumed without effect.
		 */
		public static MouseHandler noOp() {
			return new MouseHandler() {
				@Override
				public final boolean handleMousePressed(MouseEvent event) {
					return true;
				}

				@Override
				public final boolean handleMouseDragged(MouseEvent event) {
					return true;
				}

				@Override
				public final boolean handleMouseReleased(MouseEvent event) {
					return false;
				}

				@Override
				public final boolean handleMouseClicked(MouseEvent event) {
					return false;
				}

				@Override
				public final boolean handleMouseMoved(MouseEvent event) {
					return false;
				}

				@Override
				public final void handleAbortion() {
				}
			};
		}

		public abstract boolean handleMousePressed(MouseEvent event);

		public abstract boolean handleMouseDragged(MouseEvent event);

		public abstract boolean handleMouseReleased(MouseEvent event);

		public abstract boolean handleMouseClicked(MouseEvent event);

		public abstract boolean handleMouseMoved(MouseEvent event);

		public abstract void handleAbortion();
	}

	public static interface Flavour {
		enum Simple implements Flavour {
			PAN, IGNORE_PRIMARY_BUTTON_CLICK, SCROLL_STACK, SCALE, WINDOW_LEVEL, EDIT_ROI
		}

		/**
		 * The supplier gets the rounded press point and the frame bounds and may return null to
		 * decline.
		 */
		public static class NewRoi<T extends InteractiveShapeRoi> implements Flavour {
			private final BiFunction<Point, Rectangle, T> roiSupplier;

			public NewRoi(BiFunction<Point, Rectangle, T> roiSupplier) {
				this.roiSupplier = roiSupplier;
			}

			public BiFunction<Point, Rectangle, T> getRoiSupplier() {
				return roiSupplier;
			}
		}

		/**
		 * The consumer gets the rounded press position for each primary press in this flavour.
		 */
		public static class SelectPoint implements Flavour {
			private final Consumer<Point> pointConsumer;

			public SelectPoint(Consumer<Point> pointConsumer) {
				this.pointConsumer = pointConsumer;
			}

			public Consumer<Point> getPointConsumer() {
				return pointConsumer;
			}
		}
	}
}
