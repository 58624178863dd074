/*
 * Realm model of one cloud-space file. The identity fields are read-only, and only fileName and
 * pageNumber have setters. inspaceUserFileId is the int primary key, so Realm keeps one row per
 * user entry even when several entries share a fileId.
 */
package com.pelnolix.commonutils.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A file in the user's cloud space, as the API returns it. inspaceUserFileId identifies the user's
 * entry, fileId the stored content (several entries may share it). It is kept in Realm while a
 * printing item in a cart refers to it.
 */
public class File extends RealmObject {

    /**
     * inspaceUserFileId : 0
     * fileId : 0
     * fileName : string
     * fileType : string
     * pageNumber : 0
     * sizeInByte : 0
     * ownedTime : 2017-01-01T00:00:00Z
     * userPortraitURL : string
     */
    @PrimaryKey
    private int inspaceUserFileId;
    private String fileId;
    private String fileName;
    private String fileType;
    private int pageNumber;
    /**
     * Kept as a long, so sizes above Integer.MAX_VALUE bytes (about 2 GB) still fit.
     */
    private long sizeInByte;
    private Date ownedTime;
    private String userPortraitURL;

    public int getInspaceUserFileId() {
        return inspaceUserFileId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * On a managed File this must run inside a Realm write transaction; pageNumber's setter has
     * the same rule.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public long getSizeInByte() {
        return sizeInByte;
    }

    public Date getOwnedTime() {
        return ownedTime;
    }

    public String getUserPortraitURL() {
        return userPortraitURL;
    }
}
