/*
 * Plain holder for a numeric error code and its message text.
 */
package com.pelnolix.commonutils.models;

public class Error {
    public int code;
    public String message;
}
