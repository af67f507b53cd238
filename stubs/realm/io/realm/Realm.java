/*
 * Stand-in for Realm (io.realm), which is not served in a version that the generated
 * TrackerModuleMediator matches and whose native engine does not load here: a small in-memory
 * store with only the members this app calls.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

/**
 * An instance of the stand-in store. The objects of one realm file (configuration path) live for
 * the life of the process, keyed by their @PrimaryKey field and shared by every instance, so what a
 * query returns is the stored object itself and its setters persist.
 */
public class Realm extends BaseRealm {
    private static final Map<String, Map<Class<?>, Map<Object, RealmModel>>> FILES = new LinkedHashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final Map<Class<?>, Map<Object, RealmModel>> tables;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (FILES) {
            Map<Class<?>, Map<Object, RealmModel>> tables = FILES.get(configuration.getPath());
            if (tables == null) {
                tables = new LinkedHashMap<>();
                FILES.put(configuration.getPath(), tables);
            }
            this.tables = tables;
        }
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return applicationContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() before getDefaultInstance()");
        }
        return new Realm(defaultConfiguration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        synchronized (tables) {
            return new RealmQuery<>(this, table(clazz).values());
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            transaction.execute(this);
        }
    }

    /** Stores a copy of the object, or copies its fields into the stored one with the same key. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (tables) {
            Map<Object, RealmModel> table = table(object.getClass());
            @SuppressWarnings("unchecked") E stored = (E) table.get(read(object, primaryKey(object.getClass())));
            if (stored == null) {
                stored = newObject(object.getClass());
            }
            for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        write(stored, field, read(object, field));
                    }
                }
            }
            table.put(read(stored, primaryKey(stored.getClass())), stored);
            return stored;
        }
    }

    /** Creates an object with the given primary key; a key already stored is refused. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (tables) {
            Map<Object, RealmModel> table = table(clazz);
            if (table.containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = newObject(clazz);
            write(object, primaryKey(clazz), primaryKeyValue);
            table.put(primaryKeyValue, object);
            return object;
        }
    }

    /** Nothing to release: the objects stay with their realm file. */
    public void close() {
    }

    void delete(RealmModel object) {
        synchronized (tables) {
            table(object.getClass()).remove(read(object, primaryKey(object.getClass())));
        }
    }

    private Map<Object, RealmModel> table(Class<?> clazz) {
        if (!configuration.getSchema().contains(clazz)) {
            throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm");
        }
        Map<Object, RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static <E> E newObject(Class<?> clazz) {
        try {
            @SuppressWarnings("unchecked") E object = (E) clazz.getDeclaredConstructor().newInstance();
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz, e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey field");
    }

    static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                return read(object, c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field not found: " + fieldName);
    }

    private static Object read(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object object, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
