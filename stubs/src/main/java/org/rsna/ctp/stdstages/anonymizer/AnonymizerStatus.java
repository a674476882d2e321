// Stands in for the RSNA CTP class org.rsna.ctp.stdstages.anonymizer.AnonymizerStatus: the outcome of
// one anonymizer run (OK, or the reason it failed). Written from the project's caller
// (diana.dicom.anonymizer.Anonymizer), which uses isOK() and toString().
package org.rsna.ctp.stdstages.anonymizer;

public class AnonymizerStatus {

    private final boolean ok;
    private final String message;

    private AnonymizerStatus(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    /** The run succeeded. */
    public static AnonymizerStatus ok(String message) {
        return new AnonymizerStatus(true, message);
    }

    /** The run failed; the message says why. */
    public static AnonymizerStatus error(String message) {
        return new AnonymizerStatus(false, message);
    }

    public boolean isOK() {
        return ok;
    }

    @Override
    public String toString() {
        return (ok ? "OK" : "ERROR") + (message != null && !message.isEmpty() ? ": " + message : "");
    }
}
