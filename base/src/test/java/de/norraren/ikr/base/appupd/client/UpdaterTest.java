/*
 * Runs the Updater against a local UpdateServer over HTTPS. A one-time setup does four things in
 * order: it starts a headless JavaFX toolkit, makes commons-lang's SystemUtils take the platform
 * as Windows, builds a trust store holding the server certificate, and starts the server with a
 * 300,000-byte download. Each test builds a Config through config() and calls fetchUpdateInfo. The
 * download tests then run prepareUpdateTask on their own thread and wait for the onError callback.
 * stopServer puts the trust-store properties back.
 */
package de.norraren.ikr.base.appupd.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.base.util.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.update.UpdateServer;

/**
 * The update check and download of the Updater against the update-server stand-in on localhost,
 * as on Windows (the Updater supports Windows and macOS only): os.name names Windows while
 * commons-lang's SystemUtils reads it, and is restored right after.
 */
@Timeout(60)
class UpdaterTest {

    /**
     * Static, so one temp dir holds the trust store, the served file and the files of every Config
     * for the whole class.
     */
    @TempDir
    static Path dir;

    private static UpdateServer server;
    private static String updateUrl;
    /**
     * The bytes served for download, kept so the first test can compare the written update file
     * byte for byte.
     */
    private static byte[] download;
    /**
     * Values of the trust-store properties before the setup, null when unset; stopServer puts them
     * back through restore().
     */
    private static String oldTrustStore;
    private static String oldTrustStorePassword;

    @BeforeAll
    static void startServer() throws Exception {
        // The FX toolkit reads os.name itself, so it starts before os.name is changed.
        System.setProperty("glass.platform", "Monocle");
        // Together with the Monocle glass platform above, this runs the toolkit without a display,
        // and prism.order sw selects software rendering, so the class can run on a machine with no
        // screen.
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        // A JavaFX Task reports progress through the FX application thread, so the toolkit must be
        // running before any update task runs; Platform.startup throws IllegalStateException when
        // the toolkit is already up in this JVM.
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test class
        }
        // Old value kept so the finally block can restore it even when the assertion fails.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            // This is the first use of SystemUtils here, so its static initialization reads the
            // swapped os.name and IS_OS_WINDOWS stays true for the life of the JVM. If another
            // class initialized SystemUtils first, the flag keeps the real platform and the
            // assertion stops the setup with the given message.
            assertTrue(SystemUtils.IS_OS_WINDOWS, "SystemUtils was loaded before this test");
        } finally {
            System.setProperty("os.name", osName);
        }

        // The JSON query goes through the JVM's default trust, the download through the pinned
        // certificate, as the programs register it.
        File trustStore = dir.resolve("trust.p12").toFile();
        // load(null, null) gives an empty PKCS12 store. The server certificate is added to it as a
        // trusted entry, and the store is written to the temp dir with the password set below.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream is = UpdateServer.class.getResourceAsStream("/standin/localhost.crt")) {
            ks.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(is));
        }
        try (OutputStream os = new FileOutputStream(trustStore)) {
            ks.store(os, "test".toCharArray());
        }
        // System.setProperty returns the previous value, or null when there was none, which is
        // what restore() later receives.
        oldTrustStore = System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        oldTrustStorePassword = System.setProperty("javax.net.ssl.trustStorePassword", "test");
        CertificateStore.getInstance().addCertificates("localhost", UpdateServer.class.getResourceAsStream("/standin/localhost.crt"));

        // Seed 1 makes the 300,000 random bytes the same on every run. They are written to
        // setup.exe, which the server offers at /download/setup.exe as version 2.0.
        download = new byte[300_000];
        new Random(1).nextBytes(download);
        File file = dir.resolve("setup.exe").toFile();
        Files.write(file.toPath(), download);
        int port = freePort();
        server = new UpdateServer(port, "2.0", "https://localhost:" + port + "/download/setup.exe", file, 0);
        server.start();
        updateUrl = "https://localhost:" + port + "/update";
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
        restore("javax.net.ssl.trustStore", oldTrustStore);
        restore("javax.net.ssl.trustStorePassword", oldTrustStorePassword);
    }

    private static void restore(String key, String value) {
        // A property that was unset before the setup is cleared rather than set, since
        // System.setProperty rejects a null value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * The Config is built from these properties while user.home names the temp dir, so anything
     * Config derives from user.home during construction lands there; user.home is restored even
     * when the constructor throws.
     */
    private static Config config(String appName, String appVersion, String url) {
        Properties p = new Properties();
        p.setProperty("appName", appName);
        p.setProperty("appVersion", appVersion);
        p.setProperty("updateUrl", url);
        // The default locale's language is the only supported locale, so the JVM's own locale is
        // always among the supported ones.
        p.setProperty("supportedLocales", Locale.getDefault().getLanguage());
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        try {
            return new Config(p);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /**
     * Update available: the newer version is fetched, the download reports its progress and lands
     * in the temp update file of the config, and the installer start is reached (here without a
     * Windows shell it fails, which reaches the error handler instead of exiting).
     */
    @Test
    void updateAvailableDownloadsAndStartsInstaller() throws Exception {
        // Version 1.0 against the server's 2.0 makes an update available.
        Config config = config("UpdApp", "1.0", updateUrl);
        Updater updater = new Updater(config);
        updater.fetchUpdateInfo();
        assertTrue(updater.isUpdateAvailable());

        CompletableFuture<Throwable> error = new CompletableFuture<>();
        // error::complete completes the future with the first Throwable passed to the error
        // handler; later calls leave it unchanged.
        updater.setOnError(error::complete);
        Task<?> task = updater.prepareUpdateTask();
        // The JavaFX Task delivers progress changes on the FX application thread, so the list is
        // written there and read on the test thread. CopyOnWriteArrayList allows that without
        // locking.
        List<Double> progress = new CopyOnWriteArrayList<>();
        task.progressProperty().addListener((o, oldValue, newValue) -> progress.add(newValue.doubleValue()));
        new Thread(task).start();

        // get waits at most 30 seconds and throws TimeoutException if the handler is never called,
        // which fails the test.
        Throwable t = error.get(30, TimeUnit.SECONDS);
        assertInstanceOf(IOException.class, t);
        // The quoted cmd in the message ties the IOException to the installer start rather than to
        // the download.
        assertTrue(t.getMessage().contains("\"cmd\""), t.getMessage());
        assertArrayEquals(download, Files.readAllBytes(config.getTempUpdateFile().toPath()));
        // The last progress value must be exactly 1.0, and at least one value must lie strictly
        // between 0 and 1, so a download reporting only 0 and 1 fails.
        assertEquals(1.0, progress.get(progress.size() - 1));
        assertTrue(progress.stream().anyMatch(v -> v > 0 && v < 1), progress.toString());
    }

    /**
     * Same or older version offered: no update.
     */
    @Test
    void sameOrOlderVersionIsNoUpdate() throws Exception {
        // 2.0 equals the server's version and 2.1 is newer, so neither counts as an update; the
        // version string is the assertion message, to show which case failed.
        for (String appVersion : new String[]{"2.0", "2.1"}) {
            Updater updater = new Updater(config("UpdApp", appVersion, updateUrl));
            updater.fetchUpdateInfo();
            assertFalse(updater.isUpdateAvailable(), appVersion);
        }
    }

    /**
     * Server away: the check ends in an IOException, which the programs handle.
     */
    @Test
    void serverAwayFailsCheck() throws Exception {
        // A port just freed by freePort has no listener, so the connection to it fails.
        int port = freePort();
        Updater updater = new Updater(config("UpdApp", "1.0", "https://localhost:" + port + "/update"));
        assertThrows(IOException.class, updater::fetchUpdateInfo);
    }

    /**
     * A failed download (here 404) reaches the error handler and leaves no update file.
     */
    @Test
    void failedDownloadReportsError() throws Exception {
        int port = freePort();
        // A second server on its own port offers version 3.0 with a download URL whose file was
        // never created in the temp dir, which gives the 404.
        UpdateServer missing = new UpdateServer(port, "3.0", "https://localhost:" + port + "/missing.exe",
                dir.resolve("missing.exe").toFile(), 0);
        missing.start();
        try {
            Config config = config("UpdApp", "1.0", "https://localhost:" + port + "/update");
            Updater updater = new Updater(config);
            // 1.0 against 3.0 makes the update available, so the task goes on to try the download.
            updater.fetchUpdateInfo();
            CompletableFuture<Throwable> error = new CompletableFuture<>();
            updater.setOnError(error::complete);
            new Thread(updater.prepareUpdateTask()).start();

            assertTrue(error.get(30, TimeUnit.SECONDS).getMessage().contains("404"));
            // The update file path comes from the same Config, so this checks that nothing is left
            // where the download would have landed.
            assertFalse(config.getTempUpdateFile().exists());
        } finally {
            // Stopped in finally so the second server's port is released even when an assertion
            // fails.
            missing.stop();
        }
    }

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is closed on return,
     * so the number can be bound again.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
