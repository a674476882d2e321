// Stands in for org.dcm4che3.net.IncompatibleConnectionException of dcm4che3: thrown by
// ApplicationEntity.connect when the local and the remote connection cannot be used together.
package org.dcm4che3.net;

public class IncompatibleConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatibleConnectionException(String message) {
        super(message);
    }
}
