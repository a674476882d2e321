/*
 * Checks the precedence of proxy settings in Config: the user file in local storage wins over the
 * system file, which wins over the app properties, and an empty value falls through to the next
 * source. TestConfig points local storage at a folder set by the test. java.home is redirected
 * during construction so that system.properties is looked up in the temporary folder, and it is
 * restored afterwards. Root logger handlers added during construction are removed and closed, so
 * they do not stay attached for later tests.
 */
package de.norraren.ikr.base.util.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxy settings come from the user's file (local storage), then the system file beside the Java
 * runtime, then the app properties; an empty value counts as unset.
 */
class ConfigTest {

    @TempDir
    File dir;

    /** Local storage folder as DIANAConfig chooses its own by overriding initLocalStorage. */
    private static File storage;

    /**
     * Config with local storage taken from the static storage field, which each test sets before
     * constructing it.
     */
    private static class TestConfig extends Config {
        TestConfig(Properties appProperties) {
            super(appProperties);
        }

        @Override
        protected void initLocalStorage(String appName) {
            localStorageFolder = storage;
        }
    }

    @Test
    void userOverridesSystemOverridesApp() throws IOException {
        // Each test creates the folder inside its own temporary dir, so mkdir succeeds every time.
        storage = new File(dir, ".TestApp");
        assertTrue(storage.mkdir());
        // httpsProxyHost is empty here and so must be taken from the system file.
        Files.writeString(new File(storage, "user.properties").toPath(),
                "useIndividualProxySettings=true\nhttpProxyHost=user-proxy\nhttpsProxyHost=\n");
        // useSystemProxySettings is empty here and so must fall through to the app value true.
        Files.writeString(new File(dir, "system.properties").toPath(),
                "httpProxyHost=system-proxy\nhttpsProxyHost=system-proxy\nuseSystemProxySettings=\n");

        Properties app = new Properties();
        app.setProperty("appName", "TestApp");
        // Uses the current default language, so building the config does not switch the locale.
        app.setProperty("supportedLocales", Locale.getDefault().getLanguage());
        app.setProperty("httpProxyHost", "app-proxy");
        app.setProperty("httpsProxyHost", "app-proxy");
        app.setProperty("httpProxyPort", "3128");
        app.setProperty("useSystemProxySettings", "true");
        app.setProperty("useIndividualProxySettings", "false");

        // The system file is looked up beside the Java runtime folder.
        String javaHome = System.getProperty("java.home");
        List<Handler> handlersBefore = Arrays.asList(Logger.getLogger("").getHandlers());
        Config config;
        try {
            // dir/jre need not exist; the system file is looked for beside it, at
            // dir/system.properties.
            System.setProperty("java.home", new File(dir, "jre").getPath());
            config = new TestConfig(app);
        } finally {
            System.setProperty("java.home", javaHome);
            // Closes and removes only handlers that were not there before, leaving the test
            // runner's own handlers in place.
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                if (!handlersBefore.contains(handler)) {
                    Logger.getLogger("").removeHandler(handler);
                    handler.close();
                }
            }
        }

        // Set in all three sources; the user value wins.
        assertEquals("user-proxy", config.getHttpProxyHost());
        assertEquals("system-proxy", config.getHttpsProxyHost());
        // Given only by the app properties, so 3128 comes through both files.
        assertEquals("3128", config.getHttpProxyPort());
        // The user's true overrides the app's false.
        assertTrue(config.getUseIndividualProxySettings());
        assertTrue(config.getUseSystemProxySettings());
        // Set nowhere, so the getter yields the empty string.
        assertEquals("", config.getHttpsProxyPort());
    }

    /**
     * App properties without supportedLocales: the config is built and the default locale stays.
     */
    @Test
    void missingSupportedLocalesKeepsDefaultLocale() {
        // A new temporary dir per test, so this folder is new as well.
        storage = new File(dir, ".TestApp");
        assertTrue(storage.mkdir());
        Properties app = new Properties();
        app.setProperty("appName", "TestApp");
        Locale locale = Locale.getDefault();
        List<Handler> handlersBefore = Arrays.asList(Logger.getLogger("").getHandlers());
        try {
            // Constructed only to show that building succeeds without supportedLocales; the
            // instance is not used.
            new TestConfig(app);
        } finally {
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                if (!handlersBefore.contains(handler)) {
                    Logger.getLogger("").removeHandler(handler);
                    handler.close();
                }
            }
        }
        // The default locale must be the same object value as before construction.
        assertEquals(locale, Locale.getDefault());
    }

}
