package de.norraren.ikr.diana.gui.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * A {@link HBox} that displays graphics from a list of items and provides multi
 * selection capabilities.
 *
 * @param <ITEM>
 *            the type of items
 */
public class SelectionHBox<ITEM> extends HBox {

	/**
	 * The border widths of an item.
	 */
	private static final BorderWidths BORDER_WIDTHS = new BorderWidths(2d);
	/**
	 * The border of not selected items.
	 */
	private static final Border DEFAULT_BORDER = new Border(
			new BorderStroke(null, null, CornerRadii.EMPTY, BORDER_WIDTHS));
	/**
	 * The border of selected items.
	 */
	private static final Border SELECTED_BORDER = new Border(
			new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BORDER_WIDTHS));
	/**
	 * The items that are displayed.
	 */
	private final ListProperty<ITEM> items = new SimpleListProperty<>();
	/**
	 * The observable list of selected items.
	 */
	private final ObservableList<ITEM> selectedItems;
	/**
	 * {@link Function} that maps an item to a {@link Node}.
	 */
	private final Function<ITEM, Node> nodeMapper;

	/**
	 * {@link ListChangeListener} which listens for changes in the items list.
	 */
	private ListChangeListener<ITEM> itemsListChangeListener;

	public SelectionHBox(Function<ITEM, Node> nodeMapper) {
		this.nodeMapper = Objects.requireNonNull(nodeMapper, "nodeMapper must not be null");
		this.selectedItems = FXCollections.observableArrayList();
		initListeners();
	}

	private void initListeners() {
		// Removed items leave the selection too, so the selection does not keep items that are no
		// longer displayed.
		itemsListChangeListener = change -> {
			while (change.next()) {
				for (final ITEM item : change.getRemoved())
					selectedItems.remove(item);
			}
			repaint();
		};

		// add items change listener
		items.addListener((observable, oldValue, newValue) -> {
			// content edits of the same list are handled by itemsListChangeListener
			if (oldValue == newValue)
				return;
			// clear selection when new items are set
			selectedItems.clear();

			// The listener moves to the new list, so edits to a list that has been replaced no
			// longer repaint this box.
			if (oldValue != null)
				oldValue.removeListener(itemsListChangeListener);
			if (newValue != null)
				newValue.addListener(itemsListChangeListener);
			repaint();
		});

		// add selection change listener
		selectedItems.addListener((ListChangeListener.Change<? extends ITEM> change) -> {
			// A selection change only restyles borders; the panes are not rebuilt.
			for (final Node child : getChildren()) {
				if (child instanceof SelectionHBox.ItemPane)
					((SelectionHBox<?>.ItemPane) child).updateSelected();
			}
		});
	}

	/**
	 * Returns the list of items that are displayed by this {@link SelectionHBox}.
	 *
	 * @return list of items
	 */
	public ObservableList<ITEM> getItems() {
		return items.getValue();
	}

	/**
	 * Sets a new list of items to display by this {@link SelectionHBox}.
	 *
	 * @param items
	 *            the new list of items
	 */
	public void setItems(ObservableList<ITEM> items) {
		this.items.setValue(items);
	}

	/**
	 * Returns the {@link ListProperty} containing the list of displayed
	 * items.
	 *
	 * @return the items property
	 */
	public ListProperty<ITEM> itemsProperty() {
		return items;
	}

	/**
	 * Returns the observable list of selected items.
	 *
	 * @return selected items
	 */
	public ObservableList<ITEM> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * Sets the list of selected items.
	 *
	 * @param selectedItems
	 *            the new selected items
	 */
	public void setSelectedItems(List<ITEM> selectedItems) {
		this.selectedItems.setAll(selectedItems);
	}

	/**
	 * Convenience function for {@link #setSelectedItems(List)} with only one item.
	 *
	 * @param selectedItem
	 *            the selected item
	 */
	public void setSelectedItem(ITEM selectedItem) {
		final List<ITEM> selectedItems = new ArrayList<>();
		selectedItems.add(selectedItem);
		setSelectedItems(selectedItems);
	}

	/**
	 * Sets the prefHeight correctly to be the given item's height.
	 *
	 * @param itemHeight
	 *            the height of the items
	 */
	public void initPrefHeight(double itemHeight) {
		// Adds the border on both sides, e.g. itemHeight 50 gives a pref height of 54 with 2 px
		// top and bottom.
		double overallHeight = itemHeight;
		overallHeight += BORDER_WIDTHS.getTop();
		overallHeight += BORDER_WIDTHS.getBottom();
		setPrefHeight(overallHeight);
	}

	private void repaint() {
		// The rebuild is deferred to the FX thread and clears first, so several queued repaints
		// still end with one pane per item.
		Platform.runLater(() -> {
			getChildren().clear();
			List<ITEM> itemList = items.getValue();
			if (itemList != null) {
				itemList = new ArrayList<>(itemList);
				for (final ITEM item : itemList)
					getChildren().add(new ItemPane(item));
			}
		});
	}

	/**
	 * The {@link StackPane} that contains an item. It manages the creation of the
	 * graphics and selection handling.
	 */
	public class ItemPane extends StackPane {

		/**
		 * The item that is managed by this {@link ItemPane}.
		 */
		private final ITEM item;

		protected ItemPane(ITEM item) {
			this.item = item;
			initGraphics();
			initListeners();
		}

		private void initGraphics() {
			// nodeMapper is called again for every item on each repaint.
			getChildren().add(nodeMapper.apply(item));
			updateSelected();
		}

		private void initListeners() {
			setOnMouseClicked(event -> {
				if (event.getButton() == MouseButton.PRIMARY) {
					if (event.getClickCount() == 1) {
						// Ctrl toggles only this item and leaves the rest of the selection alone.
						if (event.isControlDown()) {
							if (!selectedItems.contains(item))
								selectedItems.add(item);
							else
								selectedItems.remove(item);
						} else if (event.isShiftDown()) {
							// Shift selects the range to the last selected item, which stays last
							// so it remains the anchor. With the anchor at 2, a click on 5 gives
							// [5,4,3,2] and a later click on 0 gives [0,1,2].
							if (!selectedItems.isEmpty()) {
								final List<ITEM> itemList = items.getValue();
								if (itemList != null) {
									final int thisIdx = itemList.indexOf(item);
									final int otherIdx = itemList.indexOf(selectedItems.get(selectedItems.size() - 1));

									final List<ITEM> itemsToSelect = new ArrayList<>();
									if (thisIdx <= otherIdx)
										itemsToSelect.addAll(itemList.subList(thisIdx, otherIdx + 1));
									else {
										itemsToSelect.addAll(itemList.subList(otherIdx, thisIdx + 1));
										Collections.reverse(itemsToSelect);
									}
									selectedItems.clear();
									selectedItems.addAll(itemsToSelect);
								} else
									selectedItems.clear();
							} else
								selectedItems.add(item);
						} else {
							selectedItems.clear();
							selectedItems.add(item);
						}
					} else if (event.getClickCount() > 1) {
						selectedItems.clear();
						selectedItems.add(item);
					}
					// Consumed, so parent handlers never see primary clicks on an item.
					event.consume();
				}
			});
		}

		private void updateSelected() {
			final boolean selected = selectedItems.contains(item);
			final Border border = selected ? SELECTED_BORDER : DEFAULT_BORDER;
			// A compare by reference is enough because both borders are shared constants; an
			// unchanged border is not set again.
			if (getBorder() != border)
				setBorder(border);
		}
	}

}
