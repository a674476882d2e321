package de.norraren.ikr.base.dicom.dcm4che.attributes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Utility class for the conversion of DICOM files to XML representation and vice versa.
 * 
 */
public class DicomXmlConverter {
    
    /**
     * Exception class for all critical errors during DICOM conversions.
     * 
     */
    public static class ConversionException extends Exception
    {
        /**
         * Constructs a new exception.
         * 
         */
        public ConversionException()
        {
        	super();
        }
        
        /**
         * Constructs a new exception with a detail message.
         * 
         * @param message detail message.
         */
        public ConversionException(String message)
        {
            super(message);
        }
        
        /**
         * Constructs a new exception with a detail message and a cause.
         * 
         * @param message detail message.
         * @param cause cause of the exception.
         */
        public ConversionException(String message, Throwable cause)
        {
            super(message, cause);
        }
        
        /**
         * Constructs a new exception with a cause.
         * 
         * @param cause cause of the exception.
         */
        public ConversionException(Throwable cause)
        {
            super(cause);
        }
    }

    /** Hard limit for the number of entries of any multi-value element. */
    private static final int MAX_ELEMENT_VALUE_COUNT = 10000;
    
    /** Hard limit for the number of characters of any string element. */
    private static final int MAX_ELEMENT_CHAR_COUNT = 500000;

    /** DICOM dictionary. */
    private static final ElementDictionary DICT = ElementDictionary.getStandardElementDictionary();
    
    /** Reference to the logging service. */
    private static final Logger LOG = Logger.getLogger(DicomXmlConverter.class.getName());

    /**
     * Converts DICOM attributes to XML.
     * 
     * @param attrs DICOM attributes.
     * @return XML document.
     * 
     * @throws ConversionException if the XML document cannot be created.
     */
    public static Document convToXml(Attributes attrs) throws ConversionException
    {
        // The document always has a single "DicomObject" root element. Any runtime failure while
        // building it is rethrown as a ConversionException.
        try
        {
            // create document builder
            Document xml = getDocumentBuilder().newDocument();

            // create DICOM header node
            Node root = xml.createElement("DicomObject");
            xml.appendChild(root);

            // add attributes to node
            addAttributesToNode(root, attrs);

            return xml;
        }
        catch (ParserConfigurationException | RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
    * Converts DICOM attributes to XML and writes the data to the given output stream.
    * 
    * @param attrs DICOM attributes.
    * @param os output stream to write the data to.
    * @throws ConversionException if the conversion fails or if it cannot write to the output stream.
    */
    public static void convToXml(Attributes attrs, OutputStream os) throws ConversionException
    {
        try
        {
            // A ConversionException from the inner call is not in the catch list, so it propagates
            // unwrapped rather than being wrapped twice.
            writeXml(convToXml(attrs), os);
        }
        catch (IOException | TransformerException | RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
     * Converts DICOM attributes to XML and writes the data to the given file.
     * 
     * @param attrs DICOM attributes.
     * @param file XML destination file.
     * 
     * @throws ConversionException if the conversion fails or if it cannot write to the file.
     */
    public static void convToXml(Attributes attrs, File file) throws ConversionException
    {
        // TRUNCATE_EXISTING stops a shorter result from leaving the tail of an older file behind.
        // If the conversion fails, the partly written file stays on disk.
        try (OutputStream os = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
        {
            convToXml(attrs, os);
        }
        catch (IOException | RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
     * Converts XML to DICOM attributes.
     * 
     * @param xml XML document.
     * @return the DICOM attributes.
     * 
     * @throws ConversionException if the conversion fails.
     */
    public static Attributes convToAttributes(Document xml) throws ConversionException
    {
        try
        {
            Attributes attrs = new Attributes();
            // The root element's name is not checked, so any root is accepted and its element
            // children are read as attributes.
            Node root = xml.getDocumentElement();
            readAttributesFromNode(root, attrs);
            return attrs;
        }
        catch (RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
     * Converts XML to DICOM attributes.
     * 
     * @param is input stream to read from.
     * @return the DICOM attributes.
     * 
     * @throws ConversionException if the conversion fails or if it cannot read from the input stream.
     */
    public static Attributes convToAttributes(InputStream is) throws ConversionException
    {
        try
        {
            // This builder rejects any DOCTYPE, so such a document fails here with a SAXException,
            // which is rethrown as a ConversionException.
            Document xml = getDocumentBuilder().parse(is);
            return convToAttributes(xml);
        }
        catch (IOException | ParserConfigurationException | SAXException | RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
     * Converts XML to DICOM attributes.
     * 
     * @param file source file to read from.
     * @return the DICOM attributes.
     * 
     * @throws ConversionException if the conversion fails or if it cannot read from the file.
     */
    public static Attributes convToAttributes(File file) throws ConversionException
    {
        try (InputStream is = Files.newInputStream(file.toPath(), StandardOpenOption.READ))
        {
            return convToAttributes(is);
        }
        catch (IOException | RuntimeException ex)
        {
            throw new ConversionException(ex);
        }
    }

    /**
     * Add the given DICOM attributes as child nodes to the given XML node.
     * 
     * @param parent XML node to which the DICOM attributes should be added.
     * @param attrs DICOM attributes to be converted.
     */
    private static void addAttributesToNode(Node parent, Attributes attrs)
    {
        for (int tag : attrs.tags())
        {
            // get DICOM attribute element name
            String elementName = DICT.keywordOf(tag);

            // For example, an unknown tag 0x00091001 becomes "HEX00091001". On reading back, that
            // name has no dictionary entry, so the tag comes only from the group and element
            // attributes written below.
            if (elementName == null || elementName.isEmpty())
            {
                // unknown tag - use hex representation of group and element
                elementName = tagToHexName(tag);
            }

            // get value representation
            VR vr = attrs.getVR(tag);

            if (vr == null) {
                // set UN if no value representation is available
                vr = VR.UN;
            }

            // create element node
            Node node = addElement(parent, elementName);

            // add DICOM attributes to element node
            addAttribute(node, "group", tagToHexGroup(tag));
            addAttribute(node, "element", tagToHexElement(tag));
            addAttribute(node, "vr", vr.toString());

            // get sequence item
            Sequence sequence = (vr == VR.SQ) ? attrs.getSequence(tag) : null;

            if (sequence != null)
            {
                // process all items
                for (int i = 0; i < sequence.size(); i++)
                {
                    // create an sub-node
                    Node itemNode = addElement(node, "Item");
                    addAttribute(itemNode, "number", Integer.toString(i + 1));

                    // add DICOM attributes to item node
                    addAttributesToNode(itemNode, sequence.get(i));
                }
            }
            else
            {
                String[] values = null;

                // The bytes are decoded with the platform default charset. The reader encodes UN
                // values with the same default charset, so both ends must use the same one for the
                // bytes to survive a round trip.
                if (VR.UN.equals(vr))
                {
                    try
                    {
                        // unknown VR - store as raw string
                        values = new String[] { new String(attrs.getBytes(tag)) };
                    }
                    catch (IOException | RuntimeException ex)
                    {
                        // can't handle this element
                        values = null;
                    }
                }
                else
                {
                    // handle all known VRs
                    values = attrs.getStrings(tag);
                }

                // valuecount is always written, even when the values are left out below. The
                // reader ignores it and counts only "value" children, so an element dropped for
                // its size reads back as an empty element.
                int valueCount = values != null ? values.length : 0;

                addAttribute(node, "valuecount", Integer.toString(valueCount));

                // elements with too many values/chars are not added
                if (values != null && valueCount <= MAX_ELEMENT_VALUE_COUNT)
                {
                    // The count covers the raw strings before cleaning, and null entries count as
                    // zero. Both limits are inclusive: 10000 values pass, 10001 do not.
                    int charCount = Stream.of(values)
                                          .mapToInt(value -> value != null ? value.length() : 0)
                                          .sum();

                    if (charCount <= MAX_ELEMENT_CHAR_COUNT)
                    {
                        for (int i = 0; i < valueCount; i++)
                        {
                            // create sub-node
                            Node valueNode = addElement(node, "value");
                            addAttribute(valueNode, "number", Integer.toString(i + 1));
                            // Characters not allowed in XML are dropped, so the stored text can be
                            // shorter than the DICOM value and will not round-trip exactly. An
                            // empty value (a null entry) is written as empty text.
                            addTextNode(valueNode, values[i] != null ? cleanXmlString(values[i]) : "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the DICOM attributes from the given XML node.
     * 
     * @param parent XML node from which the DICOM attributes should be read.
     * @param attrs DICOM attributes to be converted.
     * @throws ConversionException if the conversion fails.
     */
    private static void readAttributesFromNode(Node parent, Attributes attrs) throws ConversionException
    {
        // iterate over all child nodes of this parent node
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Whitespace text between elements and any comments are skipped here.
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                // ignore non-element nodes
                continue;
            }

            // get element node name
            String elementName = node.getNodeName();

            // dicom tag / value representation
            VR vr = null;
            // Returns -1 for a name that is not a dictionary keyword, for example the "HEX..."
            // names written for unknown tags.
            int tag = DICT.tagForKeyword(elementName);

            if (tag > -1)
            {
                // default vr from dictionary
                vr = DICT.vrOf(tag);
            }

            // we expect all children to be element nodes, so they will have additional attributes
            NamedNodeMap attributes = node.getAttributes();

            if (attributes != null)
            {
                // read vr
                Node vrNode = attributes.getNamedItem("vr");

                if (vrNode != null)
                {
                    // use explicit vr if it is specified
                    String explicitVRString = vrNode.getNodeValue();

                    if (explicitVRString != null)
                    {
                        // An explicit vr overrides the dictionary VR. An unknown VR name throws
                        // IllegalArgumentException, which makes the whole conversion fail instead
                        // of skipping the element.
                        vr = VR.valueOf(explicitVRString);
                    }
                }

                // read group and element
                Node groupNode = attributes.getNamedItem("group");
                Node elementNode = attributes.getNamedItem("element");

                // group and element must come together or not at all; a single one of them is
                // rejected.
                if (groupNode != null || elementNode != null)
                {
                    if (groupNode == null || elementNode == null)
                    {
                        throw new ConversionException("Did not specify both group and element for element " + elementName);
                    }

                    // convert group and element to strings
                    String groupString = groupNode.getNodeValue();
                    String elementString = elementNode.getNodeValue();

                    // convert group & element string values to DICOM tag
                    int explicitTag = hexGroupElementToTag(groupString, elementString);

                    // An unparsable group or element gives -1. With a known keyword this is
                    // reported as a mismatch; with an unknown keyword the tag stays -1 and the
                    // element is skipped with a warning.
                    if (tag < 0)
                    {
                        // use explicit tag when implicit lookup failed
                        tag = explicitTag;
                    }
                    else if (tag != explicitTag)
                    {
                        // post error on explicitly specified tag mismatch
                        throw new ConversionException("Dictionary tag <" + tag + "> does not match group and element in attributes <" + explicitTag + "> of element " + elementName);
                    }
                }
            }

            // skip unknown VR, tag, group length of even groups, length to end and item delimitation
            if (vr != null && tag > -1 && (tagToGroup(tag) % 2 != 0 || tagToElement(tag) != 0) && tag != 0x00080001 && tag != 0xFFFCFFFC)
            {
                // Items are read in document order; their "number" attribute is ignored. An SQ
                // element without Item children becomes an empty sequence.
                if (vr.equals(VR.SQ))
                {
                    // read sequence
                    Sequence sequence = attrs.newSequence(tag, 0);

                    if (node.hasChildNodes())
                    {
                        // iterate over all child nodes of this element node, we expect all children to be item nodes
                        for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
                        {
                            String childNodeName = childNode.getNodeName();

                            // Text nodes are named "#text", so the whitespace between items is
                            // skipped here.
                            if (childNodeName == null || !childNodeName.equals("Item"))
                            {
                                // ignore non-item nodes
                                continue;
                            }

                            // new create attributes
                            Attributes itemAttrs = new Attributes();

                            // read sub-attributes from this item node (recursive)
                            readAttributesFromNode(childNode, itemAttrs);

                            // add sub-attributes to this sequence
                            sequence.add(itemAttrs);
                        }
                    }
                }
                else
                {
                    // read element values
                    List<String> values = new ArrayList<>();

                    if (node.hasChildNodes())
                    {
                        // iterate over all child nodes of this element node, we expect all children to be value nodes
                        for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
                        {
                            String childNodeName = childNode.getNodeName();

                            if (childNodeName == null || !childNodeName.equals("value"))
                            {
                                // ignore non-value nodes
                                continue;
                            }

                            // get data element value fragment
                            String value = childNode.getTextContent();

                            if (value != null)
                            {
                                // add value to list
                                values.add(value);
                            }
                        }
                    }

                    // A value that cannot be stored does not abort the conversion. The element is
                    // logged and kept as an empty element instead.
                    try
                    {
                        // add known DICOM elements
                        if (values.isEmpty())
                        {
                            // Elements without value children, including those dropped by the size
                            // limits on writing, come back as zero-length elements.
                            attrs.setNull(tag, vr);
                        }
                        else if (VR.UN.equals(vr) && values.size() == 1)
                        {
                            // add value representation UN as raw bytes
                            attrs.setBytes(tag, vr, values.get(0).getBytes());
                        }
                        else if (vr.isStringType())
                        {
                            // add string representations
                            attrs.setString(tag, vr, values.toArray(new String[values.size()]));
                        }
                        else
                        {
                            // add numerical representations
                            switch (vr)
                            {
                                case AT:
                                    throw new RuntimeException("VR not implemented");
                                // A UN element with more than one value does not take the
                                // raw-bytes branch above. Its values are parsed as integers here.
                                case OB:
                                case UN:
                                case SS:
                                case OW:
                                case US:
                                case SL:
                                case OL:
                                case UL:
                                case SV:
                                case OV:
                                case UV:
                                    // integer representations
                                    attrs.setInt(tag, vr, toInt(values));
                                    break;
                                case FL:
                                case OF:
                                case FD:
                                case OD:
                                    // double representations
                                    attrs.setDouble(tag, vr, toDouble(values));
                                    break;
                                default:
                                    throw new RuntimeException("unknown VR");
                            }
                        }
                    }
                    catch (RuntimeException ex)
                    {
                        String tagName = DICT.keywordOf(tag);

                        if (tagName == null || tagName.isEmpty())
                        {
                            tagName = tagToHexName(tag);
                        }
                        else
                        {
                            // also show tag number
                            tagName += " (" + tagToHexName(tag) + ")";
                        }

                        LOG.log(Level.WARNING, "Failed to load DICOM attribute " + tagName + " with VR=" + vr + " and value count of " + values.size(), ex);

                        // if we failed to read the value, set it to null
                        attrs.setNull(tag, vr);
                    }
                }
            }
            else
            {
                // print error for all elements with missing VR or tag
                if (vr == null || tag < 0)
                {
                	LOG.log(Level.WARNING, "Ignoring DICOM attribute with element name {0} due to missing data.", elementName);
                }
            }
        }
    }

    /** @return new document builder instance. */
    private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Node names are compared literally, so a prefixed element name never matches a dictionary
        // keyword.
        dbf.setNamespaceAware(true);
        // reject document type declarations and external entities
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }

    /** Add a new element node to the given parent node. */
    private static Node addElement(Node parent, String name)
    {
        Document doc = parent.getOwnerDocument();
        Node node = doc.createElement(name);
        parent.appendChild(node);
        return node;
    }

    /** Add a new text node to the given parent node. */
    private static void addTextNode(Node parent, String value)
    {
        Document doc = parent.getOwnerDocument();
        Node node = doc.createTextNode(value);
        parent.appendChild(node);
    }

    /** Add a new attribute to the given node. */
    private static void addAttribute(Node node, String name, String value)
    {
        Document doc = node.getOwnerDocument();
        Attr attr = doc.createAttribute(name);
        attr.setValue(value);
        // Only ever called with element nodes, whose attribute map is non-null.
        node.getAttributes().setNamedItem(attr);
    }

    /** Writes the given XML file to the provided output stream. */
    private static void writeXml(Document doc, OutputStream os) throws IOException, TransformerConfigurationException, TransformerException
    {
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(os);
        // A new transformer is created for every write; no transformer instance is shared between
        // calls.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        // indented UTF-8 XML output
        Properties outputProperties = new Properties();
        outputProperties.setProperty(OutputKeys.METHOD, "xml");
        outputProperties.setProperty(OutputKeys.INDENT, "yes");
        // The encoding named here is declared in the XML header and used for the bytes written to
        // the stream.
        outputProperties.setProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperties(outputProperties);

        transformer.transform(source, result);
    }

    /**
     * Remove invalid characters from the given XML string.
     * 
     * @param raw unmodified XML string.
     * @return a clean XML string.
     */
    private static String cleanXmlString(String raw)
    {
        StringBuilder clean = new StringBuilder();

        for (int i = 0; i < raw.length(); i++)
        {
            // At a high surrogate, codePointAt returns the whole supplementary code point. A lone
            // surrogate (0xD800 to 0xDFFF) is in none of the ranges below and is dropped.
            int codePoint = raw.codePointAt(i);

            // For example, U+1F600 occupies indices i and i+1, so i+1 must not be read again as a
            // separate char.
            if (codePoint > 0xFFFF)
            {
                // skip the low surrogate of a supplementary code point
                i++;
            }
            
            if ((codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                (codePoint >= 0x20    && codePoint <= 0xD7FF) ||
                (codePoint >= 0xE000  && codePoint <= 0xFFFD) ||
                (codePoint >= 0x10000 && codePoint <= 0x10FFFF))
            {
                // add valid char
                clean.appendCodePoint(codePoint);
            }
        }

        return clean.toString();
    }

    /**
     * Converts a DICOM tag to a name using the tag group and element in
     * hexadecimal representation.
     *
     * @param tag DICOM tag.
     * @return name of the DICOM attribute as "HEXggggeeee", where gggg is the hex group and eeee is the hex element.
     */
    private static String tagToHexName(int tag)
    {
        // For example, tag 0x00100010 gives "HEX00100010".
        return "HEX" + tagToHexGroup(tag) + tagToHexElement(tag);
    }

    /**
     * Converts the group ID portion of the given tag to a string representation.
     *
     * @param tag DICOM tag.
     * @return hex representation of the tag's group.
     */
    private static String tagToHexGroup(int tag)
    {
        // Always lowercase and zero-padded to four digits; for example, group 0x10 gives "0010".
        // Integer.parseInt with radix 16 reads back either case.
        return String.format("%04x", tagToGroup(tag));
    }

    /**
     * Converts the element portion of the given tag to a string representation.
     *
     * @param tag DICOM tag.
     * @return hex representation of the tag's element.
     */
    private static String tagToHexElement(int tag)
    {
        return String.format("%04x", tagToElement(tag));
    }

    /**
     * Return the group ID portion of the given tag.
     *
     * @param tag DICOM tag.
     * @return the tag's group.
     */
    private static int tagToGroup(int tag)
    {
        // The mask removes the sign extension of >>. For example, 0xFFFEE000 >> 16 is 0xFFFFFFFE,
        // and after masking it is 0xFFFE.
        return (tag >> 16) & 0xffff;
    }

    /**
     * Return the element portion of the given tag.
     *
     * @param tag DICOM tag.
     * @return the tag's element.
     */
    private static int tagToElement(int tag)
    {
        return tag & 0xffff;
    }

    /**
     * Converts a group and element to a DICOM tag. The format of group and element should accord with # tagToHexElement() and tagToHexGroup() above
     *
     * @param group the hex group string.
     * @param element the hex element string.
     * @return DICOM tag.
     */
    private static int hexGroupElementToTag(String group, String element)
    {
        try
        {
            // Example: "0010" and "0020" give 0x00100020. A group of 8000 or higher sets the sign
            // bit, so the tag becomes negative.
            return (Integer.parseInt(group, 16) << 16) | Integer.parseInt(element, 16);
        }
        catch (NumberFormatException ex)
        {
            // -1 stands for "no tag". Callers treat any negative tag as unknown.
            return -1;
        }
    }

    /**
     * Converts a string list to an integer array.
     *
     * @param strVals string list.
     * @return integer array.
     */
    private static int[] toInt(List<String> strVals)
    {
        int[] intVals = new int[strVals.size()];

        for (int i = 0; i < strVals.size(); i++)
        {
            // Leading or trailing whitespace also makes parseInt throw.
            intVals[i] = Integer.parseInt(strVals.get(i));
        }

        return intVals;
    }

    /**
     * Converts a string list to a double array.
     *
     * @param strVals string list.
     * @return double array.
     */
    private static double[] toDouble(List<String> strVals)
    {
        double[] doubleVals = new double[strVals.size()];

        for (int i = 0; i < strVals.size(); i++)
        {
            // Also throws NumberFormatException, which the caller turns into an empty element with
            // a warning.
            doubleVals[i] = Double.parseDouble(strVals.get(i));
        }

        return doubleVals;
    }
}
