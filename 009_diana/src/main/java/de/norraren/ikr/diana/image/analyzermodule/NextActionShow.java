/*
 * Lists the two constants SHOW_PREV and SHOW_NEXT, with no fields or methods.
 */
package de.norraren.ikr.diana.image.analyzermodule;

public enum NextActionShow {
	
	SHOW_PREV, SHOW_NEXT;
}
