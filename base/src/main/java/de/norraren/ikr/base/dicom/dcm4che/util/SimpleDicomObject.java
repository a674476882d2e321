/*
 * Holds a DICOM file together with its SOP Class, SOP Instance and TransferSyntax UIDs. Only code
 * in this package can create one, because the constructor is package-private, and the seekers here
 * do so.
 */
package de.norraren.ikr.base.dicom.dcm4che.util;

import java.io.File;

public class SimpleDicomObject implements Comparable<SimpleDicomObject> {

    private final File dicomFile;
    private final String SOPClassUID;
    private final String SOPInstanceUID;
    private final String transferSyntaxUID;

    SimpleDicomObject(File dicomFile, String SOPClassUID, String SOPInstanceUID, String transferSyntaxUID) {
        this.dicomFile = dicomFile;
        this.SOPClassUID = SOPClassUID;
        this.SOPInstanceUID = SOPInstanceUID;
        this.transferSyntaxUID = transferSyntaxUID;
    }

    public File getDicomFile() {
        return dicomFile;
    }

    public String getSOPClassUID() {
        return SOPClassUID;
    }

    public String getSOPInstanceUID() {
        return SOPInstanceUID;
    }

    public String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }

    @Override
    public String toString() {
        // getAbsolutePath is called on the file, so this needs a non-null file.
        StringBuilder output = new StringBuilder();
        output.append("File: ").append(dicomFile.getAbsolutePath()).append(" (").append("SOPClassUID: ").append(SOPClassUID).append(", ").append("SOPInstanceUID: ").append(SOPInstanceUID).append(", ").append("TransferSyntaxUID: ").append(transferSyntaxUID).append(")");
        return output.toString();
    }

    /**
     * Equality and hashing use only the file. Two objects for the same file are therefore equal
     * even when their UIDs differ, and a HashSet keeps just one of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleDicomObject)) {
            return false;
        }
        return ((SimpleDicomObject) obj).getDicomFile().equals(this.getDicomFile());
    }

    @Override
    public int hashCode() {
        return this.getDicomFile().hashCode();
    }

    /**
     * Orders by File.compareTo, which compares pathnames lexicographically with platform-dependent
     * case sensitivity; sorting the seeker results relies on this.
     */
    @Override
    public int compareTo(SimpleDicomObject simpleDicomObject) {
        return this.getDicomFile().compareTo(simpleDicomObject.getDicomFile());
    }

}
