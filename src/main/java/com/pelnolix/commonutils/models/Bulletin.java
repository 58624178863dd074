/*
 * Holds one bulletin read from JSON; submittedTime is a Date and pictures a list of strings.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

/**
 * A post on the bulletin board; pictures are image URLs.
 */
public class Bulletin {
    public int bulletinId;
    public String title;
    public String content;
    public String creatorName;
    public String creatorPortrait;
    public List<String> pictures;
    public Date submittedTime;
}
