/*
 * Holds public fields filled from JSON by name; all four are strings, the order id included.
 */
package com.pelnolix.commonutils.models;

/**
 * A banner or home advertisement: content is the picture URL, description the title and link the
 * address that DeepLinkRouter opens.
 */
public class AdvertisementInfo {
    public String advertisementOrderId;
    public String content;
    public String description;
    public String link;
}
