/*
 * Lists the two constants ABORT_THIS and ABORT_ALL, with no fields or methods.
 */
package de.norraren.ikr.diana.image.analyzermodule;

public enum NextActionAnalyze {
	
	ABORT_THIS, ABORT_ALL;
}
