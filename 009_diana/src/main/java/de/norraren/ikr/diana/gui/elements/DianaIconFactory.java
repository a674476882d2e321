/*
 * Builds JavaFX icon and text nodes in the main colour from the DIANA configuration, and puts two
 * nodes into one StackPane with the main node at top left and the smaller one at bottom right. The
 * short overloads fill in defaults (24 px icons, 14 pt bold text, half-size added icons) and pass
 * on to the fuller ones. Icons come from the three-argument getFxIconNode inherited from
 * IconFactory. The configuration is fetched once per instance, and getInstance hands out one
 * shared instance.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import jiconfont.IconCode;
import jiconfont.javafx.IconNode;

public class DianaIconFactory extends IconFactory {
	private static final int DEFAULT_ICON_SIZE = 24;

	private static final int DEFAULT_TEXT_SIZE = 14;

	private static final double ADD_NODE_SCALE = 0.5;

	private static final int COMBINED_HGAP = 1;

	private static DianaIconFactory iconFactory = null;

	/**
	 * Creates the instance on the first call and returns that same one afterward; the constructor
	 * is public, so separate instances can still be made.
	 */
	public static DianaIconFactory getInstance() {
		if (iconFactory == null) {
			iconFactory = new DianaIconFactory();
		}
		return iconFactory;
	}

	private final DIANAConfig config;

	public DianaIconFactory() {
		config = DIANAConfigFactory.getInstance().getConfig();
	}

	public IconNode getFxIconNode(IconCode iconCode) {
		Color color = Color.web(config.getMainColor(), 1.0);
		return getFxIconNode(iconCode, Integer.valueOf(DEFAULT_ICON_SIZE), color);
	}

	public IconNode getFxIconNode(IconCode iconCode, int size) {
		Color color = Color.web(config.getMainColor(), 1.0);
		return getFxIconNode(iconCode, Integer.valueOf(size), color);
	}

	public Text getFxTextNode(String text) {
		Color color = Color.web(config.getMainColor(), 1.0);
		return getFxTextNode(text, DEFAULT_TEXT_SIZE, color);
	}

	public Text getFxTextNode(String text, int fontSize) {
		Color color = Color.web(config.getMainColor(), 1.0);
		return getFxTextNode(text, fontSize, color);
	}

	public Text getFxTextNode(String text, int fontSize, Color color) {
		Text textNode = new Text(text);
		textNode.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, fontSize));
		textNode.setFill(color);
		return textNode;
	}

	public Node getFxCombinedNode(IconCode mainIconCode, String addText) {
		IconNode mainNode = getFxIconNode(mainIconCode);
		Text addNode = getFxTextNode(addText);
		return getFxCombinedNode(mainNode, addNode);
	}

	public Node getFxCombinedNode(IconCode mainIconCode, IconCode addIconCode) {
		IconNode mainNode = getFxIconNode(mainIconCode);
		// 0.5 times 24 rounds to 12, so the added icon is drawn at 12 px.
		IconNode addNode = getFxIconNode(addIconCode, (int)Math.round(ADD_NODE_SCALE * DEFAULT_ICON_SIZE));
		return getFxCombinedNode(mainNode, addNode);
	}

	public Node getFxCombinedNode(Node mainNode, Node addNode) {
		// Side-by-side width is both layout widths plus a 1 px gap, e.g. 24 + 12 + 1 = 37 for an
		// icon with a half-size badge.
		return combine(mainNode, addNode, mainNode.getLayoutBounds().getWidth() + addNode.getLayoutBounds().getWidth() + COMBINED_HGAP);
	}

	public Node getFxStackedNode(IconCode mainIconCode, IconCode addIconCode) {
		IconNode mainNode = getFxIconNode(mainIconCode);
		IconNode addNode = getFxIconNode(addIconCode, (int)Math.round(ADD_NODE_SCALE * DEFAULT_ICON_SIZE));
		return getFxStackedNode(mainNode, addNode);
	}

	public Node getFxStackedNode(Node mainNode, Node addNode) {
		// Only the wider node counts here, so the added node overlaps the corner of the main one
		// instead of sitting beside it.
		return combine(mainNode, addNode, Math.max(mainNode.getLayoutBounds().getWidth(), addNode.getLayoutBounds().getWidth()));
	}

	/**
	 * Sets only the preferred width, and the height follows from the children. The added node goes
	 * in last, so it is painted over the main node where they overlap.
	 */
	private Node combine(Node mainNode, Node addNode, double width) {
		StackPane.setAlignment(mainNode, Pos.TOP_LEFT);
		StackPane.setAlignment(addNode, Pos.BOTTOM_RIGHT);
		StackPane pane = new StackPane();
		pane.setPrefWidth(width);
		pane.getChildren().add(mainNode);
		pane.getChildren().add(addNode);
		return pane;
	}

}
