package de.norraren.ikr.diana.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Contains functions for the calculation of various data hashes.
 */
public class DataHashes {

    /**
     * Calculates the SHA256 hash of a file.
     * @param file The file.
     * @return The SHA256 hash of the file.
     * @throws IOException If an I/O error occurs reading from the file.
     * @throws NoSuchAlgorithmException If SHA-256 is not available.
     */
    public static String calcSHA256(File file) throws IOException, NoSuchAlgorithmException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            // Fixed 8 KiB chunks keep memory use constant whatever the file size.
            byte[] buffer = new byte[8192];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int count;
            while ((count = bis.read(buffer)) > 0) {
                md.update(buffer, 0, count);
            }
            // BigInteger drops leading zero bytes, and %064x pads the result back to 64 lower-case
            // hex digits. A digest starting with byte 0x00 would otherwise print only 62 digits.
            return String.format("%064x", new BigInteger(1, md.digest()));
        }
    }

}
