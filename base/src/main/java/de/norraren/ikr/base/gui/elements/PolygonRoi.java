/*
 * Models a polygonal region of interest whose observable vertex list is the single source of
 * truth. A read-only PolygonRO geometry is rebuilt from that list on every change, and updateNode
 * redraws a Polyline plus, when selected, one circle handle per vertex. During creation an extra
 * rubber-band point, mouseVertex, follows the cursor and is drawn as the open end of the line;
 * otherwise the line is closed back to the first vertex. The nested MouseHandler edits the list in
 * place for creation, whole-polygon moves and single-vertex drags. bindGeometry can instead copy
 * vertices from an outside observable while leaving them editable.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.PointRO;
import de.norraren.ikr.base.util.PolygonRO;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeType;

public class PolygonRoi extends InteractiveShapeRoi<PolygonRoi, PolygonRoi.MouseHandler, PolygonRoi.MouseHandlerMode, PolygonRO>
{
	private static final int BASE_VERTEX_POINT_RADIUS = 5;

	private final ObservableList<PointRO> vertices;
	/**
	 * Rubber-band end point shown while creating; it is null once creation is finished or the
	 * geometry is replaced, which closes the drawn outline.
	 */
	private final ReadOnlyObjectWrapper<PointRO> mouseVertex;
	private final ReadOnlyObjectWrapper<PolygonRO> geometry;
	/**
	 * Handle radius, always the base radius 5 times the current stroke scaling factor; it is also
	 * the hit radius used for grabbing a vertex.
	 */
	private final ReadOnlyDoubleWrapper vertexPointRadius;

	private final Polyline polyline;
	/**
	 * Child 0 is always the polyline; any further children are vertex handles that updateNode
	 * rebuilds.
	 */
	private final Group polygonGroup;

	/**
	 * Source currently followed by bindGeometry, or null when unbound; it is kept so the listener
	 * can be detached later.
	 */
	private ObservableValue<PolygonRO> boundGeometry;

	// kept as a single instance so that the same listener can be removed again
	private final ChangeListener<PolygonRO> copyVerticesListener = this::copyVertices;

	public interface MouseHandlerMode extends InteractiveShapeRoi.MouseHandlerMode
	{
		enum Simple implements MouseHandlerMode
		{
			CREATE(null), SELECT(null), MOVE(Cursor.MOVE);

			private final Cursor cursor;

			Simple(Cursor cursor)
			{
				this.cursor = cursor;
			}

			@Override
			public Cursor getCursor()
			{
				return cursor;
			}
		}

		/**
		 * Carries the index of the grabbed vertex, chosen by getNearbyVertexIndex when the mode is
		 * picked.
		 */
		class MoveVertex implements MouseHandlerMode
		{
			private final int vertexIndex;

			public MoveVertex(int vertexIndex)
			{
				this.vertexIndex = vertexIndex;
			}

			public int getVertexIndex()
			{
				return vertexIndex;
			}

			@Override
			public Cursor getCursor()
			{
				return Cursor.CLOSED_HAND;
			}
		}
	}

	public class MouseHandler extends InteractiveShapeRoi<PolygonRoi, PolygonRoi.MouseHandler, PolygonRoi.MouseHandlerMode, PolygonRO>.MouseHandler
	{
		/**
		 * Allowed range of the move offset that keeps the polygon's bounding box inside bounds:
		 * for bounds at x 0 with width 100 and a shape at x 20 with width 30, dXmin is -20 and
		 * dXmax is 100 - 50 = 50.
		 */
		private final int dXmin;
		private final int dYmin;
		private final int dXmax;
		private final int dYmax;

		/**
		 * True until the first click of creation, whose vertex was normally already added on
		 * press.
		 */
		private boolean isFirstClick;

		public MouseHandler(MouseHandlerMode mouseHandlerMode, MouseEvent event, Rectangle bounds)
		{
			super(mouseHandlerMode, event, bounds);

			Rectangle shapeBounds = getShape().getBounds();
			dXmin = bounds.x - shapeBounds.x;
			dYmin = bounds.y - shapeBounds.y;
			dXmax = (bounds.x + bounds.width) - (shapeBounds.x + shapeBounds.width);
			dYmax = (bounds.y + bounds.height) - (shapeBounds.y + shapeBounds.height);

			isFirstClick = true;
		}

		@Override
		protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY)
		{
			if (getMouseHandlerMode() == MouseHandlerMode.Simple.CREATE)
			{
				// A press in CREATE starts a new polygon: old vertices are discarded, the press
				// point becomes the first vertex and the rubber band starts on it.
				getVertices().clear();
				addVertex(mouseX, mouseY);
				setMouseVertex(mouseX, mouseY);
			}
			return true;
		}

		@Override
		protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY)
		{
			MouseHandlerMode mouseHandlerMode = getMouseHandlerMode();
			if (mouseHandlerMode instanceof MouseHandlerMode.Simple)
			{
				MouseHandlerMode.Simple simpleMode = (MouseHandlerMode.Simple)mouseHandlerMode;
				switch (simpleMode)
				{
					case CREATE:
						// Dragging while creating only moves the rubber band; vertices are added
						// on clicks.
						setMouseVertex(mouseX, mouseY);
						break;
					case MOVE:
						// Limiting the offset rather than each vertex moves the polygon rigidly,
						// so it stops at the border instead of being squashed.
						dX = constrainValue(dX, dXmin, dXmax);
						dY = constrainValue(dY, dYmin, dYmax);
						List<PointRO> newVertices = new ArrayList<>();
						// Each vertex is offset from its position in getInitGeometry(), not from
						// the current list. The list is replaced in one setVertices call, so the
						// geometry changes once per event.
						for (PointRO vertex : getInitGeometry().getVertices())
						{
							newVertices.add(new PointRO(vertex.getX() + dX, vertex.getY() + dY));
						}
						setVertices(newVertices);
						break;
				}
			} else if (mouseHandlerMode instanceof MouseHandlerMode.MoveVertex)
			{
				MouseHandlerMode.MoveVertex moveVertexMode = (MouseHandlerMode.MoveVertex)mouseHandlerMode;
				// Only the grabbed vertex is replaced, at the raw mouse position; unlike MOVE, no
				// bounds are applied here.
				getVertices().set(moveVertexMode.getVertexIndex(), new PointRO(mouseX, mouseY));
			}
			return true;
		}

		@Override
		protected boolean handleMouseReleased(MouseEvent event, int mouseX, int mouseY)
		{
			// Only the CREATE mode reports the release as handled.
			return getMouseHandlerMode() == MouseHandlerMode.Simple.CREATE;
		}

		@Override
		protected synchronized boolean handleMouseClicked(MouseEvent event, int mouseX, int mouseY)
		{
			if (getMouseHandlerMode() == MouseHandlerMode.Simple.CREATE)
			{
				if (event.getClickCount() == 1)
				{
					// The first click usually repeats the press that already added this vertex, so
					// it is skipped unless the mouse moved since the press. A press, drag and
					// release therefore yields two vertices, at the press point and the release
					// point. Later single clicks always add one.
					if (!isFirstClick || !event.isStillSincePress())
					{
						addVertex(mouseX, mouseY);
					}
					isFirstClick = false;
					return true;
				}

				// A click whose count is not 1 ends creation by clearing the rubber band, which
				// closes the outline. A double click first arrives with count 1, so its position
				// has already been added as a vertex before this runs.
				unsetMouseVertex();
			}
			return false;
		}

		@Override
		protected synchronized boolean handleMouseMoved(MouseEvent event, int mouseX, int mouseY)
		{
			if (getMouseHandlerMode() == MouseHandlerMode.Simple.CREATE)
			{
				// Between clicks the rubber band follows the pointer.
				setMouseVertex(mouseX, mouseY);
				return true;
			}
			return false;
		}
	}

	public PolygonRoi(List<PointRO> vertices, Color color, String label, IntPredicate appearsOnFrame)
	{
		super(color, label, appearsOnFrame);

		// The given list is copied into a new observable list, so later changes to the caller's
		// list are not followed; null gives an empty polygon.
		this.vertices = vertices != null ? FXCollections.observableArrayList(vertices) : FXCollections.observableArrayList();
		this.mouseVertex = new ReadOnlyObjectWrapper<>(null);
		this.geometry = new ReadOnlyObjectWrapper<>();
		this.vertexPointRadius = new ReadOnlyDoubleWrapper();

		// The binding depends on the list itself, so adding, removing or replacing any vertex
		// produces a new PolygonRO.
		geometry.bind(Bindings.createObjectBinding(() -> new PolygonRO(getVertices()), this.vertices));
		vertexPointRadius.bind(strokeScalingFactor.multiply(BASE_VERTEX_POINT_RADIUS));

		this.polyline = new Polyline();
		polyline.strokeWidthProperty().bind(this.strokeWidth);
		polyline.strokeProperty().bind(this.strokeColor);
		polyline.fillProperty().bind(this.fillColor);
		polyline.setStrokeType(StrokeType.INSIDE);
		this.polygonGroup = new Group();
		this.polygonGroup.getChildren().add(polyline);

		bindLabelPosition();

		// These listeners keep the drawing in step with the vertices, the rubber band and the
		// selection. A ChangeListener also forces the lazy geometry binding to be recomputed on
		// each list change, which is how list edits reach updateNode.
		geometry.addListener((obsVal, oldVal, newVal) -> updateNode());
		mouseVertex.addListener((obsVal, oldVal, newVal) -> updateNode());
		selectedProperty().addListener((obsVal, oldVal, newVal) -> updateNode());

		// Listeners fire only on change, so the initial drawing is produced here.
		updateNode();
	}

	public PolygonRoi(List<PointRO> vertices, Color color, String label)
	{
		this(vertices, color, label, idx -> true);
	}

	public PolygonRoi(List<PointRO> vertices, Color color)
	{
		this(vertices, color, null);
	}

	public PolygonRoi(List<PointRO> vertices)
	{
		this(vertices, DEFAULT_COLOR);
	}

	public PolygonRoi()
	{
		this((List<PointRO>)null);
	}

	public PolygonRoi(Polygon polygon)
	{
		this();
		if (polygon != null)
		{
			for (int i=0; i<polygon.npoints; ++i)
			{
				// Each addVertex call changes the list, so the node is redrawn once per vertex.
				addVertex(polygon.xpoints[i], polygon.ypoints[i]);
			}
		}
	}

	public PolygonRoi(Point point)
	{
		this();

		if (point != null)
		{
			addVertex(point.x, point.y);
		}
	}

	public ObservableList<PointRO> getVertices()
	{
		return vertices;
	}

	public void setVertices(List<PointRO> vertices)
	{
		this.vertices.setAll(vertices);
	}

	public void addVertex(PointRO vertex)
	{
		this.vertices.add(vertex);
	}

	public void addVertex(int x, int y)
	{
		this.addVertex(new PointRO(x, y));
	}

	public PointRO getMouseVertex()
	{
		return mouseVertex.get();
	}

	private void setMouseVertex(int x, int y)
	{
		mouseVertex.set(new PointRO(x, y));
	}

	private void unsetMouseVertex()
	{
		mouseVertex.set(null);
	}

	public ReadOnlyObjectProperty<PointRO> mouseVertexProperty()
	{
		return mouseVertex.getReadOnlyProperty();
	}

	@Override
	public PolygonRO getGeometry()
	{
		return geometry.get();
	}

	@Override
	public void setGeometry(PolygonRO geometry)
	{
		// Replacing the vertices and clearing the rubber band together also ends any creation in
		// progress; geometry must not be null.
		runAsModification(() -> {
			setVertices(geometry.getVertices());
			unsetMouseVertex();
		});
	}

	@Override
	public ReadOnlyObjectProperty<PolygonRO> geometryProperty()
	{
		return geometry.getReadOnlyProperty();
	}

	@Override
	public synchronized void bindGeometry(ObservableValue<PolygonRO> observableGeometry)
	{
		// Only one source is followed at a time. A ChangeListener does not fire on registration,
		// so the source's current vertices are copied here. They stay editable while bound.
		unbindGeometry();
		observableGeometry.addListener(copyVerticesListener);
		this.boundGeometry = observableGeometry;
		PolygonRO currentGeometry = observableGeometry.getValue();
		if (currentGeometry != null)
		{
			vertices.setAll(currentGeometry.getVertices());
		}
	}

	@Override
	public synchronized void unbindGeometry()
	{
		if (boundGeometry != null)
		{
			boundGeometry.removeListener(copyVerticesListener);
			boundGeometry = null;
		}
	}

	private void copyVertices(ObservableValue<? extends PolygonRO> obsVal, PolygonRO oldVal, PolygonRO newVal)
	{
		if (newVal != null)
		{
			// A null value from the bound source empties the polygon rather than keeping the old
			// vertices.
			vertices.setAll(newVal.getVertices());
		} else
		{
			vertices.clear();
		}
	}

	public double getVertexPointRadius()
	{
		return vertexPointRadius.get();
	}

	public ReadOnlyDoubleProperty vertexPointRadiusProperty()
	{
		return vertexPointRadius.getReadOnlyProperty();
	}

	@Override
	public java.awt.Polygon getShape()
	{
		// A new Polygon is built from the current vertices on each call; with no vertices it is
		// empty.
		java.awt.Polygon polygon = new java.awt.Polygon();
		for (PointRO vertex : vertices)
		{
			polygon.addPoint(vertex.getX(), vertex.getY());
		}
		return polygon;
	}

	@Override
	protected Group getShapeNode()
	{
		return polygonGroup;
	}

	@Override
	public double getArea()
	{
		int numberOfVertices = vertices.size();

		// Fewer than three vertices enclose no area.
		if (numberOfVertices < 3)
			return 0;

		double area = 0.0;
		for (int i=0; i<numberOfVertices; ++i)
		{
			int j = (i + 1) % numberOfVertices;
			// Trapezoid form of the shoelace formula: each edge adds (y_i + y_j)(x_i - x_j), and j
			// wraps to 0 to close the polygon. For the square (0,0), (2,0), (2,2), (0,2) only the
			// edge from (2,2) to (0,2) is non-zero, giving 4 × 2 = 8, and the result is |8| / 2 =
			// 4. Vertex order only flips the sign, which abs removes.
			area += (vertices.get(i).getY() + vertices.get(j).getY()) * (vertices.get(i).getX() - vertices.get(j).getX());
		}

		return Math.abs(area)/2.0;
	}

	@Override
	protected MouseHandlerMode getMouseHandlerMode(int mouseX, int mouseY)
	{
		// Vertex handles are checked first, so a press near a vertex of a resizeable polygon drags
		// that vertex even inside the shape. Otherwise a hit inside the outline or on the label
		// gives MOVE before SELECT, and null means the press is not for this ROI.
		java.awt.Polygon p = getShape();
		int nearbyVertexIndex = getNearbyVertexIndex(mouseX, mouseY);
		if (isResizeable() && nearbyVertexIndex >= 0)
		{
			return new MouseHandlerMode.MoveVertex(nearbyVertexIndex);
		} else if (isMoveable() && (p.contains(mouseX, mouseY) || isLabelSelectableAt(mouseX, mouseY)))
		{
			return MouseHandlerMode.Simple.MOVE;
		} else if (isSelectable() && (p.contains(mouseX, mouseY) || isLabelSelectableAt(mouseX, mouseY)))
		{
			return MouseHandlerMode.Simple.SELECT;
		}
		return null;
	}

	@Override
	protected MouseHandlerMode getMouseHandlerCreationMode()
	{
		return MouseHandlerMode.Simple.CREATE;
	}

	@Override
	protected MouseHandler getMouseHandler(MouseEvent event, java.awt.Rectangle bounds, MouseHandlerMode mouseHandlerMode)
	{
		return new MouseHandler(mouseHandlerMode, event, bounds);
	}

	private synchronized void updateNode()
	{
		// The polyline points and the handles are rebuilt from scratch on every change instead of
		// being patched.
		List<Double> linePoints = polyline.getPoints();
		linePoints.clear();

		// Removing from index 1 keeps the polyline at index 0 and drops every handle from the
		// previous draw.
		while (polygonGroup.getChildren().size() > 1)
		{
			polygonGroup.getChildren().remove(1);
		}

		for (PointRO vertex : vertices)
		{
			linePoints.add((double)vertex.getX());
			linePoints.add((double)vertex.getY());

			if (isSelected())
			{
				// Handles are filled with the stroke color and sized by vertexPointRadius, so they
				// rescale with the stroke without a redraw.
				Circle c = new Circle();
				c.setCenterX(vertex.getX());
				c.setCenterY(vertex.getY());
				c.radiusProperty().bind(vertexPointRadius);
				c.setStrokeWidth(0);
				c.strokeProperty().bind(this.strokeColor);
				c.fillProperty().bind(this.strokeColor);
				polygonGroup.getChildren().add(c);
			}
		}

		// The last point either extends the line to the rubber band or repeats the first vertex to
		// close the outline: vertices A, B, C give A, B, C, A when finished and A, B, C, M while
		// the mouse is at M.
		PointRO mouseVertex = getMouseVertex();
		if (mouseVertex != null)
		{
			linePoints.add((double)mouseVertex.getX());
			linePoints.add((double)mouseVertex.getY());
		} else if (!vertices.isEmpty())
		{
			linePoints.add((double)vertices.get(0).getX());
			linePoints.add((double)vertices.get(0).getY());
		}
	}

	/**
	 * Returns -1 when no vertex is close enough, which getMouseHandlerMode treats as no handle
	 * hit.
	 */
	private int getNearbyVertexIndex(int mouseX, int mouseY)
	{
		for (int i=0; i<vertices.size(); ++i)
		{
			PointRO vertex = vertices.get(i);
			// Each axis is tested separately against the drawn handle radius, which scales with
			// the stroke. The first matching index wins.
			int radius = (int)Math.ceil(getVertexPointRadius());
			if (isApprox(mouseX, vertex.getX(), radius) && isApprox(mouseY, vertex.getY(), radius))
			{
				return i;
			}
		}
		return -1;
	}
}
