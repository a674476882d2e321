/*
 * Models a single-pixel region of interest whose position lives in two integer properties, x and
 * y. A read-only PointRO geometry is derived from them, and a 1×1 JavaFX Rectangle is placed on
 * them. The outer class picks a mouse mode from how far the cursor is from the point. The nested
 * MouseHandler then writes new coordinates back through setX and setY, which move the rectangle
 * and refresh the geometry. The geometry can instead be driven from an outside observable, in
 * which case x and y are bound and follow it.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.PointRO;

import java.awt.Point;
import java.awt.Shape;
import java.util.function.IntPredicate;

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

public class PointRoi extends InteractiveShapeRoi<PointRoi, PointRoi.MouseHandler, PointRoi.MouseHandlerMode, PointRO>
{

	/**
	 * Source of truth for the position; both the geometry wrapper and the rectangle are bound to
	 * these two properties.
	 */
	private final IntegerProperty x;
	private final IntegerProperty y;
	/**
	 * Bound in the constructor, so it only changes through x and y, and a new PointRO is built
	 * whenever either coordinate changes.
	 */
	private final ReadOnlyObjectWrapper<PointRO> geometry;

	private final Rectangle rect;

	public enum MouseHandlerMode implements InteractiveShapeRoi.MouseHandlerMode
	{
		/**
		 * CREATE and SELECT carry a null cursor; only MOVE asks for a specific pointer.
		 */
		CREATE(null), SELECT(null), MOVE(Cursor.MOVE);

		private final Cursor cursor;

		MouseHandlerMode(Cursor cursor)
		{
			this.cursor = cursor;
		}

		@Override
		public Cursor getCursor()
		{
			return cursor;
		}
	}

	public class MouseHandler extends InteractiveShapeRoi<PointRoi, PointRoi.MouseHandler, PointRoi.MouseHandlerMode, PointRO>.MouseHandler
	{
		public MouseHandler(MouseHandlerMode mouseHandlerMode, MouseEvent event, java.awt.Rectangle bounds)
		{
			super(mouseHandlerMode, event, bounds);
		}

		@Override
		protected boolean handleMousePressed(MouseEvent event, int mouseX, int mouseY)
		{
			if (getMouseHandlerMode() == MouseHandlerMode.CREATE)
			{
				// The upper limit passed is getMaxX() - 1 because the point covers the pixel from
				// x to x + 1; for bounds spanning 0 to 100 the range handed to constrainValue is 0
				// to 99.
				int x = constrainValue(mouseX, getBounds().getMinX(), getBounds().getMaxX() - 1);
				int y = constrainValue(mouseY, getBounds().getMinY(), getBounds().getMaxY() - 1);
				setX(x);
				setY(y);
			}
			return true;
		}

		@Override
		protected boolean handleMouseDragged(MouseEvent event, int mouseX, int mouseY, int dX, int dY)
		{
			// Starting from the current coordinates means SELECT, which falls to the default
			// branch, writes back the same values.
			int newX = getX();
			int newY = getY();
			switch (getMouseHandlerMode())
			{
				case CREATE:
					newX = constrainValue(mouseX, getBounds().getMinX(), getBounds().getMaxX() - 1);
					newY = constrainValue(mouseY, getBounds().getMinY(), getBounds().getMaxY() - 1);
					break;
				case MOVE:
					// The offsets are added to the geometry held by getInitGeometry() rather than
					// to the current position, so the result depends only on that start geometry
					// and this event's dX and dY.
					newX = constrainValue(getInitGeometry().getX() + dX, getBounds().getMinX(), getBounds().getMaxX() - 1);
					newY = constrainValue(getInitGeometry().getY() + dY, getBounds().getMinY(), getBounds().getMaxY() - 1);
					break;
				default:
					break;
			}
			setX(newX);
			setY(newY);
			return true;
		}
	}

	public PointRoi(int x, int y, Color color, String label, IntPredicate appearsOnFrame)
	{
		super(color, label, appearsOnFrame);

		this.x = new SimpleIntegerProperty(x);
		this.y = new SimpleIntegerProperty(y);

		this.geometry = new ReadOnlyObjectWrapper<>();
		// The binding depends on both properties, so changing x and then y passes through an
		// in-between point with the new x and the old y.
		this.geometry.bind(Bindings.createObjectBinding(() -> new PointRO(getX(), getY()), this.x, this.y));

		this.rect = new Rectangle();
		rect.xProperty().bind(this.x);
		rect.yProperty().bind(this.y);
		// A 1×1 rectangle at (x, y) covers exactly the point's pixel, and StrokeType.INSIDE keeps
		// the outline within that pixel instead of spreading around it.
		rect.setWidth(1);
		rect.setHeight(1);
		rect.strokeWidthProperty().bind(this.strokeWidth);
		rect.strokeProperty().bind(this.strokeColor);
		rect.fillProperty().bind(this.fillColor);
		rect.setStrokeType(StrokeType.INSIDE);

		// The default position is set before bindLabelPosition() is called.
		this.defaultLabelPosition.set(LabelPosition.BELOW);
		bindLabelPosition();
	}

	public PointRoi(int x, int y, Color color, String label)
	{
		// The predicate accepts every frame index, so a point built through this or any shorter
		// constructor appears on all frames.
		this(x, y, color, label, idx -> true);
	}

	public PointRoi(int x, int y, Color color)
	{
		this(x, y, color, null);
	}

	public PointRoi(int x, int y)
	{
		this(x, y, DEFAULT_COLOR);
	}

	public PointRoi()
	{
		this(0, 0);
	}

	public PointRoi(Point point)
	{
		this(point.x, point.y);
	}

	public int getX()
	{
		return x.get();
	}

	public void setX(int x)
	{
		this.x.set(x);
	}

	public IntegerProperty xProperty()
	{
		return x;
	}

	public int getY()
	{
		return y.get();
	}

	public void setY(int y)
	{
		this.y.set(y);
	}

	public IntegerProperty yProperty()
	{
		return y;
	}

	@Override
	public PointRO getGeometry()
	{
		return geometry.get();
	}

	@Override
	public void setGeometry(PointRO geometry)
	{
		// Both coordinates are set inside one runAsModification call; outside it, observers of
		// geometryProperty could see the in-between point with the new x and the old y. geometry
		// must not be null.
		runAsModification(() -> {
			setX(geometry.getX());
			setY(geometry.getY());
		});
	}

	@Override
	public ReadOnlyObjectProperty<PointRO> geometryProperty()
	{
		return geometry.getReadOnlyProperty();
	}

	@Override
	public void bindGeometry(ObservableValue<PointRO> observableGeometry)
	{
		// A null source value maps to (0, 0). While bound, setX and setY throw, as JavaFX does for
		// any bound property; unbindGeometry releases them and keeps the last followed values.
		x.bind(Bindings.createIntegerBinding(() -> {
			PointRO point = observableGeometry.getValue();
			return point != null ? point.getX() : 0;
		}, observableGeometry));

		y.bind(Bindings.createIntegerBinding(() -> {
			PointRO point = observableGeometry.getValue();
			return point != null ? point.getY() : 0;
		}, observableGeometry));
	}

	@Override
	public void unbindGeometry()
	{
		x.unbind();
		y.unbind();
	}

	@Override
	public Shape getShape()
	{
		return null;
	}

	public Point getPoint()
	{
		return new Point(getX(), getY());
	}

	@Override
	protected Rectangle getShapeNode()
	{
		return rect;
	}

	@Override
	public double getArea()
	{
		return 0;
	}

	@Override
	protected MouseHandlerMode getMouseHandlerMode(int mouseX, int mouseY)
	{
		// Modes are tested in priority order, so MOVE wins over SELECT when both are allowed, and
		// null means the press does not concern this point. The hit radius is 5: with the point at
		// (10, 10), a press at (13, 14) has distance exactly 5 and still counts.
		double dist = distanceTo(mouseX, mouseY);
		if (isMoveable() && (dist <= 5 || isLabelSelectableAt(mouseX, mouseY)))
		{
			return MouseHandlerMode.MOVE;
		} else if (isSelectable() && (dist <= 5 || isLabelSelectableAt(mouseX, mouseY)))
		{
			return MouseHandlerMode.SELECT;
		}
		return null;
	}

	@Override
	protected MouseHandlerMode getMouseHandlerCreationMode()
	{
		return MouseHandlerMode.CREATE;
	}

	@Override
	protected MouseHandler getMouseHandler(MouseEvent event, java.awt.Rectangle bounds, MouseHandlerMode mouseHandlerMode)
	{
		return new MouseHandler(mouseHandlerMode, event, bounds);
	}

	private double distanceTo(int x, int y)
	{
		return Math.sqrt(Math.pow(getX() - x, 2) + Math.pow(getY() - y, 2));
	}
}
