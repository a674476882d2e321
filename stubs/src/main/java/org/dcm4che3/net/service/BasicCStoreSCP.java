// Stands in for org.dcm4che3.net.service.BasicCStoreSCP of dcm4che3: the C-STORE SCP; subclasses
// override store(...), which reads the data set from the PDVInputStream while it arrives. The
// C-STORE-RSP is sent after store returns; when store throws, with status Processing Failure.
package org.dcm4che3.net.service;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

public class BasicCStoreSCP implements DicomService {

    private static final Logger LOG = Logger.getLogger(BasicCStoreSCP.class.getName());

    private final String[] sopClasses;

    /** All SOP classes. */
    public BasicCStoreSCP() {
        this("*");
    }

    public BasicCStoreSCP(String... sopClasses) {
        this.sopClasses = sopClasses.clone();
    }

    @Override
    public String[] getSOPClasses() {
        return sopClasses.clone();
    }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Attributes rq, PDVInputStream data)
            throws IOException {
        if (rq.getInt(Commands.COMMAND_FIELD, 0) != Commands.C_STORE_RQ) {
            if (data != null) {
                data.skipAll();
            }
            as.writeDimseRSP(pc, Commands.mkRSP(rq, Status.UnrecognizedOperation));
            return;
        }
        Attributes rsp = Commands.mkRSP(rq, Status.Success);
        try {
            store(as, pc, rq, data, rsp);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "C-STORE of " + rq.getString(Commands.AFFECTED_SOP_INSTANCE_UID) + " failed", e);
            rsp.setInt(Commands.STATUS, VR.US, Status.ProcessingFailure);
            String msg = String.valueOf(e.getMessage());
            rsp.setString(Commands.ERROR_COMMENT, VR.LO, msg.length() > 64 ? msg.substring(0, 64) : msg);
        }
        if (data != null) {
            data.skipAll();
        }
        as.writeDimseRSP(pc, rsp);
    }

    /** Stores the received object; the default drops it. */
    protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data,
            Attributes rsp) throws IOException {
        if (data != null) {
            data.skipAll();
        }
    }
}
