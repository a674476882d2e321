/*
 * Recursively collects DICOM objects from a list of files and directories. Each regular file is
 * read first as plain DICOM; if that fails, it is opened as an archive file system and its entries
 * are read one by one. Every candidate passes through processDicomInputStream, which takes the
 * three UIDs from the file meta information and applies the DICOMDIR, SOP class and transfer
 * syntax filters. Archive file systems that yielded an object stay open because the returned paths
 * point into them; SimpleDicomObject.closeFilesystem can close them.
 */
package de.norraren.ikr.base.dicom.util;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;

public class DicomFileSeeker {

	private final static Logger LOG = Logger.getLogger(DicomFileSeeker.class.getName());
	
	/**
	 * Passing null lists turns the SOP class and transfer syntax filters off.
	 */
	public static List<SimpleDicomObject> searchDicom(final List<Path> scanFilesOrDirs, final Boolean excludeDicomdirs) {
		return searchDicom(scanFilesOrDirs, excludeDicomdirs, null, null);
	}
	
	public static List<SimpleDicomObject> searchDicom(final List<Path> scanFilesOrDirs, final Boolean excludeDicomdirs, final List<String> sopClassUids, final List<String> transferSyntaxUids) {
		List<SimpleDicomObject> simpleDicomObjects = new ArrayList<SimpleDicomObject>();
		for(Path file : scanFilesOrDirs) {
			if(Files.isRegularFile(file)) {
				// try reading the file as DICOM and fail silently if it is not
				try(DicomInputStream dis = new DicomInputStream(file.toFile())){
					SimpleDicomObject simpleDicomObject = processDicomInputStream(file, dis, excludeDicomdirs, sopClassUids, transferSyntaxUids);
					if(simpleDicomObject != null) {
						simpleDicomObjects.add(simpleDicomObject);
					} else {
						// A null result also covers files excluded by the filters, not only files
						// missing UIDs.
						LOG.log(Level.WARNING, "failed to add DICOM file due to missing uids: {0}", file);
					}
				} catch(IOException | RuntimeException ex) {
					// try reading the file as a zip file and fail silently if it is not
					// the filesystem stays open if found objects refer to paths within it
					try {
						// If no provider can open the file as a file system, the outer catch skips
						// it.
						FileSystem fs = FileSystems.newFileSystem(file);
						Path rootDir = fs.getPath("/");
						List<Path> compressedFiles = null;
						// The count taken before the walk later shows whether this archive
						// contributed any object.
						int foundBefore = simpleDicomObjects.size();
						try(Stream<Path> walk = Files.walk(rootDir)) {
							compressedFiles = walk.filter(Files::isRegularFile).collect(Collectors.toList());
						} catch(IOException e) {
							LOG.log(Level.WARNING, "error while walking trough (zip) filesystem on file " + file, e);
							// No path into the archive has been kept yet, so closing is harmless;
							// continue moves on to the next input path.
							fs.close();
							continue;
						}
						for(Path compressedFile : compressedFiles) {
							try(DicomInputStream dis = new DicomInputStream(Files.newInputStream(compressedFile, StandardOpenOption.READ))) {
								SimpleDicomObject simpleDicomObject = processDicomInputStream(compressedFile, dis, excludeDicomdirs, sopClassUids, transferSyntaxUids);
								if(simpleDicomObject != null) {
									simpleDicomObjects.add(simpleDicomObject);
								} else {
									LOG.log(Level.WARNING, "failed to add DICOM file from (zip) filesystem due to missing uids: {0}", compressedFile);
								}
							} catch(IOException | RuntimeException e) {
								// ignore error because this means that the file in the filesystem is not a DICOM file
								continue;
							}
						}
						// Closing only when nothing was added keeps returned archive paths
						// readable, so an archive of only excluded or non-DICOM entries is closed.
						if(simpleDicomObjects.size() == foundBefore) {
							fs.close();
						}
					} catch(IOException | ProviderNotFoundException e) {
						// ignore error because this means that the file is no filesystem
						continue;
					}
				}
			} else if(Files.isDirectory(file)) {
				// Each directory is expanded one level and fed back into searchDicom with the same
				// filters, so the recursion reaches deeper subdirectories.
				try(Stream<Path> listing = Files.list(file)) {
					List<Path> children = listing.collect(Collectors.toList());
					if(children != null && !children.isEmpty()) {
						simpleDicomObjects.addAll(searchDicom(children, excludeDicomdirs, sopClassUids, transferSyntaxUids));
					}
				} catch(IOException ex) {
					LOG.log(Level.WARNING, "failed to read contents of directory " + file, ex);
				}
			}
		}
		return simpleDicomObjects;
	}
	
	/**
	 * 
	 * @param file
	 * @param dis
	 * @param excludeDicomdirs
	 * @return null if uids are missing or exclusion criteria are matched.
	 * @throws IOException
	 */
	private static SimpleDicomObject processDicomInputStream(Path file, DicomInputStream dis, Boolean excludeDicomdirs, List<String> sopClassUids, List<String> transferSyntaxUids) throws IOException {
		dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
		Attributes attrs = null;
		Attributes fmi = dis.readFileMetaInformation();
		// If meta information is absent or lacks any of the three UIDs, the dataset is read and
		// meta information is built from it and the stream's transfer syntax.
		if(fmi == null || !fmi.containsValue(Tag.MediaStorageSOPClassUID) || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID) || !fmi.containsValue(Tag.TransferSyntaxUID)) {
			attrs = dis.readDataset();
			fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
		}
		String sopc = (fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID) : null);
		String sopi = (fmi != null ? fmi.getString(Tag.MediaStorageSOPInstanceUID) : null);
		String ts = (fmi != null ? fmi.getString(Tag.TransferSyntaxUID) : null);
		// Drops objects whose SOP class is blank or is Media Storage Directory Storage, i.e.
		// DICOMDIR files.
		if(excludeDicomdirs) {
			if(sopc == null || sopc.trim().isEmpty() || UID.MediaStorageDirectoryStorage.equals(sopc)) {
				return null;
			}
		}
		// A null or empty filter list accepts every value. Otherwise the exact UID must be in the
		// list, so a list holding one CT class rejects an MR object.
		if(sopClassUids != null && !sopClassUids.isEmpty()) {
			if(sopc == null || sopc.trim().isEmpty() || !sopClassUids.contains(sopc)) {
				return null;
			}
		}
		if(transferSyntaxUids != null && !transferSyntaxUids.isEmpty()) {
			if(ts == null || ts.trim().isEmpty() || !transferSyntaxUids.contains(ts)) {
				return null;
			}
		}
		if(sopc != null && sopi != null && ts != null) {
			return new SimpleDicomObject(file, sopc, sopi, ts);
		}
		return null;
	}
	
}
