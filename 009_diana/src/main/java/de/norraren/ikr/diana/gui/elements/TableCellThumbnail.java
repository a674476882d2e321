/*
 * Shows an image in a table cell by binding an ImageView to an observable image. That observable
 * is produced from the cell item by a converter function. The view keeps the image's aspect ratio
 * and fits it to a height read from configuration. The view is centred in an HBox that stays the
 * cell's graphic for its whole lifetime. Empty cells and null results only clear the image.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class TableCellThumbnail<S, T> extends TableCell<S, T> {

    /**
     * Read once when the class is loaded, so later config changes do not affect existing or new
     * cells.
     */
    private static final int THUMBNAIL_SIZE = DIANAConfigFactory.getInstance().getConfig().getThumbnailSize();

    private final Function<T, ? extends ObservableValue<? extends Image>> converter;
    private final ImageView imageView;

    public TableCellThumbnail(Function<T, ? extends ObservableValue<? extends Image>> converter) {
        super();
        this.converter = converter;
        imageView = new ImageView();

        imageView.setPreserveRatio(true);
        imageView.setFitHeight(THUMBNAIL_SIZE);
        imageView.setFitWidth(getWidth());
        HBox thumbnailBox = new HBox();
        thumbnailBox.setPrefHeight(THUMBNAIL_SIZE);
        thumbnailBox.setAlignment(Pos.CENTER);
        thumbnailBox.getChildren().add(imageView);
        setGraphic(thumbnailBox);
    }

    /**
     * For columns whose values are already observable images, the converter simply passes the item
     * through.
     */
    public static <S, T extends ObservableValue<? extends Image>> TableCellThumbnail<S, T> identity() {
        return new TableCellThumbnail<>(obj -> obj);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null && !empty) {
            ObservableValue<? extends Image> obsImage = converter.apply(item);
            if (obsImage != null) {
                // Rebinding replaces the binding from the row this reused cell showed before, so
                // the image follows the new row.
                imageView.imageProperty().bind(obsImage);
            } else {
                clear();
            }
        } else {
            clear();
        }
    }

    /**
     * The property must be unbound before set(null), because a bound JavaFX property rejects
     * direct sets.
     */
    private void clear() {
        imageView.imageProperty().unbind();
        imageView.imageProperty().set(null);
    }
}
