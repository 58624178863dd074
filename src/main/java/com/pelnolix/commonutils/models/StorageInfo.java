/*
 * Storage quota for a user; the maximum is an int while the amount used is a long.
 */
package com.pelnolix.commonutils.models;

public class StorageInfo {
    public int maxStorageInByte;

    public long usedInByte;

    public String userId;
}
