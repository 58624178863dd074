/*
 * Holds one comment from JSON; time is a Date and commentableObjectId ties the comment to what it
 * is about.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

/**
 * A comment under a commentable object; commentedUserName is null unless it answers another user.
 */
public class Comment {
    public int commentableObjectId;
    public String content;
    public String userName;
    public String userPortrait;
    public String commentedUserName;
    public Date time;
}
