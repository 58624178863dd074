/*
 * Realm-stored cart line linking one Copy to a requested count. The string id is the Realm primary
 * key, so it must be unique among stored entries.
 */
package com.pelnolix.commonutils.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Cart entry pairing one Copy with how many copies of it are wanted.
 */
public class CopyCart extends RealmObject {

    @PrimaryKey
    private String id;

    private Copy copy;

    /**
     * There is no range check, so zero or negative counts are stored as given.
     */
    private int copies;

    public CopyCart() {
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public Copy getCopy() {
        return copy;
    }

    public void setCopy(Copy copy) {
        this.copy = copy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
