/*
 * Realm model of a document that a shop sells. It has getters only, so nothing in this class
 * changes a copy once it has been read. copyId is the primary key, which means storing the same
 * copy twice leaves a single row. Field names have to match the JSON keys listed above copyId,
 * because JSON maps onto them by name.
 */
package com.pelnolix.commonutils.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A ready-made document (a "wenku" copy) that a retailer sells in print. It comes from the API as
 * JSON and is kept in Realm while it sits in a cart. samplePictures is the JSON text of an array of
 * picture URLs; samplePicture is the single fallback URL. Prices are in cents.
 */
public class Copy extends RealmObject {

    /**
     * copyId : 0
     * retailerId : string
     * name : string
     * description : string
     * thumbnail : string
     * samplePicture : string
     * samplePictures : ["string"] as text
     * pageNumber : 0
     * paperSpecificationDescription : string
     * paperBindingDescription : string
     * priceInCent : 0
     * retailerName : string
     * retailerAddress : string
     * retailerTelephone : string
     */
    @PrimaryKey
    private String copyId;
    private String retailerId;
    private String name;
    private String description;
    private String thumbnail;
    private String samplePicture;
    /**
     * Nothing in this class parses it: a reader decodes the array text itself and falls back to
     * samplePicture when the text is null or empty.
     */
    private String samplePictures;
    private int pageNumber;
    private String paperSpecificationDescription;
    private String paperBindingDescription;
    /**
     * Integer cents, so a price of 12.80 is stored as 1280.
     */
    private int priceInCent;
    private String retailerName;
    private String retailerAddress;
    private String retailerTelephone;

    public String getCopyId() {
        return copyId;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSamplePicture() {
        return samplePicture;
    }

    public String getSamplePictures() {
        return samplePictures;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getPaperSpecificationDescription() {
        return paperSpecificationDescription;
    }

    public String getPaperBindingDescription() {
        return paperBindingDescription;
    }

    public int getPriceInCent() {
        return priceInCent;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public String getRetailerAddress() {
        return retailerAddress;
    }

    public String getRetailerTelephone() {
        return retailerTelephone;
    }
}
