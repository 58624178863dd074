// Stand-in for Realm (the JVM has no Realm): a to-many link of a model. Deleting an object from
// the Realm also removes it from every list that holds it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
