// Stands in for org.dcm4che3.net.service.DicomServiceRegistry of dcm4che3: routes each received
// DIMSE request to the service registered for its SOP class (or to the "*" service).
package org.dcm4che3.net.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Commands;
import org.dcm4che3.net.DimseRQHandler;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomServiceRegistry implements DimseRQHandler {

    private final Map<String, DicomService> services = new HashMap<>();

    public DicomServiceRegistry() {
    }

    public void addDicomService(DicomService service) {
        for (String cuid : service.getSOPClasses()) {
            services.put(cuid, service);
        }
    }

    @Override
    public void onDimseRQ(Association as, PresentationContext pc, Attributes cmd, PDVInputStream data)
            throws IOException {
        // Only the Affected SOP Class UID is read. dcm4che3 takes the Requested SOP Class UID for
        // N-GET, N-SET, N-ACTION and N-DELETE requests, so here such requests go to the "*"
        // service or get No Such SOP Class.
        String cuid = cmd.getString(Commands.AFFECTED_SOP_CLASS_UID);
        DicomService service = cuid == null ? null : services.get(cuid);
        if (service == null) {
            service = services.get("*");
        }
        if (service == null) {
            if (data != null) {
                data.skipAll();
            }
            as.writeDimseRSP(pc, Commands.mkRSP(cmd, Status.NoSuchSOPclass));
            return;
        }
        service.onDimseRQ(as, pc, cmd, data);
    }
}
