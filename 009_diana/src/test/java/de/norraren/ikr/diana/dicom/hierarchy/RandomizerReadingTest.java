/*
 * Builds a randomizer over three phantom images, records one completed readout per image and reads
 * each choice's result string. The first test saves the status with buildStatusData and imports it
 * by image UID into a second randomizer over the same files, which must give identical results.
 * The second test edits the readout mode in a saved status file and loads it again. The load and
 * images helpers fix the image order so that index 0, 1 and 2 always stand for mg0, mg1 and mg2.
 */
package de.norraren.ikr.diana.dicom.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.RoiName;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Readouts of the three phantom kinds (4AFC, TORMAM, CDMAM 3.4) give their reading results, are
 * exported as randomizer.xml and imported again into a fresh randomizer with the same results.
 */
class RandomizerReadingTest {

    @Test
    void readingResultsOfEachPhantomSurviveExportAndImport(@TempDir Path dir) throws Exception {
        RandomizerDicomRoot root = load(dir, "a", true);
        List<Image> images = images(root);

        // Phantom, layout, ROIs and reference point must be set before a readout is created;
        // prepare does this and returns the image.
        Readout afc = prepare(images.get(0), "L2", "4+1AFC 4ROI").createReadout(LocalDateTime.of(2026, 1, 5, 10, 0));
        afc.setComment("");
        // mass A is the signal and is chosen, so the first result is "richtig"; bgOffset 1 places
        // bg B, C and D as the distractors.
        afcChoice(afc, RoiName.of("mass", "A"), 1, null);
        // Choosing bg C (a distractor when the offset is 2) instead of the signal mass A gives
        // "falsch".
        afcChoice(afc, RoiName.of("bg", "C"), 2, null);
        // visibleParts 2 turns the signal into calc A; choosing it gives "richtig (2 Elemente
        // gesehen)".
        afcChoice(afc, RoiName.of("calc", "A"), 0, 2);
        // No choice gives "nicht erkennbar".
        afcChoice(afc, null, 3, null);
        afc.setCompleted(true);

        Readout tormam = prepare(images.get(1), "TORMAM", "TORMAM").createReadout(LocalDateTime.of(2026, 1, 5, 10, 5));
        tormam.setComment("Monitor 2");
        Readout.ChoiceTORMAM fiber = (Readout.ChoiceTORMAM) tormam.createNextChoice();
        fiber.setSignal(RoiName.of("fiber", "A"));
        // Visible parts 1 and 2 come out joined as "1, 2"; the mass below has none and yields
        // "<nichts sichtbar>".
        fiber.getVisibleParts().addAll("1", "2");
        Readout.ChoiceTORMAM mass = (Readout.ChoiceTORMAM) tormam.createNextChoice();
        mass.setSignal(RoiName.of("mass", "A"));
        tormam.setCompleted(true);

        Readout cdmam = prepare(images.get(2), "CDMAM3.4", "4+1AFC CDMAM3.4").createReadout(LocalDateTime.of(2026, 1, 5, 10, 10));
        cdmam.setComment("");
        Cdmam34PartialScheme scheme = new Cdmam34PartialScheme();
        for (int i = 0; i < 3; i++) {
            Cdmam34PartialScheme.Part.Field field = scheme.getNextFieldToRead();
            Readout.ChoiceCDMAM34 choice = (Readout.ChoiceCDMAM34) cdmam.createNextChoice();
            if (i == 0) {
                // Only the first choice carries the scheme object that supplies the fields.
                choice.setScheme(scheme);
            }
            choice.setPhantomPart(field.getPart().getPartDef());
            choice.setSignal(RoiName.of("cdmam", field.getId()));
            choice.setRotation(90);
            // With the view turned by 90, the orientation turned by 90 counts as correct, the one
            // turned by 180 as wrong, and null as not recognizable, which the three prefix checks
            // below expect.
            choice.setChosen(i == 2 ? null : field.getOrientation().rotate(i == 0 ? 90 : 180));
            choice.setDuration(1000);
        }
        cdmam.setCompleted(true);

        List<List<String>> results = results(images);
        assertEquals(List.of("richtig", "falsch", "richtig (2 Elemente gesehen)", "nicht erkennbar"), results.get(0));
        assertEquals(List.of("1, 2", "<nichts sichtbar>"), results.get(1));
        assertTrue(results.get(2).get(0).startsWith("richtig erkannt/"), results.get(2).toString());
        assertTrue(results.get(2).get(1).startsWith("falsch erkannt/"), results.get(2).toString());
        assertTrue(results.get(2).get(2).startsWith("nicht erkennbar/"), results.get(2).toString());

        // Export as the randomizer tab does, import into a fresh randomizer over the same images.
        File export = dir.resolve("randomizer.xml").toFile();
        // The same call the randomizer tab uses for its export, written to randomizer.xml.
        root.buildStatusData(null, true).saveTo(export);
        // "b" with write=false reuses the three existing image files but starts from a status file
        // that does not exist yet, so the fresh randomizer starts empty.
        List<Image> imported = images(load(dir, "b", false));
        for (ResultData imageData : RandomizerDicomRoot.getStatusData(export).getChildren("Image")) {
            for (Image image : imported) {
                // Status entries are matched to images by SOP instance UID, not by position.
                if (image.getId().getUID().equals(imageData.getAttributeString("UID"))) {
                    image.importDataFrom(imageData);
                }
            }
        }
        assertEquals(results, results(imported));
        assertEquals("L2", imported.get(0).getPhantomName());
        // The reference point set in prepare must survive the export, not only the readout
        // results.
        assertEquals(new Point(10, 20), imported.get(2).getRefPoints().get("UR_D010"));
    }

    /** An image whose stored readouts use a readout mode unknown here is still loaded with its setup. */
    @Test
    void imageWithUnknownReadoutModeInStatusFileStaysLoaded(@TempDir Path dir) throws Exception {
        RandomizerDicomRoot root = load(dir, "a", true);
        Readout readout = prepare(images(root).get(0), "L2", "4+1AFC 4ROI").createReadout(LocalDateTime.of(2026, 1, 5, 10, 0));
        readout.setComment("");
        afcChoice(readout, RoiName.of("mass", "A"), 1, null);
        readout.setCompleted(true);
        Path status = dir.resolve("b-status.xml");
        root.buildStatusData(null, true).saveTo(status.toFile());
        // The stored mode is replaced by one the randomizer does not know, in the file that
        // load(dir, "b", ...) reads next.
        Files.writeString(status, Files.readString(status).replace("4+1AFC 4ROI", "4+1AFC 9ROI"));

        List<Image> loaded = images(load(dir, "b", false));
        // All three images are still there, and the first one keeps its phantom name from the
        // setup.
        assertEquals(3, loaded.size());
        assertEquals("L2", loaded.get(0).getPhantomName());
    }

    /**
     * Writes three images when asked, registers them and builds a randomizer whose status file is
     * dir/<status>-status.xml.
     */
    private static RandomizerDicomRoot load(Path dir, String status, boolean write) throws Exception {
        DicomImageRegistry registry = new DicomImageRegistry();
        for (int i = 0; i < 3; i++) {
            File file = dir.resolve("mg" + i + ".dcm").toFile();
            if (write) {
                writeImage(file, "1.2.826.0.1.3680043.9.7433.1." + i);
            }
            registry.addDicomFile(file);
        }
        registry.initializationCompleted();
        RandomizerDicomRoot root = new RandomizerDicomRoot(registry, dir.resolve(status + "-status.xml").toFile());
        registry.addListener(root);
        return root;
    }

    private static List<Image> images(RandomizerDicomRoot root) {
        List<Image> images = new ArrayList<>();
        root.getPatients().forEach(p -> p.getStudies().forEach(s -> s.getSeries().forEach(se -> images.addAll(se.getImages()))));
        // Sorting by UID fixes the order: the UIDs differ only in a final single digit 0 to 2, so
        // string order matches mg0, mg1, mg2.
        images.sort((x, y) -> x.getId().getUID().compareTo(y.getId().getUID()));
        return images;
    }

    private static Image prepare(Image image, String phantom, String mode) {
        image.setPhantomLayout("STD R");
        image.setReadoutMode(mode);
        image.setImageComment("Test");
        image.setCodeVersion(1);
        image.setSharpFrame(1);
        image.getRefPoints().put("UR_D010", new Point(10, 20));
        image.getRois().put(RoiName.of("bg", "A"), new ResultData.Roi.Rectangle(1, 1, 4, 4));
        image.setPhantomName(phantom);
        return image;
    }

    /** A 4AFC trial with mass A or calc A as signal among background ROIs, chosen at a position. */
    private static void afcChoice(Readout readout, RoiName chosen, int bgOffset, Integer visibleParts) {
        Readout.ChoiceAFC choice = (Readout.ChoiceAFC) readout.createNextChoice();
        // The signal always sits at UL and the distractors at UR, LL and LR; their letters start
        // at 'A' + bgOffset, so offset 2 gives bg C, D and E.
        RoiName signal = (visibleParts != null) ? RoiName.of("calc", "A") : RoiName.of("mass", "A");
        choice.createAlternative(signal, "UL");
        String[] positions = {"UR", "LL", "LR"};
        for (int i = 0; i < 3; i++) {
            choice.createAlternative(RoiName.of("bg", String.valueOf((char) ('A' + bgOffset + i))), positions[i]);
        }
        choice.setVisibleParts(visibleParts);
        choice.setChosen(chosen);
        choice.setDuration(500);
    }

    private static List<List<String>> results(List<Image> images) {
        // The first completed readout of each image gives one list of result strings per image, in
        // image order.
        return images.stream()
                .map(image -> image.getCompletedReadouts().get(0).getChoices().stream()
                        .map(Readout.Choice::getResult).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static void writeImage(File file, String uid) throws Exception {
        Attributes attrs = new Attributes();
        attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
        attrs.setString(Tag.SOPInstanceUID, VR.UI, uid);
        // All three images share one study and one series UID, so they end up under a single
        // patient, study and series.
        attrs.setString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.7433.2");
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.826.0.1.3680043.9.7433.3");
        attrs.setString(Tag.StudyDate, VR.DA, "20260105");
        attrs.setString(Tag.StudyTime, VR.TM, "100000");
        attrs.setString(Tag.Modality, VR.CS, "MG");
        attrs.setString(Tag.PatientID, VR.LO, "PHANTOM");
        attrs.setInt(Tag.Rows, VR.US, 100);
        attrs.setInt(Tag.Columns, VR.US, 100);
        attrs.setInt(Tag.BitsAllocated, VR.US, 16);
        // All-zero pixels sized 100 x 100 x 2 bytes = 20000 to match Rows, Columns and
        // BitsAllocated.
        attrs.setBytes(Tag.PixelData, VR.OW, new byte[100 * 100 * 2]);
        try (DicomOutputStream dos = new DicomOutputStream(file)) {
            dos.writeDataset(attrs.createFileMetaInformation("1.2.840.10008.1.2.1"), attrs);
        }
    }
}
