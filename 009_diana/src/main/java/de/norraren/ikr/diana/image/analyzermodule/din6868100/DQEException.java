/*
 * Checked exception whose message describes why a measurement step failed.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

public class DQEException extends Exception {

    public DQEException(String msg) {
        super(msg);
    }
}
