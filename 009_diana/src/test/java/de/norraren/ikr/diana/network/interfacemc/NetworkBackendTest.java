package de.norraren.ikr.diana.network.interfacemc;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.DeviceIdentification;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.FileType;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.mammocontrol.MammoControlStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NetworkBackend against the MammoControl stand-in of stubs/, started in-process on the port of
 * the configured server (the tests' config.properties: server, database "mc", serverSSL=true), with the
 * bundled certificate of host localhost registered for pinning as DIANA's start does.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class NetworkBackendTest {

    private static int port;

    @TempDir
    Path tmp;

    @BeforeAll
    static void registerCertificate() throws Exception {
        // DIANA's settings folder goes below the test home (surefire's user.home)
        Files.createDirectories(Path.of(System.getProperty("user.home")));
        port = URI.create(DIANAConfigFactory.getInstance().getConfig().getMammoControlMainUrl()).getPort();
        CertificateStore.getInstance().addCertificates("localhost",
                NetworkBackendTest.class.getResourceAsStream("/certificate/localhost.crt"));
    }

    private MammoControlStandIn startStandIn(Path keystore) throws Exception {
        MammoControlStandIn s = new MammoControlStandIn(port, tmp.resolve("store"), null, "/mc", 1440, keystore,
                "standin".toCharArray());
        s.start();
        return s;
    }

    /**
     * Wrong password refused, right one signs in with the user's type; a session ended on the
     * server is noticed at the next call, whose logout listener (removing itself as the main window
     * does) is told once and the call fails with the interface's own exception.
     */
    @Test
    void loginAndSessionEndOnServer() throws Exception {
        MammoControlStandIn s = startStandIn(null);
        try {
            NetworkBackend nb = new NetworkBackend();
            assertFalse(nb.login("praxis", "falsch"));
            assertTrue(nb.login("praxis", "praxis-2026"));
            assertEquals(UserType.SID, nb.getUserType());
            assertArrayEquals(new String[]{"MID-100101", "MID-100102"}, nb.getMids());

            int[] notified = {0};
            nb.addLogoutEventListener(new LogoutEventListener() {
                @Override
                public void handleLogout() {
                    notified[0]++;
                    nb.removeLogoutEventListener(this);
                }
            });
            assertEquals(1, s.endSessions("praxis"));
            assertThrows(MammoControlInterfaceException.class, nb::getMids);
            assertEquals(1, notified[0]);
        } finally {
            s.stop();
        }
    }

    /** The device of an imported image, and the server's lists and presets for it. */
    @Test
    void deviceOfImageAndItsSettings() throws Exception {
        MammoControlStandIn s = startStandIn(null);
        try {
            NetworkBackend nb = new NetworkBackend();
            assertTrue(nb.login("praxis", "praxis-2026"));

            DeviceIdentification id = nb.getDeviceFor(new DicomImage(copyImage().toFile()));
            assertEquals(DeviceIdentification.IdentStatus.SUCCESS, id.getIdentStatus());
            assertEquals("MID-100101", id.getDevice());

            assertArrayEquals(new String[]{"taeglich", "monatlich", "jaehrlich"}, nb.getIntervals("MID-100101"));
            assertArrayEquals(new String[]{"am_taeglich_pas1054", "am_taeglich_din686814", "am_homogenitaet", "am_taeglich_systemspezifisch"},
                    nb.getAvailableAnalyzerModules("MID-100101", "taeglich", "24x30", "2026-12-16"));
            Presets p = nb.getAnalyzerModulePresets("MID-100101");
            assertEquals(60, p.getHomogenBorderLeft());
            assertEquals(FileType.JPG, p.getHomogenFileType());
            // a device of another user: no presets
            assertThrows(MammoControlInterfaceException.class, () -> nb.getAnalyzerModulePresets("MID-200201"));
        } finally {
            s.stop();
        }
    }

    /**
     * A finished analyzer result is sent (sendresult2), the server asks for its files, which are
     * uploaded (uploadresultfile2); sent again, the server asks for nothing more and lists the
     * files with the hashes DIANA computed.
     */
    @Test
    void resultSentAndFilesUploaded() throws Exception {
        MammoControlStandIn s = startStandIn(null);
        try {
            DIANAConfigFactory.getInstance().getConfig().setProgramDirectory(tmp.resolve("DIANA").toFile());
            DicomImage image = new DicomImage(copyImage().toFile());
            Result result = Result.createNewResultForImageInAnalyzer(image);
            result.createResultDir();
            result.writeStdData(new DicomDataObject(image, null), "MID-100101", "24x30",
                    AnalyzerModule.getAnalyzerById("am_taeglich_pas1054"));
            result.writeDicomHeader(image.getAttributes());
            Files.write(result.getResultFile("std", "jpeg").toPath(), new byte[]{1, 2, 3});
            result.finish();

            NetworkBackend nb = new NetworkBackend();
            assertTrue(nb.login("praxis", "praxis-2026"));
            JsonSendResultResponse r = nb.sendResult(result);
            assertEquals(2, r.getDateien().size());
            for (Map<String, String> f : r.getDateien()) {
                assertTrue(nb.uploadResultFile(r.getDeid(),
                        result.getResultFile(f.get("resultid"), f.get("dateityp"), Integer.parseInt(f.get("idx")))));
            }
            JsonSendResultResponse again = nb.sendResult(result);
            assertEquals(r.getDeid(), again.getDeid());
            assertTrue(again.getDateien().isEmpty());
            Set<String> hashes = new HashSet<>();
            nb.getResultFiles(r.getDeid()).forEach(f -> hashes.add(f.get("hash")));
            assertEquals(new HashSet<>(result.getFileHashes().values()), hashes);
        } finally {
            s.stop();
        }
    }

    private Path copyImage() throws Exception {
        Path dcm = tmp.resolve("mg.dcm");
        try (InputStream in = getClass().getResourceAsStream("mg-nm1-4711.dcm")) {
            Files.copy(in, dcm);
        }
        return dcm;
    }

    /**
     * A backend call that fails at run time reaches the caller of the cache as the interface's
     * exception, so the start falls back to the login window instead of stopping on a null.
     */
    @Test
    void cacheReportsFailedBackendCallAsInterfaceException() throws Exception {
        CacheBackend cache = new CacheBackend(new LocalBackend() {
            @Override
            public boolean isLoggedIn() {
                throw new IllegalStateException("no session state");
            }
        });
        assertTrue(cache.login("praxis", "praxis-2026"));
        assertThrows(MammoControlInterfaceException.class, cache::isLoggedIn);
    }

    /** A server whose certificate is not the pinned one is refused before any request reaches it. */
    @Test
    void serverWithAnotherCertificateRefused() throws Exception {
        Path ks = tmp.resolve("other.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, p.waitFor());

        MammoControlStandIn s = startStandIn(ks);
        try {
            NetworkBackend nb = new NetworkBackend();
            assertThrows(MammoControlInterfaceException.class, () -> nb.login("praxis", "praxis-2026"));
            assertFalse(Files.exists(tmp.resolve("store").resolve("audit.log")));
        } finally {
            s.stop();
        }
    }
}
