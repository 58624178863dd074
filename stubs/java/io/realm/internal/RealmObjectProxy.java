// Stand-in for Realm (the JVM has no Realm): the interface of Realm's generated proxy classes.
// The in-memory store keeps the model objects themselves, so no class implements it here.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
