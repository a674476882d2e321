/*
 * Builds a JavaFX tree of message strings in which inner nodes start expanded and leaves carry
 * text. Callers grow it through createNode and createLeaf, which attach and return the new child,
 * then call cleanTree to drop every branch that ends up with no content.
 */
package de.norraren.ikr.diana.core.util;

import java.util.Iterator;

import javafx.scene.control.TreeItem;

class Warning extends TreeItem<String> {

	private boolean isLeaf;

	Warning() {
		this(null, false);
	}

	private Warning(String message, boolean isLeaf) {
		super(message);
		this.isLeaf = isLeaf;
		if (!isLeaf) {
			this.setExpanded(true);
		}
	}

	/**
	 * A leaf counts as empty when its message is null; an inner node counts as empty when it has
	 * no children.
	 */
	public boolean isEmpty() {
		if (this.isLeaf) {
			return this.getValue() == null;
		} else {
			return this.getChildren().isEmpty();
		}
	}

	public Warning createLeaf(String message) {
		Warning child = new Warning(message, true);
		this.getChildren().add(child);
		return child;
	}

	public Warning createNode(String message) {
		Warning child = new Warning(message, false);
		this.getChildren().add(child);
		return child;
	}

	/**
	 * Recursion runs before the emptiness check, so a node whose own children were all pruned is
	 * removed in the same pass. Children that are not Warning are kept.
	 */
	public void cleanTree() {
		Iterator<TreeItem<String>> it = this.getChildren().iterator();
		while (it.hasNext()) {
			TreeItem<String> child = it.next();
			if (child instanceof Warning) {
				Warning childWarning = (Warning) child;
				childWarning.cleanTree();
				if (childWarning.isEmpty()) {
					it.remove();
				}
			}
		}
	}

}
