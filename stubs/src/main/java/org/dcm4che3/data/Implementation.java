// Stands in for dcm4che3's org.dcm4che3.data.Implementation: Implementation Class UID and Version Name
// written into file meta information and association requests by the stubs/ replacement.
package org.dcm4che3.data;

public final class Implementation {

    /** A UID below the 2.25 (UUID) root, fixed for this replacement. */
    private static final String CLASS_UID = "2.25.163720487613604813457950227915163125839";
    private static final String VERSION_NAME = "IKR_STUBS_1";

    private Implementation() {
    }

    public static String getClassUID() {
        return CLASS_UID;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
