/*
 * Provides an interactive circular region of interest whose center and radius live in three
 * integer properties. A read-only CircleRO geometry binding and a JavaFX Circle node are both
 * derived from those properties, so any change appears in both. For a pointer position,
 * getMouseHandlerMode picks RESIZE near the outline, or MOVE or SELECT inside; new shapes use
 * CREATE. A MouseHandler built for that mode then edits the properties within a bounding
 * Rectangle. bindGeometry drives the properties from an outside geometry. While they are bound,
 * the setters used by the handler and by setGeometry throw, since JavaFX rejects setting a bound
 * property.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.CircleRO;

import java.awt.Point;
import java.awt.Rectangle;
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
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

public class CircleRoi extends InteractiveShapeRoi<CircleRoi, CircleRoi.MouseHandler, CircleRoi.MouseHandlerMode, CircleRO> {
    
    // Handler Modes
    
    public enum MouseHandlerMode implements InteractiveShapeRoi.MouseHandlerMode {
        /**
         * CREATE and SELECT carry a null cursor, while MOVE and RESIZE each show their own cursor.
         */
        CREATE(null),
        SELECT(null),
        MOVE(Cursor.MOVE),
        RESIZE(Cursor.CLOSED_HAND);

        private final Cursor cursor;
        
        private MouseHandlerMode(Cursor cursor) {
            this.cursor = cursor;
        }
        
        @Override
        public Cursor getCursor() {
            return cursor;
        }
        
    }
    
    
    // Mouse Handler
    
    public class MouseHandler extends InteractiveShapeRoi<CircleRoi, CircleRoi.MouseHandler, CircleRoi.MouseHandlerMode, CircleRO>.MouseHandler {

        /**
         * Drags that would produce a smaller radius are discarded, so dragging never shrinks the
         * circle below 10.
         */
        private static final int MINIMUM_RADIUS = 10;
        
        public MouseHandler(CircleRoi.MouseHandlerMode mouseHandlerMode, MouseEvent event, Rectangle bounds) {
            super(mouseHandlerMode, event, bounds);
        }
        
        @Override
        protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY) {
            // On press in CREATE mode, a circle of minimum radius is placed at the pointer. The
            // center is passed to constrainValue with the range bounds.min + 10 to bounds.max -
            // 10, so with bounds spanning 0..100 the allowed center range is 10..90. Presses in
            // other modes change nothing.
            if (getMouseHandlerMode() == MouseHandlerMode.CREATE) {
                int radius = MINIMUM_RADIUS;
                int centerX = constrainValue(mouseX, getBounds().getMinX() + radius, getBounds().getMaxX() - radius);
                int centerY = constrainValue(mouseY, getBounds().getMinY() + radius, getBounds().getMaxY() - radius);
                setCenterX(centerX);
                setCenterY(centerY);
                setRadius(radius);
            }
            return true;
        }
        
        @Override
        protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY) {
            // Init values
            int newCenterX = getCenterX();
            int newCenterY = getCenterY();
            int newRadius = getRadius();
            
            // Adjust values
            switch (getMouseHandlerMode()) {
                // CREATE and RESIZE both set the radius to the pointer's distance from the current
                // center, limited to 0..maxRadius so the circle stays inside the bounds. For
                // example, a center at (50,50) with the pointer at (80,90) gives a distance of 50,
                // and bounds of 0..100 also allow at most 50.
                case CREATE:
                    // Grow with the distance of the mouse cursor from the center
                    newRadius = constrainValue(distanceFromCenterTo(mouseX, mouseY), 0, maxRadius(newCenterX, newCenterY, getBounds()));
                    break;
                    
                // MOVE offsets the handler's initial geometry by the drag delta rather than the
                // last position. The center range is shrunk by the radius on each side so the
                // whole circle stays within the bounds.
                case MOVE:
                    // Move to the position of the mouse cursor
                    newCenterX = constrainValue(getInitGeometry().getCenterX()+dX, getBounds().getMinX() + newRadius, getBounds().getMaxX() - newRadius);
                    newCenterY = constrainValue(getInitGeometry().getCenterY()+dY, getBounds().getMinY() + newRadius, getBounds().getMaxY() - newRadius);
                    break;
                    
                case RESIZE:
                    // Resize with the mouse cursor
                    newRadius = constrainValue(distanceFromCenterTo(mouseX, mouseY), 0, maxRadius(newCenterX, newCenterY, getBounds()));
                    break;
            }
            
            // Update position and size
            if (newRadius >= MINIMUM_RADIUS) {
                // All three values are written only when the new radius is at least 10; otherwise
                // the drag event leaves the circle as it was. Each setter recomputes the geometry
                // binding separately.
                setCenterX(newCenterX);
                setCenterY(newCenterY);
                setRadius(newRadius);
            }
            return true;
        }
        
    }
    
    
    // Roi properties
    
    private final IntegerProperty centerX;
    private final IntegerProperty centerY;
    private final IntegerProperty radius;
    
    /**
     * Recomputed from the three properties whenever any of them changes, so each setter call
     * yields a fresh CircleRO and setting all three passes through intermediate geometries.
     */
    private final ReadOnlyObjectWrapper<CircleRO> geometry;
    
    private final Circle circle;
    
    public CircleRoi(int centerX, int centerY, int radius, Color color, String label, IntPredicate appearsOnFrame) {
        super(color, label, appearsOnFrame);
        this.centerX = new SimpleIntegerProperty(centerX);
        this.centerY = new SimpleIntegerProperty(centerY);
        this.radius = new SimpleIntegerProperty(radius);
        
        geometry = new ReadOnlyObjectWrapper<>();
        geometry.bind(Bindings.createObjectBinding(() -> new CircleRO(getCenterX(), getCenterY(), getRadius()), this.centerX, this.centerY, this.radius));
        
        circle = new Circle();
        circle.centerXProperty().bind(this.centerX);
        circle.centerYProperty().bind(this.centerY);
        circle.radiusProperty().bind(this.radius);
        circle.strokeWidthProperty().bind(this.strokeWidth);
        circle.strokeProperty().bind(this.strokeColor);
        circle.fillProperty().bind(this.fillColor);
        // An INSIDE stroke is drawn within the radius, so a thicker outline does not make the
        // drawn circle larger than its geometry.
        circle.setStrokeType(StrokeType.INSIDE);
        
        bindLabelPosition();
    }

    public CircleRoi(int centerX, int centerY, int radius, Color color, String label) {
        // The default predicate accepts every frame index, so the ROI appears on all frames.
        this(centerX, centerY, radius, color, label, idx -> true);
    }
    
    public CircleRoi(int centerX, int centerY, int radius, Color color) {
        this(centerX, centerY, radius, color, null);
    }
    
    public CircleRoi(int centerX, int centerY, int radius) {
        this(centerX, centerY, radius, DEFAULT_COLOR);
    }
    
    public CircleRoi(int centerX, int centerY) {
        this(centerX, centerY, 0);
    }
    
    public CircleRoi() {
        this(0,0);
    }
    
    public CircleRoi(de.norraren.ikr.base.util.Circle circle) {
        // Each double is rounded to the nearest int; for example, a radius of 4.5 becomes 5 and
        // 4.4 becomes 4.
        this((int)Math.round(circle.getCenterX()), (int)Math.round(circle.getCenterY()), (int)Math.round(circle.getRadius()));
    }
    
    public CircleRoi(Point point) {
        this(point.x,point.y);
    }

    
    public int getCenterX() {
        return centerX.get();
    }

    public void setCenterX(int centerX) {
        this.centerX.set(centerX);
    }

    public IntegerProperty centerXProperty() {
        return centerX;
    }

    public int getCenterY() {
        return centerY.get();
    }

    public void setCenterY(int centerY) {
        this.centerY.set(centerY);
    }

    public IntegerProperty centerYProperty() {
        return centerY;
    }

    public int getRadius() {
        return radius.get();
    }

    public void setRadius(int radius) {
        this.radius.set(radius);
    }

    public IntegerProperty radiusProperty() {
        return radius;
    }

    @Override
    public CircleRO getGeometry() {
        return geometry.get();
    }
    
    @Override
    public void setGeometry(CircleRO geometry) {
        runAsModification(() -> {
            setCenterX(geometry.getCenterX());
            setCenterY(geometry.getCenterY());
            setRadius(geometry.getRadius());
        });
    }
    
    @Override
    public ReadOnlyObjectProperty<CircleRO> geometryProperty() {
        return geometry.getReadOnlyProperty();
    }

    @Override
    public void bindGeometry(ObservableValue<CircleRO> observableGeometry) {
        // A null geometry maps center and radius to 0. Each property is bound separately, so one
        // geometry change recomputes three bindings.
        centerX.bind(Bindings.createIntegerBinding(() -> { CircleRO circle = observableGeometry.getValue(); return circle != null ? circle.getCenterX() : 0; }, observableGeometry));
        centerY.bind(Bindings.createIntegerBinding(() -> { CircleRO circle = observableGeometry.getValue(); return circle != null ? circle.getCenterY() : 0; }, observableGeometry));
        radius.bind(Bindings.createIntegerBinding(() -> { CircleRO circle = observableGeometry.getValue(); return circle != null ? circle.getRadius() : 0; }, observableGeometry));
    }
    
    @Override
    public void unbindGeometry() {
        // After unbinding, the properties keep their last bound values and become settable again.
        centerX.unbind();
        centerY.unbind();
        radius.unbind();
    }
    
    
    // Implement Roi
    
    @Override
    public de.norraren.ikr.base.util.Circle getShape() {
        return new de.norraren.ikr.base.util.Circle(getCenterX(), getCenterY(), getRadius());
    }
    
    @Override
    protected Circle getShapeNode() {
        return circle;
    }

    @Override
    public double getArea() {
        // Uses the integer radius; for example, a radius of 10 gives about 314.16.
        return Math.PI * Math.pow(getRadius(), 2);
    }
    
    
    // Implement InteractiveRoi
    
    @Override
    protected CircleRoi.MouseHandlerMode getMouseHandlerMode(int mouseX, int mouseY) {
        // The checks run in order, so a point within the margin argument of 5 of the outline
        // resizes even though it is also inside. The label area counts as inside for move and
        // select. Null means the point misses the circle, or the matching interaction is disabled.
        double radius = getRadius();
        double distFromCenter = distanceFromCenterTo(mouseX, mouseY);
        // Resize if close to the outline
        if (isResizeable() && isApprox(distFromCenter, radius, 5)) {
            return MouseHandlerMode.RESIZE;
        }
        // Move if inside of the shape
        if (isMoveable() && (isBetween(distFromCenter, 0, radius, 5) || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.MOVE;
        }
        // Select if inside of the shape
        if (isSelectable() && (isBetween(distFromCenter, 0, radius, 5) || isLabelSelectableAt(mouseX, mouseY))) {
            return MouseHandlerMode.SELECT;
        }
        return null;
    }
    
    @Override
    protected CircleRoi.MouseHandlerMode getMouseHandlerCreationMode() {
        return MouseHandlerMode.CREATE;
    }
    
    @Override
    protected CircleRoi.MouseHandler getMouseHandler(MouseEvent event, Rectangle bounds, CircleRoi.MouseHandlerMode mouseHandlerMode) {
        return new CircleRoi.MouseHandler(mouseHandlerMode, event, bounds);
    }
    
    
    // Private functions
    
    private double distanceFromCenterTo(int x, int y) {
        // Measures from the current center properties, not from the center passed to maxRadius.
        return  Math.sqrt(Math.pow(getCenterX() - x, 2) + Math.pow(getCenterY() - y, 2));
    }
    
    /**
     * Returns the smallest gap from the center to any edge of the bounds, never negative. For
     * example, bounds x 0..200 and y 0..100 with a center at (30,60) give min(30,170)=30 and
     * min(60,40)=40, hence 30. A center outside the bounds gives 0.
     */
    private int maxRadius(int centerX, int centerY, Rectangle bounds) {
        int minX = (int) Math.round(bounds.getMinX());
        int minY = (int) Math.round(bounds.getMinY());
        int maxX = (int) Math.round(bounds.getMaxX());
        int maxY = (int) Math.round(bounds.getMaxY());
        int minSpaceX = Math.min(centerX-minX, maxX-centerX);
        int minSpaceY = Math.min(centerY-minY, maxY-centerY);
        return Math.max(Math.min(minSpaceX, minSpaceY), 0);
    }
    
}
