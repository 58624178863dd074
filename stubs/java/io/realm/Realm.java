// Stand-in for Realm (the JVM has no Realm): an in-memory object store. Each configuration name
// has one store for the life of the process, holding the model objects themselves, with primary
// keys honoured and deletions removed from every link that points at them. Writes must run inside
// beginTransaction/commitTransaction, as in Realm.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Context applicationContext;
    private static final Map<String, Realm> realms = new HashMap<>();

    private final long schemaVersion;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        schemaVersion = configuration.schemaVersion;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * One shared instance per name for the whole process, usable from any thread and never closed.
     * Real Realm hands out thread-confined, reference-counted instances that must be closed.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = realms.get(configuration.name);
        if (realm != null && realm.schemaVersion != configuration.schemaVersion) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                // Realm throws RealmMigrationNeededException here, not IllegalStateException.
                throw new IllegalStateException("Migration is required for " + configuration.name);
            }
            realm = null;
        }
        if (realm == null) {
            realm = new Realm(configuration);
            realms.put(configuration.name, realm);
        }
        return realm;
    }

    public synchronized void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
    }

    /**
     * Writes land in the tables at once and are never rolled back. In Realm they become visible to
     * other instances only on commit.
     */
    public synchronized void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public synchronized <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field key = primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        }
        if (find(clazz, key, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        set(key, object, primaryKeyValue);
        return store(object);
    }

    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * When its key is new, this returns the argument itself, so later edits to that argument
     * change the stored data outside any transaction. Realm returns a managed copy and leaves the
     * argument unmanaged.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key.");
        }
        return store(object);
    }

    public synchronized void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        for (RealmObject object : new ArrayList<>(table(clazz))) {
            remove(object);
        }
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * Stores an object and the objects it links to. An object whose primary key is already
     * stored updates the stored one, which is returned in its place; lists come back non-null,
     * as on a managed object.
     */
    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E store(E object) {
        if (object.realm == this) {
            return object;
        }
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                set(field, object, store((RealmObject) value));
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, store((RealmObject) list.get(i)));
                }
            } else if (value == null && field.getType() == RealmList.class) {
                set(field, object, new RealmList<>());
            }
        }
        Field key = primaryKey(object.getClass());
        E existing = key == null ? null : (E) find(object.getClass(), key, get(key, object));
        if (existing == null) {
            table(object.getClass()).add(object);
            // Managed objects keep plain Java fields here, so setting one outside a transaction
            // goes unnoticed. Realm's setters throw IllegalStateException then.
            object.realm = this;
            return object;
        }
        for (Field field : fields(object.getClass())) {
            set(field, existing, get(field, object));
        }
        return existing;
    }

    /** Deletes an object and clears every link to it: lists drop it, single links become null. */
    synchronized void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        for (List<RealmObject> other : tables.values()) {
            for (RealmObject holder : other) {
                for (Field field : fields(holder.getClass())) {
                    Object value = get(field, holder);
                    if (value == object) {
                        set(field, holder, null);
                    } else if (value instanceof RealmList) {
                        RealmList<?> list = (RealmList<?>) value;
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i) == object) {
                                list.remove(i);
                            }
                        }
                    }
                }
            }
        }
        object.realm = null;
        object.deleted = true;
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private RealmObject find(Class<?> clazz, Field key, Object value) {
        for (RealmObject object : table(clazz)) {
            Object stored = get(key, object);
            if (stored == null ? value == null : stored.equals(value)) {
                return object;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The persisted fields of a model: all non-static, non-transient fields below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
