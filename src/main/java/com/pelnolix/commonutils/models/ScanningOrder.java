/*
 * Identifies one scanned file by id, name and file type string.
 */
package com.pelnolix.commonutils.models;

public class ScanningOrder {
    public String fileType;

    public int fileId;

    public String fileName;
}
