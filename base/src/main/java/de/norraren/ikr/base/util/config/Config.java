/*
 * Builds an application's configuration from a bundled Properties object. When a per-user hidden
 * folder in the home directory exists, it also sets up file logging, loads a system-wide and a
 * per-user ConfigProperties file, clears a stale update file, resolves proxy settings and may
 * change the default locale. Fixed app values are read once from the bundled properties. Proxy
 * values go through loadPropertyHierarchically, where the user file overrides the system file and
 * the system file overrides the bundled properties. The init steps share the instance fields and
 * depend on the constructor's order.
 */
package de.norraren.ikr.base.util.config;

import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.base.util.ProgramVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Config {

    private static final Logger LOG = Logger.getLogger(Config.class.getName());
    
    /**
     * Lowest-priority layer of the hierarchical lookup; it also supplies supportedLocales and
     * defaultLocale to initLocale.
     */
    protected Properties appProperties;
    /**
     * Stays null when no system.properties sits beside the Java installation;
     * loadPropertyHierarchically then treats this layer as empty.
     */
    protected ConfigProperties systemProperties;
    protected ConfigProperties userProperties;

    protected final String appName;
    protected final String appVersion;
    protected final String appManufacturer;
    protected final String appAuthor;
    protected final String appAuthorEmail;
    protected final String appWebsite;

    /**
     * Both files are set only when the local storage folder exists; otherwise their getters return
     * null.
     */
    protected File logFile = null;
    protected File tempUpdateFile = null;
    
    protected final String mainColor;
    protected final String mainWindowMinWidth;
    protected final String mainWindowMinHeight;
    protected final Boolean showTermsOfUseWindow;
    protected final String termsOfUseWindowMinWidth;
    protected final String termsOfUseWindowMinHeight;
    protected final String logoHeight;
    protected final Boolean presetsFeature;
    
    protected final String updateUrl;

    protected File userDownloadFolder = null;
    protected File localStorageFolder = null;

    /**
     * Filled only by initProxySettings, so these stay null when the constructor skips
     * initialization.
     */
    protected Boolean useSystemProxySettings;
    protected Boolean useIndividualProxySettings;
    protected String httpProxyHost = null;
    protected String httpProxyPort = null;
    protected String httpsProxyHost = null;
    protected String httpsProxyPort = null;
    
    public Config(Properties appProperties)
    {
        this.appProperties = appProperties;
        
        // Missing keys become empty strings, so these fields and their getters never return null.
        appName = appProperties.getProperty("appName", "");
        appVersion = appProperties.getProperty("appVersion", "");
        appManufacturer = appProperties.getProperty("appManufacturer", "");
        appAuthor = appProperties.getProperty("appAuthor", "");
        appAuthorEmail = appProperties.getProperty("appAuthorEmail", "");
        appWebsite = appProperties.getProperty("appWebsite", "");

        this.mainColor = appProperties.getProperty("mainColor", "");
        this.mainWindowMinWidth = appProperties.getProperty("mainWindowMinWidth", "");
        this.mainWindowMinHeight = appProperties.getProperty("mainWindowMinHeight", "");
        // Only a case-insensitive "true" enables the flag; a missing key, "yes" or "1" all give
        // false.
        this.showTermsOfUseWindow = appProperties.getProperty("showTermsOfUseWindow", "").equalsIgnoreCase("true");
        this.termsOfUseWindowMinWidth = appProperties.getProperty("termsOfUseWindowMinWidth", "");
        this.termsOfUseWindowMinHeight = appProperties.getProperty("termsOfUseWindowMinHeight", "");
        this.logoHeight = appProperties.getProperty("logoHeight", "");
        this.presetsFeature = appProperties.getProperty("presetsFeature", "").equalsIgnoreCase("true");
        
        this.updateUrl = appProperties.getProperty("updateUrl", "");
        
        // Built from user.home without checking that the folder exists; with user.home unset the
        // path is just the separator followed by "Downloads".
        userDownloadFolder = new File(System.getProperty("user.home", "") + File.separator + "Downloads");
        
        // Must run before the exists() check below, which reads the folder this call sets.
        initLocalStorage(appName);
        
        if (localStorageFolder.exists()) {

            // Logging is attached first so the INFO messages of the following steps also reach the
            // log file.
            initDefaultFileLogging();

            // System and user properties must be loaded before initProxySettings, because the
            // hierarchical lookup reads them.
            initSystemProperties();
            initUserProperties();
            initTempUpdateFile();
            
            initProxySettings();
            
            initLocale();            
        }
    }
    

    /**
     * Targets a hidden folder named "." plus the app name inside the home directory, e.g.
     * ".MyApp"; if the home folder doesn't exist the field is left unchanged.
     */
    protected void initLocalStorage(String appName) {
        File homefolder = new File(System.getProperty("user.home"));
        if (homefolder.exists()) {
            this.localStorageFolder = FileSystemHelper.initDirectory(homefolder.getAbsolutePath() + File.separator + "." + appName);
        }
    }

    /**
     * Attaches a FileHandler for log.txt in the storage folder to the root logger, so records from
     * every logger are written there. A failure to open it is logged and the application continues
     * without a file log.
     */
    private void initDefaultFileLogging() {
        logFile = new File(localStorageFolder.getAbsolutePath() + File.separator + "log.txt");

        if (logFile != null) {
            FileHandler fh = null;
            try {
                fh = new FileHandler(logFile.getPath());
            } catch (IOException | SecurityException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            if (fh != null) {
                fh.setFormatter(new SimpleFormatter());
                Logger.getLogger("").addHandler(fh);
            }
        }
    }

    private void initSystemProperties() {
        // try loading system.properties from parent of java folder
        File javaHome = new File(System.getProperty("java.home", "unknown"));
        // With java.home unset, the relative File "unknown" has no parent, so the path begins with
        // the text "null".
        File propertiesFile = new File(javaHome.getParent() + File.separator + "system.properties");
        if (propertiesFile.exists()) {
            LOG.log(Level.INFO, "Initializing system config from {0}", propertiesFile.getAbsolutePath());
            this.systemProperties = new ConfigProperties(propertiesFile);
        } else {
            LOG.log(Level.INFO, "Skipping system config initializing. File not found at {0}", propertiesFile.getAbsolutePath());
        }
    }

    /**
     * Always creates the user ConfigProperties even when user.properties is missing, so
     * userProperties is non-null afterwards and a later save can create the file.
     */
    private void initUserProperties() {
        File propertiesFile = new File(localStorageFolder.getAbsolutePath() + File.separator + "user.properties");
        LOG.log(Level.INFO, "Initializing user config from {0}", propertiesFile.getAbsolutePath());
        this.userProperties = new ConfigProperties(propertiesFile);
    }

    private void initTempUpdateFile() {
        // Deletes any update.exe already in the storage folder but keeps the File, so callers can
        // place a new update at the same path.
        tempUpdateFile = new File(localStorageFolder.getAbsolutePath() + File.separator + "update.exe");
        if(tempUpdateFile.exists())
            tempUpdateFile.delete();
    }
    
    private void initProxySettings() {
        // Applies the same "true" rule as the constructor flags, but to the value resolved across
        // the property layers.
        this.useSystemProxySettings = loadPropertyHierarchically("useSystemProxySettings").equalsIgnoreCase("true");
        this.useIndividualProxySettings = loadPropertyHierarchically("useIndividualProxySettings").equalsIgnoreCase("true");
        this.httpProxyHost = loadPropertyHierarchically("httpProxyHost");
        this.httpProxyPort = loadPropertyHierarchically("httpProxyPort");
        this.httpsProxyHost = loadPropertyHierarchically("httpsProxyHost");
        this.httpsProxyPort = loadPropertyHierarchically("httpsProxyPort");
    }
    
    /**
     * Switches the JVM default locale to defaultLocale when the current default's language is not
     * in the comma-separated supportedLocales list; without that list nothing changes.
     */
    private void initLocale() {
        String supportedLocalesString = appProperties.getProperty("supportedLocales");
        if (supportedLocalesString == null) {
            return;
        }
        ArrayList<String> supportedLocales = new ArrayList<String>();
        
        // Entries are not trimmed, so "de, en" yields " en", which never matches a language code.
        Collections.addAll(supportedLocales,supportedLocalesString.split(","));
        
        Locale defaultLocale = Locale.getDefault();
        
        // Compares only the language part: with "de,en" and a default of fr_FR, "fr" is absent, so
        // defaultLocale is applied; a default of en_US is kept.
        if(!supportedLocales.contains(defaultLocale.getLanguage())){
            
            Locale newLocale = Locale.forLanguageTag(appProperties.getProperty("defaultLocale"));
            Locale.setDefault(newLocale);
        }
    }

    /**
     * Returns the first non-empty value from the user, system and bundled layers in that order,
     * treating a null layer as empty. Example: user "", system "8080", bundled "3128" gives
     * "8080". The result is "" when every layer lacks the key. It is null only if the bundled
     * properties are null and no other layer has a value.
     */
    protected String loadPropertyHierarchically(String name) {
        String appProperty = null;
        String systemProperty = null;
        String userProperty = null;
        String ret = null;
        if (appProperties != null) {
            appProperty = appProperties.getProperty(name, "");
        }
        if (systemProperties != null) {
            systemProperty = systemProperties.getProperty(name, "");
        }
        if (userProperties != null) {
            userProperty = userProperties.getProperty(name, "");
        }
        
        ret = userProperty;
        if(ret == null || ret.isEmpty()) {
            ret = systemProperty;
            if(ret == null || ret.isEmpty())
                ret = appProperty;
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

    public String getAppVersion() {
        return appVersion;
    }
    
    /**
     * Calls ProgramVersion.valueOf on appVersion each time; nothing is cached.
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
    
    public String getUpdateUrl(){
        return updateUrl;
    }
    
    public File getLocalStorageFolder() {
        return localStorageFolder;
    }

    public File getUserDownloadFolder() {
        return userDownloadFolder;
    }

    public File getLogFile() {
        return logFile;
    }

    public File getTempUpdateFile() {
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
    
    /**
     * Null when the constructor skipped initProxySettings because the storage folder was missing.
     */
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
        return httpsProxyHost ;
    }

    public String getHttpsProxyPort() {
        return httpsProxyPort;
    }
}
