/*
 * Streams a file through an MD5 MessageDigest in 1024-byte chunks and returns the digest as 32
 * lowercase hex characters, or null when opening, reading or hashing throws.
 */
package com.pelnolix.commonutils.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileHasher {
    public static String computeMd5(File file) {
        String md5 = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, n);
            }
            inputStream.close();
            // The signum of 1 keeps the number non-negative, and toString(16) drops leading zeros:
            // a digest starting with byte 0x0f yields 31 characters, which the loop below pads
            // back to 32.
            md5 = new BigInteger(1, messageDigest.digest()).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (Exception e) {
            md5 = null;
        }
        return md5;
    }
}
