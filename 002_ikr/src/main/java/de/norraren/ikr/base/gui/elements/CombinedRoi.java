/*
 * Draws a region of interest made of several geometry elements as a single JavaFX shape. Each
 * supported element is turned into a shape, the shapes are merged with Shape.union, and the result
 * becomes the only child of the group returned as this ROI's shape node. The element list is
 * observable and any change to it rebuilds the shape, so edits through getElements, setElements or
 * addElement all redraw. Geometry types other than circle, line, polygon and rectangle are
 * skipped.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.gui.geometry.CircleRO;
import de.norraren.ikr.base.gui.geometry.GeometryRO;
import de.norraren.ikr.base.gui.geometry.LineRO;
import de.norraren.ikr.base.gui.geometry.PointRO;
import de.norraren.ikr.base.gui.geometry.PolygonRO;
import de.norraren.ikr.base.gui.geometry.RectangleRO;

import java.util.List;
import java.util.function.IntPredicate;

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

public class CombinedRoi extends ShapeRoi {

	private final ObservableList<GeometryRO> elements;
	private final Group combinedGroup;

	public CombinedRoi(List<? extends GeometryRO> elements, Color color, String label, IntPredicate appearsOnFrame) {
		super(color, label, appearsOnFrame);
		// The given list is copied into a new observable list, so later changes to the caller's
		// list are not seen; null gives an empty list.
		this.elements = elements != null ? FXCollections.observableArrayList(elements) : FXCollections.observableArrayList();
		this.combinedGroup = new Group();
		bindLabelPosition();

		// rebuild the combined shape whenever the element list changes
		this.elements.addListener((ListChangeListener)(c -> updateNode()));
		// The listener only reacts to later changes, so the first build is done here.
		updateNode();
	}

	public CombinedRoi(List<? extends GeometryRO> elements, Color color, String label) {
		// The default predicate accepts every frame index.
		this(elements, color, label, (idx -> true));
	}

	public CombinedRoi(List<? extends GeometryRO> elements, Color color) {
		this(elements, color, null);
	}

	public CombinedRoi(List<? extends GeometryRO> elements) {
		this(elements, DEFAULT_COLOR);
	}

	public CombinedRoi() {
		// The cast selects the list constructor; a null list yields no elements and an empty
		// group.
		this((List<GeometryRO>)null);
	}

	public ObservableList<GeometryRO> getElements() {
		return this.elements;
	}
	
	public void setElements(List<GeometryRO> elements) {
		// setAll replaces the whole content in one change, so the shape is rebuilt once.
		this.elements.setAll(elements);
	}
	
	public void addElement(GeometryRO element) {
		this.elements.add(element);
	}

	public boolean isSupportedElement(GeometryRO element) {
		// Builds a throwaway shape only to check the type; true for circle, line, polygon and
		// rectangle elements.
		return makeShape(element) != null;
	}

	@Override
	protected Group getShapeNode() {
		return combinedGroup;
	}

	/**
	 * With no elements, or only unsupported ones, combinedShape stays null and the group is left
	 * empty; with one supported element that element's own shape is shown, without any union.
	 */
	private synchronized void updateNode() {
		Shape combinedShape = null;

		for (GeometryRO elementGeo : this.elements) {
			Shape elementShape = makeShape(elementGeo);
			if (elementShape != null) {
				if (combinedShape == null) {
					combinedShape = elementShape;
				}
				else {
					// Each union returns a new shape covering both areas; for example, an
					// overlapping circle and rectangle give one outline with no edge drawn where
					// they overlap.
					combinedShape = Shape.union(combinedShape, elementShape);
				}
			}
		}

		if (combinedShape != null) {
			// Styling is bound on the final shape, the one actually displayed, so later changes to
			// the inherited stroke and fill properties restyle it live.
			combinedShape.strokeWidthProperty().bind(strokeWidth);
			combinedShape.strokeProperty().bind(strokeColor);
			combinedShape.fillProperty().bind(fillColor);
			// An inside stroke keeps wide strokes within the outline rather than spreading past
			// the element bounds.
			combinedShape.setStrokeType(StrokeType.INSIDE);
		}

		// Clearing first ensures the group never keeps an old shape beside the new one.
		combinedGroup.getChildren().clear();
		if (combinedShape != null) {
			combinedGroup.getChildren().add(combinedShape);
		}
	}

	private Shape makeShape(GeometryRO geometry) {
		if (geometry instanceof CircleRO) {
			CircleRO circle = (CircleRO) geometry;
			return new Circle(circle.getCenterX(), circle.getCenterY(), circle.getRadius());
		}

		if (geometry instanceof LineRO) {
			LineRO line = (LineRO) geometry;
			return new Line(line.getStartX(), line.getStartY(), line.getEndX(), line.getEndY());
		}

		if (geometry instanceof PolygonRO) {
			PolygonRO polygon = (PolygonRO) geometry;
			Polygon polyline = new Polygon();
			List<Double> linePoints = polyline.getPoints();
			// Vertices are flattened into alternating x and y values; vertices (0,0), (10,0),
			// (0,10) become [0, 0, 10, 0, 0, 10], drawn as a closed triangle.
			for (PointRO vertex : polygon.getVertices()) {
				linePoints.add(vertex.getX());
				linePoints.add(vertex.getY());
			}
			return polyline;
		}

		if (geometry instanceof RectangleRO) {
			RectangleRO rectangle = (RectangleRO) geometry;

			return new Rectangle(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
		}

		// Unsupported geometry type
		return null;
	}

}
