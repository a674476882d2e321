/*
 * Builds small DICOM test objects with the dcmtk command-line tools and reads back dcm2pnm
 * renderings, for tests that need files written by another implementation. image() computes pixel
 * values with storedValue and writes them to a raw file, plus a text dump that names that file. It
 * then runs dump2dcm through run() and deletes the two helper files. dcm2pnm() renders one frame
 * to a PGM file and parses it. Callers call assumeDcmtk first, so that a missing toolkit skips the
 * test instead of failing it in run().
 */
package de.norraren.ikr.base.dicom.dcm4che;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * Test DICOM objects written by Debian's dcmtk (dump2dcm, dcmconv, dcmcjpeg, dcmmkdir) and reference
 * renderings by dcm2pnm. Tests are skipped when dcmtk is not installed.
 */
public final class DcmtkFiles {

    /**
     * SOP class UID for single-frame objects; image() uses BREAST_TOMOSYNTHESIS when frames is
     * greater than 1.
     */
    public static final String MG_FOR_PRESENTATION = "1.2.840.10008.5.1.4.1.1.1.2";
    public static final String BREAST_TOMOSYNTHESIS = "1.2.840.10008.5.1.4.1.1.13.1.3";
    /**
     * Image size used by image(); the multi-frame tests loop over these to compare every pixel.
     */
    public static final int ROWS = 48;
    public static final int COLUMNS = 64;

    private DcmtkFiles() {
    }

    /**
     * found is the result of waitFor, so the tool counts as present when it exits within 20
     * seconds, whatever its exit code. A missing executable makes start() throw IOException, and
     * the assumption then aborts the test as skipped.
     */
    public static void assumeDcmtk() {
        boolean found = false;
        try {
            found = new ProcessBuilder("dump2dcm", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(20, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException ex) {
            found = false;
        }
        Assumptions.assumeTrue(found, "dcmtk (dump2dcm) is not installed");
    }

    /** Stored value of pixel (x, y) in frame f of the test objects (12 bits). */
    public static int storedValue(int x, int y, int frame) {
        // The mask keeps 12 bits. Example: x=1, y=2, frame=1 gives 37+22+500 = 559; x=63, y=47,
        // frame=5 gives 2331+517+2500 = 5348, and 5348 & 0xFFF = 1252.
        return (x * 37 + y * 11 + frame * 500) & 0xFFF;
    }

    /**
     * An image object, 12 of 16 bits stored, explicit VR little endian. A multi-frame object gets
     * functional groups: shared pixel measures and a window (VOI) per frame.
     */
    public static File image(File dir, String name, String sopInstanceUid, int frames, String photometric)
            throws IOException {
        // Two bytes per sample, with the frames one after another, and within each frame rows top
        // to bottom and columns left to right; 3 frames take 48*64*2*3 = 18,432 bytes.
        byte[] px = new byte[ROWS * COLUMNS * frames * 2];
        int i = 0;
        for (int f = 0; f < frames; f++) {
            for (int y = 0; y < ROWS; y++) {
                for (int x = 0; x < COLUMNS; x++) {
                    int v = storedValue(x, y, f);
                    // Low byte first, then high byte (little-endian), so 559 is stored as 0x2F,
                    // 0x02.
                    px[i++] = (byte) v;
                    px[i++] = (byte) (v >> 8);
                }
            }
        }
        File raw = new File(dir, name + ".raw");
        Files.write(raw.toPath(), px);
        // The dump lines are in ascending tag order. The character set ISO_IR 100 is Latin-1,
        // which is why the dump file is written in ISO-8859-1 below, so the name's umlaut is
        // written as one byte.
        List<String> dump = new ArrayList<>(Arrays.asList(
                "(0008,0005) CS [ISO_IR 100]",
                "(0008,0016) UI " + (frames > 1 ? BREAST_TOMOSYNTHESIS : MG_FOR_PRESENTATION),
                "(0008,0018) UI " + sopInstanceUid,
                "(0008,0020) DA [20240131]",
                "(0008,0030) TM [101500]",
                "(0008,0060) CS [MG]",
                "(0008,0070) LO [TestVendor]",
                "(0010,0010) PN [M\u00fcller^Jane]",
                "(0010,0020) LO [PID001]",
                "(0010,0030) DA [19650314]",
                "(0018,1164) DS [0.1\\0.1]",
                "(0020,000d) UI 1.2.826.0.1.3680043.9.9999.1",
                "(0020,000e) UI 1.2.826.0.1.3680043.9.9999.1.1",
                "(0020,0013) IS [1]",
                "(0028,0002) US 1",
                "(0028,0004) CS [" + photometric + "]"));
        // The number of frames is written only for multi-frame objects, placed between (0028,0004)
        // and (0028,0010) to keep tag order.
        if (frames > 1) {
            dump.add("(0028,0008) IS [" + frames + "]");
        }
        // 16 bits allocated, 12 stored, high bit 11 and unsigned pixels, matching the values from
        // storedValue.
        dump.addAll(Arrays.asList(
                "(0028,0010) US " + ROWS,
                "(0028,0011) US " + COLUMNS,
                "(0028,0100) US 16",
                "(0028,0101) US 12",
                "(0028,0102) US 11",
                "(0028,0103) US 0"));
        // Every sequence and item here has undefined length, so each needs its own delimitation
        // line, closed innermost first: the pixel-measures item and sequence close before the
        // shared item and sequence that hold them.
        if (frames > 1) {
            dump.addAll(Arrays.asList(
                    "(5200,9229) SQ (Sequence with undefined length)",
                    "(fffe,e000) na (Item with undefined length)",
                    "(0028,9110) SQ (Sequence with undefined length)",
                    "(fffe,e000) na (Item with undefined length)",
                    "(0018,0050) DS [1]",
                    "(0028,0030) DS [0.1\\0.1]",
                    "(fffe,e00d) na (ItemDelimitationItem)",
                    "(fffe,e0dd) na (SequenceDelimitationItem)",
                    "(fffe,e00d) na (ItemDelimitationItem)",
                    "(fffe,e0dd) na (SequenceDelimitationItem)",
                    "(5200,9230) SQ (Sequence with undefined length)"));
            // One per-frame item per frame, each with its own window: frame 0 gets center 1000 and
            // width 800, frame 2 center 2000 and width 1000, so a test can tell the frames apart.
            for (int f = 0; f < frames; f++) {
                dump.addAll(Arrays.asList(
                        "(fffe,e000) na (Item with undefined length)",
                        "(0028,9132) SQ (Sequence with undefined length)",
                        "(fffe,e000) na (Item with undefined length)",
                        "(0028,1050) DS [" + (1000 + 500 * f) + "]",
                        "(0028,1051) DS [" + (800 + 100 * f) + "]",
                        "(fffe,e00d) na (ItemDelimitationItem)",
                        "(fffe,e0dd) na (SequenceDelimitationItem)",
                        "(fffe,e00d) na (ItemDelimitationItem)"));
            }
            // Closes the per-frame sequence opened before the loop.
            dump.add("(fffe,e0dd) na (SequenceDelimitationItem)");
        } else {
            // A single frame instead gets one window in the main dataset, center 2048 and width
            // 4096.
            dump.add("(0028,1050) DS [2048]");
            dump.add("(0028,1051) DS [4096]");
        }
        // The '=' form makes dump2dcm read the pixel data from the raw file, so that file must
        // still exist when dump2dcm runs.
        dump.add("(7fe0,0010) OW =" + raw.getAbsolutePath());
        File dumpFile = new File(dir, name + ".dump");
        Files.write(dumpFile.toPath(), dump, StandardCharsets.ISO_8859_1);
        File dcm = new File(dir, name);
        // run() fails the test on a nonzero exit, so the helper files are deleted only after a
        // successful conversion.
        run(dir, "dump2dcm", "+te", dumpFile.getAbsolutePath(), dcm.getAbsolutePath());
        raw.delete();
        dumpFile.delete();
        return dcm;
    }

    /** Runs a dcmtk command in dir and fails the test if it does not succeed. */
    public static void run(File dir, String... command) throws IOException {
        // Standard error is merged into standard output, so one stream carries all messages for
        // the failure text.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try {
            // Reading to end of stream before waiting drains the output, so the process cannot
            // block on a full pipe; the read returns once the process closes its output, normally
            // when it exits.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // On expiry the process is killed and the call fails with an IOException naming the
            // command.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("timeout: " + String.join(" ", command));
            }
            // A nonzero exit fails the test with the command line and its output in the message.
            assertEquals(0, p.exitValue(), String.join(" ", command) + ": " + output);
        } catch (InterruptedException ex) {
            // An interrupt kills the process and is rethrown as IOException, so callers handle one
            // checked type.
            p.destroyForcibly();
            throw new IOException(ex);
        }
    }

    /** dcm2pnm's 8-bit rendering of a frame (1-based) with the given window, as gray values. */
    public static int[] dcm2pnm(File dcm, int frame, float center, float width) throws IOException {
        // The PGM is written next to the DICOM file, named after it and the frame, and deleted in
        // the finally block after parsing.
        File pgm = new File(dcm.getParentFile(), dcm.getName() + "-" + frame + ".pgm");
        run(dcm.getParentFile(), "dcm2pnm", "--frame", Integer.toString(frame), "+Ww", Float.toString(center),
                Float.toString(width), "+op", dcm.getAbsolutePath(), pgm.getAbsolutePath());
        try (DataInputStream in = new DataInputStream(new FileInputStream(pgm))) {
            // binary PGM: "P5" width height maxval, each followed by one whitespace character
            int fields = 0;
            int[] header = new int[3];
            StringBuilder token = new StringBuilder();
            // The two magic bytes are skipped without checking them.
            in.readUnsignedShort(); // P5
            // Whitespace ends a token, and the empty-token check skips runs of whitespace. The
            // loop stops on the whitespace right after the third number, which is the single byte
            // before the pixels. Example: "P5\n64 48\n255\n" gives header 64, 48, 255.
            while (fields < 3) {
                int c = in.read();
                if (Character.isWhitespace(c)) {
                    if (token.length() > 0) {
                        header[fields++] = Integer.parseInt(token.toString());
                        token.setLength(0);
                    }
                } else {
                    token.append((char) c);
                }
            }
            // Width times height samples are read, one byte each in row order, as in an 8-bit
            // rendering.
            int[] gray = new int[header[0] * header[1]];
            for (int i = 0; i < gray.length; i++) {
                gray[i] = in.readUnsignedByte();
            }
            return gray;
        } finally {
            pgm.delete();
        }
    }
}
