/*
 * Hashes a string with SHA-256 into a 64-character lowercase hex string, returning null if the
 * algorithm is unavailable.
 */
package com.pelnolix.commonutils.hash;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHasher {
    public static String computeSha256(String plainText) {
        String sha256 = null;

        MessageDigest sha256Digest = null;
        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
            sha256Digest.reset();
            // getBytes uses the platform default charset; a null plainText throws
            // NullPointerException, which is not caught here.
            byte[] digest = sha256Digest.digest(plainText.getBytes());
            // %064x left-pads with zeros, so leading zero bytes of the digest survive the
            // BigInteger conversion.
            sha256 = String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha256;
    }
}
