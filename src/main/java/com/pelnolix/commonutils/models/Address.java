/*
 * Holds one address in public fields that are mapped by name to and from JSON; latitude and
 * longitude are doubles here, unlike Retailer's text coordinates.
 */
package com.pelnolix.commonutils.models;

/**
 * A delivery address of the user; sent as JSON in AddressApi.createAddress and read back from the
 * server.
 */
public class Address {
    public int addressId;
    public boolean isDefault;
    public boolean isInRange;
    public double latitude;
    public double longitude;
    public String receiverAddress;
    public String receiverLocation;
    public String receiverName;
    public String receiverTelephone;
}
