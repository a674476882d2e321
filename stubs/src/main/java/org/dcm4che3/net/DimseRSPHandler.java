// Stands in for org.dcm4che3.net.DimseRSPHandler of dcm4che3: receives the responses to the DIMSE
// requests sent with its message ID. Called on the association's reader thread.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

public class DimseRSPHandler {

    private final int msgId;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    public final int getMessageID() {
        return msgId;
    }

    /** Called for every (pending and final) response; data is null when the response has none. */
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
    }

    /** Called when the association ends before the final response arrived. */
    public void onClose(Association as) {
    }
}
