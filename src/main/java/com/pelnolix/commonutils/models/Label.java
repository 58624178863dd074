/*
 * Plain holder for a label: its string id, description and count.
 */
package com.pelnolix.commonutils.models;

public class Label {
    /**
     * labelId : 0
     * count : 0
     * labelDescription : string
     */
    
    public String labelId;
    public int count;
    public String labelDescription;
}
