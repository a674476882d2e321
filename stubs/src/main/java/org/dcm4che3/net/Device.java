// Stands in for org.dcm4che3.net.Device of dcm4che3: holds the application entities and
// connections of one DICOM node, the executors its associations run on and the handler of
// incoming DIMSE requests.
package org.dcm4che3.net;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {

    private final String deviceName;
    private final List<Connection> conns = new ArrayList<>();
    private final Map<String, ApplicationEntity> aes = new LinkedHashMap<>();
    private volatile Executor executor;
    private volatile ScheduledExecutorService scheduledExecutor;
    private volatile DimseRQHandler dimseRQHandler;

    public Device(String name) {
        this.deviceName = name;
    }

    public synchronized void addConnection(Connection conn) {
        conns.add(conn);
        conn.setDevice(this);
    }

    public synchronized void addApplicationEntity(ApplicationEntity ae) {
        aes.put(ae.getAETitle(), ae);
        ae.setDevice(this);
    }

    /** The application entity with this title (compared without surrounding spaces), or null. */
    public synchronized ApplicationEntity getApplicationEntity(String aet) {
        String wanted = aet == null ? "" : aet.trim();
        for (ApplicationEntity ae : aes.values()) {
            if (ae.getAETitle() != null && ae.getAETitle().trim().equals(wanted)) {
                return ae;
            }
        }
        return null;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    public DimseRQHandler getDimseRQHandler() {
        return dimseRQHandler;
    }

    public void setDimseRQHandler(DimseRQHandler dimseRQHandler) {
        this.dimseRQHandler = dimseRQHandler;
    }

    /** Opens the listening connections; returns at once, associations are served on the executor. */
    public synchronized void bindConnections() throws IOException, GeneralSecurityException {
        if (executor == null) {
            throw new IllegalStateException("executor not initialized");
        }
        for (Connection conn : conns) {
            conn.bind();
        }
    }

    public synchronized void unbindConnections() {
        for (Connection conn : conns) {
            conn.unbind();
        }
    }

    @Override
    public String toString() {
        return "Device[" + deviceName + "]";
    }
}
