// Stands in for org.dcm4che3.net.TransferCapability of dcm4che3: which SOP class (or "*" for all)
// an application entity accepts in which role and with which transfer syntaxes (or "*").
package org.dcm4che3.net;

import java.util.Arrays;

public class TransferCapability {

    public enum Role {
        SCP
    }

    private final String commonName;
    private final String sopClass;
    private final Role role;
    private final String[] transferSyntaxes;

    public TransferCapability(String commonName, String sopClass, Role role, String... transferSyntaxes) {
        this.commonName = commonName;
        this.sopClass = sopClass;
        this.role = role;
        this.transferSyntaxes = transferSyntaxes.clone();
    }

    public String getSopClass() {
        return sopClass;
    }

    public Role getRole() {
        return role;
    }

    /** The first of the proposed transfer syntaxes that this capability accepts, or null. */
    public String selectTransferSyntax(String[] proposed) {
        for (String ts : proposed) {
            for (String own : transferSyntaxes) {
                if (own.equals("*") || own.equals(ts)) {
                    return ts;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "TransferCapability[cn: " + commonName + ", sopClass: " + sopClass + ", role: " + role
                + ", transferSyntaxes: " + Arrays.toString(transferSyntaxes) + "]";
    }
}
