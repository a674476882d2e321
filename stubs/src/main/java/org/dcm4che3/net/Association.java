// Stands in for org.dcm4che3.net.Association of dcm4che3: one DICOM association over TCP (DICOM
// PS3.8 upper layer: A-ASSOCIATE negotiation, P-DATA-TF fragmentation, A-RELEASE, A-ABORT) with
// the DIMSE services the project uses: C-STORE (synchronous DimseRSP), C-FIND and C-MOVE (responses
// to a DimseRSPHandler), and the dispatch of received requests to the device's DimseRQHandler.
//
// Threading: after negotiation one reader task runs on the device's executor and reads every PDU;
// responses are delivered on it. Requests are written by the calling thread. Only one operation
// is outstanding at a time (no asynchronous operations window is negotiated), so a new request
// waits until the previous one got its final response. release() starts no executor task (the
// callers shut their executors down before releasing); when the peer goes away, everything that
// waits on the association is woken up.
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Implementation;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.AssociatePDU;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * One DICOM association over a socket. connect() or accept() negotiates the association, then
 * readLoop() passes responses to the handlers registered by invoke() and passes requests to the
 * device's handler. invoke() allows one outstanding request at a time. Unlike dcm4che3, which
 * takes its connect, request and release timeouts from the Connection, this stub always uses the
 * fixed timeouts below.
 */
public class Association {

    private static final Logger LOG = Logger.getLogger(Association.class.getName());

    /**
     * Fixed values in this stub: dcm4che3 reads the connect, negotiation and release timeouts from
     * the Connection's settings instead.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int NEGOTIATION_TIMEOUT_MS = 30000;
    private static final int RELEASE_TIMEOUT_MS = 10000;
    private static final int MAX_PDU_LENGTH_READ = 64 * 1024 * 1024;

    private static final int P_DATA_TF = 0x04;
    private static final int A_RELEASE_RQ = 0x05;
    private static final int A_RELEASE_RP = 0x06;

    private enum State {
        NEGOTIATING, ESTABLISHED, RELEASING, CLOSED
    }

    /** Thrown inside the reader when the peer released or aborted. */
    private static final class EndOfAssociation extends IOException {
        private static final long serialVersionUID = 1L;

        EndOfAssociation(String msg) {
            super(msg);
        }
    }

    private final Device device;
    private final Socket sock;
    private final boolean requestor;
    private final DataInputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();
    private final Object lock = new Object();
    private final CountDownLatch socketClosed = new CountDownLatch(1);

    private ApplicationEntity ae;
    private AAssociateRQ rq;
    private AAssociateAC ac;
    private final Map<Integer, PresentationContext> pcs = new TreeMap<>();
    private int maxPDVLength;

    private State state = State.NEGOTIATING;
    private final Map<Integer, DimseRSPHandler> rspHandlers = new HashMap<>();
    private int lastMessageID;

    // PDV reader state, used by the reader thread only
    private int pduRemaining;
    private int pdvRemaining;
    private int pdvPcid;
    private int pdvMch;

    private Association(Device device, ApplicationEntity ae, Socket sock, boolean requestor) throws IOException {
        this.device = device;
        this.ae = ae;
        this.sock = sock;
        this.requestor = requestor;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = new BufferedOutputStream(sock.getOutputStream(), 65536);
    }

    // ---------------------------------------------------------------- opening

    static Association connect(ApplicationEntity ae, Connection remote, AAssociateRQ rq) throws IOException {
        Device device = ae.getDevice();
        Executor executor = device.getExecutor();
        if (executor == null) {
            throw new IllegalStateException("executor not initialized");
        }
        byte[] rqPDU = rq.encode();
        Socket sock = new Socket();
        Association as = null;
        try {
            sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), CONNECT_TIMEOUT_MS);
            sock.setTcpNoDelay(true);
            as = new Association(device, ae, sock, true);
            as.rq = rq;
            as.writePDU(rqPDU);
            sock.setSoTimeout(NEGOTIATION_TIMEOUT_MS);
            int type = as.in.readUnsignedByte();
            as.in.readUnsignedByte();
            byte[] body = as.readPDUBody(as.in.readInt());
            switch (type) {
                case AAssociateAC.TYPE:
                    as.ac = AAssociateAC.parse(body);
                    break;
                case AAssociateRJ.TYPE:
                    throw new AAssociateRJ(body[1] & 0xFF, body[2] & 0xFF, body[3] & 0xFF);
                case AAbort.TYPE:
                    throw new AAbort(body[2] & 0xFF, body[3] & 0xFF);
                default:
                    throw new IOException("Unexpected PDU type " + type + " in answer to A-ASSOCIATE-RQ");
            }
            sock.setSoTimeout(0);
            for (PresentationContext acpc : as.ac.getPresentationContexts()) {
                PresentationContext rqpc = rq.getPresentationContext(acpc.getPCID());
                if (acpc.isAccepted() && rqpc != null) {
                    as.pcs.put(acpc.getPCID(), new PresentationContext(acpc.getPCID(),
                            PresentationContext.ACCEPTANCE, rqpc.getAbstractSyntax(), acpc.getTransferSyntax()));
                }
            }
            as.maxPDVLength = pdvLength(as.ac.getMaxPDULength());
            as.state = State.ESTABLISHED;
            LOG.log(Level.INFO, "Association established: {0}", as);
            executor.execute(as::readLoop);
            return as;
        } catch (IOException | RuntimeException e) {
            closeQuietly(sock);
            if (as != null) {
                as.socketClosed.countDown();
            }
            throw e;
        }
    }

    /** Serves an association a peer opened (runs on the device's executor until it ends). */
    static void accept(Device device, Socket sock) {
        Association as;
        try {
            sock.setTcpNoDelay(true);
            as = new Association(device, null, sock, false);
        } catch (IOException e) {
            closeQuietly(sock);
            return;
        }
        try {
            sock.setSoTimeout(NEGOTIATION_TIMEOUT_MS);
            int type = as.in.readUnsignedByte();
            as.in.readUnsignedByte();
            byte[] body = as.readPDUBody(as.in.readInt());
            if (type != AAssociateRQ.TYPE) {
                throw new IOException("Expected A-ASSOCIATE-RQ, got PDU type " + type);
            }
            as.rq = AAssociateRQ.parse(body);
            ApplicationEntity ae = device.getApplicationEntity(as.rq.getCalledAET());
            if (ae == null || !ae.isAssociationAcceptor()) {
                LOG.log(Level.WARNING, "Rejecting association for unknown called AE title {0} from {1}",
                        new Object[]{as.rq.getCalledAET(), sock.getRemoteSocketAddress()});
                as.writePDU(new AAssociateRJ(AAssociateRJ.RESULT_REJECTED_PERMANENT, AAssociateRJ.SOURCE_SERVICE_USER,
                        ae == null ? AAssociateRJ.REASON_CALLED_AET_NOT_RECOGNIZED : AAssociateRJ.REASON_NO_REASON_GIVEN)
                        .encode());
                closeQuietly(sock);
                return;
            }
            as.ae = ae;
            as.ac = ae.negotiate(as.rq);
            for (PresentationContext pc : as.ac.getPresentationContexts()) {
                if (pc.isAccepted()) {
                    as.pcs.put(pc.getPCID(), pc);
                }
            }
            as.maxPDVLength = pdvLength(as.rq.getMaxPDULength());
            as.writePDU(as.ac.encode());
            sock.setSoTimeout(0);
            synchronized (as.lock) {
                as.state = State.ESTABLISHED;
            }
            LOG.log(Level.INFO, "Association accepted: {0}", as);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Association negotiation with " + sock.getRemoteSocketAddress() + " failed", e);
            closeQuietly(sock);
            as.socketClosed.countDown();
            return;
        }
        as.readLoop();
    }

    private static int pdvLength(int maxPDULength) {
        int max = maxPDULength <= 0 ? AssociatePDU.DEFAULT_MAX_PDU_LENGTH : maxPDULength;
        return Math.max(max - 6, 8);
    }

    // ---------------------------------------------------------------- state

    public String getRemoteAET() {
        return requestor ? rq.getCalledAET() : rq.getCallingAET();
    }

    /** Established and neither released nor aborted. */
    public boolean isReadyForDataTransfer() {
        synchronized (lock) {
            return state == State.ESTABLISHED;
        }
    }

    public int nextMessageID() {
        synchronized (lock) {
            lastMessageID = lastMessageID >= 0xFFFF ? 1 : lastMessageID + 1;
            return lastMessageID;
        }
    }

    /** Transfer syntaxes of the accepted presentation contexts for this abstract syntax. */
    public Set<String> getTransferSyntaxesFor(String cuid) {
        Set<String> tss = new LinkedHashSet<>();
        for (PresentationContext pc : pcs.values()) {
            if (cuid.equals(pc.getAbstractSyntax())) {
                tss.add(pc.getTransferSyntax());
            }
        }
        return tss;
    }

    private PresentationContext pcFor(String cuid, String tsuid) throws IOException {
        for (PresentationContext pc : pcs.values()) {
            if (cuid.equals(pc.getAbstractSyntax()) && (tsuid == null || tsuid.equals(pc.getTransferSyntax()))) {
                return pc;
            }
        }
        // dcm4che3 throws NoPresentationContextException, a subclass of IOException, when no
        // accepted context matches. This stub throws a plain IOException, so a catch for that
        // narrower type never fires here.
        throw new IOException("No accepted presentation context for " + cuid
                + (tsuid != null ? " with transfer syntax " + tsuid : ""));
    }

    /** File meta information for an object received on this association. */
    public Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
        Attributes fmi = new Attributes();
        fmi.setBytes(0x00020001, VR.OB, new byte[]{0, 1});
        fmi.setString(0x00020002, VR.UI, cuid);
        fmi.setString(0x00020003, VR.UI, iuid);
        fmi.setString(0x00020010, VR.UI, tsuid);
        fmi.setString(0x00020012, VR.UI, Implementation.getClassUID());
        fmi.setString(0x00020013, VR.SH, Implementation.getVersionName());
        fmi.setString(0x00020016, VR.AE, getRemoteAET());
        return fmi;
    }

    // ---------------------------------------------------------------- DIMSE requests (SCU)

    public DimseRSP cstore(String cuid, String iuid, int priority, DataWriter data, String tsuid)
            throws IOException, InterruptedException {
        PresentationContext pc = pcFor(cuid, tsuid);
        DimseRSP rsp = new DimseRSP(nextMessageID());
        Attributes cmd = Commands.mkRQ(Commands.C_STORE_RQ, cuid, rsp.getMessageID(), priority, true);
        cmd.setString(Commands.AFFECTED_SOP_INSTANCE_UID, VR.UI, iuid);
        invoke(pc, cmd, data, rsp);
        return rsp;
    }

    /** Sends a C-FIND-RQ; the responses go to rspHandler on the reader thread. */
    public void cfind(String cuid, int priority, Attributes keys, String tsuid, DimseRSPHandler rspHandler)
            throws IOException, InterruptedException {
        PresentationContext pc = pcFor(cuid, tsuid);
        Attributes cmd = Commands.mkRQ(Commands.C_FIND_RQ, cuid, rspHandler.getMessageID(), priority, true);
        invoke(pc, cmd, new DataWriterAdapter(keys), rspHandler);
    }

    /** Sends a C-MOVE-RQ to destination; the responses go to rspHandler on the reader thread. */
    public void cmove(String cuid, int priority, Attributes keys, String tsuid, String destination,
            DimseRSPHandler rspHandler) throws IOException, InterruptedException {
        PresentationContext pc = pcFor(cuid, tsuid);
        Attributes cmd = Commands.mkRQ(Commands.C_MOVE_RQ, cuid, rspHandler.getMessageID(), priority, true);
        cmd.setString(Commands.MOVE_DESTINATION, VR.AE, destination);
        invoke(pc, cmd, new DataWriterAdapter(keys), rspHandler);
    }

    private void invoke(PresentationContext pc, Attributes cmd, DataWriter data, DimseRSPHandler rspHandler)
            throws IOException, InterruptedException {
        int msgId = rspHandler.getMessageID();
        synchronized (lock) {
            while (!rspHandlers.isEmpty() && state == State.ESTABLISHED) {
                lock.wait();
            }
            if (state != State.ESTABLISHED) {
                throw new IOException("Association is not ready for data transfer: " + this);
            }
            rspHandlers.put(msgId, rspHandler);
        }
        try {
            writeDimse(pc, cmd, data);
        } catch (IOException | RuntimeException e) {
            synchronized (lock) {
                rspHandlers.remove(msgId);
                lock.notifyAll();
            }
            throw e;
        }
    }

    /** Blocks until every request sent got its final response, or the association ended. */
    public void waitForOutstandingRSP() throws InterruptedException {
        synchronized (lock) {
            while (!rspHandlers.isEmpty() && state != State.CLOSED) {
                lock.wait();
            }
        }
    }

    // ---------------------------------------------------------------- release / abort

    /**
     * Sends A-RELEASE-RQ. The reader closes the socket on the A-RELEASE-RP; if none arrives in
     * time, the socket is closed anyway.
     */
    public void release() throws IOException {
        synchronized (lock) {
            if (state != State.ESTABLISHED) {
                throw new IOException("Association is not established: " + this);
            }
            state = State.RELEASING;
            lock.notifyAll();
        }
        try {
            writePDU(new byte[]{A_RELEASE_RQ, 0, 0, 0, 0, 4, 0, 0, 0, 0});
        } catch (IOException e) {
            closeQuietly(sock);
            throw e;
        }
        Thread watchdog = new Thread(() -> {
            try {
                if (!socketClosed.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    LOG.log(Level.WARNING, "No A-RELEASE-RP in time, closing {0}", this);
                    closeQuietly(sock);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "release-timeout");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Sends A-ABORT and closes the socket. */
    public void abort() {
        synchronized (lock) {
            if (state == State.CLOSED) {
                return;
            }
        }
        try {
            writePDU(new AAbort(AAbort.UL_SERVICE_USER, 0).encode());
        } catch (IOException e) {
            LOG.log(Level.FINE, "Sending A-ABORT failed", e);
        }
        closeQuietly(sock);
    }

    public void waitForSocketClose() throws InterruptedException {
        socketClosed.await();
    }

    // ---------------------------------------------------------------- reading

    private void readLoop() {
        try {
            for (;;) {
                nextPDV();
                if ((pdvMch & 1) == 0) {
                    throw new IOException("Data fragment without a command");
                }
                PresentationContext pc = pcs.get(pdvPcid);
                if (pc == null) {
                    throw new IOException("P-DATA on presentation context " + pdvPcid + ", which was not accepted");
                }
                Attributes cmd = Commands.decode(readMessage(true));
                if (Commands.isRSP(cmd)) {
                    Attributes data = null;
                    if (Commands.hasDataset(cmd)) {
                        nextDataPDV();
                        data = parseDataset(readMessage(false), pc.getTransferSyntax());
                    }
                    onDimseRSP(cmd, data);
                } else {
                    PDVInputStream data = null;
                    if (Commands.hasDataset(cmd)) {
                        nextDataPDV();
                        data = new PDVInputStream(this);
                    }
                    onDimseRQ(pc, cmd, data);
                    if (data != null) {
                        data.skipAll();
                    }
                }
            }
        } catch (EndOfAssociation e) {
            LOG.log(Level.INFO, "{0}: {1}", new Object[]{this, e.getMessage()});
        } catch (SocketTimeoutException e) {
            LOG.log(Level.WARNING, "{0}: timeout", this);
        } catch (IOException | RuntimeException e) {
            boolean established;
            synchronized (lock) {
                established = state == State.ESTABLISHED;
            }
            if (established && !sock.isClosed()) {
                LOG.log(Level.WARNING, this + ": aborting", e);
                abort();
            } else {
                LOG.log(Level.INFO, "{0}: closed ({1})", new Object[]{this, e.toString()});
            }
        } finally {
            closeQuietly(sock);
            onClose();
        }
    }

    private void onDimseRQ(PresentationContext pc, Attributes cmd, PDVInputStream data) throws IOException {
        DimseRQHandler handler = device.getDimseRQHandler();
        if (handler == null) {
            if (data != null) {
                data.skipAll();
            }
            writeDimseRSP(pc, Commands.mkRSP(cmd, Status.UnrecognizedOperation));
            return;
        }
        handler.onDimseRQ(this, pc, cmd, data);
    }

    private void onDimseRSP(Attributes cmd, Attributes data) {
        int msgId = cmd.getInt(Commands.MESSAGE_ID_BEING_RESPONDED_TO, -1);
        DimseRSPHandler handler;
        synchronized (lock) {
            handler = rspHandlers.get(msgId);
        }
        if (handler == null) {
            LOG.log(Level.WARNING, "{0}: response to unknown message ID {1}", new Object[]{this, msgId});
            return;
        }
        boolean pending = Status.isPending(cmd.getInt(Commands.STATUS, -1));
        try {
            handler.onDimseRSP(this, cmd, data);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, this + ": response handler failed", e);
        }
        if (!pending) {
            synchronized (lock) {
                rspHandlers.remove(msgId);
                lock.notifyAll();
            }
        }
    }

    private void onClose() {
        List<DimseRSPHandler> handlers;
        synchronized (lock) {
            state = State.CLOSED;
            handlers = new ArrayList<>(rspHandlers.values());
            rspHandlers.clear();
            lock.notifyAll();
        }
        for (DimseRSPHandler handler : handlers) {
            try {
                handler.onClose(this);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, this + ": response handler failed on close", e);
            }
        }
        socketClosed.countDown();
        LOG.log(Level.INFO, "Association closed: {0}", this);
    }

    private static Attributes parseDataset(byte[] b, String tsuid) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(new ByteArrayInputStream(b), tsuid)) {
            return dis.readDataset();
        }
    }

    private byte[] readPDUBody(int len) throws IOException {
        if (len < 0 || len > MAX_PDU_LENGTH_READ) {
            throw new IOException("Invalid PDU length " + (len & 0xFFFFFFFFL));
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return body;
    }

    /** Reads PDU headers until the next PDV header; handles release and abort PDUs. */
    private void nextPDV() throws IOException {
        while (pduRemaining == 0) {
            int type = in.read();
            if (type < 0) {
                throw new EOFException("Connection closed by peer");
            }
            in.readUnsignedByte();
            int len = in.readInt();
            if (type == P_DATA_TF) {
                if (len < 6 || len > MAX_PDU_LENGTH_READ) {
                    throw new IOException("Invalid P-DATA-TF length " + len);
                }
                pduRemaining = len;
                continue;
            }
            byte[] body = readPDUBody(len);
            switch (type) {
                case A_RELEASE_RQ:
                    synchronized (lock) {
                        state = State.RELEASING;
                        lock.notifyAll();
                    }
                    writePDU(new byte[]{A_RELEASE_RP, 0, 0, 0, 0, 4, 0, 0, 0, 0});
                    throw new EndOfAssociation("released by peer");
                case A_RELEASE_RP:
                    throw new EndOfAssociation("released");
                case AAbort.TYPE:
                    throw new EndOfAssociation("aborted by peer (source " + (body.length > 2 ? body[2] : -1)
                            + ", reason " + (body.length > 3 ? body[3] : -1) + ")");
                default:
                    throw new IOException("Unexpected PDU type " + type);
            }
        }
        if (pduRemaining < 6) {
            throw new IOException("Truncated PDV item");
        }
        int pdvLen = in.readInt();
        if (pdvLen < 2 || pdvLen + 4 > pduRemaining) {
            throw new IOException("Invalid PDV item length " + pdvLen);
        }
        pdvPcid = in.readUnsignedByte();
        pdvMch = in.readUnsignedByte();
        pduRemaining -= 4 + pdvLen;
        pdvRemaining = pdvLen - 2;
    }

    private void nextDataPDV() throws IOException {
        int pcid = pdvPcid;
        nextPDV();
        if ((pdvMch & 1) != 0 || pdvPcid != pcid) {
            throw new IOException("Expected a data fragment on presentation context " + pcid);
        }
    }

    /** All fragments of the current command or data set, from the current PDV to the last one. */
    private byte[] readMessage(boolean command) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (;;) {
            while (pdvRemaining > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, pdvRemaining));
                if (n < 0) {
                    throw new EOFException("Connection closed by peer");
                }
                bout.write(buf, 0, n);
                pdvRemaining -= n;
            }
            if ((pdvMch & 2) != 0) {
                return bout.toByteArray();
            }
            int pcid = pdvPcid;
            nextPDV();
            if (((pdvMch & 1) != 0) != command || pdvPcid != pcid) {
                throw new IOException("Fragment of another message before the last fragment");
            }
        }
    }

    /** For PDVInputStream: data set bytes of the current request, -1 after the last fragment. */
    int readPDVData(byte[] b, int off, int len) throws IOException {
        if (pdvRemaining == 0) {
            if ((pdvMch & 2) != 0) {
                return -1;
            }
            nextDataPDV();
            if (pdvRemaining == 0) {
                return 0;
            }
        }
        int n = in.read(b, off, Math.min(len, pdvRemaining));
        if (n < 0) {
            throw new EOFException("Connection closed by peer");
        }
        pdvRemaining -= n;
        return n;
    }

    // ---------------------------------------------------------------- writing

    /** Sends a response command (without data set) on pc; used by the DICOM services. */
    public void writeDimseRSP(PresentationContext pc, Attributes rsp) throws IOException {
        writeDimse(pc, rsp, null);
    }

    private void writeDimse(PresentationContext pc, Attributes cmd, DataWriter data) throws IOException {
        synchronized (writeLock) {
            try {
                byte[] c = Commands.encode(cmd);
                int off = 0;
                do {
                    int n = Math.min(maxPDVLength, c.length - off);
                    writePDV(pc.getPCID(), off + n == c.length ? 3 : 1, c, off, n);
                    off += n;
                } while (off < c.length);
                if (data != null) {
                    PDVOutputStream pout = new PDVOutputStream(pc.getPCID());
                    data.writeTo(pout, pc.getTransferSyntax());
                    pout.finish();
                }
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a partly written message leaves the stream unusable
                closeQuietly(sock);
                throw e;
            }
        }
    }

    private void writePDV(int pcid, int mch, byte[] b, int off, int len) throws IOException {
        byte[] header = new byte[12];
        header[0] = P_DATA_TF;
        putInt(header, 2, len + 6);
        putInt(header, 6, len + 2);
        header[10] = (byte) pcid;
        header[11] = (byte) mch;
        out.write(header);
        out.write(b, off, len);
    }

    private void writePDU(byte[] pdu) throws IOException {
        synchronized (writeLock) {
            out.write(pdu);
            out.flush();
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** Splits a data set into data PDVs of at most maxPDVLength bytes; the last one is flagged. */
    private final class PDVOutputStream extends OutputStream {

        private final int pcid;
        private final byte[] buf = new byte[maxPDVLength];
        private int count;

        PDVOutputStream(int pcid) {
            this.pcid = pcid;
        }

        @Override
        public void write(int b) throws IOException {
            if (count == buf.length) {
                writePDV(pcid, 0, buf, 0, count);
                count = 0;
            }
            buf[count++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (count == buf.length) {
                    writePDV(pcid, 0, buf, 0, count);
                    count = 0;
                }
                int n = Math.min(len, buf.length - count);
                System.arraycopy(b, off, buf, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        void finish() throws IOException {
            writePDV(pcid, 2, buf, 0, count);
            count = 0;
        }
    }

    @Override
    public String toString() {
        return (requestor ? "Association[" + (rq == null ? "?" : rq.getCallingAET()) + "->"
                : "Association[" + (rq == null ? "?" : rq.getCalledAET()) + "<-")
                + (rq == null ? "?" : requestor ? rq.getCalledAET() : rq.getCallingAET())
                + " " + sock.getRemoteSocketAddress() + "]";
    }
}
