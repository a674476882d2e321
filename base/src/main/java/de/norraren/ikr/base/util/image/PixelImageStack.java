/*
 * Indexed sequence of frames whose pixel access may throw any exception.
 */
package de.norraren.ikr.base.util.image;

public interface PixelImageStack {

    int size();

    ImagePixels getPixels(int i) throws Exception;

}
