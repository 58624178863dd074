/*
 * Deletes the file at a path and reports success; a SecurityException is logged and yields false.
 */
package com.pelnolix.helpers;

import android.util.Log;

import java.io.File;

public class FileUtils {

    /**
     * Delete a file
     *
     * @return true if success
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        boolean success = false;

        try {
            success = file.delete();
        } catch (SecurityException e) {
            Log.e("FileUtils", e.getMessage());
        }

        return success;
    }
}
