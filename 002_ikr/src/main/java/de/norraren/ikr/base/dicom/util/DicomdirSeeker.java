package de.norraren.ikr.base.dicom.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.media.DicomDirReader;

/**
 * Lists the objects referenced by DICOMDIR files. Each input is either the DICOMDIR itself or a
 * directory containing one. Results are sorted by path.
 */
public class DicomdirSeeker {

	private final static Logger LOG = Logger.getLogger(DicomdirSeeker.class.getName());
	
	/**
	 * Shared with scan(), which reads records from the current DICOMDIR and resolves file IDs
	 * against its folder.
	 */
	private static DicomDirReader dicomDirReader;
	private static Path dicomDirFile;
	
	public static List<SimpleDicomObject> searchDicom(final List<Path> scanFilesOrDirs) {
		List<SimpleDicomObject> simpleDicomObjects = new ArrayList<SimpleDicomObject>();
		for(Path file : scanFilesOrDirs) {
			if(Files.isDirectory(file)) {
				dicomDirFile = Paths.get(file.toAbsolutePath().toString(), "DICOMDIR");
			} else {
				dicomDirFile = file;
			}
			if(!Files.exists(dicomDirFile)) {
				continue;
			}
			// Only files named exactly DICOMDIR are read. Any other existing file is ignored.
			if(dicomDirFile.getFileName().toString().equals("DICOMDIR")) {
				LOG.log(Level.INFO, "Reading DICOMDIR {0}", dicomDirFile);
				try {
					dicomDirReader = new DicomDirReader(dicomDirFile.toFile());
					scan(dicomDirReader.readFirstRootDirectoryRecord(), simpleDicomObjects);
				} catch(IOException e) {
					LOG.log(Level.SEVERE, null, e);
				}
			}
		}
		Collections.sort(simpleDicomObjects);
		return simpleDicomObjects;
	}
	
	protected static void scan(Attributes record, List<SimpleDicomObject> simpleDicomObjects) throws IOException {
		// Depth-first walk: the lower-level records of each record are scanned before its next
		// sibling.
		for ( ; record != null ; record = dicomDirReader.readNextDirectoryRecord(record)) {
			if(record.contains(Tag.ReferencedFileID)) {
				Path file = null;
				String filestring = dicomDirFile.getParent().toString();
				String[] values = (record != null ? record.getStrings(Tag.ReferencedFileID) : null);
				if(values != null) {
					for(String value : values) {
						// File ID components are joined with the platform separator. For example,
						// ["IMAGES","IM0001"] under /cd gives /cd/IMAGES/IM0001.
						filestring = filestring + FileSystems.getDefault().getSeparator() + value;
					}
					file = Paths.get(filestring);
				}
				String sopc = (record != null ? record.getString(Tag.ReferencedSOPClassUIDInFile) : null);
				String sopi = (record != null ? record.getString(Tag.ReferencedSOPInstanceUIDInFile) : null);
				String ts = (record != null ? record.getString(Tag.ReferencedTransferSyntaxUIDInFile) : null);
				// A record whose file ID has no value yields a null path and is still added. Paths
				// that normalize outside the DICOMDIR folder are skipped.
				if(file == null || isWithinDirectory(dicomDirFile.getParent(), file)) {
					simpleDicomObjects.add(new SimpleDicomObject(file, sopc, sopi, ts));
				} else {
					LOG.log(Level.WARNING, "Skipping referenced file outside of DICOMDIR folder: {0}", file);
				}
			}
			scan(dicomDirReader.readLowerDirectoryRecord(record), simpleDicomObjects);
		}
	}
	
	/**
	 * Both paths are normalized so that .. segments cannot escape the base. startsWith compares
	 * whole name components, so /cd2 does not count as within /cd.
	 */
	private static boolean isWithinDirectory(Path dir, Path file) {
		Path base = dir.toAbsolutePath().normalize();
		return file.toAbsolutePath().normalize().startsWith(base);
	}
	
}
