package com.pelnolix.commonutils.models;

/**
 * Address parts plus the university they belong to; universityId defaults to 0.
 */
public class Location {

    /**
     * description : string
     * province : string
     * city : string
     * district : string
     * universityId : 0
     * universityName : string
     */

    public String description;
    public String province;
    public String city;
    public String district;
    public int universityId;
    public String universityName;
}
