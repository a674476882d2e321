// Stands in for the RSNA CTP class org.rsna.ctp.stdstages.anonymizer.IntegerTable: the table that maps
// replaced values to consecutive integers for the anonymizer's integer function. Written from the
// project's caller (diana.dicom.anonymizer.Anonymizer), which creates it for a working directory and
// closes it after each run. No shipped profile calls the integer function, so the replacement keeps no
// table and writes no files there.
package org.rsna.ctp.stdstages.anonymizer;

import java.io.File;

public class IntegerTable {

    /**
     * Opens the table of a working directory.
     * @param dir the working directory (unused: no table is kept)
     */
    public IntegerTable(File dir) {
    }

    /** Nothing to write back: no table is kept. */
    public void close() {
    }
}
