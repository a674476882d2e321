package de.norraren.ikr.diana.core.model;

import de.norraren.ikr.base.util.PointRO;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One element of an XML document holding structured data, e.g. the status of the Randomizer and
 * the De-Identifier or the result of an analysis. Every node keeps the whole document: saving a
 * node writes the document from its root element.
 *
 * <p>
 * Getters check what they read (presence, regular expression, value range) and throw a
 * {@link ResultDataException} when the check fails.
 */
public class ResultData {

	/** Root element of the XML file of an analysis result. */
	private static final String ANALYSIS_ROOT = "Diana";
	/** Element holding the data of an analysis, below the root. */
	private static final String ANALYSIS_NODE = "Analysis";
	/** Attribute holding the format version of an analysis. */
	private static final String ANALYSIS_VERSION = "version";

	/**
	 * Error while reading, checking or writing result data.
	 */
	public static class ResultDataException extends Exception {

		public ResultDataException(String message) {
			super(message);
		}

		public ResultDataException(Throwable cause) {
			super(cause);
		}

		public ResultDataException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Selects children by attribute values; all given attributes must match.
	 */
	public static class Filter {

		private final Map<String,String> attributes = new LinkedHashMap<>();

		private Filter() {
		}

		public static Filter of(String attribute, String value) {
			return new Filter().and(attribute, value);
		}

		public Filter and(String attribute, String value) {
			attributes.put(attribute, value);
			return this;
		}

		boolean matches(Element element) {
			for (Map.Entry<String,String> entry : attributes.entrySet()) {
				if (!element.hasAttribute(entry.getKey()) || !element.getAttribute(entry.getKey()).equals(entry.getValue())) {
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return attributes.toString();
		}
	}

	/**
	 * A region of interest in pixel coordinates: a rectangle, a circle or a polygon. Every ROI is
	 * a {@link java.awt.Shape} and compares by value.
	 */
	public interface Roi extends java.awt.Shape {

		public static class Rectangle extends java.awt.Rectangle implements Roi {

			public Rectangle(int x, int y, int width, int height) {
				super(x, y, width, height);
			}
		}

		public static class Circle extends de.norraren.ikr.base.util.Circle implements Roi {

			public Circle(int centerX, int centerY, int radius) {
				super(centerX, centerY, radius);
			}
		}

		public static class Polygon extends java.awt.Polygon implements Roi {

			public Polygon(PointRO[] vertices) {
				for (PointRO vertex : vertices) {
					addPoint(vertex.getX(), vertex.getY());
				}
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (!(obj instanceof Polygon)) {
					return false;
				}
				Polygon other = (Polygon) obj;
				return npoints == other.npoints
						&& Arrays.equals(Arrays.copyOf(xpoints, npoints), Arrays.copyOf(other.xpoints, other.npoints))
						&& Arrays.equals(Arrays.copyOf(ypoints, npoints), Arrays.copyOf(other.ypoints, other.npoints));
			}

			@Override
			public int hashCode() {
				return Objects.hash(npoints, Arrays.hashCode(Arrays.copyOf(xpoints, npoints)), Arrays.hashCode(Arrays.copyOf(ypoints, npoints)));
			}
		}
	}

	private final Element element;

	/**
	 * Creates a new empty document with a root element of the given name.
	 */
	public ResultData(String rootName) {
		Document document = newDocumentBuilder().newDocument();
		element = document.createElement(rootName);
		document.appendChild(element);
	}

	/**
	 * Reads a document from a file; this node is its root element.
	 */
	public ResultData(File file) throws ResultDataException {
		try {
			Document document = newDocumentBuilder().parse(file);
			element = document.getDocumentElement();
		} catch (SAXException | IOException | RuntimeException ex) {
			throw new ResultDataException("Failed to read XML file " + file, ex);
		}
	}

	private ResultData(Element element) {
		this.element = element;
	}

	private static DocumentBuilder newDocumentBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Analysis results

	/**
	 * Creates the analysis node of a new document for a result of the given format version. Save
	 * it with {@link #saveTo(Result)}.
	 */
	public static ResultData prepAnalysisResult(Result result, int formatVersion) throws ResultDataException {
		ResultData analysisData = new ResultData(ANALYSIS_ROOT).addChild(ANALYSIS_NODE);
		analysisData.setAttribute(ANALYSIS_VERSION, formatVersion);
		return analysisData;
	}

	/**
	 * Reads the analysis node of a result and checks that its format version is accepted.
	 */
	public static ResultData readAnalysisResult(Result result, int... acceptedVersions) throws ResultDataException {
		ResultData analysisData = new ResultData(getAnalysisResultFile(result)).getChild(ANALYSIS_NODE);
		int version = analysisData.getAttributeInteger(ANALYSIS_VERSION, 0, Integer.MAX_VALUE);
		for (int acceptedVersion : acceptedVersions) {
			if (version == acceptedVersion) {
				return analysisData;
			}
		}
		throw new ResultDataException("Format version " + version + " of " + getAnalysisResultFile(result) + " is not supported.");
	}

	private static File getAnalysisResultFile(Result result) {
		return result.getResultFile("std", "xml");
	}

	/**
	 * Writes the whole document to the XML file of the result.
	 */
	public void saveTo(Result result) throws ResultDataException {
		saveTo(getAnalysisResultFile(result));
	}

	/**
	 * Writes the whole document, from its root element, to the file.
	 */
	public void saveTo(File file) throws ResultDataException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(file));
		} catch (TransformerException | RuntimeException ex) {
			throw new ResultDataException("Failed to write XML file " + file, ex);
		}
	}

	// Tree

	/**
	 * Returns the parent node, or {@code null} for the root.
	 */
	public ResultData getParent() {
		Node parent = element.getParentNode();
		return (parent instanceof Element) ? new ResultData((Element) parent) : null;
	}

	/**
	 * Appends a new child and returns it.
	 */
	public ResultData addChild(String name) throws ResultDataException {
		try {
			Element child = element.getOwnerDocument().createElement(name);
			element.appendChild(child);
			return new ResultData(child);
		} catch (RuntimeException ex) {
			throw new ResultDataException("Invalid element name: " + name, ex);
		}
	}

	/**
	 * Returns the only child of the given name; throws if there is none or more than one.
	 */
	public ResultData getChild(String name) throws ResultDataException {
		ResultData child = getChildOrNull(name);
		if (child == null) {
			throw new ResultDataException("Missing element " + name + " in " + getPath());
		}
		return child;
	}

	public ResultData getChildOrNull(String name) throws ResultDataException {
		return getChildOrNull(name, (Filter) null);
	}

	public ResultData getChildOrNull(String name, String attribute, String value) throws ResultDataException {
		return getChildOrNull(name, Filter.of(attribute, value));
	}

	/**
	 * Returns the only child of the given name matching the filter, {@code null} if there is none;
	 * throws if there are several.
	 */
	public ResultData getChildOrNull(String name, Filter filter) throws ResultDataException {
		List<ResultData> matches = new ArrayList<>();
		for (ResultData child : getChildren(name)) {
			if (filter == null || filter.matches(child.element)) {
				matches.add(child);
			}
		}
		if (matches.size() > 1) {
			throw new ResultDataException("More than one element " + name + (filter != null ? " " + filter : "") + " in " + getPath());
		}
		return matches.isEmpty() ? null : matches.get(0);
	}

	/**
	 * Returns the children of the given name in document order.
	 */
	public List<ResultData> getChildren(String name) {
		List<ResultData> children = new ArrayList<>();
		for (ResultData child : getAllChildren()) {
			if (child.element.getTagName().equals(name)) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * Returns all child elements in document order.
	 */
	public List<ResultData> getAllChildren() {
		List<ResultData> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				children.add(new ResultData((Element) nodes.item(i)));
			}
		}
		return children;
	}

	public int getNumberOfChildren() {
		return getAllChildren().size();
	}

	public void removeAllChildren() {
		while (element.hasChildNodes()) {
			element.removeChild(element.getFirstChild());
		}
	}

	private String getPath() {
		ResultData parent = getParent();
		return (parent != null ? parent.getPath() + "/" : "/") + element.getTagName();
	}

	// Attributes

	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}

	public String getAttributeString(String name) throws ResultDataException {
		if (!element.hasAttribute(name)) {
			throw new ResultDataException("Missing attribute " + name + " in " + getPath());
		}
		return element.getAttribute(name);
	}

	/**
	 * Returns the attribute value; it must match the regular expression.
	 */
	public String getAttributeString(String name, String regex) throws ResultDataException {
		return checkString(getAttributeString(name), regex, "attribute " + name);
	}

	public boolean getAttributeBoolean(String name) throws ResultDataException {
		return parseBoolean(getAttributeString(name), "attribute " + name);
	}

	public int getAttributeInteger(String name, int min, int max) throws ResultDataException {
		return (int) parseLong(getAttributeString(name), min, max, "attribute " + name);
	}

	public long getAttributeLong(String name, long min, long max) throws ResultDataException {
		return parseLong(getAttributeString(name), min, max, "attribute " + name);
	}

	/**
	 * Returns the attribute value within [min, max]; with allowNonFinite, NaN and infinite values
	 * are returned as well.
	 */
	public double getAttributeDouble(String name, double min, double max, boolean allowNonFinite) throws ResultDataException {
		return parseDouble(getAttributeString(name), min, max, allowNonFinite, "attribute " + name);
	}

	public LocalDateTime getAttributeDateTime(String name, LocalDateTime min, LocalDateTime max) throws ResultDataException {
		String value = getAttributeString(name);
		try {
			LocalDateTime dateTime = LocalDateTime.parse(value);
			if (dateTime.isBefore(min) || dateTime.isAfter(max)) {
				throw new ResultDataException("Value of attribute " + name + " out of range: " + value);
			}
			return dateTime;
		} catch (DateTimeParseException ex) {
			throw new ResultDataException("Invalid date/time in attribute " + name + ": " + value, ex);
		}
	}

	public void setAttribute(String name, String value) throws ResultDataException {
		if (value == null) {
			throw new ResultDataException("Attribute " + name + " must not be null");
		}
		try {
			element.setAttribute(name, value);
		} catch (RuntimeException ex) {
			throw new ResultDataException("Invalid attribute name: " + name, ex);
		}
	}

	/**
	 * Sets the attribute, or removes it if the value is {@code null}.
	 */
	public void setAttributeNullable(String name, String value) throws ResultDataException {
		if (value == null) {
			element.removeAttribute(name);
		} else {
			setAttribute(name, value);
		}
	}

	public void setAttribute(String name, boolean value) throws ResultDataException {
		setAttribute(name, Boolean.toString(value));
	}

	public void setAttribute(String name, int value) throws ResultDataException {
		setAttribute(name, Integer.toString(value));
	}

	public void setAttribute(String name, long value) throws ResultDataException {
		setAttribute(name, Long.toString(value));
	}

	public void setAttribute(String name, double value) throws ResultDataException {
		setAttribute(name, Double.toString(value));
	}

	public void setAttribute(String name, LocalDateTime value) throws ResultDataException {
		setAttribute(name, value != null ? value.toString() : null);
	}

	// Content

	public boolean isContentEmpty() {
		return element.getTextContent().isEmpty();
	}

	/**
	 * Returns the text content; it must match the regular expression.
	 */
	public String getContentString(String regex) throws ResultDataException {
		return checkString(element.getTextContent(), regex, "content of " + getPath());
	}

	public int getContentInteger(int min, int max) throws ResultDataException {
		return (int) parseLong(element.getTextContent(), min, max, "content of " + getPath());
	}

	public double getContentDouble(double min, double max) throws ResultDataException {
		return getContentDouble(min, max, false);
	}

	public double getContentDouble(double min, double max, boolean allowNonFinite) throws ResultDataException {
		return parseDouble(element.getTextContent(), min, max, allowNonFinite, "content of " + getPath());
	}

	public void setContent(String content) throws ResultDataException {
		if (content == null) {
			throw new ResultDataException("Content of " + getPath() + " must not be null");
		}
		element.setTextContent(content);
	}

	/**
	 * Sets the content; {@code null} leaves the element empty.
	 */
	public void setContentNullable(String content) throws ResultDataException {
		element.setTextContent(content != null ? content : "");
	}

	public void setContent(int content) throws ResultDataException {
		setContent(Integer.toString(content));
	}

	public void setContent(double content) throws ResultDataException {
		setContent(Double.toString(content));
	}

	// Geometry

	/**
	 * Reads a rectangle (attributes x, y, width, height) that must lie within the bounds.
	 */
	public java.awt.Rectangle getRoiRectangle(java.awt.Rectangle bounds) throws ResultDataException {
		java.awt.Rectangle rect = new java.awt.Rectangle(
				getAttributeInteger("x", Integer.MIN_VALUE, Integer.MAX_VALUE),
				getAttributeInteger("y", Integer.MIN_VALUE, Integer.MAX_VALUE),
				getAttributeInteger("width", 0, Integer.MAX_VALUE),
				getAttributeInteger("height", 0, Integer.MAX_VALUE));
		if (!bounds.contains(rect)) {
			throw new ResultDataException("Rectangle " + rect + " in " + getPath() + " lies outside of " + bounds);
		}
		return rect;
	}

	public void setRoi(java.awt.Rectangle rect) throws ResultDataException {
		setAttribute("x", rect.x);
		setAttribute("y", rect.y);
		setAttribute("width", rect.width);
		setAttribute("height", rect.height);
	}

	/**
	 * Reads a ROI of any kind (attribute shape); rectangles, circle centres and polygon vertices must lie
	 * within the bounds.
	 */
	public Roi getRoi(java.awt.Rectangle bounds) throws ResultDataException {
		String shape = getAttributeString("shape", "^(Rectangle|Circle|Polygon)$");
		Roi roi;
		switch (shape) {
			case "Rectangle":
				java.awt.Rectangle rect = getRoiRectangle(bounds);
				roi = new Roi.Rectangle(rect.x, rect.y, rect.width, rect.height);
				break;
			case "Circle":
				int centerX = getAttributeInteger("centerX", bounds.x, bounds.x + bounds.width - 1);
				int centerY = getAttributeInteger("centerY", bounds.y, bounds.y + bounds.height - 1);
				roi = new Roi.Circle(centerX, centerY, getAttributeInteger("radius", 0, Integer.MAX_VALUE));
				break;
			default:
				List<PointRO> vertices = new ArrayList<>();
				for (ResultData vertexData : getChildren("Vertex")) {
					vertices.add(PointRO.of(vertexData.getPoint(bounds)));
				}
				roi = new Roi.Polygon(vertices.toArray(new PointRO[0]));
				break;
		}
		return roi;
	}

	public void setRoi(Roi roi) throws ResultDataException {
		if (roi instanceof Roi.Rectangle) {
			setAttribute("shape", "Rectangle");
			setRoi((java.awt.Rectangle) roi);
		} else if (roi instanceof Roi.Circle) {
			Roi.Circle circle = (Roi.Circle) roi;
			setAttribute("shape", "Circle");
			setAttribute("centerX", (int) Math.round(circle.getCenterX()));
			setAttribute("centerY", (int) Math.round(circle.getCenterY()));
			setAttribute("radius", (int) Math.round(circle.getRadius()));
		} else if (roi instanceof Roi.Polygon) {
			Roi.Polygon polygon = (Roi.Polygon) roi;
			setAttribute("shape", "Polygon");
			for (int i = 0; i < polygon.npoints; i++) {
				addChild("Vertex").setPoint(new java.awt.Point(polygon.xpoints[i], polygon.ypoints[i]));
			}
		} else {
			throw new ResultDataException("Unsupported ROI: " + roi);
		}
	}

	/**
	 * Reads a point (attributes x, y) that must lie within the bounds.
	 */
	public java.awt.Point getPoint(java.awt.Rectangle bounds) throws ResultDataException {
		java.awt.Point point = new java.awt.Point(
				getAttributeInteger("x", Integer.MIN_VALUE, Integer.MAX_VALUE),
				getAttributeInteger("y", Integer.MIN_VALUE, Integer.MAX_VALUE));
		if (!bounds.contains(point)) {
			throw new ResultDataException("Point " + point + " in " + getPath() + " lies outside of " + bounds);
		}
		return point;
	}

	public void setPoint(java.awt.Point point) throws ResultDataException {
		setAttribute("x", point.x);
		setAttribute("y", point.y);
	}

	// Parsing helpers

	private static String checkString(String value, String regex, String what) throws ResultDataException {
		if (!value.matches(regex)) {
			throw new ResultDataException("Invalid value of " + what + ": " + value);
		}
		return value;
	}

	private static boolean parseBoolean(String value, String what) throws ResultDataException {
		if ("true".equals(value)) {
			return true;
		} else if ("false".equals(value)) {
			return false;
		}
		throw new ResultDataException("Invalid boolean value of " + what + ": " + value);
	}

	private static long parseLong(String value, long min, long max, String what) throws ResultDataException {
		try {
			long number = Long.parseLong(value.trim());
			if (number < min || number > max) {
				throw new ResultDataException("Value of " + what + " out of range [" + min + ", " + max + "]: " + value);
			}
			return number;
		} catch (NumberFormatException ex) {
			throw new ResultDataException("Invalid integer value of " + what + ": " + value, ex);
		}
	}

	private static double parseDouble(String value, double min, double max, boolean allowNonFinite, String what) throws ResultDataException {
		try {
			double number = Double.parseDouble(value.trim());
			if (!Double.isFinite(number)) {
				if (allowNonFinite) {
					return number;
				}
				throw new ResultDataException("Non-finite value of " + what + ": " + value);
			}
			if (number < min || number > max) {
				throw new ResultDataException("Value of " + what + " out of range [" + min + ", " + max + "]: " + value);
			}
			return number;
		} catch (NumberFormatException ex) {
			throw new ResultDataException("Invalid number value of " + what + ": " + value, ex);
		}
	}
}
