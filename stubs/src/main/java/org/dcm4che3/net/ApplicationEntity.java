// Stands in for org.dcm4che3.net.ApplicationEntity of dcm4che3: a DICOM application entity with
// its AE title; opens associations (connect) and, as acceptor, negotiates the presentation
// contexts of incoming A-ASSOCIATE-RQs against its transfer capabilities.
package org.dcm4che3.net;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class ApplicationEntity {

    private final String aet;
    private Device device;
    private boolean associationAcceptor = true;
    private final List<Connection> conns = new ArrayList<>();
    private final List<TransferCapability> tcs = new ArrayList<>();

    public ApplicationEntity(String aeTitle) {
        this.aet = aeTitle;
    }

    public String getAETitle() {
        return aet;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    public void addConnection(Connection conn) {
        conns.add(conn);
    }

    public void addTransferCapability(TransferCapability tc) {
        tcs.add(tc);
    }

    public boolean isAssociationAcceptor() {
        return associationAcceptor;
    }

    public void setAssociationAcceptor(boolean associationAcceptor) {
        this.associationAcceptor = associationAcceptor;
    }

    /**
     * Opens an association to remote and blocks until the peer accepts it. Throws AAssociateRJ
     * (an IOException) when the peer rejects, IOException when it cannot be reached.
     */
    public Association connect(Connection local, Connection remote, AAssociateRQ rq)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        if (device == null) {
            throw new IllegalStateException("Application entity " + aet + " is not attached to a device");
        }
        if (remote.getHostname() == null || remote.getPort() <= 0) {
            throw new IncompatibleConnectionException("No host name or port for the remote connection: " + remote);
        }
        if (rq.getCallingAET() == null) {
            rq.setCallingAET(aet);
        }
        return Association.connect(this, remote, rq);
    }

    /** Answers each proposed presentation context by the SCP transfer capabilities. */
    AAssociateAC negotiate(AAssociateRQ rq) {
        AAssociateAC ac = new AAssociateAC();
        ac.setCalledAET(rq.getCalledAET());
        ac.setCallingAET(rq.getCallingAET());
        for (PresentationContext pc : rq.getPresentationContexts()) {
            String[] proposed = pc.getTransferSyntaxes();
            int result = PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED;
            String ts = proposed.length > 0 ? proposed[0] : "";
            for (TransferCapability tc : matching(pc.getAbstractSyntax())) {
                String selected = tc.selectTransferSyntax(proposed);
                if (selected != null) {
                    result = PresentationContext.ACCEPTANCE;
                    ts = selected;
                    break;
                }
                result = PresentationContext.TRANSFER_SYNTAX_NOT_SUPPORTED;
            }
            ac.addPresentationContext(new PresentationContext(pc.getPCID(), result, pc.getAbstractSyntax(), ts));
        }
        return ac;
    }

    /** SCP capabilities for the abstract syntax, the exact ones before the "*" ones. */
    private List<TransferCapability> matching(String as) {
        List<TransferCapability> exact = new ArrayList<>();
        List<TransferCapability> wildcard = new ArrayList<>();
        for (TransferCapability tc : tcs) {
            if (tc.getRole() != TransferCapability.Role.SCP) {
                continue;
            }
            if (tc.getSopClass().equals(as)) {
                exact.add(tc);
            } else if (tc.getSopClass().equals("*")) {
                wildcard.add(tc);
            }
        }
        exact.addAll(wildcard);
        return exact;
    }

    @Override
    public String toString() {
        return "ApplicationEntity[" + aet + "]";
    }
}
