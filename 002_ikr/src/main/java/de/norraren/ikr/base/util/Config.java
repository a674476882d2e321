/*
 * Reads application settings from a supplied Properties object into fields, then prepares a
 * per-user storage folder under the home directory and, when that folder exists, sets up file
 * logging, loads optional system-level and per-user property files, removes any leftover update
 * file, resolves proxy settings and may replace the default locale. init must run before the
 * getters are useful, since every field except the few initialised to null starts out null. Proxy
 * values are looked up in user, then system, then application properties, so init loads both
 * property files before resolving them. A few setters let callers override the subtitle,
 * third-party library text and terms-of-use text after init.
 */
package de.norraren.ikr.base.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Config {
    private final static Logger LOG = Logger.getLogger(Config.class.getName());

    protected Properties appProperties;
    protected ConfigProperties systemProperties;
    protected ConfigProperties userProperties;

    protected String appName;
    protected String appSubtitle = null;
    protected String appVersion;
    protected String appManufacturer;
    protected String appAuthor;
    protected String appAuthorEmail;
    protected String appWebsite;

    protected Path logFile = null;
    protected Path tempUpdateFile = null;

    protected String mainColor;
    protected String mainWindowMinWidth;
    protected String mainWindowMinHeight;
    protected Boolean showTermsOfUseWindow;
    protected String termsOfUseWindowMinWidth;
    protected String termsOfUseWindowMinHeight;
    protected String termsOfUseText = null;
    protected String logoHeight;
    protected Boolean presetsFeature;
    protected String updateUrl;
    protected Path userDownloadFolder = null;
    protected Path localStorageFolder = null;

    protected Boolean useSystemProxySettings;
    protected Boolean useIndividualProxySettings;
    protected String httpProxyHost = null;
    protected String httpProxyPort = null;
    protected String httpsProxyHost = null;
    protected String httpsProxyPort = null;

    protected String thirdPartyLibs = null;

    /**
     * Every application key defaults to "", so these string fields are non-null after init; a flag
     * becomes true only for the value "true" in any case, so a missing key or "yes" gives false.
     */
    public void init(Properties appProperties) {
        this.appProperties = appProperties;

        appName = appProperties.getProperty("appName", "");
        appSubtitle = appProperties.getProperty("appSubtitle", "");
        appVersion = appProperties.getProperty("appVersion", "");
        appManufacturer = appProperties.getProperty("appManufacturer", "");
        appAuthor = appProperties.getProperty("appAuthor", "");
        appAuthorEmail = appProperties.getProperty("appAuthorEmail", "");
        appWebsite = appProperties.getProperty("appWebsite", "");
        mainColor = appProperties.getProperty("mainColor", "");
        mainWindowMinWidth = appProperties.getProperty("mainWindowMinWidth", "");
        mainWindowMinHeight = appProperties.getProperty("mainWindowMinHeight", "");
        showTermsOfUseWindow = appProperties.getProperty("showTermsOfUseWindow", "").equalsIgnoreCase("true");
        termsOfUseWindowMinWidth = appProperties.getProperty("termsOfUseWindowMinWidth", "");
        termsOfUseWindowMinHeight = appProperties.getProperty("termsOfUseWindowMinHeight", "");
        termsOfUseText = appProperties.getProperty("termsOfUseText", "");
        logoHeight = appProperties.getProperty("logoHeight", "");
        presetsFeature = appProperties.getProperty("presetsFeature", "").equalsIgnoreCase("true");
        updateUrl = appProperties.getProperty("updateUrl", "");

        // If user.home is unset, this becomes the relative path "Downloads".
        userDownloadFolder = Paths.get(System.getProperty("user.home", ""), "Downloads");

        // Sets localStorageFolder, which the following existence check depends on.
        initLocalStorage(appName);

        // When the folder does not exist here, the remaining steps are skipped and logFile,
        // tempUpdateFile, the two property sets and the proxy fields keep their null values;
        // initProxySettings must stay after initSystemProperties and initUserProperties because it
        // reads both.
        if (Files.exists(localStorageFolder)) {
            initDefaultFileLogging();
            initSystemProperties();
            initUserProperties();
            initTempUpdateFile();
            initProxySettings();
            initLocale();
        }
    }

    /**
     * Builds a hidden folder named after the application in the home directory, e.g. appName "ikr"
     * gives "<home>/.ikr"; a failed creation is only logged and the path is still assigned, so
     * init's existence check is what stops further setup.
     */
    protected void initLocalStorage(String appName) {
        Path homefolder = Paths.get(System.getProperty("user.home"));
        if (Files.exists(homefolder)) {
            localStorageFolder = Paths.get(homefolder.toAbsolutePath().toString(), "." + appName);
            if (!Files.exists(localStorageFolder)) {
                try {
                    Files.createDirectories(localStorageFolder);
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, null, e);
                }
            }
        }
    }

    /**
     * Attaches a file handler to the root logger, so records that propagate to it from any logger
     * in the process also go to log.txt in the storage folder.
     */
    private void initDefaultFileLogging() {
        logFile = Paths.get(localStorageFolder.toAbsolutePath().toString(), "log.txt");
        if (logFile != null) {
            FileHandler fh = null;
            try {
                // The single-argument FileHandler constructor does not append, so log.txt is
                // overwritten on each start.
                fh = new FileHandler(logFile.toAbsolutePath().toString());
            } catch (IOException | SecurityException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // A failed handler creation is logged and logging simply continues without the file.
            if (fh != null) {
                fh.setFormatter(new SimpleFormatter());
                Logger.getLogger("").addHandler(fh);
            }
        }
    }

    /**
     * Looks for system.properties one level above the Java home, e.g. java.home "/opt/app/runtime"
     * gives "/opt/app/system.properties"; when it is absent systemProperties stays null, which
     * loadPropertyHierarchically tolerates.
     */
    private void initSystemProperties() {
        Path javaHome = Paths.get(System.getProperty("java.home", "unknown"));
        Path propertiesFile = Paths.get(javaHome.getParent().toAbsolutePath().toString(), "system.properties");
        if (Files.exists(propertiesFile)) {
            LOG.log(Level.INFO, "Initializing system config from {0}", propertiesFile);
            systemProperties = new ConfigProperties(propertiesFile);
        } else {
            LOG.log(Level.INFO, "Skipping system config initializing. File not found at {0}", propertiesFile);
        }
    }

    /**
     * Always creates the object even when user.properties does not yet exist, so userProperties is
     * non-null and a later saveProperties call creates the file.
     */
    private void initUserProperties() {
        Path propertiesFile = Paths.get(localStorageFolder.toAbsolutePath().toString(), "user.properties");
        LOG.log(Level.INFO, "Initializing user config from {0}", propertiesFile);
        userProperties = new ConfigProperties(propertiesFile);
    }

    /**
     * The path is kept for getTempUpdateFile, and any file already at it is deleted at startup; a
     * failed delete is only logged.
     */
    private void initTempUpdateFile() {
        tempUpdateFile = Paths.get(localStorageFolder.toAbsolutePath().toString(), "update.msi");
        try {
            Files.deleteIfExists(tempUpdateFile);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Both flags are true only when the resolved value is "true" in any case.
     */
    private void initProxySettings() {
        useSystemProxySettings = loadPropertyHierarchically("useSystemProxySettings").equalsIgnoreCase("true");
        useIndividualProxySettings = loadPropertyHierarchically("useIndividualProxySettings").equalsIgnoreCase("true");

        httpProxyHost = loadPropertyHierarchically("httpProxyHost");
        httpProxyPort = loadPropertyHierarchically("httpProxyPort");
        httpsProxyHost = loadPropertyHierarchically("httpsProxyHost");
        httpsProxyPort = loadPropertyHierarchically("httpsProxyPort");
    }

    /**
     * Replaces the JVM default locale when its language is not among the comma-separated codes in
     * supportedLocales, e.g. list "de,en" and default language "fr" switch to the locale from
     * defaultLocale, while "de" is kept; without supportedLocales nothing changes.
     */
    private void initLocale() {
        String supportedLocalesString = appProperties.getProperty("supportedLocales");
        if (supportedLocalesString == null) {
            return;
        }
        ArrayList<String> supportedLocales = new ArrayList<>();
        // Entries are compared exactly as split, with no trimming.
        Collections.addAll(supportedLocales, supportedLocalesString.split(","));
        Locale defaultLocale = Locale.getDefault();

        if (!supportedLocales.contains(defaultLocale.getLanguage())) {
            Locale newLocale = Locale.forLanguageTag(appProperties.getProperty("defaultLocale"));
            Locale.setDefault(newLocale);
        }
    }

    /**
     * Resolves a key with user properties overriding system properties overriding application
     * properties, treating an empty value as unset; e.g. user "", system "proxy.local", app "x"
     * yields "proxy.local".
     */
    protected String loadPropertyHierarchically(String name) {
        String appProperty = null;
        String systemProperty = null;
        String userProperty = null;
        String ret = null;

        if (appProperties != null)
            appProperty = appProperties.getProperty(name, "");
        if (systemProperties != null)
            systemProperty = systemProperties.getProperty(name, "");
        if (userProperties != null)
            userProperty = userProperties.getProperty(name, "");

        // The result is "" when application properties are present and no source has a non-empty
        // value, and null when application properties are also absent.
        ret = userProperty;
        if (ret == null || ret.isEmpty()) {
            ret = systemProperty;
            if (ret == null || ret.isEmpty()) {
                ret = appProperty;
            }
        }

        return ret;
    }

    public ConfigProperties getSystemProperties() {
        return systemProperties;
    }

    public ConfigProperties getUserProperties() {
        return userProperties;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSubtitle() {
        return appSubtitle;
    }

    public void setAppSubtitle(String appSubtitle) {
        this.appSubtitle = appSubtitle;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Parsed anew on every call; nothing is cached.
     */
    public ProgramVersion getAppVersionNumber() {
        return ProgramVersion.valueOf(appVersion);
    }

    public String getAppManufacturer() {
        return appManufacturer;
    }

    public String getAppAuthor() {
        return appAuthor;
    }

    public String getAppAuthorEmail() {
        return appAuthorEmail;
    }

    public String getAppWebsite() {
        return appWebsite;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public Path getLocalStorageFolder() {
        return localStorageFolder;
    }

    public Path getUserDownloadFolder() {
        return userDownloadFolder;
    }

    public Path getLogFile() {
        return logFile;
    }

    public Path getTempUpdateFile() {
        return tempUpdateFile;
    }

    public String getMainColor() {
        return mainColor;
    }

    public String getMainWindowMinWidth() {
        return mainWindowMinWidth;
    }

    public String getMainWindowMinHeight() {
        return mainWindowMinHeight;
    }

    public Boolean getShowTermsOfUseWindow() {
        return showTermsOfUseWindow;
    }

    public String getTermsOfUseWindowMinWidth() {
        return termsOfUseWindowMinWidth;
    }

    public String getTermsOfUseWindowMinHeight() {
        return termsOfUseWindowMinHeight;
    }

    public String getLogoHeight() {
        return logoHeight;
    }

    public Boolean getPresetsFeature() {
        return presetsFeature;
    }

    public Boolean getUseSystemProxySettings() {
        return useSystemProxySettings;
    }

    public Boolean getUseIndividualProxySettings() {
        return useIndividualProxySettings;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public String getHttpsProxyHost() {
        return httpsProxyHost;
    }

    public String getHttpsProxyPort() {
        return httpsProxyPort;
    }

    public String getThirdPartyLibs() {
        return thirdPartyLibs;
    }

    public void setThirdPartyLibs(String thirdPartyLibs) {
        this.thirdPartyLibs = thirdPartyLibs;
    }

    public String getTermsOfUseText() {
        return termsOfUseText;
    }

    public void setTermsOfUseText(String termsOfUseText) {
        this.termsOfUseText = termsOfUseText;
    }
}
