/*
 * Holds a DICOM file path with its SOP class, SOP instance and transfer syntax UIDs, either read
 * from the file or supplied by the caller. The path may lie on the default file system or inside
 * an archive file system, and the stream and close methods treat the two differently. Equality,
 * hashing and ordering use only the path, so two objects for one path with different UIDs are
 * equal.
 */
package de.norraren.ikr.base.dicom.util;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class SimpleDicomObject implements Comparable<SimpleDicomObject> {

	private Path dicomFile = null;
	private String SOPClassUID = null;
	private String SOPInstanceUID = null;
	private String transferSyntaxUID = null;
	
	/**
	 * Reads the UIDs like the seeker, falling back to meta information built from the dataset. For
	 * a non-regular or unreadable file the UIDs stay null.
	 */
	public SimpleDicomObject(Path dicomFile) {
		this.dicomFile = dicomFile;
		if(Files.isRegularFile(dicomFile)) {
			try (DicomInputStream dis = getDicomInputStream()){
				// Overrides the bulk data mode chosen by getDicomInputStream because only header
				// values are needed.
				dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
				Attributes attrs = null;
				Attributes fmi = dis.readFileMetaInformation();
				if(fmi == null || !fmi.containsValue(Tag.MediaStorageSOPClassUID) || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID) || !fmi.containsValue(Tag.TransferSyntaxUID)) {
					attrs = dis.readDataset();
					fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
				}
				this.SOPClassUID = (fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID) : null);
				this.SOPInstanceUID = (fmi != null ? fmi.getString(Tag.MediaStorageSOPInstanceUID) : null);
				this.transferSyntaxUID = (fmi != null ? fmi.getString(Tag.TransferSyntaxUID) : null);
			} catch(IOException | RuntimeException e) {
				// ignore error because this means that the file in the filesystem is not a DICOM file
			}
		}
	}
	
	public SimpleDicomObject(Path dicomFile, String SOPClassUID, String SOPInstanceUID, String transferSyntaxUID) {
		this.dicomFile = dicomFile;
		this.SOPClassUID = SOPClassUID;
		this.SOPInstanceUID = SOPInstanceUID;
		this.transferSyntaxUID = transferSyntaxUID;
	}
	
	public Path getDicomFile() {
		return this.dicomFile;
	}
	
	public String getSOPClassUID() {
		return this.SOPClassUID;
	}
	
	public String getSOPInstanceUID() {
		return this.SOPInstanceUID;
	}
	
	public String getTransferSyntaxUID() {
		return this.transferSyntaxUID;
	}
	
	/**
	 * Only non-default file systems are closed, and afterwards paths of other objects from the
	 * same archive can no longer be read.
	 */
	public void closeFilesystem() {
		FileSystem fs = dicomFile.getFileSystem();
		if(fs != null && fs.isOpen() && !fs.provider().equals(FileSystems.getDefault().provider())) {
			System.out.println("closed! " + dicomFile);
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean isOnDefaultFilesystem(final Path file) {
		FileSystem fs = file.getFileSystem();
		if(fs != null && fs.provider().equals(FileSystems.getDefault().provider())) {
			return true;
		}
		return false;
	}
	
	public DicomInputStream getDicomInputStream() throws IOException {
		// Default-file-system paths can keep bulk data as URIs into the file. Archive entries
		// cannot become a File, so their bulk data is read in full.
		if(isOnDefaultFilesystem(this.dicomFile)) {
			DicomInputStream dis = new DicomInputStream(this.dicomFile.toFile());
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
			return dis;
		} else {
			DicomInputStream dis = new DicomInputStream(Files.newInputStream(this.dicomFile, StandardOpenOption.READ));
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.YES);
			return dis;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append("File: ").append(this.dicomFile.toAbsolutePath()).append(" (")
		.append("SOPClassUID: ").append(this.SOPClassUID).append(", ")
		.append("SOPInstanceUID: ").append(this.SOPInstanceUID).append(", ")
		.append("TransferSyntaxUID: ").append(this.transferSyntaxUID).append(")");
		return output.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof SimpleDicomObject)) {
			return false;
		}
		return ((SimpleDicomObject)obj).getDicomFile().equals(this.getDicomFile());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.getDicomFile());
	}

	@Override
	public int compareTo(SimpleDicomObject simpleDicomObject) {
		return this.getDicomFile().compareTo(simpleDicomObject.getDicomFile());
	}
	
}
