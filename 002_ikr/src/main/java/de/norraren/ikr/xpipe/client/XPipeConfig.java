/*
 * Holds the client's configuration as a lazily created singleton that extends the base Config. On
 * init, it resolves the config, temp, output and failed directories and the block retry count, but
 * only when the local storage folder exists. Each directory is taken from user, system or app
 * properties, in that order. The import directory comes only from user properties. Setters store
 * the preferences map, translations and logo, and changing the import directory persists it to the
 * user properties.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.util.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

public class XPipeConfig extends Config {

    private static final Logger LOG = Logger.getLogger(XPipeConfig.class.getName());

    private static XPipeConfig xPipeConfig;

    private Path configDirectory;
    private Path tempDirectory;
    private Path importDirectory;
    private Path outputDirectory;
    private Path failedDirectory;
    private int blockRetries;

    /**
     * The client treats a null value here as a failed configuration load.
     */
    private PreferencesMap preferencesMap;

    private ResourceBundle translations;

    private Image logo;

    // private constructor to avoid client applications to use constructor
    private XPipeConfig() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized XPipeConfig getInstance() {
        if (xPipeConfig == null) {
            xPipeConfig = new XPipeConfig();
        }

        return xPipeConfig;
    }

    @Override
    public void init(Properties appProperties) {
        super.init(appProperties);

        // Without an existing local storage folder, every directory stays null and blockRetries
        // stays 0.
        if (localStorageFolder != null && Files.exists(localStorageFolder)) {
            configDirectory = initPath("configPath", localStorageFolder);
            tempDirectory = initPath("tempPath", localStorageFolder);
            outputDirectory = initPath("outputPath", localStorageFolder);

            // this directory has no default in the local storage folder, so null is the fallback
            failedDirectory = initPath("failedPath", null);

            // Unlike the directories, the retry count skips system properties.
            blockRetries = initRetries("blockRetries");

            initImportDirectory();
        }
    }

    /**
     * A candidate is used only if it is non-empty and names an existing path. For example, if
     * configPath is unset in the user properties and app properties give "cfg", which exists, the
     * user properties gain an empty configPath entry and "cfg" is returned.
     */
    private Path initPath(String propertyName, Path fallbackDirectory) {
        Path directory = null;

        // first look in user defined properties and use it if the value is set and the referenced directory exists
        String pathString = userProperties.getProperty(propertyName);

        // A set value whose path does not exist is left unchanged in the user properties and
        // simply ignored.
        if (pathString != null && !pathString.isEmpty()) {
            Path path = Paths.get(pathString);

            if (path != null && Files.exists(path)) {
                directory = path;
            }
        } else {
            // add the property (empty)
            userProperties.setProperty(propertyName, "");
        }

        // then look in system properties and use it if the value is set and the referenced directory exists
        if (directory == null && systemProperties != null) {
            pathString = systemProperties.getProperty(propertyName);

            if (pathString != null && !pathString.isEmpty()) {
                Path path = Paths.get(pathString);

                if (path != null && Files.exists(path)) {
                    directory = path;
                }
            }
        }

        // then look in app properties and use it if the value is set and the referenced directory exists
        if (directory == null) {
            pathString = appProperties.getProperty(propertyName);

            if (pathString != null && !pathString.isEmpty()) {
                Path path = Paths.get(pathString);

                if (path != null && Files.exists(path)) {
                    directory = path;
                }
            }
        }

        // if no property is set then use the fallback directory
        if (directory == null) {
            // If the fallback is null, as it is for failedPath, the result can be null.
            directory = fallbackDirectory;
        }

        return directory;
    }

    private int initRetries(String propertyName) {
        int retries;

        // first look in user defined properties and use it if the value is set
        String retriesString = userProperties.getProperty(propertyName);

        if (retriesString != null && !retriesString.isEmpty()) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, which init
            // does not catch. A value of "5" gives 5 retries.
            retries = Integer.valueOf(retriesString);
        } else {
            // then fallback to app properties
            retriesString = appProperties.getProperty(propertyName);

            if (retriesString != null && !retriesString.isEmpty()) {
                retries = Integer.valueOf(retriesString);
            } else {
                // If the property is missing or empty in both sources, there are no retries.
                retries = 0;
            }
        }

        return retries;
    }

    private void initImportDirectory() {
        String importDirectoryString = userProperties.getProperty("importDirectory");

        // This directory is not checked for existence, and a missing value leaves the field
        // unchanged.
        if (importDirectoryString != null && !importDirectoryString.isEmpty()) {
            importDirectory = Paths.get(importDirectoryString);
        }
    }

    public Path getConfigDirectory() {
        return configDirectory;
    }

    public Path getTempDirectory() {
        return tempDirectory;
    }

    public Path getOutputDirectory() {
        return outputDirectory;
    }

    public Path getFailedDirectory() {
        return failedDirectory;
    }

    public int getBlockRetries() {
        return blockRetries;
    }

    public Path getImportDirectory() {
        return importDirectory;
    }

    public void setImportDirectory(Path importDirectory) {
        this.importDirectory = importDirectory;

        if (importDirectory != null) {
            // The absolute form is stored, so a relative path given here is resolved against the
            // current working directory.
            userProperties.setProperty("importDirectory", importDirectory.toAbsolutePath().toString());
        } else {
            userProperties.remove("importDirectory");
        }

        // The properties are saved on every call, including when the directory is cleared.
        userProperties.saveProperties();
    }

    public PreferencesMap getPreferencesMap() {
        return preferencesMap;
    }

    public void setPreferencesMap(PreferencesMap preferencesMap) {
        this.preferencesMap = preferencesMap;
    }

    public Path getTagExtractFile(String filename) {
        // Requires outputDirectory to have been resolved by init; the filename is resolved inside
        // that directory.
        return Paths.get(outputDirectory.toAbsolutePath().toString(), filename);
    }

    /**
     * Loads a semicolon-separated file from the config directory. It returns null for a null or
     * empty filename, and also when loading fails with an IOException, which is logged.
     */
    public CsvMap getCsvHashMap(String filename) {
        CsvMap map = null;

        if (filename != null && !filename.isEmpty()) {
            try {
                Path file = Paths.get(configDirectory.toAbsolutePath().toString(), filename);
                map = new CsvMap(file, ";");
                map.loadHashMap();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
                map = null;
            }
        }

        return map;
    }

    public ResourceBundle getTranslations() {
        return translations;
    }

    public void setTranslations(ResourceBundle translations) {
        this.translations = translations;
    }

    public Image getLogo() {
        return logo;
    }

    public void setLogo(Image logo) {
        this.logo = logo;
    }

}
