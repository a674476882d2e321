// Stands in for org.dcm4che3.net.Priority of dcm4che3: the DIMSE priority values (PS3.7 E.1-1).
package org.dcm4che3.net;

public class Priority {

    public static final int NORMAL = 0;

    private Priority() {
    }
}
