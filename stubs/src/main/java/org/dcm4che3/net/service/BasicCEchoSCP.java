// Stands in for org.dcm4che3.net.service.BasicCEchoSCP of dcm4che3: answers C-ECHO requests
// (Verification SOP class) with status Success.
package org.dcm4che3.net.service;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

public class BasicCEchoSCP implements DicomService {

    private static final String VERIFICATION = "1.2.840.10008.1.1";

    public BasicCEchoSCP() {
    }

    @Override
    public String[] getSOPClasses() {
        // The SOP class is fixed to Verification; the library also has a constructor that takes
        // other SOP classes.
        return new String[]{VERIFICATION};
    }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Attributes cmd, PDVInputStream data)
            throws IOException {
        if (data != null) {
            data.skipAll();
        }
        int status = cmd.getInt(Commands.COMMAND_FIELD, 0) == Commands.C_ECHO_RQ
                ? Status.Success : Status.UnrecognizedOperation;
        as.writeDimseRSP(pc, Commands.mkRSP(cmd, status));
    }
}
