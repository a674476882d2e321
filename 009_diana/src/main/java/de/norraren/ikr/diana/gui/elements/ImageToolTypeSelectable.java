/*
 * Stateful widget that drops its selection once disabled.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

public interface ImageToolTypeSelectable<C extends FXMLImageController> extends ImageToolTypeStateful<C> {

}
