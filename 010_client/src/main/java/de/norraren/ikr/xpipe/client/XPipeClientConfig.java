/*
 * Extends Config with working directories, a retry count and the parsed preferences, all resolved
 * once in the constructor. Each path is looked up first in user properties, then in app
 * properties, then in a fallback. Nothing is resolved unless the local storage folder exists; in
 * that case the directories stay null, blockRetries is 0 and preferencesMap is null, which
 * XPipeClient treats as fatal. The import directory is the only setting written back and saved to
 * user properties. getCsvHashMap and getTagExtractFile build files inside the resolved config and
 * output directories.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.util.ResourceHandler;
import de.norraren.ikr.base.util.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Convenience class to easily access xPipe client configuration.
 */
public class XPipeClientConfig extends Config
{

  private static final Logger LOG = Logger.getLogger(XPipeClientConfig.class.getName());

  protected File configDirectory;
  protected File tempDirectory;
  protected File importDirectory;
  protected File outputDirectory;
  protected File failedDirectory;
  protected int blockRetries;
  /**
   * Stays null when parsing failed or local storage was missing.
   */
  protected PreferencesMap preferencesMap;

  public XPipeClientConfig(Properties configProperties)
  {
    super(configProperties);
    // When local storage is missing, the fields keep their defaults: null directories, zero
    // retries and no preferences.
    if (localStorageFolder.exists())
    {
      // configDirectory must be resolved before initPreferencesMap, which builds its file path
      // from it. failedDirectory has a null fallback, so it stays null unless a property names an
      // existing path.
      configDirectory = initPath("configPath", localStorageFolder);
      tempDirectory = initPath("tempPath", localStorageFolder);
      outputDirectory = initPath("outputPath", localStorageFolder);
      failedDirectory = initPath("failedPath", null);

      blockRetries = initRetries("blockRetries");

      initImportDirectory();
      initPreferencesMap();
    }
  }

  /**
   * Resolves a path in three steps: the user value if that path exists, then the app value if that
   * path exists, then the fallback. A missing or empty user value is recorded as "" in user
   * properties but not saved here. For example, user tempPath "/none" with no app value yields
   * localStorageFolder.
   */
  private File initPath(String propertyName, File fallbackDirectory)
  {
    File directory = null;
    String pathString = userProperties.getProperty(propertyName);
    if (pathString == null || pathString.isEmpty())
    {
      userProperties.setProperty(propertyName, "");
    }
    else
    {
      File path = new File(pathString);
      if (path.exists())
      {
        directory = path;
      }
    }
    if (directory == null)
    {
      pathString = appProperties.getProperty(propertyName);
      if (pathString != null && !pathString.isEmpty())
      {
        File path = new File(pathString);
        if (path.exists())
        {
          directory = path;
        }
      }
    }
    if (directory == null)
    {
      directory = fallbackDirectory;
    }
    return directory;
  }

  /**
   * Takes the user value if non-empty, otherwise the app value, otherwise 0. A non-numeric value
   * throws NumberFormatException out of the constructor.
   */
  private int initRetries(String propertyName)
  {
    int retries;
    String retriesString = userProperties.getProperty(propertyName);
    if (retriesString == null || retriesString.isEmpty())
    {
      retriesString = appProperties.getProperty(propertyName);
      if (retriesString == null || retriesString.isEmpty())
      {
        retries = 0;
      }
      else
      {
        retries = Integer.valueOf(retriesString);
      }
    }
    else
    {
      retries = Integer.valueOf(retriesString);
    }
    return retries;
  }

  /**
   * Reads user properties only and, unlike initPath, does not check that the path exists; when
   * unset, importDirectory stays null.
   */
  private void initImportDirectory()
  {
    String importDirectoryString = userProperties.getProperty("importDirectory");
    if (importDirectoryString != null && !importDirectoryString.isEmpty())
    {
      importDirectory = new File(importDirectoryString);
    }
  }

  /**
   * Only the exact app value "true" selects filesystem mode, which needs a non-null
   * configDirectory. On first use the bundled preferences.xml is copied out, so later edits to the
   * file persist. Otherwise the bundled resource is parsed on every start. Parse failures are
   * logged and leave preferencesMap null.
   */
  private void initPreferencesMap()
  {
    if ("true".equals(appProperties.getProperty("loadDicomConfigFromFilesystem")))
    {
      File preferencesFile = new File(configDirectory.getAbsolutePath() + File.separator
                                      + "preferences.xml");
      if (!preferencesFile.exists())
      {
        ResourceHandler.copyResourceToFile("/config/preferences.xml", preferencesFile);
      }
      try
      {
        preferencesMap = new PreferencesMap(preferencesFile);
      }
      catch (ParserConfigurationException | SAXException | IOException ex)
      {
        LOG.log(Level.SEVERE, null, ex);
      }
    }
    else
    {
      InputStream preferencesFile = this.getClass().getResourceAsStream("/config/preferences.xml");
      try
      {
        preferencesMap = new PreferencesMap(preferencesFile);
      }
      catch (ParserConfigurationException | SAXException | IOException ex)
      {
        LOG.log(Level.SEVERE, null, ex);
      }
    }
  }

  public File getConfigDirectory()
  {
    return configDirectory;
  }

  public File getTempDirectory()
  {
    return tempDirectory;
  }

  public File getOutputDirectory()
  {
    return outputDirectory;
  }

  public File getFailedDirectory()
  {
    return failedDirectory;
  }

  public int getBlockRetries()
  {
    return blockRetries;
  }

  public File getImportDirectory()
  {
    return importDirectory;
  }

  /**
   * The change is saved immediately; passing null removes the key, so the next start resolves no
   * import directory.
   */
  public void setImportDirectory(File importDirectory)
  {
    this.importDirectory = importDirectory;
    if (importDirectory != null)
    {
      userProperties.setProperty("importDirectory", importDirectory.getAbsolutePath());
    }
    else
    {
      userProperties.remove("importDirectory");
    }
    userProperties.saveProperties();
  }

  public PreferencesMap getPreferencesMap()
  {
    return preferencesMap;
  }

  /**
   * Builds the path inside the output directory without creating the file; outputDirectory must be
   * non-null.
   */
  public File getTagExtractFile(String filename)
  {
    return new File(outputDirectory.getAbsolutePath() + File.separator + filename);
  }

  /**
   * Returns null for a null or empty name, or when loading throws IOException. The file is
   * resolved inside the config directory, parsed with ";" as separator and loaded before being
   * returned.
   */
  public CsvMap getCsvHashMap(String filename)
  {
    CsvMap map = null;
    if (filename != null && !filename.isEmpty())
    {
      try
      {
        File file = new File(configDirectory + File.separator + filename);
        map = new CsvMap(file, ";");
        map.loadHashMap();
      }
      catch (IOException ex)
      {
        LOG.log(Level.SEVERE, null, ex);
        map = null;
      }
    }
    return map;
  }
}
