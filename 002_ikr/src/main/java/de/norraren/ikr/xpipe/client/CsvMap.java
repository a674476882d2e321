/*
 * Reads a delimited file into this map, taking the first column as key and the second as value;
 * nothing is loaded until loadHashMap is called after construction.
 */
package de.norraren.ikr.xpipe.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

public class CsvMap extends HashMap<String, String>
{

    private final Path csvFile;
    private final String delimiter;

    public CsvMap(Path csvFile, String delimiter) throws IOException
    {
        this.csvFile = csvFile;
        this.delimiter = delimiter;
    }

    public void loadHashMap() throws IOException
    {
        List<String> lines = Files.readAllLines(csvFile);
        for (String line : lines)
        {
            if (line.length() != 0)
            {
                // split treats the delimiter as a regular expression, and a repeated key keeps its
                // last value.
                String[] token = line.split(delimiter);
                put(token[0], token[1]);
            }
        }
    }
}
