// Stand-in for Realm's io.realm.Realm (its Java API needs native libraries built for Android
// only). Each configuration name is one store of objects, kept in memory and written to a file of
// that name under the app's files dir on commitTransaction; the file is read back the first time
// getDefaultInstance opens that name in a process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder().build();
    private static final Map<String, HashMap<String, ArrayList<RealmObject>>> STORES = new HashMap<>();

    private final File file;
    private final HashMap<String, ArrayList<RealmObject>> store;
    /** The store's lists as beginTransaction found them; null outside a transaction. */
    private HashMap<String, ArrayList<RealmObject>> before;

    private Realm(File file, HashMap<String, ArrayList<RealmObject>> store) {
        this.file = file;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    @SuppressWarnings("unchecked")
    public static synchronized Realm getDefaultInstance() {
        File file = new File(appContext.getFilesDir(), defaultConfiguration.name);
        HashMap<String, ArrayList<RealmObject>> store = STORES.get(file.getAbsolutePath());
        if (store == null) {
            store = new HashMap<>();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    store = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
            STORES.put(file.getAbsolutePath(), store);
        }
        return new Realm(file, store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        synchronized (store) {
            before = new HashMap<>();
            store.forEach((name, objects) -> before.put(name, new ArrayList<>(objects)));
        }
    }

    public boolean isInTransaction() {
        return before != null;
    }

    /** Puts back the objects the store held when the transaction began. */
    public void cancelTransaction() {
        synchronized (store) {
            store.clear();
            store.putAll(before);
            before = null;
        }
    }

    /** Writes every object of this Realm's store to its file. */
    public void commitTransaction() {
        synchronized (store) {
            before = null;
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(store);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> added = new ArrayList<>();
        synchronized (store) {
            for (E object : objects) {
                // Unlike Realm, which needs an open transaction, returns managed copies and throws
                // on a repeated primary key, this stores the given objects themselves, in or out
                // of a transaction, even when a key repeats.
                objects(object.getClass()).add(object);
                object.realm = this;
                added.add(object);
            }
        }
        return added;
    }

    /** Replaces the stored object with the same @PrimaryKey value, or adds the object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            remove(object);
            objects(object.getClass()).add(object);
            object.realm = this;
        }
        return object;
    }

    /**
     * Does nothing, while Realm closes the instance and throws on later use of it.
     */
    @Override
    public void close() {
    }

    /** A snapshot of the stored objects of one class. */
    List<RealmObject> snapshot(Class<?> clazz) {
        synchronized (store) {
            List<RealmObject> list = new ArrayList<>(objects(clazz));
            for (RealmObject object : list) {
                object.realm = this;
            }
            return list;
        }
    }

    /** Removes the object itself, or the stored one sharing its @PrimaryKey value. */
    void remove(Object object) {
        synchronized (store) {
            Field key = primaryKey(object.getClass());
            objects(object.getClass()).removeIf(o -> o == object
                    || (key != null && Objects.equals(fieldValue(o, key.getName()), fieldValue(object, key.getName()))));
        }
    }

    private ArrayList<RealmObject> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz.getName(), k -> new ArrayList<>());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        return null;
    }

    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + object.getClass().getName());
    }
}
