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
        Realm.a(context);
        realm = Realm.b(getConfiguration());
    }

    /**
     * Returns a new configuration object on every call, built from the same fixed settings.
     */
    public static RealmConfiguration getConfiguration() {

        // Configuration for the "myrealm.realm" file, schema version 17
        RealmConfiguration config = new RealmConfiguration.Builder()
                .a("myrealm.realm")
                .a()
                .a(17L)
                .b();

        return config;
    }

    /**
     * Model classes are handled between realm.b() and realm.c(). Keep any new model inside that
     * pair.
     */
    public static void registerModels() {

        realm.b();

        realm.b(Cart.class);
        realm.b(CopyCart.class);
        realm.b(Copy.class);
        realm.b(PrintingCart.class);
        realm.b(File.class);

        realm.c();
    }
}
