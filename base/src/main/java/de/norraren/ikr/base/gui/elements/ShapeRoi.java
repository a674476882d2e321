/*
 * Draws a region of interest as a shape node plus a text label, placed in one reused Pane for each
 * frame. The constructor sets up JavaFX bindings so that stroke width, label font size and font
 * weight follow the scaling factor and the highlighted flag, while the label Text follows the
 * label string, the stroke color and label visibility. getNode empties the shared pane and adds
 * the subclass's shape node and the label only when the appearsOnFrame predicate accepts the frame
 * index. Subclasses call bindLabelPosition once getShapeNode returns a node, which places the
 * label around that node's layout bounds.
 */
package de.norraren.ikr.base.gui.elements;

import java.awt.Point;
import java.awt.Shape;
import java.util.function.IntPredicate;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public abstract class ShapeRoi implements FrameOverlay {

    public enum LabelPosition {
        CENTER, ABOVE, BELOW, LEFT, RIGHT, ABOVE_LEFT, ABOVE_RIGHT, BELOW_LEFT, BELOW_RIGHT;
    }
    
    /**
     * Both factories hand construction to InteractiveShapeRoi, so callers never name a concrete
     * subclass.
     */
    public static ShapeRoi of(Shape shape) {
        return InteractiveShapeRoi.of(shape);
    }
    
    public static PointRoi of(Point point) {
        return InteractiveShapeRoi.of(point);
    }
    
    protected static final Color DEFAULT_COLOR = Color.YELLOW;
    protected static final int DEFAULT_STROKE_WIDTH = 1;
    /**
     * Highlighting adds one to the base width, which gives 2 before scaling.
     */
    protected static final int HIGHLIGHTED_STROKE_WIDTH = DEFAULT_STROKE_WIDTH + 1;
    protected static final int BASE_LABEL_FONT_SIZE = 24;
    /**
     * Lower limit for the scaled label size: with factor 0.1, 24 × 0.1 rounds to 2 and is raised
     * to 5.
     */
    protected static final int MINIMUM_LABEL_FONT_SIZE = 5;
    
    protected final BooleanProperty highlighted = new SimpleBooleanProperty(false);    
    /**
     * Multiplier used for both stroke width and label font size; it starts at 1.
     */
    protected final DoubleProperty strokeScalingFactor;
    /**
     * Derived value bound in the constructor; callers get only the read-only view because a bound
     * property cannot be set.
     */
    protected final ReadOnlyDoubleWrapper strokeWidth;
    protected final ObjectProperty<Color> strokeColor;
    protected final ObjectProperty<Color> fillColor;    
    protected final StringProperty label;
    /**
     * Null here means the label falls back to defaultLabelPosition when bindLabelPosition resolves
     * the position.
     */
    protected final ObjectProperty<LabelPosition> labelPosition;
    protected final ReadOnlyObjectWrapper<LabelPosition> defaultLabelPosition;
    protected final BooleanProperty labelVisible;
    /**
     * Tested per frame index; appearsOnFrame(int) treats a null predicate as appearing on no
     * frame.
     */
    protected final ObjectProperty<IntPredicate> appearsOnFrame;
    protected final BooleanProperty hidden;
    
    /**
     * One pane is shared by every frame; getNode empties it and refills it on each call.
     */
    protected final Pane pane;
    protected final Text text;
    
    public ShapeRoi(Color strokeColor, String label, IntPredicate appearsOnFrame) {
        strokeScalingFactor = new SimpleDoubleProperty(1);
        strokeWidth = new ReadOnlyDoubleWrapper();
        
        this.strokeColor = new SimpleObjectProperty<>(strokeColor);
        this.fillColor = new SimpleObjectProperty<>(null);
        this.label = new SimpleStringProperty(label);
        this.labelPosition = new SimpleObjectProperty<>(null);
        this.defaultLabelPosition = new ReadOnlyObjectWrapper<>(LabelPosition.CENTER);
        this.labelVisible = new SimpleBooleanProperty(true);
        this.appearsOnFrame = new SimpleObjectProperty<>(appearsOnFrame);
        this.hidden = new SimpleBooleanProperty(false);
        
        // Width = factor × (2 if highlighted, else 1). For example, factor 1.5 with highlighting
        // gives 3.0.
        strokeWidth.bind(strokeScalingFactor.multiply(Bindings.when(highlighted).then(HIGHLIGHTED_STROKE_WIDTH).otherwise(DEFAULT_STROKE_WIDTH)));
        
        // The instance initializer runs during this assignment, after appearsOnFrame has been
        // created above, and it marks the pane for relayout whenever the predicate object is
        // replaced.
        pane = new Pane() {
            {
                ShapeRoi.this.appearsOnFrame.addListener((observable, oldValue, newValue) -> setNeedsLayout(true));
            }
        };
        
        ObservableFont labelFont = new ObservableFont();
        // Size = max(round(factor × 24), 5). Factor 0.5 gives 12; factor 0.1 gives 2, which is
        // raised to 5.
        labelFont.sizeProperty().bind(Bindings.createDoubleBinding(() -> (double) Math.max(Math.round(strokeScalingFactor.get() * BASE_LABEL_FONT_SIZE), MINIMUM_LABEL_FONT_SIZE), strokeScalingFactor));
        labelFont.weightProperty().bind(Bindings.when(highlighted).then(FontWeight.BOLD).otherwise(FontWeight.NORMAL));
        
        text = new Text();
        text.textProperty().bind(this.label);
        text.fillProperty().bind(this.strokeColor);
        text.fontProperty().bind(labelFont);
        // The label shows only when the string is non-empty (a null string counts as length 0) and
        // labelVisible is true. Because managed follows visible, a hidden label takes no part in
        // the pane's layout.
        text.visibleProperty().bind(Bindings.length(this.label).greaterThan(0).and(labelVisible));
        text.managedProperty().bind(text.visibleProperty());
    }
    
    public double getStrokeScalingFactor() {
        return strokeScalingFactor.get();
    }
    
    public void setStrokeScalingFactor(double strokeScalingFactor) {
        this.strokeScalingFactor.set(strokeScalingFactor);
    }
    
    public DoubleProperty strokeScalingFactorProperty() {
        return strokeScalingFactor;
    }
    
    public double getStrokeWidth() {
        return strokeWidth.get();
    }
    
    public ReadOnlyDoubleProperty strokeWidthProperty() {
        return strokeWidth.getReadOnlyProperty();
    }
    
    public Color getStrokeColor() {
        return strokeColor.get();
    }
    
    public void setStrokeColor(Color strokeColor) {
        this.strokeColor.set(strokeColor);
    }
    
    public ObjectProperty<Color> strokeColorProperty() {
        return strokeColor;
    }
    
    public Color getFillColor() {
        return fillColor.get();
    }
    
    public void setFillColor(Color fillColor) {
        this.fillColor.set(fillColor);
    }
    
    public ObjectProperty<Color> fillColorProperty() {
        return fillColor;
    }
    
    public String getLabel() {
        return label.get();
    }
    
    public void setLabel(String label) {
        this.label.set(label);
    }
    
    public StringProperty labelProperty() {
        return label;
    }
    
    public LabelPosition getLabelPosition() {
        return labelPosition.get();
    }
    
    public void setLabelPosition(LabelPosition labelPosition) {
        this.labelPosition.set(labelPosition);
    }
    
    public ObjectProperty<LabelPosition> labelPositionProperty() {
        return labelPosition;
    }
    
    public LabelPosition getDefaultLabelPosition() {
        return defaultLabelPosition.get();
    }
    
    public ReadOnlyObjectProperty<LabelPosition> defaultLabelPositionProperty() {
        return defaultLabelPosition.getReadOnlyProperty();
    }
    
    public boolean isLabelVisible() {
        return labelVisible.get();
    }
    
    public void setLabelVisible(boolean labelVisible) {
        this.labelVisible.set(labelVisible);
    }
    
    public BooleanProperty labelVisibleProperty() {
        return labelVisible;
    }
    
    public IntPredicate getAppearsOnFrame() {
        return appearsOnFrame.get();
    }
    
    public void setAppearsOnFrame(IntPredicate appearsOnFrame) {
        this.appearsOnFrame.set(appearsOnFrame);
    }
    
    public ObjectProperty<IntPredicate> appearsOnFrameProperty() {
        return appearsOnFrame;
    }
    
    /**
     * A null predicate yields false rather than a NullPointerException.
     */
    public boolean appearsOnFrame(int index) {
        IntPredicate appearsOnFrame = getAppearsOnFrame();
        return appearsOnFrame != null && appearsOnFrame.test(index);
    }
    
    public boolean isHidden() {
        return hidden.get();
    }
    
    public void setHidden(boolean hidden) {
        this.hidden.set(hidden);
    }
    
    public BooleanProperty hiddenProperty() {
        return hidden;
    }
    
    @Override
    public Node getNode(int frameIndex) {
        // Clearing first keeps nodes from the previous frame from staying. On frames where the ROI
        // does not appear, the same pane comes back empty.
        pane.getChildren().clear();
        if(appearsOnFrame(frameIndex)) {
            pane.getChildren().add(getShapeNode());
            pane.getChildren().add(text);
        }
        return pane;
    }
    
    /**
     * bindLabelPosition listens to the layout bounds of the node this returns when binding
     * happens, so later bounds changes are tracked only while the same node keeps being returned.
     */
    protected abstract Node getShapeNode();
    
    /**
     * Binds the label's layoutX and layoutY so it sits at the resolved position around the shape.
     * Both values are recomputed when either position property or either node's layout bounds
     * change.
     */
    protected final void bindLabelPosition() {
        Observable[] dependencies = {labelPositionProperty(), defaultLabelPositionProperty(), text.layoutBoundsProperty(), getShapeNode().layoutBoundsProperty()};
        text.layoutXProperty().bind(Bindings.createDoubleBinding(() -> {
            Bounds roiBounds = getShapeNode().getLayoutBounds();
            Bounds labelBounds = text.getLayoutBounds();
            LabelPosition position = getLabelPosition();
            if(position == null) {
                position = getDefaultLabelPosition();
            }
            // First aligns the label's left edge with the shape's left edge; subtracting the
            // label's minX cancels any offset of the text's own origin.
            double tX = roiBounds.getMinX() - labelBounds.getMinX();
            if(position == LabelPosition.CENTER || position == LabelPosition.ABOVE || position == LabelPosition.BELOW) {
                // Centres horizontally. With shape minX 10 and width 100, and label minX 0 and
                // width 40: tX = 10 + 30 = 40.
                tX += (roiBounds.getWidth() - labelBounds.getWidth()) / 2;
            } else if(position == LabelPosition.LEFT || position == LabelPosition.ABOVE_LEFT || position == LabelPosition.BELOW_LEFT) {
                // The left variants put the label's right edge on the shape's left edge.
                tX -= labelBounds.getWidth();
            } else if(position == LabelPosition.RIGHT || position == LabelPosition.ABOVE_RIGHT || position == LabelPosition.BELOW_RIGHT) {
                // The right variants put the label's left edge on the shape's right edge.
                tX += roiBounds.getWidth();
            }
            return tX;
        }, dependencies));
        text.layoutYProperty().bind(Bindings.createDoubleBinding(() -> {
            Bounds roiBounds = getShapeNode().getLayoutBounds();
            Bounds labelBounds = text.getLayoutBounds();
            LabelPosition position = getLabelPosition();
            if(position == null) {
                position = getDefaultLabelPosition();
            }
            // Subtracting the label's minY aligns its top with the shape's top, whatever the text
            // origin, which for Text is its baseline.
            double tY = roiBounds.getMinY() - labelBounds.getMinY();
            if(position == LabelPosition.CENTER || position == LabelPosition.LEFT || position == LabelPosition.RIGHT) {
                // Centres vertically. With shape minY 0 and height 50, and label minY -15 and
                // height 20: tY = 15 + 15 = 30.
                tY += (roiBounds.getHeight() - labelBounds.getHeight()) / 2;
            } else if(position == LabelPosition.ABOVE || position == LabelPosition.ABOVE_LEFT || position == LabelPosition.ABOVE_RIGHT) {
                // The above variants put the label's bottom on the shape's top edge.
                tY -= labelBounds.getHeight();
            } else if(position == LabelPosition.BELOW || position == LabelPosition.BELOW_LEFT || position == LabelPosition.BELOW_RIGHT) {
                // The below variants put the label's top on the shape's bottom edge.
                tY += roiBounds.getHeight();
            }
            return tY;
        }, dependencies));
    }
    
}
