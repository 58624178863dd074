/*
 * Content for a shareable page: URL, title, description, thumbnail and an int bonus amount.
 */
package com.pelnolix.commonutils.models;

public class Share {
    public String webpageUrl;
    public String title;
    public String description;
    public String thumbImage;
    public int bonusInCent;
}
