/*
 * Lets callers set a window by center and width, or automatically.
 */
package de.norraren.ikr.base.util.image;

public interface WindowableImage
{
    void setWindow(float windowCenter, float windowWidth);
    void activateAutoWindow();
}
