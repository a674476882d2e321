package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.gui.image.WindowableImage;
import de.norraren.ikr.base.gui.image.WindowedImage;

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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * This class may be used within a {@link FramesetView} object implementing a standard way of interacting
 * with a {@link FramesetView}.
 * Its input handling mainly depends on the current selected {@link Flavour}.
 *
 */
public class FramesetViewInputHandlerStandard implements FramesetViewInputHandler {

    /**
     * This  {@link FramesetViewInputHandlerStandard} flavour is used if no other flavour is explicitly specified.
     */
    public static final Flavour DEFAULT_FLAVOUR = Flavour.Simple.PAN;

    /**
     * The framesetView whose input this {@link FramesetViewInputHandlerStandard} object is to handle.
     */
    private final FramesetView<?> framesetView;

    /**
     * Property representing the current flavour of this object. It determines the behaviour of the handler.
     */
    private final ObjectProperty<Flavour> flavour;

    /**
     * Property indicating whether stack-scrolling is generally allowed. This does not have an impact on
     * zoom-scroll-events.
     */
    private final BooleanProperty scrollStackPermitted;

    /**
     * Scroll events are handled 'lazy', which means that accumulated scroll events are handled as needed (e.g. to
     * switch slices) when OpenJFX seems to catch up after heavy load. This makes zooming and slice-scrolling via mouse
     * wheel much smoother.
     * <p>
     * The scroll event deltas are added to the accumulated delta variable. When OpenJFX is ready and receives a
     * requested 'acting' event (e.g. a 'lazy' 'switch slice' or 'zoom' event), the accumulated delta is read out and
     * reset to 0.
     */
    private final AtomicInteger scrollEventAccumulatedScaleDelta;
    /**
     * Scale and stack deltas have separate counters and actuator managers. This way a pending zoom
     * is never dropped in favour of a pending stack scroll, or the other way round.
     */
    private final AtomicInteger scrollEventAccumulatedScrollStackDelta;

    /**
     * By using this FxActuatorManager for both actions like zooming or changing the slice, the backlog of new rendering
     * tasks is prevented from getting too long, which would otherwise lead to many images being rendered until the last
     * version of the zoom factor or slice number is actually visible.
     */
    private final FxActuatorManager scrollEventActuatorManagerScale;
    private final FxActuatorManager scrollEventActuatorManagerScrollStack;

    /**
     * This is the (temporary) handler for events that have been consumed in a way that they have
     * to be continuously processed by the view, for example mouse dragging, which needs the previous
     * position of the mouse in order to determine how far the mouse has moved (and needs to be
     * constantly updated to track the most recent position for the next dragging-event calculation).
     */
    private MouseHandler mouseHandler;

    /**
     * Creates an input handler for a {@link FramesetView} (or one of its subclasses) with a specified {@link Flavour}
     *
     * @param framesetView The frameset view whose input is to be configured/handled by this handler
     * @param flavour the flavour with which to initialise this handler
     */
    public FramesetViewInputHandlerStandard(FramesetView<?> framesetView, Flavour flavour) {

        // frameView
        this.framesetView = framesetView;

        // flavour
        this.flavour = new SimpleObjectProperty<>(flavour);
        // A flavour change aborts and drops the active handler, so it receives no events under the
        // new flavour. A ChangeListener fires only when the value actually changes, so setting the
        // same flavour again aborts nothing.
        this.flavour.addListener((ChangeListener<Flavour>) (observable, oldValue, newValue) -> {
            if (mouseHandler!=null) {
                mouseHandler.handleAbortion();
                mouseHandler = null;
            }
        });

        // scroll stack permitted
        this.scrollStackPermitted = new SimpleBooleanProperty(true);

        // scrolling (scale & scroll stack)
        this.scrollEventAccumulatedScaleDelta = new AtomicInteger();
        this.scrollEventAccumulatedScrollStackDelta = new AtomicInteger();
        this.scrollEventActuatorManagerScale = new FxActuatorManager();
        this.scrollEventActuatorManagerScrollStack = new FxActuatorManager();

    }

    /**
     * Creates an input handler for a {@link FramesetView} (or one of its subclasses)
     *
     * @param framesetView The frameset view whose input is to be configured/handled by this handler
     */
    public FramesetViewInputHandlerStandard(FramesetView<?> framesetView) {
        // Without an explicit flavour, the handler starts in PAN.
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
     * A null event counts as no modifier pressed.
     */
    public Flavour getActiveFlavour(MouseEvent event) {
        return event!=null
                ? getActiveFlavour(event.isShiftDown(), event.isControlDown(), event.isAltDown(), event.isMetaDown())
                : getActiveFlavour(false, false, false, false);
    }

    public Flavour getActiveFlavour(ScrollEvent event) {
        return event!=null
                ? getActiveFlavour(event.isShiftDown(), event.isControlDown(), event.isAltDown(), event.isMetaDown())
                : getActiveFlavour(false, false, false, false);
    }

    /**
     * Modifiers override the set flavour with the precedence alt, then control, then shift. Meta
     * is ignored. A null flavour falls back to DEFAULT_FLAVOUR.
     */
    private Flavour getActiveFlavour(boolean shiftDown, boolean controlDown, boolean altDown, boolean metaDown) {

        // override 1: pan
        if (altDown)
            return Flavour.Simple.PAN;

        // override 2: scale
        if (controlDown)
            return Flavour.Simple.SCALE;

        // override 3: scroll stack
        if (shiftDown)
            return Flavour.Simple.SCROLL_STACK;

        // general flavour
        Flavour flavour = getFlavour();
        if (flavour!=null)
            return flavour;

        // fall-back: default
        return DEFAULT_FLAVOUR;
    }


    @Override
    public void filterMouseEvent(MouseEvent event) {

        /*
         * One of the flavours can be a flavour where the mouse pressed event does something that has to persist (e.g.
         * dragging the slices by mouse). Here, the method implementing the behaviour delivers a mouse handler (or a
         * no-op handler) that will receive future events to handle their respective behaviours.
         */
        if (event.getEventType()==MouseEvent.MOUSE_PRESSED && mouseHandler==null) {
            mouseHandler = getMouseHandler(event, getActiveFlavour(event));
            if (mouseHandler!=null) {
                boolean stayActive = mouseHandler.handleMousePressed(event);
                if (!stayActive)
                    mouseHandler = null;
                event.consume();
            }
        }

        /*
         * If the view has a mouse pressed event with intentions to stay active (by means of the mouse pressed handler
         * returning true), any further mouse drag events will be consumed in order to prevent the viewport to pan etc.
         */
        if (event.getEventType()==MouseEvent.MOUSE_DRAGGED && mouseHandler!=null) {
            // Drags are consumed while a handler is active, but a handler is sent only drags where
            // the mouse has moved since the press.
            if (!event.isStillSincePress()) {
                boolean stayActive = mouseHandler.handleMouseDragged(event);
                if (!stayActive)
                    mouseHandler = null;
            }
            event.consume();
        }

        // deal with handler release
        if (event.getEventType()==MouseEvent.MOUSE_RELEASED && mouseHandler!=null) {
            boolean stayActive = mouseHandler.handleMouseReleased(event);
            if (!stayActive)
                mouseHandler = null;
            event.consume();
        }

        /*
         * If there is a mouse handler requesting to stay active, it is notified that the mouse has been clicked.
         * If there is no active handler, further flavour-related handling is done if the click has been 'still'
         * since press (otherwise it was not a click but a mouse-drag).
         */
        if (event.getEventType()==MouseEvent.MOUSE_CLICKED) {
            // The event order is press, release, click. Handlers built on SimpleMouseDragHandler
            // or noOp return false on release, so they are already gone here, and a still click
            // then reaches handleClick. For example, SCALE builds a drag handler on press, drops
            // it on release, and zooms in by one step on the click.
            if (mouseHandler!=null) {
                boolean stayActive = mouseHandler.handleMouseClicked(event);
                if (!stayActive)
                    mouseHandler = null;
                event.consume();
            }
            else if (event.isStillSincePress()) {
                boolean handled = handleClick(event, getActiveFlavour(event));
                if (handled)
                    event.consume();
            }
        }

        /*
         * If the view has a mouse handler active (requesting to stay active),  any further mouse moved events will be
         * forwarded to the active mouse handler and consumed afterwards. The mouse handler can request to be removed
         * at that point.
         */
        if (event.getEventType()==MouseEvent.MOUSE_MOVED && mouseHandler!=null) {
            boolean stayActive = mouseHandler.handleMouseMoved(event);
            if (!stayActive)
                mouseHandler = null;
            event.consume();
        }

    }


    /**
     * This handler receives mouse events for as long as it returns {@code true} after a specific event has been passed
     * to it.
     */
    public static abstract class MouseHandler {

        /**
         * This mouse handler is inert, i.e. it just does nothing. It is used instead of {@code null} where the
         * following mouse events are to be consumed without any further action.
         */
        public static MouseHandler noOp() {
            // Press and drag return true, and release, click and move return false. The handler
            // therefore lives from press until release and swallows everything in between.
            return new MouseHandler() {
                @Override
                public final boolean handleMousePressed  (MouseEvent event) { return true;  }
                @Override
                public final boolean handleMouseDragged  (MouseEvent event) { return true;  }
                @Override
                public final boolean handleMouseReleased (MouseEvent event) { return false; }
                @Override
                public final boolean handleMouseClicked  (MouseEvent event) { return false; }
                @Override
                public final boolean handleMouseMoved    (MouseEvent event) { return false; }
                @Override
                public final void    handleAbortion()                       { /* nothing */ }
            };
        }

        /**
         * Each method returns whether the handler should keep receiving events. Returning false
         * removes it after the current event, which is still consumed.
         */
        public abstract boolean handleMousePressed  (MouseEvent event);
        public abstract boolean handleMouseDragged  (MouseEvent event);
        public abstract boolean handleMouseReleased (MouseEvent event);
        public abstract boolean handleMouseClicked  (MouseEvent event);
        public abstract boolean handleMouseMoved    (MouseEvent event);

        /**
         * Notifies the handler that it needs to do some cleanup because the change of flavour will cause the active
         * handler to stop receiving events. The handler must not leave hanging edits that would cause strange
         * mouse-event-behaviour while the view has a different active flavour.
         */
        public abstract void handleAbortion();
    }


    /**
     * A {@code SimpleMouseDragHandler} is an inner class implementation of {@link MouseHandler} which only defines the
     * {@link #handleMouseDragged(MouseEvent)} method of the drag handler. All other events do not affect the handler.
     */
    private static abstract class SimpleMouseDragHandler extends MouseHandler {
        /**
         * Same lifecycle as noOp: active from press to release, with only the drags doing work.
         */
        public final boolean handleMousePressed  (MouseEvent event) { return true;  }
        public abstract   boolean handleMouseDragged  (MouseEvent event); /* to be implemented! */
        public final boolean handleMouseReleased (MouseEvent event) { return false; }
        public final boolean handleMouseClicked  (MouseEvent event) { return false; }
        public final boolean handleMouseMoved    (MouseEvent event) { return false; }
        public final void    handleAbortion()                       { /* nothing */ }
    }

    private MouseHandler getMouseHandler(MouseEvent event, Flavour flavour) {

        /*
         * A handler that can keep the view's mouse event handling, i.e. that can be notified about further mouse events
         * related to the same action initiated by the mouse pressed event, is returned by calling the respective flavour
         * method. If it returns null, there is no mouse handler to be notified about future events.
         */
        switch (event.getButton()) {

            // introduce primary button behaviour
            case PRIMARY:
                // PAN and IGNORE_PRIMARY_BUTTON_CLICK return null, so the press is not consumed.
                if (flavour instanceof Flavour.Simple) switch ((Flavour.Simple) flavour) {
                    case PAN:
                        // no handler: the event is left to the view's default (panning) behaviour
                        return null;
                    case    IGNORE_PRIMARY_BUTTON_CLICK:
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
                // Flavours that are none of the known kinds fall through and give no handler.
                if (flavour instanceof Flavour.NewRoi)
                    return addNewRoi(event, (Flavour.NewRoi<?>) flavour);
                if (flavour instanceof Flavour.SelectPoint)
                    return selectPoint(event, (Flavour.SelectPoint) flavour);
                break; // break for regular flavour switch block

            // introduce middle button behaviour
            case MIDDLE:
                // The middle button always adjusts window/level, whatever the flavour.
                return modifyWindowLevel(event);

            // do not introduce clicking behaviour for secondary button press
            case SECONDARY:
                // The secondary press is consumed, and so are drags until release.
                return MouseHandler.noOp();
        }
        // Other buttons yield no handler and leave the press unconsumed.
        return null;

    }


    /**
     * Handles the specific decisions to be taken when a mouse clicking event occurs without any active mouse handler
     * and without the mouse having moved since press.
     *
     * @param event The {@link MouseEvent mouse event} to be handled.
     *
     * @return {@code true} iff the event was handled.
     */
    private boolean handleClick(MouseEvent event, Flavour flavour) {

        // is this a double-click? (this method is only called on standard-handler-mouse-click events anyway)
        boolean doubleClick = event.getClickCount()==2;

        // in many flavours, the mouse button is important
        switch (event.getButton()) {

            // primary button
            case PRIMARY:
                if (flavour instanceof Flavour.Simple) switch ((Flavour.Simple) flavour) {
                    case PAN:
                        // Only a click count of exactly 2 acts here. A third click in quick
                        // succession does nothing.
                        if (doubleClick)
                            return toggleZoom(event);
                        break;
                    case       IGNORE_PRIMARY_BUTTON_CLICK: // ignore everything
                        return false;
                    case SCALE:
                        return zoom(event, 1);
                    case WINDOW_LEVEL:
                        if (doubleClick)
                            return autoWindowLevel(event);
                        break;
                    /*
                     * Editing ROIs is handled via mouse press/drag rather than via click(s). Selectable points
                     * operate on mouse pressed only.
                     */
                }
                break; // for regular flavour

            // middle button
            case MIDDLE:
                if (doubleClick)
                    return autoWindowLevel(event);
                break;

            // right button
            case SECONDARY:
                if (flavour instanceof Flavour.Simple) switch ((Flavour.Simple) flavour) {
                    case SCALE:
                        return zoom(event, -1);
                }
                break; // for regular flavour

        }

        // Cases not matched above, such as a single PAN click or any EDIT_ROI click, still report
        // the click as handled, so it is consumed. Only IGNORE_PRIMARY_BUTTON_CLICK returns false.
        return true;
    }


    /**
     * Handles the standard scroll-stack behaviour.
     *
     * @param event The mouse event that triggered the action.
     *
     * @return the mouse handler that requests to stay connected to the event loop.
     */
    private MouseHandler scrollStack(MouseEvent event) {

        // stack scrolling not allowed: keep the current ROI selection
        if (!isScrollStackPermitted()) {

            // prevent more actions
            return MouseHandler.noOp();

        }

        // deselect ROI
        framesetView.setSelectedRoi(null);

        // drag uses mouse begin coordinates
        return new SimpleMouseDragHandler() {

            // store begin values
            private final double initY          = event.getScreenY();
            // Captured at press, so each drag sets an absolute target from this start.
            private final int initFrameIndex = framesetView.getFrameIndex();

            // one-use actuator manager
            private final FxActuatorManager actuatorManager = new FxActuatorManager();

            @Override
            public boolean handleMouseDragged(MouseEvent event) {
                // Permission is checked again on each drag. Revoking it mid-drag stops frame
                // changes, but the handler stays active until release.
                if (isScrollStackPermitted()) {
                    actuatorManager.addActuator(() -> {
                        // 0.1 frames per screen pixel, measured from the press position, and
                        // dragging downwards lowers the index. For example, start index 20 and a
                        // drag 35 px down give 20 - 3.5 = 16.5, which rounds to 17. Because the
                        // offset is absolute, dropped actuators lose no movement.
                        int newFrameIndex = (int) Math.round(initFrameIndex - 0.1 * (event.getScreenY() - initY));
                        framesetView.setTargetFrameIndex(newFrameIndex);
                    });
                }

                // keep active
                return true;
            }

        };


    }

    /**
     * Handles the standard scaling behaviour.
     *
     * @param event The mouse event triggering the scale operation.
     *
     * @return A mouse handler that keeps receiving mouse events.
     */
    private MouseHandler scale(MouseEvent event) {

        return new SimpleMouseDragHandler() {

            // store begin values
            private final double  initY     = event.getScreenY();
            private final double  initScale = framesetView.getScale();
            private final Point2D pivot     = new Point2D(event.getX(), event.getY());

            // one-use actuator manager
            private final FxActuatorManager actuatorManager = new FxActuatorManager();

            @Override
            public boolean handleMouseDragged(MouseEvent event) {
                actuatorManager.addActuator(() -> {
                    // 0.01 scale per screen pixel from the press position, and dragging upwards
                    // enlarges. For example, start scale 1.0 and a drag 50 px up give 1.5. The
                    // pivot stays at the press position for the whole drag.
                    double newScale = initScale - 0.01 * (event.getScreenY() - initY);
                    framesetView.setTargetScale(newScale, pivot);
                });

                // keep active
                return true;
            }
        };

    }


    /**
     * Handles the window level behaviour.
     *
     * @param event The mouse event with which to perform the handling.
     *
     * @return A mouse handler that keeps receiving mouse events.
     */
    private MouseHandler modifyWindowLevel(MouseEvent event) {

        // get image, if it is a window-able image
        Image image = framesetView.getCurrentImage();
        // Both the windowed image and its windowable source are needed. Otherwise noOp is
        // returned, which still consumes the press and later drags, so the view does not pan
        // either.
        WindowedImage initialWindowedImage = (image instanceof WindowedImage) ? (WindowedImage) image : null;
        WindowableImage windowableImage = initialWindowedImage!=null ? initialWindowedImage.getWindowableImage() : null;

        // only use handler if necessary elements (windowed & windowable image) are non-null
        if (initialWindowedImage!=null && windowableImage!=null) {

            // step sizes according to view size
            return new SimpleMouseDragHandler() {

                // store begin values
                private final double initX      = event.getScreenX();
                private final double initY      = event.getScreenY();
                private final double initCenter = initialWindowedImage.getWindowCenter();
                private final double initWidth  = initialWindowedImage.getWindowWidth();

                // calculate step size based on the view's width and height
                private final double centerStep = -1 * initCenter / framesetView.getWidth();
                // Dragging down the full view height reduces the width by initWidth. For example,
                // width 300 in a 600 px high view gives -0.5 per pixel, so a drag 100 px down
                // gives 250.
                private final double widthStep  = -1 * initWidth / framesetView.getHeight();

                // one-use actuator manager
                private final FxActuatorManager actuatorManager = new FxActuatorManager();

                @Override
                public boolean handleMouseDragged(MouseEvent event) {

                    actuatorManager.addActuator(() -> {
                        double newCenter = initCenter + centerStep * (event.getScreenX() - initX);
                        double newWidth  = initWidth  + widthStep  * (event.getScreenY() - initY);
                        // Keeps the window width at 1 or more, however far the drag goes.
                        newWidth = Math.max(newWidth, 1);
                        windowableImage.setWindow((float) newCenter, (float) newWidth);
                    });

                    // keep active
                    return true;
                }
            };
        }
        else {
            return MouseHandler.noOp();
        }

    }


    /**
     * Adds a new ROI to the view if it has been initiated via mouse-drag (on the view itself). This does not handle
     * ROI-shape editing, the method responsible here is {@link InteractiveShapeRoi#getMouseCreationHandler(MouseEvent, Rectangle)}.
     *
     * @param event The mouse event by which the ROI creation has been initiated.
     *
     * @return Just like the respective {@link MouseHandler} of the ROI performing the creation-event.
     *
     * @see #editRoi(MouseEvent)
     */
    private <T extends InteractiveShapeRoi<?, ?, ?, ?>>
    MouseHandler addNewRoi(MouseEvent event, Flavour.NewRoi<T> flavour) {

        // something to add ROI to?
        Image frame = framesetView.getCurrentImage();
        BiFunction<Point, Rectangle, T> roiSupplier = flavour.getRoiSupplier();

        // if there is a frame and a supplier, try to create a new ROI
        if (frame!=null && roiSupplier!=null) {

            // get info for ROI creation
            Point initPos = new Point((int) Math.round(event.getX()), (int) Math.round(event.getY()));
            // The bounds span the whole current frame, with its size rounded to whole pixels.
            Rectangle bounds = new Rectangle(
                    0,
                    0,
                    (int) Math.round(frame.getWidth()),
                    (int) Math.round(frame.getHeight())
            );

            // create new ROI
            T roi = roiSupplier.apply(initPos, bounds);

            // if successfully created, return handler
            if (roi!=null) {
                // From here on the ROI's own handler decides how long it stays active.
                return roi.getMouseCreationHandler(event, bounds);
            }

        }

        // fall-back: do nothing as there is currently no ROI to be modified
        return MouseHandler.noOp();

    }


    /**
     * Selects the ROI at the mouse position (the one with the lowest selection priority value) and returns its
     * mouse handler. If there is no such ROI, any selection is cleared.
     *
     * @param event The mouse event to be handled.
     *
     * @return the mouse handler of the selected ROI, or {@code null} if no ROI is selectable at the mouse position.
     */
    private MouseHandler editRoi(MouseEvent event) {

        // something to get the ROI from?
        Image frame = framesetView.getCurrentImage();

        // if there is a frame to get the mouse event from, and there is a ROI at the specified location, a ROI handler is returned
        if (frame!=null) {

            // get mouse event location
            int x = (int) Math.round(event.getX());
            int y = (int) Math.round(event.getY());
            // The frame index is read once at press time.
            int z = framesetView.getFrameIndex();

            // collect all ROIs of this view that can be selected at this location
            List<InteractiveShapeRoi<?,?,?,?>> selectableRois = new ArrayList<>();
            for (FrameOverlay overlay : framesetView.getAllOverlays()) {
                if (overlay instanceof InteractiveShapeRoi<?,?,?,?>) {
                    InteractiveShapeRoi<?,?,?,?> roi = (InteractiveShapeRoi<?,?,?,?>) overlay;
                    // The current frame index serves as z, so only ROIs selectable on this slice
                    // are collected.
                    if (roi.isSelectableAt(x, y, z)) {
                        selectableRois.add(roi);
                    }
                }
            }

            // sort the potentially selectable ROIs and grab the handler from the one with the lowest selection priority
            selectableRois.sort((roiA, roiB) ->
                Double.compare(roiA.getSelectionPriority(), roiB.getSelectionPriority())
            );
            // The lowest priority value wins. ArrayList.sort is stable, so ties keep the overlay
            // order.
            if (selectableRois.size()>0) {
                InteractiveShapeRoi<?, ?, ?, ?> selectedRoi = selectableRois.get(0);
                Rectangle bounds = new Rectangle(
                        0,
                        0,
                        (int) Math.round(frame.getWidth()),
                        (int) Math.round(frame.getHeight())
                );
                // Selected before its handler is returned, so the view shows the selection during
                // the edit.
                framesetView.setSelectedRoi(selectedRoi);
                return selectedRoi.getMouseHandler(event, bounds);
            }
        }

        // deselect any ROI that has previously been selected
        framesetView.setSelectedRoi(null);

        // fall-back: no mouse handler
        return null;
    }


    /**
     * Selects a point and passes the coordinates to the point consumer.
     *
     * @param event the event that initiates the selection
     */
    private MouseHandler selectPoint(MouseEvent event, Flavour.SelectPoint flavour) {
        // The point is sent on press. A null consumer sends nothing, but the press and drags are
        // still consumed until release.
        Consumer<Point> pointConsumer = flavour.getPointConsumer();

        // only use the method if there is a pointConsumer
        if (pointConsumer!=null) {

            // send the point
            Point point = new Point((int) Math.round(event.getX()), (int) Math.round(event.getY()));
            pointConsumer.accept(point);

        }

        return MouseHandler.noOp();
    }


    /**
     * Toggles zoom state. The view is scaled to its optimum scale, or, if it already has the optimum scale, to 100%
     * around the mouse position.
     *
     * @param event the event that triggers the zoom toggling.
     */
    private boolean toggleZoom(MouseEvent event) {

        // scale to optimum if not at optimum, otherwise to 100%
        if (framesetView.getScale()!=framesetView.getOptimumScale()) {
            // Exact double comparison, so any difference from the optimum counts as not optimal.
            framesetView.scaleToOptimum();
        }
        else {
            Point2D pivot = new Point2D(event.getX(), event.getY());
            // Scale 1 is 100%, with the mouse position as pivot.
            framesetView.setTargetScale(1, pivot);
        }
        return true;
    }


    /**
     * Steps zoom levels up or down at the mouse location.
     *
     * @param event The event instantiating the zoom action.
     * @param steps The number of zoom steps. To zoom out, use negative values for {@code steps}.
     *
     * @return {@code true}.
     */
    private boolean zoom(MouseEvent event, int steps) {

        // apply zoom
        Point2D pivot = new Point2D(event.getX(), event.getY());
        framesetView.increaseScaleBy(steps, pivot);
        return true;
    }


    /**
     * Activates the automatic window/level of the current image.
     *
     * @param event the event that starts the auto window/level setting.
     *
     * @return {@code true}
     */
    private boolean autoWindowLevel(MouseEvent event) {

        // get image, if it is a window-able image
        Image image = framesetView.getCurrentImage();
        WindowedImage windowedImage = (image instanceof WindowedImage) ? (WindowedImage) image : null;
        WindowableImage windowableImage = windowedImage!=null ? windowedImage.getWindowableImage() : null;

        // only act if there is a windowable image
        if (windowableImage!=null) {

            // calculate optimal window
            windowableImage.activateAutoWindow();

        }

        // Reports the click as handled even when the image is not windowable.
        return true;
    }


    /**
     * Everything is handled in the filter phase, so the handler phase does nothing.
     */
    @Override
    public void handleMouseEvent(MouseEvent event) {
    }


    @Override
    public void filterScrollEvent(ScrollEvent event) {

        // handle scroll
        int delta = 0;
        if (event.getDeltaY()!=0 && event.getMultiplierY()!=0) {
            // Converts the pixel delta back into wheel units. For example, deltaY 80 with
            // multiplierY 40 gives 2, and 20/40 = 0.5 rounds to 1. Deltas under half a unit round
            // to 0 and add nothing. The multiplier check avoids a division by zero, and the X axis
            // is used only when Y yields nothing.
            delta = (int) Math.round(event.getDeltaY() / event.getMultiplierY());
        }
        else if (event.getDeltaX()!=0 && event.getMultiplierX()!=0) {
            delta = (int) Math.round(event.getDeltaX() / event.getMultiplierX());
        }

        Flavour activeFlavour = getActiveFlavour(event);
        // Only an active SCALE flavour zooms. Every other flavour, including PAN and the ROI
        // flavours, scrolls the stack when that is permitted. The event is consumed in every case,
        // even when it changes nothing.
        if (activeFlavour==Flavour.Simple.SCALE) {

            // zoom:
            scrollEventAccumulatedScaleDelta.addAndGet(delta);
            // Only the last queued actuator runs, so the pivot comes from the newest scroll event.
            // getAndSet(0) reads and clears the sum in one step, so deltas added afterwards go to
            // the next run and are not lost.
            scrollEventActuatorManagerScale.addActuator(() -> {
                // get mouse position and current delta
                Point2D pivot = new Point2D(event.getX(), event.getY());

                // zoom
                framesetView.increaseScaleBy(scrollEventAccumulatedScaleDelta.getAndSet(0), pivot);

            });
        }
        else if (isScrollStackPermitted()) {
            scrollEventAccumulatedScrollStackDelta.addAndGet(delta);
            scrollEventActuatorManagerScrollStack.addActuator(() -> {
                // The ROI selection is cleared before every frame change caused by scrolling.
                framesetView.setSelectedRoi(null);
                framesetView.increaseFrameIndexBy(scrollEventAccumulatedScrollStackDelta.getAndSet(0));
            });
        }

        // mark scroll events as consumed (so that default handling does not take place)
        event.consume();

    }


    /**
     * Scroll input is fully handled and consumed in filterScrollEvent.
     */
    @Override
    public void handleScrollEvent(ScrollEvent event) {
    }


    @Override
    public ObservableBooleanValue panningEnabled() {
        // Each call returns a new property that is always true, so this handler never disables
        // panning.
        return new SimpleBooleanProperty(true);
    }



    /**
     * Utility class that runs {@link Runnable}s on the FX thread, but only the most recently added one of those
     * still pending. This prevents a backlog of outdated rendering operations when zooming and scrolling fast.
     */
    private static class FxActuatorManager {

        private final AtomicInteger waiting;

        public FxActuatorManager() {
            this.waiting = new AtomicInteger();
        }

        /**
         * Each call raises the counter and queues one runnable; each queued runnable lowers it
         * again, and only the one that brings it to 0 runs. For example, three calls before the FX
         * thread catches up leave the counter at 3; the first two runnables drop it to 2 and 1 and
         * skip, and the third drops it to 0 and runs. Skipped actuators lose nothing as long as
         * each actuator reads its input when it runs, as the accumulated scroll deltas and the
         * drag offsets from the press position do.
         */
        private void addActuator(Runnable actuator) {

            // mark that there is one more to process
            waiting.incrementAndGet();

            // as this is non-blocking, it is asked to be the next thing in the runnable chain to be done
            Platform.runLater(() -> {

                // only run if this is the most recent actuator (no further actuators are pending)
                if (waiting.decrementAndGet()==0) {

                    // launch with current values
                    actuator.run();
                }

            });
        }

    }
    

    /*
     ===================================================================================================
     ==== Flavours that determine the mouse event handling specific to the flavour being active. ======
     ===================================================================================================
     */

    /**
     * Marker interface for the flavours of this handler.
     */
    public interface Flavour {

        /**
         * Specifies some general flavours of this handler.
         *
         * @see #PAN
         * @see #IGNORE_PRIMARY_BUTTON_CLICK
         * @see #SCROLL_STACK
         * @see #SCALE
         * @see #WINDOW_LEVEL
         *
         */
        enum Simple implements Flavour {

            /**
             * The standard mode: double primary click toggles the zoom. Use the miscellaneous modifiers to switch to
             * more specific handling.
             */
            PAN,

            /**
             * No primary button events are handled in this flavour.
             */
            IGNORE_PRIMARY_BUTTON_CLICK,

            /**
             * The scroll stack mode lets the primary/1st mouse button drag change the slice.
             */
            SCROLL_STACK,

            /**
             * Dragging and clicking (as well as mouse wheel events) always rescale here. The primary/1st button does not
             * auto-scale here.
             */
            SCALE,

            /**
             * Dragging with the primary button modifies the window/level, a double click activates the automatic
             * window/level.
             */
            WINDOW_LEVEL,

            /**
             * This flavour is used when working with and editing ROIs.
             */
            EDIT_ROI

        }


        /**
         * This flavour creates a new ROI when pressing on the view with the primary mouse button.
         */
        class NewRoi<T extends InteractiveShapeRoi<?,?,?,?>> implements Flavour {

            private final BiFunction<Point, Rectangle, T> roiSupplier;

            public NewRoi(BiFunction<Point, Rectangle, T> roiSupplier) {
                this.roiSupplier = roiSupplier;
            }

            public BiFunction<Point, Rectangle, T> getRoiSupplier() {
                return roiSupplier;
            }

        }

        /**
         * This flavour expects a mouse-press event on the view, returning a point that is consumed by the
         * {@code pointConsumer} method.
         */
        class SelectPoint implements Flavour {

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
