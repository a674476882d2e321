/*
 * Holds a Properties table bound to one file: it loads that file's entries on construction, and
 * saveProperties writes the current entries back. A null or missing file yields an empty table
 * without error.
 */
package de.norraren.ikr.base.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigProperties extends Properties {
        
    private static final Logger LOG = Logger.getLogger(ConfigProperties.class.getName());
    
    private File propertiesFile = null;
    
    public ConfigProperties(File propertiesFile)
    {
        super();
        this.propertiesFile = propertiesFile;
        loadProperties();
    }
    
    /**
     * A missing file is skipped silently; read errors are logged, not rethrown, so construction
     * still completes.
     */
    private void loadProperties() {
        if (this.propertiesFile != null) {
            if(propertiesFile.exists()) {
                try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                    this.load(fis);
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Error saving properties file.", ex);
                }
            }
        }
    }
    
    /**
     * Overwrites the whole file with the current entries, creating it if absent; write failures
     * are logged, not thrown.
     */
    public void saveProperties() {
        if (this.propertiesFile != null) {
            try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
                this.store(fos, "");
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error saving properties file", ex);            }
        }
    }
}
