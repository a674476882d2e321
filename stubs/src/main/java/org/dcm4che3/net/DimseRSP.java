// Stands in for org.dcm4che3.net.DimseRSP of dcm4che3: the responses to one DIMSE request (as
// returned by Association.cstore), taken one by one with next().
package org.dcm4che3.net;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.dcm4che3.data.Attributes;

public class DimseRSP extends DimseRSPHandler {

    private static final Attributes[] CLOSED = new Attributes[0];

    private final LinkedBlockingQueue<Attributes[]> queue = new LinkedBlockingQueue<>();
    private Attributes command;
    private boolean finished;

    public DimseRSP(int msgId) {
        super(msgId);
    }

    @Override
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        queue.add(new Attributes[]{cmd, data});
    }

    @Override
    public void onClose(Association as) {
        queue.add(CLOSED);
    }

    /**
     * Waits for the next response. False once the final response has been taken; IOException when
     * the association ended before the final response.
     */
    public boolean next() throws IOException, InterruptedException {
        if (finished) {
            return false;
        }
        Attributes[] rsp = queue.take();
        if (rsp == CLOSED) {
            finished = true;
            command = null;
            throw new IOException("Association closed before the response arrived");
        }
        command = rsp[0];
        finished = !Status.isPending(command.getInt(Commands.STATUS, -1));
        return true;
    }

    public Attributes getCommand() {
        return command;
    }
}
