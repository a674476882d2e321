package de.norraren.ikr.xpipe.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Key/value map filled from a delimited csv source.
 */
public class CsvMap extends HashMap<String, String> {

    private final InputStream csvFile;
    private final String delimiter;

    /**
     * Constructor
     *
     * @param csvFile a csv file
     * @param delimiter a delimiter
     * @throws FileNotFoundException
     */
    public CsvMap(File csvFile, String delimiter) throws FileNotFoundException {
        this.csvFile = new FileInputStream(csvFile);
        this.delimiter = delimiter;
    }

    /**
     * Constructor
     *
     * @param csvFile a csv input stream
     * @param delimiter a delimiter
     */
    public CsvMap(InputStream csvFile, String delimiter) {
        this.csvFile = csvFile;
        this.delimiter = delimiter;
    }

    /**
     * Fill the hashMap with the key and value strings
     *
     * @throws IOException
     */
    public void loadHashMap() throws IOException {
        // Reads the source as UTF-8 and closes it when done, so the stream is consumed and each
        // instance can be loaded once.
        try (InputStreamReader fr = new InputStreamReader(csvFile, "UTF-8");
                BufferedReader br = new BufferedReader(fr);) {
            String line;

            while ((line = br.readLine()) != null) {
                // Empty lines are skipped. Any other line must contain the delimiter, otherwise
                // token[1] throws ArrayIndexOutOfBoundsException.
                if (line.length() != 0) {
                    // The delimiter is a regular expression, so characters such as | or . must be
                    // escaped. Fields after the second are ignored, and a repeated key keeps the
                    // value from its last line.
                    String[] token = line.split(delimiter);
                    put(token[0], token[1]);
                }
            }
        }
    }
}
