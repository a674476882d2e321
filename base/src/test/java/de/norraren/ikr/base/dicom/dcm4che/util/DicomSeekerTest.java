/*
 * Checks that two ways of finding DICOM objects below a folder agree: DicomFileSeeker probes each
 * file, and DicomdirSeeker reads a DICOMDIR written by dcmmkdir. The tree holds one explicit VR
 * image, one implicit VR image and a text file, which probing must skip. A second test expects
 * probing to find a file that has no file meta information. The uids and files helpers turn
 * results into sorted sets, so result order does not matter.
 */
package de.norraren.ikr.base.dicom.dcm4che.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finding DICOM objects (XPipe client, DIANA import) in a folder tree by probing the files, and
 * through a DICOMDIR written by dcmtk's dcmmkdir.
 */
@Timeout(120)
class DicomSeekerTest {

    private static final String UID_1 = "1.2.826.0.1.3680043.9.9999.1.1.1";
    private static final String UID_2 = "1.2.826.0.1.3680043.9.9999.1.1.2";

    @TempDir
    File dir;

    @Test
    void findsImagesInTreeAndDicomdir() throws IOException {
        DcmtkFiles.assumeDcmtk();
        File images = new File(dir, "IMAGES");
        images.mkdir();
        File im1 = DcmtkFiles.image(images, "IM000001", UID_1, 1, "MONOCHROME2");
        File explicit = DcmtkFiles.image(dir, "tmp.dcm", UID_2, 1, "MONOCHROME2");
        File im2 = new File(images, "IM000002");
        // The implicit VR copy is the only file with UID_2; the explicit source is deleted so it
        // is not found a second time.
        DcmtkFiles.run(dir, "dcmconv", "+ti", explicit.getPath(), im2.getPath());
        explicit.delete();
        DcmtkFiles.run(dir, "dcmmkdir", "+r", "+I", "-Pgp", "-Nxc", "IMAGES");
        // Written after the DICOMDIR, so only probing meets this file and must reject it.
        Files.writeString(new File(images, "README.TXT").toPath(), "not a DICOM file\n");

        List<SimpleDicomObject> probed = DicomFileSeeker.searchDicom(List.of(dir), true, true);
        assertEquals(Set.of(UID_1, UID_2), uids(probed));
        // Canonical files, so paths built from the DICOMDIR and from the folder walk compare
        // equal.
        assertEquals(Set.of(im1.getCanonicalFile(), im2.getCanonicalFile()), files(probed));

        List<SimpleDicomObject> listed = DicomdirSeeker.searchDicom(List.of(dir));
        assertEquals(Set.of(UID_1, UID_2), uids(listed));
        assertEquals(Set.of(im1.getCanonicalFile(), im2.getCanonicalFile()), files(listed));
    }

    @Test
    void findsImageWithoutFileMetaInformation() throws IOException {
        DcmtkFiles.assumeDcmtk();
        File withMeta = DcmtkFiles.image(dir, "tmp.dcm", UID_1, 1, "MONOCHROME2");
        // -F writes only the data set, without file meta information.
        DcmtkFiles.run(dir, "dcmconv", "-F", withMeta.getPath(), new File(dir, "IM000001").getPath());
        withMeta.delete();

        assertEquals(Set.of(UID_1), uids(DicomFileSeeker.searchDicom(List.of(dir), true, true)));
    }

    private static Set<String> uids(List<SimpleDicomObject> objects) {
        return objects.stream().map(SimpleDicomObject::getSOPInstanceUID).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Canonicalises every object's file for comparison with the canonical expected files.
     */
    private static Set<File> files(List<SimpleDicomObject> objects) throws IOException {
        Set<File> files = new TreeSet<>();
        for (SimpleDicomObject o : objects) {
            files.add(o.getDicomFile().getCanonicalFile());
        }
        return files;
    }
}
