// Stands in for the RSNA CTP class org.rsna.ctp.stdstages.anonymizer.LookupTable: reads the
// key=value lookup table of the anonymizer. Written from the project's caller
// (diana.dicom.anonymizer.Anonymizer), which passes a file that may not exist.
package org.rsna.ctp.stdstages.anonymizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class LookupTable {

    /**
     * Loads the lookup table from a properties file.
     * @param file the lookup table file
     * @return the table; empty when the file does not exist or cannot be read
     */
    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        if (file != null && file.isFile()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException ex) {
                properties.clear();
            }
        }
        return properties;
    }
}
