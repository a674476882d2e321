/*
 * Describes a named pseudonymization scheme: which pseudonym ids it accepts, which study origins
 * it allows, a tooltip and a display mapper for ids, all exposed as read-only JavaFX properties.
 * pseudonymize turns an image's DICOM files into pseudonymized outputs. Each file is first run
 * through the Anonymizer, then re-read, stripped of private attributes at every nesting level and
 * stamped with the protocol name, pseudonym id and optional study origin. Subclasses may then
 * change the dataset in postprocess before it is written to a temp file that replaces the output.
 * A failure removes every output file of the image. A protocol with a null name serves as the
 * empty choice, tested by isNull.
 */
package de.norraren.ikr.diana.core.model.deidentifier;

import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.dicom.anonymizer.Anonymizer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class PseudonymizationProtocol {

    protected static final Logger       LOG    = Logger.getLogger(PseudonymizationProtocol.class.getName());
    
    private static final DIANAConfig    config = DIANAConfigFactory.getInstance().getConfig();
    
    private final String name;
    private final ReadOnlyBooleanWrapper hasUserDefinedIds;
    private final ReadOnlyListWrapper<String> ids;
    private final ReadOnlyListWrapper<StudyOrigin> studyOrigins;
    private final ReadOnlyStringWrapper tooltip;
    /**
     * Defaults to Function.identity() when no mapper is given, so callers can apply it without a
     * null check.
     */
    private final ReadOnlyObjectWrapper<Function<String,String>> pseudonymIdDisplayMapper;

    /**
     * A null ids, studyOrigins, tooltip or mapper leaves the wrapper at its default: an unset
     * list, a null tooltip or the identity mapper.
     */
    public PseudonymizationProtocol(String name, boolean hasUserDefinedIds, List<String> ids, List<StudyOrigin> studyOrigins, String tooltip, Function<String, String> pseudonymIdDisplayMapper) {
        
        this.name = name;
        this.hasUserDefinedIds = new ReadOnlyBooleanWrapper(hasUserDefinedIds);
        this.ids = new ReadOnlyListWrapper<>();
        this.studyOrigins = new ReadOnlyListWrapper<>();
        this.tooltip = new ReadOnlyStringWrapper(null);
        this.pseudonymIdDisplayMapper = new ReadOnlyObjectWrapper<>(Function.identity());
        
        // With user-defined ids, any given id list is ignored, because isValidId then accepts
        // every id anyway.
        if(ids != null && !hasUserDefinedIds)
            this.ids.set(FXCollections.observableArrayList(ids));
        if(studyOrigins != null)
            this.studyOrigins.set(FXCollections.observableArrayList(studyOrigins));
        if(tooltip != null)
            this.tooltip.set(tooltip);
        if(pseudonymIdDisplayMapper != null)
            this.pseudonymIdDisplayMapper.set(pseudonymIdDisplayMapper);
    }
    
    /**
     * Produces the empty protocol, with a null name, so isNull is true and toString returns null.
     */
    public PseudonymizationProtocol() {
        this(null, false, null, null, null, null);
    }
    
    /**
     * Linear search by exact name. A null name returns null without touching the list; with a
     * non-null name the list itself must be non-null.
     */
    public static PseudonymizationProtocol findByName(List<PseudonymizationProtocol> protocols, String name) {
        if(name != null)
            for(PseudonymizationProtocol protocol : protocols)
                if(name.equals(protocol.getName()))
                    return protocol;
        return null;
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isNull() {
        return name == null;
    }
    
    public boolean hasUserDefinedIds() {
        return hasUserDefinedIdsProperty().getValue();
    }
    
    public ReadOnlyBooleanProperty hasUserDefinedIdsProperty() {
        return hasUserDefinedIds.getReadOnlyProperty();
    }
    
    /**
     * Example: with hasUserDefinedIds false and ids [A, B], "A" is valid and "C" is not. With no
     * id list at all, nothing is valid unless ids are user-defined, in which case every id, even
     * null, is valid.
     */
    public boolean isValidId(String id) {
        List<String> ids = idsProperty().getValue();
        return hasUserDefinedIds() || (ids != null && ids.contains(id));
    }
    
    public ReadOnlyListProperty<String> idsProperty() {
        return ids.getReadOnlyProperty();
    }
    
    /**
     * A null or empty origin list means the protocol does not ask for a study origin.
     */
    public boolean needsStudyOrigin() {
        List<StudyOrigin> studyOrigins = studyOriginsProperty().getValue();
        return studyOrigins != null && !studyOrigins.isEmpty();
    }
    
    public boolean containsStudyOrigin(StudyOrigin studyOrigin) {
        List<StudyOrigin> studyOrigins = studyOriginsProperty().getValue();
        return studyOrigins != null && studyOrigins.contains(studyOrigin);
    }
    
    public ReadOnlyListProperty<StudyOrigin> studyOriginsProperty() {
        return studyOrigins.getReadOnlyProperty();
    }
    
    public ReadOnlyStringProperty tooltipProperty() {
        return tooltip.getReadOnlyProperty();
    }
    
    public ReadOnlyObjectProperty<Function<String,String>> pseudonymIdDisplayMapperProperty() {
        return pseudonymIdDisplayMapper.getReadOnlyProperty();
    }
    
    /**
     * Input and output files are matched by index, so determinePseudonymizedFiles must return one
     * output for each input file, in the same order.
     */
    public void pseudonymize(Patients.Patient.Study.Image image) throws Exception {
        
        List<File> inFiles = image.getDicomImage().getFiles();
        List<File> outFiles = image.determinePseudonymizedFiles();
        
        if(inFiles == null || inFiles.isEmpty())
            throw new IOException("inFiles is null or empty for " + image);
        if(outFiles == null || outFiles.isEmpty())
            throw new IOException("outFiles is null or empty for " + image);
        // The size checks run before any file is written, so a mismatch leaves the existing
        // outputs untouched.
        if(inFiles.size() != outFiles.size())
            throw new IOException("numbers of inFiles and outFiles do not match: " + inFiles.size() + " vs. " + outFiles.size());
        
        // Declared outside the loop so the catch block can delete the temp file of the iteration
        // that failed.
        File tempFile = null;
        try {
            
            for(int i = 0; i < inFiles.size(); i++) {
                
                File inFile = inFiles.get(i);
                File outFile = outFiles.get(i);
                
                if(inFile == null || !inFile.isFile())
                    throw new IOException("inFile no. " + i + " does not exist: " + inFile);
                
                if(outFile == null)
                    throw new IOException("outFile no. " + i + " is null");
                
                // The Anonymizer writes outFile first. The rest of the loop re-reads that file and
                // rewrites it with the extra attribute changes.
                Anonymizer.anonymize(config.getDeidentifierWorkingDirectory(), name, inFile, outFile);

                // The temp name is derived per output, for example out.dcm becomes out.dcm.temp. A
                // leftover file from an earlier run is removed first.
                tempFile = new File(outFile.getAbsolutePath()+".temp");

                if(tempFile.exists() && !tempFile.delete())
                    throw new IOException("Failed to remove existing temporary file " + tempFile);

                try(DicomInputStream dis = new DicomInputStream(outFile)) {

                    // Read DICOM dataset
                    dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
                    // With URI bulk data, large values stay as references into outFile instead of
                    // being loaded. outFile must therefore still exist while the dataset is
                    // written, which is why the result goes to a separate temp file first.
                    Attributes attrs = dis.readDataset();
                    
                    // Remove private attributes
                    removePrivateAttributes(attrs);

                    // Set pseudonymization attributes
                    attrs.setString(0x00120021, VR.LO, image.getStudy().getPatient().getPseudonymizationProtocol().getName());
                    // The protocol name written just above comes from the image's patient, not
                    // from this instance's own name. The pseudonym id also comes from the patient.
                    attrs.setString(0x00100020, VR.LO, image.getStudy().getPatient().getPseudonymId());
                    
                    // Set optional study origin
                    StudyOrigin studyOrigin = image.getStudy().getOrigin();
                    if(studyOrigin != null) {
                        attrs.setString(0x00081030, VR.LO, studyOrigin.toString());
                    }
                    
                    // Postprocess / postpseudonymize
                    postprocess(image, attrs);

                    // Write DICOM dataset to temp
                    try(DicomOutputStream dos = new DicomOutputStream(tempFile)) {
                        // Writing happens inside the input stream's try block, so the file meta
                        // information is still available.
                        dos.writeDataset(dis.getFileMetaInformation(), attrs);
                    }
                }

                // An empty or missing temp file is treated as a failed write before outFile is
                // touched.
                if(!FileSystemHelper.isNonEmptyRegularFile(tempFile))
                    throw new IOException("Failed to write temporary file " + tempFile);

                // outFile is deleted before the rename; on failure the temp file is dropped so no
                // half-finished pair remains.
                if(!outFile.delete()) {
                    tempFile.delete();
                    throw new IOException("Failed to delete old output file " + outFile);
                }
                
                // If the rename fails, the output is already gone, so both files are removed and
                // the catch block below removes the other outputs.
                if(!tempFile.renameTo(outFile)) {
                    tempFile.delete();
                    outFile.delete();
                    throw new IOException("Failed to rename temporary file " + tempFile + " to " + outFile);
                }
            }
            
        } catch(Exception|OutOfMemoryError ex) {
            // Also catches OutOfMemoryError, so cleanup runs for large images too. The original
            // throwable is rethrown afterwards.
            LOG.log(Level.WARNING, "failed to pseudonymize {0}, cleaning up...", image);
            if(tempFile != null && tempFile.exists() && !tempFile.delete())
                LOG.log(Level.WARNING, "failed to remove temporary file during cleanup: {0}", tempFile);
            // Deletes all outputs of the image, including those finished in earlier iterations, so
            // a failed call leaves no partial set of pseudonymized files.
            for(File outFile : outFiles)
                if(outFile != null && outFile.exists() && !outFile.delete())
                    LOG.log(Level.WARNING, "failed to remove output file during cleanup: {0}", outFile);
            throw ex;
        }
    }
    
    /**
     * Removes private attributes at the top level, then recurses into every item of every
     * sequence, so nested private attributes are removed at any depth.
     */
    private void removePrivateAttributes(Attributes attrs) {
        attrs.removePrivateAttributes();
        for(int tag : attrs.tags()) {
            Sequence sequence = attrs.getSequence(tag);
            if(sequence != null) {
                for(int i = 0; i < sequence.size(); i++)
                    removePrivateAttributes(sequence.get(i));
            }
        }
    }
    
    /**
     * Empty hook that runs after the standard attributes are set and before writing. Subclasses
     * can change attrs here, and any exception it throws triggers the cleanup in pseudonymize.
     */
    protected void postprocess(Patients.Patient.Study.Image image, Attributes attrs) throws Exception { }
    
    @Override
    public String toString() {
        return name;
    }

    /**
     * Requires the exact same runtime class. It compares name, the user-defined flag and the ids
     * and studyOrigins lists in order; the tooltip and the display mapper are not compared.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if(this == obj)
            return true;

        if (!obj.getClass().equals(this.getClass()))
            return false;

        final PseudonymizationProtocol that = (PseudonymizationProtocol) obj;

        return Objects.equals(name, that.name)
                && hasUserDefinedIds.getValue().equals(that.hasUserDefinedIds.getValue())
                && Arrays.equals(ids.toArray(new String[ids.size()]), that.ids.toArray(new String[that.ids.size()]))
                && Arrays.equals(studyOrigins.toArray(new StudyOrigin[studyOrigins.size()]), that.studyOrigins.toArray(new StudyOrigin[that.studyOrigins.size()]));
    }

    @Override
    public int hashCode() {
        // Uses only the name, a field that equals also compares, so equal protocols always get the
        // same hash.
        int hash = 7;
        hash = 19 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

}
