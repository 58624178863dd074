package com.pelnolix.commonutils.models;

import io.realm.CopyCartRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Cart entry pairing one Copy with how many copies of it are wanted. The public getters and
 * setters go through the realmGet$/realmSet$ methods, so an override of those methods sees every
 * read and write.
 */
public class CopyCart extends RealmObject implements CopyCartRealmProxyInterface {

    @PrimaryKey
    private String id;

    private Copy copy;

    private int copies;

    public CopyCart() {
        // Realm proxy subclasses need their internal state set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getCopies() {
        return realmGet$copies();
    }

    public void setCopies(int copies) {
        realmSet$copies(copies);
    }

    public Copy getCopy() {
        return realmGet$copy();
    }

    public void setCopy(Copy copy) {
        realmSet$copy(copy);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    @Override
    public int realmGet$copies() {
        return copies;
    }

    @Override
    public Copy realmGet$copy() {
        return copy;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$copies(int copies) {
        this.copies = copies;
    }

    @Override
    public void realmSet$copy(Copy copy) {
        this.copy = copy;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }
}
