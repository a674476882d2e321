/*
 * Ties a Properties set to one file: the constructor loads that file as UTF-8 when it exists,
 * otherwise the set starts empty, and saveProperties writes the current entries back to the same
 * path. Read and write errors are only logged, so callers get no exception.
 */
package de.norraren.ikr.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigProperties extends Properties {
    private final static Logger LOG = Logger.getLogger(ConfigProperties.class.getName());
    private Path propertiesFile = null;

    public ConfigProperties(Path propertiesFile) {
        this.propertiesFile = propertiesFile;
        loadProperties();
    }

    /**
     * A missing file is not an error and leaves the set empty.
     */
    private void loadProperties() {
        if (Files.exists(propertiesFile)) {
            try (InputStream is = Files.newInputStream(propertiesFile)) {
                load(new InputStreamReader(is, StandardCharsets.UTF_8));
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error saving properties file.", ex);
            }
        }

    }

    /**
     * Creates the file or truncates it, so the file holds exactly the entries in memory; store
     * flushes the writer and the try block closes the underlying stream.
     */
    public void saveProperties() {
        if (propertiesFile != null) {
            try (OutputStream os = Files.newOutputStream(propertiesFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                store(new OutputStreamWriter(os, StandardCharsets.UTF_8), "");
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Error saving properties file", ex);
            }
        }
    }
}
