// Stand-in for Realm (the JVM has no Realm): a query over the objects of one model class, with
// equality conditions on its fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public long count() {
        return matches().size();
    }

    /**
     * Every read here runs without checking the thread or whether the Realm is closed, unlike
     * Realm, whose findFirst, findAll and count throw IllegalStateException in those cases.
     */
    List<E> matches() {
        List<E> result = new ArrayList<>();
        for (RealmObject object : realm.table(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                Object value = Realm.get(fields.get(i), object);
                match = value == null ? values.get(i) == null : value.equals(values.get(i));
            }
            if (match) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }
}
