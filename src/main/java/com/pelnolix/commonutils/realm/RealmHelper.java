package com.pelnolix.commonutils.realm;

import android.content.Context;

import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PrintingCart;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmHelper {

    /**
     * Single shared instance, null until init runs.
     */
    public static Realm realm;

    public static void init(Context context) {

        // Initialize Realm
        Realm.init(context);
        realm = Realm.getInstance(getConfiguration());
    }

    /**
     * Returns a new configuration object on every call, built from the same fixed settings.
     */
    public static RealmConfiguration getConfiguration() {

        // Configuration for the "myrealm.realm" file, schema version 17
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("myrealm.realm")
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(17L)
                .build();

        return config;
    }

    /**
     * Deletes every stored cart with its copies, printing items and files, in one transaction. A
     * new stored model belongs in that transaction too.
     */
    public static void clearCarts() {

        realm.beginTransaction();

        realm.delete(Cart.class);
        realm.delete(CopyCart.class);
        realm.delete(Copy.class);
        realm.delete(PrintingCart.class);
        realm.delete(File.class);

        realm.commitTransaction();
    }
}
