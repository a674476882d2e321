/*
 * Builds a file path from an ordered mix of literal strings and DICOM tags. On resolving, each tag
 * is replaced by that tag's value from a dataset, with every character except letters, digits,
 * dots and hyphens removed. Callers append elements with add, often starting from of(dir), then
 * call resolveFor once per dataset.
 */
package de.norraren.ikr.base.dicom.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;

public class DicomFilePathPattern {

	/*
	 * One entry in the list can be either some string for the path or
	 * an integer denoting a DICOM tag.
	 */
	private final List<Object> elements;
	
	public DicomFilePathPattern() {
		this.elements = new ArrayList<>();
	}
	
	/**
	 * Seeds the pattern with the absolute directory and the platform separator, so elements added
	 * afterwards resolve inside that directory.
	 */
	public static DicomFilePathPattern of(java.nio.file.Path dir) {
		final DicomFilePathPattern dfpp = new DicomFilePathPattern();
		dfpp.add(dir.toAbsolutePath().toString(), FileSystems.getDefault().getSeparator());
		return dfpp;
	}
	
	/**
	 * Elements are checked one at a time, so an invalid element throws after the earlier elements
	 * of the same call have already been appended.
	 */
	public DicomFilePathPattern add(Object ...elements) throws IllegalArgumentException {
		for(Object element : elements) {
			if(element instanceof String || element instanceof Integer) {
				// ok
			} else {
				throw new IllegalArgumentException("Must not pass anything but strings or integers.");
			}
			this.elements.add(element);
		}
		return this;
	}
	
	public Path resolveFor(Attributes attrs) throws IOException {
		StringBuilder customized = new StringBuilder();
		for(Object element : elements) {
			if(element instanceof String) {
				customized.append((String)element);
			} else if(element instanceof Integer) {
				int tag = (int)element;
				String value = attrs.getString(tag);
				if(value != null && !value.isEmpty()) {
					// Stripping removes separators from tag values, e.g. 'A/B 1' becomes 'AB1'. A
					// result made only of dots, such as '..', is refused next because it would
					// name a parent directory.
					value = value.replaceAll("[^A-Za-z0-9.-]", "");
					if(!value.isEmpty() && !value.matches("\\.+")) {
						customized.append(value);
					} else {
						throw new IOException("DICOM tag " + String.format("[%08X]", tag) + " for path pattern contains only invalid characters.");
					}
				} else {
					throw new IOException("DICOM tag " + String.format("[%08X]", tag) + " for path pattern does not exist or its value is empty.");
				}
			}
		}
		// Only a pattern with no elements or only empty strings gets here, since every tag either
		// adds text or throws.
		if(customized.length() == 0) {
			throw new IOException("Resolving DICOM file path pattern resulted in an empty path.");
		}
		return Paths.get(customized.toString());
	}
	
	@Override
	public String toString() {
		final StringBuilder output = new StringBuilder();
		for(Object element : elements) {
			if(element instanceof String) {
				output.append((String)element);
			} else if(element instanceof Integer) {
				output.append(String.format("[%08X]", (Integer)element));
			}
		}
		return output.toString();
	}
	
}
