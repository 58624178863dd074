/*
 * Wraps the single count so the JSON object maps straight onto it.
 */
package com.pelnolix.commonutils.models;

/**
 * Number of comments under one commentable object.
 */
public class CommentCount {
    public int commentCount;
}
