package de.norraren.ikr.base.dicom.dcm4che.network;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * Real DICOM peers for the network tests: Debian's dcmtk and Orthanc, started on localhost on a
 * free port and stopped by process id. Tests are skipped when a program is not installed.
 */
final class DicomPeers {

    private DicomPeers() {
    }

    /** The program's path (PATH or /usr/sbin), or null. */
    static String program(String name) {
        String path = System.getenv("PATH") + File.pathSeparator + "/usr/sbin";
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    static void assumePrograms(String... names) {
        for (String name : names) {
            Assumptions.assumeTrue(program(name) != null, name + " is not installed");
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** Starts a server, output to log, and waits until it listens on port. */
    static Process start(File log, int port, String... command) throws IOException, InterruptedException {
        command[0] = program(command[0]);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until && p.isAlive()) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return p;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        stop(p);
        throw new IOException(command[0] + " did not start listening on " + port);
    }

    /** Stops the process started by the test (by its process id). */
    static void stop(Process p) throws InterruptedException {
        if (p != null) {
            p.destroy();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        }
    }

    /** Runs a client to its end and returns its exit code. */
    static int run(File log, String... command) throws IOException, InterruptedException {
        command[0] = program(command[0]);
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("timeout: " + String.join(" ", command));
        }
        return p.exitValue();
    }
}
