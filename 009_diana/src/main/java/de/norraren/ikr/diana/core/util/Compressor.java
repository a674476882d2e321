package de.norraren.ikr.diana.core.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for compressing and uncompressing files.
 */
public class Compressor {

	private static final Logger LOG = Logger.getLogger(Compressor.class.getName());
	/**
	 * Appended, not substituted: "a.dcm" becomes "a.dcm.zip".
	 */
	public static final String FILE_EXTENSION = ".zip";

	/**
	 * Compresses a file.
	 * @param input Path of input file.
	 * @param output Path of output file, will be overwritten when existing.
	 * @param entryName The filename of the entry in the zip archive.
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static void zip(Path input, Path output, String entryName) throws FileNotFoundException, IOException {
		// Directories are rejected here just like missing paths.
		if (!Files.isRegularFile(input)) {
			throw new FileNotFoundException("Eingabedatei "+input+" existiert nicht");            
		}
		
		// Any existing output is removed before writing starts, so if writing fails the old
		// archive is gone too.
		Files.deleteIfExists(output);
		
		// The archive gets exactly one entry. It only becomes a complete zip when the stream
		// closes at the end of this block.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) {
			LOG.log(Level.INFO, "zip({0})={1}", new Object[] { input, output });
			ZipEntry entry = new ZipEntry(entryName);
			out.putNextEntry(entry);
			Files.copy(input, out);
		}
	}

	/**
	 * Compresses a file. The entry in the zip archive will be named after the input file.
	 * An existing output file will be overwritten.
	 * @param input Path of input file.
	 * @param output Path of output file.
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static void zip(Path input, Path output) throws FileNotFoundException, IOException {
		// Only the last path element becomes the entry name, so no folder structure is stored.
		zip(input, output, input.getFileName().toString());
	}

	/**
	 * Compresses a file. The output file will be named after the file, just with
	 * appended ".zip" file extension. An existing output file will be overwritten.
	 * @param input Path of input file.
	 * @return Path of the output file.
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static Path zip(Path input) throws FileNotFoundException, IOException {
		// resolveSibling places the archive in the same directory as the input.
		Path output = input.resolveSibling(input.getFileName().toString().concat(FILE_EXTENSION));
		zip(input, output);
		return output;
	}

	/**
	 * Uncompresses a file that may contain multiple elements. All uncompressed files
	 * will be saved to the directory of the input file. Existing output files will be overwritten.
	 * @param input Path of input file.
	 * @return A list of the paths of the uncompressed files (identical to the original files).
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static List<Path> unzip(Path input) throws FileNotFoundException, IOException {
		if (!Files.isRegularFile(input)) {
			throw new FileNotFoundException("Eingabedatei "+input+" existiert nicht");            
		}

		// Paths are collected in the order the entries appear in the archive.
		var result = new ArrayList<Path>();

		try (var zipfile = new ZipFile(input.toFile())) {
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names may contain folder parts. Those folders are not created here, so
				// copying into a subfolder that does not exist fails.
				Path outputPath = input.resolveSibling(entry.getName());
				// reject entries that would be written outside the directory of the input file
				if (!outputPath.toAbsolutePath().normalize().startsWith(input.toAbsolutePath().normalize().getParent())) {
					// For example, an entry "../x.dcm" normalizes to the parent of the input's
					// directory and ends up here. Entries extracted before this one stay on disk.
					throw new IOException("Zip entry " + entry.getName() + " is outside of the target directory.");
				}
				LOG.log(Level.INFO, "unzip({0})={1}", new Object[] { input, outputPath });
				try (InputStream is = zipfile.getInputStream(entry)) {
					Files.copy(is, outputPath, StandardCopyOption.REPLACE_EXISTING);
				}
				result.add(outputPath);
			}
		}
		return result;
	}

	/**
	 * Uncompresses a file.
	 * @param input Path of input file.
	 * @param entryName The entry name to be uncompressed.
	 * @param output Path of output file, will be overwritten when existing.
	 * @return True, if the entry was found and uncompressed.
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static boolean unzip(Path input, String entryName, Path output) throws FileNotFoundException, IOException {
		if (!Files.isRegularFile(input)) {
			throw new FileNotFoundException("Eingabedatei "+input+" existiert nicht");            
		}
		
		try (var zipfile = new ZipFile(input.toFile())) {
			// Matches the full entry name exactly, including any folder prefix.
			ZipEntry entry = zipfile.getEntry(entryName);
			if (entry == null) {
				// A missing entry is reported through the return value, not an exception, and the
				// output is left untouched.
				return false;
			}
			LOG.log(Level.INFO, "unzip({0})={1}", new Object[] { input, output });
			try (InputStream is = zipfile.getInputStream(entry)) {
				Files.copy(is, output, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		}
	}

	/**
	 * Uncompresses a file.
	 * @param input Path of input file.
	 * @param entryName The entry name to be uncompressed.
	 * @return Path of the uncompressed file.
	 * @throws FileNotFoundException If the input file does not exist.
	 * @throws IOException
	 */
	public static Path unzip(Path input, String entryName) throws FileNotFoundException, IOException {
		// The output lands beside the archive under the entry's name. Null means the entry was not
		// found.
		Path outputPath = input.resolveSibling(entryName);
		if (unzip(input, entryName, outputPath)) {
			return outputPath;
		} else {
			return null;
		}
	}

	/**
	 * Uncompresses a file that must contain exactly one element.
	 * @param input Path of input file.
	 * @param output Path of output file, will be overwritten when existing.
	 * @throws IOException
	 */
	public static void unzip(Path input, Path output) throws IOException {

        if (!Files.isRegularFile(input)) {
            throw new FileNotFoundException("Zip file "+input+" does not exist.");
        }

		try (var zipfile = new ZipFile(input.toFile())) {
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			// Empty and multi-entry archives are both rejected before anything is written, so
			// output is created only for a single-entry archive.
			if (!entries.hasMoreElements()) {
				throw new IOException("Zip file " + input + " does not contain any elements.");
			}
			ZipEntry entry = entries.nextElement();
			if (entries.hasMoreElements()) {
				throw new IOException("Zip file " + input + " contains more than one element.");
			}
			LOG.log(Level.INFO, "unzip({0})={1}", new Object[] { input, output });
			try (InputStream is = zipfile.getInputStream(entry)) {
				Files.copy(is, output, StandardCopyOption.REPLACE_EXISTING);
			}
		}
    }

}
