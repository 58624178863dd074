/*
 * Pairs a university's numeric id with its name.
 */
package com.pelnolix.commonutils.models;

public class University {
    public String universityName;

    public int universityId;
}
