// Stands in for org.dcm4che3.net.pdu.PresentationContext of dcm4che3 (DICOM upper layer, PS3.8):
// a presentation context as proposed in an A-ASSOCIATE-RQ (abstract syntax + transfer syntaxes)
// or as answered in an A-ASSOCIATE-AC (result + the one chosen transfer syntax).
package org.dcm4che3.net.pdu;

import java.util.Arrays;

public class PresentationContext {

    public static final int ACCEPTANCE = 0;
    public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    public static final int TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    /** Proposed context (A-ASSOCIATE-RQ). */
    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this(pcid, ACCEPTANCE, abstractSyntax, transferSyntaxes);
    }

    /** Answered context (A-ASSOCIATE-AC); abstractSyntax may be null when it is not known. */
    public PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes == null ? new String[0] : transferSyntaxes.clone();
    }

    public int getPCID() {
        return pcid;
    }

    public int getResult() {
        return result;
    }

    public boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes.clone();
    }

    /** The (first) transfer syntax; for an accepted context the negotiated one. */
    public String getTransferSyntax() {
        return transferSyntaxes.length > 0 ? transferSyntaxes[0] : null;
    }

    public boolean containsTransferSyntax(String ts) {
        return Arrays.asList(transferSyntaxes).contains(ts);
    }

    @Override
    public String toString() {
        return "PresentationContext[id: " + pcid + ", result: " + result + ", as: " + abstractSyntax
                + ", ts: " + Arrays.toString(transferSyntaxes) + "]";
    }
}
