// Stands in for the RSNA CTP class org.rsna.ctp.stdstages.anonymizer.dicom.DAScript: reads a DICOM
// anonymizer script (XML, the format of the public CTP DICOM anonymizer documentation) and hands it to
// DICOMAnonymizer as Properties. Written from the project's caller (diana.dicom.anonymizer.Anonymizer).
// Script elements read: <p t="NAME">value</p> (parameter), <e en="T" t="ggggeeee" n="Keyword">action</e>
// (element rule) and <r en="T" t="privategroups|curves|overlays"/> (global removal); disabled entries
// (en="F") are left out.
package org.rsna.ctp.stdstages.anonymizer.dicom;

import java.io.File;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DAScript {

    /** Key prefix of a parameter, followed by its name. */
    static final String PARAM = "param.";
    /** Key prefix of an element rule, followed by the tag as ggggeeee. */
    static final String SET = "set.";
    /** Key prefix of a global removal, followed by its type. */
    static final String REMOVE = "remove.";

    private final Properties properties = new Properties();

    private DAScript(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element el = (Element) node;
            String t = el.getAttribute("t").trim();
            boolean enabled = !"F".equalsIgnoreCase(el.getAttribute("en").trim());
            switch (el.getTagName()) {
                case "p":
                    properties.setProperty(PARAM + t, el.getTextContent().trim());
                    break;
                case "e":
                    if (enabled) {
                        properties.setProperty(SET + t.toUpperCase(), el.getTextContent().trim());
                    }
                    break;
                case "r":
                    if (enabled) {
                        properties.setProperty(REMOVE + t, "T");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown script element <" + el.getTagName() + "> in " + file);
            }
        }
    }

    /**
     * Reads a script file.
     * @param file the script file
     * @return the script
     * @throws Exception if the file cannot be read or parsed
     */
    public static DAScript getInstance(File file) throws Exception {
        return new DAScript(file);
    }

    /** The script as Properties (a copy). */
    public Properties toProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
