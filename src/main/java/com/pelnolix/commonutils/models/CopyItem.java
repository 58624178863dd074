/*
 * Plain holder pairing a copy id with a number of copies.
 */
package com.pelnolix.commonutils.models;

public class CopyItem {
    public int copyId;
    public int copies;
}
