/*
 * A rectangular region of interest backed by four int properties: x, y, width and height. A
 * read-only geometry value is rebuilt from all four whenever any of them changes, and a JavaFX
 * Rectangle node is bound to them and to the inherited stroke and fill properties, so it redraws
 * on its own. For pointer input, getMouseHandlerMode picks a mode from where the pointer is
 * (corner, edge, interior or label), getMouseHandler wraps that mode in a handler, and the
 * handler's press and drag methods rewrite the four properties relative to the starting geometry.
 * bindGeometry instead drives all four from an outside value until unbindGeometry is called.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.RectangleRO;

import java.awt.Point;
import java.util.function.IntPredicate;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public class RectangleRoi extends InteractiveShapeRoi<RectangleRoi, RectangleRoi.MouseHandler, RectangleRoi.MouseHandlerMode, RectangleRO> {

    /**
     * Each mode carries the cursor shown for it, and getCursor returns null for CREATE and SELECT.
     */
    public enum MouseHandlerMode implements InteractiveShapeRoi.MouseHandlerMode {
        CREATE(null),
        SELECT(null),
        MOVE(Cursor.MOVE),
        RESIZE_LEFT(Cursor.W_RESIZE),
        RESIZE_RIGHT(Cursor.E_RESIZE),
        RESIZE_TOP(Cursor.N_RESIZE),
        RESIZE_BOTTOM(Cursor.S_RESIZE),
        RESIZE_UPPER_LEFT(Cursor.NW_RESIZE),
        RESIZE_UPPER_RIGHT(Cursor.NE_RESIZE),
        RESIZE_LOWER_LEFT(Cursor.SW_RESIZE),
        RESIZE_LOWER_RIGHT(Cursor.SE_RESIZE);

        private final Cursor cursor;

        private MouseHandlerMode(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public Cursor getCursor() {
            return cursor;
        }
    }

    public class MouseHandler
            extends InteractiveShapeRoi<RectangleRoi, RectangleRoi.MouseHandler, RectangleRoi.MouseHandlerMode, RectangleRO>.MouseHandler {

        /**
         * Serves as the starting size of a newly created box and as the smallest width a drag may
         * leave; smaller results are dropped.
         */
        private static final int MINIMUM_WIDTH = 20;
        private static final int MINIMUM_HEIGHT = 20;

        public MouseHandler(MouseHandlerMode mouseHandlerMode, MouseEvent event, java.awt.Rectangle bounds) {
            super(mouseHandlerMode, event, bounds);
        }

        @Override
        protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY) {
            // A press in create mode places a 20 by 20 box at the pointer. The upper limit passed
            // to constrainValue is the bounds maximum minus the size, so that with bounds 0 to 100
            // the box can start at 80 at most and still end inside.
            if (getMouseHandlerMode() == MouseHandlerMode.CREATE) {
                int width = MINIMUM_WIDTH;
                int height = MINIMUM_HEIGHT;
                int x = constrainValue(mouseX, getBounds().getMinX(), getBounds().getMaxX() - width);
                int y = constrainValue(mouseY, getBounds().getMinY(), getBounds().getMaxY() - height);
                setX(x);
                setY(y);
                setWidth(width);
                setHeight(height);
            }

            return true;
        }

        @Override
        protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY) {
            // Starts from the current values so that a mode which changes only one axis keeps the
            // others as they are.
            int newX = getX();
            int newY = getY();
            int newWidth = getWidth();
            int newHeight = getHeight();

            switch (getMouseHandlerMode()) {
                case CREATE:
                    // Spans from the press point to the pointer in either direction: a press at x
                    // 50 and a pointer at 30 give x 30 and width 20.
                    newX = Math.min(getInitMouseX(), mouseX);
                    newY = Math.min(getInitMouseY(), mouseY);
                    newWidth = Math.abs(getInitMouseX() - mouseX);
                    newHeight = Math.abs(getInitMouseY() - mouseY);
                    break;
                case MOVE:
                    // Shifts the starting position by the drag offset, limited by the current size
                    // so the whole box stays within the bounds.
                    newX = constrainValue(getInitGeometry().getX() + dX, getBounds().getMinX(), getBounds().getMaxX() - newWidth);
                    newY = constrainValue(getInitGeometry().getY() + dY, getBounds().getMinY(), getBounds().getMaxY() - newHeight);
                    break;
                case RESIZE_UPPER_LEFT:
                    // Dragging a left or top edge changes the size by the opposite of the offset
                    // and moves the origin by the size lost, so the far edge stays fixed. Starting
                    // at x 10 with width 50 and dX 15 gives width 35 and x 25, and the right edge
                    // stays at 60. Math.max keeps the size from going below zero.
                    newWidth = Math.max(getInitGeometry().getWidth() - dX, 0);
                    newHeight = Math.max(getInitGeometry().getHeight() - dY, 0);
                    newX = getInitGeometry().getX() + (getInitGeometry().getWidth() - newWidth);
                    newY = getInitGeometry().getY() + (getInitGeometry().getHeight() - newHeight);
                    break;
                case RESIZE_UPPER_RIGHT:
                    // Right and bottom edges change only the size; the origin on that axis stays
                    // where it was.
                    newWidth = Math.max(getInitGeometry().getWidth() + dX, 0);
                    newHeight = Math.max(getInitGeometry().getHeight() - dY, 0);
                    newY = getInitGeometry().getY() + (getInitGeometry().getHeight() - newHeight);
                    break;
                case RESIZE_LOWER_LEFT:
                    newWidth = Math.max(getInitGeometry().getWidth() - dX, 0);
                    newHeight = Math.max(getInitGeometry().getHeight() + dY, 0);
                    newX = getInitGeometry().getX() + (getInitGeometry().getWidth() - newWidth);
                    break;
                case RESIZE_LOWER_RIGHT:
                    newWidth = Math.max(getInitGeometry().getWidth() + dX, 0);
                    newHeight = Math.max(getInitGeometry().getHeight() + dY, 0);
                    break;
                case RESIZE_LEFT:
                    newWidth = Math.max(getInitGeometry().getWidth() - dX, 0);
                    newX = getInitGeometry().getX() + (getInitGeometry().getWidth() - newWidth);
                    break;
                case RESIZE_RIGHT:
                    newWidth = Math.max(getInitGeometry().getWidth() + dX, 0);
                    break;
                case RESIZE_TOP:
                    newHeight = Math.max(getInitGeometry().getHeight() - dY, 0);
                    newY = getInitGeometry().getY() + (getInitGeometry().getHeight() - newHeight);
                    break;
                case RESIZE_BOTTOM:
                    newHeight = Math.max(getInitGeometry().getHeight() + dY, 0);
                    break;
            }

            // A result below the minimum is dropped for that axis, keeping the last accepted
            // values. Position and size are written together so the fixed edge cannot drift. A
            // create drag shorter than 20 therefore keeps the 20 by 20 box from the press.
            if (newWidth >= MINIMUM_WIDTH) {
                setX(newX);
                setWidth(newWidth);
            }
            if (newHeight >= MINIMUM_HEIGHT) {
                setY(newY);
                setHeight(newHeight);
            }

            return true;
        }
    }

    /**
     * The four properties are the only editable state; geometry and the drawn node both follow
     * from them.
     */
    private final IntegerProperty x;
    private final IntegerProperty y;
    private final IntegerProperty width;
    private final IntegerProperty height;
    private final ReadOnlyObjectWrapper<RectangleRO> geometry;
    private final Rectangle rect;

    public RectangleRoi(int x, int y, int width, int height, Color color, String label, IntPredicate appearsOnFrame) {
        super(color, label, appearsOnFrame);
        this.x = new SimpleIntegerProperty(x);
        this.y = new SimpleIntegerProperty(y);
        this.width = new SimpleIntegerProperty(width);
        this.height = new SimpleIntegerProperty(height);
        // The binding lists all four properties as dependencies, so a change to any one of them
        // rebuilds the RectangleRO.
        this.geometry = new ReadOnlyObjectWrapper<>();
        this.geometry.bind(Bindings.createObjectBinding(
                () -> new RectangleRO(getX(), getY(), getWidth(), getHeight()),
                new Observable[]{this.x, this.y, this.width, this.height}
        ));

        // The drawn node is owned by this region and gets all of its geometry and colours through
        // bindings, never through direct sets.
        rect = new Rectangle();
        rect.xProperty().bind((ObservableValue) this.x);
        rect.yProperty().bind((ObservableValue) this.y);
        rect.widthProperty().bind((ObservableValue) this.width);
        rect.heightProperty().bind((ObservableValue) this.height);
        rect.strokeWidthProperty().bind((ObservableValue) strokeWidth);
        rect.strokeProperty().bind(strokeColor);
        rect.fillProperty().bind(fillColor);
        // An inside stroke keeps the outline within x to x + width, so a thicker stroke does not
        // grow the drawn area past the region.
        rect.setStrokeType(StrokeType.INSIDE);

        bindLabelPosition();
    }

    public RectangleRoi(int x, int y, int width, int height, Color color, String label) {
        // This predicate accepts every int it is given.
        this(x, y, width, height, color, label, idx -> true);
    }

    public RectangleRoi(int x, int y, int width, int height, Color color) {
        this(x, y, width, height, color, null);
    }

    public RectangleRoi(int x, int y, int width, int height) {
        this(x, y, width, height, DEFAULT_COLOR);
    }

    public RectangleRoi(int x, int y) {
        // Creates a region of zero width and height at the given point.
        this(x, y, 0, 0);
    }

    public RectangleRoi() {
        this(0, 0);
    }

    public RectangleRoi(java.awt.Rectangle rect) {
        this(rect.x, rect.y, rect.width, rect.height);
    }

    public RectangleRoi(Point point) {
        this(point.x, point.y);
    }

    /**
     * @return The value of the property {@code x}.
     */
    public int getX() {
        return x.get();
    }

    /**
     * Sets the value of the property {@code x}.
     *
     * @param x the new value
     */
    public void setX(int x) {
        this.x.set(x);
    }

    /**
     * The x coordinate of the top-left corner of the rectangle.
     *
     * @return The property {@code int}.
     */
    public IntegerProperty xProperty() {
        return x;
    }

    /**
     * @return The value of the property {@code y}.
     */
    public int getY() {
        return y.get();
    }

    /**
     * Sets the value of the property {@code y}.
     *
     * @param y the new value
     */
    public void setY(int y) {
        this.y.set(y);
    }

    /**
     * The y coordinate of the top-left corner of the rectangle.
     *
     * @return The property {@code int}.
     */
    public IntegerProperty yProperty() {
        return y;
    }

    /**
     * @return The value of the property {@code width}.
     */
    public int getWidth() {
        return width.get();
    }

    /**
     * Sets the value of the property {@code width}.
     *
     * @param width the new value
     */
    public void setWidth(int width) {
        this.width.set(width);
    }

    /**
     * The size of the {@code Rectangle} as measured from the x coordinate to
     * the right edge of the {@code Rectangle} in the X-axis.
     *
     * @return The property {@code int}.
     */
    public IntegerProperty widthProperty() {
        return width;
    }

    /**
     * @return The value of the property {@code height}.
     */
    public int getHeight() {
        return height.get();
    }

    /**
     * Sets the value of the property {@code height}.
     *
     * @param height the new value
     */
    public void setHeight(int height) {
        this.height.set(height);
    }

    /**
     * The size of the {@code Rectangle} as measured from the y coordinate to
     * the bottom edge of the {@code Rectangle} in the Y-axis.
     *
     * @return The property {@code int}.
     */
    public IntegerProperty heightProperty() {
        return height;
    }

    @Override
    public RectangleRO getGeometry() {
        // Returns the RectangleRO built by the binding from the current four values.
        return geometry.get();
    }

    @Override
    public void setGeometry(RectangleRO geometry) {
        // While bindGeometry is in effect these setters fail, because JavaFX refuses to set a
        // bound property. Each set also rebuilds the geometry, so a listener can see a mix of old
        // and new values between the four calls.
        runAsModification(() -> {
            setX(geometry.getX());
            setY(geometry.getY());
            setWidth(geometry.getWidth());
            setHeight(geometry.getHeight());
        });
    }

    @Override
    public ReadOnlyObjectProperty<RectangleRO> geometryProperty() {
        return geometry.getReadOnlyProperty();
    }

    @Override
    public void bindGeometry(ObservableValue<RectangleRO> observableGeometry) {
        // Each property gets its own binding that reads the outside value, and a null geometry
        // maps every field to 0. Binding again replaces the earlier bindings.
        x.bind(Bindings.createIntegerBinding(() -> {
            RectangleRO rect = observableGeometry.getValue();
            return rect != null ? rect.getX() : 0;
        }, observableGeometry));
        y.bind(Bindings.createIntegerBinding(() -> {
            RectangleRO rect = observableGeometry.getValue();
            return rect != null ? rect.getY() : 0;
        }, observableGeometry));
        width.bind(Bindings.createIntegerBinding(() -> {
            RectangleRO rect = observableGeometry.getValue();
            return rect != null ? rect.getWidth() : 0;
        }, observableGeometry));
        height.bind(Bindings.createIntegerBinding(() -> {
            RectangleRO rect = observableGeometry.getValue();
            return rect != null ? rect.getHeight() : 0;
        }, observableGeometry));
    }

    @Override
    public void unbindGeometry() {
        // After unbinding, JavaFX properties keep the last value computed from the binding, so the
        // region stays where the bound geometry left it.
        x.unbind();
        y.unbind();
        width.unbind();
        height.unbind();
    }

    @Override
    public java.awt.Rectangle getShape() {
        // Builds a new AWT rectangle on each call, so changing it does not move the region.
        return new java.awt.Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    protected Rectangle getShapeNode() {
        return rect;
    }

    @Override
    public double getArea() {
        // The product is computed in int and then widened to double.
        return getWidth() * getHeight();
    }

    @Override
    protected MouseHandlerMode getMouseHandlerMode(int mouseX, int mouseY) {
        // The checks run in priority order: corners first, with a tolerance of 5 on both axes,
        // then edges, then the interior or label for moving, then for selecting. Corners must come
        // first because a point near a corner also passes the edge tests. For example, a pointer 3
        // right of minX and 2 below minY on a resizable region gives RESIZE_UPPER_LEFT even though
        // it is also inside the box.
        java.awt.Rectangle b = getShape();

        if (isResizeable() && isApprox(mouseX, b.getMinX(), 5) && isApprox(mouseY, b.getMinY(), 5)) {
            return MouseHandlerMode.RESIZE_UPPER_LEFT;
        } else if (isResizeable() && isApprox(mouseX, b.getMaxX(), 5) && isApprox(mouseY, b.getMinY(), 5)) {
            return MouseHandlerMode.RESIZE_UPPER_RIGHT;
        } else if (isResizeable() && isApprox(mouseX, b.getMinX(), 5) && isApprox(mouseY, b.getMaxY(), 5)) {
            return MouseHandlerMode.RESIZE_LOWER_LEFT;
        } else if (isResizeable() && isApprox(mouseX, b.getMaxX(), 5) && isApprox(mouseY, b.getMaxY(), 5)) {
            return MouseHandlerMode.RESIZE_LOWER_RIGHT;
        } else if (isResizeable() && isApprox(mouseX, b.getMinX(), 5) && isBetween(mouseY, b.getMinY(), b.getMaxY(), 5)) {
            return MouseHandlerMode.RESIZE_LEFT;
        } else if (isResizeable() && isApprox(mouseX, b.getMaxX(), 5) && isBetween(mouseY, b.getMinY(), b.getMaxY(), 5)) {
            return MouseHandlerMode.RESIZE_RIGHT;
        } else if (isResizeable() && isApprox(mouseY, b.getMinY(), 5) && isBetween(mouseX, b.getMinX(), b.getMaxX(), 5)) {
            return MouseHandlerMode.RESIZE_TOP;
        } else if (isResizeable() && isApprox(mouseY, b.getMaxY(), 5) && isBetween(mouseX, b.getMinX(), b.getMaxX(), 5)) {
            return MouseHandlerMode.RESIZE_BOTTOM;
        } else if (isMoveable() && (b.contains(mouseX, mouseY) || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.MOVE;
        } else if (isSelectable() && (b.contains(mouseX, mouseY) || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.SELECT;
        } else {
            // Null means no mode applies at this point, either because the pointer hits nothing or
            // because the region allows none of the matching actions.
            return null;
        }
    }

    @Override
    protected MouseHandlerMode getMouseHandlerCreationMode() {
        return MouseHandlerMode.CREATE;
    }

    @Override
    protected MouseHandler getMouseHandler(MouseEvent event, java.awt.Rectangle bounds, MouseHandlerMode mouseHandlerMode) {
        // Each call builds a new handler from the mode, the event and the bounds that clamp its
        // edits.
        return new MouseHandler(mouseHandlerMode, event, bounds);
    }
}
