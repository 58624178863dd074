// Stand-in for Realm (the JVM has no Realm): the live result of a query. It runs the query again
// on each read, so it follows later inserts and deletions like Realm's auto-updating results.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.matches().get(location);
    }

    @Override
    public int size() {
        return query.matches().size();
    }
}
