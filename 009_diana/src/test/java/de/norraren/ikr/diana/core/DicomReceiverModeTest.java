/*
 * Starts DIANA in receiver mode as a child JVM whose temporary home holds a user.properties naming
 * a temporary program directory, and that directory's settings.properties sets the port and AE
 * title. Each started process goes into one shared list, which the finally block kills forcibly,
 * so a failing assertion leaves no child running. The status file is read only after the port
 * accepts a connection. The checks run in order: status values, refusal of a second receiver,
 * storage of what storescu sends, then shutdown by a UDP datagram.
 */
package de.norraren.ikr.diana.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.diana.gui.manager.ImageStoreTasksTest;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * "DIANA DicomReceiver" as its own process (headless JavaFX): it writes its status file, stores
 * what storescu sends under Images/StudyDate/SOPInstanceUID-orig.dcm, a second receiver on the
 * same program directory refuses to start, and the UDP "Quit" ends it.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class DicomReceiverModeTest {

	/**
	 * Used both as the instance UID given to the written image and as the stored file name
	 * expected later.
	 */
	private static final String IUID = "1.2.826.0.1.3680043.10.779.1";

	@TempDir
	Path tmp;

	/** Child process entry: DIANA in receiver mode. */
	public static class Main {
		/**
		 * The test starts this class by name in the child JVM, passing "DicomReceiver" as the
		 * application parameter.
		 */
		public static void main(String[] args) {
			Application.launch(DIANA.class, "DicomReceiver");
		}
	}

	@Test
	void receivesStoresAndQuits() throws Exception {
		// Skips instead of failing when that path is not executable; the later call itself runs
		// "storescu" through the PATH.
		Assumptions.assumeTrue(new File("/usr/bin/storescu").canExecute(), "dcmtk storescu not installed");
		int port;
		// Port 0 lets the OS pick a free port; the socket closes right away so the receiver can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path home = tmp.resolve("home");
		Path program = tmp.resolve("program");
		Files.createDirectories(home.resolve(".DIANA"));
		Files.createDirectories(program);
		// Backslashes are doubled because Properties.load reads a backslash as an escape, so a
		// Windows path would otherwise lose its separators.
		Files.writeString(home.resolve(".DIANA/user.properties"), "programDirectory=" + program.toString().replace("\\", "\\\\") + "\n");
		Files.writeString(program.resolve("settings.properties"),
				"appname=DIANA\nversion=12.0\ndicom.receiver.port=" + port + "\ndicom.receiver.aetitle=DIANATEST\n");
		// The date passed here is the folder name expected under Images after the transfer.
		File dicom = ImageStoreTasksTest.writeImage(tmp.resolve("in").toFile(), IUID, "20261215");

		List<Process> processes = new ArrayList<>();
		try {
			Process receiver = startReceiver(home, processes);
			File status = program.resolve("DicomReceiver/status.properties").toFile();
			waitForPort(port, receiver);
			Properties props = new Properties();
			try (var in = Files.newInputStream(status.toPath())) {
				props.load(in);
			}
			assertEquals(String.valueOf(port), props.getProperty("PORT"));
			assertEquals("DIANATEST", props.getProperty("AETITLE"));

			// Same home, so same program directory: this instance must exit by itself within 60
			// seconds while the first stays alive.
			Process second = startReceiver(home, processes);
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second receiver ends by itself");
			assertTrue(receiver.isAlive(), "first receiver keeps running");

			// -aec sets the called AE title to the one in settings.properties; the combined output
			// goes to a log that becomes the failure message if the exit code is not 0.
			Process storescu = new ProcessBuilder("storescu", "-aec", "DIANATEST", "localhost", String.valueOf(port), dicom.getPath())
					.redirectErrorStream(true).redirectOutput(tmp.resolve("storescu.log").toFile()).start();
			processes.add(storescu);
			assertTrue(storescu.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, storescu.exitValue(), Files.readString(tmp.resolve("storescu.log")));
			assertTrue(program.resolve("Images/20261215/" + IUID + "-orig.dcm").toFile().isFile(), "stored by the path pattern");

			// The datagram goes to the same port number the DICOM listener uses, over UDP instead
			// of TCP.
			byte[] quit = "Quit".getBytes(StandardCharsets.US_ASCII);
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.send(new DatagramPacket(quit, quit.length, InetAddress.getByName("localhost"), port));
			}
			assertTrue(receiver.waitFor(30, TimeUnit.SECONDS), "receiver ends on Quit");
		} finally {
			for (Process p : processes) {
				p.destroyForcibly();
			}
		}
	}

	private Process startReceiver(Path home, List<Process> processes) throws IOException {
		// Same java binary and class path as the test, so the child finds Main and DIANA.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Monocle headless with software rendering lets JavaFX start without a display; appended
		// output keeps both receivers' logs in one file.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless", "-Dprism.order=sw",
				Main.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(tmp.resolve("receiver.log").toFile()))
				.start();
		processes.add(p);
		return p;
	}

	private void waitForPort(int port, Process receiver) throws Exception {
		// Polls every 300 ms for up to 60 seconds, stopping early if the receiver exits; either
		// way the log goes into the error.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && receiver.isAlive()) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(300);
			}
		}
		throw new AssertionError("receiver did not listen: " + Files.readString(tmp.resolve("receiver.log")));
	}
}
