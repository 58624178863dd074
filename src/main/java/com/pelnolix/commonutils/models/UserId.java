/*
 * Identity result for a user: id, token, university name and flags for real-name, alumnus,
 * student, password and telephone status.
 */
package com.pelnolix.commonutils.models;

public class UserId {
    public boolean isRealName;

    public String token;

    public String userId;

    public String userUniversityName;

    public boolean isAlumnus;

    public boolean hasPassword;

    public boolean isStudent;

    public boolean hasTelephone;
}
