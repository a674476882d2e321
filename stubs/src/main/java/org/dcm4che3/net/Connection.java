// Stands in for org.dcm4che3.net.Connection of dcm4che3: host name and port of a DICOM network
// connection; a connection of a Device with a port is bound by Device.bindConnections and
// accepts associations (TCP, no TLS).
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connection {

    private static final Logger LOG = Logger.getLogger(Connection.class.getName());

    private String hostname;
    private int port = -1;
    private Device device;
    private ServerSocket server;

    public Connection() {
    }

    public String getHostname() {
        return hostname;
    }

    /** null: all local interfaces when listening. */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    synchronized void bind() throws IOException {
        // Any connection with a port above zero is bound here, whereas the library's Connection
        // also skips connections that are not installed.
        if (server != null || port <= 0) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            ss.bind(hostname == null ? new InetSocketAddress(port)
                    : new InetSocketAddress(InetAddress.getByName(hostname), port), 50);
            device.getExecutor().execute(() -> acceptLoop(ss));
        } catch (IOException | RuntimeException e) {
            ss.close();
            throw e;
        }
        server = ss;
        LOG.log(Level.INFO, "Listening on {0}", ss.getLocalSocketAddress());
    }

    synchronized void unbind() {
        if (server == null) {
            return;
        }
        try {
            server.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Closing server socket failed", e);
        }
        server = null;
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed()) {
                    LOG.log(Level.WARNING, "Accepting connections failed", e);
                }
                return;
            }
            try {
                // Accepted sockets keep Java's default options; the library's Connection first
                // applies its configured buffer sizes and TCP_NODELAY.
                device.getExecutor().execute(() -> Association.accept(device, s));
            } catch (RejectedExecutionException e) {
                // the device is shutting down
                try {
                    s.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Connection[" + hostname + ":" + port + "]";
    }
}
