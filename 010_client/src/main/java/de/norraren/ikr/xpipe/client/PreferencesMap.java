/*
 * Parses an XML preferences document once, when the object is built, and then serves as a flat
 * string map that is filled from one named configuration element at a time. Callers list the names
 * available for a tag with getLoadableConfigs, and loadConfig then copies the children of the
 * matching element into the map as node-name to text pairs. Before copying, loadConfig blanks the
 * known keys for destination or convert-option tags, so those keys read as empty rather than
 * keeping values from an earlier load. The newline-splitting helpers parse multi-line values
 * already in the map, so loadConfig must run first. The parsed Document is the only state besides
 * the map entries, and it is never changed after parsing.
 */
package de.norraren.ikr.xpipe.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PreferencesMap extends HashMap<String, String>
{

  /*
   * Constants for conveniently accessing HashMap values
   */

  public static final String SOURCE = "source";
  public static final String DESTINATION = "destination";

  public static final String CONVERTOPTION = "convertoption";
  public static final String KEEPORIGINAL = "keeporiginal";
  public static final String PIXELDECOMPRESSION = "pixeldecompression";
  public static final String PHOTOMETRICINTERPRETATIONFIX = "photometricinterpretationfix";

  public static final String IMPORTINGINSTITUTION = "importinginstitution";
  public static final String IMPORTINGSTATION = "importingstation";

  /*
  * Anonymization tags
  */
  public static final String PATIENTID = "patientid";
  public static final String PATIENTNAME = "patientname";
  public static final String PATIENTADDRESS = "patientaddress";
  public static final String ACCESSIONNR = "accessionnumber";
  public static final String PATIENTBIRTHDATE = "patientbirthdate";
  public static final String STUDYINSTANCEUID = "studyinstanceuid";
  public static final String SOPINSTANCEUID = "sopinstanceuid";
  public static final String SERIESINSTANCEUID = "seriesinstanceuid";
  public static final String STUDYDATE = "studydate";
  public static final String STUDYTIME = "studytime";
  public static final String SERIESDATE = "seriesdate";
  public static final String SERIESTIME = "seriestime";
  public static final String ACQUISITIONDATE = "acquisitiondate";
  public static final String ACQUISITIONTIME = "acquisitiontime";
  public static final String CONTENTDATE = "contentdate";
  public static final String CONTENTTIME = "contenttime";
  public static final String MANUFACTURER = "manufacturer";

  public static final String INSTITUTIONNAME = "institutionname";
  public static final String INSTITUTIONADDRESS = "institutionaddress";
  public static final String REFERRINGPHYSICIANNAME = "referringphysicianname";
  public static final String STATIONNAME = "stationname";
  public static final String OPERATORSNAME = "operatorsname";
  public static final String MANUFACTURERMODELNAME = "manufacturermodelname";

  public static final String MODALITY = "modality";
  public static final String MODALITIESINSTUDY = "modalitiesinstudy";

  public static final String UNITSELECTIONFILE = "unitselectionfile";
  public static final String PATIENTIDSFILE = "patientidsfile";
  public static final String TAGEXTRACTFILE = "tagextractfile";

  public static final String REMOVEPRIVATETAGS = "removeprivatetags";

  public static final String WRITECONTRIBEQUIPMENT = "writecontribequipment";
  public static final String WRITEORIGINALATTRIBUTES = "writeoriginalattributes";

  public static final String IP = "ip";
  public static final String PORT = "port";
  public static final String AETITLE = "aetitle";
  public static final String CALLINGAETITLE = "callingaetitle";
  public static final String TYPE = "type";
  public static final String URL = "url";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  public static final String ZIP = "zip";
  public static final String SUPPORTEDSOPCLASSES = "supportedsopclasses";
  public static final String SUPPORTEDTRANSFERSYNTAXES = "supportedtransfersyntaxes";
  public static final String EMAILRECEIVER = "emailreceiver";
  public static final String EMAILRECEIVER2 = "emailreceiver2";
  public static final String ALLOWEDDOMAINS = "alloweddomains";

  /**
   * Parsed tree that every lookup reads; only the map entries change between loads.
   */
  private final Document document;

  public PreferencesMap(File xmlFile) throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // Entity references are kept as reference nodes in the tree instead of being replaced by their
    // content.
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    document = builder.parse(xmlFile);
  }

  /**
   * Same parser setup as the File constructor, but reading from a stream such as a bundled
   * classpath resource.
   */
  public PreferencesMap(InputStream xmlFile) throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    document = builder.parse(xmlFile);
  }

  /**
   * Returns true if at least one element with tag nodeType has a descendant, at any depth, named
   * element. The inner loop only sets the flag, so any match is enough. For example,
   * <destination><port/></destination> queried with ("destination", "port") gives true. If no
   * nodeType elements exist, the result is false.
   */
  public Boolean isElementInAnyConfig(String nodeType, String element)
  {
    Boolean ret = false;

    NodeList nodes = document.getElementsByTagName(nodeType);

    for (int i = 0; i < nodes.getLength(); ++i)
    {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element) nodes.item(i);
        NodeList childNodes = e.getElementsByTagName(element);
        for (int j = 0; j < childNodes.getLength(); ++j)
        {
          ret = true;
        }
      }
    }

    return ret;
  }

  /**
   * Collects the name attribute of each element with this tag, in document order, keeping
   * duplicates. An element without a name attribute contributes an empty string, because DOM
   * getAttribute returns "" for absent attributes.
   */
  public ArrayList<String> getLoadableConfigs(String nodeType)
  {
    ArrayList<String> list = new ArrayList<>();
    NodeList firstLevelNodes = document.getElementsByTagName(nodeType);
    Element element;
    for (int i = 0; i < firstLevelNodes.getLength(); ++i)
    {
      element = (Element) firstLevelNodes.item(i);
      list.add(element.getAttribute("name"));
    }

    return list;
  }

  /**
   * Fills the map from every element of this tag whose name attribute equals nodeName. If several
   * elements match, later ones overwrite earlier keys. If none match, only the reset values
   * remain.
   */
  public void loadConfig(String nodeType, String nodeName)
  {
    // Blank the listed keys first, so a key missing from the chosen config reads as "" instead of
    // keeping the previous config's value.
    resetVars(nodeType);

    NodeList nodes = document.getElementsByTagName(nodeType);
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Element node = (Element) nodes.item(i);
      if (node.getAttribute("name").equals(nodeName))
      {
        NodeList secondLevelNodes = node.getChildNodes();
        for (int j = 0; j < secondLevelNodes.getLength(); ++j)
        {
          // Each child node is stored, including whitespace and comment nodes, which land under
          // keys such as "#text". getTextContent joins all descendant text, so <port>104</port>
          // becomes "port" -> "104".
          Node secondLevelNode = secondLevelNodes.item(j);
          put(secondLevelNode.getNodeName(), secondLevelNode.getTextContent());
        }
      }
    }
  }

  /**
   * Sets the destination or the convert option values of the HashMap to an empty string.
   *
   * @param nodeType Determines if destination (server) vars should be reset or option vars
   */
  private void resetVars(String nodeType)
  {
    // Uses substring matching, so any tag containing "destination" qualifies. The destination
    // branch is checked first, so a tag containing both words resets only destination keys. Tags
    // matching neither branch reset nothing.
    if (nodeType.contains(DESTINATION))
    {
      put(IP, "");
      put(PORT, "");
      put(AETITLE, "");
      put(CALLINGAETITLE, "");
      put(TYPE, "");
      put(URL, "");
      put(USERNAME, "");
      put(PASSWORD, "");
      put(ZIP, "");
      put(SUPPORTEDSOPCLASSES, "");
      put(SUPPORTEDTRANSFERSYNTAXES, "");
      put(EMAILRECEIVER, "");
      put(EMAILRECEIVER2, "");
      put(ALLOWEDDOMAINS, "");
    }
    else if (nodeType.contains(CONVERTOPTION))
    {
      // Convert-option keys; keys in neither list, such as SOURCE, are never blanked.
      put(KEEPORIGINAL, "");
      put(PIXELDECOMPRESSION, "");
      put(PHOTOMETRICINTERPRETATIONFIX, "");
      put(IMPORTINGINSTITUTION, "");
      put(IMPORTINGSTATION, "");
      put(PATIENTID, "");
      put(PATIENTNAME, "");
      put(PATIENTADDRESS, "");
      put(ACCESSIONNR, "");
      put(PATIENTBIRTHDATE, "");
      put(STUDYINSTANCEUID, "");
      put(SOPINSTANCEUID, "");
      put(SERIESINSTANCEUID, "");
      put(STUDYDATE, "");
      put(STUDYTIME, "");
      put(SERIESDATE, "");
      put(SERIESTIME, "");
      put(ACQUISITIONDATE, "");
      put(ACQUISITIONTIME, "");
      put(CONTENTDATE, "");
      put(CONTENTTIME, "");
      put(MANUFACTURER, "");
      put(INSTITUTIONNAME, "");
      put(INSTITUTIONADDRESS, "");
      put(REFERRINGPHYSICIANNAME, "");
      put(STATIONNAME, "");
      put(OPERATORSNAME, "");
      put(MANUFACTURERMODELNAME, "");
      put(MODALITY, "");
      put(MODALITIESINSTUDY, "");
      put(UNITSELECTIONFILE, "");
      put(PATIENTIDSFILE, "");
      put(TAGEXTRACTFILE, "");
      put(REMOVEPRIVATETAGS, "");
      put(WRITECONTRIBEQUIPMENT, "");
      put(WRITEORIGINALATTRIBUTES, "");
    }
  }

  /**
   * Requires the key to be present in the map. The value is split on "\n" and every space
   * character is removed from each line; tabs and carriage returns stay. Lines left empty are
   * dropped, so "a b\n\n c" gives ["ab", "c"].
   */
  public ArrayList<String> getNewlineSplittedItemsList(String nodeType)
  {
    ArrayList<String> result = new ArrayList<>();

    String raw = get(nodeType);
    String[] parts = raw.split("\n");
    for (String part : parts)
    {
      String clean = part.replace(" ", "");
      if (!clean.isEmpty())
      {
        result.add(clean);
      }
    }

    return result;
  }

  /**
   * Each line must split on ";" into exactly two parts, so "a;b;c" and "a" are skipped. Because
   * String.split drops trailing empty parts, "a;" is skipped too. Both sides are trimmed and must
   * be non-empty. The TreeMap sorts by key, and a repeated key keeps the last line's value. For
   * example, " 1.2 ; CT \nx" gives {"1.2"="CT"}.
   */
  public TreeMap<String, String> getNewLineSplittedItemsMap(String nodeType)
  {
    TreeMap<String, String> result = new TreeMap<>();
    String raw = get(nodeType);
    String[] parts = raw.split("\n");
    for (String part : parts)
    {
      String[] parts2 = part.split(";");
      if (parts2.length == 2)
      {
        String key = parts2[0].trim();
        String value = parts2[1].trim();
        if (!key.isEmpty()
          && !value.isEmpty()
          && key.length() > 0
          && value.length() > 0)
        {
          result.put(key, value);
        }
      }
    }

    return result;
  }
}
