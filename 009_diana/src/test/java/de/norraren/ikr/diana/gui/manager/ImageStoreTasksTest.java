/*
 * Drives the TaskManager behind the main window against real files in a temporary program
 * directory: deleting old images, importing a folder, and registering a duplicate UID. Tasks run
 * off the test thread, so the tests either wait on the returned future or poll the file system
 * with a time limit. writeImage and startFxHeadless are public because the GUI tests in other
 * packages call them too.
 */
package de.norraren.ikr.diana.gui.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.HBox;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image store tasks of the main window: cleanup after the store period and DICOM import.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
public class ImageStoreTasksTest {

	@TempDir
	Path tmp;

	/**
	 * Images whose file is older than the store period are deleted, younger ones and their
	 * thumbnails stay, orphaned thumbnails and then empty day folders go.
	 */
	@Test
	void deletesImagesOlderThanStorePeriod() throws Exception {
		// TaskManager reports through a ProgressBarManager built on a JavaFX HBox, so the toolkit
		// must be running.
		startFxHeadless();
		DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
		assertTrue(config.setProgramDirectory(tmp.resolve("program").toFile()));
		// Store period of 30 days: the file dated 31 days back is past it and goes, the one dated
		// 29 days back stays.
		config.setDicomImageStorePeriod(30);
		File images = config.getImagesDirectory();

		File old = writeImage(new File(images, "20250101"), "1.2.826.0.1.3680043.10.778.1", "20250101");
		// Age is set through the file's modification time; the day folder names play no part in
		// the decision.
		Files.setLastModifiedTime(old.toPath(), FileTime.from(Instant.now().minus(31, ChronoUnit.DAYS)));
		File young = writeImage(new File(images, "20261215"), "1.2.826.0.1.3680043.10.778.2", "20261215");
		Files.setLastModifiedTime(young.toPath(), FileTime.from(Instant.now().minus(29, ChronoUnit.DAYS)));
		File youngThumb = new File(young.getParentFile(), "1.2.826.0.1.3680043.10.778.2-thumb.jpg");
		Files.writeString(youngThumb.toPath(), "x");
		// A thumbnail with no image of its UID, alone in its own day folder, which must disappear
		// with it.
		File orphanThumb = new File(images, "20240101/1.2.826.0.1.3680043.10.778.3-thumb.jpg");
		Files.createDirectories(orphanThumb.getParentFile().toPath());
		Files.writeString(orphanThumb.toPath(), "x");

		// Both files carry different UIDs, so the registry holds two images.
		DicomImageRegistry registry = new DicomImageRegistry(config.getProtectedPatIdsFile());
		registry.addDicomFile(old);
		registry.addDicomFile(young);
		registry.initializationCompleted();
		assertEquals(2, registry.getDicomImages().size());

		TaskManager taskManager = new TaskManager(new ProgressBarManager(new HBox()));
		try {
			taskManager.startCommonDeleteOldDicomImagesTask(registry);
			// The delete task runs in the background; the test polls every 200 ms for up to 60 s
			// until the old file and the orphan's folder are gone.
			long end = System.currentTimeMillis() + 60_000;
			while ((old.exists() || orphanThumb.getParentFile().exists()) && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(!old.exists() && !old.getParentFile().exists(), "old image and its day folder deleted");
			assertTrue(!orphanThumb.getParentFile().exists(), "orphaned thumbnail and its day folder deleted");
			assertTrue(young.exists() && youngThumb.exists(), "image within the store period kept");
		} finally {
			// Shut down in finally so that no task thread outlives the test.
			taskManager.shutdownAll();
		}
	}

	/**
	 * The import (folder, files or dropped files): DICOM files of accepted SOP classes are copied
	 * to Images/StudyDate/SOPInstanceUID-orig.dcm, others are left out, an image already there is
	 * not copied again.
	 */
	@Test
	void importsAcceptedDicomFilesByPathPattern() throws Exception {
		startFxHeadless();
		DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
		assertTrue(config.setProgramDirectory(tmp.resolve("program").toFile()));
		File source = tmp.resolve("import").toFile();
		// Placed in a subfolder, so the import must search below the chosen folder.
		writeImage(new File(source, "sub"), "1.2.826.0.1.3680043.10.778.5", "20261214");
		File other = writeImage(source, "1.2.826.0.1.3680043.10.778.6", "20261214");
		Attributes ds;
		try (org.dcm4che3.io.DicomInputStream in = new org.dcm4che3.io.DicomInputStream(other)) {
			ds = in.readDataset();
		}
		ds.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.4"); // MR Image Storage: not accepted
		try (DicomOutputStream out = new DicomOutputStream(other)) {
			out.writeDataset(ds.createFileMetaInformation("1.2.840.10008.1.2.1"), ds);
		}
		Files.writeString(new File(source, "notes.txt").toPath(), "no DICOM");

		TaskManager taskManager = new TaskManager(new ProgressBarManager(new HBox()));
		try {
			// get blocks until the import finishes, or fails after 30 s.
			taskManager.startCommonImportTask(java.util.List.of(source)).get(30, TimeUnit.SECONDS);
			File imported = new File(config.getImagesDirectory(), "20261214/1.2.826.0.1.3680043.10.778.5-orig.dcm");
			assertTrue(imported.isFile());
			// The MR file has the same study date, so it would land in the same day folder; one
			// file there shows it was left out.
			assertEquals(1, imported.getParentFile().listFiles().length, "only the accepted image");
			long modified = imported.lastModified();
			// More than a second passes, so a second copy would change the modification time even
			// on file systems with one-second resolution.
			Thread.sleep(1100);
			taskManager.startCommonImportTask(java.util.List.of(source)).get(30, TimeUnit.SECONDS);
			assertEquals(modified, imported.lastModified(), "not copied again");
		} finally {
			taskManager.shutdownAll();
		}
	}

	/** A second copy of a registered image is refused; the image stays registered. */
	@Test
	void keepsImageWhenCopyIsRefused() throws Exception {
		File image = writeImage(tmp.resolve("a").toFile(), "1.2.826.0.1.3680043.10.778.7", "20261214");
		File copy = writeImage(tmp.resolve("b").toFile(), "1.2.826.0.1.3680043.10.778.7", "20261214");
		// No initializationCompleted or FX toolkit is needed to register files.
		DicomImageRegistry registry = new DicomImageRegistry();
		registry.addDicomFile(image);
		registry.addDicomFile(copy);
		// The second file has the same SOPInstanceUID; the first one must stay registered.
		assertTrue(registry.hasDicomImage(image));
	}

	/**
	 * Writes a minimal 8 x 8 image named <iuid>-orig.dcm, as the store names its files; study and
	 * series UIDs are derived from iuid, so each image forms its own study.
	 */
	public static File writeImage(File dir, String iuid, String studyDate) throws IOException {
		Files.createDirectories(dir.toPath());
		Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
		ds.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		ds.setString(Tag.StudyInstanceUID, VR.UI, iuid + ".1");
		ds.setString(Tag.SeriesInstanceUID, VR.UI, iuid + ".2");
		ds.setString(Tag.StudyDate, VR.DA, studyDate);
		ds.setString(Tag.Modality, VR.CS, "MG");
		ds.setString(Tag.PatientID, VR.LO, "PHANTOM");
		ds.setInt(Tag.SamplesPerPixel, VR.US, 1);
		ds.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		ds.setInt(Tag.Rows, VR.US, 8);
		ds.setInt(Tag.Columns, VR.US, 8);
		ds.setInt(Tag.BitsAllocated, VR.US, 16);
		ds.setInt(Tag.BitsStored, VR.US, 12);
		ds.setInt(Tag.HighBit, VR.US, 11);
		ds.setInt(Tag.PixelRepresentation, VR.US, 0);
		ds.setBytes(Tag.PixelData, VR.OW, new byte[8 * 8 * 2]);
		File file = new File(dir, iuid + "-orig.dcm");
		try (DicomOutputStream out = new DicomOutputStream(file)) {
			out.writeDataset(ds.createFileMetaInformation("1.2.840.10008.1.2.1"), ds);
		}
		return file;
	}

	/**
	 * The Monocle headless and software-rendering properties must be set before the toolkit
	 * starts, because they are read at startup.
	 */
	public static void startFxHeadless() {
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running,
			// which is ignored so that any number of tests can call this.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyRunning) {
			// started by another test class
		}
		// Without this, closing the last window in one test would end the FX platform for every
		// later test.
		Platform.setImplicitExit(false);
	}
}
