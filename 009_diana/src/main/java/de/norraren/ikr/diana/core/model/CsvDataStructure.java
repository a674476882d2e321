/*
 * Holds a small table of semicolon-separated text that is read from or written to a UTF-8 file,
 * and is mostly used as a list of name/value pairs. Column names and rows are kept apart:
 * loadFromCSV and clear replace both, while addRow only appends rows. The getAs methods scan the
 * rows in order, require each row they pass to have exactly two fields, and convert the found
 * value, turning parse errors into IOException.
 */
package de.norraren.ikr.diana.core.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CsvDataStructure {

  private static final Logger LOG = Logger.getLogger(CsvDataStructure.class.getName());

  /**
   * Null after clear or after reading an empty file; storeAsCSV then refuses to write.
   */
  private String[] columnNames = null;
  private final ArrayList<String[]> rows = new ArrayList<>(16);


  /**
   * Starts with two default headers, so a new instance can be filled with name/value rows and
   * stored right away.
   */
  public CsvDataStructure() {
    setColumnnames("Bezeichnung", "Wert");
  }


  public void loadFromCSV(File resultDataFile) throws IOException {
    // Clearing first means rows from an earlier load never mix in, and an empty file leaves no
    // headers and no rows.
    clear();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(resultDataFile), "UTF-8"))) {
      String line = reader.readLine();
      if (line != null) {
        columnNames = line.split(";");
      }

      // Reads every remaining line until the end of the file; each line becomes one row.
      do {
        line = reader.readLine();
        if (line != null) {
          // String.split drops trailing empty fields, so the line "name;" becomes a one-element
          // row, which the getAs methods reject.
          rows.add(line.split(";"));
        }
      } while (line != null);
    }
  }


  /**
   * Returns false instead of throwing, both when no headers are set and when writing fails; the
   * IOException is only logged. The file is overwritten. Fields are joined with ";" without
   * quoting, so a field that contains ";" comes back as two fields on the next load.
   */
  public Boolean storeAsCSV(File resultDataFile) {
    if (columnNames == null) {
      LOG.log(Level.WARNING, "Keine Spaltennamen gesetzt.");
      return false;
    }
    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultDataFile), "UTF-8"))) {
      for (int i = 0; i < columnNames.length; i++) {
        writer.write(columnNames[i]);
        if (i<columnNames.length-1) {
          writer.write(";");
        }
        else {
          writer.newLine();
        }
      }
      for (int j = 0; j < rows.size(); j++) {
        String[] entry = rows.get(j);
        for (int i = 0; i < entry.length; i++) {
          writer.write(entry[i]);
          if (i<entry.length-1) {
            writer.write(";");
          }
          else {
            writer.newLine();
          }
        }
      }
    }
    catch (IOException ex) {
      LOG.log(Level.WARNING, ex.getMessage(), ex);
      return false;
    }

    return true;
  }


  public void clear() {
    columnNames = null;
    rows.clear();
  }


  public String[] getColumnnames() {
    return columnNames;
  }


  public void setColumnnames(String ... columnnames) {
    this.columnNames = columnnames;
  }


  /**
   * Requires column names to be set; they are null after clear or after loading an empty file.
   */
  public int getColumncount() {
    return columnNames.length;
  }


  public int getRowcount() {
    return rows.size();
  }


  /**
   * Appends without comparing the field count to the column count.
   */
  public void addRow(String ... row) {
    getRows().add(row);
  }


  public void addRow(String name, boolean value) {
    addRow(new String[] {name, Boolean.toString(value)});
  }


  public void addRow(String name, int value) {
    addRow(new String[] {name, Integer.toString(value)});
  }


  public void addRow(String name, long value) {
    addRow(new String[] {name, Long.toString(value)});
  }


  public void addRow(String name, double value) {
    addRow(new String[] {name, Double.toString(value)});
  }


  /**
   * Both numbers are stored as text, e.g. (1.0, 2.5) becomes the row "1.0", "2.5".
   */
  public void addRow(double index, double value) {
    addRow(new String[] {Double.toString(index), Double.toString(value)});
  }


  /**
   * Returns the live list, so changes made by the caller change this table.
   */
  public ArrayList<String[]> getRows() {
    return rows;
  }


  /**
   * Later rows with the same name overwrite earlier ones, and any row without exactly two fields
   * makes the whole call throw.
   */
  public Map<String, String> getRowsAsMap() throws IOException {
    Map<String, String> map = new HashMap<>();
    for (String[] line : getRows()) {
      if (line.length != 2) {
        throw new IOException("Zeile enthält nicht genau zwei Felder.");
      }
      map.put(line[0], line[1]);
    }
    return map;
  }


  /**
   * Returns the value of the first row whose name matches. A malformed row before the match
   * throws, while rows after the match are never checked.
   */
  public String getAsString(String parameter) throws IOException {
    for (String[] line : getRows()) {
      if (line.length != 2) {
        throw new IOException("Zeile enthält nicht genau zwei Felder.");
      }
      String name = line[0];
      String value = line[1];
      if (name.equals(parameter)) {
        return value;
      }
    }
    throw new IOException("Parameter nicht gefunden: " + parameter);
  }


  public boolean getAsBoolean(String parameter) throws IOException {
    String value = getAsString(parameter);
    // Accepts only the exact lowercase strings, so "TRUE" or " true" throw.
    if ("true".equals(value)) {
      return true;
    }
    else if ("false".equals(value)) {
      return false;
    }
    else {
      throw new IOException("Ungültiger boolescher Wert: " + parameter);
    }
  }


  public int getAsInt(String parameter) throws IOException {
    try {
      // Integer.valueOf allows a sign but no spaces: "-12" works, while "12 " throws and is
      // reported as an IOException naming the parameter.
      return Integer.valueOf(getAsString(parameter));
    }
    catch (NumberFormatException ex) {
      throw new IOException("Ungültiges Zahlenformat (int): " + parameter);
    }
  }


  public long getAsLong(String parameter) throws IOException {
    try {
      return Long.valueOf(getAsString(parameter));
    }
    catch (NumberFormatException ex) {
      throw new IOException("Ungültiges Zahlenformat (long): " + parameter);
    }
  }


  public double getAsDouble(String parameter) throws IOException {
    try {
      return Double.valueOf(getAsString(parameter));
    }
    catch (NumberFormatException ex) {
      throw new IOException("Ungültiges Zahlenformat (double): " + parameter);
    }
  }
}
