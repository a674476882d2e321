/*
 * Extends a JavaFX writable image with the window center and width its pixels were produced with,
 * plus a WindowableImage reference. The first constructor sizes the image from WindowedImageData
 * and fills it. The other two copy pixels from another WindowedImage and inherit its settings and
 * reference. All three fields are final, so a different window needs a new instance.
 */
package de.norraren.ikr.base.util.image;

import java.awt.image.BufferedImage;

import javafx.scene.image.WritableImage;

public class WindowedImage extends WritableImage
{

    private final float windowCenter;
    private final float windowWidth;
    private final WindowableImage windowableImage;

    public WindowedImage(WindowedImageData<BufferedImage> data, WindowableImage windowableImage)
    {
        super(data.getImageWidth(), data.getImageHeight());
        this.windowCenter = data.getWindowCenter();
        this.windowWidth = data.getWindowWidth();
        this.windowableImage = windowableImage;
        // Fills the whole image, since write covers the data's width and height, which super has
        // just used as this image's size.
        data.write(getPixelWriter());
    }

    public WindowedImage(WindowedImage source, int width, int height)
    {
        super(source.getPixelReader(), width, height);
        this.windowCenter = source.getWindowCenter();
        this.windowWidth = source.getWindowWidth();
        this.windowableImage = source.getWindowableImage();
    }

    public WindowedImage(WindowedImage source, int x, int y, int width, int height)
    {
        // Copies the width by height region whose top-left corner is x, y in the source.
        super(source.getPixelReader(), x, y, width, height);
        this.windowCenter = source.getWindowCenter();
        this.windowWidth = source.getWindowWidth();
        this.windowableImage = source.getWindowableImage();
    }

    public float getWindowCenter()
    {
        return windowCenter;
    }

    public float getWindowWidth()
    {
        return windowWidth;
    }

    public WindowableImage getWindowableImage()
    {
        return windowableImage;
    }

}
