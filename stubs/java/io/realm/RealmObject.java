// Stand-in for Realm (the JVM has no Realm): base class of the stored models. An object is managed
// once a Realm has stored it, and invalid once it has been deleted from that Realm.
package io.realm;

public abstract class RealmObject {

    // transient, so that Gson leaves this bookkeeping out of the models' JSON
    transient Realm realm;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (realm == null) {
            // Realm throws IllegalArgumentException for an unmanaged object; this stub throws
            // IllegalStateException.
            throw new IllegalStateException(deleted ? "Object is no longer valid"
                    : "Object not managed by Realm, so it cannot be removed.");
        }
        realm.remove(this);
    }
}
