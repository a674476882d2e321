/*
 * Runnable that listens on a localhost UDP port and ends the JVM when told to. Each loop pass
 * binds a new socket, waits for one datagram, then closes the socket. If the received bytes
 * contain "Quit", it exits with status 0. A port that cannot be bound also ends the process with
 * status 0.
 */
package de.norraren.ikr.base.net;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShutdownListener implements Runnable {

    private static final Logger LOG = Logger.getLogger(ShutdownListener.class.getName());

    int port;

    public ShutdownListener(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        DatagramSocket datagramSocket = null;
        DatagramPacket datagramPacket;

        // A longer datagram is cut to its first 32 bytes.
        int bufferLength = 32;
        byte[] buf = new byte[bufferLength];

        while (true) {
            try {
                // Binding again on every pass means the port is unbound for a moment between
                // packets.
                datagramSocket = new DatagramSocket(port, InetAddress.getByName("localhost"));
                datagramPacket = new DatagramPacket(buf, bufferLength);

                datagramSocket.receive(datagramPacket);
                // Decodes the whole 32-byte buffer with the default charset, not just the received
                // length.
                String message = new String(datagramPacket.getData());

                // For example, the payload "Quit\n" contains "Quit", so the process exits; "quit"
                // does not match because the check is case-sensitive.
                final boolean shutdown = message.contains("Quit");
                datagramSocket.close();

                if (shutdown) {
                    final String logMessage = "Received quit signal";
                    LOG.log(Level.INFO, logMessage);

                    System.exit(0);
                }
            } catch (BindException ex) {
                // Raised when the port is already in use.
                String logMessage = "Port " + port + " is not available";
                LOG.log(Level.SEVERE, logMessage, ex);

                System.exit(0);
            } catch (IOException ex) {
                // Other I/O errors are logged and the socket released; the loop continues and binds again.
                LOG.log(Level.SEVERE, null, ex);
                // Null when the constructor itself failed.
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
    }
}
