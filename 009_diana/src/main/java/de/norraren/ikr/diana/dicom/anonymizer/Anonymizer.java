package de.norraren.ikr.diana.dicom.anonymizer;

import de.norraren.ikr.base.util.ResourceHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import org.rsna.ctp.stdstages.anonymizer.AnonymizerStatus;
import org.rsna.ctp.stdstages.anonymizer.IntegerTable;
import org.rsna.ctp.stdstages.anonymizer.LookupTable;
import org.rsna.ctp.stdstages.anonymizer.dicom.DAScript;
import org.rsna.ctp.stdstages.anonymizer.dicom.DICOMAnonymizer;

public class Anonymizer {

    protected final static Logger LOG = Logger.getLogger(Anonymizer.class.getName());

    private final static String ANONYMIZER_PROFILE_PATH = "/anonymize/Profile?.xml";
    private final static String RSNAENGINE_LOOKUP_TABLE_FILENAME = "lookup-table.properties";

    /**
     * Anonymize a single DICOM file.
     * <b>Not thread safe.</b>
     * @param workingDir working directory
     * @param profileName anonymizer profile name
     * @param inFile input file
     * @param outFile output file
     * @throws Exception if the files cannot be prepared or the anonymization fails
     */
    public static void anonymize(
            File workingDir,
            String profileName,
            File inFile,
            File outFile) throws Exception {

        if (workingDir == null) {
            throw new IllegalArgumentException("workingDir is null");
        }

        if (profileName == null) {
            throw new IllegalArgumentException("profileName is null");
        }

        if (inFile == null) {
            throw new IllegalArgumentException("input file is null");
        }

        if (outFile == null) {
            throw new IllegalArgumentException("output file is null");
        }

        // Make sure the workingDir exists
        if (!workingDir.exists() && !workingDir.mkdirs()) {
            // Calls share profile.xml and the integer table files in workingDir. That is why
            // concurrent calls with the same directory must not run.
            throw new IOException("Cannot create working dir: " + workingDir.getAbsolutePath());
        }

        // Create the script file to use in the anonymization
        File scriptFile = new File(workingDir, "profile.xml");
        // A leftover profile.xml is deleted first, so the existence check after the copy proves
        // the copy produced the file.
        if (scriptFile.exists() && !scriptFile.delete()) {
            throw new IOException("Cannot delete existing script file: " + scriptFile.getAbsolutePath());
        }
        // The profile name replaces the "?". For example, "Basic" gives
        // "/anonymize/ProfileBasic.xml".
        ResourceHandler.copyResourceToFile(ANONYMIZER_PROFILE_PATH.replace("?", profileName), scriptFile);
        if (!scriptFile.exists()) {
            throw new IOException("Cannot create script file: " + scriptFile.getAbsolutePath());
        }

        // Make sure the input file exists
        if (!inFile.exists()) {
            throw new FileNotFoundException("Input file does not exist: " + inFile.getAbsolutePath());
        }

        // Make sure the output directory exists
        File outDir = outFile.getParentFile();
        // A bare file name has no parent. In that case nothing is created and the file goes in the
        // current directory.
        if (outDir != null && !outDir.exists() && !outDir.mkdirs()) {
            throw new IOException("Cannot create output dir: " + outDir.getAbsolutePath());
        }
        // Make sure the output file does not exist
        if (outFile.exists() && !outFile.delete()) {
            throw new IOException("Cannot delete existing output file: " + outFile.getAbsolutePath());
        }
        // Create the output file
        if (!outFile.createNewFile()) {
            // The output is created empty up front. On failure the catch block deletes it, so
            // callers never find a partial result.
            throw new IOException("Cannot create output file: " + outFile.getAbsolutePath());
        }

        // Declared outside the try so the finally block can close it. It stays null if the failure
        // happens before construction.
        IntegerTable intTable = null;
        try {
            // Read the script that performs the anonymization.
            Properties script = DAScript.getInstance(scriptFile).toProperties();

            // Get the look-up table.
            Properties lookup = LookupTable.getProperties(new File(workingDir, RSNAENGINE_LOOKUP_TABLE_FILENAME));

            // Create the integer table.
            intTable = new IntegerTable(workingDir);

            // Anonymize the input file to the output file.
            AnonymizerStatus status = DICOMAnonymizer.anonymize(inFile, outFile, script, lookup, intTable, false, false);

            // Handle the result of the anonymization.
            if (!status.isOK()) {
                throw new Exception("Anonymizer was not successful: " + status.toString());
            }
        } catch (Exception | OutOfMemoryError ex) {
            // In case of an exception, make sure the output file does not exists.
            if (outFile.exists()) {
                // Also reached on OutOfMemoryError. The result of the delete is ignored so the
                // original error is rethrown unchanged.
                outFile.delete();
            }
            throw ex;
        } finally {
            // The table is closed before its files are deleted below.
            if (intTable != null) {
                intTable.close();
            }
            // The integer table files are removed after every call, so number mappings never carry
            // over from one call to the next.
            File dbFile = new File(workingDir, "integers.db");
            File lgFile = new File(workingDir, "integers.lg");
            if (dbFile.exists()) {
                dbFile.delete();
            }
            if (lgFile.exists()) {
                lgFile.delete();
            }
            if (scriptFile.exists()) {
                scriptFile.delete();
            }
            // The directory is removed only when nothing is left in it, such as the lookup table
            // file. listFiles returns null on an I/O error, and then the directory is kept.
            File[] files = workingDir.listFiles();
            if (files != null && files.length == 0) {
                workingDir.delete();
            }

        }

    }

}
