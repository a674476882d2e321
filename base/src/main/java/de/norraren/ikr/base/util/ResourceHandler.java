package de.norraren.ikr.base.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads resources from the classpath of the running program. Resource names are absolute
 * ("/config/config.properties") and are looked up through the context class loader, so a library
 * class can read the resources of the program that uses it.
 */
public class ResourceHandler {

    private static final Logger LOG = Logger.getLogger(ResourceHandler.class.getName());

    /**
     * The program cannot run without its properties, so a missing or unreadable resource throws an
     * UncheckedIOException.
     */
    public static Properties loadProperties(String resource) {
        try (InputStream in = open(resource)) {
            if (in == null) {
                throw new FileNotFoundException("resource not found: " + resource);
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException ex) {
            throw new UncheckedIOException("failed to load properties " + resource, ex);
        }
    }

    /**
     * Reads a UTF-8 text resource. A missing or unreadable resource is logged and gives "".
     */
    public static String loadTxt(String resource) {
        try (InputStream in = open(resource)) {
            if (in == null) {
                LOG.log(Level.WARNING, "resource not found: {0}", resource);
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "failed to read resource " + resource, ex);
            return "";
        }
    }

    /**
     * Copies a resource into the target file, replacing it. A failure is logged; the caller sees
     * it by the target file not existing.
     */
    public static void copyResourceToFile(String resource, File target) {
        try (InputStream in = open(resource)) {
            if (in == null) {
                LOG.log(Level.WARNING, "resource not found: {0}", resource);
                target.delete();
                return;
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "failed to copy resource " + resource + " to " + target, ex);
            target.delete();
        }
    }

    private static InputStream open(String resource) {
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(name) : null;
        return in != null ? in : ResourceHandler.class.getClassLoader().getResourceAsStream(name);
    }

}
