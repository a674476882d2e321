// Stands in for dcm4che3's org.dcm4che3.util.UIDUtils: new unique UIDs below the 2.25 root (a UUID as
// decimal number, PS3.5 B.2).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils {

    private UIDUtils() {
    }

    public static String createUID() {
        UUID uuid = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, b);
    }
}
