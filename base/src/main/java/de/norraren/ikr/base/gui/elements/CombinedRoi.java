/*
 * Draws a list of geometries as one JavaFX shape inside a Group, merging the supported element
 * shapes by union. Each change to the element list rebuilds the whole shape, and the new shape's
 * stroke and fill are bound to the ROI's style properties.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.CircleRO;
import de.norraren.ikr.base.util.GeometryRO;
import de.norraren.ikr.base.util.LineRO;
import de.norraren.ikr.base.util.PointRO;
import de.norraren.ikr.base.util.PolygonRO;
import de.norraren.ikr.base.util.RectangleRO;

import java.util.List;
import java.util.function.IntPredicate;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeType;

/**
 * CombinedRoi displays Geometries as Shapes.
 * If more than one Geometry is set as {@link CombinedRoi#getElements() element}, they are "combined" by combining the {@link Shape}s.
 */
public class CombinedRoi extends ShapeRoi {
    
    // Roi properties
    
    private final ObservableList<GeometryRO> elements;
    private final Group combinedGroup;
    
    public CombinedRoi(List<? extends GeometryRO> elements, Color color, String label, IntPredicate appearsOnFrame) {
        super(color, label, appearsOnFrame);
        
        // The given list is copied into a new observable list, so later changes to the caller's
        // list are not seen; null yields an empty list.
        this.elements = elements != null ? FXCollections.observableArrayList(elements) : FXCollections.observableArrayList();
        
        combinedGroup = new Group();
        
        bindLabelPosition();
        
        // Any add, removal or replacement triggers a full rebuild rather than an incremental
        // update.
        this.elements.addListener((ListChangeListener.Change<? extends GeometryRO> change) -> updateNode());
        // Builds the node once for the initial elements, since the listener reacts only to later
        // changes.
        updateNode();
    }
    
    public CombinedRoi(List<? extends GeometryRO> elements, Color color, String label) {
        this(elements, color, label, idx -> true);
    }
    
    public CombinedRoi(List<? extends GeometryRO> elements, Color color) {
        this(elements, color, null);
    }
    
    public CombinedRoi(List<? extends GeometryRO> elements) {
        this(elements, DEFAULT_COLOR);
    }
    
    public CombinedRoi() {
        this((List<GeometryRO>)null);
    }

    
    public ObservableList<GeometryRO> getElements() {
        return elements;
    }

    public void setElements(List<GeometryRO> elements) {
        // setAll replaces the contents and notifies once, so a whole new list costs a single
        // rebuild.
        this.elements.setAll(elements);
    }
    
    public void addElement(GeometryRO element) {
        elements.add(element);
    }
    
    public boolean isSupportedElement(GeometryRO element) {
        // Only circles, lines, polygons and rectangles are supported; other geometries are skipped
        // silently when the shape is built.
        return makeShape(element)!=null;
    }
    
    @Override
    protected Group getShapeNode() {
        return combinedGroup;
    }
    
    /**
     * Unions the element shapes one after another, so three supported elements give union(union(a,
     * b), c). Unsupported elements are skipped.
     */
    private synchronized void updateNode() {
        // Combine all geometries into one shape
        Shape combinedShape = null;
        for (GeometryRO elementGeo : elements) {
            Shape elementShape = makeShape(elementGeo);
            if (elementShape!=null) {
                if (combinedShape==null) {
                    combinedShape = elementShape;
                } else {
                    // Shape.union returns a new shape built from both areas, which is why styling
                    // is bound only on the final result below.
                    combinedShape = Shape.union(combinedShape, elementShape);
                }
            }
        }
        // Bind graphics of the CombinedRoi to the new shape
        if (combinedShape != null) {
            combinedShape.strokeWidthProperty().bind(this.strokeWidth);
            combinedShape.strokeProperty().bind(this.strokeColor);
            combinedShape.fillProperty().bind(this.fillColor);
            combinedShape.setStrokeType(StrokeType.INSIDE);
        }
        // Clear the children and set the new shape
        combinedGroup.getChildren().clear();
        if (combinedShape != null) {
            combinedGroup.getChildren().add(combinedShape);
        }
    }
    
    private Shape makeShape(GeometryRO geometry) {
        if (geometry instanceof CircleRO) {
            CircleRO g = (CircleRO)geometry;
            return new Circle(g.getCenterX(), g.getCenterY(), g.getRadius());
        } else if (geometry instanceof LineRO) {
            LineRO g = (LineRO)geometry;
            return new Line(g.getStartX(), g.getStartY(), g.getEndX(), g.getEndY()); 
        } else if (geometry instanceof PolygonRO) {
            PolygonRO g = (PolygonRO)geometry;
            // Vertices are flattened into alternating x, y values; a Polygon closes the outline
            // back to the first vertex.
            Polygon polyline = new Polygon();
            List<Double> linePoints = polyline.getPoints();
            for (PointRO vertex : g.getVertices()) {
                linePoints.add((double) vertex.getX());
                linePoints.add((double) vertex.getY());
            }
            return polyline;
        } else if (geometry instanceof RectangleRO) {
            RectangleRO g = (RectangleRO)geometry;
            return new Rectangle(g.getX(), g.getY(), g.getWidth(), g.getHeight());
        } else {
            return null;
        }
    }
    
}
