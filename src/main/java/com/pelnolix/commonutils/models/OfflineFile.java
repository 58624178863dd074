/*
 * Pairs a File object with a separate string path, reached only through plain accessors that check
 * nothing.
 */
package com.pelnolix.commonutils.models;

public class OfflineFile {

    private File file;

    private String realPath;

    public File getFile() {
        return file;
    }

    public String getRealPath() {
        return realPath;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }
}
