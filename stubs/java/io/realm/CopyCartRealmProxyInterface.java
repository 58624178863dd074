// Stand-in for Realm (the JVM has no Realm): the accessor interface that Realm generates for CopyCart.
package io.realm;

import com.pelnolix.commonutils.models.Copy;

public interface CopyCartRealmProxyInterface {

    String realmGet$id();

    void realmSet$id(String id);

    Copy realmGet$copy();

    void realmSet$copy(Copy copy);

    int realmGet$copies();

    void realmSet$copies(int copies);
}
