/*
 * Models a line region of interest whose endpoints are four integer properties, from which a bound
 * Line node, a read-only LineRO geometry and the default label position are all derived. A change
 * to any coordinate therefore updates all three together. Mouse interaction takes two steps:
 * getMouseHandlerMode picks a mode from where the pointer lies relative to the endpoints, the
 * segment and the label, and getMouseHandler wraps that mode in a MouseHandler whose press and
 * drag callbacks rewrite the coordinates within the given bounds. bindGeometry can also drive the
 * coordinates from outside until unbindGeometry releases them.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.LineRO;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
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
import javafx.scene.shape.Line;

public class LineRoi extends InteractiveShapeRoi<LineRoi, LineRoi.MouseHandler, LineRoi.MouseHandlerMode, LineRO> {

    /**
     * Interaction modes for a line; each one reports its own cursor, and CREATE and SELECT report
     * null.
     */
    public enum MouseHandlerMode implements InteractiveShapeRoi.MouseHandlerMode {
        CREATE(null),
        SELECT(null),
        MOVE(Cursor.MOVE),
        RESIZE_START(Cursor.CLOSED_HAND),
        RESIZE_END(Cursor.CLOSED_HAND);
        private final Cursor cursor;
        MouseHandlerMode(Cursor cursor) {
            this.cursor = cursor;
        }
        @Override
        public Cursor getCursor() {
            return cursor;
        }
    }

    /**
     * Applies one press-and-drag gesture in a fixed mode, reading and writing the enclosing line's
     * coordinates and keeping new points between the bounds' min and max - 1.
     */
    public class MouseHandler extends InteractiveShapeRoi<LineRoi, MouseHandler, MouseHandlerMode, LineRO>.MouseHandler {

        public MouseHandler(MouseHandlerMode mouseHandlerMode, MouseEvent event, Rectangle bounds) {
            super(mouseHandlerMode, event, bounds);
        }

        /**
         * Only CREATE changes the line on press: the start goes to the pointer, and the end goes
         * one step to its right, or one to its left when the right neighbour would reach
         * getMaxX(). With bounds 0 to 100 and a start at 99, 100 < 100 fails, so the end is 98 and
         * the new line is never a single point.
         */
        @Override
        protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY) {
            if(getMouseHandlerMode() == MouseHandlerMode.CREATE) {
                int startX = constrainValue(mouseX, getBounds().getMinX(), getBounds().getMaxX()-1.0);
                int startY = constrainValue(mouseY, getBounds().getMinY(), getBounds().getMaxY()-1.0);
                int endX = (startX + 1) < getBounds().getMaxX() ? startX + 1 : startX - 1;
                int endY = startY;
                setStartX(startX);
                setStartY(startY);
                setEndX(endX);
                setEndY(endY);
            }
            return true;
        }

        /**
         * The drag starts from the current coordinates and replaces only those that the mode
         * moves, so SELECT leaves all four unchanged. MOVE and both RESIZE modes take the initial
         * geometry's point plus the total offset dX, dY rather than adding to the current value.
         */
        @Override
        protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY) {
            int newStartX = getStartX();
            int newStartY = getStartY();
            int newEndX = getEndX();
            int newEndY = getEndY();
            switch(getMouseHandlerMode()) {
                case CREATE:
                    newEndX = constrainValue(mouseX, getBounds().getMinX(), getBounds().getMaxX()-1.0);
                    newEndY = constrainValue(mouseY, getBounds().getMinY(), getBounds().getMaxY()-1.0);
                    break;
                case MOVE:
                    // keep the whole line inside the bounds while moving
                    int lengthX = Math.abs(getInitGeometry().getStartX() - getInitGeometry().getEndX());
                    int lengthY = Math.abs(getInitGeometry().getStartY() - getInitGeometry().getEndY());
                    // The range allowed for the start depends on which side of the end it lies. If
                    // the start lies left of the end, it may go from minX to maxX - lengthX - 1,
                    // otherwise from minX + lengthX to maxX - 1. Example: bounds 0 to 100 and a
                    // line from x 10 to 40 give lengthX 30 and maxStartX 70 - 1 = 69, so the end
                    // reaches at most 99.
                    int minStartX = (int)Math.round(newStartX < newEndX ? getBounds().getMinX() : getBounds().getMinX() + lengthX);
                    int maxStartX = (int)Math.round(newStartX < newEndX ? getBounds().getMaxX() - lengthX : getBounds().getMaxX()) - 1;
                    int minStartY = (int)Math.round(newStartY < newEndY ? getBounds().getMinY() : getBounds().getMinY() + lengthY);
                    int maxStartY = (int)Math.round(newStartY < newEndY ? getBounds().getMaxY() - lengthY : getBounds().getMaxY()) - 1;
                    newStartX = constrainValue(getInitGeometry().getStartX() + dX, minStartX, maxStartX);
                    newStartY = constrainValue(getInitGeometry().getStartY() + dY, minStartY, maxStartY);
                    // The end shifts by the same offset the start actually received, so the line
                    // keeps its initial length and direction.
                    newEndX = getInitGeometry().getEndX() + (newStartX - getInitGeometry().getStartX());
                    newEndY = getInitGeometry().getEndY() + (newStartY - getInitGeometry().getStartY());
                    break;
                // Each resize mode moves one endpoint to its initial position plus the drag offset
                // and leaves the other endpoint where it is.
                case RESIZE_START:
                    newStartX = constrainValue(getInitGeometry().getStartX() + dX, getBounds().getMinX(), getBounds().getMaxX()-1.0);
                    newStartY = constrainValue(getInitGeometry().getStartY() + dY, getBounds().getMinY(), getBounds().getMaxY()-1.0);
                    break;
                case RESIZE_END:
                    newEndX = constrainValue(getInitGeometry().getEndX() + dX, getBounds().getMinX(), getBounds().getMaxX()-1.0);
                    newEndY = constrainValue(getInitGeometry().getEndY() + dY, getBounds().getMinY(), getBounds().getMaxY()-1.0);
                    break;
                default:
                    break;
            }
            // A result in which both endpoints coincide is dropped entirely, so the line keeps its
            // previous coordinates rather than collapsing to a point.
            if(newStartX != newEndX || newStartY != newEndY) {
                setStartX(newStartX);
                setStartY(newStartY);
                setEndX(newEndX);
                setEndY(newEndY);
            }
            return true;
        }

    }

    /**
     * These four properties are the single source for the Line node, the geometry value and the
     * default label position.
     */
    private final IntegerProperty startX;
    private final IntegerProperty startY;
    private final IntegerProperty endX;
    private final IntegerProperty endY;

    /**
     * Holds a LineRO that is rebuilt whenever any coordinate changes; only its read-only view
     * leaves the class.
     */
    private final ReadOnlyObjectWrapper<LineRO> geometry;

    private final Line line;

    /**
     * Euclidean length of a vector; for example, deltas of 3 and 4 give 5.0.
     */
    public static double calcLength(double deltaX, double deltaY) {
        return Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
    }

    /**
     * Binds every derived value to the coordinates: the geometry, the Line node's endpoints, and
     * its stroke width, stroke colour and fill, which come from the inherited properties.
     * bindLabelPosition() runs only after defaultLabelPosition has been bound.
     */
    public LineRoi(int startX, int startY, int endX, int endY, Color color, String label, IntPredicate appearsOnFrame) {
        super(color, label, appearsOnFrame);
        this.startX = new SimpleIntegerProperty(startX);
        this.startY = new SimpleIntegerProperty(startY);
        this.endX = new SimpleIntegerProperty(endX);
        this.endY = new SimpleIntegerProperty(endY);
        this.geometry = new ReadOnlyObjectWrapper();
        this.geometry.bind(Bindings.createObjectBinding(() -> new LineRO(getStartX(), getStartY(), getEndX(), getEndY()), this.startX, this.startY, this.endX, this.endY));
        this.line = new Line();
        this.line.startXProperty().bind(this.startX);
        this.line.startYProperty().bind(this.startY);
        this.line.endXProperty().bind(this.endX);
        this.line.endYProperty().bind(this.endY);
        this.line.strokeWidthProperty().bind(this.strokeWidth);
        this.line.strokeProperty().bind(this.strokeColor);
        this.line.fillProperty().bind(this.fillColor);
        // Steeper lines put the label to the RIGHT and others put it BELOW. At exactly 45 degrees,
        // for example deltas of 20 and 20, deltaY > deltaX fails and BELOW is chosen.
        this.defaultLabelPosition.bind(Bindings.createObjectBinding(() -> {
            double deltaX = Math.abs(getEndX() - getStartX());
            double deltaY = Math.abs(getEndY() - getStartY());
            return deltaY > deltaX ? LabelPosition.RIGHT : LabelPosition.BELOW;
        }, this.startX, this.startY, this.endX, this.endY));
        bindLabelPosition();
    }

    public LineRoi(int startX, int startY, int endX, int endY, Color color, String label) {
        this(startX, startY, endX, endY, color, label, idx -> true);
    }

    public LineRoi(int startX, int startY, int endX, int endY, Color color) {
        this(startX, startY, endX, endY, color, null);
    }

    public LineRoi(int startX, int startY, int endX, int endY) {
        this(startX, startY, endX, endY, DEFAULT_COLOR);
    }

    /**
     * Start and end are the same point, so this gives a zero-length line.
     */
    public LineRoi(int startX, int startY) {
        this(startX, startY, startX, startY);
    }

    public LineRoi() {
        this(0, 0);
    }

    /**
     * Each coordinate is rounded with Math.round, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    public LineRoi(Line2D line) {
        this((int)Math.round(line.getX1()), (int)Math.round(line.getY1()), (int)Math.round(line.getX2()), (int)Math.round(line.getY2()));
    }

    public LineRoi(Point point) {
        this(point.x, point.y);
    }

    public LineRoi(Point start, Point end) {
        this(start.x, start.y, end.x, end.y);
    }

    public int getStartX() {
        return this.startX.get();
    }

    public void setStartX(int startX) {
        this.startX.set(startX);
    }

    public IntegerProperty startXProperty() {
        return this.startX;
    }

    public int getStartY() {
        return this.startY.get();
    }

    public void setStartY(int startY) {
        this.startY.set(startY);
    }

    public IntegerProperty startYProperty() {
        return this.startY;
    }

    public int getEndX() {
        return this.endX.get();
    }

    public void setEndX(int endX) {
        this.endX.set(endX);
    }

    public IntegerProperty endXProperty() {
        return this.endX;
    }

    public int getEndY() {
        return this.endY.get();
    }

    public void setEndY(int endY) {
        this.endY.set(endY);
    }

    public IntegerProperty endYProperty() {
        return this.endY;
    }

    @Override
    public LineRO getGeometry() {
        return this.geometry.get();
    }

    /**
     * All four setters run inside runAsModification. geometry must not be null, because its
     * getters are called directly.
     */
    @Override
    public void setGeometry(LineRO geometry) {
        runAsModification(() -> {
            setStartX(geometry.getStartX());
            setStartY(geometry.getStartY());
            setEndX(geometry.getEndX());
            setEndY(geometry.getEndY());
        });
    }

    @Override
    public ReadOnlyObjectProperty<LineRO> geometryProperty() {
        return this.geometry.getReadOnlyProperty();
    }

    /**
     * Each coordinate follows the matching part of the observed value, and a null value maps all
     * four to 0. While they are bound, the setters and setGeometry cannot change them, because
     * JavaFX refuses to set a bound property; after unbinding, the coordinates keep their last
     * values.
     */
    @Override
    public void bindGeometry(ObservableValue<LineRO> observableGeometry) {
        startX.bind(Bindings.createIntegerBinding(() -> {
            LineRO line = observableGeometry.getValue();
            return line != null ? line.getStartX() : 0;
        }, observableGeometry));
        startY.bind(Bindings.createIntegerBinding(() -> {
            LineRO line = observableGeometry.getValue();
            return line != null ? line.getStartY() : 0;
        }, observableGeometry));
        endX.bind(Bindings.createIntegerBinding(() -> {
            LineRO line = observableGeometry.getValue();
            return line != null ? line.getEndX() : 0;
        }, observableGeometry));
        endY.bind(Bindings.createIntegerBinding(() -> {
            LineRO line = observableGeometry.getValue();
            return line != null ? line.getEndY() : 0;
        }, observableGeometry));
    }

    @Override
    public void unbindGeometry() {
        startX.unbind();
        startY.unbind();
        endX.unbind();
        endY.unbind();
    }

    /**
     * Returns a new Line2D snapshot that later coordinate changes do not affect.
     */
    @Override
    public Line2D getShape() {
        return new Line2D.Double(getStartX(), getStartY(), getEndX(), getEndY());
    }

    @Override
    protected Line getShapeNode() {
        return line;
    }

    @Override
    public double getArea() {
        return 0.0;
    }

    public int getDeltaX() {
        return Math.abs(getEndX() - getStartX());
    }

    public int getDeltaY() {
        return Math.abs(getEndY() - getStartY());
    }

    public double getLength() {
        return calcLength(getDeltaX(), getDeltaY());
    }

    /**
     * Angle measured from the left endpoint with the y axis flipped, so a line that rises on
     * screen is positive. The result lies in (-90, 90]. Example: start (0, 10) and end (10, 0)
     * give dx 10 and dy 10, so atan(1) gives 45.0. With the points swapped, dy is ey - sy = 10,
     * giving the same 45.0. A vertical line gives 90.0 and a single point gives 0.0.
     */
    public double getVisualAngleDeg() {
        int sx = getStartX(), sy = getStartY();
        int ex = getEndX(), ey = getEndY();
        int dx = Math.abs(sx - ex);
        int dy = sx < ex ? sy - ey : ey - sy;
        if(dx != 0) {
            double tan = ((double)dy)/dx;
            return Math.toDegrees(Math.atan(tan));
        } else {
            return dy != 0 ? 90.0 : 0.0;
        }
    }

    @Override
    public double getSelectionPriority() {
        return getLength();
    }

    /**
     * The checks run in a fixed order: start point, end point, then segment or label for moving,
     * then segment or label for selecting. Endpoints come first so that a press near them resizes
     * instead of moving, and when both endpoints lie near the pointer the start wins. If no check
     * passes, null is returned.
     */
    @Override
    protected MouseHandlerMode getMouseHandlerMode(int mouseX, int mouseY) {
        if(isResizeable() && isApprox(mouseX, getStartX(), 5.0) && isApprox(mouseY, getStartY(), 5.0)) {
            return MouseHandlerMode.RESIZE_START;
        } else if(isResizeable() && isApprox(mouseX, getEndX(), 5.0) && isApprox(mouseY, getEndY(), 5.0)) {
            return MouseHandlerMode.RESIZE_END;
        } else if(isMoveable() && (distanceTo(mouseX, mouseY) <= 5.0 || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.MOVE;
        } else if(isSelectable() && (distanceTo(mouseX, mouseY) <= 5.0 || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.SELECT;
        }
        return null;
    }

    @Override
    protected MouseHandlerMode getMouseHandlerCreationMode() {
        return MouseHandlerMode.CREATE;
    }

    @Override
    protected MouseHandler getMouseHandler(MouseEvent event, Rectangle bounds, MouseHandlerMode mouseHandlerMode) {
        return new MouseHandler(mouseHandlerMode, event, bounds);
    }

    /**
     * Measures the distance to the finite segment, so a point beyond an endpoint is measured to
     * that endpoint.
     */
    private double distanceTo(int x, int y) {
        return Line2D.ptSegDist(getStartX(), getStartY(), getEndX(), getEndY(), x, y);
    }

}
