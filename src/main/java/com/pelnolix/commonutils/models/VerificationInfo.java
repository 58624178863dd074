/*
 * Identity verification details: real name, id number and picture, university id and name, with
 * entrance and verified times held as strings.
 */
package com.pelnolix.commonutils.models;

public class VerificationInfo {
    public String entranceTime;

    public String universityName;

    public String realName;

    public String idNumber;

    public String verifiedTime;

    public int universityId;

    public String idPicture;
}
